package com.fenvotro.flashlight

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start under Robolectric, kept out of the default test run by its name: launches the
 * manifest's launcher activity as a phone's launcher does, prints each visible view's id and text,
 * and writes the window to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainScreenStart {

    @Test
    fun start() {
        val activity = startApp()
        val window = activity.window.decorView
        println("Started ${activity.javaClass.name}")
        printViews(window)
        // createBitmap throws on a zero width or height, so the window must have been laid out.
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        // The path is relative to the working directory; outputStream throws FileNotFoundException
        // if target is missing.
        File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Wrote target/main-screen.png")
    }

    private fun printViews(view: View) {
        // The children of a hidden view are skipped too.
        if (view.visibility != View.VISIBLE) return
        if (view.id != View.NO_ID) {
            println("${view.resources.getResourceEntryName(view.id)}: ${(view as? TextView)?.text ?: view.javaClass.simpleName}")
        }
        if (view is ViewGroup) (0 until view.childCount).forEach { printViews(view.getChildAt(it)) }
    }
}
