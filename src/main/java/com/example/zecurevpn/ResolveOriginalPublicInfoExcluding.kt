/*
 * Polls the public IP resolver up to 20 times, one second apart, and saves the first non-blank IP
 * that differs from the excluded one as the original public info; if none appears, it returns
 * without saving.
 */
package com.example.zecurevpn

import com.example.zecurevpn.data.remote.PublicIpResolver
import kotlinx.coroutines.delay

private suspend fun TvActivity.resolveOriginalPublicInfoExcluding(
    excludedIp: String,
    clearVpnInfoWhenDone: Boolean
) {
    repeat(20) { attempt ->
        val result = PublicIpResolver.resolveCurrentPublicIp()

        // A blank excludedIp accepts any non-blank result.
        val isDifferentIp =
            result?.ip?.isNotBlank() == true &&
                    (excludedIp.isBlank() || result.ip != excludedIp)

        if (result != null && isDifferentIp) {
            sessionManager.saveOriginalPublicInfo(
                result.ip,
                result.countryName,
                result.flag
            )

            if (clearVpnInfoWhenDone) {
                sessionManager.clearCurrentVpnPublicInfo()
            }

            return
        }

        // No pause after the final attempt (index 19).
        if (attempt < 19) {
            delay(1000)
        }
    }
}
