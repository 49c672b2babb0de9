package space.bradenia.app

/** The tool a utility push asked to open; [Screen.SendMenu] opens it. */
object UtilityToolsRegistry {
    @Volatile
    var activeTool: UtilityTool? = null
}
