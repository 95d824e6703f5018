package flipboard.gui.section

import android.content.Intent
import flipboard.activities.FlipboardActivity

/** Shares the section's title and short link (the pair's second) through the share chooser. */
class ShareSectionListener(private val activity: FlipboardActivity, private val presenter: SectionPresenter) : rx.functions.Action1<Pair<String, String>> {
    override fun call(link: Pair<String, String>) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, listOfNotNull(presenter.section.title(), link.second).joinToString(" "))
        activity.runOnUiThread { activity.startActivity(Intent.createChooser(send, null)) }
    }
}
