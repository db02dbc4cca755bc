package com.alrerel.android.utils;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import timber.log.Timber;

/**
 * Loads contact avatars into ImageViews through Picasso with circle transforms. Each load call
 * overwrites mAvatar, mContact and mDrawable, so one instance serves one load at a time.
 */
public class ProfileImageManager {
	/**
	 * These are static and shared by all instances. downloadedAlrerelIds holds ids whose download
	 * was started. profilesInProgress maps ids to download ids until the download finishes or
	 * fails.
	 */
	private static Set<String> downloadedAlrerelIds = new HashSet<>();
	private static HashMap<String,Long> profilesInProgress = new HashMap<>();
	protected ImageView mAvatar;
	protected AlrerelContact mContact;
	protected int mDrawable;
	private ContactsManager mContactManager = ContactsManager.getInstance();
	protected Picasso mPicasso;

	public ProfileImageManager() {
		mPicasso = AlrerelApp.getPicasso();
	}

	/**
	 * A null contact is logged and the view is left unchanged. A server avatar with an alrerelId
	 * loads the local file or the remote thumbnail. A server avatar without an id reports an event
	 * and shows the drawable. With no server avatar, the stored photo uri is loaded, and it may be
	 * null.
	 */
	public void getAvatarStoreUri(final ImageView avatar, final int drawable, final AlrerelContact contact, final int avatarSize) {
		if (contact == null) {
			Timber.e("Contact is null");
			return;
		}
		mDrawable = drawable;
		mAvatar = avatar;
		mContact = contact;
		String photoUriString = contact.getPhotoUri();
		// There is an avatar set on Server - so make sure we have it in local before loading in UI
		if (contact.hasAvatar()) {
			if (!TextUtils.isEmpty(contact.getAlrerelId())) {
				Uri photoUri = getAvatarUri(contact);
				loadAvatar(photoUri, mAvatar, avatarSize);
			} else { // No Id
				sendEvent(contact);
				LogUtils.crashlyticsLog(getClass().getName(),"Unable to load profile image");
				LogUtils.crashlyticsLog(new Throwable("Missing alrerelId: " + contact.toString()));
				mPicasso.load(drawable).into(avatar);
			}
		} else { // No Avatar on server
			setAvatar(photoUriString,avatarSize);
		}
	}

	/**
	 * Prefers an existing local file. Otherwise it returns the remote thumbnail URI built from the
	 * alrerelId.
	 */
	private Uri getAvatarUri(AlrerelContact alrerelContact) {
		Uri photoUri = null;
		if(alrerelContact.getPhotoUri()!=null) {
			File file = new File(alrerelContact.getPhotoUri());
			if (file.exists()) {
				photoUri = Uri.fromFile(file);
				return photoUri;
			}
		}
		photoUri = getPhotoUri(alrerelContact.getAlrerelId());
		return photoUri;
	}

	// Send custom event to Crashlytics
	protected void sendEvent(AlrerelContact contact) {
		CustomEvent event = new CustomEvent("ProfileImageError");
		event.putCustomAttribute("user_id",PrefHelper.getUserId());
		event.putCustomAttribute("user_name",ProfileManager.getInstance().getCurrentUserForMessaging(false).getDisplayableName());
		event.putCustomAttribute("contact_name",contact.getDisplayableName());
		if(!"release".equals("debug")) {
			Answers.getInstance().logCustom(event);
		}
	}


	@Deprecated
	public void getAvatarStoreUri(final ImageView avatar, final int drawable, final AlrerelContact contact) {
		if (contact == null) {
			Timber.e("Contact is null");
			return;
		}
		mDrawable = drawable;
		mAvatar = avatar;
		mContact = contact;
		String photoUri = contact.getPhotoUri();
		Timber.d("Contact: %s, File : %s", mContact.getDisplayName(), photoUri);
		if (contact.hasAvatar()) {
			if (photoUri == null) {
				loadAvatar(contact.getAlrerelId(), avatar);
			} else {
				File file = new File(photoUri);
				if (file.exists()) {
					mPicasso.load(Uri.fromFile(file))
							.config(Bitmap.Config.ARGB_8888)
							.error(drawable)
							.transform(new NewCircleTransformation(getTransformKey()))
							.into(avatar);
				} else {
					// Not in local: load from remote by alrerelId
					if (contact.getAlrerelId() != null) {
						loadAvatar(contact.getAlrerelId(), avatar);
					} else {
						setAvatar(photoUri);
					}
				}
			}
		}
		// We don't have an avatar at all
		else {
			setAvatar(photoUri);
		}
	}


	/**
	 * Transformation key built from the alrerelId and the data version.
	 * @return
	 */
	private String getTransformKey() {
		// A null or empty data version counts as "0", so id 42 with no version gives "42-0". The
		// key changes whenever the version changes, so an older transformed bitmap is not reused.
		String dataVersion = TextUtils.isEmpty(mContact.getDataVersion())?"0":mContact.getDataVersion();
		return mContact.getAlrerelId()+"-"+dataVersion;
	}

	/**
	 * Set an avatar from a local file, or the default drawable if there is none
	 *
	 * @param photoUri Local photo uri
	 */
	private void setAvatar(String photoUri) {
		// A null path shows the default drawable. A path to a missing file loads nothing and
		// leaves the view as it was.
		if (photoUri == null) {
			mPicasso.load(mDrawable)
					.config(Bitmap.Config.ARGB_8888)
					.transform(new NewCircleTransformation(getTransformKey()))
					.into(mAvatar);
			return;
		}
		File file = new File(photoUri);
		if (file.exists()) {
			mPicasso.load(file)
					.config(Bitmap.Config.ARGB_8888)
					.placeholder(mDrawable)
					.error(mDrawable)
					.transform(new NewCircleTransformation(getTransformKey()))
					.into(mAvatar);
		}
	}

	/**
	 * Use this method when contact has an avatar
	 * @param id alrerelId
	 */
	private void loadAvatar(String id, ImageView target) {
		// The id must parse as an int, or a NumberFormatException is thrown. Values of 0 or less
		// set the default drawable directly, without Picasso.
		if(id==null || TextUtils.isEmpty(id) || Integer.parseInt(id)<=0) {
			mAvatar.setImageResource(mDrawable);
			return;
		}
		Uri photoUri = getPhotoUri(id);
		mPicasso.load(photoUri)
				.config(Bitmap.Config.ARGB_8888)
				.error(mDrawable)
				.transform(new NewCircleTransformation(getTransformKey()))
				.into(target);
	}

	protected Uri getPhotoUri(String id) {
		return  Uri.parse("https://api.example/s/users/" + id + "/avatar?size=thumb");
	}

	/**
	 * The size is appended to the transform key so each size is cached separately. For example,
	 * "42-3" with size 48 gives "42-348".
	 */
	protected void setAvatar(String photoUri,int avatarSize) {
		mPicasso.load(photoUri)
				.config(Bitmap.Config.ARGB_8888)
				.placeholder(mDrawable)
				.error(mDrawable)
				.transform(AvatarCircleTransformation.getTransformation(getTransformKey()+avatarSize,avatarSize))
				.into(mAvatar);
	}

	/**
	 * Display starts first. The download below runs only when no local file exists.
	 */
	protected void loadAvatar(Uri photoUri, ImageView target, int size) {
			mPicasso.load(photoUri)
					.config(Bitmap.Config.ARGB_8888)
					.placeholder(mDrawable)
					.stableKey(mContact.getDataVersion())
					.error(mDrawable)
					.transform(AvatarCircleTransformation.getTransformation(getTransformKey()+size,size))
					.into(target);
		// Check if the photouri exists
		// If not, trigger a download of the file based on alrerel_id
		if(mContact.getPhotoUri()!=null) {
			File file = new File(mContact.getPhotoUri());
			if (file.exists()) {
				return;
			}
		}
		String id = mContact.getAlrerelId();
		AlrerelDownloadManager downloadManager = AlrerelDownloadManager.instance();
		// An id is downloaded at most once per process. It stays in downloadedAlrerelIds after
		// success and is removed only on failure. Repeat calls only check progress.
		synchronized (profilesInProgress) {
		if(!profilesInProgress.containsKey(id) && !downloadedAlrerelIds.contains(id)) {
			downloadedAlrerelIds.add(id);
			long downloadId = downloadManager.downloadAlrerelContactProfileImage(mContact);
			profilesInProgress.put(id, downloadId);
			LogUtils.crashlyticsLog("ADM", "Downloading: " + id + " with downloadId: " + downloadId);
		} else {
			LogUtils.crashlyticsLog("ADM", "Already in queue: Not initiating download for: " + id);
			trackDownloadProgress(id);
		}
		}

	}

	/**
	 * A null id does nothing.
	 */
	public void trackDownloadProgress(String id) {
		if(id!=null) {
			TrackProgressAsyncTask progressAsyncTask = new TrackProgressAsyncTask();
			progressAsyncTask.setDownloadId(id);
			progressAsyncTask.setContact(mContact);
			progressAsyncTask.execute();
		}
	}

	public static class NewCircleTransformation extends CircleTransformation {
		private String key;

		public NewCircleTransformation(String key) {
			this.key = key;
			Timber.d("key : %s",key);
		}

		@Override
		public String key() {
			// The prefix keeps these keys apart from other transformations that share Picasso's
			// cache.
			return "circle-transform-"+key;
		}
	}

	class TrackProgressAsyncTask extends AsyncTask<Void,Void,Void> {
		private AlrerelContact contact;
		private String id;

		public void setContact(AlrerelContact contact) {
			this.contact = contact;
		}

		public void setDownloadId(String id) {
			this.id = id;
		}

		@Override
		protected Void doInBackground(Void... voids) {

			AlrerelDownloadManager mDownloadManager = AlrerelDownloadManager.instance();
			// Nothing is done for an id that is not tracked, for example one that has already
			// completed and been removed.
			Long downloadId;
			synchronized (profilesInProgress) {
			if(profilesInProgress==null || profilesInProgress.size()<=0 || !profilesInProgress.containsKey(id)) {
				return null;
			}
			downloadId = profilesInProgress.get(id);
			}
			// Progress is checked once per task. A download still running keeps its entry and is
			// checked again on the next call.
			AlrerelDownloadManager.ProgressInfo pInfo = mDownloadManager.trackProgressSingle(downloadId);
			if(pInfo!=null) {
				if (pInfo.isCompleted()) {
					String destinationFileDirectory = FileUtils.getDirectory(".cache");
					// For example, id 42 gives "<cache dir>/profile_42.jpg".
					String fileName = destinationFileDirectory + File.separator + "profile_" + contact.getAlrerelId() + ".jpg";
					contact.setPhotoUri(fileName);
					Timber.d("ADM Download Completed: %s", contact.getFirstName() + " File: " + fileName);
					try {
						String updatePhotoUriQuery = "update alrerel_contacts set photoUri = ? where alrerelId = ?";
						String[] args = new String[]{fileName, "" + contact.getAlrerelId()};
						Cursor updateCursor = DBHelper.getReadableDatabase().rawQuery(updatePhotoUriQuery, args);
						updateCursor.moveToFirst();
						updateCursor.close();
					} catch (Exception e) {
						// Update errors are only printed, and the self-profile check below still
						// runs.
						e.printStackTrace();
					}
					// When the contact is the current user, the profile's saved photo uri is
					// updated too.
					if (contact.getAlrerelId().equals(mContactManager.getSelf(false).getAlrerelId())) {
						ProfileManager profileManager = ProfileManager.getInstance();
						profileManager.savePhotoUri(fileName);
					}

					// On success the id stays in downloadedAlrerelIds, so no new download starts
					// for it.
					synchronized (profilesInProgress) {
						profilesInProgress.remove(id);
					}
				} else if (pInfo.isFailed()) {
					Timber.d("ADM Download failed: %s", contact.getFirstName());
					synchronized (profilesInProgress) {
						profilesInProgress.remove(id);
						downloadedAlrerelIds.remove(id);
					}
				}
			}
			return null;
		}
	}

}
