package flipboard.toolbox

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build
import flipboard.toolbox.rx.Subject
import java.util.concurrent.atomic.AtomicInteger

/**
 * The device's network: whether it is connected, a stream of connectivity changes, and the
 * number of uploads running. Connectivity belongs to the device, so the state and the stream
 * are one per process, read through the latest manager's context.
 */
class NetworkManager(context: Context) {
    private val connectivityManager =
        (context.applicationContext ?: context).getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /** The current connection state, read when asked. */
    class State internal constructor() {
        fun isConnected(): Boolean = latest?.connectivityManager?.activeNetworkInfo?.isConnected == true
    }

    val state: State
        get() = sharedState

    /** Posts the connected state on every connectivity broadcast. */
    val connectivityChanges: Subject<Boolean>
        get() = changes

    val activeUploads = AtomicInteger()

    init {
        latest = this
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                changes.onNext(sharedState.isConnected())
            }
        }
        @Suppress("DEPRECATION")
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        val appContext = context.applicationContext ?: context
        if (Build.VERSION.SDK_INT >= 33) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            appContext.registerReceiver(receiver, filter)
        }
    }

    /** "wifi", "mobile" (the network type's name in lower case) or "none". */
    fun networkName(): String {
        val info = connectivityManager.activeNetworkInfo
        return if (info != null && info.isConnected) info.typeName.lowercase() else "none"
    }

    companion object {
        @Volatile
        private var latest: NetworkManager? = null
        private val sharedState = State()
        private val changes = Subject<Boolean>()
    }
}
