package guru.core.analytics.data.api.dns

import android.content.Context
import guru.core.analytics.data.api.ServiceLocator
import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns
import timber.log.Timber

/**
 * Resolves through the system, and where that fails, through DNS over HTTPS. When neither gives an
 * address, the system's UnknownHostException is thrown.
 */
class CustomDns(private val context: Context) : Dns {

    override fun lookup(hostname: String): List<InetAddress> {
        return try {
            Dns.SYSTEM.lookup(hostname)
        } catch (e: UnknownHostException) {
            val addresses = runCatching {
                ServiceLocator.provideGoogleDnsApi(context).resolve(hostname).execute().body()
                    ?.answer.orEmpty()
                    .filter { it.type == 1 }
                    .map { InetAddress.getByName(it.data) }
            }.onFailure { Timber.w(it, "dns over https failed: $hostname") }.getOrNull()
            if (addresses.isNullOrEmpty()) throw e
            addresses
        }
    }
}
