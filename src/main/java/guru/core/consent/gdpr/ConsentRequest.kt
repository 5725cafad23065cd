/*
 * Bundles an activity, the UMP ConsentRequestParameters and an optional listener into a request
 * that is created only through Builder, because the constructor is internal. The Builder collects
 * a debug geography, test device ids and a listener through chained setters. build turns these
 * into the parameters and attaches ConsentDebugSettings only when a geography was set or at least
 * one device id was added.
 */
package guru.core.consent.gdpr

import android.app.Activity
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentRequestParameters

class ConsentRequest internal constructor(
    val activity: Activity,
    val params: ConsentRequestParameters,
    val listener: Listener?
) {

    /**
     * The status passed to onConsentResult is one of the ConsentStatus integer values.
     */
    interface Listener {
        fun onConsentImpression()
        fun onConsentResult(@ConsentStatus status: Int)
        fun onConsentLoadFailure()
    }

    data class Builder internal constructor(val activity: Activity) {

        @ConsentDebugGeography
        var debugGeography: Int? = null
        private var tagForUnderAgeOfConsent = false
        private var testDeviceIds: HashSet<String> = HashSet()
        private var consentListener: Listener? = null

        fun debugGeography(
            @ConsentDebugGeography
            geography: Int?
        ): Builder {
            this.debugGeography = geography
            return this
        }

        fun tagForUnderAgeOfConsent(enabled: Boolean): Builder {
            this.tagForUnderAgeOfConsent = enabled
            return this
        }

        /**
         * Ids accumulate across calls in a HashSet, so repeated calls add to the set and
         * duplicates collapse.
         */
        fun addDeviceIds(ids: Set<String>): Builder {
            testDeviceIds.addAll(ids)
            return this
        }

        fun withListener(listener: Listener): Builder {
            this.consentListener = listener
            return this
        }

        fun build(): ConsentRequest {
            val builder = ConsentRequestParameters.Builder()
            if (debugGeography != null || testDeviceIds.isNotEmpty()) {
                val debugSettingsBuilder = ConsentDebugSettings.Builder(activity)
                debugGeography?.let { debugSettingsBuilder.setDebugGeography(it) }
                // Each id is passed unchanged to addTestDeviceHashedId.
                for (deviceId in testDeviceIds) debugSettingsBuilder.addTestDeviceHashedId(deviceId)
                builder.setConsentDebugSettings(debugSettingsBuilder.build())
            }
            val params = builder.build()
            return ConsentRequest(
                activity,
                params,
                consentListener
            )
        }
    }
}
