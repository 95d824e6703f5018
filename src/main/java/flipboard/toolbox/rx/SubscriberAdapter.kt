/*
 * ObserverAdapter under another name: no-op callbacks, errors logged as warnings.
 */
package flipboard.toolbox.rx

open class SubscriberAdapter<T> : ObserverAdapter<T>()
