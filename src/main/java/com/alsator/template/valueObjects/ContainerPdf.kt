package com.alsator.template.valueObjects

import app.container.Container

/** A PDF document; the document is the container's file. */
class ContainerPdf : Container()
