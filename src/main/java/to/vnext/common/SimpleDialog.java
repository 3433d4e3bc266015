/*
 * Dialog fragment that builds an AlertDialog from title, message, button labels and listeners
 * stored by its setter methods. The setters must be called before the fragment is shown, since the
 * fields are read only when the dialog is created.
 */
package to.vnext.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDialogFragment;

public class SimpleDialog extends AppCompatDialogFragment {
    /**
     * Defaults used when no setter is called.
     */
    private String title = "Title";
    private String message = "Message";
    private String submit = "OK";
    private String cancel = "Abbrechen";

    /**
     * A null listener means its button is left out.
     */
    private DialogInterface.OnClickListener onSubmit = null;
    private DialogInterface.OnClickListener onCancel = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Called by the fragment framework when shown; builds against the hosting activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title).setMessage(message);

        // The submit label has no effect unless a listener is set.
        if (onSubmit != null)
            builder.setPositiveButton(submit, onSubmit);

        // Cancel label and listener apply only together.
        if (onCancel != null) {
            builder.setCancelable(true);
            builder.setNegativeButton(cancel, onCancel);
        }
        return builder.create();
    }

    public void Title(String title) {
        this.title = title;
    }

    public void Message(String message) {
        this.message = message;
    }

    public void Submit(String text) {
        submit = text;
    }

    public void onSubmit(DialogInterface.OnClickListener event) {
        onSubmit = event;
    }

    public void Cancel(String text) {
        cancel = text;
    }

    public void onCancel(DialogInterface.OnClickListener event) {
        onCancel = event;
    }
}
