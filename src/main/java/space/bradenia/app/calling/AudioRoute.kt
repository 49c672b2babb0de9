package space.bradenia.app.calling

/** Where call audio plays: the in-call screen cycles earpiece → speaker → Bluetooth. */
enum class AudioRoute { EARPIECE, SPEAKER, BLUETOOTH }
