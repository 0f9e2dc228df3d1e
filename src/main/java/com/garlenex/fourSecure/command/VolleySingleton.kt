package com.garlenex.fourSecure.command

import android.content.Context

/**
 * Manages a single global [RequestQueue] for the application.
 *
 *
 * This is a Singleton class so it will have one instance and one Request Queue for the whole
 * application.
 */

class VolleySingleton private constructor(context: Context) : VolleyClient(context) {

    companion object {

        private var mInstance: VolleySingleton? = null

        /**
         * Synchronized so concurrent first calls build only one queue; later calls ignore their
         * context.
         */
        @Synchronized
        fun getInstance(context: Context): VolleySingleton {
            if (mInstance == null)
                mInstance = VolleySingleton(context)

            return mInstance!!
        }
    }

}
