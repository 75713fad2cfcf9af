package br.com.obretra.livestorro

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import br.com.obretra.livestorro.ui.login.LoginViewModel
import br.com.obretra.livestorro.ui.studio.StudioActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.ShadowCredentialManager

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowCredentialManager::class])
class LoginActivityTest {

    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("livestorro_auth", Context.MODE_PRIVATE)

    @Test
    fun showsItsButtonsAndOpensTheStudioAtOnceWhenATokenIsStored() {
        val fresh = launchLogin()
        val google = fresh.findViewById<TextView>(R.id.btn_login_google)!!
        assertEquals("Entrar com Google", google.text.toString())
        assertEquals(View.VISIBLE, fresh.findViewById<View>(R.id.btn_manual_stream)!!.visibility)
        assertEquals(View.VISIBLE, fresh.findViewById<View>(R.id.btn_offline_studio)!!.visibility)

        prefs.edit().putString("access_token", "stored-token").commit()
        val login = launchLogin()
        assertEquals("Abrir studio com YouTube", login.findViewById<TextView>(R.id.btn_login_google)!!.text.toString())
        click(login, R.id.btn_login_google)
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(StudioActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.extras == null || intent.extras!!.isEmpty)
    }

    @Test
    fun googleSignInFailureShowsItsErrorAndTheButtonsAgain() {
        val login = launchLogin()
        click(login, R.id.btn_login_google)
        val error = login.findViewById<TextView>(R.id.tv_error)!!
        waitUntil { error.visibility == View.VISIBLE }
        assertTrue(error.text.isNotBlank())
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.btn_login_google)!!.visibility)
        assertEquals(View.GONE, login.findViewById<View>(R.id.progress_bar)!!.visibility)
        assertNull(shadowOf(login).nextStartedActivity)
    }

    @Test
    fun anAuthorizationTokenIsStoredAndOpensTheStudioWhileABlankOneShowsItsError() {
        val login = launchLogin()
        val viewModel = ViewModelProvider(login)[LoginViewModel::class.java]

        viewModel.handleAuthorizationAccessToken(" ")
        waitUntil { login.findViewById<View>(R.id.tv_error)!!.visibility == View.VISIBLE }
        assertEquals("", prefs.getString("access_token", ""))
        assertNull(shadowOf(login).nextStartedActivity)

        viewModel.handleAuthorizationAccessToken("ya29.token")
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        assertEquals("ya29.token", prefs.getString("access_token", ""))
        assertEquals(StudioActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(viewModel.isLoggedIn())
    }

    @Test
    fun manualAndOfflineButtonsOpenTheStudioInTheirModes() {
        val login = launchLogin()
        click(login, R.id.btn_manual_stream)
        assertTrue(shadowOf(login).nextStartedActivity.getBooleanExtra("br.com.obretra.livestorro.EXTRA_MANUAL_RTMP_MODE", false))
        val offline = launchLogin()
        click(offline, R.id.btn_offline_studio)
        assertTrue(shadowOf(offline).nextStartedActivity.getBooleanExtra("br.com.obretra.livestorro.EXTRA_OFFLINE_MODE", false))
    }

    @Test
    fun helpAndDefaultSettingsOpenTheirDialogs() {
        val login = launchLogin()
        click(login, R.id.btn_help)
        assertTrue(latestDialog().isShowing)
        latestDialog().dismiss()
        click(login, R.id.btn_default_settings)
        assertTrue(latestDialog().isShowing)
        assertFalse(login.isFinishing)
    }
}
