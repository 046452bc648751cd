package compose.defaults

/** Singleton that returns false. */
class ReturnFalse : () -> Boolean {
    override fun invoke(): Boolean = false
    companion object {
        /**
         * The class keeps no state, so one shared instance serves everyone.
         */
        val instance = ReturnFalse()
    }
}
