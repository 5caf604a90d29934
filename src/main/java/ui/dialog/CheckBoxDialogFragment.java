/*
 * Base for dialog fragments whose layout holds a check box. createDialogBuilder inflates the given
 * layout and keeps its check box in a field so subclasses can read it from button handlers. It
 * returns a builder already set to that view.
 */
package ui.dialog;

import android.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;

public abstract class CheckBoxDialogFragment extends DialogFragment{

    protected CheckBox checkBox;

    protected AlertDialog.Builder createDialogBuilder(int layoutId, int checkBoxId) {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(layoutId, null);
        // The field is only set here, so a subclass must call createDialogBuilder before reading
        // checkBox.
        checkBox = view.findViewById(checkBoxId);
        AlertDialog.Builder builder = new AlertDialog.Builder(
                getActivity());
        builder.setView(view);
        return builder;
    }
}
