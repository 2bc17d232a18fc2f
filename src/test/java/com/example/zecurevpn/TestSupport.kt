package com.example.zecurevpn

import android.app.Service
import android.os.Looper
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import java.time.Duration
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Starts the stub server (once) and points the app's address settings at it. */
fun stubServerRule() = object : ExternalResource() {
    override fun before() {
        // Per the comment above, StubServer starts only once, however many tests use this rule.
        StubServer.start()
    }
}

/**
 * Lets the main looper and its clock run, as Android would, until the condition holds. A Compose
 * rule's query waits for an idle looper, which a task delayed on it (a coroutine's delay) keeps
 * busy until the clock reaches it, so with a rule the clock first moves past every such task.
 */
fun waitFor(compose: ComposeTestRule? = null, condition: () -> Boolean) {
    // Wall-clock limit of 20 seconds, after which the check below fails the test.
    val end = System.currentTimeMillis() + 20_000
    val looper = shadowOf(Looper.getMainLooper())
    while (true) {
        do {
            // Each pass moves the looper's clock forward 100 ms and runs whatever falls due.
            looper.idleFor(Duration.ofMillis(100))
            check(System.currentTimeMillis() < end) { "condition not reached" }
        } while (compose != null && looper.nextScheduledTaskTime > Duration.ZERO)
        compose?.waitForIdle()
        if (condition()) return
        // A real sleep lets background threads, such as the IO dispatcher and the stub server,
        // make progress.
        Thread.sleep(5)
    }
}

fun ComposeTestRule.waitForText(text: String) =
    waitFor(this) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

/** Plays Android's part for a service the app started: creates it and hands it the intent. */
fun runNextStartedService(): Service {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        ?: error("no service was started")
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Service>
    // Creates the service, then calls onStartCommand with flags 0 and startId 1, as the system
    // would.
    return Robolectric.buildService(type, intent).create().startCommand(0, 1).get()
}
