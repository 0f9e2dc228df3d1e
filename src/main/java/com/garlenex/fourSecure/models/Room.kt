/*
 * Serializable room record of id, name and mImg_url, each defaulting to an empty string.
 */
package com.garlenex.fourSecure.models

import java.io.Serializable

data class Room(
    var mId: String = "",
    var mName: String = "",
    var mImg_url: String = ""
) : Serializable
