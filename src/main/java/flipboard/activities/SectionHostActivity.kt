package flipboard.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.section.SectionPresenter
import flipboard.gui.section.SectionViewUsageTracker
import flipboard.service.Section
import flipboard.util.ImageLoader
import flipboard.util.SectionNavigator

/**
 * Shows one section on its own screen through a SectionPresenter, or one item of a section when
 * the intent names an item.
 */
class SectionHostActivity : FlipboardActivity() {
    var presenter: SectionPresenter? = null
        private set
    private var itemSectionId: String? = null
    private var itemShownAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A deep link names the section (and an invite to it) in its query.
        val link = intent.data
        val sectionId = intent.getStringExtra(SectionNavigator.EXTRA_SECTION_ID) ?: link?.getQueryParameter("sid")
        val section = SectionNavigator.findSection(sectionId)
                ?: if (link != null && sectionId != null) Section(sectionId, null, null, null, null, false) else null
        if (section == null) {
            // The legacy home: the TOC, whose tiles open their section here in place.
            if (flipboard.service.FlipboardManager.instance.isLegacyHomeEnabled()) setContentView(flipboard.gui.personal.TocView(this, { this }).contentView) else finish()
            return
        }
        val navFrom = intent.getStringExtra(SectionNavigator.EXTRA_NAV_FROM) ?: "section"
        val itemId = intent.getStringExtra(SectionNavigator.EXTRA_ITEM_ID)
        if (itemId != null) {
            showItem(section, itemId)
        } else {
            showSection(section, navFrom, savedInstanceState?.getBundle("presenter"))
            link?.getQueryParameter("invite")?.let { token ->
                val invite = Section.Invite()
                invite.token = token
                invite.title = section.title()
                section.sectionChangedSubject.onNext(Section.Change.InviteReceived(invite))
            }
        }
    }

    /** Shows another section here in place of the current one. */
    fun openSection(section: Section, navFrom: String) {
        presenter?.destroy()
        showSection(section, navFrom, null)
    }

    private fun showSection(section: Section, navFrom: String, state: Bundle?) {
        val sectionPresenter = SectionPresenter(navFrom, true, section, ActivityLauncher(), true, { this })
        presenter = sectionPresenter
        sectionPresenter.restoreState(state)
        // On tablets the flip view sits in the scrubber layout; its root is what gets shown.
        setContentView(sectionPresenter.flipView.rootView)
    }

    private fun showItem(section: Section, itemId: String) {
        val item = section.feedItems.flatMap { listOf(it) + it.items.orEmpty() }.firstOrNull { it.id == itemId }
        if (item == null) {
            finish()
            return
        }
        itemSectionId = section.feed.remoteid
        val view = LayoutInflater.from(this).inflate(R.layout.section_item_view, null) as LinearLayout
        view.orientation = LinearLayout.VERTICAL
        (view.findViewById(R.id.section_item_title) as TextView).text = item.title
        (view.findViewById(R.id.section_item_author) as TextView).text = item.authorDisplayName ?: item.sourceDomain
        val image = view.findViewById(R.id.section_item_image) as ImageView
        if (item.availableImage != null) {
            ImageLoader.with(this).load(item.availableImage).into(image)
        } else {
            image.visibility = View.GONE
        }
        val url = item.sourceURL
        if (url != null) {
            val open = Button(this)
            open.setText(R.string.section_item_open_original)
            open.setOnClickListener { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
            view.addView(open)
        }
        setContentView(view)
    }

    override fun onResume() {
        super.onResume()
        itemShownAt = SystemClock.elapsedRealtime()
    }

    override fun onPause() {
        super.onPause()
        // Time on an item counts for the section it was opened from.
        itemSectionId?.let { id ->
            SectionViewUsageTracker.viewUsage.post(SectionViewUsageTracker.ViewUsage(
                    SectionViewUsageTracker.SectionFilter(id), SystemClock.elapsedRealtime() - itemShownAt))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        presenter?.saveState()?.let { outState.putBundle("presenter", it) }
    }

    override fun onDestroy() {
        presenter?.destroy()
        super.onDestroy()
    }
}
