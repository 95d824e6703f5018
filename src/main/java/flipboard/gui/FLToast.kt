/*
 * Shows the text as a short toast in the given context.
 */
package flipboard.gui

import android.content.Context
import android.widget.Toast

object FLToast {
    fun show(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}
