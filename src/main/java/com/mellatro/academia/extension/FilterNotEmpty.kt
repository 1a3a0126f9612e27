/*
 * Supplies a shared RxJava predicate that rejects empty strings, lists, sets and arrays, while
 * every other value passes unless it is null.
 */
package com.mellatro.academia.extension

import io.reactivex.functions.Predicate

// Passes values that are non-null and not an empty string, list, set or array
internal object FilterNotEmpty : Predicate<Any?> {
    override fun test(o: Any): Boolean {
        when (o) {
            is String -> {
                // Non-empty strings and lists leave the when and reach the final return true, so
                // "a" passes while "" fails.
                if (o.length <= 0) {
                    return false
                }
            }
            is List<*> -> {
                if (o.size <= 0) {
                    return false
                }
            }
            is Set<*> -> {
                return o.isNotEmpty()
            }
            is Array<*> -> {
                return o.isNotEmpty()
            }
            else -> {
                if (o == null) {
                    return false
                }
            }
        }
        return true
    }
}
