/*
 * Turns a trimmed, case-insensitive two-letter code into a flag emoji; anything else yields a
 * globe.
 */
package com.example.zecurevpn.util

fun countryCodeToFlag(code: String?): String {
    val cc = code?.trim()?.uppercase()
    if (cc == null || cc.length != 2 || cc.any { it !in 'A'..'Z' }) return "🌍"

    // Each letter offsets from regional indicator A, U+1F1E6; 'P' gives U+1F1F5.
    val first = Character.toChars(0x1F1E6 - 'A'.code + cc[0].code).concatToString()
    val second = Character.toChars(0x1F1E6 - 'A'.code + cc[1].code).concatToString()
    return "$first$second"
}
