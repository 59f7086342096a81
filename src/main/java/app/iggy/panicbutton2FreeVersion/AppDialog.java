/*
 * Shows a two-button confirmation dialog configured entirely from its argument Bundle and routes
 * the user's choice back to the activity it is attached to. onAttach keeps the host as the
 * listener and onDetach drops it, so each callback checks for null before calling. Both buttons
 * hand back the dialog id together with the whole argument Bundle, so a caller can put extra
 * values, such as a row id, in the arguments and read them back on confirmation. Arguments must be
 * set before show(), since onCreateDialog and onCancel read them directly.
 */
package app.iggy.panicbutton2FreeVersion;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Yes/no dialog built from its arguments: "id", "message", "positive_rid" and the optional
 * "negative_rid". The answer goes back to the hosting activity through DialogEvents.
 */
public class AppDialog extends DialogFragment {

    public static final String DIALOG_ID = "id";
    public static final String DIALOG_MESSAGE = "message";
    public static final String DIALOG_POSITIVE_RID = "positive_rid";
    public static final String DIALOG_NEGATIVE_RID = "negative_rid";

    /**
     * dialogId is the value passed under DIALOG_ID, which lets one activity tell several dialogs
     * apart; args is the same Bundle given to setArguments.
     */
    interface DialogEvents {
        void onPositiveDialogResult(int dialogId, Bundle args);

        void onNegativeDialogResult(int dialogId, Bundle args);

        void onDialogCancelled(int dialogId);
    }

    private DialogEvents mDialogEvents;

    /**
     * Attaching to a host that does not implement DialogEvents makes the cast below throw
     * ClassCastException.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The activity that shows the dialog listens for its answer.
        mDialogEvents = (DialogEvents) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a press or cancel arriving after detachment reaches no listener; every
        // callback below skips the call when this is null.
        mDialogEvents = null;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle arguments = getArguments();
        final int dialogId = arguments.getInt(DIALOG_ID);
        int positiveStringId = arguments.getInt(DIALOG_POSITIVE_RID);
        // getInt returns 0 for a missing key, and 0 is never a valid resource id, so an absent or
        // zero positive_rid falls back to the platform's OK label.
        if (positiveStringId == 0) {
            positiveStringId = android.R.string.ok;
        }
        int negativeStringId = arguments.getInt(DIALOG_NEGATIVE_RID);
        // Same fallback for the negative button: a Bundle holding only id and message shows OK and
        // Cancel.
        if (negativeStringId == 0) {
            negativeStringId = android.R.string.cancel;
        }

        // requireActivity() throws if the fragment is not attached to an activity at this point.
        return new AlertDialog.Builder(requireActivity())
                .setMessage(arguments.getString(DIALOG_MESSAGE))
                .setPositiveButton(positiveStringId, (dialog, which) -> {
                    if (mDialogEvents != null) {
                        mDialogEvents.onPositiveDialogResult(dialogId, arguments);
                    }
                })
                .setNegativeButton(negativeStringId, (dialog, which) -> {
                    if (mDialogEvents != null) {
                        mDialogEvents.onNegativeDialogResult(dialogId, arguments);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        if (mDialogEvents != null) {
            // A cancel, from a back press or a touch outside the dialog, reports only the id and
            // not the argument Bundle.
            mDialogEvents.onDialogCancelled(getArguments().getInt(DIALOG_ID));
        }
    }
}
