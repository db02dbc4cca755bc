/*
 * Shows one audio note in a chat and plays it through a single MediaPlayer shared by every
 * instance. When an attachment is set, the record is reloaded from the database. The row then
 * shows the mm:ss length of the local file, or starts or defers a download, and picks the spinner
 * or the file icon. Tapping the icon stops whatever is playing and builds a fresh player for this
 * row. The static player, seek bar, timer text, icon and Timer always point at the row that
 * started last. A 100 ms Timer posts to a Handler that moves that seek bar and text, and a
 * broadcast receiver refreshes the row when a download result arrives.
 */
package com.alrerel.android.widget.attachments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.alrerel.android.R;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.ui.loaders.MediaAutoDownloadSettingsTask;
import com.alrerel.android.utils.AttachmentUtils;
import com.alrerel.android.utils.LogUtils;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class AudioAttachmentView extends ChatView implements MessageStatusImpl {

    @BindView(android.R.id.progress)
    ProgressBar mProgress;
    @BindView(R.id.textViewFileSize)
    TextView textViewFileSize;
    @BindView(R.id.ivFile)
    ImageView ivFile;
    @BindView(R.id.seekbarAudio)
    SeekBar audioSeekbar;
    @BindView(R.id.status)
    ImageView mStatusIcon;
    @BindView(R.id.timestamp)
    TextView mTimeStamp;
    private UpdateFileUiBroadcastReceiver mUiUpdateReceiver;
    private Attachment mAttachment;
    private ConversationManager mManager;
    /**
     * One player for all rows. Starting a row releases the previous player, and destroy() clears
     * it.
     */
    private static MediaPlayer player;
    Unbinder unbinder;
    private Context mContext;
    /**
     * These point at the views of the row that started playback last, so timer ticks and
     * completion update that row even when the click came from another one.
     */
    private static TextView staticTextViewTimer;
    /**
     * Last known play position in ms. The progress handler writes it every tick, and a seek
     * release writes it too. onPrepared seeks to it, so tapping a stopped row again resumes where
     * it stopped; completion sets it back to 0.
     */
    private int progress;
    private static SeekBar staticSeekbar;
    private static ImageView staticIViewFile;
    /**
     * Formatted length shown when idle, for example "02:05". It stays "00:00" until a local file
     * has been measured.
     */
    private String duration = "00:00";
    /**
     * Length of the local file in ms, or 0 when the file could not be read.
     */
    private int length;
    /**
     * Per row: set in onPrepared and cleared on completion. previewAttachment uses it to treat a
     * second tap on the playing row as a stop.
     */
    private boolean isPlaying = false;
    /**
     * Static so that any row, or destroy(), can cancel the ticker another row started.
     */
    private static Timer timerPlayProgress;
    private TimerTask timerTaskPlayProgress;
    /**
     * True while the user drags the seek bar, so the progress handler does not pull the thumb back
     * to the player position.
     */
    private boolean hasPaused = false;

    public AudioAttachmentView(Context context) {
        super(context);
        this.init(context);
    }

    public AudioAttachmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.init(context);
    }

    public AudioAttachmentView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.init(context);
    }

    /**
     * The view fills the parent's width and wraps its height. The layout must be inflated before
     * ButterKnife binds, because binding looks up the child views by id.
     */
    private void init(Context context) {
        mContext = context;
        ViewGroup.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        setLayoutParams(layoutParams);
        inflate(context, R.layout.audio_note_attachment, this);
        mManager = ConversationManager.getInstance();
        unbinder =  ButterKnife.bind(this);
        // The receiver is registered here and again on reattach, and removed on detach.
        registerReceiver();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The unbinder is null only after onDetachedFromWindow, so a reattached view binds again
        // and registers a new receiver. A first attach does neither, because init already did
        // both.
        if (unbinder == null) {
            unbinder = ButterKnife.bind(this);
            mManager = ConversationManager.getInstance();
            registerReceiver();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unbinding sets every bound view field to null. Code that runs after detach must
        // therefore check them, as the receiver does with mProgress.
        unbinder.unbind();
        unbinder = null;
        mManager = null;
        unregisterReceiver();
        super.onDetachedFromWindow();
    }

    /**
     * Binds the row to an attachment. If the database lookup throws, the passed object is kept. If
     * building the UI throws, the row shows an error title and a disabled seek bar instead.
     */
    public void setFileAttachment(Attachment attachment) {
        mAttachment = attachment;
        try {
            mAttachment = DBHelper.getByFieldValue("id", attachment.getId(), Attachment.class);
        } catch (Exception ignore) {}
        try {
            updateProgress(mAttachment);
        } catch (Exception ex) {
            LogUtils.crashlyticsLog(ex);
            textViewFileSize.setText(R.string.title_error);
            audioSeekbar.setEnabled(false);
        }
    }

    @Override
    public void performViewAction() {
        // Do nothing.
    }

    @Override
    public void displaySendingStatus() {
        displayStatusIcon(R.drawable.timer_icon_new);
    }

    @Override
    public void displaySentStatus() {
        displayStatusIcon(R.drawable.ui_icon_delivered);
    }

    @Override
    public void displaySeenStatus() {
        displayStatusIcon(R.drawable.read_msg_icon);
    }

    @Override
    public void displayRetryStatus() {
        // The returned icon gets a click listener. It opens a retry dialog whose button only
        // dismisses the dialog.
        ImageView status = displayStatusIcon(R.drawable.ui_icon_send_message_error);
        status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Ui.retry(
                        getContext(),
                        getResources().getString(R.string.retry_title),
                        getResources().getString(R.string.retry_text),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }
                );
            }
        });
    }

    @Override
    public void displayTimeStamp() {
        if (mAttachment != null) {
            ChatMessage message = mAttachment.getMessage();
            if (message != null) {
                Utils.displayTimeStamp(message, mTimeStamp);
            }
        }
    }

    private void displayRetryStatusForDownload() {
        mProgress.setVisibility(View.GONE);
        ivFile.setImageResource(R.drawable.ui_icon_send_message_error);
        ivFile.setVisibility(View.VISIBLE);
    }

    /**
     * Also sets the icon's content description to the message's sent value and gives it the
     * sent_status id, but only when an attachment is bound. The icon is returned so callers can
     * attach listeners.
     */
    private ImageView displayStatusIcon(int resource) {
        mStatusIcon.setImageResource(resource);
        if (mAttachment != null) {
            mStatusIcon.setContentDescription(String.valueOf(mAttachment.getMessage().getSent()));
            mStatusIcon.setId(R.id.sent_status);
        }
        return mStatusIcon;
    }

    /**
     * Measures the local file, records a missing file, decides whether to download, and finally
     * chooses between spinner and icon. Example: no local URI, auto-download allowed, code 0.
     * startFileDownload sets code 3 on this same object, so the final branch shows the spinner.
     */
    private void updateProgress(final Attachment attachment) {
        Timber.i("Update Progress : File name: " + attachment.getAttachmentName());
        Timber.i("Update Progress : File Uri: " + attachment.getLocalUri());
        // The bar stays disabled until playback or a finished download enables it.
        audioSeekbar.setEnabled(false);
        if (attachment.getLocalUri() != null) {
            File localFile = new File(attachment.getLocalUri());
            // Both duration fields come from the file's metadata: the text for display and the ms
            // value as the seek bar maximum.
            if (localFile.exists()) {
                duration = getDuration(attachment.getLocalUri());
                length = getDurationInInt(attachment.getLocalUri());
                audioSeekbar.setMax(length);
            } else {
                // Local file is gone: mark the attachment as not found
                if (attachment.getProgress() != 6) {
                    // The database is written only when the code changes, so later rebinds of the
                    // same missing file do no extra writes.
                    attachment.setProgress(6);
                    try {
                        DBHelper.update(attachment);
                    } catch (Exception ignore) {}
                }
            }
        }
        if (attachment.getLocalUri() != null &&
                (attachment.getAttachmentName() == null || attachment.getAttachmentName().isEmpty())) {
            textViewFileSize.setText(duration);
        } else {
            textViewFileSize.setText(duration);
        }
        if (mProgress != null) {
            // No local copy yet. The auto-download setting for audio decides between starting now
            // and recording code 5 with the spinner hidden.
            if (attachment.getLocalUri() == null || attachment.getLocalUri().isEmpty()) {
                Timber.d(mAttachment.getServerUri());
                if (!MediaAutoDownloadSettingsTask.shouldWaitForDownload(mContext, "audio_pref_key")) {
                    // Code 3 is set by startFileDownload before it begins. Checking it stops a
                    // rebind from starting a second download of the same file.
                    if (mAttachment.getProgress() != 3) {
                        startFileDownload();
                    }
                } else {
                    mAttachment.setProgress(5);
                    ConversationManager.getInstance().updateAttachment(mAttachment);
                    mProgress.setVisibility(View.GONE);
                }
            }
            int progress = attachment.getProgress();
            ChatMessage message = attachment.getMessage();
            // For a message whose sent value is 2, the icon is always shown and no click listener
            // is added here.
            if (message.getSent() == 2) {
                mProgress.setVisibility(View.GONE);
                ivFile.setVisibility(View.VISIBLE);
            } else {
                // Codes 0 and 3 show the spinner. Any other code shows the icon, and tapping it
                // previews the attachment.
                if(progress == 0 || progress == 3) {
                    if(mProgress != null) {
                        mProgress.setVisibility(View.VISIBLE);
                    ivFile.setVisibility(View.GONE);
                    }
                } else {
                    if (mProgress != null) {
                        ivFile.setVisibility(View.VISIBLE);
                        mProgress.setVisibility(View.GONE);
                        ivFile.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                previewAttachment(attachment);
                            }
                        });
                    }

                }
            }

        }
    }

    /**
     * Needs a non-empty server URI; otherwise the user only gets a toast. Code 3 is saved before
     * the async download so that rebinds see it in progress.
     */
    private void startFileDownload() {
        if (mAttachment.getServerUri() != null && !mAttachment.getServerUri().isEmpty()) {
            mAttachment.setProgress(3);
            ConversationManager.getInstance().updateAttachment(mAttachment);
            if(mProgress != null) {
                mProgress.setVisibility(View.VISIBLE);
                ivFile.setVisibility(View.GONE);
            }
            AttachmentUtils.downloadFileAsync(getContext(), mAttachment, "Alrerel %s Audios");
        } else {
            Ui.toast(getContext(), "Cannot download this file.");
        }
    }

    /**
     * With no local file, or code 6, a tap downloads instead of playing. Otherwise it stops any
     * current playback and, unless this row was the one playing, builds and prepares a new player
     * for this row.
     */
    private void previewAttachment(final Attachment attachment) {
        if (attachment.getLocalUri() == null || attachment.getProgress() == 6) {
            startFileDownload();
        } else {
            if (player != null) {
                try {
                    // The previous row's completion handler is removed before stopping, so it
                    // cannot reset the shared views after they are handed to this row.
                    player.setOnCompletionListener(null);
                    if (player.isPlaying()) {
                        player.stop();
                        stopPlayProgressUpdater();
                        staticIViewFile.setImageResource(R.drawable.icon_play);
                    }
                } catch (Exception ex) {
                    LogUtils.crashlyticsLog(ex);
                }
            }
            // A tap on the row that is playing has already stopped it above. It only clears the
            // flag and keeps the old player, so the next tap resumes from the stored progress.
            if (isPlaying && staticIViewFile == ivFile) {
                isPlaying = false;
            } else {
                // The old player is released only when it is replaced, so it cannot prepare and
                // play later, and the seek bar of a stopped row never reaches a released player.
                if (player != null) {
                    player.release();
                }
                player = new MediaPlayer();
                try {
                    // The previous row's bar is disabled before this row's bar becomes the shared
                    // one, so only the active row can be dragged.
                    if (staticSeekbar != null) {
                        staticSeekbar.setEnabled(false);
                    }
                    staticSeekbar = audioSeekbar;
                    audioSeekbar.setEnabled(true);
                    // The maximum is the duration in ms. Seek bar progress, getCurrentPosition and
                    // seekTo therefore all use the same ms units.
                    audioSeekbar.setMax(getDurationInInt(attachment.getLocalUri()));
                    staticSeekbar.setOnSeekBarChangeListener(null);
                    staticSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {

                        }

                        // Dragging pauses playback and sets hasPaused so timer ticks leave the
                        // thumb alone. Releasing seeks to the chosen ms, stores it in progress and
                        // resumes.
                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {
                            hasPaused = true;
                            ivFile.setImageResource(R.drawable.icon_play);
                            player.pause();
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {
                            hasPaused = false;
                            progress = seekBar.getProgress();
                            player.seekTo(progress);
                            ivFile.setImageResource(R.drawable.icon_pause);
                            player.start();
                        }
                    });
                    staticTextViewTimer = textViewFileSize;
                    staticIViewFile = ivFile;
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    player.setDataSource(Uri.parse(attachment.getLocalUri()).getPath());
                    player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            // A non-zero stored position means an earlier stop. For example, a
                            // stop at 12000 ms makes the next play start at 12000.
                            if (progress != 0) {
                                mp.seekTo(progress);
                            }
                            staticIViewFile.setImageResource(R.drawable.icon_pause);
                            isPlaying = true;
                            mp.start();
                            setupPlayProgressUpdater();
                        }
                    });
                    // Returning false makes MediaPlayer call the completion listener next, which
                    // resets the row.
                    player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mp, int what, int extra) {
                            Ui.toast(mContext, "Error playing audio");
                            audioSeekbar.setEnabled(false);
                            return false;
                        }
                    });
                    // Releases the finished player, stops the ticker, and returns the shared bar,
                    // icon and text to position 0 and the full length.
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            if (audioSeekbar != null)
                                audioSeekbar.setEnabled(false);
                            mp.stop();
                            mp.reset();
                            mp.release();
                            stopPlayProgressUpdater();
                            progress = 0;
                            isPlaying = false;
                            staticSeekbar.setProgress(progress);
                            staticIViewFile.setImageResource(R.drawable.icon_play);
                            staticTextViewTimer.setText(duration);
                        }
                    });
                    // Preparation runs off the calling thread. Playback starts only in onPrepared,
                    // so a tap shows no change until the file is ready.
                    player.prepareAsync();
                } catch (Exception ex) {
                    LogUtils.crashlyticsLog(ex);
                }
            }
        }
    }

    /**
     * A new receiver is made on each call. unregisterReceiver removes the current one on detach.
     */
    private void registerReceiver() {
        // Used for updating UI progress and broadcasts.
        mUiUpdateReceiver = new UpdateFileUiBroadcastReceiver();
        // Listens only for this action. Each row then filters by the server UUID carried in the
        // intent.
        IntentFilter intentFilter = new IntentFilter("com.alrerel.video.refresh");
        // Registers the receiver and its intent filters
        Ui.listenBroadcast(getContext(), mUiUpdateReceiver, intentFilter);
    }

    private void unregisterReceiver() {
        if (mUiUpdateReceiver != null) {
            Ui.unlistenBroadcast(getContext(), mUiUpdateReceiver);
        }

    }

    /**
     * Reads the length in ms and formats it as minutes and seconds, dropping whole hours. 125000
     * ms gives 2 min and 125 - 120 = 5 s, so "02:05"; 3725000 ms also gives "02:05". On any
     * failure the initial empty text is returned.
     */
    private String getDuration(String path) {
        String hms = "";
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(Uri.parse(path).getPath());
            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            int millSecond = Integer.parseInt(duration);
            hms = String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(millSecond) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millSecond)),
                    TimeUnit.MILLISECONDS.toSeconds(millSecond) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millSecond))
            );
        } catch (Exception e) {
        } finally {
            try {
                mmr.release();
            } catch (Exception ignore) {}
        }
        return hms;
    }

    /**
     * Same metadata read, but returns raw ms, or 0 when the file cannot be read or parsed.
     */
    private int getDurationInInt(String path) {
        int durationInInt = 0;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(Uri.parse(path).getPath());
            String duration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            durationInInt = Integer.parseInt(duration);
        } catch (Exception e) {
        } finally {
            try {
                mmr.release();
            } catch (Exception ignore) {}
        }
        return durationInInt;
    }

    /**
     * Handles a download result for this row's attachment. It always reloads the record first, so
     * the progress code and local URI are current.
     */
    public class UpdateFileUiBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // If mAttachment is null, the lookup throws and is ignored, and the null check below
            // then skips the broadcast.
            try {
                mAttachment = DBHelper.getByFieldValue("id", mAttachment.getId(), Attachment.class);
            } catch (Exception ignore) {}

            // A missing extra yields -1, so the intent is acted on only when it names this
            // attachment's server UUID.
            long uuid = intent.getLongExtra("serverUuid", -1);
            if (mAttachment != null && mAttachment.getServerUuid() == uuid) {
                // Only the presence of the "success" extra is tested, not its value. With code 4
                // nothing changes; any other code shows the error icon.
                if (intent.hasExtra("success")) {
                    if (mAttachment.getProgress() != 4) {
                        displayRetryStatusForDownload();
                    }
                } else {
                    if (mProgress != null) {
                        mProgress.setVisibility(View.GONE);
                        ivFile.setImageResource(R.drawable.icon_play);
                        ivFile.setVisibility(View.VISIBLE);
                        // Without a local URI, the previous duration text is kept.
                        if (mAttachment.getLocalUri() != null) {
                            duration = getDuration(mAttachment.getLocalUri());
                            length = getDurationInInt(mAttachment.getLocalUri());
                        }
                        textViewFileSize.setText(duration);
                        audioSeekbar.setEnabled(true);
                        ivFile.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                previewAttachment(mAttachment);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Any running ticker is cancelled first, so at most one Timer drives the shared views.
     */
    private void setupPlayProgressUpdater() {
        stopPlayProgressUpdater();
        timerPlayProgress = new Timer();
        timerTaskPlayProgress = new TimerTask() {
            @Override
            public void run() {
                playProgressHandler.sendEmptyMessage(0);
            }
        };
        // The Timer thread must not touch views. It only posts an empty message every 100 ms,
        // starting now.
        timerPlayProgress.schedule(timerTaskPlayProgress, 0, 100);
    }

    /**
     * Static so destroy() and any row can stop the shared ticker. Nulling the field makes a
     * repeated call a no-op.
     */
    private static void stopPlayProgressUpdater() {
        if (timerPlayProgress != null) {
            timerPlayProgress.cancel();
            timerPlayProgress = null;
        }
    }

    /**
     * Built with no explicit Looper, so it runs on the looper of the thread that constructs the
     * view. Each message reads the player position in ms and moves the shared bar and timer text.
     */
    private Handler playProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // Any exception, such as a player already released after completion, is logged and
                // the tick is skipped.
                if (!hasPaused) {
                    progress = player.getCurrentPosition();
                    staticSeekbar.setProgress(player.getCurrentPosition());
                    staticTextViewTimer.setText(getDurationFromMilis(player.getCurrentPosition()));
                }
            } catch (Exception ex) {
                LogUtils.crashlyticsLog(ex);
            }
        }
    };

    /**
     * Same mm:ss formula as getDuration, for example 61500 ms gives "01:01".
     */
    private String getDurationFromMilis(int milis) {
        String hms = String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes((long) milis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours((long) milis)),
                TimeUnit.MILLISECONDS.toSeconds((long) milis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) milis))
        );
        return hms;
    }

    /**
     * Acts only while the shared player is playing: it restores the play icon, stops and releases
     * the player, drops it and stops the ticker. A paused or idle player is left as it is.
     */
    public static void destroy() {
        try {
            if (player != null && player.isPlaying()) {
                if (staticIViewFile != null) {
                    staticIViewFile.setImageResource(R.drawable.icon_play);
                }
                player.stop();
                player.release();
                player = null;
                stopPlayProgressUpdater();
            }
        } catch (Exception ignore) {}
    }
}
