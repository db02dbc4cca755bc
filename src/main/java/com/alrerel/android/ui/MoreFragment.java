/*
 * Builds the More tab: a grid of feature tiles (Bots, Forms, Files, Broadcast, Help) below the
 * signed-in user's avatar, name and position. Each tile's "N" badge comes from
 * SHOW_BADGE_FOR_POSITIONS, a static array indexed by grid position. onCreate resets that array,
 * then clears entries using stored preference flags, and ImageAdapter reads it on every getView.
 * Tapping Bots or Files records an opened flag and clears that tile's badge; once both flags are
 * set, it marks the More tab opened and clears tab badge 4 in TabActivity, then starts the
 * feature's activity. The action bar title is set only when this fragment is TabActivity's current
 * tab.
 */
package com.alrerel.android.ui;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alrerel.android.R;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.utils.BundleBuilder;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.widget.AvatarIcon;

import java.security.InvalidParameterException;
import java.util.ArrayList;

import timber.log.Timber;

/**
 * A simple {@link Fragment} subclass showing the "More" tab grid.
 */
public class MoreFragment extends Fragment implements ActionItemProvider, Relodable {
    /**
     * Used only by onButtonPressed, and cleared in onDetach.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * Set to true once both the Bots and Files tiles have been opened; read in onCreate to compute
     * showingBadge.
     */
    public static final String PREF_MORE_OPENED = "more_opened";
    public static final String PREF_BOTS_OPENED = "bot_opened";
    public static final String PREF_FILE_OPENED = "file_opened";

    /**
     * Static, so it is shared by every instance and by ImageAdapter; onCreate replaces it, so this
     * initial six-entry value is never read against the grid.
     */
    private static int[] SHOW_BADGE_FOR_POSITIONS = {1,0,0,1,0,0};

    TextView mFullName, mSubText;
    AvatarIcon mAvatar;
    ArrayList<TypeModel> mGridItems = new ArrayList<>();
    private ImageAdapter adapter;
    GridView mMoreGridView;
    private boolean showingBadge;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        // The order of these adds fixes each tile's position, and the badge array and getPosition
        // both depend on that order.
        mGridItems.add(new TypeModel("Bots", R.drawable.botbtn));
        mGridItems.add(new TypeModel("Forms", R.drawable.form_icon));
        // A 1 marks a badge: positions 0 (Bots) and 2 (Files). The array is reassigned here,
        // before the length check, so it must have one entry per tile added.
        SHOW_BADGE_FOR_POSITIONS = new int[]{1, 0, 1, 0, 0};
        mGridItems.add(new TypeModel("Files", R.drawable.filesbtn));
        mGridItems.add(new TypeModel("Broadcast", R.drawable.broadcast));
        mGridItems.add(new TypeModel("Help", R.drawable.helpbtn));

        // Adding a tile without a matching badge entry makes onCreate throw, instead of failing
        // later in getView with an out-of-range index.
        if(mGridItems.size() != SHOW_BADGE_FOR_POSITIONS.length){
            throw new InvalidParameterException("grid item count should match badge for positions count");
        }

        // For example, once Files has been opened, getPosition("Files") returns 2 and entry 2
        // becomes 0, so no badge is drawn there.
        if(PrefHelper.getFlag(PREF_FILE_OPENED, false)){
            SHOW_BADGE_FOR_POSITIONS[getPosition("Files")] = 0;
        }

        if(PrefHelper.getFlag(PREF_BOTS_OPENED, false)){
            SHOW_BADGE_FOR_POSITIONS[getPosition("Bots")] = 0;
        }

        // True until the more_opened flag has been stored.
        showingBadge = PrefHelper.getFlag(PREF_MORE_OPENED, false) ? false: true;
        Timber.d("onCreate: "+mGridItems.size());
    }

    /**
     * Linear search that returns the index of the first tile whose label equals type, or -1 for
     * null or an unknown label; a -1 used as an index into the badge array throws
     * ArrayIndexOutOfBoundsException.
     */
    private int getPosition(String type){

        int position = -1;

        if(type != null){
            for(int i=0;i<mGridItems.size();i++){
                if(type.equals(mGridItems.get(i).type)){
                    position = i;
                    break;
                }
            }
        }

        return position;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_more, container, false);

    }

    /**
     * Forwards to the listener only when one is set.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mMoreGridView = (GridView) view.findViewById(R.id.gridView_more);
        mFullName = (TextView)view.findViewById(R.id.full_name);
        mSubText = (TextView)view.findViewById(R.id.subtext);
        mAvatar = (AvatarIcon)view.findViewById(R.id.avatar);

        // The adapter shares mGridItems and reads the static badge array, so notifyDataSetChanged
        // picks up badge changes.
        adapter = new ImageAdapter(getActivity(), mGridItems);
        mMoreGridView.setAdapter(adapter);

        mMoreGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Dispatches on the tile label, which must match the strings added in onCreate
                // exactly.
                TypeModel model = mGridItems.get(position);
                switch (model.type) {

                    case "Calendar" :
                        startActivity(new Intent(getActivity(), AlrerelCalendarActivity.class));
                        break;

                    case "Bots" : {

                        // Records that Bots was opened; the More tab counts as opened only when
                        // Files was opened too.
                        PrefHelper.setFlag(PREF_BOTS_OPENED, true);

                        if(PrefHelper.getFlag(PREF_FILE_OPENED, false)) {
                            PrefHelper.setFlag(PREF_MORE_OPENED, true);

                            Activity activity = getActivity();
                            if(activity != null && activity instanceof TabActivity){
                                TabActivity tabActivity = ((TabActivity)activity);
                                if(tabActivity.mTabs != null)
                                    tabActivity.mTabs.setBadge(4, null);
                            }
                        }

                        // Clears this tile's badge and redraws the grid before leaving for the
                        // bots list.
                        SHOW_BADGE_FOR_POSITIONS[getPosition("Bots")] = 0;
                        adapter.notifyDataSetChanged();

                        Intent botsIntent = new Intent(getActivity(), AllBotsActivity.class);
                        startActivity(botsIntent);
                        break;
                    }

                    case "Setting":
                        Intent settingsIntent = new Intent(getActivity(), UserSettingsActivity.class);
                        startActivity(settingsIntent);
                        break;

                    case "Invite":
                        Intent inviteIntent = new Intent(getActivity(), InviteActivity.class);
                        startActivity(inviteIntent);
                        break;

                    // Mirrors the Bots case with the two flags swapped, so whichever of the two
                    // tiles is opened second clears the tab badge.
                    case "Files": {
                        PrefHelper.setFlag(PREF_FILE_OPENED, true);

                        if (PrefHelper.getFlag(PREF_BOTS_OPENED, false)) {
                            PrefHelper.setFlag(PREF_MORE_OPENED, true);

                            Activity activity = getActivity();
                            if (activity != null && activity instanceof TabActivity) {
                                TabActivity tabActivity = ((TabActivity) activity);
                                if (tabActivity.mTabs != null) {
                                    tabActivity.mTabs.setBadge(4, null);
                                }
                            }
                        }

                        SHOW_BADGE_FOR_POSITIONS[getPosition("Files")] = 0;
                        adapter.notifyDataSetChanged();

                        Intent filesIntent = new Intent(getActivity(), AllFilesAttachmentActivity.class);
                        startActivity(filesIntent);
                        break;
                    }

                    case "Forms":
                        Intent formsIntent = new Intent(getActivity(), FormActivity.class);
                        startActivity(formsIntent);
                        break;

                    case "Broadcast":
                        Intent broadcastIntroIntent = new Intent(getActivity(), BroadcastIntroActivity.class);
                        startActivity(broadcastIntroIntent);
                        break;

                    // Opens the help page in WebViewActivity, passing the URL and a backstack flag
                    // as extras.
                    case "Help" :
                        Ui.startActivity(getActivity(),
                                WebViewActivity.class,
                                new BundleBuilder()
                                        .putString("url", "http://help-center.example")
                                        .putBoolean("backstack", true)
                                        .build()
                        );
                        break;

                }
            }
        });

        // Fills the header from the current profile; it needs the views found above.
        setUserDetails();

        // Tapping the profile header opens the same settings screen.
        view.findViewById(R.id.user_profile_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent settingsIntent = new Intent(getActivity(), UserSettingsActivity.class);
                startActivity(settingsIntent);


            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Emptied here so a later onCreate on this instance adds the tiles to an empty list
        // instead of appending duplicates.
        mGridItems.clear();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // Id 111 is matched in onOptionsItemSelected to open the invite screen.
        menu.add(Menu.NONE, 111, Menu.NONE, R.string.action_invite)
                .setIcon(R.drawable.adduser)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;


        if (item.getItemId() == 111) {
            Intent inviteIntent = new Intent(getActivity(), InviteActivity.class);
            startActivity(inviteIntent);
            handled = true;
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void setUserDetails() {
        AlrerelContact currentUser = getCurrentUser();
        // With no current user, the header keeps the layout's default content.
        if (currentUser != null) {

            mAvatar.setContact(currentUser);

            String firstName = currentUser.getFirstName();
            String lastName = currentUser.getLastName();
            String email = currentUser.getEmail();
            String occupation = currentUser.getPosition();

            // The full name is set only when a first name exists; otherwise the layout's text
            // stays.
            if(!TextUtils.isEmpty(firstName))
                mFullName.setText(firstName+" "+lastName);

            // The subtext row is hidden when the user has no position.
            if(!TextUtils.isEmpty(occupation)) {
                mSubText.setText(occupation);
                mSubText.setVisibility(View.VISIBLE);
            }else{
                mSubText.setVisibility(View.GONE);
            }
        }
    }

    private AlrerelContact getCurrentUser(){
        return ProfileManager.getInstance().getCurrentUser();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Callback for interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Refreshes the action bar when a pager makes this fragment visible; onResume covers
        // showing it in other ways.
        if(isVisibleToUser){
            provideActionBarItems();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        provideActionBarItems();
    }

    @Override
    public void provideActionBarItems() {
        if(getActivity() != null){

            // Inside TabActivity this returns early unless this fragment is the current tab, so a
            // hidden tab does not overwrite the visible tab's title.
            if(getActivity() instanceof TabActivity){
                if(((TabActivity)getActivity()).isCurrentFragment(getClass()))
                    ;
                else
                    return;
            }

            // Shows the More title without an up arrow.
            ActionBar actionBar = ((AppCompatActivity)getActivity()).getSupportActionBar();
            if(actionBar != null) {
                actionBar.setDisplayShowTitleEnabled(true);
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setTitle(R.string.more_tab);
            }
        }
    }

    @Override
    public int shouldReload() {
        return 0;
    }



    /**
     * Binds tile labels and icons to grid cells and adds a badge view where the badge array is 1;
     * item ids are the positions.
     */
    public class ImageAdapter extends BaseAdapter {

        private Context mContext;
        private ArrayList<TypeModel> mListItems;
        private LayoutInflater mLayoutInflater;

        public ImageAdapter(Context c, ArrayList<TypeModel> listItems) {
            mContext = c;
            mListItems = listItems;
            mLayoutInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return mListItems.size();
        }

        public Object getItem(int position) {
            return mListItems.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            View v = null;

            // New cells are inflated without a parent; recycled cells are reused after their old
            // badge is removed.
            if (convertView == null) {
                v = mLayoutInflater.inflate(R.layout.more_item_layout, null);
            } else {
                v = convertView;

                // Drop the badge left over from the recycled view
                if(v instanceof RelativeLayout){
                    RelativeLayout container = ((RelativeLayout)v);
                    int count = container.getChildCount();
                    for(int i=0;i<count;i++){
                        View child = container.getChildAt(i);
                        if("badge".equals(child.getTag())){
                            container.removeView(child);
                            break;
                        }
                    }
                }
            }


            TypeModel model = mListItems.get(position);

            // The badge is built in code only when the cell's root is a RelativeLayout, so it can
            // be pinned to the top-right corner with the rules below.
            boolean showBadge = SHOW_BADGE_FOR_POSITIONS[position] == 1;
            if(showBadge && (v instanceof RelativeLayout)){
                TextView newBadge = new TextView(v.getContext());
                newBadge.setTag("badge");
                newBadge.setAlpha(.8f);
                newBadge.setText("N");
                newBadge.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
                newBadge.setGravity(Gravity.CENTER);
                newBadge.setTextSize(10);
                newBadge.setTextColor(v.getContext().getResources().getColor(R.color.white_card_color));
                newBadge.setBackgroundResource(R.drawable.message_bubble_tab);

                RelativeLayout container = ((RelativeLayout)v);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // Offsets the badge 30 dp from the right edge and 25 dp from the top.
                lp.rightMargin = Ui.dp(30);
                lp.topMargin = Ui.dp(25);


                container.addView(newBadge, lp);

            }


            ImageView iv = (ImageView) v.findViewById(R.id.imageView);
            TextView tv = (TextView) v.findViewById(R.id.textView);


            tv.setText(model.type);

            iv.setImageResource(model.resId);

            return v;

        }


    }

    /**
     * A tile's label, used both as the displayed text and as the click-dispatch key, plus its icon
     * drawable id.
     */
    public class TypeModel {

        String type;
        int resId;

        public TypeModel(String type, int resId) {
            this.type = type;
            this.resId = resId;
        }
    }
}
