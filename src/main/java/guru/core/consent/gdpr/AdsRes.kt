/*
 * Binary-retained annotation whose companion holds the integer ids 0 to 10 for the parts of an ad
 * view, from the layout to the star rating.
 */
package guru.core.consent.gdpr

@Target(
    AnnotationTarget.FUNCTION,
    AnnotationTarget.VALUE_PARAMETER,
    AnnotationTarget.FIELD,
    AnnotationTarget.LOCAL_VARIABLE,
    AnnotationTarget.CLASS
)
@Retention(AnnotationRetention.BINARY)
annotation class AdsRes() {
    companion object {
        const val LAYOUT = 0
        const val HEADLINE = 1
        const val BODY = 2
        const val CALL_TO_ACTION = 3
        const val APP_ICON = 4
        const val ADVERTISER = 5
        const val MEDIA = 6
        const val AD_CHOICES = 7
        const val PRICE = 8
        const val STORE = 9
        const val STAR_RATING = 10
    }
}
