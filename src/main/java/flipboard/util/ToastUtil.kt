/*
 * The custom toast is a padded TextView added to the container, with its removal posted on the
 * view itself.
 */
package flipboard.util

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

/** A toast drawn for 2.5 s at the bottom of the container (a system toast without one). */
object ToastUtil {
    fun show(container: ViewGroup?, activity: Activity, textRes: Int, icon: Drawable?) {
        if (container == null) return Toast.makeText(activity, textRes, Toast.LENGTH_SHORT).show()
        // 12 dp in pixels: at density 2 it is 24 px, and the bottom margin 48 px.
        val pad = (12 * activity.resources.displayMetrics.density).toInt()
        val toast = TextView(activity)
        toast.setText(textRes)
        toast.setTextColor(0xFFFFFFFF.toInt())
        toast.setBackgroundColor(0xE0323232.toInt())
        toast.setPadding(pad, pad, pad, pad)
        toast.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
        // Gravity takes effect in a FrameLayout container; other layouts may ignore it.
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        params.bottomMargin = 2 * pad
        container.addView(toast, params)
        toast.postDelayed({ container.removeView(toast) }, 2500)
    }
}
