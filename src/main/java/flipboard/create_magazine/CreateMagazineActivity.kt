/*
 * Creates a magazine from the entered title. The server call runs on IO, then the user state is
 * refreshed and applied on the main thread, and the new magazine is added as a section only when
 * add_to_home is set. The activity then finishes with RESULT_OK and the magazine's remote id.
 * RESULT_KEY_SHADOWING_ITEMS mirrors add_to_home, and RESULT_KEY_RAISED_MAGAZINE is its opposite.
 */
package flipboard.create_magazine

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import flipboard.activities.FlipboardActivity
import flipboard.app.R
import flipboard.io.SectionRepository
import flipboard.service.FlipboardManager
import flipboard.service.Section
import flipboard.toolbox.observeOnMain
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.subscribeOnIo
import rx.Observable

/** Creates a magazine on the server ("add_to_home": also into the user's sections); RESULT_OK with RESULT_KEY_*. */
class CreateMagazineActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val titleField = EditText(this).apply { id = R.id.create_magazine_title; setHint(R.string.magazine_title_hint) }
        val createButton = Button(this).apply { id = R.id.create_magazine_submit; setText(R.string.create_custom_board) }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(titleField)
            addView(createButton)
        })
        // A blank or whitespace-only title does nothing; the title that is sent is trimmed.
        createButton.setOnClickListener { if (titleField.text.isNotBlank()) create(titleField.text.toString().trim()) }
    }

    private fun create(title: String) {
        val addToHome = intent.getBooleanExtra("add_to_home", false)
        val client = FlipboardManager.instance.flap.client
        client.network.createMagazine(title, null)
                .subscribeOnIo()
                .flatMap { result -> client.refreshUserState().map { state -> Pair(result.section, state) } }
                .observeOnMain()
                .flatMap { (magazine, state) ->
                    FlipboardManager.instance.user.applyState(state)
                    // map { magazine } keeps the magazine flowing whatever addSection emits; if it
                    // emits nothing, no result is set and the screen stays open.
                    if (addToHome) SectionRepository.addSection(Section(magazine), intent.getStringExtra("nav_from") ?: "magazine_create").map { magazine }
                    else Observable.just(magazine)
                }
                .doOnNext { magazine ->
                    setResult(Activity.RESULT_OK, Intent().putExtra(RESULT_KEY_MAGAZINE_ID, magazine.remoteid)
                            .putExtra(RESULT_KEY_SHADOWING_ITEMS, addToHome).putExtra(RESULT_KEY_RAISED_MAGAZINE, !addToHome))
                    // On an error anywhere in the chain, doOnNext is skipped, so no result is set
                    // and the screen stays open.
                    finish()
                }
                .subscribe(ObserverAdapter())
    }
}
