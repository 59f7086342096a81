/*
 * Edits the SOS number. The field opens with the saved value. Save trims the entry, refuses an
 * empty one with a toast, and otherwise stores the number and closes the screen. Up closes the
 * screen without saving.
 */
package app.iggy.panicbutton2FreeVersion;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Sets the emergency (SOS) number that the main screen's call button and the panic
 * notification's SOS action dial. It is kept in the "number" preferences under "number".
 */
public class SetCallKotlin extends AppCompatActivity {

    /**
     * The preference file and the key share the string "number"; SosCallService and the tests use
     * the same literals.
     */
    public static final String NUMBER_PREF = "number";
    public static final String NUMBER_KEY = "number";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_call);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        EditText edit_sos_number = findViewById(R.id.edit_sos_number);
        // Shows an empty field when nothing has been saved.
        edit_sos_number.setText(getSharedPreferences(NUMBER_PREF, MODE_PRIVATE).getString(NUMBER_KEY, ""));

        Button btn_save = findViewById(R.id.btn_save);
        btn_save.setOnClickListener(v -> {
            // Trimming makes an entry of "  " empty, so it is refused; " 112 " is saved as "112".
            String number = edit_sos_number.getText().toString().trim();
            if (number.isEmpty()) {
                Toast.makeText(this, R.string.enter_number, Toast.LENGTH_SHORT).show();
                return;
            }
            // commit() writes to disk before returning, before finish; its boolean result is not
            // checked.
            getSharedPreferences(NUMBER_PREF, MODE_PRIVATE).edit().putString(NUMBER_KEY, number).commit();
            Toast.makeText(this, R.string.successfully_saved, Toast.LENGTH_SHORT).show();
            finish();
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Only closes this screen, returning to whichever screen opened it.
        finish();
        return true;
    }
}
