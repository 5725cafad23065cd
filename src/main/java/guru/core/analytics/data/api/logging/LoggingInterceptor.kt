/*
 * Logs one line as each request goes out and another when its response comes back or the call
 * throws, both through Timber at the Builder's priority and tags. The Builder's setters only store
 * values; build passes the Builder itself, and the interceptor reads its fields on every call, so
 * changes made to that Builder after build still apply.
 */
package guru.core.analytics.data.api.logging

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.Response
import timber.log.Timber

/**
 * Logs each request and its response through Timber, at the priority and under the tags the
 * Builder sets.
 */
class LoggingInterceptor private constructor(private val builder: Builder) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        Timber.tag(builder.requestTag).log(builder.priority, "--> ${request.method} ${request.url}")
        val start = System.nanoTime()
        val response = try {
            chain.proceed(request)
        } catch (e: Exception) {
            // The exception is rethrown after logging, so the failed call still fails for its
            // caller.
            Timber.tag(builder.responseTag).log(builder.priority, "<-- HTTP FAILED: $e")
            throw e
        }
        // Measured around proceed only, so the time covers the rest of the chain and the network,
        // not this interceptor's own logging.
        val tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
        Timber.tag(builder.responseTag).log(
            builder.priority,
            "<-- ${response.code} ${response.message} ${response.request.url} (${tookMs}ms)"
        )
        return response
    }

    class Builder {
        internal var level = Level.BASIC
        internal var priority = 0
        internal var requestTag = ""
        internal var responseTag = ""

        fun setLevel(level: Level) = apply { this.level = level }

        fun log(priority: Int) = apply { this.priority = priority }

        fun request(tag: String) = apply { requestTag = tag }

        fun response(tag: String) = apply { responseTag = tag }

        fun build() = LoggingInterceptor(this)
    }
}
