// Stand-in for Firebase Cloud Messaging (not available here).
package com.google.firebase.messaging

/** A received push message: its data payload. */
class RemoteMessage(val data: Map<String, String>)
