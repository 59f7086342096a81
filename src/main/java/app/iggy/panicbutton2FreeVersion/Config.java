/*
 * Loads the saved alert message from a private file into the text field when the screen opens, and
 * writes the field back over the file when save is pressed. Lines are joined with "\n" and no
 * trailing newline is added, so a saved message reads back as it was typed.
 */
package app.iggy.panicbutton2FreeVersion;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Alert message screen: edits the message (at most 70 characters) that the alert sends, kept in
 * the private file that InstructionPart2Fragment writes and MainActivityWithNavDrawer reads.
 */
public class Config extends AppCompatActivity {

    /**
     * File name in the app's private files directory; ExampleService reads it through
     * getMESSAGE(), so renaming it here moves both the writer and the reader.
     */
    private static final String MESSAGE = "message.txt";

    private EditText message_text_field;

    public static String getMESSAGE() {
        return MESSAGE;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        message_text_field = findViewById(R.id.message_text_field);
        Button btn_save_message = findViewById(R.id.btn_save_message);

        // A missing file leaves the field empty and the hint shows the default message.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(openFileInput(MESSAGE)))) {
            StringBuilder sb = new StringBuilder();
            // separator starts empty, so the first line gets no leading newline: a file holding
            // "Help\nNow" fills the field with "Help\nNow", not "\nHelp\nNow".
            String line, separator = "";
            while ((line = reader.readLine()) != null) {
                sb.append(separator).append(line);
                separator = "\n";
            }
            message_text_field.setText(sb.toString());
        } catch (IOException e) {
            e.printStackTrace();
        }

        btn_save_message.setOnClickListener(v -> saveMessage());
    }

    private void saveMessage() {
        // MODE_PRIVATE replaces the whole file, so a shorter message leaves none of the old text
        // behind.
        try (FileOutputStream fos = openFileOutput(MESSAGE, MODE_PRIVATE)) {
            // getBytes() uses the platform default charset, UTF-8 on Android, which is the same
            // default the InputStreamReader uses when reading.
            fos.write(message_text_field.getText().toString().getBytes());
            Toast.makeText(this, R.string.successfully_saved, Toast.LENGTH_SHORT).show();
            // Reached only after a successful write; on an IOException the screen stays open and
            // no toast is shown.
            finish();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
