/*
 * Robolectric tests of LoginActivity. They cover the Google button label with and without a stored
 * token, Google sign-in through the shadowed credential manager and identity consent screen, its
 * error outcomes, the manual and offline buttons and the two dialogs. State is shared through the
 * "livestorro_auth" preferences and through static fields on ShadowCredentialManager and
 * ShadowIdentity, which must be reset after each test. Sign-in finishes off the main thread, so
 * waitUntil idles the looper until the started activity or the error appears.
 */
package br.com.obretra.livestorro

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import br.com.obretra.livestorro.ui.studio.StudioActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.ShadowCredentialManager
import stubs.ShadowIdentity

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {

    /**
     * The shadows' fields are static and persist between tests in the same JVM, so the default
     * account and the no-consent path are restored here.
     */
    @After
    fun resetDevice() {
        ShadowCredentialManager.account = ShadowCredentialManager.DEVICE_ACCOUNT
        ShadowIdentity.consentScreen = false
    }

    /**
     * A getter rather than a stored value, because Robolectric creates a new Application for each
     * test.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("livestorro_auth", Context.MODE_PRIVATE)

    @Test
    fun showsItsButtonsAndOpensTheStudioAtOnceWhenATokenIsStored() {
        val fresh = launchLogin()
        val google = fresh.findViewById<TextView>(R.id.btn_login_google)!!
        assertEquals("Entrar com Google", google.text.toString())
        assertEquals(View.VISIBLE, fresh.findViewById<View>(R.id.btn_manual_stream)!!.visibility)
        assertEquals(View.VISIBLE, fresh.findViewById<View>(R.id.btn_offline_studio)!!.visibility)

        // commit writes synchronously, so the next launch already sees the token and changes its
        // label.
        prefs.edit().putString("access_token", "stored-token").commit()
        val login = launchLogin()
        assertEquals("Abrir studio com YouTube", login.findViewById<TextView>(R.id.btn_login_google)!!.text.toString())
        click(login, R.id.btn_login_google)
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(StudioActivity::class.java.name, intent.component!!.className)
        // No extras means StudioActivity will start in YouTube mode.
        assertTrue(intent.extras == null || intent.extras!!.isEmpty)
    }

    @Test
    fun aFreshInstallSignsInWithGoogleStoresTheTokenAndOpensTheStudio() {
        val login = launchLogin()
        click(login, R.id.btn_login_google)
        waitUntil { shadowOf(login).peekNextStartedActivity() != null }
        // The stored token equals DEVICE_ACCOUNT, the value the shadowed credential manager
        // returns as the account.
        assertEquals(ShadowCredentialManager.DEVICE_ACCOUNT, prefs.getString("access_token", ""))
        val intent = shadowOf(login).nextStartedActivity
        assertEquals(StudioActivity::class.java.name, intent.component!!.className)
        assertTrue(intent.extras == null || intent.extras!!.isEmpty)
    }

    @Test
    fun theConsentScreenCancelledOrWithoutATokenShowsItsErrorAndAllowedOpensTheStudio() {
        ShadowIdentity.consentScreen = true
        val login = launchLogin()
        val error = login.findViewById<TextView>(R.id.tv_error)!!
        // Clicks sign-in, waits for the consent activity started for a result, delivers the given
        // answer to it and runs what it posted.
        fun answerConsent(resultCode: Int, data: Intent?) {
            click(login, R.id.btn_login_google)
            waitUntil { shadowOf(login).peekNextStartedActivityForResult() != null }
            shadowOf(login).receiveResult(shadowOf(login).nextStartedActivityForResult.intent, resultCode, data)
            ShadowLooper.idleMainLooper()
        }

        answerConsent(Activity.RESULT_CANCELED, null)
        assertEquals("Autorizacao Google cancelada.", error.text.toString())
        answerConsent(Activity.RESULT_OK, Intent())
        assertEquals("Google nao retornou token de acesso para o YouTube.", error.text.toString())
        assertEquals(View.VISIBLE, error.visibility)
        // The empty default is what an absent token reads as here.
        assertEquals("", prefs.getString("access_token", ""))
        assertFalse(login.isFinishing)

        answerConsent(Activity.RESULT_OK, ShadowIdentity.consentAllowed())
        assertEquals(ShadowCredentialManager.DEVICE_ACCOUNT, prefs.getString("access_token", ""))
        assertEquals(StudioActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
    }

    @Test
    fun googleSignInWithNoAccountShowsItsErrorAndTheButtonsAgain() {
        // With no account, sign-in fails. The error must be visible, the Google button back, the
        // progress bar gone and no activity started.
        ShadowCredentialManager.account = null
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
    fun manualAndOfflineButtonsOpenTheStudioInTheirModes() {
        val login = launchLogin()
        click(login, R.id.btn_manual_stream)
        assertTrue(shadowOf(login).nextStartedActivity.getBooleanExtra(StudioActivity.EXTRA_MANUAL_RTMP_MODE, false))
        val offline = launchLogin()
        click(offline, R.id.btn_offline_studio)
        assertTrue(shadowOf(offline).nextStartedActivity.getBooleanExtra(StudioActivity.EXTRA_OFFLINE_MODE, false))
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
