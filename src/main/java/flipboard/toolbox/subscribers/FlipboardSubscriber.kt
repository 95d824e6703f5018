/*
 * ObserverAdapter under another name: no-op callbacks, errors logged as warnings.
 */
package flipboard.toolbox.subscribers

import flipboard.toolbox.rx.ObserverAdapter

open class FlipboardSubscriber<T> : ObserverAdapter<T>()
