/*
 * Edits the in-case-of-emergency details. Each text field is loaded from and saved to Paper under
 * the key at the same index in PAPER_KEYS, while the organ-donor checkbox is kept in the "myPref"
 * shared preferences instead. Saving writes every field trimmed and then closes the screen.
 */
package app.iggy.panicbutton2FreeVersion;

import android.os.Bundle;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.iggy.panicbutton2FreeVersion.Common.Common;

import io.paperdb.Paper;

/**
 * Medical info form: name, birthday, blood type, allergies, organ donor and three contacts, kept
 * with Paper under the Common.PAPER_* keys that the medical notification shows.
 */
public class NotificationICEInformationActivity extends AppCompatActivity {

    /**
     * Parallel to PAPER_KEYS: the field at index i is stored under PAPER_KEYS[i], so both arrays
     * must keep the same length and order.
     */
    private static final int[] FIELD_IDS = {
            R.id.edit_full_name,
            R.id.edit_birthday,
            R.id.edit_blood_type,
            R.id.edit_allergies,
            R.id.edit_contact_1_name,
            R.id.edit_contact_1_number,
            R.id.edit_contact_2_name,
            R.id.edit_contact_2_number,
            R.id.edit_contact_3_name,
            R.id.edit_contact_3_number};
    private static final String[] PAPER_KEYS = {
            Common.PAPER_FULL_NAME,
            Common.PAPER_BIRTHDAY,
            Common.PAPER_BLOOD_TYPE,
            Common.PAPER_ALLERGIES,
            Common.PAPER_CONTACT_1_NAME,
            Common.PAPER_CONTACT_1_NUMBER,
            Common.PAPER_CONTACT_2_NAME,
            Common.PAPER_CONTACT_2_NUMBER,
            Common.PAPER_CONTACT_3_NAME,
            Common.PAPER_CONTACT_3_NUMBER};

    private final EditText[] fields = new EditText[FIELD_IDS.length];
    private CheckBox check_donor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_ice_information);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        for (int i = 0; i < FIELD_IDS.length; i++) {
            fields[i] = findViewById(FIELD_IDS[i]);
            // Keys never written fall back to the empty default, so on a first visit the fields
            // show blank.
            fields[i].setText(Paper.book().read(PAPER_KEYS[i], ""));
        }
        check_donor = findViewById(R.id.check_donor);
        // The donor flag is read from the "myPref" preferences rather than Paper, and saveInfo
        // writes it back there.
        check_donor.setChecked(Common.getBoolFromPref(this, "myPref", Common.SHARED_DONOR_BOOLEAN));

        Button btn_save = findViewById(R.id.btn_save);
        btn_save.setOnClickListener(v -> saveInfo());
    }

    private void saveInfo() {
        for (int i = 0; i < FIELD_IDS.length; i++) {
            // Trimming means " 555 " is stored as "555" and a field of spaces is stored empty,
            // which CallService treats as having no number.
            Paper.book().write(PAPER_KEYS[i], fields[i].getText().toString().trim());
        }
        Common.setBoolInPref(this, "myPref", Common.SHARED_DONOR_BOOLEAN, check_donor.isChecked());
        Toast.makeText(this, R.string.successfully_saved, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Leaving with the up arrow discards edits; only the save button writes the fields.
        finish();
        return true;
    }
}
