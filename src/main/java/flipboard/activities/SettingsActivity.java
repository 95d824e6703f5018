/*
 * Rebuilds two lists on every resume, so accounts added or removed elsewhere show up on return.
 * The first list has a row for each entry in the user info's myServices, which opens
 * ServiceSettingsActivity with the account's id, name, image and user name. The second has a row
 * for each known service id that has a config but no listed account, which opens
 * ServiceLoginActivity. Both containers are emptied first so rows are not duplicated.
 */
package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import flipboard.app.R;
import flipboard.gui.SettingsTextView;
import flipboard.model.ConfigService;
import flipboard.model.TocSection;
import flipboard.model.UserInfo;
import flipboard.service.FlipboardManager;
import flipboard.service.KnownServices;

/** Lists the user's outside accounts (each opens its settings) and the services not added yet (each opens its login). */
public class SettingsActivity extends FlipboardActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        setupToolbar(getToolbar());
        getToolbar().setTitle("Settings");
    }

    @Override
    protected void onResume() {
        super.onResume();
        ViewGroup accounts = (ViewGroup) findViewById(R.id.settings_accounts);
        ViewGroup addAccounts = (ViewGroup) findViewById(R.id.settings_add_accounts);
        accounts.removeAllViews();
        addAccounts.removeAllViews();
        FlipboardManager manager = FlipboardManager.getInstance();
        UserInfo info = manager.getUser().getUserInfo();
        // Records the ids already listed so that the second loop can skip them; a service repeated
        // in myServices still gets a row for each entry in the first list.
        java.util.Set<String> added = new java.util.HashSet<>();
        if (info != null && info.myServices != null) {
            for (TocSection account : info.myServices) {
                ConfigService config = manager.getServiceConfig(account.service);
                // Falls back to the raw service id when there is no config for it.
                String name = config != null ? config.getName() : account.service;
                added.add(account.service);
                addRow(accounts, name, account.title, new Intent(this, ServiceSettingsActivity.class)
                        .putExtra("account_id", account.service).putExtra("account_name", name)
                        .putExtra("account_image", account.imageUrl).putExtra("account_username", account.title));
            }
        }
        for (String id : KnownServices.IDS) {
            ConfigService config = manager.getServiceConfig(id);
            // A known id with no config is left out of both lists.
            if (config != null && !added.contains(id)) {
                addRow(addAccounts, config.getName(), null, new Intent(this, ServiceLoginActivity.class).putExtra("service", id));
            }
        }
    }

    private void addRow(ViewGroup parent, String label, String value, final Intent intent) {
        View row = getLayoutInflater().inflate(R.layout.settings_click_row, parent, false);
        ((SettingsTextView) row.findViewById(R.id.settings_click_row_text)).setText(label);
        // The value text is shown only for account rows; add-service rows pass null and keep the
        // layout's own visibility for it.
        if (value != null) {
            SettingsTextView valueView = (SettingsTextView) row.findViewById(R.id.settings_click_row_text_value);
            valueView.setText(value);
            valueView.setVisibility(View.VISIBLE);
        }
        row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                startActivity(intent);
            }
        });
        parent.addView(row);
    }
}
