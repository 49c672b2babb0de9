package space.bradenia.app.network

/** What [RealtimeConfigProvider] resolves: the client for the realtime service and the channel topic. */
data class RealtimeConfig(
    val client: RealtimeClient,
    val topic: String,
)
