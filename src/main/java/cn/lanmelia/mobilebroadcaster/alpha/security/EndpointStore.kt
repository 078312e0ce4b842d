package cn.lanmelia.mobilebroadcaster.alpha.security

import android.content.Context

/**
 * Destinations carry stream keys, so they live in their own private file, apart from the
 * profiles'.
 */
class EndpointStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun saveForProfile(profileId: String, endpoint: String) {
        prefs.edit().putString(key(profileId), endpoint).apply()
    }

    fun loadForProfile(profileId: String): String? = prefs.getString(key(profileId), null)

    fun clearForProfile(profileId: String) {
        prefs.edit().remove(key(profileId)).apply()
    }

    private fun key(profileId: String) = "endpoint_$profileId"

    private companion object {
        const val PREFS_NAME = "stream_endpoints_v1"
    }
}
