/*
 * Maps a setup item's numeric type to its button drawable for the Wi-Fi setup screen.
 */
package com.garlenex.fourSecure.models

import com.garlenex.fourSecure.R

class wifi_setup_item {

    var NType: Int = 0

    val image: Int
        get() {
            var resultImage = R.drawable.btn_newuser_h

            // Types 0 to 4 each pick their own drawable; any other value keeps the type 0 image.
            when (NType) {
                0 -> resultImage = R.drawable.btn_newuser_h
                1 -> resultImage = R.drawable.btn_newuser_z_1
                2 -> resultImage = R.drawable.btn_newuser_vdp
                3 -> resultImage = R.drawable.btn_newuser_r_1
                4 -> resultImage = R.drawable.btn_newuser_r_3
            }

            return resultImage
        }
}
