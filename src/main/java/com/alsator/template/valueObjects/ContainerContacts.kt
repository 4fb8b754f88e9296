package com.alsator.template.valueObjects

/** The user's contacts. */
class ContainerContacts : ContainerList()
