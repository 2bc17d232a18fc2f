/*
 * Country code and name for one lookup; null means unknown.
 */
package com.example.zecurevpn.data.remote

data class GeoResult(
    val code: String?,
    val name: String?,
)
