/*
 * Builds the menu rows into one vertical list, which show wraps in a ScrollView inside an
 * AlertDialog; dividers are one-pixel full-width views added between groups in call order.
 */
package flipboard.util

import android.content.Context
import android.graphics.Typeface
import android.support.v7.app.AlertDialog
import android.view.View
import android.widget.CheckedTextView
import android.widget.LinearLayout
import android.widget.ScrollView

/** A dialog menu of checkable items in groups split by dividers. */
object CheckableMenu {
    fun create(context: Context) = MenuBuilder(context)

    fun addDivider(builder: MenuBuilder) {
        val divider = View(builder.context)
        divider.setBackgroundColor(0xFFBDBDBD.toInt())
        // Height 1 is in pixels, not dp.
        builder.list.addView(divider, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1))
    }

    class MenuBuilder(val context: Context) {
        val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        /**
         * Kept so any row's tap can close the dialog; show should be called once, since list can
         * have only one parent.
         */
        private var dialog: AlertDialog? = null

        /** A tap closes the menu and runs the action; an emphasized row is bold. */
        fun addItem(textRes: Int, iconRes: Int = 0, checked: Boolean, emphasized: Boolean = false, action: () -> Unit) {
            // Android's stock checked row; iconRes 0 leaves the left drawable empty.
            val row = View.inflate(context, android.R.layout.simple_list_item_checked, null) as CheckedTextView
            row.setText(textRes)
            row.isChecked = checked
            row.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0)
            if (emphasized) row.setTypeface(row.typeface, Typeface.BOLD)
            row.setOnClickListener {
                dialog?.dismiss()
                action()
            }
            list.addView(row)
        }

        fun show() {
            dialog = AlertDialog.Builder(context).setView(ScrollView(context).apply { addView(list) }).show()
        }
    }
}
