package com.jalrofen.hydrapocket.start

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.jalrofen.hydrapocket.presentation.MainActivity
import com.jalrofen.hydrapocket.stubs.AndroidKeyStoreStub
import com.jalrofen.hydrapocket.stubs.SupernovaRegistryStandIn
import java.io.File
import org.junit.Rule
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start on this machine: Robolectric is its host. It puts the device keystore and the
 * donor registry stand-ins in place, launches MainActivity as the launcher does, plays the steps
 * given in -Dhydra.steps (separated by ';': `click:Text`, `tag:testTag`, `type:Label=value`, `back`),
 * lets the app settle after each one, and writes what the screen shows then to target/start/
 * (NN.txt, and NN.png where Robolectric's native graphics can draw it).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// Robolectric hangs on a dialog holding a text field on screens wider than 320dp, its default.
@Config(qualifiers = "h891dp-xxhdpi")
class HydraStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @org.junit.Test
    fun start() {
        AndroidKeyStoreStub.install()
        val registry = SupernovaRegistryStandIn.start()
        System.setProperty(REGISTRY_SETTING, registry.baseUrl())
        val out = File(System.getProperty("hydra.out", "target/start")).apply { mkdirs() }
        val context = ApplicationProvider.getApplicationContext<android.content.Context>()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
            ?: Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(context, MainActivity::class.java.name)
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            val steps = System.getProperty("hydra.steps", "").split(';').map { it.trim() }
                .filter { it.isNotEmpty() }
            show(scenario, out, 0, "start", settle())
            steps.forEachIndexed { index, step ->
                play(scenario, step)
                show(scenario, out, index + 1, step, settle())
            }
        }
        registry.stop()
    }

    private fun play(scenario: ActivityScenario<MainActivity>, step: String) {
        val verb = step.substringBefore(':')
        val argument = step.substringAfter(':', "")
        when (verb) {
            "click" -> scrollAndClick(
                compose.onAllNodes(hasText(argument) or hasContentDescription(argument)).onFirst(),
            )
            "tag" -> {
                val tagged = compose.onNodeWithTag(argument)
                // A tagged node that can't be clicked itself hands the click to its first
                // clickable node, e.g. a module card's switch.
                scrollAndClick(
                    if (hasClickAction().matches(tagged.fetchSemanticsNode())) tagged
                    else compose.onAllNodes(hasAnyAncestor(hasTestTag(argument)) and hasClickAction()).onFirst(),
                )
            }
            "type" -> compose.onAllNodes(
                hasSetTextAction() and hasText(argument.substringBefore('='), substring = true),
            ).onFirst().performTextReplacement(argument.substringAfter('='))
            "back" -> scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
            else -> error("Unknown step: $step")
        }
    }

    private fun scrollAndClick(node: SemanticsNodeInteraction) {
        runCatching { node.performScrollTo() }
        node.performClick()
    }

    /**
     * Under Robolectric the main looper only moves while it is idled, and loading data hops
     * between Room's threads and it several times: idle Compose (which idles the main looper too)
     * in rounds, with a short pause, until the screen's text stays the same for a few rounds, or
     * a cap. Returns that text.
     */
    private fun settle(): List<String> {
        var last: List<String>? = null
        var sameRounds = 0
        var rounds = 0
        while (sameRounds < SETTLED_ROUNDS && rounds < MAX_SETTLE_ROUNDS) {
            compose.waitForIdle()
            val now = screenLines()
            if (now == last) sameRounds++ else sameRounds = 0
            last = now
            rounds++
            Thread.sleep(SETTLE_PAUSE_MS)
        }
        return last.orEmpty()
    }

    private fun screenLines(): List<String> {
        val lines = mutableListOf<String>()
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
            .forEach { collect(it, 0, lines) }
        return lines
    }

    private fun show(
        scenario: ActivityScenario<MainActivity>,
        out: File,
        index: Int,
        step: String,
        screen: List<String>,
    ) {
        val lines = listOf("# step $index: $step") + screen
        val name = "%02d".format(index)
        File(out, "$name.txt").writeText(lines.joinToString("\n") + "\n")
        println(lines.joinToString("\n"))
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            runCatching {
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File(out, "$name.png").outputStream().use {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
            }
        }
    }

    private fun collect(node: SemanticsNode, depth: Int, lines: MutableList<String>) {
        val config = node.config
        val parts = listOfNotNull(
            config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")?.takeIf { it.isNotBlank() },
            config.getOrNull(SemanticsProperties.EditableText)?.let { "[field: $it]" },
            config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" ")
                ?.let { "(image: $it)" },
            config.getOrNull(SemanticsProperties.Role)?.let { "<$it>" },
            config.getOrNull(SemanticsProperties.Selected)?.takeIf { it }?.let { "*selected*" },
            config.getOrNull(SemanticsProperties.Disabled)?.let { "(disabled)" },
        )
        if (parts.isNotEmpty()) lines += "  ".repeat(depth) + parts.joinToString(" ")
        node.children.forEach { collect(it, depth + if (parts.isEmpty()) 0 else 1, lines) }
    }

    companion object {
        /** The setting that points the purchase e-mail check at a registry. */
        const val REGISTRY_SETTING = "hydrapocket.supernova.baseUrl"
        private const val SETTLE_PAUSE_MS = 100L
        private const val SETTLED_ROUNDS = 5
        private const val MAX_SETTLE_ROUNDS = 300

        @JvmStatic
        fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(HydraStart::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            System.exit(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
