package flipboard.toolbox.rx

/**
 * A subscriber for callers that only care about some of the callbacks; errors are logged.
 */
open class ObserverCallback<T> : ObserverAdapter<T>()
