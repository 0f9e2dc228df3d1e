/*
 * Holds the views of one camera row, each looked up once by id from the inflated row layout, so
 * the adapter can change text, visibility and taps without searching again.
 */
package com.garlenex.fourSecure.camTab.vdpList;

import android.support.v7.widget.RecyclerView;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlenex.fourSecure.R;

public class IPCamDeviceListRowViewHolder extends RecyclerView.ViewHolder {

  /**
   * Passed to the device when the adapter creates a new P2P session for this row.
   */
  public SurfaceView mSurfaceView;
  public ImageView mCameraThumbnail;
  public TextView mDeviceNameTextView;
  public TextView mAreaTypeTextview;
  public TextView mConnectionStatusTextView;
    public ImageView mPlayButton;
  public ImageView mMJPGView;
  /**
   * Also serves as the adapter's connecting flag: while it is visible, play-button taps are
   * ignored.
   */
  public ImageView mLoadingView;

  public IPCamDeviceListRowViewHolder(View itemView) {
    super(itemView);
    mSurfaceView = (SurfaceView) itemView.findViewById(R.id.surface_view);
    mCameraThumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);

    mDeviceNameTextView = (TextView) itemView.findViewById(R.id.name_text_view);
    mConnectionStatusTextView = (TextView) itemView.findViewById(R.id.connection_status_text_view);
    mPlayButton = (ImageView) itemView.findViewById(R.id.play);
    mMJPGView = (ImageView) itemView.findViewById(R.id.mjpg_view);
    mLoadingView = (ImageView) itemView.findViewById(R.id.loadingAnimation);
    mAreaTypeTextview = (TextView) itemView.findViewById(R.id.area_type_text_view);
  }

}
