package flipboard.create_magazine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.io.SectionRepository
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.subscribeOnIo
import rx.Observable

/**
 * Creates a magazine on the server from a title and a description. With EXTRA_ADD_TO_HOME the
 * magazine is also added to the user's sections (the home carousel); otherwise the caller is asked
 * to open it. Returns RESULT_OK with the RESULT_KEY_* extras.
 */
class CreateMagazineActivity : FlipboardActivity() {
    private lateinit var titleField: EditText
    private lateinit var descriptionField: EditText
    private lateinit var errorView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        titleField = EditText(this).apply { setHint(R.string.magazine_title_hint); id = R.id.create_magazine_title }
        descriptionField = EditText(this).apply { setHint(R.string.magazine_description_hint); id = R.id.create_magazine_description }
        errorView = TextView(this)
        val createButton = Button(this).apply { setText(R.string.create_magazine_button); id = R.id.create_magazine_submit }
        root.addView(titleField)
        root.addView(descriptionField)
        root.addView(createButton)
        root.addView(errorView)
        setContentView(root)
        createButton.setOnClickListener { create() }
    }

    override fun getPageName(): String = "create_magazine"

    private fun create() {
        val title = titleField.text.toString().trim()
        if (title.isEmpty()) {
            errorView.setText(R.string.magazine_title_missing)
            return
        }
        val addToHome = intent.getBooleanExtra(EXTRA_ADD_TO_HOME, false)
        val navFrom = intent.getStringExtra(EXTRA_NAV_FROM) ?: "magazine_create"
        val client = FlipboardManager.instance.flap.client
        client.network.createMagazine(title, descriptionField.text.toString().trim())
                .subscribeOnIo()
                .flatMap { result ->
                    val magazine = result.section
                    if (!result.success || magazine == null) {
                        Observable.error(IllegalStateException(result.errormessage ?: "create failed"))
                    } else {
                        // The user's state is read again, so the new magazine is among the user's magazines.
                        client.refreshUserState().map { state -> Pair(magazine, state) }
                    }
                }
                .observeOnMain()
                .flatMap { (magazine, state) ->
                    FlipboardManager.instance.user.applyState(state)
                    if (addToHome) SectionRepository.addSection(Section(magazine), navFrom).map { magazine } else Observable.just(magazine)
                }
                .observeOnMain()
                .doOnNext { magazine ->
                    setResult(Activity.RESULT_OK, Intent()
                            .putExtra(RESULT_KEY_MAGAZINE_ID, magazine.remoteid)
                            .putExtra(RESULT_KEY_SHADOWING_ITEMS, addToHome)
                            .putExtra(RESULT_KEY_RAISED_MAGAZINE, !addToHome))
                    finish()
                }
                .doOnError { errorView.setText(R.string.please_try_again_later) }
                .subscribe(ObserverAdapter())
    }

    companion object {
        const val EXTRA_ADD_TO_HOME = "add_to_home"
        const val EXTRA_NAV_FROM = "nav_from"
    }
}
