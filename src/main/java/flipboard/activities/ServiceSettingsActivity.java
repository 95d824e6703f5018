/*
 * Builds a settings screen for one connected account: a header from intent extras, then one row
 * per public field of a settings class that reflection finds from the account id. Boolean fields
 * get a checkbox and enum fields open a picker; each change is written both to the static field
 * and to the SharedPreferences that Settings.getPrefsFor returns, then reported as a usage event.
 * Row labels come from the class's STRINGS map of string resource ids, keyed by account id plus
 * field or enum value. Signing out asks for confirmation, then ends the screen and signs the
 * account out.
 */
package flipboard.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import flipboard.gui.FLStaticTextView;
import flipboard.gui.SettingsTextView;
import flipboard.gui.actionbar.FLToolbar;
import flipboard.gui.dialog.ConfirmDialog;
import flipboard.gui.dialog.ConfirmDialogListener;
import flipboard.app.R;
import flipboard.service.FlipboardManager;
import flipboard.settings.Settings;
import flipboard.toolbox.ActivityUtil;
import flipboard.toolbox.StringUtil;
import flipboard.toolbox.usage.UsageEvent;
import flipboard.util.ImageLoader;
import flipboard.util.Log2;

import java.lang.reflect.Field;
import java.util.Map;

public class ServiceSettingsActivity extends FlipboardActivity {
    /**
     * Preferences for the settings class; every toggle and every enum choice is written here as
     * well as to the static field.
     */
    SharedPreferences prefs;
    private ViewGroup itemsContainer;
    String accountId;
    /**
     * Resolved in onCreate from accountId; lookupLabel reads its STRINGS field.
     */
    private Class settingsClass;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isFinishing()) {
            return;
        }
        Bundle extras = getIntent().getExtras();
        // Every header value and the account id come from the extras, so without them the screen
        // closes.
        if (extras == null) {
            finish();
            return;
        }
        setContentView(R.layout.service_settings);
        if (FlipboardManager.getInstance().isTablet()) {
            getWindow().setLayout(getResources().getDimensionPixelSize(R.dimen.service_login_webview_width), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        FLToolbar toolbar = getToolbar();
        setupToolbar(toolbar);
        toolbar.setTitle(extras.getString("account_name"));

        ImageView image = (ImageView) findViewById(R.id.service_settings_image);
        ImageLoader.with(this).asCircle().load(extras.getString("account_image")).placeholder(R.drawable.avatar_default).into(image);

        FLStaticTextView username = (FLStaticTextView) findViewById(R.id.service_settings_username);
        username.setText(extras.getString("account_username"));

        accountId = extras.getString("account_id");
        itemsContainer = (ViewGroup) findViewById(R.id.service_settings_items);

        // Capitalizes the first letter of the account id: "abc" becomes "flipboard.settings.Abc".
        // An empty or missing account_id throws here, before the try starts.
        String settingsClassName = StringUtil.format("flipboard.settings.%s%s", accountId.substring(0, 1).toUpperCase(), accountId.substring(1));
        try {
            // A missing class is caught below and only logged, which leaves the header with no
            // setting rows.
            settingsClass = Class.forName(settingsClassName);
            prefs = Settings.getPrefsFor(settingsClass);

            // getFields returns public fields, including inherited ones; they are read with a null
            // target, so they are used as static fields.
            Field[] fields = settingsClass.getFields();
            for (final Field field : fields) {
                final String fieldName = field.getName();
                final Class<?> fieldType = field.getType();

                // STRINGS holds the label map, not a setting, so it gets no row.
                if (!fieldName.equals("STRINGS")) {
                    View item = getLayoutInflater().inflate(R.layout.settings_click_row, null);
                    SettingsTextView label = (SettingsTextView) item.findViewById(R.id.settings_click_row_text);
                    final SettingsTextView value = (SettingsTextView) item.findViewById(R.id.settings_click_row_text_value);
                    CheckBox valueCheckbox = (CheckBox) item.findViewById(R.id.settings_click_row_checkbox);
                    View valueImage = item.findViewById(R.id.settings_click_row_image);

                    valueImage.setVisibility(View.GONE);
                    label.setText(lookupLabel(field.getName()));

                    // Only primitive boolean fields get a checkbox; a field of type Boolean falls
                    // to the plain label row.
                    if (fieldType == Boolean.TYPE) {
                        valueCheckbox.setVisibility(View.VISIBLE);
                        valueCheckbox.setChecked(field.getBoolean(null));
                        valueCheckbox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                boolean checked = ((CheckBox) v).isChecked();
                                ((CheckBox) v).setChecked(checked);
                                // The static field is updated before the preference is written, so
                                // code reading the field sees the new value at once.
                                ServiceSettingsActivity.setBooleanSetting(field, checked);
                                Settings.writeSetting(prefs, fieldName, checked);
                                UsageEvent.create(UsageEvent.EventAction.toggle, UsageEvent.EventCategory.settings)
                                        .set(UsageEvent.CommonEventData.target_id, accountId + "_" + field.getName())
                                        .set(UsageEvent.CommonEventData.value, "" + checked)
                                        .set(UsageEvent.CommonEventData.nav_from, navigatingFromUsageString())
                                        .submit();
                            }
                        });
                    } else if (fieldType.isEnum()) {
                        // The current enum value's label is shown beside the name, and tapping the
                        // row opens the picker for this field.
                        value.setText(lookupEnumLabel(fieldType, field.get(null)));
                        value.setVisibility(View.VISIBLE);
                        item.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                EnumPickerDialogFragment dialog = EnumPickerDialogFragment.getFragment(field);
                                dialog.setOnDismissListener(new EnumPickerDialogFragment.OnDismissListener() {
                                    @Override
                                    public void onDismiss(final Enum selectedValue) {
                                        Runnable dismissRunnable = new Runnable() {
                                            @Override
                                            public void run() {
                                                String name = selectedValue.name();
                                                Settings.writeSetting(prefs, fieldName, name);
                                                ServiceSettingsActivity.setSettingValue(field, selectedValue);
                                                value.setText(lookupEnumLabel(fieldType, selectedValue));
                                                UsageEvent.create(UsageEvent.EventAction.select, UsageEvent.EventCategory.settings)
                                                        .set(UsageEvent.CommonEventData.id, accountId + "_" + field.getName() + "_" + name)
                                                        .set(UsageEvent.CommonEventData.nav_from, navigatingFromUsageString())
                                                        .submit();
                                            }
                                        };

                                        // The picker's choice is applied only while the activity
                                        // is still active; a choice made after that changes
                                        // neither the field, the preference nor the label.
                                        ActivityUtil.callRunnableIfActivityIsActive(dismissRunnable, ServiceSettingsActivity.this);
                                    }
                                });
                                dialog.show(getSupportFragmentManager(), "settingsPicker");
                            }
                        });
                    }

                    // Fields that are neither boolean nor enum still get a row, with a label and
                    // no control.
                    itemsContainer.addView(item);
                }
            }
        } catch (Exception e) {
            Log2.logger.debug(e);
        }
    }

    @Override
    public final String getPageName() {
        return "service_settings";
    }

    final String lookupLabel(String name) {
        String label;
        try {
            // Keys take the form accountId_name; for an enum value, name is already Type_VALUE, so
            // the key becomes accountId_Type_VALUE.
            name = accountId + "_" + name;
            Map<String, Integer> strings = (Map<String, Integer>) settingsClass.getDeclaredField("STRINGS").get(null);
            // A key missing from the map unboxes null and throws; the catch then shows "label: "
            // plus the key.
            int res = strings.get(name);
            label = getString(res);
        } catch (Exception e) {
            Log2.logger.warn("Error looking up label for %s", name);
            label = "label: " + name;
        }
        return label;
    }

    final String lookupEnumLabel(Class valueClass, Object value) {
        String className = valueClass.getName();
        // Keeps the text after the last '.' or '$', so "flipboard.settings.Abc$Mode" with value
        // LOW looks up "Mode_LOW".
        String typeName = className.substring(Math.max(className.lastIndexOf('.'), className.lastIndexOf('$')) + 1);
        return lookupLabel(StringUtil.format("%s_%s", typeName, value));
    }

    static void setBooleanSetting(Field field, boolean value) {
        try {
            // The null target only works for static fields; any failure is logged and the field
            // keeps its old value.
            field.setBoolean(null, value);
        } catch (Exception e) {
            Log2.logger.warn("Failed to set setting %s to %s", field, value);
        }
    }

    static void setSettingValue(Field field, Object value) {
        try {
            field.set(null, value);
        } catch (Exception e) {
            Log2.logger.warn("Failed to set setting %s to %s", field, value);
        }
    }

    static Object getSettingValue(Field field) {
        Object value;
        try {
            value = field.get(null);
        } catch (Exception e) {
            Log2.logger.warn("Failed to get setting value for %s", field);
            // On failure the caller gets a placeholder string instead of the setting's real value.
            value = "value: " + field.getName();
        }
        return value;
    }

    public void onSignOutClicked(View v) {
        final String accountName = FlipboardManager.getInstance().getServiceConfig(accountId).getName();
        ConfirmDialog dialog = new ConfirmDialog();
        dialog.setCancelButtonText(R.string.cancel_button);
        // The account name comes from the service config for accountId and is inserted into both
        // the title and the message format strings.
        dialog.title = StringUtil.format(getString(R.string.confirm_sign_out_title_format), accountName);
        dialog.setConfirmButtonText(R.string.sign_out);
        dialog.message = StringUtil.format(getString(R.string.confirm_sign_out_msg_format), accountName);
        dialog.listener = new ConfirmDialogListener() {
            @Override
            public void onConfirm(android.support.v4.app.DialogFragment sender) {
                // The result and finish are set before the sign-out call, so the caller receives
                // RESULT_OK for this account.
                setResult(RESULT_OK);
                finish();
                FlipboardManager.getInstance().signOut(accountId);
            }
        };
        dialog.show(getSupportFragmentManager(), "sign_out");
    }
}
