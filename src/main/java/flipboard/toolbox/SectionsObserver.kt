package flipboard.toolbox

/**
 * Receives events about the user's sections: [onEvent] for changes posted by the manager,
 * [onLoginResult] for the section a service login produced.
 */
abstract class SectionsObserver<M, E, A> {
    open fun onEvent(manager: M?, event: E?, argument: A?) {}

    open fun onLoginResult(manager: M?, result: E?, extra: A?) {}
}
