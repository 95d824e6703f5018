package flipboard.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.widget.TextView
import flipboard.gui.section.SectionPresenter
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.Section
import flipboard.util.SectionNavigator

/** One section on its own screen through a SectionPresenter, or one item of it (extra item_id). */
class SectionHostActivity : FlipboardActivity() {
    var presenter: SectionPresenter? = null
    private var shownAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A deep link names the section, and an invite to it, in its query.
        val link = intent.data
        val sid = intent.getStringExtra("sid") ?: link?.getQueryParameter("sid")
        // No section: the legacy home shows the TOC, whose tiles open their section here (openSection).
        val section = SectionNavigator.findSection(sid) ?: link?.let { Section(sid, null, null, null, null, false) }
                ?: return if (flipboard.service.FlipboardManager.instance.isLegacyHomeEnabled()) setContentView(flipboard.gui.personal.TocView(this, { this }).contentView) else finish()
        val itemId = intent.getStringExtra("item_id")
        if (itemId != null) {
            val item = section.feedItems.flatMap { listOf(it) + it.items.orEmpty() }.firstOrNull { it.id == itemId } ?: return finish()
            setContentView(TextView(this).apply {
                text = item.title
                textSize = 24f
                setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.sourceURL))) }
            })
            return
        }
        openSection(section, intent.getStringExtra("nav_from") ?: "section", savedInstanceState?.getBundle("presenter"))
        link?.getQueryParameter("invite")?.let { token ->
            section.sectionChangedSubject.onNext(Section.Change.InviteReceived(Section.Invite().apply { this.token = token; title = section.title() }))
        }
    }

    /** Shows a section here, in place of the one shown. */
    fun openSection(section: Section, navFrom: String, state: Bundle? = null) {
        presenter?.destroy()
        presenter = SectionPresenter(navFrom, true, section, ActivityLauncher(), true, true, true, false, true) { this }.apply {
            restoreState(state)
            setContentView(flipView.rootView)
        }
    }

    override fun onResume() {
        super.onResume()
        shownAt = SystemClock.elapsedRealtime()
    }

    override fun onPause() {
        super.onPause()
        // Time on an item counts for the section it belongs to.
        if (intent.hasExtra("item_id")) SectionViewUsageTracker.viewUsage.post(SectionViewUsageTracker.ViewUsage(
                SectionViewUsageTracker.SectionFilter(intent.getStringExtra("sid")), SystemClock.elapsedRealtime() - shownAt))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBundle("presenter", presenter?.saveState())
    }

    override fun onDestroy() {
        presenter?.destroy()
        super.onDestroy()
    }
}
