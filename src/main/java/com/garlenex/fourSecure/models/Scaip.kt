/*
 * Serializable Scaip record whose server ID and port, unlike its other fields, have no default and
 * must always be given.
 */
package com.garlenex.fourSecure.models

import java.io.Serializable

data class Scaip(var mNo: String = "",
                 var mPhoneNo: String = "",
                 var mEnabled: String = "",
                 var mServerId: String,
                 var mServerPort: String) : Serializable {
}
