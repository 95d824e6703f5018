package flipboard.toolbox

/** Told of section changes ([onEvent]) and of the section a service login produced ([onLoginResult]). */
abstract class SectionsObserver<M, E, A> {
    open fun onEvent(manager: M?, event: E?, argument: A?) {}

    open fun onLoginResult(manager: M?, result: E?, extra: A?) {}
}
