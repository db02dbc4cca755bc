/*
 * Shows a group conversation's settings and saves edits to it. onCreate looks up the conversation
 * from the "convUuid" extra and fills the views from it. Name, description and avatar editing are
 * unlocked only when the signed-in user's layer id matches the creator's. A new avatar goes from a
 * gallery or camera pick, through ImageCropperActivity, into mImageUri, which survives recreation
 * through the saved state. Done compares the fields with the stored conversation, queues an
 * UpdateConversationJob only when name, description or avatar changed, applies pin and mute
 * differences, and closes the screen.
 */
package com.alrerel.android.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.common.IntentFactory;
import com.alrerel.android.components.ServiceBinder;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.controllers.ConversationController;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.jobs.UpdateConversationJob;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.utils.BundleBuilder;
import com.alrerel.android.utils.CircleTransformation;
import com.alrerel.android.utils.Connectivity;
import com.alrerel.android.utils.CustomNotification;
import com.alrerel.android.utils.Ui;
import com.birbit.android.jobqueue.JobManager;
import com.kbeanie.multipicker.api.CameraImagePicker;
import com.kbeanie.multipicker.api.ImagePicker;
import com.kbeanie.multipicker.api.callbacks.ImagePickerCallback;
import com.kbeanie.multipicker.api.entity.ChosenImage;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.List;

import timber.log.Timber;

/**
 * Activity to show the details
 * about the group. It provides options
 * to modify and exit from the
 * conversation.
 */
public class GroupSettingsActivity extends AbstractAppsUpdatedActivity implements ProfileFragmentDialog.Callback, CompoundButton.OnCheckedChangeListener,
        ImagePickerCallback{

    /**
     * Conversation id from the launching intent. It may be null, in which case no ServiceBinder is
     * made and Done shows an error toast instead of saving.
     */
    String mConvUuid;
    @BindView(R.id.avatar)
    ImageView mGroupAvatar;
    @BindView(R.id.conversation_name)
    EditText mNameEditText;
    @BindView(R.id.group_description)
    EditText mGroupDesc;
    @BindView(R.id.leave_conversation)
    TextView mLeaveConversationButton;
    @BindView(R.id.pin_conv)
    CheckBox mPinConv;
    @BindView(R.id.mute_conv)
    CheckBox mMuteConv;
    @BindView(R.id.tvNotificationName)
    TextView mNotificationToneName;
    /**
     * Looked up in onCreate; loadGroupDetails, the Done comparisons and updateActions all read
     * their pinned, muted, name, description and image values from it.
     */
    Conversation mConversation;
    private ConversationManager mConversationManager;
    private ConversationController mConvController;
    private ServiceBinder mServiceBinder;
    CustomNotification mCustomNotification;
    private static final int REQUEST_CROP = 304;
    /**
     * Path of the newest chosen image: first the picker's original path, then the cropped file's
     * absolute path. It stays null until a pick happens, and null keeps isAvatarModified false.
     */
    String mImageUri;
    private ImagePicker imagePicker;
    private CameraImagePicker cameraImagePicker;
    /**
     * Attached to the avatar only when the user is the group creator. Without a connection it
     * shows a toast; otherwise it opens the picker dialog, whose choice returns through
     * selected(int).
     */
    View.OnClickListener mAvatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (Connectivity.isConnected(GroupSettingsActivity.this)) {
                ProfileFragmentDialog dFragment = new ProfileFragmentDialog();
                dFragment.setArguments(new BundleBuilder()
                        .putBoolean("group_avatar", true)
                        .build());
                // Show DialogFragment
                dFragment.show(getFragmentManager().beginTransaction(), "dialog_fragment");
            } else {
                Toast.makeText(GroupSettingsActivity.this, GroupSettingsActivity.this.getText(R.string.no_connection), Toast.LENGTH_LONG).show();
            }
        }
    };



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.conversation_settings);
        ButterKnife.bind(this);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(false);
        }
        mConvUuid = getIntent().getStringExtra("convUuid");
        mConversationManager = ConversationManager.getInstance();
        mConvController = ConversationController.instance();
        // May be null when the extra is missing or unknown; loadGroupDetails,
        // adjustLeaveConversationButtonVisibility and Done each check for that.
        mConversation = mConversationManager.getConversation(mConvUuid);
        if(mConvUuid != null){
            mServiceBinder  = new ServiceBinder(this, mConvUuid);
        }
        loadGroupDetails();
        adjustLeaveConversationButtonVisibility();
        // CustomNotification receives mConversation even when it is null, and the file name it
        // reports becomes the tone label.
        mCustomNotification = new CustomNotification(this, mConversation);
        String fileName = mCustomNotification.getFileName();
        updateNotificationTone(fileName);
    }

    /**
     * method to load the existing details
     * of the conversation.
     */
    private void loadGroupDetails(){
        if(mConversation != null){
            mPinConv.setChecked(mConversation.isPinned());
            mMuteConv.setChecked(mConversation.isMuted());
            String convName = mConversation.getConvName();
            // Generated names are not copied into the field, so it starts empty and Done rejects
            // it until the creator types a name.
            if(!TextUtils.isEmpty(convName) && !mConversation.isConvNameGenerated()){
                mNameEditText.setText(convName);
            }
            if (mConversation.getGroupImageUri()!= null) {
                // Picasso loads the stored path as a file; if the load fails it shows the group
                // icon.
                Picasso.with(this).load(new File(mConversation.getGroupImageUri()))
                        .error(R.drawable.ui_icon_top_bar_groups)
                        .transform(new CircleTransformation())
                        .into(mGroupAvatar);
            } else {
                Picasso.with(this).load(R.drawable.ui_icon_top_bar_groups).into(mGroupAvatar);
            }
            mGroupDesc.setText(mConversation.getDescription());

        }
    }

    /**
     * Re-reads the conversation by id. If none is found or the user's layer id is empty, the views
     * keep their layout state. The creator gets the name and description fields enabled, the
     * avatar click listener, and a hidden leave button. Any other member gets those views disabled
     * and the leave button shown. Done later uses the name field's enabled state to decide whether
     * to save anything but pin and mute.
     */
    private void adjustLeaveConversationButtonVisibility() {
        AlrerelContact self = ContactsManager.getInstance().getSelf(false);
        Conversation conversation = mConversation==null?null:ConversationManager.getInstance().getConversationById(mConversation.getId());
        if (conversation != null) {
            Timber.d("Conversation info of the member : " + conversation);
            AlrerelContact convCreator = null;

            if (conversation != null) {
                convCreator = conversation.getCreator();
            }

            if (!TextUtils.isEmpty(self.getLayerId())) {
                if (convCreator!=null&&convCreator.getLayerId().equals(self.getLayerId())) {//Self is the creator of the group
                    Timber.d("Self is the creator");
                    mNameEditText.setEnabled(true);
                    mGroupDesc.setEnabled(true);
                    mGroupAvatar.setOnClickListener(mAvatarClickListener);
                    mLeaveConversationButton.setVisibility(View.GONE);
                } else {//Creator is another user
                    Timber.d("Creator is another user");
                    mNameEditText.setEnabled(false);
                    mGroupDesc.setEnabled(false);
                    mGroupAvatar.setEnabled(false);
                    mLeaveConversationButton.setVisibility(View.VISIBLE);
                }
            }

        }
    }

    /**
     * Done option that updates the existing
     * details on save.
     * @param menu menu
     * @return result of the superclass implementation
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 5001 is the one onOptionsItemSelected routes to updateGroupDataToAlrerelServer.
        menu.add(Menu.NONE, 5001, Menu.NONE, R.string.message_expiry_done)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only unknown items fall through to the superclass; Done and home report the event as
        // handled.
        boolean result = true;
        switch (item.getItemId()) {
            case 5001:
                updateGroupDataToAlrerelServer();
                break;

            case android.R.id.home:
                finish();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * method to leave the group.
     * @param textView text view
     */
    @OnClick(R.id.leave_conversation)
    public void leaveConversation(TextView textView) {
        LeaveConversationDialogFragment lcdf = new LeaveConversationDialogFragment();
        Bundle b = new Bundle();
        // Without a conversation the dialog receives an empty bundle.
        if(mConversation != null){b.putString("convUuid", mConversation.getUuid());}
        lcdf.setArguments(b);
        lcdf.show(getFragmentManager(), "leave_dialog");
    }


    @OnClick(R.id.notificationSound)
    public void changeSound(RelativeLayout relativeLayout) {
        mCustomNotification.showNotificationTonePicker(this);
    }

    @Override
    public void selected(int id) {
        // Id 1 starts the camera and 2 the gallery; any other id is ignored.
        switch (id) {
            case 1:
                takePicture();
                break;
            case 2:
                openGallery();
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Applies the change at once to both the controller and the manager, then broadcasts a
        // conversation update.
        switch (compoundButton.getId()) {
            case R.id.pin_conv :
                if (b) {
                    mConvController.pinConversation(mConvUuid);
                    mConversationManager.pinConversationByUuid(mConvUuid);
                } else {
                    mConvController.unPinConversationCallback(mConvUuid);
                    mConversationManager.unPinConversationByUuid(mConvUuid);
                }
                Ui.sendBroadcast(this, IntentFactory.conversationUpdated());

                break;
            case R.id.mute_conv :
                if (b) {
                    mConvController.muteConversation(mConvUuid);
                    mConversationManager.muteConversationByUuid(mConvUuid);
                } else {
                    mConvController.unMuteConversation(mConvUuid);
                    mConversationManager.unMuteConversationByUuid(mConvUuid);
                }
                Ui.sendBroadcast(this, IntentFactory.conversationUpdated());
                break;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 5 carries the tone picker result, REQUEST_CROP the cropper, and 3111 and 4222
        // the gallery and camera pickers. Results other than RESULT_OK are ignored.
        switch (requestCode) {
            case 5 : // notification tone picker
                if (resultCode == Activity.RESULT_OK) {
                    Uri uri = data
                            .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                    mCustomNotification.setNotificationTone(uri);
                    String fileName = mCustomNotification.getFileName(uri);
                    updateNotificationTone(fileName);
                }
                break;
            case REQUEST_CROP:
                if(resultCode == RESULT_OK){
                    Uri uri = data.getData();
                    // The cropper returns a file URI; its path becomes the new avatar and replaces
                    // mImageUri.
                    File file = new File(uri.getPath());
                    setNewProfileImage(file);
                }
                break;
            case 3111:{ // image picked from the gallery
                if (resultCode == Activity.RESULT_OK) {
                    // The picker is null if the activity was recreated while the gallery was open,
                    // so it is rebuilt and its callback set before the result is submitted.
                    if (imagePicker == null) {
                        imagePicker = new ImagePicker(this);
                        imagePicker.setImagePickerCallback(this);
                    }
                    imagePicker.submit(data);
                }
                break;
            }

            case 4222:{ // image taken with the camera
                if (resultCode == Activity.RESULT_OK) {
                    if (cameraImagePicker == null) {
                        cameraImagePicker = new CameraImagePicker(this);
                        // After recreation, reinitialize gives the new picker the output path
                        // restored into mImageUri by onRestoreInstanceState.
                        cameraImagePicker.reinitialize(mImageUri);
                        cameraImagePicker.setImagePickerCallback(this);
                    }
                    cameraImagePicker.submit(data);
                }
                break;
            }

        }
    }

    /**
     * method to show the updated notification tone.
     * @param fileName
     */
    private void updateNotificationTone(String fileName) {
        mNotificationToneName.setText(fileName);
    }

    /**
     * method to perform the action when
     * done is pressed from the menu option.
     */
    private void updateGroupDataToAlrerelServer(){
        boolean isNameDeleted = false;
        // Offline, a dialog that cannot be cancelled is shown; its OK button closes the screen
        // without saving anything.
        if (Connectivity.isConnected(this)) {
            if (!TextUtils.isEmpty(mConvUuid) && mConversation != null) {
                // The name field is enabled only for the creator, so other members skip the job
                // and only get pin and mute applied.
                if(mNameEditText.isEnabled()){
                    String modifiedName = mNameEditText.getText().toString().trim();
                    String newDesc = mGroupDesc.getText().toString().trim();
                    // An empty name sets an error on the field and returns before finish, leaving
                    // the screen open for correction.
                    if(TextUtils.isEmpty(modifiedName)) {
                        mNameEditText.setError(getString(R.string.group_name_required_error));
                        return;
                    }
                    if(modifiedName == null)//Conversation name is deleted
                        isNameDeleted = true;
                    boolean nameModifiedValue = isNameModified(modifiedName);
                    boolean isAvatarModified = isAvatarModified();
                    boolean isDescModified = isDescriptionModified(newDesc);
                    // Example: name "Team" unchanged, description "a" changed to "b", no new
                    // image; only isDescModified is true, yet the job still receives all the
                    // values and flags.
                    if(nameModifiedValue || isAvatarModified || isDescModified){

                        JobManager jobManager = AlrerelApp.getJobManager();
                        jobManager.addJobInBackground(new UpdateConversationJob(nameModifiedValue, modifiedName, isDescModified, newDesc, mConvUuid, isAvatarModified, mImageUri, isNameDeleted));

                    }
                }
                // Runs for creators and other members alike, before the screen closes.
                updateActions();

            } else {
                Toast.makeText(this, getString(R.string.title_update_error), Toast.LENGTH_SHORT).show();
            }
            // The screen closes after saving or after the error toast, but not after the
            // empty-name return.
            finish();
        } else {
            AlertDialog.Builder b = new AlertDialog.Builder(this);
            b.setTitle(R.string.title_error);
            b.setMessage(R.string.not_update_title);
            b.setCancelable(false);
            b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    finish();
                }
            });
            b.show();
        }


    }

    private boolean isAvatarModified() {
        // Example: stored "/a.jpg" and mImageUri "/b.jpg" give true; equal paths or a null
        // mImageUri give false.
        return mImageUri != null && !TextUtils.equals(mConversation.getGroupImageUri(),mImageUri);
    }

    private boolean isNameModified(String modifiedName) {
        // TextUtils.equals treats two nulls as equal, so a null stored name counts as changed only
        // when the typed name differs.
        return !TextUtils.equals(mConversation.getConvName(),modifiedName);
    }

    private boolean isDescriptionModified(String modifiedName) {
        return !TextUtils.equals(mConversation.getDescription(),modifiedName);
    }

    private void updateActions() {
        // Compares each checkbox with the stored state and acts only on a difference. Example:
        // stored muted and box unchecked calls unmute and broadcasts once; matching states send no
        // broadcast.
        boolean muteChecked = mMuteConv.isChecked();
        if (mConversation.isMuted() && !muteChecked) {
            mConvController.unMuteConversation(mConvUuid);
            mConversationManager.unMuteConversationByUuid(mConvUuid);
            Ui.sendBroadcast(this, IntentFactory.conversationUpdated());
        } else if (!mConversation.isMuted() && muteChecked) {
            mConvController.muteConversation(mConvUuid);
            mConversationManager.muteConversationByUuid(mConvUuid);
            Ui.sendBroadcast(this, IntentFactory.conversationUpdated());
        }

        boolean pinChecked = mPinConv.isChecked();
        if (mConversation.isPinned() && !pinChecked) {
            mConvController.unPinConversationCallback(mConvUuid);
            mConversationManager.unPinConversationByUuid(mConvUuid);
            Ui.sendBroadcast(this, IntentFactory.conversationUpdated());
        } else if (!mConversation.isPinned() && pinChecked) {
            mConvController.pinConversation(mConvUuid);
            mConversationManager.pinConversationByUuid(mConvUuid);
            Ui.sendBroadcast(this, IntentFactory.conversationUpdated());
        }
    }

    private void openGallery() {
        // A new picker replaces any earlier one, so the result reaches this instance and its
        // callback.
        imagePicker = new ImagePicker(this);
        imagePicker.setImagePickerCallback(this);
        imagePicker.pickImage();
    }

    private void takePicture() {
        // The new picker replaces any earlier one; onActivityResult reuses it unless the activity
        // was recreated.
        cameraImagePicker = new CameraImagePicker(this);
        cameraImagePicker.setImagePickerCallback(this);
        try {
            // The returned path is where the camera will write; it is kept for cropping and for
            // state restore. A failure is logged and shown to the user, and mImageUri keeps its old value.
            mImageUri = cameraImagePicker.pickImage();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.title_error), Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, getString(R.string.title_error), Toast.LENGTH_SHORT).show();
        }
    }
    @Override public void onError(String s) {}

    @Override
    public void onImagesChosen(List<ChosenImage> list) {
        // Only the first chosen image is used, so the list must hold at least one entry.
        mImageUri = list.get(0).getOriginalPath();
        cropPicture();
    }

    private void cropPicture(){
        // The cropper's result comes back to onActivityResult under REQUEST_CROP.
        Intent intent = new Intent(GroupSettingsActivity.this, com.alrerel.android.ui.ImageCropperActivity.class);
        intent.setData(Uri.fromFile(new File(mImageUri)));
        startActivityForResult(intent, REQUEST_CROP);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-empty path is saved, so on restore mImageUri keeps its current value when no
        // key is present.
        if (mImageUri != null && !mImageUri.isEmpty()) {
            outState.putString("image_path", mImageUri);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState.containsKey("image_path")) {
            mImageUri = savedInstanceState.getString("image_path");

        }
    }

    private void setNewProfileImage(File file) {
        // The cropped file's path replaces the original, so Done sends and compares the cropped
        // image; if Picasso cannot load it, the add-photo drawable is shown.
        mImageUri = file.getAbsolutePath();
        Picasso.with(this).load(file).error(R.drawable.add_photo).transform(new CircleTransformation()).into(mGroupAvatar);
    }
}
