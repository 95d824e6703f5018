package flipboard.experiments

/** The user's A/B tests from the user info, as "id:group" joined by commas. */
object Experiments {
    @Volatile
    private var running: Map<String, Any?> = emptyMap()

    @JvmStatic
    fun setExperiments(experiments: Map<String, Any?>?) {
        running = experiments.orEmpty()
    }

    @JvmStatic
    fun runningExperiments() = running.entries.joinToString(",") { "${it.key}:${it.value}" }

    @JvmStatic
    fun getActiveTests() = runningExperiments()
}
