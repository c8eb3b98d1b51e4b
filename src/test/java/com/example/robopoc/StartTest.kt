package com.example.robopoc

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import java.io.File
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start: MainActivity under Robolectric with the proxy stand-in serving on loopback. It
 * leaves a picture of the first screen in target/start.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {
    @Test
    fun startsOnTheSignInScreenWhenNobodyIsSignedIn() {
        launchApp().onActivity { activity ->
            compose.onNodeWithText("Sign in with Google").assertIsDisplayed()
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            // GraphicsMode.NATIVE makes this draw render real pixels into the bitmap.
            view.draw(Canvas(bitmap))
            // The path is relative to the working directory, and writing throws if target/ does
            // not exist.
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }
}
