/*
 * Builds, in code, a bottom bar of playback controls that is laid over an anchor view group and
 * drives a MediaPlayerControl. show attaches the view only once setAnchorView has given an anchor,
 * and the controls do nothing until setMediaPlayer has given a player. A main-thread handler runs
 * two tasks that share the mShowing and mDragging flags. One refreshes the seek bar and the times
 * about once a second while playing and visible. The other hides the controls after a timeout that
 * each interaction restarts. The seek bar works in thousandths of the duration.
 */
package com.garlenex.fourSecure.eventTab;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Locale;

/**
 * Playback controls laid over the video of the event detail: play/pause, a seek bar with the
 * position and duration, and the full-screen toggle. It drives a MediaPlayerControl and hides
 * itself after a few seconds.
 */
public class VideoControllerView extends FrameLayout {

    /**
     * The player the controls act on; EventDetailFragment implements it around its MediaPlayer.
     */
    public interface MediaPlayerControl {
        void start();

        void pause();

        int getDuration();

        int getCurrentPosition();

        void seekTo(int pos);

        boolean isPlaying();

        int getBufferPercentage();

        boolean canPause();

        boolean canSeekBackward();

        boolean canSeekForward();

        boolean isFullScreen();

        void toggleFullScreen();
    }

    /**
     * Milliseconds the controls stay visible after show() or an interaction.
     */
    private static final int DEFAULT_TIMEOUT = 3000;
    /**
     * Refresh period of the position display, in milliseconds.
     */
    private static final int PROGRESS_INTERVAL = 1000;

    private MediaPlayerControl mPlayer;
    private ViewGroup mAnchor;
    private boolean mShowing;
    private boolean mDragging;

    private final LinearLayout mBar;
    private final ImageButton mPauseButton;
    private final ImageButton mFullscreenButton;
    private final SeekBar mProgress;
    private final TextView mCurrentTime;
    private final TextView mEndTime;

    /**
     * Every callback runs on the main thread, where the views may be touched.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    private final Runnable mProgressRunnable = new Runnable() {
        @Override
        public void run() {
            int pos = setProgress();
            if (!mDragging && mShowing && mPlayer != null && mPlayer.isPlaying()) {
                // Re-posts itself only while visible, playing and not being dragged, timed to the
                // next whole second of playback: at position 2350 ms the delay is 650 ms.
                mHandler.postDelayed(this, PROGRESS_INTERVAL - (pos % PROGRESS_INTERVAL));
            }
        }
    };

    public VideoControllerView(Context context) {
        super(context);

        mBar = new LinearLayout(context);
        mBar.setOrientation(LinearLayout.HORIZONTAL);
        mBar.setGravity(Gravity.CENTER_VERTICAL);
        // Semi-transparent black behind the controls.
        mBar.setBackgroundColor(0xCC000000);

        mPauseButton = new ImageButton(context);
        mPauseButton.setBackgroundColor(Color.TRANSPARENT);
        mPauseButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                doPauseResume();
                // Each tap restarts the hide timeout.
                show(DEFAULT_TIMEOUT);
            }
        });

        mCurrentTime = new TextView(context);
        mCurrentTime.setTextColor(Color.WHITE);
        mEndTime = new TextView(context);
        mEndTime.setTextColor(Color.WHITE);

        mProgress = new SeekBar(context);
        // Progress is kept in thousandths of the duration, not in milliseconds.
        mProgress.setMax(1000);
        mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                // show(0) keeps the bar visible for the whole drag. The progress task that show
                // posts is removed right after.
                show(0);
                mDragging = true;
                mHandler.removeCallbacks(mProgressRunnable);
            }

            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Progress that setProgress sets itself is ignored here; only the user's drags
                // seek.
                if (mPlayer == null || !fromUser) {
                    return;
                }
                // Converts thousandths to milliseconds in long arithmetic: 250 of a 120000 ms
                // video is 30000 ms.
                long newPosition = ((long) mPlayer.getDuration() * progress) / 1000L;
                mPlayer.seekTo((int) newPosition);
                mCurrentTime.setText(stringForTime((int) newPosition));
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                // Clearing the flag first lets setProgress read the player again. show then
                // restarts the refresh task and the hide timeout.
                mDragging = false;
                setProgress();
                updatePausePlay();
                show(DEFAULT_TIMEOUT);
            }
        });

        mFullscreenButton = new ImageButton(context);
        mFullscreenButton.setBackgroundColor(Color.TRANSPARENT);
        mFullscreenButton.setImageResource(android.R.drawable.ic_menu_zoom);
        mFullscreenButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPlayer != null) {
                    mPlayer.toggleFullScreen();
                }
                show(DEFAULT_TIMEOUT);
            }
        });

        mBar.addView(mPauseButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mBar.addView(mCurrentTime, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mBar.addView(mProgress, new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        mBar.addView(mEndTime, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mBar.addView(mFullscreenButton, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        addView(mBar, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    public void setMediaPlayer(MediaPlayerControl player) {
        // The play/pause icon takes the new player's state at once.
        mPlayer = player;
        updatePausePlay();
    }

    /**
     * The controls are laid over the whole anchor, with the bar at its bottom edge.
     */
    public void setAnchorView(ViewGroup view) {
        mAnchor = view;
    }

    public void show() {
        show(DEFAULT_TIMEOUT);
    }

    /**
     * Shows the controls; a timeout of 0 keeps them until hide() is called.
     */
    public void show(int timeout) {
        // The view is added to the anchor only the first time. Later calls just make it visible
        // again.
        if (!mShowing && mAnchor != null) {
            if (getParent() == null) {
                mAnchor.addView(this, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            }
            setVisibility(View.VISIBLE);
            mShowing = true;
        }
        // The shown values are refreshed even when the controls are already visible.
        setProgress();
        updatePausePlay();
        updateFullScreen();

        // Removing before posting keeps a single refresh task pending.
        mHandler.removeCallbacks(mProgressRunnable);
        mHandler.post(mProgressRunnable);

        // Any pending hide is cancelled first, so each call restarts the countdown from its own
        // timeout.
        mHandler.removeCallbacks(mHideRunnable);
        if (timeout != 0) {
            mHandler.postDelayed(mHideRunnable, timeout);
        }
    }

    public boolean isShowing() {
        return mShowing;
    }

    public void hide() {
        if (mShowing) {
            // The view stays attached to the anchor and is only made GONE, so the next show just
            // makes it visible.
            setVisibility(View.GONE);
            mHandler.removeCallbacks(mProgressRunnable);
            mShowing = false;
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        mPauseButton.setEnabled(enabled);
        mFullscreenButton.setEnabled(enabled);
        // The seek bar is enabled only when the player can seek in some direction, or when there
        // is no player yet.
        mProgress.setEnabled(enabled && (mPlayer == null || mPlayer.canSeekBackward() || mPlayer.canSeekForward()));
        super.setEnabled(enabled);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops both tasks so the handler does not keep running them for a view that has left the
        // window.
        mHandler.removeCallbacks(mHideRunnable);
        mHandler.removeCallbacks(mProgressRunnable);
        super.onDetachedFromWindow();
    }

    private int setProgress() {
        // Returns 0 without touching the views while dragging, so the thumb and the time follow
        // the finger.
        if (mPlayer == null || mDragging) {
            return 0;
        }
        int position = mPlayer.getCurrentPosition();
        int duration = mPlayer.getDuration();
        // A duration of 0 or less leaves the thumb where it was and avoids a division by zero.
        if (duration > 0) {
            // Long arithmetic: position 30000 of a 120000 ms duration gives 250.
            mProgress.setProgress((int) (1000L * position / duration));
        }
        // The buffer percentage, 0..100, is scaled to the bar's 0..1000.
        mProgress.setSecondaryProgress(mPlayer.getBufferPercentage() * 10);
        mEndTime.setText(stringForTime(duration));
        mCurrentTime.setText(stringForTime(position));
        return position;
    }

    private void doPauseResume() {
        if (mPlayer == null) {
            return;
        }
        if (mPlayer.isPlaying()) {
            // A player that cannot pause keeps playing. The icon is still refreshed below.
            if (mPlayer.canPause()) {
                mPlayer.pause();
            }
        } else {
            mPlayer.start();
        }
        updatePausePlay();
    }

    private void updatePausePlay() {
        if (mPlayer == null) {
            return;
        }
        mPauseButton.setImageResource(mPlayer.isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
    }

    private void updateFullScreen() {
        if (mPlayer == null) {
            return;
        }
        mFullscreenButton.setSelected(mPlayer.isFullScreen());
    }

    /**
     * Formats milliseconds as two-digit minutes and seconds, and adds hours only when they are not
     * zero: 65000 gives "01:05" and 3725000 gives "1:02:05".
     */
    private static String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;
        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
