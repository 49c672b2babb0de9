package space.bradenia.app.calling

/** High-level call session phase. */
enum class CallState { CONNECTING, CONNECTED, ENDED }
