package flipboard.gui

import android.app.Activity
import android.view.View
import kotlin.properties.ReadOnlyProperty

/** The activity's view with the id, looked up on first use. */
fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> {
    val view by lazy { findViewById<V>(id) }
    return ReadOnlyProperty { _, _ -> view }
}
