package com.norbebex.shell

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as its launcher does; prints the texts of its first screen and writes a
 * screenshot to target/norbebex-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val rule = createAndroidComposeRule<NorbeBexShellActivity>()

    @Test
    fun startShowsSignInForm() {
        rule.onNodeWithText("邮箱").assertExists()
        rule.onNodeWithText("密码").assertExists()
        rule.onNodeWithText("服务器地址").assertExists()
        rule.onNodeWithContentDescription("NorbeBex logo").assertExists()
        println(rule.onRoot().printToString())

        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/norbebex-start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
