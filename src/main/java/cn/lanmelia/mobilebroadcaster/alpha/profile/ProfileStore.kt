/*
 * Stores stream profiles in private SharedPreferences as a comma-joined id order list, per-profile
 * name, quality and orientation keys, and a selected id. Endpoints are kept separately in
 * EndpointStore. A profile exists only while its name key is present, and loadAll, select and
 * delete depend on that check. The create paths save before they select, because select ignores
 * ids that load cannot find. apply updates the in-memory preferences right away, so the load that
 * follows sees the new profile.
 */
package cn.lanmelia.mobilebroadcaster.alpha.profile

import android.content.Context
import android.content.SharedPreferences
import cn.lanmelia.mobilebroadcaster.alpha.security.EndpointStore
import java.util.UUID

class ProfileStore(
    context: Context,
    private val endpointStore: EndpointStore
) {
    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Ids with no name key are skipped, and the stored order is kept.
     */
    fun loadAll(): List<StreamProfile> = orderedIds().mapNotNull { load(it) }

    /**
     * Falls back to the first listed profile when nothing is selected or the selected profile no
     * longer loads; returns null only when no profiles exist.
     */
    fun loadSelected(): StreamProfile? = prefs.getString(KEY_SELECTED_ID, null)
        ?.let(::load)
        ?: loadAll().firstOrNull()

    /**
     * Returns the existing selection if there is one. Otherwise it creates a profile with the
     * legacy endpoint, or an empty endpoint when that is null.
     */
    fun ensureInitial(legacyEndpoint: String?): StreamProfile {
        loadSelected()?.let { return it }
        return StreamProfile(
            id = UUID.randomUUID().toString(),
            name = "My Stream",
            endpoint = legacyEndpoint.orEmpty()
        ).let {
            save(it)
            select(it.id)
            it
        }
    }

    fun create(name: String = "My Stream"): StreamProfile = StreamProfile(
        id = UUID.randomUUID().toString(),
        name = name.trim().ifBlank { "My Stream" },
        endpoint = ""
    ).also {
        save(it)
        select(it.id)
    }

    fun duplicate(profileId: String, name: String): StreamProfile? {
        val source = load(profileId) ?: return null
        return source.copy(
            id = UUID.randomUUID().toString(),
            name = name.trim().ifBlank { "My Stream" }
        ).also {
            save(it)
            select(it.id)
        }
    }

    fun save(profile: StreamProfile) {
        val ids = orderedIds().toMutableList()
        // Existing ids keep their position, and a new id is added at the end.
        if (profile.id !in ids) ids += profile.id
        prefs.edit()
            .putString(KEY_ORDER, ids.joinToString(","))
            .putString(key(profile.id, "name"), profile.normalizedName())
            .putString(key(profile.id, "quality"), profile.quality.name)
            .putString(key(profile.id, "orientation"), profile.orientation.name)
            .apply()
        endpointStore.saveForProfile(profile.id, profile.endpoint)
    }

    fun select(profileId: String) {
        // Unknown ids are ignored, so the previous selection stays.
        if (load(profileId) != null) prefs.edit().putString(KEY_SELECTED_ID, profileId).apply()
    }

    fun delete(profileId: String): Boolean {
        if (load(profileId) == null) return false
        val remaining = orderedIds().filterNot { it == profileId }
        val editor = prefs.edit()
            .putString(KEY_ORDER, remaining.joinToString(","))
            .remove(key(profileId, "name"))
            .remove(key(profileId, "quality"))
            .remove(key(profileId, "orientation"))
        // If the deleted profile was selected, the selection moves to the first remaining id, or
        // is cleared when none remain.
        if (prefs.getString(KEY_SELECTED_ID, null) == profileId) {
            if (remaining.isEmpty()) editor.remove(KEY_SELECTED_ID)
            else editor.putString(KEY_SELECTED_ID, remaining.first())
        }
        editor.apply()
        endpointStore.clearForProfile(profileId)
        return true
    }

    fun load(profileId: String): StreamProfile? {
        val name = prefs.getString(key(profileId, "name"), null) ?: return null
        // A missing or unrecognized stored value falls back to HD_720 or PORTRAIT instead of
        // throwing.
        val quality = runCatching {
            StreamQuality.valueOf(prefs.getString(key(profileId, "quality"), StreamQuality.HD_720.name)!!)
        }.getOrDefault(StreamQuality.HD_720)
        val orientation = runCatching {
            OutputOrientation.valueOf(prefs.getString(key(profileId, "orientation"), OutputOrientation.PORTRAIT.name)!!)
        }.getOrDefault(OutputOrientation.PORTRAIT)
        return StreamProfile(
            id = profileId,
            name = name,
            endpoint = endpointStore.loadForProfile(profileId).orEmpty(),
            quality = quality,
            orientation = orientation
        )
    }

    /**
     * An empty or absent value gives an empty list, and blanks and repeats are dropped, so "a,
     * ,a,b" gives [a, b].
     */
    private fun orderedIds(): List<String> = prefs.getString(KEY_ORDER, "")
        .orEmpty()
        .split(',')
        .map(String::trim)
        .filter(String::isNotBlank)
        .distinct()

    /**
     * For id abc and field name, this gives profile_abc_name.
     */
    private fun key(profileId: String, field: String) = "profile_${profileId}_$field"

    companion object {
        private const val PREFS_NAME = "stream_profiles_v1"
        private const val KEY_ORDER = "profile_order"
        private const val KEY_SELECTED_ID = "selected_profile_id"
    }
}
