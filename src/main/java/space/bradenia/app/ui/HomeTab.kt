/*
 * Holds the two home-screen tabs, chats and groups, as an enum.
 */
package space.bradenia.app.ui

internal enum class HomeTab { CHATS, GROUPS }
