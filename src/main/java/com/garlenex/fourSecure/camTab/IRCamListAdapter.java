/*
 * Supplies RecyclerView rows for a list of Device objects, inflating one ircam_list_row per row
 * through IRCamListRowViewHolder with the owning fragment's context.
 */
package com.garlenex.fourSecure.camTab;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.models.Device;

import java.util.ArrayList;

public class IRCamListAdapter extends RecyclerView.Adapter<IRCamListRowViewHolder>
{
    private ArrayList<Device> mDevices;
    private CommandFragment mCommandFragment;

    public IRCamListAdapter(ArrayList<Device> devices, CommandFragment commandFragment)
    {
        this.mDevices = devices;
        this.mCommandFragment = commandFragment;
    }

    /**
     * Swaps in a new list reference; item count and position lookups use it from then on.
     */
    public void setDevices(ArrayList<Device> devices)
    {
        this.mDevices = devices;
    }

    @Override
    public IRCamListRowViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        LayoutInflater layoutInflater = LayoutInflater.from(mCommandFragment.getContext());
        // attachToRoot is false because RecyclerView itself adds the row view to the parent.
        View view = layoutInflater.inflate(R.layout.ircam_list_row, parent, false);
        return new IRCamListRowViewHolder(view);
    }

    @Override
    public void onBindViewHolder(IRCamListRowViewHolder holder, int position)
    {
        Device device = this.mDevices.get(position);
    }

    @Override
    public int getItemCount()
    {
        // Row count follows the current list, so an empty list shows no rows.
        return mDevices.size();
    }
}
