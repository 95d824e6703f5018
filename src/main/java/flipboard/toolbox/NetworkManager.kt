/*
 * Every instance registers a connectivity receiver and becomes the latest instance. The state, the
 * connectivity changes and isConnected are shared across instances through the companion object,
 * while activeUploads belongs to each instance.
 */
package flipboard.toolbox

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import flipboard.toolbox.rx.Subject
import java.util.concurrent.atomic.AtomicInteger

/** The device's network; its state and change stream are one per process, read via the latest manager. */
@Suppress("DEPRECATION")
class NetworkManager(context: Context) {
    private val connectivity = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    class State internal constructor() {
        /**
         * False when no manager exists yet or when there is no active network.
         */
        fun isConnected(): Boolean = latest?.connectivity?.activeNetworkInfo?.isConnected == true
    }

    val state: State get() = sharedState
    val connectivityChanges: Subject<Boolean> get() = changes
    val activeUploads = AtomicInteger()

    init {
        // Set before the receiver is registered, so a broadcast that arrives right away already
        // reads this manager.
        latest = this
        context.registerReceiver(object : BroadcastReceiver() {
            // Each connectivity broadcast posts the current connected flag to the shared stream.
            override fun onReceive(context: Context, intent: Intent) = changes.onNext(sharedState.isConnected())
        }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /** "wifi", "mobile"... or "none". */
    fun networkName(): String =
        connectivity.activeNetworkInfo?.takeIf { it.isConnected }?.typeName?.lowercase() ?: "none"

    companion object {
        @Volatile
        private var latest: NetworkManager? = null
        private val sharedState = State()
        private val changes = Subject<Boolean>()
    }
}
