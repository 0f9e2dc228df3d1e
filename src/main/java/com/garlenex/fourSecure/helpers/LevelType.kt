/*
 * Enumerates the three user levels: Manager, Normal and ManagerFromOther.
 */
package com.garlenex.fourSecure.helpers

enum class LevelType {
    Manager, Normal, ManagerFromOther
}
