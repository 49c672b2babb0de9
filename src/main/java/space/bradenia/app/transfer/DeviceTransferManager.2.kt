package space.bradenia.app.transfer

/**
 * Identifies this app's transfer service, so sender and receiver must use the same value.
 */
private const val SERVICE_ID = "space.bradenia.app.transfer"

private const val STRATEGY_NAME = "P2P_STAR"
