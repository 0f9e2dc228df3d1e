/*
 * Holds one announcement as a Serializable record so it can travel in an intent extra; only
 * hasRead can change after creation.
 */
package com.garlenex.fourSecure.announcementTab

import java.io.Serializable

data class Announcement(
        val id: String,
        val dataTime: String,
        val title: String,
        val content: String,
        val mediaUrls: List<String>,
        var hasRead: Boolean = false) : Serializable
