package flipboard.gui.section

import android.content.Intent
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import rx.functions.Action1

/**
 * Shares a section's short link (the second of the pair) through the system's share chooser.
 */
class ShareSectionListener(private val activity: FlipboardActivity, private val presenter: SectionPresenter) : Action1<Pair<String, String>> {
    override fun call(sectionLink: Pair<String, String>) {
        val title = presenter.section.title()
        val intent = Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, title)
                .putExtra(Intent.EXTRA_TEXT, if (title != null) title + " " + sectionLink.second else sectionLink.second)
        activity.runOnUiThread {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.section_share_chooser_title)))
        }
    }
}
