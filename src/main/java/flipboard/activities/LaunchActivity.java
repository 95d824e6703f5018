/*
 * Copies any extras of its own intent onto a new HomeCarouselActivity intent, starts that activity
 * and finishes at once. Because it finishes, pressing back from home does not return here.
 */
package flipboard.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import flipboard.gui.board.HomeCarouselActivity;

/** The launcher entry: hands its intent extras on to the home screen and finishes. */
public class LaunchActivity extends Activity {

    public static Intent createIntent(Context context) {
        return new Intent(context, LaunchActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent home = new Intent(this, HomeCarouselActivity.class);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            home.putExtras(extras);
        }
        startActivity(home);
        finish();
    }
}
