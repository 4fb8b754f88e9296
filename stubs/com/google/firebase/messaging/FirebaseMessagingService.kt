// Stand-in for Firebase Cloud Messaging (not available here).
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Receives the messages that FirebaseMessaging.deliver starts it with. */
open class FirebaseMessagingService : Service() {

    open fun onMessageReceived(remoteMessage: RemoteMessage) {
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val extras = intent?.extras
        if (extras != null) {
            onMessageReceived(RemoteMessage(extras.keySet().associateWith { extras.getString(it) ?: "" }))
        }
        stopSelf(startId)
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
