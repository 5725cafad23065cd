/*
 * Source-only annotation naming the integer consent states, with toName giving the label for a
 * state.
 */
package guru.core.consent.gdpr

@Retention(AnnotationRetention.SOURCE)
annotation class ConsentStatus {
    companion object {
        const val UNKNOWN = 0
        const val NOT_REQUIRED = 1
        const val REQUIRED = 2
        const val OBTAINED = 3
        const val NOT_AVAILABLE = -100

        fun toName(@ConsentStatus status: Int): String {
            return when (status) {
                UNKNOWN -> "UNKNOWN"
                NOT_REQUIRED -> "NOT_REQUIRED"
                REQUIRED -> "REQUIRED"
                OBTAINED -> "OBTAINED"
                else -> "NOT_AVAILABLE"
            }
        }
    }
}
