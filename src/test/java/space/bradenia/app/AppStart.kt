package space.bradenia.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import space.bradenia.app.network.ApiClient
import space.bradenia.stubs.keystore.SoftwareKeyStoreProvider
import stubserver.StubServerHarness
import java.io.File

/**
 * The start: runs MainActivity under Robolectric, which plays the device, and performs a user's
 * steps on it. After the launch and after each step it prints the texts on screen and saves a PNG
 * of the window. Run it with
 *   mvn -B -ntp test -Dtest=AppStart -Dstart.steps="tap:Next;type:Email=me@example.org;back"
 * Options: -Dstart.intent=URI or key=value,key=value (extras), -Dstart.out=folder for the PNGs,
 * -Dstart.steps=@file (one step a line). Steps: tap:TEXT (a text or content description),
 * type:LABEL=VALUE (the field found by its label), back, wait:SECONDS, waitfor:TEXT.
 * -Dstart.port=N starts the stand-in server on port N; -Dstart.server=http://127.0.0.1:N/api starts
 * none and uses that one, so a second phone joins the first one's server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
class AppStart {
    /**
     * An empty rule, because ActivityScenario launches the activity, not the rule.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        SoftwareKeyStoreProvider.install()
        val server = System.getProperty("start.server").orEmpty()
        // With start.server set, no local server starts. Otherwise the stub server uses
        // start.port, or 0 when that is absent or not a number.
        if (server.isNotBlank()) ApiClient.setBaseUrl(context, server)
        else StubServerHarness.start(context, System.getProperty("start.port")?.toIntOrNull() ?: 0)
        val intent = Intent(context, MainActivity::class.java)
        val given = System.getProperty("start.intent").orEmpty()
        // Any ':' makes the value a URI. Otherwise comma-separated key=value pairs become extras,
        // split at the first '='. Pieces without '=' are dropped.
        if (given.contains(":")) intent.data = Uri.parse(given)
        else given.split(',').filter { '=' in it }.forEach { intent.putExtra(it.substringBefore('='), it.substringAfter('=')) }
        val out = File(System.getProperty("start.out").takeUnless { it.isNullOrBlank() } ?: "target/start").apply { mkdirs() }
        val stepsArg = System.getProperty("start.steps").orEmpty()
        // A leading '@' names a file. Steps split on ';' and on newlines, and blank ones are
        // dropped.
        val steps = (if (stepsArg.startsWith("@")) File(stepsArg.drop(1)).readText() else stepsArg)
            .split(';', '\n').map { it.trim() }.filter { it.isNotEmpty() }

        val scenario = ActivityScenario.launch<MainActivity>(intent)
        // Screenshot 0 is the launch. Each step n writes step-n.png.
        show(scenario, out, 0, "launch")
        steps.forEachIndexed { i, step ->
            val verb = step.substringBefore(':')
            // A step without ':' such as "back" gets an empty argument, and the whole step becomes
            // the verb.
            val arg = step.substringAfter(':', "")
            when (verb) {
                "tap" -> find(hasText(arg) or hasContentDescription(arg)).performClick()
                "type" -> find(hasSetTextAction() and hasText(arg.substringBefore('='), substring = true))
                    .performTextInput(arg.substringAfter('='))
                "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                "wait" -> Thread.sleep((arg.toDoubleOrNull() ?: 1.0).times(1000).toLong())
                "waitfor" -> compose.waitUntil(15_000) {
                    shadowOf(Looper.getMainLooper()).idle() // what the device posted meanwhile, e.g. the other phone's answers
                    compose.onAllNodes(hasText(arg, substring = true)).fetchSemanticsNodes().isNotEmpty()
                }
                else -> error("unknown step: $step")
            }
            show(scenario, out, i + 1, step)
        }
    }

    /** The first node [matcher] finds, after scrolling a lazy list to it when it isn't composed yet. */
    private fun find(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // Scrolling is tried only when nothing matches yet. Each scrollable list is tried until
        // one reaches the node, and failures are ignored. If nothing matches after that, onFirst
        // fails.
        if (compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) {
            val lists = compose.onAllNodes(hasScrollToNodeAction())
            lists.fetchSemanticsNodes().indices.any { runCatching { lists[it].performScrollToNode(matcher) }.isSuccess }
        }
        return compose.onAllNodes(matcher).onFirst()
    }

    private fun show(scenario: ActivityScenario<MainActivity>, out: File, n: Int, step: String) {
        // Waits so the printed texts and the PNG show the settled screen.
        compose.waitForIdle()
        // The unmerged tree lists each node's own text, not a merged label.
        val texts = compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap { texts(it) }
        println("== step $n: $step")
        texts.forEach { println("   $it") }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // Before layout the window can measure 0, and createBitmap refuses a zero size.
            val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File(out, "step-$n.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun texts(node: SemanticsNode): List<String> {
        // Field contents are printed in brackets and content descriptions in parentheses, so they
        // can be told apart from plain text.
        val own = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[${it.text}]") }.orEmpty() +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "($it)" }
        return own + node.children.flatMap { texts(it) }
    }
}
