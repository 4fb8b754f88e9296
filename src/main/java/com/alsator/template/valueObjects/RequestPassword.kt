package com.alsator.template.valueObjects

/** Password reset for Mail. */
class RequestPassword : RequestBase()
