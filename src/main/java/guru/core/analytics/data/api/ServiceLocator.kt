/*
 * Builds and caches the analytics repository and a DNS-over-HTTPS API client, with both lazy
 * creations guarded by the object's own lock. Analytics requests pass through three OkHttp
 * interceptors in order: the outermost fills in Cache-Control, the next adds headers, times the
 * call and normalizes the response, and the last logs. Non-2xx responses and thrown exceptions
 * become responses with status code 1 and a JSON body of code, msg and null data. They are also
 * reported to EventHandler when it accepts callbacks. The round-trip time and the server Date
 * header calibrate the server clock in DateTimeUtils.
 */
package guru.core.analytics.data.api

import android.content.Context
import android.os.SystemClock
import guru.core.analytics.data.api.dns.CustomDns
import guru.core.analytics.data.api.dns.GoogleDnsApi
import guru.core.analytics.data.api.logging.Level
import guru.core.analytics.data.api.logging.LoggingInterceptor
import guru.core.analytics.data.local.PreferencesManager
import guru.core.analytics.handler.AnalyticsCode
import guru.core.analytics.handler.EventHandler
import guru.core.analytics.utils.AndroidUtils
import guru.core.analytics.utils.DateTimeUtils
import guru.core.analytics.utils.GsonUtil
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import okhttp3.Dispatcher
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import okhttp3.internal.platform.Platform
import retrofit2.Converter
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

internal object ServiceLocator {
    /**
     * Created once under the lock in provideGuruRepository and returned on every later call.
     */
    @JvmStatic
    @Volatile
    private var guruRepository: GuruRepository? = null

    @JvmStatic
    @Volatile
    private var googleDnsApi: GoogleDnsApi? = null

    /**
     * Read by the interceptor on OkHttp threads for every request, so entries added after the
     * client exists still apply.
     */
    @JvmStatic
    private val headerParams: MutableMap<String, String> = ConcurrentHashMap()

    private var debug = false

    /**
     * Null or blank values are dropped instead of stored, and a repeated key overwrites the
     * earlier value.
     */
    fun addHeaderParam(key: String, value: String?) {
        if (value.isNullOrBlank()) return
        headerParams[key] = value
    }

    fun setDebug(debug: Boolean) {
        this.debug = debug
    }

    /**
     * The baseUrl only matters on the first call; later calls return the cached repository and
     * ignore it.
     */
    fun provideGuruRepository(context: Context, baseUrl: String? = null): GuruRepository {
        synchronized(this) {
            return guruRepository ?: createGuruRepository(context, baseUrl).also {
                guruRepository = it
            }
        }
    }

    private fun createGuruRepository(context: Context, baseUrl: String? = null): GuruRepository {
        return DefaultGuruRepository(
                provideAnalyticsApi(context, baseUrl)
        )
    }

    /**
     * The URL comes from the argument if it is non-empty, then from the saved preference, then
     * from the built-in default. The lock is the same monitor already held by
     * provideGuruRepository, which the JVM allows to be re-entered.
     */
    private fun provideAnalyticsApi(context: Context, baseUrl: String? = null): AnalyticsApi {
        val uploadBaseUrl = if (baseUrl.isNullOrEmpty()) {
            val savedBaseUrl = PreferencesManager.getInstance(context).uploadEventBaseUrl
            if (savedBaseUrl.isNullOrEmpty()) "https://collect.events.example/" else savedBaseUrl
        } else {
            baseUrl
        }
        return synchronized(this) {
            guruRepository?.analyticsApi ?: createAnalyticsApi(context, uploadBaseUrl)
        }
    }

    private fun createAnalyticsApi(context: Context, baseUrl: String): AnalyticsApi {
        return AnalyticsApi.Creator.newInstance(Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(createOkHttpClient(context))
                .addConverterFactory(createJsonConvertFactory())
                .addCallAdapterFactory(
                        RxJava2CallAdapterFactory.createAsync()
                ).build())
    }

    /**
     * Does nothing before the repository exists; afterwards it swaps the repository's API for one
     * built on the new URL, and a blank URL is ignored.
     */
    fun updateAnalyticsBaseUrl(context: Context, baseUrl: String) {
        if (baseUrl.isBlank()) return
        guruRepository?.let {
            it.analyticsApi = createAnalyticsApi(context, baseUrl)
        }
    }

    fun provideGoogleDnsApi(context: Context): GoogleDnsApi {
        synchronized(this) {
            return googleDnsApi ?: createGoogleDnsApi(context).also {
                googleDnsApi = it
            }
        }
    }

    /**
     * The DNS client gets only the cache-control and logging interceptors, so it sends no custom
     * headers and gets no error normalization or clock calibration.
     */
    private fun createGoogleDnsApi(context: Context): GoogleDnsApi {
        return GoogleDnsApi.Creator.newInstance(
            Retrofit.Builder()
                    .baseUrl("https://dns.google.com/")
                    .client(createDnsOkHttpClient(context))
                    .addConverterFactory(createJsonConvertFactory()).build()
        )
    }

    private fun createJsonConvertFactory(): Converter.Factory {
        return GsonConverterFactory.create(GsonUtil.gson)
    }

    /**
     * The dispatcher allows at most 128 concurrent calls overall and 10 per host, and name lookup
     * goes through CustomDns.
     */
    private fun createOkHttpClient(
        context: Context,
        readTimeOut: Long = 30,
        writeTimeOut: Long = 30,
    ): OkHttpClient {
        return OkHttpClient.Builder()
                .dispatcher(Dispatcher().apply {
                    maxRequests = 128
                    maxRequestsPerHost = 10
                })
                .dns(CustomDns(context))
                .connectTimeout(20, TimeUnit.SECONDS)
                .readTimeout(readTimeOut, TimeUnit.SECONDS)
                .writeTimeout(writeTimeOut, TimeUnit.SECONDS)
                .addInterceptor(createCacheControlInterceptor(context))
                .addInterceptor(createAnalyticsApiInterceptor())
                .addInterceptor(createLoggingInterceptor())
                .build()
    }

    private fun createDnsOkHttpClient(context: Context): OkHttpClient {
        val builder = OkHttpClient.Builder()
                .addInterceptor(createCacheControlInterceptor(context))
        builder.addInterceptor(createLoggingInterceptor())
        return builder.build()
    }

    private fun createLoggingInterceptor(): Interceptor {
        return LoggingInterceptor.Builder()
                .setLevel(Level.BASIC)
                .log(Platform.INFO)
                .request("AnalyticsRequest")
                .response("AnalyticsResponse")
                .build()
    }

    /**
     * A Cache-Control header set by the server is kept as is. Otherwise online responses get
     * max-age 300 (5 × 60 s), and offline ones get max-stale 2,419,200 s (28 days). A thrown
     * exception is reported as ERROR_CACHE_CONTROL and turned into the synthetic error response.
     */
    private fun createCacheControlInterceptor(context: Context): Interceptor {
        return Interceptor { chain ->
            try {
                val response = chain.proceed(chain.request())
                if (response.headers.names().contains("Cache-Control")) {
                    return@Interceptor response.newBuilder().build()
                }
                val cacheControl: String = when {
                    AndroidUtils.isInternetAvailable(context) -> "public, max-age=" + 5 * 60
                    else -> "public, only-if-cached, max-stale=" + 28 * 24 * 60 * 60
                }
                return@Interceptor response.newBuilder()
                        .header("Cache-Control", cacheControl).build()
            } catch (e: Exception) {
                if (EventHandler.INSTANCE.canCallback) {
                    EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_CACHE_CONTROL, mapOf(
                            "message" to e.message,
                            "cause" to e.cause?.toString(),
                            "stackTrace" to e.stackTrace.contentToString()
                    ))
                }
                return@Interceptor exceptionResponse(e, chain.request())
            }
        }
    }

    /**
     * Only a sample faster than every earlier one recalibrates. For example, samples of 200, 300
     * and 150 ms recalibrate at 200 and 150 but not at 300.
     */
    private var minResponseTime: Long = Long.MAX_VALUE
    private fun calibrationTime(responseTime: Long, headers: Headers?) {
        headers?.run {
            if (responseTime < minResponseTime) {
                // Without a parsable Date header it returns before updating the minimum, so a
                // later sample can still calibrate.
                val serverTime = getDate("Date")?.time ?: return
                DateTimeUtils.initServerTime(serverTime + responseTime)
                minResponseTime = responseTime
            }
        }
    }

    /**
     * The body is read fully into a string and wrapped again with the same content type, so
     * callers get a response that no longer depends on the network stream.
     */
    private fun successResponse(response: Response): Response {
        val originString = response.body?.string()
        val newResponseBody = originString?.toResponseBody(response.body?.contentType())
        return response.newBuilder().body(newResponseBody).build()
    }

    /**
     * The body text is built before close(), and the status code is replaced with 1. For example,
     * a 404 "Not Found" becomes status 1 with body {"code": 404, "msg": "Not Found", "data":
     * null}.
     */
    private fun httpErrorResponse(response: Response): Response {
        val body =
                """{"code": ${response.code}, "msg": "${response.message}", "data": null}""".toResponseBody(
                        null
                )
        response.close()
        if (EventHandler.INSTANCE.canCallback) {
            EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_RESPONSE, mapOf(
                    "code" to response.code,
                    "message" to response.message,
            ))
        }
        return response.newBuilder()
                .code(1)
                .body(body)
                .build()
    }

    /**
     * Built from scratch because no network response exists; the body carries code -1 and the
     * exception message.
     */
    private fun exceptionResponse(e: Exception, request: Request): Response {
        val body =
            """{"code": -1, "msg": "${e.message}", "data": null}""".toResponseBody(
                null
            )
        return Response.Builder()
            .code(1)
            .request(request)
            .protocol(Protocol.HTTP_1_1)
            .message("Response.error()")
            .body(body)
            .build()
    }

    /**
     * addHeader appends rather than replaces, so the fixed headers and then each header param are
     * added to whatever the request already has.
     */
    private fun createAnalyticsApiInterceptor(): Interceptor {
        return Interceptor { chain ->
            val originalRequest = chain.request()
            val start = SystemClock.elapsedRealtime()
            val builder = originalRequest.newBuilder()
                .addHeader(CONTENT_TYPE, "application/json")
                .addHeader(CONTENT_ENCODING, "gzip")
                .addHeader(X_EVENT_TYPE, "event")
            headerParams.forEach {
                builder.addHeader(it.key, it.value)
            }
            val newRequest = builder.build()
            try {
                val response = chain.proceed(newRequest)
                // Half of the round trip approximates the one-way latency
                val responseTime = (SystemClock.elapsedRealtime() - start) / 2
                // The server time plus the one-way latency estimate gives the clock value at the
                // moment the response arrived.
                calibrationTime(responseTime, response.headers)
                if (response.isSuccessful) successResponse(response) else httpErrorResponse(response)
            } catch (e: Exception) {
                // Any failure from the rest of the chain is reported as ERROR_API and then turned
                // into a response instead of being thrown.
                if (EventHandler.INSTANCE.canCallback) {
                    EventHandler.INSTANCE.notifyEventHandler(AnalyticsCode.ERROR_API, mapOf(
                            "message" to e.message,
                            "cause" to e.cause?.toString(),
                            "stackTrace" to e.stackTrace.contentToString()
                    ))
                }
                exceptionResponse(e, newRequest)
            }
        }
    }
}
