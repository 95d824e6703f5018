/*
 * Robolectric tests of FlipboardActivity: back presses going to a handler or an open peek sheet,
 * the bus's Resumed event preceding onResumeFinished, and dialog buttons reaching their listeners.
 * TestActivity gives each activity an empty FrameLayout content view and records hook calls;
 * idleMain runs posted main-thread work before each check.
 */
package flipboard.activities

import android.content.DialogInterface
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.FrameLayout
import flipboard.gui.ActionDialog
import flipboard.gui.PeekSheetLayout
import flipboard.gui.dialog.AlertDialogFragment
import flipboard.gui.dialog.ConfirmDialog
import flipboard.gui.dialog.ConfirmListener
import flipboard.gui.dialog.DialogListener
import flipboard.testing.idleMain
import flipboard.toolbox.ActivityEventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FlipboardActivityTest {

    class TestActivity : FlipboardActivity() {
        /**
         * Hooks and bus events add entries here, so one list shows their order.
         */
        val calls = ArrayList<String>()

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            setContentView(FrameLayout(this))
        }

        override fun onResumeFinished() {
            calls.add("resumeFinished")
        }
    }

    /**
     * setup() creates, starts and resumes, so tests get an activity already on screen.
     */
    private fun activity() = Robolectric.buildActivity(TestActivity::class.java).setup().get()

    @Test
    fun backGoesToTheHandlerFirst() {
        val activity = activity()
        var consume = true
        var asked = 0
        // asked counts calls; consume decides whether back is handled.
        activity.backPressedHandler = object : FlipboardActivity.BackHandler {
            override fun handle(): Boolean {
                asked++
                return consume
            }
        }
        // Consumed: the handler ran once and the activity stays open.
        activity.onBackPressed()
        assertEquals(1, asked)
        assertFalse(activity.isFinishing)

        consume = false
        // Not consumed: default back handling finishes the activity.
        activity.onBackPressed()
        assertEquals(2, asked)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backDismissesAnOpenSheet() {
        val activity = activity()
        var dismissed = 0
        val sheet = View(activity)
        // After this and idleMain, the shown sheet view must sit at translationY 0.
        activity.peekSheet.setPeekSheetTranslation(activity.peekSheet.height.toFloat())
        activity.peekSheet.showWithSheetView(sheet, object : PeekSheetLayout.ViewTransformer {
            override fun transformView(translation: Float, maxTranslation: Float, sheetView: View) {}
        })
        activity.peekSheet.addOnSheetDismissedListener { dismissed++ }
        idleMain()
        assertTrue(activity.peekSheet.isSheetShowing)
        assertEquals(0f, sheet.translationY)

        // Back closes the sheet, firing the dismiss listener once, and does not finish the
        // activity.
        activity.onBackPressed()
        assertFalse(activity.peekSheet.isSheetShowing)
        assertEquals(1, dismissed)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun resumedIsPostedBeforeOnResumeFinished() {
        val controller = Robolectric.buildActivity(TestActivity::class.java).create().start()
        val activity = controller.get()
        // Subscribed before resume so the Resumed event for this activity is seen; other
        // activities' events are filtered out.
        val subscription = ActivityEventBus.events()
                .filter { it is ActivityEventBus.Event.Resumed && it.activity === activity }
                .subscribe { activity.calls.add("resumed") }
        controller.resume()
        subscription.unsubscribe()
        // Resumed must arrive before onResumeFinished runs.
        assertEquals(listOf("resumed", "resumeFinished"), activity.calls)
        // isActive follows resume and pause.
        assertTrue(activity.isActive)
        controller.pause()
        assertFalse(activity.isActive())
    }

    @Test
    fun dialogButtonsReachTheirListeners() {
        val activity = activity()
        var pressed = ""
        val dialog = AlertDialogFragment()
        dialog.setTitleRes(flipboard.app.R.string.ui_please_wait)
        dialog.setMessage("message")
        dialog.setPositiveButtonRes(flipboard.app.R.string.ui_loading)
        dialog.setNegativeButtonRes(flipboard.app.R.string.ui_cancel_button)
        // Only the positive callback is overridden; the negative button is not clicked.
        dialog.setListener(object : DialogListener {
            override fun onPositiveButtonClicked() {
                pressed += "positive"
            }
        })
        dialog.show(activity, "tag")
        idleMain()
        val shown = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(shown.isShowing)
        // The click reaches the listener and closes the dialog.
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        assertEquals("positive", pressed)
        assertFalse(shown.isShowing)

        // pressed accumulates, so "positive confirm" proves both listeners ran in order.
        ConfirmDialog().apply {
            setListener(object : ConfirmListener {
                override fun onConfirm() {
                    pressed += " confirm"
                }
            })
        }.show(activity.supportFragmentManager, "confirm")
        idleMain()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleMain()
        assertEquals("positive confirm", pressed)
    }

    @Test
    fun actionDialogDismissesThenRunsTheAction() {
        val activity = activity()
        val prompt = ActionDialog.create(activity, "title", "message", cancelable = true)
        var showingWhenRun: Boolean? = null
        prompt.setPositiveButton(flipboard.app.R.string.ui_loading)
        // Records whether the dialog was still showing when the action ran; null would mean it
        // never ran, failing the final check.
        prompt.setNegativeButton(flipboard.app.R.string.ui_cancel_button) { showingWhenRun = prompt.dialog.isShowing }
        prompt.show()
        idleMain()
        (prompt.dialog as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleMain()
        // false: the dialog was dismissed before the negative action ran.
        assertEquals(false, showingWhenRun)
    }
}
