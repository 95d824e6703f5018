/*
 * Shows a single-choice dialog over every constant of a reflected field's enum type, with the
 * current setting pre-checked. When a constant is tapped, the dialog dismisses and then reports
 * that constant to the optional listener. Labels come from ServiceSettingsActivity when it hosts
 * the fragment, and from the constant names otherwise. getFragment sets the field, which
 * onCreateDialog needs.
 */
package flipboard.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.lang.reflect.Field;

/** Picks a constant for an enum-typed static settings field; the pick goes to the listener. */
public class EnumPickerDialogFragment extends DialogFragment {
    public interface OnDismissListener {
        void onDismiss(Enum selectedValue);
    }

    private Field field;
    private OnDismissListener onDismissListener;

    public static EnumPickerDialogFragment getFragment(Field field) {
        EnumPickerDialogFragment fragment = new EnumPickerDialogFragment();
        fragment.field = field;
        return fragment;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        onDismissListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Enum[] values = (Enum[]) field.getType().getEnumConstants();
        String[] labels = new String[values.length];
        // Stays -1 when no constant equals the current value, so the dialog opens with nothing
        // checked.
        int checked = -1;
        for (int i = 0; i < values.length; i++) {
            labels[i] = getActivity() instanceof ServiceSettingsActivity
                    ? ((ServiceSettingsActivity) getActivity()).lookupEnumLabel(field.getType(), values[i]) : values[i].name();
            // Identity comparison is enough here, because each enum constant exists exactly once.
            if (values[i] == ServiceSettingsActivity.getSettingValue(field)) {
                checked = i;
            }
        }
        return new AlertDialog.Builder(requireContext()).setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog is dismissed before the listener runs, so the listener sees it
                // already closing.
                dismiss();
                if (onDismissListener != null) {
                    onDismissListener.onDismiss(values[which]);
                }
            }
        }).create();
    }
}
