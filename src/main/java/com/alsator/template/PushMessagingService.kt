/*
 * Receives Firebase Cloud Messaging pushes and passes only each message's data payload, copied
 * into an ArrayMap, on to NotificationHelper.
 */
package com.alsator.template

import androidx.collection.ArrayMap
import app.model.NotificationHelper
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** Shows each received push message as a system notification. */
class PushMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        NotificationHelper.showNotification(this, ArrayMap<String, String>().apply { putAll(remoteMessage.data) })
    }
}
