/*
 * Looks up a row's text and image views by id once, when the holder is made, so the adapter can
 * reuse them for each bound row without repeated lookups. The root view itself is kept as the
 * clickable area.
 */
package com.garlenex.fourSecure.camTab;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlenex.fourSecure.R;

class IRCamListRowViewHolder extends RecyclerView.ViewHolder
{
    public final View mClickableView;
    public final TextView mEventDateTextView;
    public final TextView mEventTitleTextView;
    public final TextView mDeviceNameTextView;
    public final ImageView mEventIconImageView;
    public final ImageView mEventIconBackground;

    public IRCamListRowViewHolder(View view)
    {
        super(view);
        // The whole row root, not a child view, is stored as the clickable view.
        mClickableView = view;
        mEventDateTextView = (TextView)mClickableView.findViewById(R.id.event_time_text_view);
        mEventTitleTextView = (TextView)mClickableView.findViewById(R.id.event_description_text_view);
        mDeviceNameTextView = (TextView)mClickableView.findViewById(R.id.device_name_text_view);
        mEventIconImageView = (ImageView)mClickableView.findViewById(R.id.event_icon_image_view);
        mEventIconBackground = (ImageView)mClickableView.findViewById(R.id.event_icon_background);
    }
}
