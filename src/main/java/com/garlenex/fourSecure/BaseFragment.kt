/*
 * A base fragment that logs resume and destroy under the app tag, and hands itself to the
 * application's ref watcher when its view is destroyed.
 */
package com.garlenex.fourSecure

import android.content.Context
import android.support.v4.app.Fragment
import com.garlenex.fourSecure.helpers.LogUtils

open class BaseFragment : Fragment() {

    public override fun onDestroyView() {
        super.onDestroyView()
        // The watcher may be null, so watch() is skipped when there is none.
        val watcher = MyApplication.getRefWatcher(requireActivity())
        watcher?.watch(this)
    }

    override fun onResume() {
        super.onResume()
        LogUtils.i("climax.4secure", "[" + this.javaClass.simpleName + "][onResume] ")

    }

    /**
     * This override is non-null, so it throws a NullPointerException if called while the fragment
     * has no context.
     */
    override fun getContext(): Context = super.getContext()!!


    override fun onDestroy() {
        super.onDestroy()
        LogUtils.w("climax.4secure", "[" + this.javaClass.simpleName + "][onDestroy] ")
    }

}
