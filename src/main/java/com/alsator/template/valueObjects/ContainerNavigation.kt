package com.alsator.template.valueObjects

import app.container.Container

/** The tab bar of a language; its children become the tabs. */
class ContainerNavigation : Container()
