// Host stand-in: the runtime's script arithmetic on Number and String.
package io.dcloud.uts

private fun Number.isIntegral(): Boolean = this is Int || this is Long || this is Short || this is Byte

operator fun Number.compareTo(other: Int): Int =
    if (isIntegral()) toLong().compareTo(other) else toDouble().compareTo(other)

operator fun Number.times(other: Int): Number =
    if (isIntegral()) toLong() * other else toDouble() * other

fun String.toLowerCase(): String = lowercase()
