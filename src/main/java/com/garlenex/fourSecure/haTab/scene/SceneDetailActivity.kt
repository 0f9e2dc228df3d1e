/*
 * Hosts a single SceneDetailFragment, either for one existing scene or for adding a new one.
 * Callers build the intent with newIntent, which stores the scene as a Serializable extra.
 * createFragment reads the scene back and hands it to the fragment, and onCreate picks the toolbar
 * title from it.
 */
package com.garlenex.fourSecure.haTab.scene

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.models.Scene

class SceneDetailActivity : SingleFragmentActivity() {
    companion object {
        val SCENE_DETAIL_EXTRA = "extraScene"

        fun newIntent(packageContext: Context, scene: Scene?): Intent {
            val intent = Intent(packageContext, SceneDetailActivity::class.java)
            intent.putExtra(SCENE_DETAIL_EXTRA, scene)
            return intent
        }
    }

    private var mScene: Scene? = null

    override fun createFragment(): Fragment {
        // as? yields null when the extra is missing or is not a Scene, and the toolbar code then
        // treats the screen as the add case.
        mScene = intent.getSerializableExtra(SCENE_DETAIL_EXTRA) as? Scene?
        return SceneDetailFragment.newInstance(mScene)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        if (toolbar != null) {
            // A null scene, as passed by SceneFragment's add button, gets the add title; any other
            // scene gets the details title.
            if (mScene == null) {
                toolbar.title = getString(R.string.v2_ha_scene_add)
            } else {
                toolbar.title = getString(R.string.v2_details)
            }
            setSupportActionBar(toolbar)
        }

        hideToolbarLogo(true)
    }
}
