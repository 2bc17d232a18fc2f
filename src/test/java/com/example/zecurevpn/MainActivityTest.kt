package com.example.zecurevpn

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule(order = 0)
    val stubs = object : ExternalResource() {
        override fun before() {
            StubServer.start()
        }
    }

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startsOnTheLoginScreen() {
        compose.onNodeWithText("Iniciar sessao").assertExists()
        compose.onNodeWithText("ENTRAR").assertExists()
    }
}
