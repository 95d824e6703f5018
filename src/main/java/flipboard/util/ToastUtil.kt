package flipboard.util

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast
import flipboard.app.R

/** Toasts drawn inside the activity's own container (a system toast when there is none). */
object ToastUtil {
    const val DURATION_MILLIS = 2500L

    @JvmStatic
    fun show(container: ViewGroup?, activity: Activity, textRes: Int, icon: Drawable?) {
        if (container == null) {
            Toast.makeText(activity, textRes, Toast.LENGTH_SHORT).show()
            return
        }
        val res = activity.resources
        val padding = res.getDimensionPixelSize(R.dimen.ui_toast_padding)
        val toast = TextView(activity)
        toast.setText(textRes)
        toast.setTextColor(res.getColor(R.color.ui_toast_text))
        toast.setBackgroundColor(res.getColor(R.color.ui_toast_background))
        toast.setPadding(padding, padding, padding, padding)
        toast.compoundDrawablePadding = padding
        toast.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
        val params = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
        params.bottomMargin = res.getDimensionPixelSize(R.dimen.ui_toast_margin)
        container.addView(toast, params)
        toast.postDelayed({ container.removeView(toast) }, DURATION_MILLIS)
    }
}
