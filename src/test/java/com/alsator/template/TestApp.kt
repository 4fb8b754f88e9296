package com.alsator.template

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import app.network.HttpRequest
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import service.EventsService
import java.time.Duration

/** Starts the app as a user would and reads or taps what its screen shows. */
object TestApp {
    /** The events service stand-in of the current test, on a free loopback port. */
    var service = EventsService()

    /** The app that [start] started last. */
    private var started: ActivityController<MainActivity>? = null

    /** A fresh service stand-in with the sample data, then the app as a new user starts it. */
    fun start(): ActivityController<MainActivity> {
        service.stop()
        service = EventsService()
        service.start()
        HttpRequest.baseUrl = service.url
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        started = controller
        idle()
        return controller
    }

    /**
     * Ends a test: the app closes, so that what its threads still hand to the main thread lays out no
     * window while the next test sets up, and the service stand-in stops.
     */
    fun finish() {
        started?.takeUnless { it.get().isDestroyed }?.pause()?.stop()?.destroy()
        started = null
        service.stop()
    }

    fun idle(millis: Long = 500) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }

    /**
     * Runs the main looper while the service stand-in answers on its own threads, until [done]
     * holds; fails after [millis] of real time.
     */
    fun await(millis: Long = 10000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + millis
        while (true) {
            idle(300)
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out")
            Thread.sleep(50)
        }
    }

    /** Waits until the screen shows [text]. */
    fun awaitText(root: View, text: String, millis: Long = 10000) {
        try {
            await(millis) { texts(root).contains(text) }
        } catch (e: AssertionError) {
            throw AssertionError("\"$text\" never showed; shown: ${texts(root)}")
        }
    }

    /** The visible text fields, in screen order. */
    fun fields(root: View): List<EditText> {
        val out = ArrayList<EditText>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is EditText) out.add(v)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    /**
     * Starts the app and goes through onboarding as a new user: terms, privacy, login with the
     * sample user, welcome, notifications skipped, profile saved; ends on the home screen with the
     * content loaded.
     */
    fun startAtHome(identifier: String = "anna@example.org", password: String = "anna-2025"): MainActivity {
        val activity = start().get()
        onboard(activity.window.decorView, identifier, password)
        await { activity.model.language != null }
        idle()
        return activity
    }

    /** From the terms page through login, welcome, notifications and profile to the home screen. */
    fun onboard(root: View, identifier: String = "anna@example.org", password: String = "anna-2025") {
        tap(root, "Agree")
        tap(root, "Agree")
        fields(root).let { it[0].setText(identifier); it[1].setText(password) }
        tap(root, "Log in")
        awaitText(root, "Start")
        tap(root, "Start")
        tap(root, "Skip")
        awaitText(root, "Save")
        tap(root, "Save")
        await { !texts(root).contains("Save") }
    }

    /** Every text shown, depth first, skipping views that are not visible. */
    fun texts(view: View): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(view)
        return out
    }

    /** Taps the innermost visible view showing [text]: the first clickable one from it upwards. */
    fun tap(root: View, text: String) {
        var found: View? = null
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE || found != null) return
            if (v is TextView && v.text.toString() == text) found = v
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        var v: View? = found ?: throw AssertionError("no view shows \"$text\" in ${texts(root)}")
        while (v != null && !v.isClickable) v = v.parent as? View
        (v ?: throw AssertionError("nothing clickable around \"$text\"")).performClick()
        idle()
    }
}
