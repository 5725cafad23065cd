/*
 * Checks event names for any character outside ASCII letters, digits and underscore, and tests for
 * ASCII letters.
 */
package guru.core.analytics.utils

internal object EventChecker {
    fun containsNonAlphaNumeric(name: String): Boolean {
        return nonAlphaNumeric.containsMatchIn(name)
    }

    fun isAlphabet(c: Char): Boolean {
        // '{' follows 'z' and '[' follows 'Z', so these bounds are exclusive.
        return ('a' <= c && c < '{') || ('A' <= c && c < '[')
    }

    private val nonAlphaNumeric = "[^a-zA-Z0-9_]".toRegex()
}
