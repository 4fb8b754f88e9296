/*
 * Lists recommendation tiles, each a link with optional primary and secondary TimeSpan actions.
 */
package com.alsator.template.valueObjects

import time.TimeSpan
import app.container.Container

class ContainerRecommendations : Container() {

    class Tile : ContainerLink() {

        var primaryAction: TimeSpan? = null
        var secondaryAction: TimeSpan? = null
    }

    var tiles: ArrayList<Tile> = arrayListOf()
}
