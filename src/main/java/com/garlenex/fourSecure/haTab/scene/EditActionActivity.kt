/*
 * Hosts EditActionFragment for one SceneAction passed in through the intent. newIntent packs the
 * action and the apply-scene flag under the companion keys. createFragment unpacks them into the
 * fragment's fields, and onCreate titles the toolbar.
 */
package com.garlenex.fourSecure.haTab.scene

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.Toolbar

import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.models.SceneAction

/**
 * The activity for the edit action fragment.
 */

class EditActionActivity: SingleFragmentActivity() {

    override fun createFragment(): Fragment {
        // The cast requires the extra to be present and a SceneAction, which holds when the intent
        // comes from newIntent.
        val sceneAction = intent.getSerializableExtra(SCENE_ACTION_EXTRA) as SceneAction
        val editActionFragment = EditActionFragment.newInstance()
        editActionFragment.mSceneAction = sceneAction
        // The flag defaults to true when the extra is missing, matching newIntent's default.
        editActionFragment.mShowApplyScene = intent.getBooleanExtra(SHOW_APPLY_SCENE, true)
        return editActionFragment
    }

    override fun onCreate(savedInstanceState: Bundle?){
        super.onCreate(savedInstanceState)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(getString(R.string.v2_action))
        setSupportActionBar(toolbar)
        hideToolbarLogo(true)
    }

    companion object {

        val SCENE_ACTION_EXTRA = "sceneActionExtra"
        val SHOW_APPLY_SCENE = "showApplySceneExtra"

        /**
         * Use this to start the activity so the extras sit under the keys createFragment reads.
         * Leaving out showApplyScene gives true.
         */
        fun newIntent(packageContext: Context, action: SceneAction, showApplyScene : Boolean = true): Intent {
            val intent = Intent(packageContext, EditActionActivity::class.java)
            intent.putExtra(SCENE_ACTION_EXTRA, action)
            intent.putExtra(SHOW_APPLY_SCENE, showApplyScene)
            return intent
        }
    }
}
