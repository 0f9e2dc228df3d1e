/*
 * Mutable data record tying a tab's index, title, icon pair and CommandFragment together.
 */
package com.garlenex.fourSecure.mainfragment

import com.garlenex.fourSecure.command.CommandFragment

data class TabIndex(
    var title : Int,
    var index :Int,
    var icon:Int,
    var icon_on:Int,
    var fragment: CommandFragment)
