/*
 * Shows one security event: its time, description and area/user text, plus either a video streamed
 * through a MediaPlayer onto a SurfaceView or a pageable set of images loaded with Picasso, and a
 * button that queues the current media into the public Downloads folder. setEvent must run before
 * the view is created, because onCreateView and every helper read mEvent with a non-null
 * assertion. Video playback starts when the surface is created and ends when it is destroyed; the
 * fragment itself is the player's listener and also serves as the VideoControllerView's
 * MediaPlayerControl. The mFullScreen flag links the controller's full-screen button to the layout
 * and orientation changes in setFullScreen. Creating the view also sends an EVENT_READ request for
 * the event; both its response and its error are ignored.
 */
package com.garlenex.fourSecure.eventTab

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.ActivityCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.util.Log
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.SingleFragmentActivity
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.Event
import com.squareup.picasso.Picasso

import org.json.JSONException
import org.json.JSONObject

class EventDetailFragment : PollingCommandFragment()
    , MediaPlayer.OnErrorListener
    , MediaPlayer.OnPreparedListener
    , MediaPlayer.OnBufferingUpdateListener
    , MediaPlayer.OnCompletionListener
    , VideoControllerView.MediaPlayerControl {

    // Event being displayed; supplied through setEvent and read with !! throughout, so it has to
    // be set before onCreateView.
    private var mEvent: Event? = null

    private var mImageView: ImageView? = null
    // Index into mEvent.mJpg_list of the image on screen; the next/prev buttons change it and the
    // download button uses it to choose which image to save.
    private var mCurrentBitmapIndex: Int = 0
    private var mViewGroup: ViewGroup? = null
    private var mSurfaceHolder: SurfaceHolder? = null
    private var mSurfaceView: SurfaceView? = null
    // Null whenever no player exists: before the surface is created, and after surfaceDestroyed,
    // onError or onDestroy release it. Every controller method checks for null first.
    private var mMediaPlayer: MediaPlayer? = null
    private var mVideoControllerView: VideoControllerView? = null
    // Last buffering percentage reported by onBufferingUpdate; reset to 0 whenever a new player is
    // created.
    private var mBufferPercentage: Int = 0
    // Set once onPrepared runs; start(), onPause and surface taps all wait for it, because calling
    // start or pause on an unprepared MediaPlayer is an illegal state.
    private var mPrepared: Boolean = false
    private var mLoadingView: ImageView? = null
    private var mDateTextView: TextView? = null
    private var mNameTextView: TextView? = null
    private var mAreaTextView: TextView? = null
    private var mCallButton: ImageView? = null
    private var mEmailButton: ImageView? = null
    private var mButtonNext: ImageView? = null
    private var mButtonPrev: ImageView? = null
    private var mMediaBlock: View? = null
    private var mDownloadButton: ImageButton? = null



    // Portrait
    private var mInfoPartLayout: RelativeLayout? = null
    private var mCallGroup: RelativeLayout? = null

    private var mSeparator: View? = null
    // True while the layout is in its normal portrait form, and false after setFullScreen has
    // switched to landscape. isFullScreen reports the opposite of this flag.
    private var mFullScreen = true // portrait half screen
    // Media block height in portrait, saved just before the block is stretched for landscape so it
    // can be restored on the way back.
    private var mMediaBlockHeight: Int = 0

    // Must be called after newInstance and before the fragment's view is created.
    fun setEvent(event: Event) {
        mEvent = event
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val appCompatActivity = activity as AppCompatActivity
        if (appCompatActivity.supportActionBar != null) {
            appCompatActivity.supportActionBar!!.setTitle(R.string.v2_hd_event)
        }

        // The layout resource comes from the flavor, so each view looked up below has to exist in
        // every flavor's layout; info_part and callgroup are cast as nullable and are the only
        // ones allowed to be absent.
        val rootView = inflater.inflate(FlavorFactory.getFlavorInstance().eventDetailFragmentLayoutResourceID(), container, false)

        mImageView = rootView.findViewById(R.id.image_view) as ImageView
        mCallButton = rootView.findViewById(R.id.call_image_view) as ImageView
        mEmailButton = rootView.findViewById(R.id.email_image_view) as ImageView
        mMediaBlock = rootView.findViewById(R.id.media_block) as View
        mSurfaceView = rootView.findViewById(R.id.surface_view) as SurfaceView
        mSurfaceHolder = mSurfaceView!!.holder
        mDateTextView = rootView.findViewById(R.id.date_text_view) as TextView
        mNameTextView = rootView.findViewById(R.id.name_text_view) as TextView
        mAreaTextView = rootView.findViewById(R.id.area_zone_text_view) as TextView
        mLoadingView = rootView.findViewById(R.id.loadingAnimation) as ImageView
        mButtonNext = rootView.findViewById(R.id.next_image) as ImageView
        mButtonPrev = rootView.findViewById(R.id.prev_image) as ImageView
        mViewGroup = rootView.findViewById(R.id.videoSurfaceContainer) as ViewGroup

        mInfoPartLayout = rootView.findViewById(R.id.info_part) as RelativeLayout?
        mCallGroup = rootView.findViewById(R.id.callgroup) as RelativeLayout?
        mSeparator = rootView.findViewById(R.id.separator) as View
        mDownloadButton = rootView.findViewById(R.id.downloadButton) as ImageButton

        initEventDetails()
        initButtons()

        // Video takes precedence: an event that has both video and images shows only the video,
        // and the download button saves the first video URL.
        if (mEvent!!.hasVideo()) {
            // The player's lifetime follows the surface: a new player is built when the surface
            // appears and released when it goes away. Backgrounding therefore tears down playback,
            // and the video restarts from the beginning when the view returns.
            mSurfaceHolder!!.addCallback(object: SurfaceHolder.Callback {
                override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
                    LogUtils.d("acme.homeapp", "surfaceCreated")

                    initMediaPlayerFromNull()
                }

                override fun surfaceChanged(surfaceHolder: SurfaceHolder, i: Int, i1: Int, i2: Int) {

                }

                override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
                    if (mMediaPlayer != null) {
                        LogUtils.d("acme.homeapp", "surfaceDestroyed; ")
                        // Resetting before release stops any prepare or playback still in
                        // progress; nulling the field makes the next surfaceCreated build a new
                        // player.
                        mMediaPlayer!!.reset()
                        mMediaPlayer!!.release()
                        mMediaPlayer = null
                    }
                }
            })

            mSurfaceView!!.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    // Taps before preparation are ignored because no controller exists until
                    // onPrepared creates one.
                    if (mPrepared) {
                        if (mVideoControllerView != null) {
                            if (mVideoControllerView!!.isShowing()) {
                                mVideoControllerView!!.hide()
                            } else {
                                mVideoControllerView!!.show()
                            }
                        }
                    }
                }
            })

            mDownloadButton!!.setVisibility(View.VISIBLE)
            mDownloadButton!!.setOnClickListener(object: View.OnClickListener {
                override fun onClick(view: View?) {
                    // If permission is missing, storagePermitted asks for it and returns false, so
                    // nothing downloads on this tap. The user must tap again once access is
                    // granted.
                    if(storagePermitted(appCompatActivity) && isExternalStorageWritable()) {
                        // The URL is passed twice: once as the source and once as the name source,
                        // so the saved file takes the URL's last path segment as its name.
                        downloadToSDCard(mEvent!!.mVideo_list!![0],mEvent!!.mVideo_list!![0])
                    }
                }
            })

        } else {
            if (mEvent!!.hasImage()) {
                mImageView!!.setVisibility(View.VISIBLE)
                // INVISIBLE rather than GONE keeps the surface's space in the layout.
                mSurfaceView!!.setVisibility(View.INVISIBLE)

                mCurrentBitmapIndex = 0
                // current was default bitmap
                fetchImage(mCurrentBitmapIndex)

                // Paging buttons are wired only when more than one image exists. Example with 3
                // images: the index starts at 0, next gives 1, and next again gives 2, which
                // equals size-1, so next is hidden; prev then gives 1 and shows next again.
                if (mEvent!!.mJpg_list!!.size > 1) {
                    mButtonNext!!.setVisibility(View.VISIBLE)

                    mButtonPrev!!.setOnClickListener(object: View.OnClickListener {
                        override fun onClick(view: View?) {
                            --mCurrentBitmapIndex
                            fetchImage(mCurrentBitmapIndex)

                            if (mCurrentBitmapIndex == 0) {
                                mButtonPrev!!.setVisibility(View.INVISIBLE)
                            }

                            mButtonNext!!.setVisibility(View.VISIBLE)
                        }
                    })

                    mButtonNext!!.setOnClickListener(object: View.OnClickListener {
                        override fun onClick(view: View?) {
                            ++mCurrentBitmapIndex
                            fetchImage(mCurrentBitmapIndex)

                            if (mCurrentBitmapIndex == mEvent!!.mJpg_list!!.size - 1) {
                                mButtonNext!!.setVisibility(View.INVISIBLE)
                            }

                            mButtonPrev!!.setVisibility(View.VISIBLE)
                        }
                    })
                }

                mDownloadButton!!.setVisibility(View.VISIBLE)
                mDownloadButton!!.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(view: View?) {
                        if(storagePermitted(appCompatActivity) && isExternalStorageWritable()) {
                            // Saves whichever image is currently shown, named from the last path
                            // segment of its URL.
                            downloadToSDCard(mEvent!!.mJpg_list!![mCurrentBitmapIndex],mEvent!!.mJpg_list!![mCurrentBitmapIndex])
                        }
                    }
                })

            } else {
                // An event with no media collapses the whole media block, and the download button
                // with it.
                mMediaBlock!!.setVisibility(View.GONE)
                mDownloadButton!!.setVisibility(View.GONE)
            }
        }

        // Sent on every view creation, so recreating the view (for example after an orientation
        // change) sends the request again.
        doEventRead()
        return rootView
    }

    // Returns true only when both read and write external-storage permissions are granted.
    // Otherwise it fires a runtime permission request with request code 0 and returns false
    // straight away, without waiting for the user's answer.
    private fun storagePermitted(activity: Activity): Boolean {

        // Check read and write permission for saving to external storage
        val read_permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)
        val write_permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        if (read_permission != PackageManager.PERMISSION_GRANTED || write_permission != PackageManager.PERMISSION_GRANTED) {
            val permissions = Array(2) {""}
            permissions[0] = Manifest.permission.READ_EXTERNAL_STORAGE
            permissions[1] = Manifest.permission.WRITE_EXTERNAL_STORAGE

            val PERMISSION_ALL = 0
            ActivityCompat.requestPermissions(
                    activity,
                    permissions,
                    PERMISSION_ALL
            )
            return false;
        }
        return true;
    }

    private fun isExternalStorageWritable(): Boolean {
        val state = Environment.getExternalStorageState()
        // Only MEDIA_MOUNTED counts as writable; states such as read-only mounted or removed
        // return false.
        return if (Environment.MEDIA_MOUNTED == state) {
            true
        } else false
    }

    // Queues a system DownloadManager job. The file name is the text after the last '/' in
    // targetName, so a URL ending in /clips/img_2.jpg saves as img_2.jpg; a name with no '/' gives
    // lastIndexOf -1, plus 1 is 0, and the whole string is used.
    private fun downloadToSDCard(urlTxt: String, targetName: String) {
        try {
            val downloadManager =
                requireActivity()!!.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager

            val uri: Uri = Uri.parse(urlTxt)
            val request = DownloadManager.Request(uri)
            val name: String = targetName.substring(targetName.lastIndexOf('/') + 1)
            request.setTitle(name)
            // The notification description is the date text and the name text joined with no
            // separator.
            request.setDescription(mDateTextView!!.text.toString()+mNameTextView!!.text.toString())
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            request.setDestinationInExternalPublicDir(
                Environment.DIRECTORY_DOWNLOADS,
                name
            )
            // Creates the public Downloads directory in case it is missing; the result of mkdir is
            // not checked.
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdir()
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI or DownloadManager.Request.NETWORK_MOBILE)
            request.setAllowedOverRoaming(false)
            request.allowScanningByMediaScanner()
            request.setVisibleInDownloadsUi(true)

            // enqueue returns at once. Failures during the download itself show up only in the
            // system notification, never in the catch block below.
            downloadManager.enqueue(request)
        } catch (e: Exception) {
            // Show Dialog
            val builder: AlertDialog.Builder = AlertDialog.Builder(context)
            builder.setMessage(R.string.v2_mg_download_failed)
            builder.setPositiveButton(R.string.v2_ok, { dialogInterface, i ->

            })
            builder.setOnCancelListener({

            })
            val dialog: AlertDialog = builder.create()
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(true)
            mDialogs!!.add(dialog)
            dialog.show()
            e.printStackTrace()
        }
    }


    // The third text line depends on the area translation. When it is non-empty and the flavor
    // enables area types, the text reads "area / user", for example "Garage / User 2". Otherwise
    // it shows only the user translation.
    private fun initEventDetails() {
        mDateTextView!!.setText(mEvent!!.mTime)
        mNameTextView!!.setText(mEvent!!.mCidTrans)

        val areaUserText: String?

        if (mEvent!!.mAreaTrans != "") {
            val flavorInstance = FlavorFactory.getFlavorInstance()
            val showAreaType: Boolean = flavorInstance.isShowAreaType()

            when(showAreaType) {
                true -> areaUserText = mEvent!!.mAreaTrans + " / " + mEvent!!.mUserTrans
                false -> areaUserText = mEvent!!.mUserTrans
            }
        } else {
            areaUserText = mEvent!!.mUserTrans
        }

        mAreaTextView!!.setText(areaUserText)
    }

    // Runs on every surfaceCreated. A new player, with this fragment as all of its listeners, is
    // built only when none exists, and only then does the loading spinner start. The surface is
    // bound on every call.
    private fun initMediaPlayerFromNull() {
        LogUtils.d("acme.homeapp", "initMediaPlayerFromNull(); ")
        mImageView!!.setVisibility(View.INVISIBLE)

        if (mMediaPlayer == null) {
            mMediaPlayer = MediaPlayer()
            mMediaPlayer!!.setOnErrorListener(this)
            mMediaPlayer!!.setOnPreparedListener(this)
            mMediaPlayer!!.setOnBufferingUpdateListener(this)
            mMediaPlayer!!.setOnCompletionListener(this)
            mMediaPlayer!!.setScreenOnWhilePlaying(true)
            mBufferPercentage = 0

            mPrepared = false

            mLoadingView!!.setVisibility(View.VISIBLE)
            mLoadingView!!.startAnimation(UIHelper.getRotateAnimation())
        }

        // The surface must be attached before prepareAsync so that decoded frames have somewhere
        // to render.
        mMediaPlayer!!.setSurface(mSurfaceHolder!!.surface)

        // A failed setDataSource is logged and preparation is skipped.
        try {
            mMediaPlayer!!.setDataSource(mEvent!!.mVideo_list!![0])
        } catch (e:Exception) {
            Helper.logExecptionStackTrace(e)
            // If the data source fails, preparation is skipped; the player stays allocated and the
            // loading spinner keeps running.
            return
        }

        // Asynchronous preparation keeps the UI thread free; playback begins only in onPrepared.
        mMediaPlayer!!.prepareAsync()
        mMediaPlayer!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
    }

    // Starts playback, stops the spinner and builds a new controller anchored to the video
    // container. Each preparation creates its own controller, which is shown at once.
    override fun onPrepared(mediaPlayer: MediaPlayer) {
        LogUtils.d("acme.homeapp", "onPrepared mMediaPlayer.start(); ")

        try {
            mPrepared = true
            mMediaPlayer!!.start()

            // Hide the loading view
            mLoadingView!!.setVisibility(View.INVISIBLE)
            UIHelper.stopAnimation(mLoadingView!!)

            // The controller gets its playback state back through this fragment's
            // MediaPlayerControl methods below, which forward to mMediaPlayer.
            mVideoControllerView = VideoControllerView(context)
            mVideoControllerView!!.setMediaPlayer(this)
            mVideoControllerView!!.setAnchorView(mViewGroup!!)
            mVideoControllerView!!.show()
            mVideoControllerView!!.setEnabled(true)
        } catch (e: Exception) {
            Helper.logExecptionStackTrace(e)
        }
    }

    // Logs the framework's name for the what and extra codes, then releases the player. Returning
    // true marks the error as handled, so the MediaPlayer does not go on to call onCompletion.
    override fun onError(mediaPlayer: MediaPlayer, what: Int, extra: Int): Boolean {
        when (what) {
            MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK ->
                LogUtils.e("Streaming Media", "MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK")
            MediaPlayer.MEDIA_ERROR_SERVER_DIED ->
                LogUtils.e("Streaming Media", "MEDIA_ERROR_SERVER_DIED")
            MediaPlayer.MEDIA_ERROR_UNKNOWN ->
                LogUtils.e("Streaming Media", "MEDIA_ERROR_UNKNOWN")
        }

        when (what) {
            MediaPlayer.MEDIA_ERROR_IO -> LogUtils.e("Streaming Media", "MEDIA_ERROR_IO")
            MediaPlayer.MEDIA_ERROR_MALFORMED -> LogUtils.e("Streaming Media", "MEDIA_ERROR_MALFORMED")
            MediaPlayer.MEDIA_ERROR_TIMED_OUT -> LogUtils.e("Streaming Media", "MEDIA_ERROR_TIMED_OUT")
            MediaPlayer.MEDIA_ERROR_UNSUPPORTED -> LogUtils.e("Streaming Media", "MEDIA_ERROR_UNSUPPORTED")
        }

        when (extra) {
            MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING -> LogUtils.e("Streaming Media", "MEDIA_INFO_BAD_INTERLEAVING")
            MediaPlayer.MEDIA_INFO_METADATA_UPDATE -> LogUtils.e("Streaming Media", "MEDIA_INFO_METADATA_UPDATE")
            MediaPlayer.MEDIA_INFO_NOT_SEEKABLE -> LogUtils.e("Streaming Media", "MEDIA_INFO_NOT_SEEKABLE")
            MediaPlayer.MEDIA_INFO_UNKNOWN -> LogUtils.e("Streaming Media", "MEDIA_INFO_UNKNOWN")
            MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING -> LogUtils.e("Streaming Media", "MEDIA_INFO_VIDEO_TRACK_LAGGING")
            MediaPlayer.MEDIA_INFO_BUFFERING_START -> LogUtils.e("Streaming Media", "MEDIA_INFO_METADATA_UPDATE")
            MediaPlayer.MEDIA_INFO_BUFFERING_END -> LogUtils.e("Streaming Media", "MEDIA_INFO_BUFFERING_END")
            MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START -> LogUtils.e("Streaming Media", "MEDIA_INFO_VIDEO_RENDERING_START")
        }

        LogUtils.e("acme.homeapp", "Media Player onError, what = " + what + ", extra = " + extra)

        mMediaPlayer!!.release()
        // With the field null, the controller's queries return 0 or false and its start and seek
        // calls do nothing, until a new surface brings a new player.
        mMediaPlayer = null

        return true
    }

    override fun onPause() {
        super.onPause()

        // Only pauses; this method never resumes playback. Playback continues only through the
        // controller's start().
        if (mMediaPlayer != null && mPrepared) {
            if (mMediaPlayer!!.isPlaying()) {
                LogUtils.d("acme.homeapp", "onPause mMediaPlayer.pause(); ")
                mMediaPlayer!!.pause()
            }
        }
    }

    // Releases a player that surfaceDestroyed has not already released, and stops the spinner in
    // case preparation never finished.
    override fun onDestroy() {
        super.onDestroy()

        if (mMediaPlayer != null) {
            LogUtils.d("acme.homeapp", "onStop mMediaPlayer.stop() & release(); ")
            mMediaPlayer!!.stop()
            mMediaPlayer!!.release()
            mMediaPlayer = null
            mLoadingView!!.setVisibility(View.INVISIBLE)
            UIHelper.stopAnimation(mLoadingView!!)
        }

    }

    private fun fetchImage(index: Int) {
        // Guards only the upper bound. The paging handlers hide the prev button at index 0, which
        // keeps the index from going negative.
        if (index >= mEvent!!.mJpg_list!!.size) {
            return
        }

        Picasso.with(context)
                .load(mEvent!!.mJpg_list!![index])
                .into(mImageView!!)

    }

    // Builds the email subject. A "media" event maps to the request-image, request-video or
    // unknown string depending on its content. Any other event type is looked up as a string
    // resource named "v2_cid_" plus the type, for example "v2_cid_alarm", and falls back to ""
    // when no such resource exists.
    private fun mapCIDCodeToEventDescription(event: Event): String {

        if ("media" == event.mEventType) {
            if (event.hasImage()) {
                event.getImageCount()
                return UIHelper.getResString(R.string.v2_et_request_image) // request picture
            } else if (event.hasVideo()) {
                return UIHelper.getResString(R.string.v2_et_request_video)
            } else {
                return UIHelper.getResString(R.string.v2_unknown)
            }
        } else {
            val resourceName = "v2_cid_" + event.mEventType
            val description: String? = UIHelper.getStringResourceByName(resourceName)

            return description ?: ""
        }
    }

    private fun initButtons() {

        mCallButton!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                // ACTION_DIAL only opens the dialer with the service number filled in, so no call
                // permission is needed.
                val callIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.service_number)))
                startActivity(callIntent)
            }
        })

        mEmailButton!!.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                val subject = mapCIDCodeToEventDescription(mEvent!!)
                val time = mEvent!!.mTime
                val intent = Intent(Intent.ACTION_SEND)
                // The message/rfc822 type narrows the chooser to email-capable apps. The subject
                // is the event description and the body is the event time.
                intent.setType("message/rfc822")
                intent.putExtra(Intent.EXTRA_SUBJECT, subject)
                intent.putExtra(Intent.EXTRA_TEXT, time)

                val chooserTitle = "Email:"
                startActivity(Intent.createChooser(intent, chooserTitle))
            }
        })
    }

    override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) {
        LogUtils.d("acme.homeapp", "onBufferingUpdate $percent")
        mBufferPercentage = percent
    }

    override fun onCompletion(mp: MediaPlayer) {
        LogUtils.d("acme.homeapp", "onCompletion $mp")
    }

    // Called by the controller. It does nothing until the player exists and has been prepared.
    override fun start() {
        if (mMediaPlayer != null) {
            if (mPrepared) {
                LogUtils.d("acme.homeapp", "start")
                mMediaPlayer!!.start()
            }
        }
    }

    override fun pause() {
        if (mMediaPlayer != null) {
            if (mMediaPlayer!!.isPlaying()) {
                LogUtils.d("acme.homeapp", "pause")
                mMediaPlayer!!.pause()
            }
        }
    }

    // Returns 0 while no player exists, so the controller can lay out its progress bar before
    // playback starts.
    override fun getDuration(): Int {
        if (mMediaPlayer != null) {
            LogUtils.d("acme.homeapp", "getDuration = " + mMediaPlayer!!.getDuration())
            return mMediaPlayer!!.getDuration()
        } else {
            return 0
        }
    }

    override fun getCurrentPosition(): Int {
        if (mMediaPlayer != null) {
            LogUtils.d("acme.homeapp", "getCurrentPosition = " + mMediaPlayer!!.getCurrentPosition())
            return mMediaPlayer!!.getCurrentPosition()
        } else {
            return 0
        }
    }

    override fun seekTo(pos: Int) {
        if (mMediaPlayer != null) {
            LogUtils.d("acme.homeapp", "seekTo $pos")
            mMediaPlayer!!.seekTo(pos)
        }
    }

    override fun isPlaying(): Boolean {
        if (mMediaPlayer != null) {
            LogUtils.d("acme.homeapp", "isPlaying = " + mMediaPlayer!!.isPlaying())
            return mMediaPlayer!!.isPlaying()
        } else {
            return false
        }
    }

    // Returns the value last stored by onBufferingUpdate; it is never read from the player
    // directly.
    override fun getBufferPercentage(): Int {
        LogUtils.d("acme.homeapp", "getBufferPercentage = " + mBufferPercentage)
        return mBufferPercentage
    }

    override fun canPause(): Boolean {
        return true
    }

    override fun canSeekBackward(): Boolean {
        return true
    }

    override fun canSeekForward(): Boolean {
        return true
    }

    // Reports the inverse of mFullScreen: false while in the normal portrait layout and true while
    // in landscape. The log text names the icon the controller is expected to show.
    override fun isFullScreen(): Boolean {
        if (mFullScreen) {
            Log.w("FullScreen", "--set icon full screen--")
            return false
        } else {
            Log.w("FullScreen", "--set icon small full screen--")
            return true
        }
    }

    // Acts as a toggle because setFullScreen branches on mFullScreen itself. Example: starting in
    // portrait, mFullScreen is true, so the landscape branch runs and the flag becomes false; the
    // next click takes the portrait branch and sets it back to true.
    override fun toggleFullScreen() {
        Log.w("FullScreen", "-----------------click toggleFullScreen-----------")
        setFullScreen(isFullScreen())
    }

    // The landscape branch locks the orientation, hides the system bar, the toolbar, the info and
    // call sections and the image, and stretches the media block to full width. The portrait
    // branch reverses each of these steps.
    private fun setFullScreen(fullScreen: Boolean) {
        if (mFullScreen) {
            Log.w("FullScreen", "-----------Set full screen SCREEN_ORIENTATION_LANDSCAPE------------")
            requireActivity()!!.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)

            val decorView: View = requireActivity()!!.getWindow().getDecorView()
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN)

            val singleFragmentActivity: SingleFragmentActivity = activity as SingleFragmentActivity
            singleFragmentActivity.hideToolbar(true)

            mInfoPartLayout?.setVisibility(View.GONE)
            mCallGroup?.setVisibility(View.GONE)
            mSeparator!!.setVisibility(View.GONE)

            mImageView!!.setVisibility(View.GONE)

            val displayMetrics: DisplayMetrics = resources.displayMetrics

            val width: Int = RelativeLayout.LayoutParams.MATCH_PARENT
            // In landscape the height is the shorter side of the display: a 1080x1920 display
            // gives 1080 pixels, whichever way the metrics were reported at the moment of the
            // call.
            val height: Int = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels)

            val mediaBlockLayoutParams: RelativeLayout.LayoutParams = mMediaBlock!!.layoutParams as RelativeLayout.LayoutParams
            val viewGroupLayoutParams: RelativeLayout.LayoutParams = mViewGroup!!.layoutParams as RelativeLayout.LayoutParams

            // Saved before being overwritten so the portrait branch can restore it.
            mMediaBlockHeight = mediaBlockLayoutParams.height

            mediaBlockLayoutParams.width = width
            mediaBlockLayoutParams.height = height

            mediaBlockLayoutParams.setMargins(0,0,0,0)
            viewGroupLayoutParams.setMargins(0,0,0,0)

            mFullScreen = false
        } else {
            Log.w("FullScreen", "-----------Set small screen SCREEN_ORIENTATION_PORTRAIT------------")
            requireActivity()!!.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)

            val singleFragmentActivity: SingleFragmentActivity = activity as SingleFragmentActivity
            singleFragmentActivity.hideToolbar(false)

            mInfoPartLayout?.setVisibility(View.VISIBLE)
            mCallGroup?.setVisibility(View.VISIBLE)
            mSeparator!!.setVisibility(View.VISIBLE)
            mImageView!!.setVisibility(View.VISIBLE)

            val mediaBlockLayoutParams: RelativeLayout.LayoutParams = mMediaBlock!!.layoutParams as RelativeLayout.LayoutParams
            val viewGroupLayoutParams: RelativeLayout.LayoutParams = mViewGroup!!.layoutParams as RelativeLayout.LayoutParams

            mediaBlockLayoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT
            mediaBlockLayoutParams.height = mMediaBlockHeight

            // Restores the portrait margins: 15dp on each side of the video container and 13dp
            // above the media block.
            viewGroupLayoutParams.setMargins(dpToPx(15), 0, dpToPx(15), 0)
            mediaBlockLayoutParams.setMargins(0, dpToPx(13), 0, 0)

            mFullScreen = true
        }
    }

    // Utilities
    private class EventReadResponseListener(outerclass: CommandFragment, showProgressDialog: Boolean) : VolleyResponseListener(outerclass, showProgressDialog) {
        /**
         * A successful EVENT_READ is only logged; the response body is not used.
         */
        override fun onResponseExecute(responseJsonObject: JSONObject, referencedFragment: CommandFragment) {
            LogUtils.d("acme.homeapp", "[eventDetailFragment][doEventRead] success: ")
        }
    }

    private class EventReadErrorListener(outerclass: CommandFragment, showProgressDialog: Boolean)
        : VolleyErrorListener(outerclass, showProgressDialog, HomePortalCommands.EVENT_READ) {
        /**
         * Errors are passed to the base listener and not handled further here.
         */
        override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment){
        }
    }

    // Builds {"type": "capture", "id": capture ID} for captured events, or {"type": "report",
    // "id": report ID} otherwise, then sends it with the global token and no progress dialog. If a
    // JSON put fails, the partly filled object is still sent.
    private fun doEventRead() {
        val requestJsonObject = JSONObject()
        var idTag: String
        var id: String?

        try {
            if (mEvent!!.mIsCaptureID) {
                idTag = "capture"
                id = mEvent!!.mCaptureID
            } else {
                idTag = "report"
                id = mEvent!!.mID
            }

            requestJsonObject.put("type", idTag)
            requestJsonObject.put("id", id)

        } catch (e: JSONException) {
            Helper.logExecptionStackTrace(e)
        }

        sendRESTCommand(HomePortalCommands.EVENT_READ, GlobalInfo.sToken, requestJsonObject, EventReadResponseListener(this, showProgressDialog = false), EventReadErrorListener(this, false), false, null)
    }

    fun dpToPx(dp: Int): Int {
        val r: Resources = context!!.getResources()
        // Converts using the horizontal physical dpi divided by the default density of 160.
        // Example: with xdpi 320, 15dp becomes round(15 * 2.0) = 30 pixels.
        return Math.round(dp * (r.getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT))
    }

    companion object {
        /**
         * Returns a fragment with no event; setEvent must be called on it before it is shown.
         */
        fun newInstance(): EventDetailFragment {
            return EventDetailFragment()
        }
    }
}
