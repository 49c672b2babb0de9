package space.bradenia.app.ui

data class SecurityFinding(
    val title: String,
    val detail: String,
    val severity: Severity,
    val fix: String?, // null when there is no suggested fix
    // True for findings that should raise an alert.
    val alertable: Boolean = false,
) {
    /**
     * Three levels, declared in order OK, INFO, BAD, so ordinals follow that order.
     */
    enum class Severity { OK, INFO, BAD }
}
