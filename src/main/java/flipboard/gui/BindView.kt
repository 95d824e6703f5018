package flipboard.gui

import android.app.Activity
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

/** The activity's view with the id, looked up on first use (after setContentView). */
fun <V : View> Activity.bindView(id: Int): ReadOnlyProperty<Activity, V> = object : ReadOnlyProperty<Activity, V> {
    private var view: V? = null

    override fun getValue(thisRef: Activity, property: KProperty<*>): V {
        val found: V? = view ?: thisRef.findViewById<V>(id)
        view = found
        return found ?: throw IllegalStateException("No view for ${property.name} in the content view")
    }
}
