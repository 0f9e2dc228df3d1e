/*
 * Pairs a mutable integer area with a TextView in one data class.
 */
package com.garlenex.fourSecure

import android.widget.TextView

data class AreaTextview(var mArea:Int, var mTextview:TextView)
