/*
 * Shows the panel's pin codes for one selected area as a list, and lets the user add, edit or
 * remove them through separate activities. The fragment fetches every pin code through a REST
 * command. It keeps entries that are within the number limit and have a user name in mSettings,
 * and the adapter shows only those whose area matches AreaClicked. mPincodeListLength holds that
 * per-area count and sets the adapter size, so every change of area or data is reported as a range
 * removal and insertion starting at adapter position 2. Returning from the add, edit or remove
 * activity triggers a fresh fetch, which rebuilds the list and decides again whether the add
 * button is enabled.
 */
package com.garlenex.fourSecure.drawerMenu.code;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.garlenex.fourSecure.GlobalInfo;
import com.garlenex.fourSecure.R;
import com.garlenex.fourSecure.command.CommandFragment;
import com.garlenex.fourSecure.command.HomePortalCommands;
import com.garlenex.fourSecure.command.VolleyErrorListener;
import com.garlenex.fourSecure.command.VolleyResponseListener;
import com.garlenex.fourSecure.helpers.Helper;
import com.garlenex.fourSecure.helpers.UIHelper;
import com.garlenex.fourSecure.models.PanelCenter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PinCodeSettingFragment extends CommandFragment {
    private RecyclerView mRecyclerView;
    private PincodeSettingAdapter mAdapter;
    private MenuItem mMenuAddButton;
    private MenuItem mMenuRemoveButton;
    /**
     * Holds the filtered pin codes of all areas together; per-area views are always derived from
     * it by filtering on the area string.
     */
    private ArrayList<PincodeSettings> mSettings = new ArrayList<PincodeSettings>();
    private ArrayList<PincodeSettings> mAreaSelect = new ArrayList<PincodeSettings>();
    /**
     * Row count last inserted for the selected area, so an area click knows how many rows to
     * remove before inserting the new area's rows.
     */
    private int mPreviousSize = 0;
    private ArrayList<String> mRemoveNo = new ArrayList<String>();
    /**
     * Number of pin codes in the selected area; getItemCount adds the two fixed rows to it, so it
     * must change together with matching notify calls.
     */
    private int mPincodeListLength;
    private String mNewNo;
    /**
     * Area identifiers are compared as strings with the "area" field returned by the server and
     * with AreaClicked.
     */
    private String AREA1 = "1";
    private String AREA2 = "2";
    private String AREA3 = "3";
    private String AREA4 = "4";
    private String AREA5 = "5";

    /**
     * One-based area number used to pick which area button starts selected; it is set to 1 in
     * onCreateView and updated on each area click.
     */
    private int mCurrentAreaShown;
    private ArrayList<AreaChangedListener> mAreaChangedListeners;

    /**
     * String form of the selected area, always the clicked button's index plus one, used for
     * filtering and passed to the child activities.
     */
    private String AreaClicked = AREA1;
    /**
     * Maximum pin code number per area, parsed from a string resource; it both filters fetched
     * entries and sizes the free-number search.
     */
    private int mPincodelimit;
    /**
     * Built by updateAreaUI for the visible area buttons only, so indexes run from 0 to the
     * panel's area count minus one.
     */
    private ArrayList<AreaTextview> mAreas = null;

    /**
     * Request codes for the add/edit and remove activities; onActivityResult refreshes the list
     * for either one.
     */
    static int ADD_OK = 1;
    static int REMOVE_OK = 0;


    /**
     * Position 0 uses the section header type and every other position, including the area
     * selector row, uses the data row layout.
     */
    static int ROW_TYPE_SECTION_HEADER = 1;
    static int ROW_TYPE_DATA = 2;


    private int requestCode;

    /**
     * Notified with the new one-based area number each time the user picks an area button.
     */
    public interface AreaChangedListener {
        void onAreaChanged(int area);
    }

    /**
     * Pairs an area button with its one-based area number so a click can set mCurrentAreaShown.
     */
    static class AreaTextview {
        public int mArea;
        public TextView mTextview;

        public AreaTextview(int area, TextView v) {
            mTextview = v;
            mArea = area;
        }
    }

    public PinCodeSettingFragment() {
        // Required empty public constructor
    }

    public static PinCodeSettingFragment newInstance() {
        return new PinCodeSettingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The list uses a vertical linear layout; rows 0 and 1 are the header and area selector,
        // and pin code rows start at position 2.
        View rootView = inflater.inflate(R.layout.fragment_pin_code_setting, container, false);
        mRecyclerView = (RecyclerView) rootView.findViewById(com.sonisafe.nt.R.id.recycler_view);
        mAdapter = new PincodeSettingAdapter();
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        ((LinearLayoutManager) mLayoutManager).setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mCurrentAreaShown = 1;
        // The limit resource depends on the version reported by GlobalInfo; version 2 reads a
        // separate limit string, and an unparsable value would throw NumberFormatException here.
        if (GlobalInfo.INSTANCE.getSXML_Version() == 2) {
            mPincodelimit = Integer.parseInt(UIHelper.INSTANCE.getResString(R.string.pincodelimitm));
        } else {
            mPincodelimit = Integer.parseInt(UIHelper.INSTANCE.getResString(R.string.pincodelimit));
        }
        // The limit and listener list are set before the fetch below, because the response handler
        // filters by mPincodelimit.
        mAreaChangedListeners = new ArrayList<>();
        
        setHasOptionsMenu(true);
        doGetPinCodeSettings();
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_add_remove_button, menu);
        
        // The menu items are kept so checkMaxPincodeNumber can grey out the add button later;
        // until this runs they are null, which checkMaxPincodeNumber tolerates.
        mMenuAddButton = menu.findItem(R.id.add_button);
        mMenuAddButton.setIcon(R.drawable.icon_add_group);
        mMenuAddButton.setVisible(true);
        mMenuRemoveButton = menu.findItem(R.id.remove_button);
        mMenuRemoveButton.setIcon(R.drawable.icon_delete);
        mMenuRemoveButton.setVisible(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.add_button) {
            // Picks the lowest free number in the selected area; with numbers 1, 2 and 4 taken
            // this yields "3", and an empty string when every slot is used.
            mNewNo = doFindAvailableNumber(doShowAreaPick(mSettings,
                    AreaClicked));
            Intent callActivityIntent = new Intent();
            callActivityIntent.setClass(getActivity(),
                    PinCodeAddActivity.class);
            callActivityIntent.putExtra("area", AreaClicked);
            callActivityIntent.putExtra("no", mNewNo);
            requestCode = ADD_OK;
            startActivityForResult(callActivityIntent, requestCode);

            return true;
        } else if (item.getItemId() == R.id.remove_button) {// for remove button
            // The area's entries go as an ArrayList extra, which Intent stores as a Serializable,
            // so PincodeSettings must be serializable for the extra to be marshalled.
            ArrayList<PincodeSettings> areaSelect = doShowAreaPick(mSettings, AreaClicked);
            Intent callActivityIntent = new Intent();
            callActivityIntent.setClass(getActivity(), PinCodeRemoveActivity.class);
            callActivityIntent.putExtra("array", areaSelect);
            callActivityIntent.putExtra("area", AreaClicked);
            requestCode = REMOVE_OK;
            startActivityForResult(callActivityIntent, requestCode);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }





    /**
     * Sends the panel pin code command with an empty JSON body and the session token; the response
     * replaces mSettings and updates the visible rows.
     */
    private void doGetPinCodeSettings() {
        final JSONObject root = new JSONObject();
        String lCommand = HomePortalCommands.INSTANCE.getPANEL_PIN_CODE();
        String lToken = GlobalInfo.INSTANCE.getSToken();
        sendRESTCommand(lCommand,
                lToken,
                root,
                new VolleyResponseListener(this, true) {
                    @Override
                    public void onResponseExecute(final JSONObject jobj, final CommandFragment fragment) {
                        // On a failed response the shown list and the add button state are left
                        // unchanged.
                        if (!CommandFragment.Companion.checkCommandResponseAndShowServerErrorToast(jobj)) {
                            return;
                        }
                        int current_size;
                        try {
                            // Remove the last list first then insert new ones
                            PinCodeSettingFragment settingFragment = (PinCodeSettingFragment) fragment;
                            // The old per-area count is captured before clearing so the removal
                            // notification covers exactly the rows currently shown from position
                            // 2.
                            current_size = mPincodeListLength;
                            settingFragment.mSettings.clear();
                            mAdapter.notifyItemRangeRemoved(2, current_size);
                            JSONArray dataarray = jobj.getJSONArray("data");
                            // Entries with a number above the limit or an empty user name are
                            // dropped, so a number like 12 with a limit of 10 never appears in any
                            // area.
                            if (dataarray != null && dataarray.length() > 0) {
                                for (int i = 0; i < dataarray.length(); i++) {
                                    JSONObject eventObj = dataarray
                                                        .getJSONObject(i);
                                    PincodeSettings settings = new PincodeSettings();
                                    settings.setArea(eventObj.getString("area"));
                                    settings.setNo(eventObj.getString("no"));
                                    settings.setUserName(eventObj.getString("user_name"));
                                    settings.setUserCode(eventObj.getString("user_code"));
                                    settings.setLatch(eventObj.getString("latch"));
                                    // Only keep pincodes within the list limit that have a user name
                                    if (Integer.parseInt(settings.getNo()) <= mPincodelimit && !settings.getUserName().equals("")) {
                                        settingFragment.mSettings.add(settings);
                                    }
                                }
                            }
                            // Only the selected area's entries become rows; the others stay in
                            // mSettings until the user switches area.
                            mPincodeListLength = doGetAreaSize(settingFragment.mSettings, AreaClicked);
                            mPreviousSize = mPincodeListLength;
                            mAdapter.notifyItemRangeInserted(2, mPincodeListLength);
                        } catch (JSONException e) {
                            Helper.logExecptionStackTrace(e);
                        }
                        // Runs even after a JSON parse error, so the add button reflects whatever
                        // entries were kept.
                        checkMaxPincodeNumber();
                    }
                },
                new VolleyErrorListener(this, true,
                        HomePortalCommands.INSTANCE.getPANEL_PIN_CODE()) {
                    @Override
                    public void onErrorExecute(final VolleyError error, final CommandFragment fragment) {
                    }
                },
                true,
                null);

    }

    /**
     * Counts the entries in the given area by string equality; an empty list or an unknown area
     * gives 0.
     */
    private int doGetAreaSize(ArrayList<PincodeSettings> settings, String area){
        int size = 0;
        for (int i=0; i<settings.size(); i++){
            if(area.equals(settings.get(i).getArea())){
                size ++;
            }
        }
        return size;
    }

    /**
     * Returns a new list of the entries for one area, in their original order, so adapter position
     * minus 2 indexes straight into it.
     */
    private ArrayList<PincodeSettings> doShowAreaPick(
            ArrayList<PincodeSettings> orgList, String area) {
        ArrayList<PincodeSettings> finalList = new ArrayList<PincodeSettings>();
        for (int i = 0; i < orgList.size(); i++) {
            PincodeSettings object = orgList.get(i);
            if (object.getArea().equals(area)) {
                finalList.add(orgList.get(i));
            }
        }
        return finalList;
    }

    /**
     * Finds the lowest number from 1 to mPincodelimit not used in the given list, returned as a
     * string.
     */
    private String doFindAvailableNumber(
            ArrayList<PincodeSettings> mAreaSelect) {
        String finalNo = "";
        // Unset Boolean elements stay null, and null marks a free number in the scan below.
        Boolean mIndex[] = new Boolean[mPincodelimit];
        //mIndex[0] contain no 1
        for (int i = 0; i < mAreaSelect.size(); i++) {
            // Each stored number must lie between 1 and mPincodelimit, otherwise this index is out
            // of range; fetched entries are already limited by the filter in doGetPinCodeSettings.
            mIndex[Integer.valueOf(mAreaSelect.get(i).getNo()) - 1] = true;
        }
        for (int i = 0; i < mIndex.length; i++) {
            if (mIndex[i] == null) {
                finalNo = String.valueOf(i + 1);
                break;
            }
        }
        return finalNo;
    }

    /**
     * Disables and greys the add button once the selected area holds mPincodelimit entries or
     * more, otherwise re-enables it with a white tint; returns whether adding is still allowed.
     */
    private Boolean checkMaxPincodeNumber() {
        if (doShowAreaPick(mSettings, AreaClicked).size() >= mPincodelimit) {
            if (mMenuAddButton != null) {
                mMenuAddButton.setEnabled(false);
                Drawable drawable = mMenuAddButton.getIcon();
                // mutate gives this icon its own drawable state, so the colour filter does not
                // alter other users of the same drawable resource.
                drawable.mutate();
                drawable.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            }
            return false;
        }
        if (mMenuAddButton != null) {
            mMenuAddButton.setEnabled(true);
            Drawable drawable = mMenuAddButton.getIcon();
            drawable.mutate();
            drawable.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
        }
        return true;
    }


    /**
     * Renders a header, one area selector row, and one row per pin code of the selected area,
     * reading the fragment's fields directly.
     */
    public class PincodeSettingAdapter extends RecyclerView.Adapter<PincodeSettingAdapter.ViewHolder> {

        public class ViewHolder extends RecyclerView.ViewHolder {
            private TextView mUserNameTextView;
            private TextView mHeaderTextView;
            private ImageView mArrowIcon;
            private LinearLayout mAreaBlock;
            private TextView mArea1Textview;
            private TextView mArea2Textview;
            private TextView mArea3Textview;
            private TextView mArea4Textview;
            private TextView mArea5Textview;

            public ViewHolder(View v) {
                super(v);
                mUserNameTextView = (TextView) v.findViewById(R.id.value_text_view);
                mHeaderTextView = (TextView) v.findViewById(R.id.section_text);
                mArrowIcon = (ImageView) v.findViewById(R.id.extend);
                mAreaBlock = (LinearLayout) v.findViewById(R.id.areas);
                mArea1Textview = (TextView) v.findViewById(R.id.area1_text_view);
                mArea2Textview = (TextView) v.findViewById(R.id.area2_text_view);
                mArea3Textview = (TextView) v.findViewById(R.id.area3_text_view);
                mArea4Textview = (TextView) v.findViewById(R.id.area4_text_view);
                mArea5Textview = (TextView) v.findViewById(R.id.area5_text_view);
            }
        }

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
            // Pincode rows plus the header and area rows
            return mPincodeListLength + 2;
        }

        /**
         * Data rows and the area selector row share the list row layout; only the header inflates
         * the section layout.
         */
        @Override
        public PincodeSettingAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;

            if (viewType == ROW_TYPE_DATA) {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.pincode_settings_list_row, parent, false);
                return new ViewHolder(v);
            }

            v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.notfication_list_section, parent, false);
            return new ViewHolder(v);

        }

        /**
         * Position 1 turns the list row layout into the area selector by hiding the name and arrow
         * and showing the area block; later positions show pin code names.
         */
        @Override
        public void onBindViewHolder(final ViewHolder viewholder, int position) {
            if (position == 0) {
                viewholder.mHeaderTextView.setText(getContext().getResources().getString(R.string.v2_panel_pincode_setting));
            } else if (position == 1) { // Set up areas
                // If only 1 area, we hide the area selection row
                viewholder.itemView.setEnabled(false);
                viewholder.mUserNameTextView.setVisibility(View.GONE);
                viewholder.mArrowIcon.setVisibility(View.GONE);
                viewholder.mAreaBlock.setVisibility(View.VISIBLE);
                int totalNumberOfAreas = PanelCenter.Companion.getInstace().getPanel().getMNumberOfAreas();
                // With a single area the selector row is hidden and collapsed to zero size, so the
                // list shows only the header and pin codes.
                if (totalNumberOfAreas == 1) {
                    RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) viewholder.itemView.getLayoutParams();
                    viewholder.itemView.setVisibility(View.GONE);
                    params.height = 0;
                    params.width = 0;
                    viewholder.itemView.setLayoutParams(params);
                }
                // All five buttons get a label, but updateAreaUI shows only as many as the panel
                // has areas.
                String s1 = getContext().getResources().getString(R.string.v2_area) + " " + AREA1;
                String s2 = getContext().getResources().getString(R.string.v2_area) + " " + AREA2;
                String s3 = getContext().getResources().getString(R.string.v2_area) + " " + AREA3;
                String s4 = getContext().getResources().getString(R.string.v2_area) + " " + AREA4;
                String s5 = getContext().getResources().getString(R.string.v2_area) + " " + AREA5;
                viewholder.mArea1Textview.setText(s1);
                viewholder.mArea2Textview.setText(s2);
                viewholder.mArea3Textview.setText(s3);
                viewholder.mArea4Textview.setText(s4);
                viewholder.mArea5Textview.setText(s5);
                // Rebinding this row rebuilds the area button list and click listeners.
                updateAreaUI(viewholder.mAreaBlock);
            } else {
                // Maps adapter positions to indexes in the filtered area list: position 2 becomes
                // 0, position 5 becomes 3.
                if (position == 2 || position < 3) {
                    position = 0;
                } else {
                    position = position - 2;
                }
                viewholder.mUserNameTextView.setVisibility(View.VISIBLE);
                viewholder.mArrowIcon.setVisibility(View.VISIBLE);
                viewholder.mAreaBlock.setVisibility(View.GONE);
                // The area list is filtered again at each bind, so it must have at least
                // mPincodeListLength entries or get throws.
                final PincodeSettings settings = PinCodeSettingFragment.this.doShowAreaPick(PinCodeSettingFragment.this.mSettings, PinCodeSettingFragment.this.AreaClicked).get(position);
                String userName = settings.getUserName();
                viewholder.mUserNameTextView.setText(userName);
                // Tapping a row opens the add activity pre-filled with that entry's number, name,
                // code and latch, so it works as an edit screen.
                viewholder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent callActivityIntent = new Intent();
                        callActivityIntent.setClass(PinCodeSettingFragment.this.getActivity(),
                                PinCodeAddActivity.class);
                        callActivityIntent.putExtra("area", PinCodeSettingFragment.this.AreaClicked);
                        callActivityIntent.putExtra("no",
                                settings.getNo());
                        callActivityIntent.putExtra("username",
                                settings.getUserName());
                        callActivityIntent.putExtra("pincode",
                                settings.getUserCode());
                        callActivityIntent.putExtra("latch",
                                settings.getLatch());
                        // Editing reuses the add request code, so returning from it refetches the
                        // list.
                        requestCode = ADD_OK;
                        startActivityForResult(callActivityIntent, requestCode);
                    }

                });
            }
        }


        /**
         * Sets up the area buttons inside the given block according to the panel's area count and
         * wires each button to switch the shown area.
         */
        private void updateAreaUI(LinearLayout areas) {
            final int totalNumberOfAreas = PanelCenter.Companion.getInstace().getPanel().getMNumberOfAreas();
            int numberOfAreaPresented = areas.getChildCount();
            // Does nothing when the panel reports no areas or more areas than the layout has
            // buttons, which leaves mAreas unchanged.
            if (totalNumberOfAreas <= 0 || totalNumberOfAreas > numberOfAreaPresented) {
                return;
            }

            mAreas = new ArrayList<AreaTextview>();
            for (int i = 0; i < totalNumberOfAreas; i++) {
                areas.getChildAt(i).setVisibility(View.VISIBLE);
                mAreas.add(new AreaTextview(i + 1, (TextView) areas.getChildAt(i)));
                // The last visible button gets the right-edge background; with one area the center
                // background is used instead.
                if (i == totalNumberOfAreas-1 && totalNumberOfAreas != 1) {
                    mAreas.get(i).mTextview.setBackground(ActivityCompat.getDrawable(getContext(),R.drawable.selector_area_button_right_white));
                }
            }
            if (totalNumberOfAreas == 1) {
                mAreas.get(0).mTextview.setBackground(ActivityCompat.getDrawable(getContext(),R.drawable.selector_area_button_center_white));
            }

            for (int i = 0; i < totalNumberOfAreas; i++) {
                final int selfIndex = i;
                mAreas.get(i).mTextview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The old area's rows are removed first so the adapter count stays
                        // consistent when mPincodeListLength changes below.
                        if (mPreviousSize != 0) {
                            PincodeSettingAdapter.this.notifyItemRangeRemoved(2, mPreviousSize);
                        }
                        for (int j = 0; j < totalNumberOfAreas; j++) {
                            mAreas.get(j).mTextview.setSelected(false);
                        }
                        mAreas.get(selfIndex).mTextview.setSelected(true);
                        mCurrentAreaShown = mAreas.get(selfIndex).mArea;
                        // Button index 0 maps to area "1", index 2 to area "3", and so on,
                        // matching the server's area strings.
                        AreaClicked = String.valueOf(selfIndex + 1);
                        mPincodeListLength = doGetAreaSize(mSettings, AreaClicked);
                        mPreviousSize = mPincodeListLength;
                        PinCodeSettingFragment.this.checkMaxPincodeNumber();
                        // Listeners run after the add button state is updated for the new area and
                        // before the new rows are inserted.
                        for(AreaChangedListener l:mAreaChangedListeners) {
                            l.onAreaChanged(mCurrentAreaShown);
                        }
                        PincodeSettingAdapter.this.notifyItemRangeInserted(2, mPincodeListLength);

                    }
                });
            }
            // Highlights the button for the area currently shown, so the selection survives a
            // rebind of this row.
            mAreas.get(mCurrentAreaShown-1).mTextview.setSelected(true);

        }
    }

    /**
     * Both request codes refetch from the panel, whatever result code the activity returned.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ADD_OK) {
            doGetPinCodeSettings();
        } else if (requestCode == REMOVE_OK) {
            doGetPinCodeSettings();
        }
    }
}
