/*
 * Starts the app with no user and checks that the first screen shows the terms with Agree and
 * Disagree; each assertion message lists all texts found, so a failure shows what was on screen.
 */
package com.alsator.template

import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @After
    fun finish() = TestApp.finish()

    @Test
    fun newUserStartSeesTermsWithAgreeAndDisagree() {
        val activity = TestApp.start().get()
        val texts = TestApp.texts(activity.window.decorView)
        assertTrue(texts.toString(), texts.contains("Terms of use"))
        assertTrue(texts.toString(), texts.contains("Agree"))
        assertTrue(texts.toString(), texts.contains("Disagree"))
    }
}
