package flipboard.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import flipboard.app.R
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.subscribeOnIo
import flipboard.util.SectionNavigator

/**
 * The content drawer: the groups of sections of the content guide; a tap opens a section.
 */
class ContentDrawerTabletActivity : FlipboardActivity() {
    lateinit var list: LinearLayout
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        list = LinearLayout(this)
        list.orientation = LinearLayout.VERTICAL
        val scroll = ScrollView(this)
        scroll.addView(list)
        setContentView(scroll)
        val navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: "content_drawer"
        val sectionId = intent.getStringExtra(EXTRA_SECTION_ID) ?: Section.DEFAULT_SECTION_ID
        FlipboardManager.instance.flapClient.getContentGuide(sectionId)
                .subscribeOnIo()
                .observeOnMain()
                .subscribe({ guide ->
                    val inflater = LayoutInflater.from(this)
                    for (group in guide.groups.orEmpty()) {
                        val header = inflater.inflate(R.layout.content_drawer_row_header, list, false)
                        (header.findViewById(R.id.title) as TextView).text = group.title
                        list.addView(header)
                        for (tocSection in group.sections.orEmpty()) {
                            val row = inflater.inflate(android.R.layout.simple_list_item_1, list, false) as TextView
                            row.text = tocSection.title
                            row.setOnClickListener { SectionNavigator.open(this, Section(tocSection), navFrom) }
                            list.addView(row)
                        }
                    }
                }, { error -> flipboard.gui.FLToast.show(this, getString(R.string.section_request_failed)) })
    }

    companion object {
        const val EXTRA_SECTION_ID = "content_drawer_section_id"
        const val EXTRA_NAV_FROM = "nav_from"

        /** Opens the content drawer, on the guide of sectionId (the default one when null). */
        @JvmStatic
        fun start(activity: Activity, sectionId: String?, navFrom: String) {
            activity.startActivity(Intent(activity, ContentDrawerTabletActivity::class.java)
                    .putExtra(EXTRA_SECTION_ID, sectionId)
                    .putExtra(EXTRA_NAV_FROM, navFrom))
        }
    }
}
