/*
 * Turns a string data map into a system notification that opens MainActivity. Keys "title" and
 * "text" fill the visible content, and every other key is copied into the intent as an extra. On
 * Android O and later the default channel is created on first use. One process-wide counter
 * supplies both the notification id and the PendingIntent request code.
 */
package app.model

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.collection.ArrayMap
import androidx.core.app.NotificationCompat
import com.dgtl.events.R
import com.alsator.template.MainActivity

object NotificationHelper {
    /**
     * Starts at 1 and grows by one per notification shown; being a field of an object, it restarts
     * at 1 with each new process.
     */
    var notificationId = 1
    fun showNotification(context: Context, data: ArrayMap<String, String>?) {
        // Null or empty data shows nothing.
        if (data == null || data.isEmpty()) return
        val defaultChannel = context.resources.getString(R.string.default_notification_channel_id)
        var title: String? = null
        var body: String? = null
        val intent = Intent(context, MainActivity::class.java)
        for (key in data.keys) {
            when (key) {
                "title" -> title = data[key]
                "text" -> body = data[key]
                else -> intent.putExtra(key, data[key])
            }
        }
        // Before Android O a missing title falls back to the app name; from O on, it stays null.
        if (title == null && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) title =
            context.resources.getString(R.string.app_name)
        val flags: Int
        // FLAG_IMMUTABLE is added only from Android M, where the flag exists.
        flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        val builder = NotificationCompat.Builder(context, defaultChannel)
        builder.setSmallIcon(R.mipmap.ic_notification)
        builder.setContentTitle(title)
        builder.setContentText(body)
        builder.setTicker(body)
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(body))
        builder.setAutoCancel(true)
        // The notification id is the request code, so each notification keeps its own extras.
        builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent, flags))
        builder.setDefaults(Notification.DEFAULT_ALL)
        val manager =
            context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is looked up before it is created, so on the very first call channel is null
        // and setChannelId is skipped; the builder already has the same id from its constructor.
        val channel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val result = manager.getNotificationChannel(defaultChannel)
            if (result == null) {
                manager.createNotificationChannel(
                    NotificationChannel(
                        defaultChannel,
                        context.resources.getString(R.string.app_name),
                        NotificationManager.IMPORTANCE_DEFAULT
                    )
                )
            }
            result
        } else null
        if (channel != null) builder.setChannelId(defaultChannel)
        val notification: Notification = builder.build()
        // Post-increment: the first notification uses id 1, matching its request code above, and
        // leaves the counter at 2 for the next.
        manager.notify(notificationId++, notification)
    }
}
