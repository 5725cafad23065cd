/*
 * Stateless helpers that read device and app facts from an Android Context: network reachability,
 * tablet or mobile class from the physical screen, dp conversion, time zone offset, version name
 * and display size. Most of them accept a null context and return a fallback value for it.
 */
package guru.core.analytics.utils

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Point
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.StrictMode
import android.util.TypedValue
import android.view.WindowManager
import java.util.Calendar

internal object AndroidUtils {
    /**
     * Returns true when the network is available.
     *
     * Checks the connectivity system service to see whether it thinks the
     * network is available.
     *
     * @param context The context.
     * @return true when network is available, false otherwise.
     */
    fun isInternetAvailable(context: Context?) : Boolean {
        // as? gives null when there is no context or the service is not a ConnectivityManager, and
        // both branches below then return false.
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        return when {
            // On API 23 and above, the active network counts only if it has Wi-Fi, cellular or
            // Ethernet transport. Older versions use the connected flag of NetworkInfo.
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.M -> {
                val network = cm?.activeNetwork ?: return false
                val activeNetwork = cm.getNetworkCapabilities(network) ?: return false
                activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || activeNetwork.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            }
            else -> cm?.activeNetworkInfo?.isConnected ?: false
        }
    }

    /**
     * Get device type
     *
     * @param context Context
     * @return String value
     */
    @Suppress("detekt.MagicNumber")
    fun getDeviceType(context: Context?) : String {
        if (context == null) return "mobile"
        val point = getPoint(context)
        // The shorter side is used, so orientation does not matter. At density 2.0 the 600dp
        // threshold is 1200px, so a 1200x1920 screen is a tablet and 1080x2340 is mobile.
        val smallestWidth = minOf(point.x, point.y)
        val tabletSize = dpToPx(context, 600)

        return when {
            smallestWidth >= tabletSize -> "tablet"
            else -> "mobile"
        }
    }

    @Suppress("detekt.ReturnCount", "detekt.MagicNumber")
    private fun getPoint(context: Context?): Point {
        val point = Point()
        // These defaults of 480x320 remain when no WindowManager or display is available.
        point.x = 480
        point.y = 320

        val oldVmPolicy: StrictMode.VmPolicy = StrictMode.getVmPolicy()
        // The VM policy is LAX only while the window service and display are read, and the app's
        // previous policy is restored afterwards.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX)
        val windowManager = context?.getSystemService(Context.WINDOW_SERVICE) as? WindowManager
        // getRealSize gives the full physical pixel size, including system decoration areas.
        windowManager?.defaultDisplay?.getRealSize(point)
        StrictMode.setVmPolicy(oldVmPolicy)
        return point
    }

    /**
     * Convert DP to PX
     *
     * @param c Context
     * @param dp Int value
     * @return Int value
     */
    fun dpToPx(c: Context, dp: Int): Int {
        val r = c.resources
        // applyDimension multiplies by the display density and toInt truncates, so 1dp at density
        // 2.625 gives 2px.
        val px = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), r.displayMetrics
        )
        return px.toInt()
    }

    fun getZoneOffset(): Int {
        val calendar = Calendar.getInstance()
        // ZONE_OFFSET is the raw offset from UTC in milliseconds for the default time zone,
        // without daylight saving; UTC+8 gives 28,800,000.
        return calendar[Calendar.ZONE_OFFSET]
    }

    /**
     * App's version name
     *
     * @param context Context
     * @return String value
     */
    fun getAppVersion(context: Context?): String {
        // A null context, an unknown package or a null versionName all give an empty string.
        return context?.let {
            try {
                val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
                packageInfo.versionName ?: ""
            } catch (e: PackageManager.NameNotFoundException) {
                ""
            }
        } ?: ""
    }

    fun getWindowWidth(context: Context?): Int? {
        // Null without a context; otherwise the size from the resources' display metrics, which
        // can differ from the real size used by getDeviceType.
        return context?.resources?.displayMetrics?.widthPixels
    }

    fun getWindowHeight(context: Context?): Int? {
        return context?.resources?.displayMetrics?.heightPixels
    }
}
