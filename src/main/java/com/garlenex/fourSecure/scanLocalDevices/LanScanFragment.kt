/*
 * Finds devices on the local network by UDP broadcast and lists them. A FinderThread, started when
 * the view is created, from the search button or in onStart after an interrupted scan, clears
 * mLocalDevices, sends an encoded search to port 55030 and collects decoded replies into that
 * list. ScanListAdapter reads the same list on the UI thread, and both sides lock the list itself.
 * mExecuteLoop is the shared stop flag: the thread sets it true when it begins and onStop sets it
 * false, which ends the receive loop and the retries. Tapping a row opens WebviewActivity with
 * that device's FinderResult.
 */
package com.garlenex.fourSecure.scanLocalDevices

import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import java.io.Serializable
import java.lang.ref.WeakReference
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.util.Timer
import java.util.TimerTask
import kotlin.experimental.inv
import kotlin.experimental.xor

/**
 * The scan local device list fragment to display all detected LAN devices
 */
class LanScanFragment : CommandFragment() {
    /**
     * Lateinit, so onStop checks isInitialized before asking whether the thread is alive.
     */
    private lateinit var mScanTask: FinderThread
    /**
     * Shared between the finder thread and the UI; each read and write of its contents is
     * synchronized on the list itself.
     */
    var mLocalDevices = arrayListOf<FinderResult>()
    private val mAdapter = ScanListAdapter()
    /**
     * Read by the finder thread without a lock; onStop sets it false to end a scan, and run sets
     * it true when a scan begins.
     */
    private var mExecuteLoop = true
    /**
     * True when onStop found a scan still running, so onStart knows to restart it.
     */
    private var mScanCut = false

    companion object {
        fun newInstance() = LanScanFragment()
    }

    data class FinderResult(
            var mac: String = "", var hwVer: String = "", var swVer: String = "",
            var ip: String = ""
    ) : Serializable {
        /**
         * Equality uses only mac and ip, so two replies from one device with different versions
         * count as the same entry in the contains check in run.
         */
        override fun equals(other: Any?): Boolean {
            return when(other){
                is FinderResult ->{
                    return mac == other.mac && ip == other.ip
                }
                else ->{
                    false
                }
            }
        }
    }

    /*
        start fragment
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_scan_list, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        view.findViewById<RecyclerView>(R.id.recycler_view).setHasFixedSize(true)
        view.findViewById<RecyclerView>(R.id.recycler_view).layoutManager = LinearLayoutManager(context)
        view.findViewById<RecyclerView>(R.id.recycler_view).adapter = mAdapter
        // The first scan starts as soon as the list view exists; run clears any earlier results.
        mScanTask = FinderThread(this)
        mScanTask.start()
    }

    /*
        recycler adapter define
     */
    private class ScanListRowViewHolder(clickableView: View) : RecyclerView.ViewHolder(clickableView) {
        val mDeviceNameTextView: TextView = clickableView.findViewById(R.id.description_text_view)
    }

    private inner class ScanListAdapter : RecyclerView.Adapter<ScanListRowViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScanListRowViewHolder {
            return ScanListRowViewHolder(LayoutInflater.from(activity)
                    .inflate(R.layout.scan_list_row, parent, false))
        }

        /**
         * Locked because the finder thread may add to the list while the RecyclerView counts it.
         */
        override fun getItemCount(): Int = synchronized(mLocalDevices) { mLocalDevices.size }

        override fun onBindViewHolder(holder: ScanListRowViewHolder, position: Int) {

            synchronized(mLocalDevices) {
                holder.mDeviceNameTextView.text = "${mLocalDevices[position].mac} ${mLocalDevices[position].hwVer}"
            }
            // The listener reads the list at click time, using the position captured when the row
            // was bound.
            holder.itemView.setOnClickListener {
                synchronized(mLocalDevices) {
                    startNewActivity(false,WebviewActivity.newIntent(context, mLocalDevices[position]))
                }
            }
        }
    }

    /*
        override menu for search button
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        super.onCreateOptionsMenu(menu, inflater)
        if (inflater != null) {
            inflater.inflate(R.menu.menu_search_button, menu)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.search_button -> {
                // A new thread replaces the reference, and its run clears the list before the new
                // search.
                mScanTask = FinderThread(this)
                mScanTask.start()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onStart() {
        super.onStart()
        // A scan that the last stop cut short starts again
        if (mScanCut) {
            mScanCut = false
            mScanTask = FinderThread(this)
            mScanTask.start()
        }
    }

    override fun onStop() {
        super.onStop()
        // Records whether a scan is still running so onStart can restart it; false if no scan
        // thread has been created.
        mScanCut = ::mScanTask.isInitialized && mScanTask.isAlive
        // The finder thread sees this at its next check and stops receiving and retrying; a
        // receive already waiting ends only when it returns or fails.
        mExecuteLoop = false
    }

    /*
        scan controller thread
     */
    private class FinderThread(outerFragment: LanScanFragment) : Thread() {
        /**
         * Size of each receive buffer and of the decode output; longer replies are cut to this
         * many bytes.
         */
        private val mBufferSize = 256
        /**
         * Port the search broadcast goes to; replies arrive on the local socket that run binds to
         * 55031.
         */
        private val SERVERPORT = 55030

        /**
         * Used one byte per character, repeating by index modulo its length, by both EncodeData
         * and DecodeData.
         */
        private val mEncrypt_key = "A9er4n]Dsa[totn;himrroo/u&aecll]rhbLs.k,allguJ,aAibfxmaqScyd1/jn"

        /**
         * Holds the encoded bytes and how many are valid; the array size caps the input length
         * EncodeData can take.
         */
        private class Encode(size: Int) {
            var len: Int = 0
            var data = ByteArray(size)
        }

        private class Decode {
            var data: String? = null
        }

        private var mDataGramSocket: DatagramSocket? = null
        private var mReceivedPacket: DatagramPacket? = null
        /**
         * Accessors are synchronized because the finder thread sets this value and the Timer
         * thread reads it.
         */
        @get:Synchronized
        @set:Synchronized
        var mIsBlocked = false

        /**
         * Weak, so the thread does not keep the fragment alive; run resolves it once at the start.
         */
        private val mFragmentWeakRef = WeakReference<LanScanFragment>(outerFragment)

        /**
         * Each character's low byte is XORed with the key byte at the same index and then
         * inverted; for example 0x41 with key byte 0x10 gives 0x51, which is stored as 0xAE.
         */
        private fun EncodeData(buffer: String, ed: Encode) {
            for (i in 0..(buffer.length - 1)) {
                val b = buffer[i].toByte()
                val k = mEncrypt_key[i % mEncrypt_key.length].toByte()
                (b xor k).inv().also { ed.data[i] = it }
            }

            ed.len = buffer.length
        }

        /**
         * Reverses EncodeData for the first len bytes by inverting and then XORing with the key,
         * so 0xAE with key byte 0x10 gives back 0x41.
         */
        private fun DecodeData(buffer: ByteArray, len: Int, ed: Decode) {
            val data: ByteArray = ByteArray(mBufferSize)

            for (i in 0..(len - 1)) {
                val b = buffer[i].inv()
                val k = mEncrypt_key[i % mEncrypt_key.length].toByte()
                (b xor k).also { data[i] = it }
            }

            // The whole 256-byte array is converted, so the bytes after len stay zero and show up
            // as trailing NUL characters in the result.
            ed.data = data.toString(Charsets.UTF_8)
        }

        override fun run() {
            // If the fragment is gone or detached, nothing is scanned.
            val fragment = mFragmentWeakRef.get()
            if (fragment == null || !fragment.isAdded) return

            var dialogHasBeenShown = false

            // The list is cleared and the stop flag re-armed together under the list lock, before
            // the adapter is told the list is empty.
            synchronized(fragment.mLocalDevices) {
                fragment.mLocalDevices.clear()
                fragment.mExecuteLoop = true
            }
            UIHelper.runOnUIThread(Runnable {
                fragment.mAdapter.notifyDataSetChanged()
            })

            // Up to five rounds, each binding a fresh socket, broadcasting the search and reading
            // replies until a receive fails; onStop ends the rounds early.
            for (retry in 1..5) {
                if (!fragment.mExecuteLoop) break

                // If port 55031 cannot be bound, this round does nothing and the next retry tries
                // again.
                mDataGramSocket = try {
                    DatagramSocket(55031)
                } catch (e: Exception) {
                    Helper.logExecptionStackTrace(e)
                    null
                }

                val dataGramSocket = mDataGramSocket
                if (dataGramSocket != null) {
                    try {
                        // Set to 5000 ms, but the one-second timer below closes the socket first
                        // when no reply arrives.
                        dataGramSocket.soTimeout = 5000
                        // 128 bytes holds the 26-character search line.
                        val ret = Encode(128)
                        var buffer: String
                        buffer = "SEARCH /panel FINDER/1.0\r\n"
                        EncodeData(buffer, ret)

                        val sendPacket =
                                DatagramPacket(
                                        ret.data,
                                        ret.len
                                )
                        // Sent as a broadcast on the local network so every device listening on
                        // port 55030 can answer.
                        sendPacket.address =
                                InetAddress.getByName("255.255.255.255")
                        sendPacket.port = SERVERPORT

                        dataGramSocket.send(sendPacket)

                        LogUtils.i("climax.4secure","SEND FINDER SEARCH COMMAND")
                    } catch (e: Exception) {
                        Helper.logExecptionStackTrace(e)
                        dataGramSocket.close()
                        // On a send failure the thread returns at once, so clearCommandSentDialog
                        // at the end is not reached.
                        fragment.mExecuteLoop = true
                        return

                    }

                    // The dialog is shown only after the first successful send, not on each retry.
                    if (!dialogHasBeenShown) {
                        fragment.showCommandSentDialog()
                        dialogHasBeenShown = true
                    }

                    while (fragment.mExecuteLoop) {
                        mReceivedPacket = DatagramPacket(ByteArray(mBufferSize), mBufferSize)

                        mIsBlocked = true
                        // Non-daemon timer; if receive is still blocked after 1000 ms it closes
                        // the socket, which makes receive throw and ends this round's loop.
                        val timer = Timer(false)
                        timer.schedule(object : TimerTask() {
                            override fun run() {
                                if (mIsBlocked) {
                                    LogUtils.e("climax.4secure","timer closes socket!")
                                    mDataGramSocket!!.close()
                                }
                            }
                        }, 1000)
                        try {
                            dataGramSocket.receive(mReceivedPacket!!)
                        } catch (e: Exception) {
                            Helper.logExecptionStackTrace(e)
                            timer.cancel()

                            // A timeout or the timer's close ends reading for this round; the
                            // socket is closed below if still open, and the next retry begins.
                            break
                        }

                        // Cleared first so a timer task that runs after this point leaves the
                        // socket open.
                        mIsBlocked = false
                        timer.cancel()
                        val ret = Decode()

                        DecodeData(mReceivedPacket!!.data, mReceivedPacket!!.length, ret)

                        // Reply lines are split on CRLF, and trailing empty entries are dropped.
                        val lines = ret.data!!.split("\r\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                        if (lines.size >= 6 && lines[1].length >= 4
                                && lines[2].length >= 7
                                && lines[3].length >= 7
                                && lines[5].length >= 4) {

                            val finderResult = FinderResult(mac = lines[1].substring(4), hwVer = lines[2].substring(7), swVer = lines[3].substring(7), ip = lines[5].substring(4))

                            synchronized(fragment.mLocalDevices){
                                // A device is added only once per mac and ip, and only if hwVer is
                                // one of the three accepted values; other replies are dropped.
                                if (!fragment.mLocalDevices.contains(finderResult) && (finderResult.hwVer == "HPGW-G" || finderResult.hwVer == "Z1" || finderResult.hwVer == "HMGW")) {
                                    fragment.mLocalDevices.add(finderResult)
                                    LogUtils.v("climax.4secure", "Finder found ${ret.data}" + ", total = ${fragment.mLocalDevices.size}")
                                }
                            }

                            // The adapter is refreshed for every parsed reply, even one that was
                            // not added.
                            UIHelper.runOnUIThread(Runnable {
                                fragment.mAdapter.notifyDataSetChanged()
                            })

                        }
                    }

                    // The timer may already have closed the socket.
                    if(!dataGramSocket.isClosed)
                        dataGramSocket.close()
                }
            }
            // Hides the sent dialog once all rounds end or the stop flag halts them.
            fragment.clearCommandSentDialog()
        }
    }

}
