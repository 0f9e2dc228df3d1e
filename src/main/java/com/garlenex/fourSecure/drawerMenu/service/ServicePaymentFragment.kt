/*
 * Shows the user's service plan as a list of plan levels with a check mark on the current one, an
 * expiry date block, and an optional change plan button. On every resume it asks the server for
 * the current level and end datetime, maps the level through the flavor, and stores it in
 * mCurrentVoucherLevel. It then calls updateUI, which redraws the list and shows or hides the
 * expiry block. The adapter reads mCurrentVoucherLevel while binding, so the field must be set
 * before the list is refreshed. The change plan button requests a billing URL and opens it in a
 * browser only when the URL is valid; otherwise it shows a toast.
 */
package com.garlenex.fourSecure.drawerMenu.service

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.URLUtil
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.android.volley.VolleyError
import com.garlenex.fourSecure.GlobalInfo
import com.garlenex.fourSecure.R
import com.garlenex.fourSecure.command.CommandFragment
import com.garlenex.fourSecure.command.HomePortalCommands
import com.garlenex.fourSecure.command.VolleyErrorListener
import com.garlenex.fourSecure.command.VolleyResponseListener
import com.garlenex.fourSecure.flavor.FlavorFactory
import com.garlenex.fourSecure.helpers.Helper
import com.garlenex.fourSecure.helpers.LogUtils
import com.garlenex.fourSecure.helpers.UIHelper
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

class ServicePaymentFragment : CommandFragment() {
    private lateinit var mLevelRecyclerView: RecyclerView
    private lateinit var mExpireTimeBlock: View
    private lateinit var mDateTextView: TextView
    private lateinit var mChangePlanButton: Button

    /**
     * Shared by the voucher response handler, updateUI and the adapter's bind step. Until the
     * first response arrives, level 1 is the checked row and the expiry block is treated as
     * hidden.
     */
    var mCurrentVoucherLevel = 1

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_service_payment, container, false)

        // init
        init(v)

        return v
    }

    private fun init(v: View) {
        // voucher level list
        val linearLayoutManager = LinearLayoutManager(context)
        // The flavor decides which levels are listed and in what order; onBindViewHolder gives
        // label text only to the values 1, 2 and 3.
        val voucherItems = FlavorFactory.getFlavorInstance().getVoucherLevel()
        val adapter = VoucherLevelAdapter(voucherItems)
        mLevelRecyclerView = v.findViewById(R.id.voucher_level_recycler_view)
        mLevelRecyclerView.layoutManager = linearLayoutManager
        mLevelRecyclerView.adapter = adapter

        // expire time/date block
        mExpireTimeBlock = v.findViewById(R.id.expire_time_block)
        mDateTextView = v.findViewById(R.id.date_textview)

        // change plan button
        mChangePlanButton = v.findViewById(R.id.change_plan_button)
        // The flavor alone decides whether the button is shown; when it is GONE,
        // doGetBillingUpgrade cannot be reached from this screen.
        mChangePlanButton.visibility =
            if (FlavorFactory.getFlavorInstance().isShowChangePlanButton()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        mChangePlanButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                doGetBillingUpgrade()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // get voucher level
        doGetVoucherLevel()
    }

    private fun doGetBillingUpgrade() {
        val cmd = HomePortalCommands.GET_BILLING_URL
        val content = JSONObject()
        sendRESTCommand(
            cmd,
            GlobalInfo.sToken,
            content,
            object : VolleyResponseListener(this, true) {
                override fun onResponseExecute(
                    responseJsonObject: JSONObject,
                    referencedFragment: CommandFragment
                ) {
                    // The rest of the handler runs only when this check on the response passes.
                    if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        LogUtils.d("demo.tag", "[Upgrade Link] Get Upgrade Link succeeded")
                        try {
                            // The URL is expected as a plain string under "data"; if the key is
                            // missing, the JSONException is only logged and no toast appears.
                            val link = responseJsonObject.getString("data")
                            // URLUtil.isValidUrl rejects empty strings and unrecognised schemes,
                            // so a bad link ends in the page-not-found toast instead of an
                            // ACTION_VIEW intent.
                            val isValidUrl = URLUtil.isValidUrl(link)
                            if (isValidUrl) {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(link))
                                startActivity(intent)
                            } else if (!isValidUrl) {
                                UIHelper.showToast(getString(R.string.v2_mg_page_not_found))
                            }
                        } catch (e: JSONException) {
                            Helper.logExecptionStackTrace(e)
                        }
                    }
                }
            },
            object : VolleyErrorListener(this@ServicePaymentFragment, true, cmd) {
                override fun onErrorExecute(
                    volleyError: VolleyError,
                    referencedFragment: CommandFragment
                ) {
                    // A network or server failure gives the user the same message as an invalid
                    // link.
                    UIHelper.showToast(getString(R.string.v2_mg_page_not_found))
                }
            },
            true,
            null
        )
    }

    private fun doGetVoucherLevel() {
        val cmd = HomePortalCommands.VOUCHER_LEVEL_GET
        val content = JSONObject()
        sendRESTCommand(
            cmd,
            GlobalInfo.sToken,
            content,
            object : VolleyResponseListener(this, true) {
                override fun onResponseExecute(
                    responseJsonObject: JSONObject,
                    referencedFragment: CommandFragment
                ) {
                    if (checkCommandResponseAndShowServerErrorToast(responseJsonObject)) {
                        try {
                            val fragment = referencedFragment as ServicePaymentFragment
                            val dataJsonObject = responseJsonObject.getJSONObject("data")

                            // set current level
                            mCurrentVoucherLevel = FlavorFactory.getFlavorInstance().mapVoucherLevelToCustomizeLevel(Integer.parseInt(dataJsonObject.getString("level")))

                            // get expiration date & time
                            val time = dataJsonObject.getString("end_datetime")

                            // update ui
                            updateUI(time)
                        } catch (e: JSONException) {
                            Helper.logExecptionStackTrace(e)
                        }
                    }
                }
            },
            object : VolleyErrorListener(this@ServicePaymentFragment, true, HomePortalCommands.PANEL_PASS_CODE) {
                // On failure nothing changes, so the list and the expiry block keep their last
                // state.
                override fun onErrorExecute(volleyError: VolleyError, referencedFragment: CommandFragment) {
                }
            },
            true,
            null
        )
    }

    /**
     * With the default empty time, the list refreshes and level 1 hides the block, but levels 2
     * and 3 never show it. For levels 2 or 3 with an invalid time, and for any other level, the
     * block keeps its current visibility.
     */
    fun updateUI(time: String = "") {
        // update adapter
        val adapter = mLevelRecyclerView.adapter
        adapter?.notifyDataSetChanged()

        // hide expire date block, if free plan is shown
        if (mCurrentVoucherLevel == 1) {
            mExpireTimeBlock.visibility = View.GONE
        } else if (mCurrentVoucherLevel == 2 ||
            mCurrentVoucherLevel == 3) {
            // The empty check short-circuits, so an empty string is never passed to the parser.
            if (time.isNotEmpty() && isTimeValid(time)) {
                // show expire date block
                mExpireTimeBlock.visibility = View.VISIBLE
                mDateTextView.text = getTimeFormat(time)
            }
        }
    }

    /**
     * Parses the server's yyyy/MM/dd HH:mm:ss text and formats it again in the user's chosen date
     * order. Each output pattern has two spaces before the time. With setting 1, a value in
     * year/month/day order comes out as day/month/year.
     */
    private fun getTimeFormat(time: String): String {
        // time format from server
        val timeSdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
        val sdf: SimpleDateFormat

        // user's date format setting
        val dateFormatId = GlobalInfo.sUserInfo.mDateFormat
        // 0 keeps year-first order, 1 gives day-first, and any other value falls back to
        // month-first.
        when (dateFormatId) {
            0 -> {
                // yyyy/MM/dd
                sdf = SimpleDateFormat("yyyy/MM/dd  HH:mm:ss", Locale.getDefault())
            }
            1 -> {
                // dd/MM/yyyy
                sdf = SimpleDateFormat("dd/MM/yyyy  HH:mm:ss", Locale.getDefault())
            }
            else -> {
                // use MM/dd/yyyy as default when the value is invalid
                sdf = SimpleDateFormat("MM/dd/yyyy  HH:mm:ss", Locale.getDefault())
            }
        }
        // This parser is lenient, but updateUI calls this method only after isTimeValid has
        // accepted the same text with strict parsing, so no ParseException is expected here.
        val d = timeSdf.parse(time)
        return sdf.format(d)
    }

    private fun isTimeValid(time: String): Boolean {
        // time format from server
        val timeSdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())

        try {
            // Strict mode rejects out-of-range fields such as month 13 or minute 61, which the
            // lenient default would roll into the next unit.
            timeSdf.isLenient = false
            timeSdf.parse(time)
        } catch (e: ParseException) {
            e.printStackTrace()
            return false
        }

        return true
    }

    companion object {
        fun newInstance(): ServicePaymentFragment {
            return ServicePaymentFragment()
        }
    }

    /**
     * Declared inner so that binding can read the fragment's mCurrentVoucherLevel and call its
     * getString.
     */
    inner class VoucherLevelAdapter(private val items: ArrayList<Int>) : RecyclerView.Adapter<VoucherLevelAdapter.VoucherLevelViewHolder>() {
        /**
         * The inflater is created from the fragment's context the first time a row is created, not
         * when the adapter is constructed.
         */
        private val mInflater: LayoutInflater by lazy { LayoutInflater.from(this@ServicePaymentFragment.context) }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoucherLevelViewHolder {
            val view = mInflater.inflate(R.layout.voucher_level_list_row, parent, false)
            return VoucherLevelViewHolder(view)
        }

        override fun onBindViewHolder(holder: VoucherLevelViewHolder, position: Int) {
            val level = items[position]
            // Visibility is set in both branches because holders are recycled; a reused row would
            // otherwise keep the previous row's check mark. Duplicate level values in items would
            // each be checked.
            val isChecked = (level == mCurrentVoucherLevel)
            if (isChecked) {
                holder.mCheckImageView.visibility = View.VISIBLE
            } else if (!isChecked) {
                holder.mCheckImageView.visibility = View.GONE
            }
            when (level) {
                1 -> {
                    val priceString = getLevelPrice(R.string.v2_service_basic_price)
                    val content = UIHelper.getResString(R.string.v2_service_level_basic) + priceString
                    holder.mVoucherLevelTextView.text = content
                    holder.mRootView.setOnClickListener { }
                }
                2 -> {
                    val priceString = getLevelPrice(R.string.v2_service_premium_price)
                    val content = UIHelper.getResString(R.string.v2_service_level_premium) + priceString
                    holder.mVoucherLevelTextView.text = content
                    holder.mRootView.setOnClickListener { }
                }
                3 -> {
                    val priceString = getLevelPrice(R.string.v2_service_premium_plus_price)
                    val content = UIHelper.getResString(R.string.v2_service_level_premium_plus) + priceString
                    holder.mVoucherLevelTextView.text = content
                    holder.mRootView.setOnClickListener { }
                }
            }
        }

        override fun getItemCount(): Int = items.size

        private fun getLevelPrice(key: Int): String {
            val price = getString(key)
            // In "$$price" the first $ is a literal dollar sign, so a price string of 9.99 becomes
            // " - $9.99", which is appended to the level name.
            return " - $$price"
        }

        inner class VoucherLevelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            /**
             * Each child view is looked up once when the holder is created; binding then only
             * reuses these references.
             */
            var mRootView: ViewGroup = itemView.findViewById(R.id.root_view)
            var mCheckImageView: ImageView = itemView.findViewById(R.id.check_image_view)
            var mVoucherLevelTextView: TextView = itemView.findViewById(R.id.voucher_level_text_view)
        }
    }
}
