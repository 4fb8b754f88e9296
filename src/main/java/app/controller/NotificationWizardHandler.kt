/*
 * Handles the notification step of a wizard and fetching the push token. Allowing notifications
 * stores the setting first, asks for the notification permission on API 33 and above when it is
 * missing, and then moves the wizard on. The token is requested only when the stored setting is
 * "1", both at registration and after the permission is granted. It also drops push requests as
 * soon as they land in the app's responses.
 */
package app.controller

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.command.Command
import app.model.UserProperty
import app.data.AppState
import app.data.Database
import com.alsator.template.MainActivity
import app.container.Container
import app.container.ContainerList2
import com.alsator.template.valueObjects.ContainerWizardNotifications
import com.alsator.template.valueObjects.RequestBase
import com.alsator.template.valueObjects.RequestPush
import com.google.firebase.messaging.FirebaseMessaging

class NotificationWizardHandler(model: AppState, database: Database, context: Context, dataSource: DataSource) :
    BaseHandler(model, database, context, dataSource) {
    override fun register() {
        super.register()
        this.requestPushPermission()
    }

    /**
     * Returns at once unless the user has allowed push. Otherwise it starts an asynchronous token
     * fetch whose result goes to PushTokenCallback.
     */
    fun requestPushPermission() {
        val isPushAllowed = this.readSetting(UserProperty.IsPushAllowed)
        if (isPushAllowed != "1") {
            return
        }
        val messaging = FirebaseMessaging.getInstance()
        messaging.token.addOnCompleteListener(PushTokenCallback(this))
    }

    /**
     * Always returns true, so allowing notifications is never refused, even during validation.
     */
    override fun accept(command: Command, parameter: Any?, validate: Boolean): Boolean {
        var success = true
        val container = command.context
        if (container is ContainerWizardNotifications) {
            when (command) {
                container.allowCommand -> {
                    if (!validate) {
                        // Stored before the permission prompt so that requestPushPermission,
                        // called from the result listener, passes its setting check.
                        this.writeSetting(UserProperty.IsPushAllowed, "1")

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            if (ContextCompat.checkSelfPermission(
                                    this.context,
                                    "android.permission.POST_NOTIFICATIONS"
                                ) != PackageManager.PERMISSION_GRANTED
                            ) {
                                // The listener is set before the request is made, so the result
                                // can reach it. It advances the wizard whether or not permission
                                // was granted.
                                MainActivity.sharedActivity!!.permissionListener = object :
                                    MainActivity.ResultListener {
                                    override fun onPermissionResult(
                                        code: Int,
                                        result: Int,
                                        permission: String
                                    ) {
                                        if (result == PackageManager.PERMISSION_GRANTED) {
                                            requestPushPermission()
                                        }
                                        if (container.nextCommand != null) {
                                            container.nextCommand!!.execute(null, false)
                                        }
                                    }

                                    override fun onActivityResult(
                                        code: Int,
                                        result: Int,
                                        intent: Intent?
                                    ) {
                                    }

                                }
                                // The request runs on the shared activity, which must exist at
                                // this point, or the non-null assertion throws.
                                ActivityCompat.requestPermissions(
                                    MainActivity.sharedActivity!!,
                                    arrayOf<String>("android.permission.POST_NOTIFICATIONS"),
                                    0
                                )
                            } else {
                                // The permission is already granted, so the wizard moves on
                                // without a prompt.
                                if (container.nextCommand != null) {
                                    container.nextCommand!!.execute(null, false)
                                }
                            }
                        } else if (container.nextCommand != null) {
                            container.nextCommand!!.execute(null, false)
                        }

                    }
                }
            }
        }
        return success
    }

    /**
     * Only notification wizards get the allow command; other containers are left unchanged.
     */
    override fun initItem(value: Container, push: Boolean) {
        if (value is ContainerWizardNotifications) {
            value.allowCommand = Command(this, value)
        }
    }

    override fun releaseItem(container: Container, push: Boolean) {
        if (container is ContainerWizardNotifications) {
            if (container.allowCommand != null) {
                container.allowCommand!!.clear()
            }
        }
    }

    /**
     * An answered RequestPush is removed from the app's responses right away. Other collections are
     * ignored.
     */
    override fun onItemAdded(collection: ContainerList2<RequestBase>, item: RequestBase) {
        if (collection !== this.model.responses) {
            return
        } else {
            if (item is RequestPush) {
                collection.remove(item)
            }
        }
    }
}
