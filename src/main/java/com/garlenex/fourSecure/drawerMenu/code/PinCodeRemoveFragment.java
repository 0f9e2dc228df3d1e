/*
 * Lists the PIN code entries for one area, passed in through the hosting activity's intent, under
 * a header row, lets the user tick entries, and deletes the ticked numbers one at a time. Ticking
 * a row adds its number to mNumber and mNotoPass. The delete button starts doRemovePincode, which
 * sends an HTTP DELETE for the head of mNumber. On success it sends a PIN_CODE_PUT command, whose
 * response listener drops the head and repeats until mNumber is empty, then returns mNotoPass in
 * the activity result and finishes. Requests therefore run strictly in sequence.
 */
package com.garlenex.fourSecure.drawerMenu.code;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.OwnHttpClientStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.helpers.LogUtils;
import com.garlenex.fourSecure.helpers.UIHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public  class PinCodeRemoveFragment extends CommandFragment {

    // region Parameters
    private RecyclerView mRecyclerView;
    private PincodeRemoveAdapter mAdapter;

    /**
     * Number of entries in mSettings whose area equals mArea; the adapter shows this many data
     * rows plus one header.
     */
    private int mPincodeListLength;

    private String mArea;

    /**
     * Count of ticked checkboxes, kept in step by checkCheckBox; the delete button does nothing
     * while it is zero.
     */
    private int mCount;

    /**
     * Replaced in onCreateView by the "array" extra; rows read from it by adapter position minus
     * one.
     */
    private ArrayList<PincodeSettings> mSettings = new ArrayList<>();

    static int ROW_TYPE_SECTION_HEADER = 1;
    static int ROW_TYPE_DATA = 2;

    /**
     * Numbers ticked by the user, returned unchanged under "removeNo" once every deletion has gone
     * through.
     */
    private ArrayList<String> mNotoPass = new ArrayList<>();

    /**
     * Queue of numbers still to delete; the head goes into each DELETE body and is removed only
     * after the following PUT command succeeds.
     */
    private ArrayList<String> mNumber = new ArrayList<>();

    /**
     * Never reassigned, so the activity result code is always 0.
     */
    private int resultCode = 0;

    // endregion Parameters

    // region Life Cycle

    public static PinCodeRemoveFragment newInstance() {
        return new PinCodeRemoveFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater
                .inflate(R.layout.fragment_pin_code_remove, container, false);

        //data source
        mRecyclerView = (RecyclerView) v.findViewById(com.sonisafe.nt.R.id.recycler_view);
        mAdapter = new PincodeRemoveAdapter();
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);

        Button deleteButton = (Button) v.findViewById(R.id.delete_button);
        Button cancelButton = (Button) v.findViewById(com.sonisafe.nt.R.id.cancel_button);
        Intent intent = getActivity().getIntent();
        // Both "array" and "area" extras must be present, because doGetAreaSize calls size() on
        // the list and equals() on the area, which throw on null.
        mSettings = (ArrayList<PincodeSettings>) intent.getSerializableExtra("array");
        mArea = intent.getStringExtra("area");

        mPincodeListLength = doGetAreaSize(mSettings,mArea);

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against starting with an empty mNumber, since getBody reads
                // mNumber.get(0).
                if(mCount != 0){
                    doRemovePincode();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishCurrentActivity();
            }
        });

        return v;
    }

    //endregion

    //region Function

    private int doGetAreaSize(ArrayList<PincodeSettings> recArray,String area) {
        // Counts entries whose area equals the given one, e.g. areas [A, B, A] with area A give 2;
        // an empty list gives 0.
        int areaSize = 0;

        for(int i =0;i< recArray.size();i++){
            String strSelArea = recArray.get(i).getArea();
            if(area.equals(strSelArea)){
                areaSize++;
            }
        }

        return areaSize;
    }

    /**
     * Each call builds its own HTTP client and request queue, and both callbacks stop the queue
     * and close the client, so neither outlives one request. The user agent stays "volley/0" when
     * package info cannot be read, otherwise it becomes the package name, a slash and the version
     * code.
     */
    private void doRemovePincode(){
        String userAgent = "volley/0";
        try {
            String packageName = getContext().getPackageName();
            PackageInfo info = getContext().getPackageManager().getPackageInfo(packageName, 0);
            userAgent = packageName + "/" + info.versionCode;
        } catch (PackageManager.NameNotFoundException ignored) {}

        final AndroidHttpClient httpClient = AndroidHttpClient.newInstance(userAgent);
        OwnHttpClientStack httpClientStack = new OwnHttpClientStack(httpClient);

        final RequestQueue mRequestQueue = Volley.newRequestQueue(getContext(), httpClientStack);

        final String URL = UIHelper.INSTANCE.getResString(R.string.base_url) + HomePortalCommands.INSTANCE.getPIN_CODE_DELETE();

        // prepare the Request
        StringRequest deleteRequest = new StringRequest(Request.Method.DELETE, URL,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The chain continues with doPutPincode; mNumber is not touched here, so
                        // the same head stays in place until the PUT response arrives.
                        mRequestQueue.stop();
                        httpClient.close();

                        doPutPincode();
                        LogUtils.INSTANCE.d("climax.4secure", response);
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed DELETE only logs; the chain stops, the activity stays open and
                        // mNumber is unchanged.
                        mRequestQueue.stop();
                        httpClient.close();
                        LogUtils.INSTANCE.d("climax.4secure", error.toString());
                    }
                }
        ) {
            /** Passing some request headers* */
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                headers.put("token", GlobalInfo.INSTANCE.getSToken());

                return headers;
            }
            @Override
            public byte[] getBody() throws AuthFailureError {
                // Form-style body built from the area and the head of mNumber, e.g. area "A" and
                // number "3" give "area=A&number=3".
                String paramString = "area="+mArea+"&"+"number="+mNumber.get(0);
                try {
                    // Every Java platform must support UTF-8, so the catch branch is not expected
                    // to run.
                    return paramString.getBytes("utf-8");
                } catch (UnsupportedEncodingException uee) {
                    return null;
                }
            }
        };

        mRequestQueue.add(deleteRequest);
    }

    /**
     * Errors from the PUT command are handled by VolleyErrorListener with server errors shown;
     * nothing extra runs, so the deletion chain ends there.
     */
    private static class PutPincodeErrorListener extends VolleyErrorListener {
        public PutPincodeErrorListener(CommandFragment fragment, boolean showServerError) {
            super(fragment, showServerError, HomePortalCommands.INSTANCE.getPIN_CODE_PUT());
        }

        @Override
        public void onErrorExecute(VolleyError error, CommandFragment fragment) {
        }
    }

    private static class PutPincodeResponseListener extends VolleyResponseListener {
        public PutPincodeResponseListener(CommandFragment fragment, boolean showToast) {
            super(fragment, showToast);
        }

        @Override
        public void onResponseExecute(JSONObject responseObject, CommandFragment fragment) {

            // Only a response that passes the server check advances the chain; otherwise mNumber
            // keeps its head and nothing more is sent.
            if(Companion.checkCommandResponseAndShowServerErrorToast(responseObject)) {

                PinCodeRemoveFragment pinCodeRemoveFragment = (PinCodeRemoveFragment)fragment;

                pinCodeRemoveFragment.mNumber.remove(0);

                // Example: with two numbers ticked, the first pass removes one and calls
                // doRemovePincode again; the second pass empties mNumber and ends the activity
                // with the result.
                if(pinCodeRemoveFragment.mNumber.size()!=0){
                    pinCodeRemoveFragment.doRemovePincode();

                } else {

                    Intent intent = new Intent();
                    intent.putStringArrayListExtra("removeNo",pinCodeRemoveFragment.mNotoPass);
                    pinCodeRemoveFragment.getActivity().setResult(pinCodeRemoveFragment.resultCode, intent);
                   pinCodeRemoveFragment.finishCurrentActivity();
                }

            }


        }
    }


    private void doPutPincode(){
        // The PUT command carries an empty JSON object and the session token; its listeners decide
        // the next step.
        JSONObject param = new JSONObject();
        sendRESTCommand(HomePortalCommands.INSTANCE.getPIN_CODE_PUT(), GlobalInfo.INSTANCE.getSToken(), param
                , new PutPincodeResponseListener(this,true)
                ,new PutPincodeErrorListener(this, true)
                ,true, null);
    }

    // endregion Function

    // region Sub Class


    public class PincodeRemoveAdapter extends RecyclerView.Adapter<PincodeRemoveAdapter.ViewHolder> {


        /**
         * Tick state keyed by adapter position rather than by number, so it can be restored
         * whenever a row is rebound.
         */
        SparseBooleanArray mCheckedIds = new SparseBooleanArray();


        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == ROW_TYPE_DATA) {

                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pincode_settings_list_row, parent, false);
                return new PincodeRemoveAdapter.ViewHolder(view);
            } else {
                final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.notfication_list_section, parent, false);
                return new PincodeRemoveAdapter.ViewHolder(view);
            }

        }


        @Override
        public void onBindViewHolder(PincodeRemoveAdapter.ViewHolder holder, final int position) {

            if (position == 0) {

                holder.mHeaderTextView.setText(getContext().getResources().getString(R.string.v2_panel_pincode_setting));

            } else {

                int pincodePos = 0;
                // Position 1 maps to index 0 and every later position p maps to p minus 1, e.g.
                // position 3 reads mSettings.get(2); the header at position 0 takes no entry.
                if (position == 1 || position < 2) {
                    pincodePos = 0;
                } else {
                    pincodePos = position - 1;
                }

                holder.mSelectDelete.setVisibility(View.VISIBLE);

                // The first data row never shows a checkbox, so its number cannot be ticked for
                // deletion.
                if (position == 1)
                    holder.mSelectDelete.setVisibility(View.GONE);

                holder.mArrowIcon.setVisibility(View.INVISIBLE);

                final PincodeSettings settings = mSettings.get(pincodePos);

                String userName = settings.getUserName();

                holder.mUserNameTextView.setText(userName);
                holder.itemView.setClickable(false);

                // Restores the stored tick state, because a recycled holder still carries the
                // previous row's checkbox state.
                holder.mSelectDelete.setChecked(mCheckedIds.get(position));

                holder.mSelectDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The click flips the stored state and passes this row's number, so
                        // checkCheckBox adds it to or removes it from both lists.
                        checkCheckBox(position, !mCheckedIds.get(position), settings.getNo());

                    }
                });


            }
        }


        /**
         * Only position 0 is the header, matching the extra row counted by getItemCount.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return ROW_TYPE_SECTION_HEADER;
            } else {
                return ROW_TYPE_DATA;
            }
        }

        @Override
        public int getItemCount() {
            return mPincodeListLength + 1;
        }


        /**
         * Keeps mCheckedIds, mCount, mNumber and mNotoPass in step; unticking removes the first
         * equal number string from each list.
         */
        private void checkCheckBox(int position, Boolean checked, String number) {
            if (checked) {
                mCheckedIds.put(position, true);
                mCount++;
                mNumber.add(number);
                mNotoPass.add(number);
            } else {
                mCheckedIds.delete(position);
                mCount--;
                mNumber.remove(number);
                mNotoPass.remove(number);
            }
        }

        /**
         * One holder type serves both header and data rows; onBindViewHolder uses the header text
         * only at position 0 and the other views only on data rows.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {


            private TextView mUserNameTextView;
            private TextView mHeaderTextView;
            private ImageView mArrowIcon;

            private CheckBox mSelectDelete;


            public ViewHolder(View view) {

                super(view);

                mUserNameTextView = (TextView) view.findViewById(R.id.value_text_view);
                mHeaderTextView = (TextView) view.findViewById(R.id.section_text);
                mArrowIcon = (ImageView) view.findViewById(R.id.extend);

                mSelectDelete = (CheckBox) view.findViewById(R.id.delete_select);


            }


        }
    }


//endregion Sub Class

}
