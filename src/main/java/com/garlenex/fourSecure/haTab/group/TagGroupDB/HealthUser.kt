/*
 * Holds one users-table row; omitting user_id sets it to "0".
 */
package com.garlenex.fourSecure.haTab.group.TagGroupDB

data class HealthUser(var panelMac: String,var area: String,var zone: String,var user_id:String)
{
    constructor(panelMac: String, area: String, zone: String):this(panelMac,area,zone,"0")
}
