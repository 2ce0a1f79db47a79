package com.gallanor.walkietalkie.launch

import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration

/**
 * Starts the app as a user does (PichApplication, then the launcher activity from the manifest, with
 * the manifest's permissions granted), runs the main looper for 3 s, then runs commands against it:
 *   screen | tap <text> | wait <ms> | png [file] | quit
 *   one-shot : mvn -q test -Dtest=AppStart -Dlauncher.script='screen;tap 聊天;screen;png target/screen.png'
 *   console  : mvn -q test-compile exec:exec@launch      (reads commands from stdin)
 * Graphics are Robolectric's LEGACY mode, so `png` may show only the background.
 * Excluded from the normal `mvn test` run (surefire excludes the launch package).
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    private fun idle(ms: Long) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); compose.waitForIdle() }

    /** The visible text of a semantics tree, one node a line. */
    private fun texts(n: SemanticsNode): List<String> =
        (listOfNotNull(n.config.getOrNull(SemanticsProperties.Text)?.joinToString(" "), n.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            n.children.flatMap(::texts)).filter(String::isNotBlank)

    @Test
    fun run() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(*app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions!!)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName) ?: error("no MAIN/LAUNCHER activity")
        println("launcher: started ${app.javaClass.name}, ${intent.component?.className}")
        ActivityScenario.launch<Activity>(intent).use { scenario ->
            idle(3000)
            val stdin = System.`in`.bufferedReader()
            val commands = if (System.getProperty("launcher.interactive") == "true")
                generateSequence { print("launcher> "); System.out.flush(); stdin.readLine() }
            else (System.getProperty("launcher.script") ?: "screen").split(';').asSequence()
            for (raw in commands) {
                val cmd = raw.trim()
                val arg = cmd.substringAfter(' ', "")
                try {
                    when (cmd.substringBefore(' ')) {
                        "" -> {}
                        "screen" -> compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
                            .forEach { println(texts(it).joinToString("\n")) }
                        "tap" -> { compose.onAllNodesWithText(arg).onFirst().performClick(); idle(500); println("tapped '$arg'") }
                        "wait" -> { idle(arg.toLong()); println("waited ${arg}ms") }
                        "png" -> scenario.onActivity { a ->
                            val root = a.window.decorView
                            val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                            root.draw(Canvas(bmp))
                            val f = File(arg.ifEmpty { "target/screen.png" }).absoluteFile
                            f.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                            println("wrote $f")
                        }
                        "quit" -> return
                        else -> println("commands: screen | tap <text> | wait <ms> | png [file] | quit")
                    }
                } catch (e: Throwable) {
                    println("'$cmd' failed: $e")
                }
            }
        }
    }
}
