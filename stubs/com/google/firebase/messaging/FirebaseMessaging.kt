// Stand-in for Firebase Cloud Messaging (not available here): the token is made locally, and a
// message is delivered by hand through deliver.
package com.google.firebase.messaging

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import java.util.UUID

class FirebaseMessaging private constructor() {

    private var currentToken: String? = null

    /** The device's push token, made on the first request and kept from then on. */
    val token: Task<String>
        get() {
            val value = currentToken ?: UUID.randomUUID().toString().also { currentToken = it }
            return Task(value, null)
        }

    companion object {
        const val ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT"

        private val instance = FirebaseMessaging()

        @JvmStatic
        fun getInstance(): FirebaseMessaging = instance

        /**
         * Hands a message with the given data to the app's messaging service (the one the manifest
         * registers for MESSAGING_EVENT); false when there is none.
         */
        @JvmStatic
        fun deliver(context: Context, data: Map<String, String>): Boolean {
            val intent = Intent(ACTION_MESSAGING_EVENT).setPackage(context.packageName)
            val service = context.packageManager.queryIntentServices(intent, 0).firstOrNull()?.serviceInfo
                ?: return false
            intent.setClassName(service.packageName, service.name)
            for ((key, value) in data) intent.putExtra(key, value)
            return context.startService(intent) != null
        }
    }
}
