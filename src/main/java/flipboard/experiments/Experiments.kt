package flipboard.experiments

/**
 * The A/B tests the server put the user in (from the user info), as "id:group" pairs joined by commas.
 */
object Experiments {
    @Volatile
    private var running: Map<String, Any?> = emptyMap()

    @JvmStatic
    fun setExperiments(experiments: Map<String, Any?>?) {
        running = experiments ?: emptyMap()
    }

    @JvmStatic
    fun runningExperiments(): String = running.entries.joinToString(",") { (id, group) -> "$id:$group" }

    @JvmStatic
    fun getActiveTests(): String = runningExperiments()
}
