/*
 * Reset operations for a preference delegate: clearing the stored value, or only its in-memory
 * copy.
 */
package guru.core.analytics.data.local

import kotlin.reflect.KProperty

internal interface Clearable {
    fun clear(thisRef: PreferenceHolder, property: KProperty<*>)

    fun clearCache()
}
