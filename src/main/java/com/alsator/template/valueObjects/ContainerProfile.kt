/*
 * Extends a user with commands for profile image, cover, thumbnail, privacy and saving.
 */
package com.alsator.template.valueObjects

import app.command.Command

class ContainerProfile : ContainerUser() {

    var profileImage: Command? = null
    var cover: Command? = null
    var thumbnail: Command? = null
    var privacyCommand: Command? = null
    var saveCommand: Command? = null
}
