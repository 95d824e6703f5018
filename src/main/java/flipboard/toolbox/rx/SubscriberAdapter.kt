package flipboard.toolbox.rx

/**
 * A no-op subscriber that swallows errors.
 */
open class SubscriberAdapter<T> : ObserverAdapter<T>()
