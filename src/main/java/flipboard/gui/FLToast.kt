package flipboard.gui

import android.content.Context
import android.widget.Toast

/** A short system toast. */
object FLToast {
    @JvmStatic
    fun show(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
