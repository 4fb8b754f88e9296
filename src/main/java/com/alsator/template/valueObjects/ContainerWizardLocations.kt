package com.alsator.template.valueObjects

/** The locations step. */
class ContainerWizardLocations : ContainerWizardBase()
