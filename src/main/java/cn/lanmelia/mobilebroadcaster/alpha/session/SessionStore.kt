/*
 * Keeps summaries of finished streaming sessions in private SharedPreferences, with one flat key
 * per field and each key built from the session id. A comma-joined order list, newest first,
 * decides which ids are kept. Saving moves an id to the front, caps the list at 50 and removes the
 * fields of ids that fell off it. latest and loadAll read ids from that list and rebuild records,
 * skipping any id that lacks a start or end time and using defaults for values that are absent or
 * unreadable.
 */
package cn.lanmelia.mobilebroadcaster.alpha.session

import android.content.Context
import android.content.SharedPreferences
import cn.lanmelia.mobilebroadcaster.alpha.product.BroadcastErrorCode

class SessionStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Saving an id that already exists overwrites its fields and moves it to the front instead of
     * adding a duplicate, so an order of "b,a" becomes "a,b" after saving a.
     */
    fun save(record: SessionRecord) {
        val previousIds = orderedIds()
        val ids = previousIds.filterNot { it == record.id }.toMutableList().apply {
            // If 50 ids are already kept and a new one is saved, the list briefly holds 51 and
            // take drops the oldest, whose fields are then removed below.
            add(0, record.id)
        }.take(MAX_RECORDS)
        val editor = prefs.edit()
            .putString(KEY_ORDER, ids.joinToString(","))
            .putString(key(record.id, "profile_id"), record.profileId)
            .putString(key(record.id, "profile_name"), record.profileName)
            .putLong(key(record.id, "started"), record.startedAtEpochMs)
            .putLong(key(record.id, "ended"), record.endedAtEpochMs)
            .putInt(key(record.id, "width"), record.outputWidth)
            .putInt(key(record.id, "height"), record.outputHeight)
            .putInt(key(record.id, "fps"), record.fps)
            .putInt(key(record.id, "reconnects"), record.reconnectCount)
            .putBoolean(key(record.id, "live"), record.reachedLive)
            .putString(key(record.id, "end_reason"), record.endReason.name)
            .putString(key(record.id, "error"), record.errorCode?.name)
            .putLong(key(record.id, "live_duration"), record.liveDurationMs)
            .putLong(key(record.id, "avg_encode"), record.averageEncodeBitrateBps)
            .putLong(key(record.id, "avg_upload"), record.averageUploadBitrateBps)
            .putLong(key(record.id, "limited_ms"), record.limitedNetworkDurationMs)
            .putLong(key(record.id, "poor_ms"), record.poorNetworkDurationMs)
            .putInt(key(record.id, "battery_low"), record.lowestBatteryPercent)
            .putString(key(record.id, "thermal_peak"), record.peakThermalLevel.name)

        // Drop the stored fields of sessions that fell out of the kept order.
        (previousIds - ids.toSet()).forEach { removed ->
            FIELDS.forEach { editor.remove(key(removed, it)) }
        }
        // The order list, the new fields and the removals all go in this one edit, and apply
        // writes them without blocking the caller.
        editor.apply()
    }

    fun latest(): SessionRecord? = orderedIds().firstOrNull()?.let(::load)
    fun loadAll(): List<SessionRecord> = orderedIds().mapNotNull(::load)

    private fun load(id: String): SessionRecord? {
        val started = prefs.getLong(key(id, "started"), -1L)
        val ended = prefs.getLong(key(id, "ended"), -1L)
        // A record counts as present only if both timestamps are stored, with -1 marking absence,
        // so an id whose fields were removed returns null and loadAll skips it.
        if (started < 0L || ended < 0L) return null
        // A missing or unrecognised end reason falls back to ERROR, an unrecognised error name
        // becomes null, and an unrecognised thermal level becomes UNKNOWN.
        val reason = runCatching { SessionEndReason.valueOf(prefs.getString(key(id, "end_reason"), "ERROR")!!) }
            .getOrDefault(SessionEndReason.ERROR)
        val error = prefs.getString(key(id, "error"), null)?.let { value ->
            runCatching { BroadcastErrorCode.valueOf(value) }.getOrNull()
        }
        val peakThermal = prefs.getString(key(id, "thermal_peak"), null)
            ?.let { value -> runCatching { SessionThermalLevel.valueOf(value) }.getOrNull() }
            ?: SessionThermalLevel.UNKNOWN
        // Missing numbers default to 0, except lowestBatteryPercent, which defaults to -1.
        return SessionRecord(
            id = id,
            profileId = prefs.getString(key(id, "profile_id"), "").orEmpty(),
            profileName = prefs.getString(key(id, "profile_name"), "Stream").orEmpty(),
            startedAtEpochMs = started,
            endedAtEpochMs = ended,
            outputWidth = prefs.getInt(key(id, "width"), 0),
            outputHeight = prefs.getInt(key(id, "height"), 0),
            fps = prefs.getInt(key(id, "fps"), 0),
            reconnectCount = prefs.getInt(key(id, "reconnects"), 0),
            reachedLive = prefs.getBoolean(key(id, "live"), false),
            endReason = reason,
            errorCode = error,
            liveDurationMs = prefs.getLong(key(id, "live_duration"), 0L),
            averageEncodeBitrateBps = prefs.getLong(key(id, "avg_encode"), 0L),
            averageUploadBitrateBps = prefs.getLong(key(id, "avg_upload"), 0L),
            limitedNetworkDurationMs = prefs.getLong(key(id, "limited_ms"), 0L),
            poorNetworkDurationMs = prefs.getLong(key(id, "poor_ms"), 0L),
            lowestBatteryPercent = prefs.getInt(key(id, "battery_low"), -1),
            peakThermalLevel = peakThermal
        )
    }

    /**
     * Whitespace, blank entries and repeated ids are dropped, so a missing or empty order string
     * gives an empty list.
     */
    private fun orderedIds(): List<String> =
        prefs.getString(KEY_ORDER, "").orEmpty().split(',').map { it.trim() }.filter { it.isNotBlank() }.distinct()

    /**
     * For example, id "42" and field "fps" give "session_42_fps".
     */
    private fun key(id: String, field: String) = "session_${id}_$field"

    companion object {
        private const val PREFS_NAME = "stream_sessions_v1"
        private const val KEY_ORDER = "session_order"
        private const val MAX_RECORDS = 50
        /**
         * This list must name every field that save writes, because only these keys are removed
         * when a session is evicted.
         */
        private val FIELDS = listOf(
            "profile_id", "profile_name", "started", "ended", "width", "height", "fps",
            "reconnects", "live", "end_reason", "error", "live_duration", "avg_encode",
            "avg_upload", "limited_ms", "poor_ms", "battery_low", "thermal_peak"
        )
    }
}
