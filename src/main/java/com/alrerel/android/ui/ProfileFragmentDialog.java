/*
 * Shows a dialog listing ways to set a profile image and reports the tapped choice to the host
 * activity. onAttach captures the host as the Callback. onCreateView then binds the list view,
 * fills a static action list, attaches an EasyAdapter and sets the click handler, in that order. A
 * tap passes the action's id to Callback.selected and dismisses the dialog, and onDestroyView
 * releases the view bindings.
 */
package com.alrerel.android.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.alrerel.android.R;

import java.util.ArrayList;

import uk.co.ribot.easyadapter.EasyAdapter;
import uk.co.ribot.easyadapter.ItemViewHolder;
import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.annotations.LayoutId;
import uk.co.ribot.easyadapter.annotations.ViewId;

public class ProfileFragmentDialog extends DialogFragment {

    @BindView(R.id.set_image_type_listView)
    ListView mImageActionTypesListView;

    /**
     * Static, so all instances share one list; each onCreateView rebuilds it, replacing whatever
     * an earlier dialog put there.
     */
    private static ArrayList<ImageAction> mImageActionTypes;

    /**
     * Stays null when the host activity does not implement Callback, because the failed cast is
     * only logged.
     */
    private Callback mCb;

    Unbinder unbinder;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mCb = (Callback) activity;
        } catch (ClassCastException e) {
            Log.e("ProfileFragmentDialog", activity.getLocalClassName() + " must implement ProfileFragmentDialog.Callback ");
        }
    }

    /**
     * The ids 1 and 2 that addImageTypes assigns match IMAGE_FROM_CAMERA and IMAGE_FROM_GALLERY;
     * selected receives one of those ids.
     */
    public interface Callback {
        int IMAGE_FROM_CAMERA = 1;
        int IMAGE_FROM_GALLERY = 2;
        int DELETE_IMAGE = 3;
        void selected(int actionId);
    }

    /**
     * Sets no arguments, so unless the caller adds a "group_avatar" flag, addImageTypes falls back
     * to the selfie wording.
     */
    public static ProfileFragmentDialog newInstance(){
        ProfileFragmentDialog frag = new ProfileFragmentDialog();
        return frag;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.add_photo));
        View v = inflater.inflate(R.layout.set_image_type_list_view, container, false);
        // Binding has to come before the setup calls below, since they use
        // mImageActionTypesListView.
        unbinder = ButterKnife.bind(this, v);
        // The list is filled before the adapter is created so that the adapter receives the
        // current items.
        addImageTypes();
        setUpImageTypeList();
        setUpSetImageTypeItemClickListener();
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    private void addImageTypes() {
        mImageActionTypes = new ArrayList<>();
        boolean isGroupAvatar = false;
        // A missing arguments bundle or a missing key both leave isGroupAvatar false.
        if (getArguments() != null) {
            isGroupAvatar = getArguments().getBoolean("group_avatar");
        }
        if (isGroupAvatar) {
            mImageActionTypes.add(new ImageAction(1, getString(R.string.take_picture)));
        } else {
            mImageActionTypes.add(new ImageAction(1, getString(R.string.take_selfie)));
        }
        mImageActionTypes.add(new ImageAction(2, getString(R.string.select_from_gallery)));
    }

    private void setUpImageTypeList() {
        // EasyAdapter builds one ImageHolderType row per ImageAction, keeping the list order.
        mImageActionTypesListView.setAdapter(new EasyAdapter<>(getActivity(), ImageHolderType.class, mImageActionTypes));
    }

    private void setUpSetImageTypeItemClickListener() {
        mImageActionTypesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes the same list the adapter shows; for example, tapping row 1
                // sends id 2, the gallery choice.
                mCb.selected(mImageActionTypes.get(position).getId());
                dismiss();
            }
        });
    }


    /**
     * Pairs an action id with the label text shown in its row.
     */
    public static class ImageAction {

        private int mId;
        private String mType;

        public ImageAction(int mId, String mType) {
            this.mId = mId;
            this.mType = mType;
        }

        public int getId() {
            return mId;
        }

        public void setId(int mId) {
            this.mId = mId;
        }

        public String getType() {
            return mType;
        }

        public void setType(String mType) {
            this.mType = mType;
        }
    }

    /**
     * LayoutId supplies the row layout and ViewId binds its item TextView for EasyAdapter.
     */
    @LayoutId(R.layout.set_profile_image_item)
    public static class ImageHolderType extends ItemViewHolder<ImageAction> {
        @ViewId(R.id.item)
        TextView type;

        public ImageHolderType(View view) {
            super(view);
        }

        @Override
        public void onSetValues(ImageAction item, PositionInfo positionInfo) {
            type.setText(item.getType());
        }
    }
}
