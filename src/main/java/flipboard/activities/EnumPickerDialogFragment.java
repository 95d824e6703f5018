package flipboard.activities;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import java.lang.reflect.Field;

/** Picks one constant of an enum-typed static setting field; the choice goes to the listener. */
public class EnumPickerDialogFragment extends DialogFragment {
    private static final String ARG_CLASS = "field_class";
    private static final String ARG_FIELD = "field_name";

    /** Hears the constant picked; not called when the picker is cancelled. */
    public interface OnDismissListener {
        void onDismiss(Enum selectedValue);
    }

    private OnDismissListener onDismissListener;

    public static EnumPickerDialogFragment getFragment(Field field) {
        EnumPickerDialogFragment fragment = new EnumPickerDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_CLASS, field.getDeclaringClass().getName());
        args.putString(ARG_FIELD, field.getName());
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        onDismissListener = listener;
    }

    private Field field() {
        try {
            Field field = Class.forName(getArguments().getString(ARG_CLASS)).getDeclaredField(getArguments().getString(ARG_FIELD));
            field.setAccessible(true);
            return field;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Field field = field();
        final Enum[] values = (Enum[]) field.getType().getEnumConstants();
        Object current;
        try {
            current = field.get(null);
        } catch (IllegalAccessException e) {
            current = null;
        }
        FragmentActivity activity = requireActivity();
        String[] labels = new String[values.length];
        int checked = -1;
        for (int i = 0; i < values.length; i++) {
            labels[i] = activity instanceof ServiceSettingsActivity
                    ? ((ServiceSettingsActivity) activity).lookupEnumLabel(field.getType(), values[i])
                    : values[i].name();
            if (values[i] == current) {
                checked = i;
            }
        }
        return new AlertDialog.Builder(activity)
                .setSingleChoiceItems(labels, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                        if (onDismissListener != null) {
                            onDismissListener.onDismiss(values[which]);
                        }
                    }
                })
                .create();
    }
}
