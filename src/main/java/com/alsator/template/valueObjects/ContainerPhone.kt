package com.alsator.template.valueObjects

import app.container.Container

/** A phone number to dial, held in the "PhoneNumber" attribute. */
class ContainerPhone : Container()
