/*
 * Orders strings alphabetically while ignoring letter case, using compareTo with ignoreCase set to
 * true.
 */
package com.garlenex.fourSecure.register

import java.util.Comparator

object CaseInsensitiveStringComparator : Comparator<String> {
    override fun compare(first: String, second: String): Int {
        return first.compareTo(second, true)
    }
}
