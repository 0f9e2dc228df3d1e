package com.garlenex.fourSecure.haTab.scene

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.models.WssSelect

class SceneSelectActivity : SingleFragmentActivity() {
    private lateinit var wssData: WssSelect

    override fun createFragment(): Fragment {
        return SceneSelectFragment.newInstance(this.wssData)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, which calls createFragment only when no fragment is restored;
        // the results below read it either way. The extra must be a non-null WssSelect. A missing
        // or wrong extra throws here, so newIntent must not be given null.
        this.wssData = (intent.getSerializableExtra(SCENE_DETAIL_EXTRA) as? WssSelect)!!
        super.onCreate(savedInstanceState)
    }

    /**
     * The result carries an empty sceneNO with RESULT_CANCELED, but "index" is still sent so the
     * caller knows which entry was left unchanged.
     */
    override fun onBackPressed() {
        val intent = Intent()
        intent.putExtra("sceneNO", "")
        intent.putExtra("index", this.wssData.mNo)
        setResult(Activity.RESULT_CANCELED, intent)
        finish()
    }

    /**
     * Returns the chosen scene number together with this entry's mNo as "index".
     */
    fun returnActivity(sceneNo: String) {
        val intent = Intent()
        intent.putExtra("sceneNO", sceneNo)
        intent.putExtra("index", this.wssData.mNo)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    companion object {
        val SCENE_DETAIL_EXTRA = "extraScene"

        fun newIntent(packageContext: Context, scene: WssSelect?): Intent {
            val intent = Intent(packageContext, SceneSelectActivity::class.java)
            intent.putExtra(SCENE_DETAIL_EXTRA, scene)
            return intent
        }
    }
}
