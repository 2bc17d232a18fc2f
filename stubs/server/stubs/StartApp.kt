// THE START COMMAND, not a test: stubs/run.sh runs it through Maven's JUnit runner, because the
// app's host here, Robolectric, runs inside JUnit. It starts the stub server, creates MainActivity
// (-Dapp=phone) or TvActivity (-Dapp=tv) and lets its main looper run, as Android would, then
// prints the texts on the screen in order and saves a picture of it in target/.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.example.zecurevpn.MainActivity
import com.example.zecurevpn.TvActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** The Compose content in a window's view tree. */
internal fun findRoot(view: View): ViewRootForTest? =
    view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { findRoot(group.getChildAt(it)) } }

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val app = System.getProperty("app", "phone")
        println("Stub server: ${StubServer.start()}")
        RuntimeEnvironment.setQualifiers(if (app == "tv") "w960dp-h540dp-land-television" else "w411dp-h891dp")
        val activity = Robolectric.buildActivity(
            if (app == "tv") TvActivity::class.java else MainActivity::class.java
        ).setup().get()

        // The public-IP lookups answer on background threads; the looper takes their results.
        repeat(40) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }

        val root = findRoot(activity.window.decorView) ?: error("no Compose content on the screen")
        println("== $app screen ==")
        texts(root.semanticsOwner.unmergedRootSemanticsNode).forEach { println(it) }

        val view = activity.window.decorView
        val picture = File("target/screen-$app.png")
        runCatching {
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Picture: ${picture.absolutePath}")
        }.onFailure { println("No picture (Robolectric cannot draw here): ${it.message}") }
    }

    private fun texts(node: SemanticsNode): List<String> =
        listOfNotNull(
            node.config.getOrNull(SemanticsProperties.EditableText)?.text?.let { "[$it]" },
            node.config.getOrNull(SemanticsProperties.Text)?.joinToString(" ")
        ) + node.children.flatMap { texts(it) }
}
