package flipboard.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import flipboard.app.R;
import flipboard.gui.SettingsTextView;
import flipboard.model.ConfigService;
import flipboard.model.TocSection;
import flipboard.model.UserInfo;
import flipboard.service.FlipboardManager;
import flipboard.service.KnownServices;

/**
 * The settings screen opened from the home header: the user's outside accounts, each opening its
 * {@link ServiceSettingsActivity}, and the services not added yet, each opening
 * {@link ServiceLoginActivity}.
 */
public class SettingsActivity extends FlipboardActivity {
    private ViewGroup accounts;
    private ViewGroup addAccounts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_activity);
        setupToolbar(getToolbar());
        getToolbar().setTitle(getString(R.string.settings_title));
        accounts = (ViewGroup) findViewById(R.id.settings_accounts);
        addAccounts = (ViewGroup) findViewById(R.id.settings_add_accounts);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showAccounts();
    }

    @Override
    public String getPageName() {
        return "settings";
    }

    void showAccounts() {
        accounts.removeAllViews();
        addAccounts.removeAllViews();
        FlipboardManager manager = FlipboardManager.getInstance();
        UserInfo info = manager.getUser().getUserInfo();
        List<TocSection> services = info != null ? info.myServices : null;
        Set<String> added = new HashSet<>();
        if (services != null) {
            for (TocSection account : services) {
                ConfigService config = manager.getServiceConfig(account.service);
                added.add(account.service);
                final Intent intent = new Intent(this, ServiceSettingsActivity.class)
                        .putExtra("account_id", account.service)
                        .putExtra("account_name", config != null ? config.getName() : account.service)
                        .putExtra("account_image", account.imageUrl)
                        .putExtra("account_username", account.title);
                addRow(accounts, config != null ? config.getName() : account.service, account.title, intent);
            }
        }
        for (String id : KnownServices.IDS) {
            ConfigService config = manager.getServiceConfig(id);
            if (config != null && !added.contains(id)) {
                addRow(addAccounts, config.getName(), null, new Intent(this, ServiceLoginActivity.class).putExtra("service", id));
            }
        }
    }

    private void addRow(ViewGroup parent, String label, String value, final Intent intent) {
        View row = getLayoutInflater().inflate(R.layout.settings_click_row, parent, false);
        row.findViewById(R.id.settings_click_row_image).setVisibility(View.GONE);
        ((SettingsTextView) row.findViewById(R.id.settings_click_row_text)).setText(label);
        if (value != null) {
            SettingsTextView valueView = (SettingsTextView) row.findViewById(R.id.settings_click_row_text_value);
            valueView.setText(value);
            valueView.setVisibility(View.VISIBLE);
        }
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(intent);
            }
        });
        parent.addView(row);
    }
}
