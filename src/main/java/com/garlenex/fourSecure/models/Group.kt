package com.garlenex.fourSecure.models

import java.io.Serializable

/**
 * Serializable so a Group can be passed whole where Java serialization is required; every field
 * defaults to an empty string.
 */
data class Group (
    /**
     * Unique ID.
     */
    var mId: String = "",
    /**
     * Group's name.
     */
    var mName: String = "",
    /**
     * Group's type.
     */
    var mType: String = ""

): Serializable {
}
