/*
 * Serializable scene record in which every string field defaults to empty, and data-class equality
 * compares all six fields.
 */
package com.garlenex.fourSecure.models

import java.io.Serializable

data class Scene(var mId: String = "",
                 var mName: String = "",
                 var mNo: String = "",
                 var mType: String = "",
                 var mAction: String = "",
                 var mCondition: String = "") : Serializable {
}
