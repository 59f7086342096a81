/*
 * Supplies the first instruction page as one shared fragment, whose view is simply inflated from
 * its layout with no further setup.
 */
package app.iggy.panicbutton2FreeVersion.Fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.iggy.panicbutton2FreeVersion.R;

public class InstructionPart1Fragment extends Fragment {

    /**
     * Create Instance
     */

    static InstructionPart1Fragment instance;

    /**
     * Creates the instance on the first call and hands back that same object on later calls.
     */
    public static InstructionPart1Fragment getInstance(){
        if(instance == null){
            instance = new InstructionPart1Fragment();
        }
        return instance;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // False keeps the inflater from attaching the view, since the fragment manager adds it to
        // the container itself.
        return inflater.inflate(R.layout.fragment_instruction_part1,container,false);

    }


}
