/*
 * Launches MainActivity from the package's launcher intent, runs it for about three seconds and
 * reports what is on screen. Visible texts are printed, and the laid-out decor view is drawn into
 * a bitmap that is written as a PNG; the NATIVE graphics mode makes that drawing produce real
 * pixels.
 */
package com.valvino.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric, run by name (README): opens MainActivity from the launcher
 * intent, lets the main looper run a few seconds, prints the texts on screen and saves the
 * window as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        // The !! fails if the package has no launcher activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        // Each round sleeps 100 ms of real time and advances the looper 100 ms, so work on other
        // threads, such as the room loading, keeps pace with the clock; 30 rounds make 3 s.
        repeat(30) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)) }
        val decor = activity.window.decorView
        // Recurses into view groups and keeps only shown TextViews; buttons and edit fields count
        // too, as subclasses.
        fun texts(v: View): List<String> = when (v) {
            is TextView -> if (v.isShown) listOf(v.text.toString()) else emptyList()
            is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
            else -> emptyList()
        }
        texts(decor).filter { it.isNotBlank() }.forEach { println("screen: $it") }
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        // The file is written relative to the working directory at full quality.
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("saved target/start.png (${decor.width}x${decor.height})")
    }
}
