/*
 * Loads the content guide for the section id in extra sid, or the default section id when that
 * extra is absent. The request runs on an IO thread, and the result fills a scrolling vertical
 * list on the main thread: a small heading for each group, then a larger row for each of its
 * sections. Tapping a row opens that section through SectionNavigator and passes on the nav_from
 * extra.
 */
package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.util.SectionNavigator

/** The content drawer: the content guide's groups of sections; a tap opens one. */
class ContentDrawerTabletActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        setContentView(ScrollView(this).apply { addView(list) })
        // The error handler is empty, so a failed request leaves the screen blank.
        FlipboardManager.instance.flapClient.getContentGuide(intent.getStringExtra("sid") ?: Section.DEFAULT_SECTION_ID)
                .subscribeOnIo().observeOnMain()
                .subscribe({ guide ->
                    for (group in guide.groups.orEmpty()) {
                        list.addView(TextView(this).apply { text = group.title; textSize = 14f })
                        for (toc in group.sections.orEmpty()) {
                            list.addView(TextView(this).apply {
                                text = toc.title
                                textSize = 20f
                                // nav_from is read with !!, so the intent must carry it (start
                                // always puts it); without it the tap throws.
                                setOnClickListener { SectionNavigator.open(this@ContentDrawerTabletActivity, Section(toc), intent.getStringExtra("nav_from")!!) }
                            })
                        }
                    }
                }, {})
    }

    companion object {
        @JvmStatic
        fun start(activity: Activity, sectionId: String?, navFrom: String) = activity.startActivity(
                Intent(activity, ContentDrawerTabletActivity::class.java).putExtra("sid", sectionId).putExtra("nav_from", navFrom))
    }
}
