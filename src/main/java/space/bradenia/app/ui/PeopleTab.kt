package space.bradenia.app.ui

/**
 * Each tab carries its display text in label, separate from the constant name.
 */
internal enum class PeopleTab(val label: String) {
    SEARCH("Search"),
    SUGGESTED("Suggested"),
    FRIENDS("Friends"),
    // Blocked users get their own tab, separate from Friends.
    BLOCKED("Blocked"),
}
