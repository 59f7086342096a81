/*
 * Lets the user type a message on an instruction page, shows a live count against a 70-character
 * limit, and keeps the text in a private internal file. Creating the view binds the widgets, sets
 * the counter to zero, attaches the watcher and then loads any stored message into the field,
 * which also updates the counter. Tapping save writes the field's text to the file and, once it is
 * written, asks the hosting instructions activity to move to the next page. File access only runs
 * while the fragment holds the context it received on attach.
 */
package app.iggy.panicbutton2FreeVersion.Fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.iggy.panicbutton2FreeVersion.InstructionsActivity;
import app.iggy.panicbutton2FreeVersion.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class InstructionPart2Fragment extends Fragment {

    private static final String TAG = "InstructionPart2Fragment";

    /**
     * Create Instance
     */
    static InstructionPart2Fragment instance;
    Button btn_save_message;
    EditText message_text_field;
    TextView tv_counter;
    /**
     * Set in onAttach and cleared in onDetach; both file methods check it and do nothing while it
     * is null.
     */
    Context myContext;

    //This will be the name of the file to be saved to the internal storage
    private static final String MESSAGE = "message.txt";

    /**
     * Creates the instance on the first call and hands back that same fragment on every later
     * call.
     */
    public static InstructionPart2Fragment getInstance(){
        if(instance == null){
            instance = new InstructionPart2Fragment();
        }
        return instance;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        this.myContext=context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        myContext = null;
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_instruction_part2,container,false);
        // Binds the counter, field and button first, because the code below uses all three.
        init(view);

        // Starting value that is shown until a stored message, if there is one, is loaded into the
        // field.
        tv_counter.setText("0/70");


        message_text_field.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                // Uses the field's whole length rather than count, so pasted text counts in full.
                // For example, 68 characters plus a 3-character paste gives 71, which shows the
                // toast and leaves the counter at its previous value.
                int messageLength = message_text_field.length();
                if(messageLength<71) {
                    tv_counter.setText(messageLength + "/70");
                }
                else{
                    Toast.makeText(getContext(),"You can't enter more than 70 characters",Toast.LENGTH_SHORT).show();
                }



            }

            @Override
            public void afterTextChanged(Editable s) {


            }

        });

        // Runs after the watcher is attached, so setting the stored text also fires onTextChanged
        // and refreshes the counter.
        getMessage();

        btn_save_message.setOnClickListener(v->{

            saveMessage();


        });


        return view;
    }

    private void getMessage() {


        FileInputStream fis = null;
        if (myContext != null) {
            try {

                // On first run the file does not exist, so the FileNotFoundException is logged, the
                // field stays empty and the counter stays at 0/70.
                fis = getContext().openFileInput(MESSAGE);

                InputStreamReader isr = new InputStreamReader(fis);
                BufferedReader br = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;
                String separator = "";
                // readLine drops line terminators, so the line breaks are put back between lines.
                while ((line = br.readLine()) != null) {
                    // For the lines "a" and "b" the builder ends up holding "a\nb"; a trailing
                    // line break in the file is not restored.
                    sb.append(separator).append(line);
                    separator = "\n";
                }

                message_text_field.setText(sb.toString());

                /*Sets the character counter to the length of the message that was stored in internal memory*/
                if(message_text_field.length()>0){

                    tv_counter.setText(message_text_field.length()+"/70");

                }
            }

            catch(FileNotFoundException fileNotFound) {
                fileNotFound.printStackTrace();
            }

            catch(IOException ioException) {
                ioException.printStackTrace();
            }

            finally {
                // fis is still null if openFileInput threw, so close is only tried on a stream
                // that was actually opened.
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void saveMessage() {


        FileOutputStream fos = null;
        String message = message_text_field.getText().toString();


        // While attached, the page advances after the finally block only if the message was
        // written.
        if (myContext != null) {
            try {

                // MODE_PRIVATE replaces any earlier content instead of appending, so the file
                // holds only the latest message.
                fos = getContext().openFileOutput(MESSAGE, Context.MODE_PRIVATE);
                // Writes the bytes in the platform default charset, the same one InputStreamReader
                // uses when getMessage reads them back.
                fos.write(message.getBytes());

                Toast.makeText(getContext(), getString(R.string.successfully_saved), Toast.LENGTH_SHORT).show();
            }

            catch(FileNotFoundException fileNotFound) {
                fileNotFound.printStackTrace();
                // The finally block still runs after this return, so the stream is closed but the
                // page does not advance.
                return;
            }

            catch(IOException ioException) {
                ioException.printStackTrace();
                return;
            }

            finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }


            ((InstructionsActivity) requireActivity()).passToNextPage();

        }


    }

    private void init(View view) {

        tv_counter = view.findViewById(R.id.char_counter);
        message_text_field = view.findViewById(R.id.message_text_field);
        btn_save_message = view.findViewById(R.id.btn_save_message);


    }


}
