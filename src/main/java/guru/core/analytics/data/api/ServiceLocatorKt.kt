/*
 * Header names and the event type value for analytics requests.
 */
@file:JvmName("ServiceLocatorKt")

package guru.core.analytics.data.api

const val X_EVENT_TYPE = "x_event_type"
const val CONTENT_TYPE = "Content-Type"
const val CONTENT_ENCODING = "Content-Encoding"
