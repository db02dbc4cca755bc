/*
 * Shows a dialog grid of attachment choices (photo, video, gallery, location, contact, file and
 * form). It reports the chosen entry's id, not its grid position, to an AttachDialogListener and
 * then dismisses itself. The choices live in one static list shared by every instance. When
 * disableForms has been called before the view is created, the grid shows a copy of that list
 * without its last entry. The disabled flag survives recreation through the saved-instance Bundle,
 * and both show overloads log and swallow IllegalStateException.
 */
package com.alrerel.android.ui;

import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.alrerel.android.R;
import com.alrerel.android.utils.Lists;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

import uk.co.ribot.easyadapter.EasyAdapter;
import uk.co.ribot.easyadapter.ItemViewHolder;
import uk.co.ribot.easyadapter.PositionInfo;
import uk.co.ribot.easyadapter.annotations.LayoutId;
import uk.co.ribot.easyadapter.annotations.ViewId;

public class AttachmentDialogFragment extends DialogFragment {

    @BindView(R.id.attach_grid_view) GridView mGridView;

    private AttachDialogListener listener;
    /**
     * Set in onCreateView and released in onDestroyView.
     */
    Unbinder unbinder;
    /**
     * Read only in setUpAttachGrid, so it must be set before onCreateView runs to affect the grid.
     */
    private boolean formsDisabled;
    private static final String STATE_FORMS_DISABLED = "forms_disabled";
    /**
     * Filled once by the static block below; the form entry has to stay last because
     * setUpAttachGrid hides forms by dropping the final element.
     */
    private static ArrayList<Attachment> mAttachments = Lists.newArrayList();

    public static AttachmentDialogFragment newInstance() {
        return new AttachmentDialogFragment();
    }

    static {
        // Listeners receive these ids (1 to 5, 11 and 12), not positions, so callers must match on
        // ids.
        mAttachments.add(new Attachment(1, R.drawable.ic_ui_icon_attaches_photo,
                R.string.take_photo));

        mAttachments.add(new Attachment(2, R.drawable.ic_ui_icon_attaches_video,
                R.string.take_video));

        mAttachments.add(new Attachment(3, R.drawable.ic_ui_icon_attaches_gallery,
                R.string.send_gallery));

        mAttachments.add(new Attachment(4, R.drawable.ic_ui_icon_attaches_send_location,
                R.string.send_location));

        mAttachments.add(new Attachment(5, R.drawable.ic_ui_icon_attaches_send_contact,
                R.string.send_contact));

        mAttachments.add(new Attachment(11, R.drawable.ui_send_files, R.string.attach_file));

        mAttachments.add(new Attachment(12, R.drawable.ic_ui_icon_attaches_form,
                R.string.attach_form_label));
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        getDialog().setTitle(getString(R.string.tittle_attach_to_conversion));

        View v = inflater.inflate(R.layout.attach_view, container, false);
        unbinder = ButterKnife.bind(this, v);

        // Restores the flag on recreation, using the current value as the default when the key is
        // absent.
        if (savedInstanceState != null) {
            formsDisabled = savedInstanceState.getBoolean(STATE_FORMS_DISABLED, formsDisabled);
        }

        setUpAttachGrid();
        setUpAttachItemClickListener();

        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unbinder.unbind();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_FORMS_DISABLED, formsDisabled);
    }

    private void setUpAttachGrid() {
        if(formsDisabled) {
            // Copies the list so that removing the form entry leaves the shared static list
            // intact.
            List<Attachment> noformAttachments = new ArrayList<>(mAttachments);
            noformAttachments.remove(noformAttachments.size() - 1);
            mGridView.setAdapter(new EasyAdapter<>(getActivity(), AttachHolder.class,
                    noformAttachments));
        }else {
            mGridView.setAdapter(new EasyAdapter<>(getActivity(), AttachHolder.class,
                    mAttachments));
        }
    }

    /**
     * Only records the flag and does not rebuild a grid that already exists, so it must be called
     * before the dialog's view is created.
     */
    public void disableForms() {
        formsDisabled = true;


    }

    private void setUpAttachItemClickListener() {
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                onItemSelected(position);
            }
        });
    }

    /**
     * Optional; with no listener a tap just dismisses the dialog.
     */
    public void setDialogListener(AttachDialogListener listener) {
        this.listener = listener;
    }

    private void onItemSelected(int position) {
        if (listener != null) {
            // The position indexes the full list even when forms are hidden, which still matches
            // because only the last entry is removed: position 2 gives id 3 in both cases.
            listener.onItemSelected(mAttachments.get(position).getId());
        }

        // Every selection closes the dialog, whether or not a listener is set.
        dismiss();
    }

    @Override
    public int show(FragmentTransaction transaction, String tag) {
        int show;
        try {
            // Returns -1 instead of a transaction id when showing throws IllegalStateException.
            show = super.show(transaction, tag);
        } catch (IllegalStateException iExp) {
            Timber.e(iExp, "iExp");
            show = -1;
        }

        return show;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            super.show(manager, tag);
        } catch (IllegalStateException iExp) {
            Timber.e(iExp, "iExp");
        }
    }

    /**
     * Pairs a selection id with drawable and string resource ids for one grid cell.
     */
    public static class Attachment {
        private int id;

        private int iconResId;

        private int tittleResId;

        public Attachment(int id, int iconResId, int tittleResId) {
            this.id = id;
            this.iconResId = iconResId;
            this.tittleResId = tittleResId;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getIconResId() {
            return iconResId;
        }

        public void setIconResId(int iconResId) {
            this.iconResId = iconResId;
        }

        public int getTittleResId() {
            return tittleResId;
        }

        public void setTittleResId(int tittleResId) {
            this.tittleResId = tittleResId;
        }
    }

    @LayoutId(R.layout.attach_view_item)
    public static class AttachHolder extends ItemViewHolder<Attachment> {

        @ViewId(R.id.icon)
        ImageView icon;

        @ViewId(R.id.title)
        TextView tittle;

        public AttachHolder(View view) {
            super(view);
        }

        @Override
        public void onSetValues(Attachment item, PositionInfo positionInfo) {
            icon.setImageResource(item.getIconResId());
            tittle.setText(item.getTittleResId());
        }
    }
}
