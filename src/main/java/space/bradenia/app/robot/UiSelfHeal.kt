package space.bradenia.app.robot

import android.content.Context
import space.bradenia.app.data.GroupKeyAutoRotator
import space.bradenia.app.network.RealtimeConfigProvider
import java.util.concurrent.ConcurrentHashMap

/**
 * Reacts to errors PrabhV1Robot logs by starting the repair of the part they came from: group
 * key trouble queues the group key auto-rotation, network trouble drops the cached realtime
 * settings so the next connect fetches fresh ones. Each section is repaired at most once a minute.
 */
object UiSelfHeal {
    private const val MIN_GAP_MS = 60_000L
    /**
     * Concurrent map, because errors may be logged from any thread.
     */
    private val lastRunMs = ConcurrentHashMap<String, Long>()

    fun schedule(context: Context, code: String, section: String, detail: String) {
        val now = System.currentTimeMillis()
        val last = lastRunMs[section]
        // The timestamp is taken before the repair, so a section with no matching branch also uses
        // up its minute.
        if (last != null && now - last < MIN_GAP_MS) return
        lastRunMs[section] = now
        when {
            // A "group_" code triggers the rotation whatever section logged it.
            section == "groups" || code.startsWith("group_") ->
                GroupKeyAutoRotator.requestAutoRotate(context.applicationContext, null)
            section == "network" -> RealtimeConfigProvider.invalidate()
        }
    }
}
