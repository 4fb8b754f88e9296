package com.alsator.template.valueObjects

/** Registers the device's push token. */
class RequestPush : RequestBase()
