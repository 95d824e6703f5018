package flipboard.toolbox.observer

import flipboard.toolbox.rx.ObserverAdapter

/**
 * A subscriber whose callbacks callers override as needed; errors are logged by default.
 */
open class ObserverCallback<T> : ObserverAdapter<T>()
