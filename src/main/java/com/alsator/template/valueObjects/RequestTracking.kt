package com.alsator.template.valueObjects

/** Usage events, sent as "RequestAction". */
class RequestTracking : RequestBase()
