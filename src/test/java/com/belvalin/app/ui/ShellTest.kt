package com.belvalin.app.ui

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import com.belvalin.app.AppTest
import org.junit.Assert.assertEquals
import org.junit.Test

class ShellTest : AppTest() {
    @Test fun freshInstallOpensSetupAndPairingLeadsToLogin() {
        answer("POST /api/activate", """{"device_token":"d1","registration_enabled":false}""")
        launch(paired = false, signedIn = false)
        waitFor("Activation code")
        compose.onNodeWithText("Activation code").performTextInput(" ab12 ")
        click("Activate")
        waitFor("Sign in")
        assertEquals("d1", app.settings.deviceToken)
        assertEquals(true, requested("POST /api/activate").single().body.readUtf8().contains("\"code\":\"AB12\""))
    }
}
