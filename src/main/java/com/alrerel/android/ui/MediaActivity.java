/*
 * Shows one image full screen. The activity reads an Attachment parcel or a data URI from its
 * launching intent. It packs that item, an optional title, a version string and a share flag into
 * a Bundle, then installs ImageHolderFragment in R.id.container. The fragment reads the Bundle in
 * onCreate and, once its view exists, loads the image through AlrerelGlide into a zoomable
 * PhotoView. When an original_uri extra is present and the network is up, it loads that image into
 * the same view as a second pass; the share menu item appears only for attachments launched with
 * sharing enabled.
 */
package com.alrerel.android.ui;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.utils.AlrerelGlide;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.PrefHelper;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;

import java.io.File;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Attachments with a type other than "image", or intents carrying neither an attachment nor a URI,
 * close the activity without showing anything.
 */
public class MediaActivity extends AbstractBaseActivity{
	
	/** Key to use when putting {@link com.alrerel.android.persist.db.conversations.Attachment} as Bundle argument. */
	static final String ATTACHMENT_LABEL_KEY = "attachment";
	Fragment mContentFragment;
    /**
     * Held as a field so the internal-storage check further down can still change the share flag
     * on the same Bundle instance that was passed to setArguments.
     */
    Bundle bundle = new Bundle();
	/**
	 * Replaced by the "version" extra when extras exist; a missing key makes it null, which the
	 * null checks below skip.
	 */
	private String version = "";


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_media);

        // If the intent has no extras, getExtras() returns null and the call throws inside the
        // try, so title stays null and the R.string.photo fallback below is used.
        String title = null;
        try{
            title = getIntent().getExtras().getString("title");
        }catch (Exception e){}

		ActionBar actionBar = getSupportActionBar();
		if(null != actionBar){
            if(null != title) {
                actionBar.setTitle(title);
            }else{
                actionBar.setTitle(R.string.photo);
            }
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowHomeEnabled(false);
		}

        try{
            version = getIntent().getExtras().getString("version");
        } catch (Exception e){}



		Attachment att = getIntent().getParcelableExtra(ATTACHMENT_LABEL_KEY);
		Uri	uri = getIntent().getData();
		// The attachment wins when both are present; with neither, the else branch finishes the
		// activity.
		if(null != att || null != uri) {
            if(att!=null){
                String attachType = att.getAttachmentType();
                bundle.putParcelable(ATTACHMENT_LABEL_KEY, att);
                // Any non-image attachment finishes the activity and returns before a fragment
                // transaction is attempted.
                if(attachType.equals("image")){
                    mContentFragment = new ImageHolderFragment();
                    // Sharing is enabled only here, because the share action builds its stream URI
                    // from the attachment.
                    bundle.putBoolean("share", true);
                    if(version!=null)
                        bundle.putString("version", version);
                    mContentFragment.setArguments(bundle);
                }else {
                    finish();
                    return;
                }
            } else if(uri!=null){
                // A plain URI has no attachment to share, so share is false; original_uri may be
                // null, which the fragment treats as "no second load".
                mContentFragment = new ImageHolderFragment();
                bundle.putParcelable("uri", uri);
                bundle.putString("original_uri", getIntent().getStringExtra("original_uri"));
                bundle.putBoolean("share", false);
                if(version!=null)
                    bundle.putString("version", version);
                mContentFragment.setArguments(bundle);
            }

            // This runs after setArguments and writes into that same Bundle, so when internal
            // storage is preferred sharing is turned off for either branch.
            if(PrefHelper.shouldUseInternalStorage(false)){
                bundle.putBoolean("share", false);
            }

            // replace keeps a single content fragment in the container.
            getFragmentManager().beginTransaction().replace(R.id.container, mContentFragment).commit();
		}
		else {
			finish();
		}
	}


    /**
     * Displays the image described by its arguments in a PhotoView and offers a share action; it
     * must be created with arguments, since onCreate reads getArguments() without a null check.
     */
    public static class ImageHolderFragment extends Fragment{

        private static final String TAG = ImageHolderFragment.class.getName();
        PhotoView mImage;
        Attachment mImageAttachment;
        /**
         * Stays false when the "share" key is absent, which hides the share item.
         */
        private boolean shareEnabled;
        private ProgressBar pBar;
        Uri imageUri;
        private String originalUri;
        private String version = "";
        /**
         * Created in onCreateView around mImage; update() is called after each successful load to
         * refresh the zoom view.
         */
        PhotoViewAttacher attacher;

        public ImageHolderFragment(){}

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Only one of these is set by MediaActivity, depending on the launch path;
            // onViewCreated prefers the attachment.
            mImageAttachment = getArguments().getParcelable(MediaActivity.ATTACHMENT_LABEL_KEY);
            imageUri = getArguments().getParcelable("uri");

            originalUri = getArguments().getString("original_uri");

            if(getArguments().containsKey("share")){
                shareEnabled = getArguments().getBoolean("share");
            }

            if(getArguments().containsKey("version")){
                version = getArguments().getString("version");
            }

            // Needed for onCreateOptionsMenu and onPrepareOptionsMenu below to be called.
            setHasOptionsMenu(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_media, container, false);
            mImage = (PhotoView) rootView.findViewById(R.id.media_content);
            attacher = new PhotoViewAttacher(mImage);
            pBar = (ProgressBar) rootView.findViewById(R.id.pBar);
            return rootView;
        }

        @Override
        public void onViewCreated(final View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            // Pinch zoom is turned off before the load starts.
            mImage.setZoomable(false);

            Uri uri = null;
            if(mImageAttachment!=null)
                uri = getUriFromAttachment();
            else uri = imageUri;

            // With no URI nothing is loaded and no alert is shown.
            if (null != uri) {
                LogUtils.d(TAG, "URI: " + uri.toString());
                // On success the progress bar is hidden and attacher.update() is posted 10 ms
                // later on the view's queue, after the load callback returns; on failure an alert
                // lets the user close the screen.
                AlrerelGlide.getAlrerelGlide(new AlrerelGlide.GlideLoadListener() {
                            @Override
                            public void onGlideComplete(boolean success) {
                                pBar.setVisibility(View.GONE);
                                if (success) {
                                    view.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            attacher.update();
                                        }
                                    }, 10);
                                } else {
                                    showFileNotLoadedAlert();
                                }
                            }
                        }
                ).load(AlrerelApp.getContext(), uri, mImage, version);

                // Second pass: the original image is loaded into the same view after the first
                // request, and a failure here hides the progress bar without showing the alert.
                if (originalUri != null && Utils.isNetworkAvailable(AlrerelApp.getContext())) {
                    AlrerelApp.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlrerelGlide.getAlrerelGlide(new AlrerelGlide.GlideLoadListener() {
                                @Override
                                public void onGlideComplete(boolean success) {
                                    pBar.setVisibility(View.GONE);
                                    if (success) {
                                        view.postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                attacher.update();
                                            }
                                        }, 10);
                                    }
                                }
                            }).load(AlrerelApp.getContext(), Uri.parse(originalUri), mImage, version);
                        }
                    });
                }
            }
        }


        /**
         * The alert's button finishes the host activity, closing the viewer.
         */
        private void showFileNotLoadedAlert(){

            Ui.alert(getActivity(),
                    R.string.file_doesnt_exist_on_phone,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    }
            );
        }

        /**
         * The local file path is preferred; otherwise every "medium" in the server URI is replaced
         * with "original", e.g. "/files/medium/a.jpg" becomes "/files/original/a.jpg". Returns
         * null when neither URI is set.
         */
        private Uri getUriFromAttachment() {
            Uri uri = null;
            if(mImageAttachment.getLocalUri() != null){
                uri = Uri.fromFile(new File(mImageAttachment.getLocalUri()));
            } else if (mImageAttachment.getServerUri() != null){
                uri = Uri.parse(mImageAttachment.getServerUri().replace("medium", "original"));
            }
            return uri;
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            super.onCreateOptionsMenu(menu, inflater);

            inflater.inflate(R.menu.menu_media, menu);
        }

        @Override
        public void onPrepareOptionsMenu(Menu menu) {

            // Runs each time the menu is prepared, so the share item from menu_media is removed
            // unless sharing was enabled in the arguments.
            if(!shareEnabled){
                menu.removeItem(R.id.media_share);
            }

            super.onPrepareOptionsMenu(menu);
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean handled = true;
            switch (item.getItemId()) {
                case android.R.id.home:
                    getActivity().finish();
                    break;

                // shareEnabled is true only on the attachment path, so mImageAttachment is
                // non-null whenever this item is visible.
                case R.id.media_share:

                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    // The stream is either the local file URI or the original-size server URI from
                    // getUriFromAttachment.
                    shareIntent.putExtra(Intent.EXTRA_STREAM, getUriFromAttachment());
                    shareIntent.setType("image/*");
                    startActivity(Intent.createChooser(shareIntent, getResources().getText(R.string.send_to)));
                    break;

                default:
                    handled = super.onOptionsItemSelected(item);
            }

            return handled;
        }
    }
}
