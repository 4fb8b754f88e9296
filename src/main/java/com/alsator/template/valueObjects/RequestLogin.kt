package com.alsator.template.valueObjects

/** Login with Identifier and Password; answered by a ResponseUser. */
class RequestLogin : RequestBase()
