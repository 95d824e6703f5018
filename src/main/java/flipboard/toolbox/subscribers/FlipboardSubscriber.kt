package flipboard.toolbox.subscribers

import flipboard.toolbox.rx.ObserverAdapter

/**
 * A subscriber that ignores values and swallows errors after logging them.
 */
open class FlipboardSubscriber<T> : ObserverAdapter<T>()
