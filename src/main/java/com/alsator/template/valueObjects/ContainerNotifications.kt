package com.alsator.template.valueObjects

import app.container.Container

/** The notifications element of the content ("Notifications" tag). */
class ContainerNotifications : Container()
