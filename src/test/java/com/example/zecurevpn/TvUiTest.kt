/*
 * Renders TvSimpleScreen in a Robolectric activity with television qualifiers and native drawing,
 * then checks the screen in three ways. It reads the unmerged semantics tree for the title and the
 * two focusable buttons. It draws the window into a bitmap and samples the colours inside each
 * button's bounds. Finally it sends a D-pad press and checks that focus has moved from the first
 * button to the second.
 */
package com.example.zecurevpn

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.KeyEvent
import android.view.View
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.findRoot

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvUiTest {
    @Test
    fun tvSimpleScreenButtonTurnsGoldWithBlackTextWhenFocused() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        activity.setContent { TvSimpleScreen() }
        waitFor { true }
        // With nothing focused, a D-pad key makes Android move focus into the window that way.
        activity.window.decorView.requestFocus(View.FOCUS_DOWN)
        waitFor { true }

        val root = findRoot(activity.window.decorView)!!
        // Depth-first walk that lists a node before its children, so every list built from it
        // follows the screen's tree order.
        fun nodes(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { nodes(it) }
        fun textOf(node: SemanticsNode) = nodes(node).firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.Text) }?.joinToString()
        // A node counts as a button when it carries the Focused property at all, whatever its
        // value; this is why the order and count checks below depend on tree order.
        fun buttons() = nodes(root.semanticsOwner.unmergedRootSemanticsNode).filter { it.config.getOrNull(SemanticsProperties.Focused) != null }
        assertTrue(nodes(root.semanticsOwner.unmergedRootSemanticsNode).any { textOf(it) == "ZecureVPN" })
        val buttons = buttons()
        assertEquals(listOf("ENTRAR", "LIGAR VPN"), buttons.map { textOf(it) })
        // The earlier FOCUS_DOWN request should have put focus on the first button only.
        assertEquals(listOf(true, false), buttons.map { it.config[SemanticsProperties.Focused] })

        val view = activity.window.decorView
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        fun colours(node: SemanticsNode): Set<Int> {
            val box = node.boundsInWindow.let { Rect(it.left.toInt(), it.top.toInt(), it.right.toInt(), it.bottom.toInt()) }
            // Keeps a 6-pixel margin on every side so that only pixels well inside the bounds are
            // collected; a box narrower or shorter than 12 pixels gives an empty range and an
            // empty set, which fails the checks below.
            return (box.left + 6 until box.right - 6).flatMap { x -> (box.top + 6 until box.bottom - 6).map { y -> picture.getPixel(x, y) } }.toSet()
        }
        val focused = colours(buttons[0])
        assertTrue(focused.contains(0xFFD4AF37.toInt()) && focused.contains(0xFF000000.toInt()))
        val plain = colours(buttons[1])
        // The unfocused button must show its own fill colour and white text rather than the
        // focused gold and black.
        assertTrue(plain.contains(0xFF20324C.toInt()) && plain.contains(0xFFFFFFFF.toInt()))

        // Both the down and the up event are sent, making one full key press.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_DOWN))
        waitFor { true }
        // The buttons are queried again so that the focus values come from the tree after the key
        // press, not from the nodes captured earlier.
        assertEquals(listOf(false, true), buttons().map { it.config[SemanticsProperties.Focused] })
    }
}
