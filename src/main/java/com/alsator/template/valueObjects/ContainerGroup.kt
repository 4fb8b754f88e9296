package com.alsator.template.valueObjects

import app.container.Container

/** A group of containers; the parser's caller replaces it by its children. */
class ContainerGroup : Container()
