package com.garlenex.fourSecure.haTab.group

import com.garlenex.fourSecure.models.DataCenter

/**
 * The group type rows are fixed, so a groups update changes nothing on that screen.
 */
class GroupsUpdateListener : DataCenter.OnDataCenterUpdatedListener {
    override fun onDataUpdatedSuccessful() {}

    override fun onDataUpdatedSuccessfulForControl() {}

    override fun onDataUpdatedFailed() {}
}
