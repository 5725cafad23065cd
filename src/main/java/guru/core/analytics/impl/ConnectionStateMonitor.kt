/*
 * Tracks whether any cellular or Wi-Fi network is up and publishes that as a Boolean stream that
 * starts at false. Binding seeds the state from a direct check and registers this object as the
 * network callback. From then on, onAvailable and onLost emit only when the state changes, and
 * notify EventHandler listeners with NETWORK_AVAILABLE or NETWORK_LOST when callbacks are enabled.
 * Unbinding unregisters and forgets the tracked networks.
 */
package guru.core.analytics.impl

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.annotation.RequiresPermission
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.AndroidUtils
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.subjects.BehaviorSubject
import timber.log.Timber

@SuppressLint("ObsoleteSdkInt")
object ConnectionStateMonitor : ConnectivityManager.NetworkCallback() {
    
    private const val TAG = "ConnectionStateMonitor"
    private var networkRequest: NetworkRequest? = null
    // The networks that are up; losing one of them leaves the state online while another stays.
    private val networks = mutableSetOf<Network>()

    private val connectStateSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    fun getConnectStateFlowable(): Flowable<Boolean> {
        // Subscribers get the latest state at once, since the subject is a BehaviorSubject; with
        // DROP, values a slow subscriber cannot take are discarded.
        return connectStateSubject.toFlowable(BackpressureStrategy.DROP)
    }

    // Register network connected monitor
    @RequiresPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)
    fun bindConnectionStateChanged(context: Context) {
        val isOnline = AndroidUtils.isInternetAvailable(context)
        connectStateSubject.onNext(isOnline)
        // Observe network state changes
        if (networkRequest == null) {
            // The request is built once and reused by later binds.
            networkRequest = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build()
        }
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // If the service is missing, nothing is registered and the seeded state stays until a
        // later bind.
        connectivityManager?.registerNetworkCallback(networkRequest!!, this)
    }

    fun unbindConnectionStateChanged(context: Context?) {
        val connectivityManager =
            context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        connectivityManager?.unregisterNetworkCallback(this)
        // The published state is not reset here; it keeps its last value, while a later bind
        // starts counting networks from none.
        networks.clear()
    }

    override fun onAvailable(network: Network) {
        super.onAvailable(network)
        Timber.d("${TAG}_onAvailable")
        networks.add(network)
        // Only a change from offline to online emits, so a second network coming up stays silent.
        if (connectStateSubject.value != true) {
            connectStateSubject.onNext(true)
            if (EventHandler.INSTANCE.canCallback) {
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.NETWORK_AVAILABLE)
            }
        }
    }

    override fun onLost(network: Network) {
        super.onLost(network)
        Timber.d("${TAG}_onLost")
        networks.remove(network)
        // Only a change from online to offline, with no network left up, emits and notifies.
        if (networks.isEmpty() && connectStateSubject.value != false) {
            connectStateSubject.onNext(false)
            if (EventHandler.INSTANCE.canCallback) {
                EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.NETWORK_LOST)
            }
        }
    }

}
