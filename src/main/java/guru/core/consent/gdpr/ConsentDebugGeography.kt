/*
 * Source-only annotation for the integer debug geography: disabled, EEA or not EEA.
 */
package guru.core.consent.gdpr

@Retention(AnnotationRetention.SOURCE)
annotation class ConsentDebugGeography() {
    companion object {
        const val DISABLED = 0
        const val EEA = 1
        const val NOT_EEA = 2
    }
}
