package com.alsator.template.valueObjects

import app.container.Container

/** The root of data.xml; its children are the languages. */
class ContainerRoot : Container()
