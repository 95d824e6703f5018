/*
 * Adds nothing to ObserverAdapter: no-op callbacks, errors logged as warnings.
 */
package flipboard.toolbox.observer

import flipboard.toolbox.rx.ObserverAdapter

open class ObserverCallback<T> : ObserverAdapter<T>()
