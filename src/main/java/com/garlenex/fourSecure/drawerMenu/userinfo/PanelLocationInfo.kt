/*
 * Five editable address fields, Serializable so they can travel as an intent extra.
 */
package com.garlenex.fourSecure.drawerMenu.userinfo

import java.io.Serializable

data class PanelLocationInfo(
        var address: String,
        var address2: String,
        var city: String,
        var state: String,
        var zipCode: String
) : Serializable
