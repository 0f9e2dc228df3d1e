/*
 * Shows one room's devices in a list that is refreshed from the device store by polling, and lets
 * the user replace the room's header picture with a camera shot or a gallery image, which is
 * scaled and uploaded. On the camera path, createImageFile makes a temp file and records it in
 * mCurrentPhotoPath, and dispatchTakePictureIntent hands the camera a FileProvider URI for it.
 * onActivityResult then decodes that file, or reads the gallery image through the content
 * resolver. Either bitmap goes through scaleBitmap and uploadImage, which shows the command-sent
 * dialog until one of the weakly held listeners clears it. The temp file is deleted after each
 * result, and onDestroy removes every plain file left in the app's external pictures directory.
 */
package com.garlenex.fourSecure.haTab.room

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION
import android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import com.android.volley.NetworkResponse
import com.android.volley.Response
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.DataPart
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.PollingCommandFragment
import com.garlenex.fourSecure.command.VolleyClient
import com.garlenex.fourSecure.command.VolleyMultipartRequest
import com.garlenex.fourSecure.command.VolleySingleton
import com.garlenex.fourSecure.haTab.device.DeviceListAdapter
import com.garlenex.fourSecure.helpers.AppType
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import com.garlenex.fourSecure.models.DataCenter
import com.garlenex.fourSecure.models.DevicesCenter
import com.garlenex.fourSecure.models.Room
import com.garlenex.fourSecure.models.RoomsCenter
import com.squareup.picasso.Picasso

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap

import kotlin.text.Charsets

/**
 * Polling comes from PollingCommandFragment: the inherited mDevicesCenterListener is set in
 * onCreateView and reused by onResume to request updates.
 */
class RoomDetailFragment : PollingCommandFragment() {
    private lateinit var mRoom: Room
    private lateinit var mRecyclerView: RecyclerView
    private var mAdapter: DeviceListAdapter? = null
    private lateinit var mAddDeviceImageView: View
    private lateinit var mDeleteDeviceImageView: View
    private lateinit var mCameraImageView: ImageView
    private lateinit var mHeaderImageView: ImageView
    private lateinit var mRoomNameTV: TextView
    /**
     * Request code for the gallery chooser, matched in onActivityResult.
     */
    val GALLERY_PICTURE = 1
    /**
     * Request code for the camera capture; it is compared with the result's request code in
     * onActivityResult, and outside this class it can be read but not changed.
     */
    var CAMERA_REQUEST = 0
        private set
    /**
     * Path of the pending camera temp file, set by createImageFile; deleteTempPhotoFile acts only
     * while it is non-empty and clears it afterwards.
     */
    private var mCurrentPhotoPath = ""
    private lateinit var mListEmptyView: View
    private var mFileProviderCameraImageURI: Uri? = null // camera output URI from the FileProvider

    companion object {
        private const val ARG_ROOM = "room"

        /**
         * The room goes into the arguments, which the system keeps when it builds the fragment
         * again; onCreateView reads it into mRoom.
         */
        fun newInstance(room: Room): RoomDetailFragment {
            val f = RoomDetailFragment()
            f.arguments = Bundle().apply { putSerializable(ARG_ROOM, room) }
            return f
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The room must be read first, because every later step uses mRoom; the `!!` means the
        // fragment must be built through newInstance.
        mRoom = arguments!!.getSerializable(ARG_ROOM) as Room
        val view = inflater.inflate(R.layout.fragment_room_detail, container, false)
        mListEmptyView = view.findViewById(R.id.list_empty)
        mAddDeviceImageView = view.findViewById(R.id.add_image_view)
        mAddDeviceImageView.setOnClickListener { addDevice() }
        mDeleteDeviceImageView = view.findViewById(R.id.delete_image_view)
        mDeleteDeviceImageView.setOnClickListener { deleteDevice() }
        mCameraImageView = view.findViewById(R.id.camera_image_view)
        setupCameraButton()
        mHeaderImageView = view.findViewById(R.id.room_image_view)
        mRoomNameTV = view.findViewById(R.id.room_name_text_view)
        mRoomNameTV.text = mRoom.mName
        // A drawable already cached under the room's image URL is shown at once; Picasso then
        // loads the same URL below.
        if (RoomsCenter.getInstace().drawableMemoryCache.containsKey(mRoom.mImg_url)) {
            mHeaderImageView.setImageDrawable(RoomsCenter.getInstace().drawableMemoryCache[mRoom.mImg_url])
        }

        // Starts with no pending photo, so deleteTempPhotoFile does nothing until createImageFile
        // records a path.
        mCurrentPhotoPath = ""

        // On each successful update, this re-reads the room's devices, toggles the empty view and
        // refreshes the adapter.
        mDevicesCenterListener = object : DataCenter.OnDataCenterUpdatedListener {
            override fun onDataUpdatedSuccessful() {
                checkEmptyList()
                var devices = DevicesCenter.getInstace().getDevicesByRoomID(mRoom.mId)
                mAdapter!!.setDevices(devices)
                mAdapter!!.notifyDataSetChanged()
                if (devices.size > 0) {
                    // The room name is taken from the first device's roomName, or becomes empty if
                    // that is null; with no devices the old name stays.
                    mRoom.mName = devices[0].roomName ?: ""
                    mRoomNameTV.text = mRoom.mName
                }
            }

            override fun onDataUpdatedFailed() {

            }

            override fun onDataUpdatedSuccessfulForControl() {

            }
        }

        startPollingDevicesCenterPeriodically(null)

        var devices = DevicesCenter.getInstace().getDevicesByRoomID(mRoom.mId)

        // Set up the RecyclerView
        mAdapter = DeviceListAdapter(devices, AppType.current == AppType._4Control, true, false, this)
        mRecyclerView = view.findViewById(R.id.recycler_view)
        mRecyclerView.layoutManager = LinearLayoutManager(activity)
        mRecyclerView.adapter = mAdapter

        Picasso.with(context).load(mRoom.mImg_url).placeholder(R.drawable.icon_group_no_pic).error(R.drawable.icon_group_no_pic).into(mHeaderImageView)
        return view
    }

    private fun addDevice() {
        startNewActivity(false, RoomAddDeviceActivity.newIntent(context, mRoom))
    }

    private fun deleteDevice() {
        startNewActivity(false, RoomDeleteDeviceActivity.newIntent(context, mRoom))
    }

    private fun setupCameraButton() {
        mCameraImageView.setOnClickListener {
            val items = arrayOf<CharSequence>(UIHelper.getResString(R.string.v2_ha_room_take_a_photo),
                    UIHelper.getResString(R.string.v2_ha_room_choose_from_gallery))
            // With a camera, index 0 of the two-item dialog opens the camera and any other index
            // opens the gallery; without one, the only item opens the gallery.
            if (context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                AlertDialog.Builder(context).setItems(items, DialogInterface.OnClickListener { _, which ->
                    if (which == 0)
                        dispatchTakePictureIntent() // camera
                    else
                        sendGalleryIntent() // gallery
                }).show()
            } else {
                val items = arrayOf<CharSequence>(UIHelper.getResString(R.string.v2_ha_room_choose_from_gallery))
                AlertDialog.Builder(context).setItems(items, DialogInterface.OnClickListener { _, _ ->
                    sendGalleryIntent() // gallery
                }).show()
            }
        }
    }

    internal fun sendGalleryIntent() {
        val intent = Intent()
        intent.type = "image/*"
        intent.action = Intent.ACTION_GET_CONTENT
        startActivityForResult(
                Intent.createChooser(intent, ""),
                GALLERY_PICTURE)
    }

    override fun onDestroy() {
        super.onDestroy()

        // Returns early when the external pictures directory or its listing is unavailable;
        // otherwise every non-directory file there is deleted, which also catches temp photos that
        // deleteTempPhotoFile never reached.
        val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: return
        val files = storageDir.listFiles() ?: return
        LogUtils.d("climax.4secure", "temp photo files in " + storageDir.absolutePath + " count = " + files.size)
        for (f in files) {
            if (!f.isDirectory) {
                f.delete()
                LogUtils.d("climax.4secure", "clean temp photo file " + f.absolutePath)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The adapter is redrawn at once, and a fresh device update is requested; if it succeeds,
        // the listener above runs.
        mAdapter!!.notifyDataSetChanged()
        if (mDevicesCenterListener != null) {
            DevicesCenter.getInstace().requestDataUpdate(null, this, mDevicesCenterListener!!, false)
        }
    }

    /**
     * The bitmap source is chosen by request code, and either one needs RESULT_OK. Any failure,
     * cancel or out-of-memory leaves bitmap null, so nothing is shown or uploaded.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        var bitmap: Bitmap? = null
        if (requestCode == CAMERA_REQUEST && resultCode == Activity.RESULT_OK) {
            // On API 20 and below, this revokes the per-package grants made in
            // dispatchTakePictureIntent once the camera has returned.
            if (Build.VERSION.SDK_INT <= 20) {
                context.revokeUriPermission(mFileProviderCameraImageURI, FLAG_GRANT_WRITE_URI_PERMISSION or FLAG_GRANT_READ_URI_PERMISSION)
            }
            try {
                // decodeFile reads the full-size photo from the temp file the camera wrote through
                // EXTRA_OUTPUT, and returns null if the file cannot be decoded.
                bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath)
            } catch (e: Exception) {
                Helper.logExecptionStackTrace(e)
            } catch (e: OutOfMemoryError) {
                LogUtils.d("climax.4secure", "camera onActivityResult out of memory decoding photo")
            }

        } else if (requestCode == GALLERY_PICTURE && resultCode == Activity.RESULT_OK) {
            if (data != null && data.data != null) {
                val selectedImage = data.data
                try {
                    // Loads the full-size image, which scaleBitmap then reduces; IOException and
                    // OutOfMemoryError are caught.
                    bitmap = MediaStore.Images.Media.getBitmap(context.contentResolver, selectedImage)
                } catch (e: IOException) {
                    Helper.logExecptionStackTrace(e)
                } catch (e: OutOfMemoryError) {
                    LogUtils.d("climax.4secure", "camera onActivityResult out of memory decoding gallery image")
                }

            } else {
                LogUtils.d("climax.4secure", "camera onActivityResult gallery data is null")
            }
        }

        if (bitmap != null) {
            val scaled = scaleBitmap(bitmap)
            mHeaderImageView.setImageBitmap(scaled)
            uploadImage(scaled)
        } else {
            LogUtils.d("climax.4secure", "camera onActivityResult bitmap is null")
        }
        // Runs for every result, including cancels and gallery picks; it is a no-op when no temp
        // path is recorded.
        deleteTempPhotoFile()
    }

    /**
     * The longer side becomes 1080 and the other keeps the aspect ratio, truncated by toInt. For
     * 3000x4000 the width is 3000*1080/4000 = 810, giving 810x1080; 4000x3000 gives 1080x810. A
     * square image takes the else branch and becomes 1080x1080. A smaller 540x720 image is
     * enlarged to 810x1080.
     */
    private fun scaleBitmap(original: Bitmap): Bitmap {
        var scaledBitmap: Bitmap
        val maxSize = 1080
        if (original.width < original.height) {
            val ratio = original.width.toFloat() * maxSize / original.height
            scaledBitmap = Bitmap.createScaledBitmap(original, ratio.toInt(), maxSize, true)
        } else {
            val ratio = original.height.toFloat() * maxSize / original.width
            scaledBitmap = Bitmap.createScaledBitmap(original, maxSize, ratio.toInt(), true)
        }
        LogUtils.d("climax.4secure", "bitmap scaled from " + original.width + "x" + original.height + " to " + scaledBitmap.width + "x" + scaledBitmap.height)
        return scaledBitmap
    }

    /**
     * Does nothing unless some activity handles image capture and a temp file plus a FileProvider
     * URI could be created. The camera then writes straight into that file, and the result returns
     * under CAMERA_REQUEST.
     */
    internal fun dispatchTakePictureIntent() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (takePictureIntent.resolveActivity(context.packageManager) != null) {
            // Create the File where the photo should go
            var photoFile: File? = null
            try {
                photoFile = createImageFile()
            } catch (ex: IOException) {
                // Error occurred while creating the File
                ex.printStackTrace()
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                try {
                    val authority = UIHelper.getResString(R.string.file_provider)
                    mFileProviderCameraImageURI = FileProvider.getUriForFile(context, UIHelper.getResString(R.string.file_provider), photoFile)
                } catch (e: Exception) {
                    Helper.logExecptionStackTrace(e)
                }

                if (mFileProviderCameraImageURI != null) {
                    // On API 20 and below, write and read access to the URI is granted to each
                    // package that can handle the capture intent; onActivityResult revokes it
                    // later.
                    if (Build.VERSION.SDK_INT <= 20) {
                        val resInfoList = context.packageManager.queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY)
                        for (resolveInfo in resInfoList) {
                            val packageName = resolveInfo.activityInfo.packageName
                            context.grantUriPermission(packageName, mFileProviderCameraImageURI, FLAG_GRANT_WRITE_URI_PERMISSION or FLAG_GRANT_READ_URI_PERMISSION)
                        }
                    }
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mFileProviderCameraImageURI)
                    startActivityForResult(takePictureIntent, CAMERA_REQUEST)
                }
            }
        }
    }

    /* Checks if external storage is available for read and write */
    fun isExternalStorageWritable(): Boolean {
        // Only MEDIA_MOUNTED counts as writable; read-only or absent storage returns false.
        val state = Environment.getExternalStorageState()
        return Environment.MEDIA_MOUNTED == state
    }

    @Throws(IOException::class)
    private fun createImageFile(): File? {
        // Create an image file name
        if (!isExternalStorageWritable()) {
            return null
        }
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())
        val imageFileName = "JPEG_" + timeStamp + "_"
        val storageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val image = File.createTempFile(
                imageFileName, /* prefix */
                ".jpg", /* suffix */
                storageDir      /* directory */
        )

        //Delete the previous temp photo
        deleteTempPhotoFile()

        mCurrentPhotoPath = image.absolutePath
        LogUtils.d("climax.4secure", "create image temp file = " + mCurrentPhotoPath)

        return image
    }

    /**
     * Deletes the file at mCurrentPhotoPath and resets the path, so a second call does nothing.
     */
    private fun deleteTempPhotoFile() {
        if (mCurrentPhotoPath != "") {
            val file = File(mCurrentPhotoPath)
            file.delete()
            mCurrentPhotoPath = ""
            LogUtils.d("climax.4secure", "delete previous temp photo :" + file.absolutePath)
        }
    }

    //upload the image
    private fun uploadImage(bitmap: Bitmap) {
        // The token goes into the map that the request constructor receives as its headers.
        val params = HashMap<String, String>()
        params.put("token", GlobalInfo.sToken)
        // The target is the command prefix, then ROOM_IMAGE, a slash and the room id, so the
        // upload replaces this room's image.
        val cmd = HomePortalCommands.commandPrefix + HomePortalCommands.ROOM_IMAGE + "/" + mRoom.mId

        val multipartRequest = UploadImageRequest(
                cmd,
                params,
                RoomDetailFragment.ROOM_IMAGEResponseListener(this),
                RoomDetailFragment.ROOM_IMAGEErrorListener(this),
                bitmap)
        // The dialog stays up until the response or error listener clears it; the request carries
        // the fragment's mTagString as its tag.
        showCommandSentDialog()
        multipartRequest.tag = mTagString
        VolleySingleton.getInstance(context).addToRequestQueue(multipartRequest)
    }

    /**
     * A weak reference keeps the queued request from holding the fragment alive; isAdded makes
     * sure the dialog is cleared only while the fragment is attached.
     */
    private class ROOM_IMAGEResponseListener(fragment: RoomDetailFragment) : Response.Listener<NetworkResponse> {
        private val mFragmentWeakReference: WeakReference<RoomDetailFragment> = WeakReference(fragment)

        override fun onResponse(networkResponse: NetworkResponse) {
            // The response body is logged as UTF-8 text, and nothing else from it is used.
            LogUtils.d("climax.4secure", String(networkResponse.data, Charsets.UTF_8))

            val fragment = mFragmentWeakReference.get()
            if (fragment != null && fragment.isAdded) {
                fragment!!.clearCommandSentDialog()
            }
        }
    }

    private class ROOM_IMAGEErrorListener(fragment: RoomDetailFragment) : Response.ErrorListener {
        private val mFragmentWeakReference: WeakReference<RoomDetailFragment> = WeakReference(fragment)

        /**
         * When the fragment is gone or detached, the error is dropped; otherwise the dialog is
         * cleared and the error is passed to VolleyClient under the ROOM_IMAGE command.
         */
        override fun onErrorResponse(error: VolleyError) {
            val fragment = mFragmentWeakReference.get()
            if (fragment != null && fragment.isAdded) {
                fragment!!.clearCommandSentDialog()
                VolleyClient.handleVolleyClientError(HomePortalCommands.ROOM_IMAGE, error)
            }
        }
    }

    /**
     * The bitmap is held until Volley asks for the body, and only then compressed.
     */
    private class UploadImageRequest(url: String, headers: Map<String, String>, listener: Response.Listener<NetworkResponse>, errorListener: Response.ErrorListener, private val mBitmap: Bitmap) : VolleyMultipartRequest(
            url,
            headers,
            listener,
            errorListener) {
        private fun getFileDataFromBitmap(bitmap: Bitmap): ByteArray {
            val byteArrayOutputStream = ByteArrayOutputStream()
            // JPEG at quality 80 into memory; the byte array becomes the single file part.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, byteArrayOutputStream)
            return byteArrayOutputStream.toByteArray()
        }

        /**
         * One multipart field, room_img, holds the JPEG under a fixed file name and the image/jpeg
         * type.
         */
        override fun getByteData(): MutableMap<String, DataPart> {
            val params = HashMap<String, DataPart>()
            params.put("room_img", DataPart(
                    // Set the right file name
                    "file_avatar.jpg",
                    getFileDataFromBitmap(mBitmap),
                    // Set the right mime type
                    "image/jpeg"
            ))
            return params
        }
    }

    /**
     * Queries the device store again instead of the adapter, then shows either the list or the
     * empty view, never both.
     */
    private fun checkEmptyList() {
        if (DevicesCenter.getInstace().getDevicesByRoomID(mRoom.mId).size > 0) {
            mRecyclerView.visibility = View.VISIBLE
            mListEmptyView.visibility = View.GONE
        } else {
            mRecyclerView.visibility = View.GONE
            mListEmptyView.visibility = View.VISIBLE
        }
    }
}
