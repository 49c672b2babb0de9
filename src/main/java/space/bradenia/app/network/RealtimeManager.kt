package space.bradenia.app.network

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Keeps the app's realtime channel open and shares what arrives on it: [nudges] for every
 * collector at once (chat list, call session), [connectionStatus] for the screens that show it.
 * A failed connection is tried again with a growing pause (5 s up to 60 s) until [reset].
 */
object RealtimeManager {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    private val _connectionStatus = MutableStateFlow<RealtimeStatus>(RealtimeStatus.Connecting)
    val connectionStatus: StateFlow<RealtimeStatus> = _connectionStatus

    /**
     * Extra buffer lets tryEmit from the socket thread get past slow collectors. Past 64 pending,
     * it returns false and the nudge is lost. With no collector, nudges are not kept.
     */
    private val _nudges = MutableSharedFlow<RealtimeNudge>(extraBufferCapacity = 64)
    val nudges: SharedFlow<RealtimeNudge> = _nudges

    @Synchronized
    fun start(context: Context) {
        // A second [start] while the loop runs does nothing.
        if (job?.isActive == true) return
        // The application context, so this long-lived job holds no Activity.
        val appContext = context.applicationContext
        job = scope.launch {
            var pauseMs = 5_000L
            while (true) {
                _connectionStatus.value = RealtimeStatus.Connecting
                val cfg = RealtimeConfigProvider.get(appContext)
                if (cfg == null) {
                    _connectionStatus.value = RealtimeStatus.Failed(RealtimeConfigProvider.lastError ?: "no realtime config")
                } else {
                    cfg.client.connect(
                        cfg.topic,
                        onStatus = { _connectionStatus.value = it },
                        onNudge = { _nudges.tryEmit(it) },
                    )
                    // The finally also runs when [reset] cancels the job, so the socket never
                    // outlives it.
                    try {
                        // Stays here while the channel is up; a failure falls through to a retry.
                        _connectionStatus.first { it is RealtimeStatus.Failed }
                    } finally {
                        cfg.client.disconnect()
                    }
                    // Drops the cached config so the next pass fetches fresh settings.
                    RealtimeConfigProvider.invalidate()
                }
                // Pauses run 5, 10, 20, 40, then 60 s for every later pass.
                delay(pauseMs)
                pauseMs = (pauseMs * 2).coerceAtMost(60_000L)
            }
        }
    }

    /** Closes the channel (e.g. on logout); the next [start] opens a fresh one. */
    @Synchronized
    fun reset() {
        job?.cancel()
        job = null
        // So screens don't keep showing the last Failed after the channel was closed on purpose.
        _connectionStatus.value = RealtimeStatus.Connecting
    }
}
