/*
 * Shows the link from the intent and lets the user type a message. On post, it sends the message,
 * the link, the target section id and the section's service to composeMessage. Success shows a
 * toast and closes the screen; failure toasts the server message or a fallback. A relogin request
 * opens ServiceLoginActivity for the named service and leaves this screen open.
 */
package flipboard.activities

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import flipboard.app.R
import flipboard.gui.FLToast
import flipboard.service.FlipboardManager
import flipboard.service.ShareCallback
import flipboard.util.SectionNavigator

/** Writes a message with the link handed in and posts it into the section (extra section_id) through FlapService.composeMessage. */
class FlipComposeActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.flip_compose)
        val link = intent.getStringExtra("link")
        val sectionId = intent.getStringExtra("section_id")
        // Null when no known section has this id; service and section are then sent as null, but
        // the id still goes in the target list.
        val section = SectionNavigator.findSection(sectionId)
        (findViewById(R.id.flip_compose_link) as TextView).text = link
        val text = findViewById(R.id.flip_compose_message) as EditText
        findViewById<View>(R.id.flip_compose_post).setOnClickListener {
            FlipboardManager.instance.flapService.composeMessage(null, text.text.toString(), section?.service, listOf(sectionId), link, section, object : ShareCallback {
                override fun onSuccess(result: Map<String, Any>) = runOnUiThread {
                    FLToast.show(this@FlipComposeActivity, getString(R.string.section_done))
                    finish()
                }

                override fun onFailure(message: String?) = runOnUiThread { FLToast.show(this@FlipComposeActivity, message ?: getString(R.string.section_failed)) }

                // This screen is not finished, so after logging in the user comes back here and
                // can post again.
                override fun onRelogin(service: String, message: String?) = runOnUiThread {
                    startActivity(Intent(this@FlipComposeActivity, ServiceLoginActivity::class.java).putExtra("service", service))
                }
            })
        }
    }
}
