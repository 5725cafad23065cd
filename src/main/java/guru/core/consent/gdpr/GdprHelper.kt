/*
 * Runs the consent flow. request refreshes consent info and loads a form only when one is
 * available. The form is shown only when status is REQUIRED, and after dismissal checkForm loads a
 * new form and reports the status. Outcomes reach the optional listener as a result, an impression
 * or a load failure, and consentForm keeps the latest loaded form.
 */
package guru.core.consent.gdpr

import android.app.Activity
import android.content.Context

import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.UserMessagingPlatform

object GdprHelper {
    /**
     * Null until the first successful load, then overwritten by each load in loadForm and
     * checkForm.
     */
    var consentForm: ConsentForm? = null

    fun request(request: ConsentRequest) {
        val consentInformation =
            UserMessagingPlatform.getConsentInformation(request.activity)
        consentInformation.requestConsentInfoUpdate(request.activity, request.params,
            {
                if (consentInformation.isConsentFormAvailable) {
                    loadForm(request)
                } else {
                    // No consent form is available for this user
                    request.listener?.onConsentResult(ConsentStatus.NOT_AVAILABLE)
                }
            }
        ) {
            // Trailing lambda is the failure callback, so info-update errors end here without
            // loading a form.
            request.listener?.onConsentLoadFailure()
        }
    }

    private fun loadForm(request: ConsentRequest) {
        UserMessagingPlatform.loadConsentForm(
            request.activity,
            { form ->
                consentForm = form
                val consentInformation =
                    UserMessagingPlatform.getConsentInformation(request.activity)
                // Only REQUIRED shows the form; any other status, such as OBTAINED, is reported at
                // once with no impression.
                if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
                    request.listener?.onConsentImpression()
                    // The dismiss callback ignores its argument, so checkForm runs whether or not
                    // dismissal reported an error.
                    form.show(request.activity) {
                        checkForm(request)
                    }
                } else {
                    request.listener?.onConsentResult(consentInformation.consentStatus)
                    grantConsent(request.activity)
                }
            }
        ) {
            request.listener?.onConsentLoadFailure()
        }
    }

    // Reloads the form after it was dismissed and reports the resulting status
    private fun checkForm(request: ConsentRequest) {
        UserMessagingPlatform.loadConsentForm(
            request.activity,
            { form ->
                consentForm = form
                val consentInformation =
                    UserMessagingPlatform.getConsentInformation(request.activity)
                // Status is read after the user dismissed the form, so it reflects their choice.
                request.listener?.onConsentResult(consentInformation.consentStatus)
                grantConsent(request.activity)
            }
        ) {
            request.listener?.onConsentLoadFailure()
        }
    }

    fun reset(activity: Activity) {
        // Clears the stored consent state, so the next request evaluates consent again.
        UserMessagingPlatform.getConsentInformation(activity).reset()
    }

    private fun grantConsent(context: Context) {
    }

    private fun revokeConsent() {
    }
}
