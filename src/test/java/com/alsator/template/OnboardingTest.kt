/*
 * Drives the app under Robolectric the way a new user does: through the terms and privacy pages,
 * login with one or several projects, password reset, the notifications step, the profile,
 * restarts and logout. Each test moves by tapping visible texts through the TestApp helpers and
 * waits with awaitText or await until the screen or a condition appears. It then checks the shown
 * texts, the latest alert dialog, rows stored through Database, and what the stub service behind
 * TestApp.service recorded. The private helpers build on each other: toLogin agrees twice, and
 * toAllowedNotifications and toProfile continue from that login screen.
 */
package com.alsator.template

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import app.data.Database
import app.model.ProfileFields
import app.session.LoginTemplate
import app.session.PasswordTemplate
import app.session.ProfileTemplate
import app.session.WebsiteTemplate
import com.alsator.template.valueObjects.ContainerWebsite
import com.alsator.template.valueObjects.RequestLogin
import com.alsator.template.valueObjects.RequestUser
import com.alsator.template.TestApp.await
import com.alsator.template.TestApp.awaitText
import com.alsator.template.TestApp.fields
import com.alsator.template.TestApp.tap
import com.alsator.template.TestApp.texts
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import androidx.test.platform.app.InstrumentationRegistry
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

/** Onboarding from the terms page to the home screen, as a new user goes through it. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    /**
     * The notification permission string; it is compared with what the activity requested and is
     * handed back in onRequestPermissionsResult.
     */
    private val post = "android.permission.POST_NOTIFICATIONS"

    /**
     * TestApp.finish runs after every test, pass or fail.
     */
    @After
    fun finish() = TestApp.finish()

    /**
     * Returns the message of the most recently shown alert dialog, or null if none has been shown
     * yet; a later dialog hides an earlier one from this check.
     */
    private fun dialog(): String? = ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }

    /**
     * Looks up the Settings row matched on its key column and returns its value column as a
     * string; null when no such row exists.
     */
    private fun setting(activity: Activity, key: Int): String? =
        Database(activity).queryOne("Settings", Database.QueryBuilder().where(key, "key"))?.getAsString("value")

    /** Starts the app and agrees to terms and privacy; ends on the login screen. */
    private fun toLogin(): MainActivity {
        // The first Agree accepts the terms of use and the second accepts the privacy policy,
        // which leaves the login screen open.
        val activity = TestApp.start().get()
        tap(activity.window.decorView, "Agree")
        tap(activity.window.decorView, "Agree")
        return activity
    }

    /**
     * Collecting the names of non-empty session tables, rather than a boolean, makes a failure
     * show which tables still hold rows.
     */
    private fun assertSessionCleared(activity: Activity) {
        val db = Database(activity)
        assertEquals(listOf<String>(), db.sessionTables.filter { db.count(it, null) > 0 })
    }

    /**
     * Selects the last item of every ListView in the tree, depth first, so rows at the end of a
     * long list can be reached by a tap.
     */
    private fun scrollToEnd(v: View) {
        if (v is ListView) v.setSelection(v.adapter.count - 1)
        if (v is ViewGroup) for (i in 0 until v.childCount) scrollToEnd(v.getChildAt(i))
    }

    /**
     * The first two editable fields on the login screen are the identifier and the password, in
     * that order.
     */
    private fun login(root: View, identifier: String, password: String) {
        fields(root).let { it[0].setText(identifier); it[1].setText(password) }
        tap(root, "Log in")
    }

    /** Logs anna in from a new start and taps Allow notifications on that step. */
    private fun toAllowedNotifications(): MainActivity = toLogin().also {
        // anna has one project, so login goes straight to the welcome step, where Start leads to
        // the notifications step.
        login(it.window.decorView, "anna@example.org", "anna-2025")
        awaitText(it.window.decorView, "Start")
        tap(it.window.decorView, "Start")
        tap(it.window.decorView, "Allow notifications")
    }

    /** From the login screen to the profile step as anna (one project), notifications skipped. */
    private fun toProfile(activity: MainActivity) {
        // Runs anna's login, waits for the user data, then Start and Skip pass the notifications
        // step; it ends once Save is shown.
        val root = activity.window.decorView
        login(root, "anna@example.org", "anna-2025")
        awaitText(root, "Start")
        // The profile reads its field names and questions, which the user data brings, as it opens.
        await { Database(activity).count("UsersQuestions", null) > 0 }
        tap(root, "Start")
        tap(root, "Skip")
        awaitText(root, "Save")
    }

    /**
     * Each page answers Disagree with its own dialog and stays open; only Agree moves on. Links
     * inside the privacy text open a mail intent or a website screen, and back returns to the same
     * page.
     */
    @Test
    fun termsAndPrivacyAgreeMovesOnDisagreeShowsDialogAndStaysAndLinksOpen() {
        val activity = TestApp.start().get()
        val root = activity.window.decorView
        tap(root, "Disagree")
        assertEquals("You have to agree to the terms of use to use this app.", dialog())
        assertTrue(texts(root).any { "By tapping Agree you accept these terms." in it })
        tap(root, "Agree")
        awaitText(root, "Privacy policy")
        assertTrue(texts(root).any { "Notifications are only sent if you allow them." in it })
        tap(root, "Disagree")
        assertEquals("You have to agree to the privacy policy to use this app.", dialog())
        // a tapped link in the text opens mail, or the website screen on top
        tapLink(root, "privacy@events.example")
        // The mail link leaves the app, so it shows up as the next started activity instead of a
        // change to the model stack.
        shadowOf(activity.application).nextStartedActivity.let {
            assertEquals(Intent.ACTION_SENDTO, it.action)
            assertEquals("mailto:privacy@events.example", it.dataString)
        }
        tapLink(root, "our website")
        // The website link stays in the app: it pushes a ContainerWebsite on the model stack and a
        // WebsiteTemplate on the navigation view.
        assertEquals("https://events.example/privacy", (activity.model.stack.peek() as ContainerWebsite).url)
        assertTrue(activity.navigationView.templates.last() is WebsiteTemplate)
        // Back closes the website screen; idle lets the privacy page come back before Agree is
        // tapped on it.
        activity.onBackPressed()
        TestApp.idle()
        tap(root, "Agree")
        awaitText(root, "Log in")
    }

    /** Taps [link] in the text that shows it: its span gets the click, as from a finger on it. */
    private fun tapLink(root: View, link: String) {
        fun find(v: View): TextView? = if (v is TextView && link in v.text) v
            else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        val label = find(root)!!
        val text = label.text as Spanned
        val start = text.indexOf(link)
        text.getSpans(start, start + link.length, ClickableSpan::class.java).single().onClick(label)
        TestApp.idle()
    }

    /**
     * setting(activity, 2) reads "60" after this login and "100" after the profile is saved in the
     * profile test.
     */
    @Test
    fun loginWithOneProjectMovesToWelcome() {
        val activity = toLogin()
        val root = activity.window.decorView
        login(root, "anna@example.org", "anna-2025")
        awaitText(root, "Welcome")
        assertEquals("1", setting(activity, 1))
        assertEquals("60", setting(activity, 2))
        assertEquals(2, Database(activity).count("ProjectsSettings", null))
    }

    @Test
    fun loginWithSeveralProjectsListsThemLatestStartFirstAndChoosingOneMovesOn() {
        val activity = toLogin()
        val root = activity.window.decorView
        login(root, "ben@example.org", "ben-2025")
        awaitText(root, "Choose an event")
        val shown = texts(root)
        // indexOf returns -1 for a missing title, so the range check fails both when Autumn
        // Workshop is absent and when it comes after Design Summit 2025.
        assertTrue(shown.toString(), shown.indexOf("Autumn Workshop") in 0 until shown.indexOf("Design Summit 2025"))
        tap(root, "Autumn Workshop")
        awaitText(root, "Welcome")
        assertEquals(2, Database(activity).queryOne("Projects", null)!!.getAsInteger("id"))
    }

    @Test
    fun wrongPasswordShowsLoginErrorAndEmptyFieldSendsNothing() {
        val activity = toLogin()
        val root = activity.window.decorView
        login(root, "anna@example.org", "")
        assertFalse((activity.navigationView.templates.last() as LoginTemplate)._buttonLogin.isEnabled)
        assertFalse(activity.model.requests.any { it is RequestLogin } || activity.model.pendingAction != null)
        login(root, "anna@example.org", "wrong")
        await { dialog() != null }
        assertEquals("The e-mail or password is wrong.", dialog())
        assertTrue(texts(root).contains("Log in"))
    }

    @Test
    fun forgotPasswordSendsResetShowsSuccessAndReturnsToLogin() {
        val activity = toLogin()
        val root = activity.window.decorView
        tap(root, "Forgot password?")
        awaitText(root, "Reset password")
        assertFalse((activity.navigationView.templates.last() as PasswordTemplate)._buttonReset.isEnabled)
        tap(root, "Reset password")
        assertTrue(TestApp.service.passwordResets.isEmpty() && dialog() == null)
        fields(root)[0].setText("anna@example.org")
        tap(root, "Reset password")
        await { dialog() != null }
        assertEquals("A new password has been sent to your e-mail address.", dialog())
        assertEquals(listOf("anna@example.org"), TestApp.service.passwordResets)
        awaitText(root, "Log in")
    }

    @Test
    fun allowNotificationsStoresSettingAsksPermissionAndSendsTokenWhenGranted() {
        val activity = toAllowedNotifications()
        val root = activity.window.decorView
        assertEquals("1", setting(activity, 6))
        assertEquals(post, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // The request code 0 and the single granted result are passed straight to the activity, as
        // the system would after the permission prompt.
        activity.onRequestPermissionsResult(0, arrayOf(post), intArrayOf(PackageManager.PERMISSION_GRANTED))
        awaitText(root, "Save")
        await { TestApp.service.pushTokens.values.contains(1) }
    }

    @Test
    fun deniedNotificationsMoveOnWithoutToken() {
        val activity = toAllowedNotifications()
        val root = activity.window.decorView
        activity.onRequestPermissionsResult(0, arrayOf(post), intArrayOf(PackageManager.PERMISSION_DENIED))
        awaitText(root, "Save")
        assertTrue(TestApp.service.pushTokens.isEmpty())
    }

    @Test
    fun profileShowsFieldsAndQuestionsAndSavingUploadsPhotoUpdatesUserAndOpensHome() {
        val activity = toLogin()
        val root = activity.window.decorView
        toProfile(activity)
        assertTrue(texts(root).containsAll(listOf("First name", "Company", "What interests you most?")))
        // Each field is found by its current text, so this relies on the profile filling the
        // company and the interests answer before the loop runs.
        for ((old, new) in listOf("Nordlicht GmbH" to "Studio Nord", "design" to "tech"))
            fields(root).first { it.text.toString() == old }.run { requestFocus(); setText(new) }
        (activity.navigationView.templates.last() as ProfileTemplate)._viewPhoto.performClick()
        val picked = File("stubs/service/sample/projects/1/pictures").listFiles()!!.first()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(picked)))
        tap(root, "Save")
        // Save disappearing means the profile step has closed; only then is the service's user 1
        // checked.
        await { !texts(root).contains("Save") }
        val anna = TestApp.service.data.users[1]!!
        assertEquals("Studio Nord", anna.metadata[6])
        assertEquals("tech", anna.answers["interests"])
        // The stored photo identifier must also be a key in the service's uploads, so the upload
        // and the user update refer to the same file.
        assertTrue(anna.photo != null && TestApp.service.uploads.containsKey(anna.photo))
        assertEquals("100", setting(activity, 2))
        awaitText(root, "Welcome, Anna!")
    }

    @Test
    fun failedPhotoUploadOnSaveShowsServerError() {
        val activity = toLogin()
        val root = activity.window.decorView
        toProfile(activity)
        (activity.navigationView.templates.last() as ProfileTemplate)._viewPhoto.performClick()
        val picked = File("stubs/service/sample/projects/1/pictures").listFiles()!!.first()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.fromFile(picked)))
        await { activity.model.requests.isEmpty() }
        TestApp.service.stop()
        tap(root, "Save")
        await { dialog() != null }
        assertEquals("The server could not handle the request. Please try again later.", dialog())
        assertTrue(texts(root).contains("Save"))
    }

    @Test
    fun restartStartsOverBeforeProjectChoiceAndResumesAfterIt() {
        var controller = TestApp.start()
        fun restart() {
            controller.pause().stop().destroy()
            controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            TestApp.idle()
        }
        tap(controller.get().window.decorView, "Agree")
        tap(controller.get().window.decorView, "Agree")
        awaitText(controller.get().window.decorView, "Log in")
        restart()
        awaitText(controller.get().window.decorView, "Terms of use")
        tap(controller.get().window.decorView, "Agree")
        tap(controller.get().window.decorView, "Agree")
        login(controller.get().window.decorView, "anna@example.org", "anna-2025")
        awaitText(controller.get().window.decorView, "Start")
        restart()
        awaitText(controller.get().window.decorView, "Start")
        assertEquals("Anna", controller.get().model.user.getMetadataValue(1))
    }

    @Test
    fun logoutAsksFirstThenClearsSessionAndStartsAtTerms() {
        val activity = TestApp.startAtHome()
        val root = activity.window.decorView
        activity.navigationView.tabButtons[activity.model.navigation.tabs.indexOfFirst { it.title == "More" }].performClick()
        TestApp.idle()
        scrollToEnd(root)
        TestApp.idle()
        tap(root, "Log out")
        assertEquals("Do you really want to log out?", dialog())
        ShadowAlertDialog.getLatestAlertDialog()!!.getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        TestApp.idle()
        assertEquals("1", setting(activity, 1))
        tap(root, "Log out")
        // a refresh of the user is still waiting when the logout aborts it
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(activity); callActivityOnResume(activity) }
        assertTrue(activity.model.requests.any { it is RequestUser })
        ShadowAlertDialog.getLatestAlertDialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        awaitText(root, "Terms of use")
        // After logout the user's onboarding state is back at Terms and no session table keeps
        // rows.
        assertEquals(ProfileFields.OnboardingStep.Terms, activity.model.user.state)
        assertSessionCleared(activity)
    }

    @Test
    fun refreshAnsweredWithStatus2EndsSession() {
        val activity = TestApp.startAtHome()
        TestApp.service.data.users.remove(1)
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(activity); callActivityOnResume(activity) }
        awaitText(activity.window.decorView, "Terms of use")
        assertSessionCleared(activity)
    }
}
