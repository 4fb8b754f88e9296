package com.alsator.template

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import app.controller.AppController2
import app.data.AppState
import app.data.Database
import app.navigation.NavigationView

/**
 * The start: creates the database, the app state, the handlers and the navigation view, and hands
 * the activity's lifecycle, results and back presses on to them.
 */
class MainActivity : Activity() {
    interface ResultListener {
        fun onPermissionResult(code: Int, result: Int, permission: String)
        fun onActivityResult(code: Int, result: Int, intent: Intent?)
    }

    companion object {
        var sharedActivity: MainActivity? = null
    }

    var permissionListener: ResultListener? = null
    lateinit var model: AppState
    lateinit var controller: AppController2
    lateinit var navigationView: NavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        sharedActivity = this
        val database = Database(this)
        model = AppState()
        controller = AppController2(model, database, this)
        navigationView = NavigationView(this, model)
        setContentView(navigationView)
        navigationView.load()
        controller.handlers.forEach { it.onStart() }
    }

    override fun onResume() {
        super.onResume()
        sharedActivity = this
        navigationView.active = true
        controller.handlers.forEach { it.onResume() }
    }

    override fun onPause() {
        navigationView.stopBusy()
        super.onPause()
    }

    override fun onDestroy() {
        navigationView.onDetach()
        controller.handlers.forEach { it.unregister() }
        if (sharedActivity === this) sharedActivity = null
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        permissions.forEachIndexed { i, permission -> permissionListener?.onPermissionResult(requestCode, grantResults[i], permission) }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        permissionListener?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The top screen may keep the press; else the top container goes up one step (the handlers'
     * queryFlag may take it), and at the bottom of the stack the activity closes.
     */
    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val template = navigationView.templates.lastOrNull()
        if (template != null && (!template.canGoBack() || template.onBackPressed(false))) return
        val up = model.stack.peek()?.upCommand
        if (up != null && up.execute(null, true)) up.execute(null, false) else super.onBackPressed()
    }
}
