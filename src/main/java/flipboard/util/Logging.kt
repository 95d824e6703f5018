package flipboard.util

import android.content.Context
import android.graphics.Typeface
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.CheckedTextView
import android.widget.LinearLayout
import android.widget.ScrollView
import flipboard.app.R

/** Builds a dialog menu of checkable items, split into groups by dividers. */
object Logging {
    @JvmStatic
    fun create(context: Context): MenuBuilder = MenuBuilder(context)

    @JvmStatic
    fun addDivider(builder: MenuBuilder) = builder.addDivider()

    class MenuBuilder(private val context: Context) {
        private val list = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
        private var dialog: AlertDialog? = null

        /** Adds a row; a checked row shows a check mark, an emphasized one bold text. A tap closes the menu and runs the action. */
        fun addItem(textRes: Int, iconRes: Int = 0, checked: Boolean, emphasized: Boolean = false, action: () -> Unit) {
            val row = View.inflate(context, android.R.layout.simple_list_item_checked, null) as CheckedTextView
            row.setText(textRes)
            row.isChecked = checked
            if (iconRes != 0) row.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0)
            if (emphasized) row.setTypeface(row.typeface, Typeface.BOLD)
            row.setOnClickListener {
                dialog?.dismiss()
                action()
            }
            list.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }

        fun addDivider() {
            val divider = View(context)
            divider.setBackgroundColor(context.resources.getColor(R.color.ui_divider))
            list.addView(divider, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1))
        }

        fun show(): AlertDialog {
            val scroll = ScrollView(context)
            scroll.addView(list)
            val shown = AlertDialog.Builder(context).setView(scroll).show()
            dialog = shown
            return shown
        }
    }
}
