/*
 * A singleton that exposes one shared version number, fixed at 1.
 */
package guru.core.analytics.data.model

object GuruDetails {
    val version: Int = 1
}
