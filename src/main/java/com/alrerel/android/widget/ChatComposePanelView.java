/*
 * Runs a chat input bar that is built on an existing view tree: a text field with a send button, a
 * hold-to-record voice note button, an emoji popup sized to the last measured keyboard height, an
 * expiry picker for secret chats, and a bot action panel. init binds the views with ButterKnife,
 * sets this object as the layout's size delegate, attaches the text watcher and registers with
 * EventBus; destroy undoes the registration and releases the recorder, timers and sound pool.
 * Everything the user produces (text, links, bot replies, emoji codes, the recorded file path,
 * typing notices) goes out through the ChatPanelListener, so it must be set before any of those
 * callbacks fire. The recorder, the seconds counter and the recording path are shared by the
 * record button's touch listener, two Handlers fed by Timer threads, and stopRecording.
 * adjustSendButtonVisibility recomputes which of send, record, expiry and command buttons show,
 * and runs on every text change.
 */
package com.alrerel.android.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.alrerel.android.R;
import com.alrerel.android.events.bot.BotActionsUpdatedEvent;
import com.alrerel.android.persist.db.bots.Bot;
import com.alrerel.android.pubnub.json.ModelMessage;
import com.alrerel.android.ui.ExpireDialogFragment;
import com.alrerel.android.ui.interfaces.MessageSendHandler;
import com.alrerel.android.utils.FileUtils;
import com.alrerel.android.utils.Ui;
import com.alrerel.android.utils.Utils;
import com.alrerel.android.widget.attachments.AudioAttachmentView;
import com.rockerhieu.emojicon.EmojiconEditText;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

/**
 * A plain object, not a View. It adopts views found under the parent passed to init and serves as
 * the EmojiView listener, the layout size delegate and the MessageSendHandler for the inline bot
 * widget.
 */
public class ChatComposePanelView implements EmojiView.EmojiListener, SizeNotifierRelativeLayout.LayoutSizeChanged, MessageSendHandler {
    /**
     * In seconds. Used both as the MediaRecorder limit (300 * 1000 = 300000 ms) and as the tick
     * count at which updateTimerText ends the recording itself.
     */
    private static final int MAX_RECORDING_DURATION_5_MINUTES = 300;
    /**
     * Compared with count using <=, so a note is kept only after at least two one-second ticks,
     * roughly two seconds after recording actually began.
     */
    private static final int MIN_RECORDING_DURATION_1_SECONDS = 1;
    /**
     * Drives the blinking recording indicator every 400 ms; created in setupTimer and cancelled in
     * stopTimer.
     */
    private Timer blinkTimer;
    private TimerTask blinkTimerTask;
    /**
     * A new recorder is made for each recording in startRecording and released in stopRecording or
     * destroy.
     */
    private MediaRecorder recorder;
    /**
     * Created on the first show and then reused; its size is set again on every show.
     */
    private PopupWindow mEmojiPopup;
    private ChatPanelListener mListener;
    private SizeNotifierRelativeLayout mMainLayout;
    /**
     * Last keyboard heights seen in pixels for upright and sideways rotation. Zero means not yet
     * known, and showEmojiPopup then falls back to the emoji_default_height resource.
     */
    private int mKeyboardHeight = 0, mKeyboardHeightLand = 0;
    private Activity mParentActivity;
    /**
     * Updated in onSizeChanged only while the emoji popup is showing. When false, showing the
     * popup pads the main layout so content stays above it.
     */
    private boolean mKeyboardVisible;
    /**
     * Secret chats hide the attachment, command and record buttons and swap send with the expiry
     * button. It has to be set through the four-argument init, because init reads it when setting
     * visibility.
     */
    private boolean mSecretChat = false;

    /**
     * All bound fields are filled by ButterKnife.bind in init and stay null until then.
     */
    @BindView(R.id.chat_send)
    Button mSendButton;

    @BindView(R.id.attachment)
    ImageView mAttachment;

    @BindView(R.id.emoji)
    ImageView mEmojiButton;

    @BindView(R.id.chat_compose_panel)
    LinearLayout mComposePanel;

    @BindView(R.id.audio_compose_options)
    LinearLayout layoutAudioComposeOptions;

    @BindView(R.id.compose_options)
    LinearLayout layoutComposeOptions;

    @BindView(R.id.closeBotActionPanel)
    ImageView mBotPanelCloseBtn;

    @BindView(R.id.chat_message)
    EmojiconEditText mChatMessage;

    @BindView(R.id.audio_note)
    ImageButton mAudioRecord;

    /**
     * Toggled between visible and invisible by blinkText while a note is recording.
     */
    @BindView(R.id.ivBlink)
    ImageView tvRecordingText;

    /**
     * Shown only in secret chats while the input is empty; tapping it opens the expiry dialog.
     */
    @BindView(R.id.message_expiry)
    ExpireImageButton mExpireButton;

    @BindView(R.id.command_button)
    ImageView commandButton;

    /**
     * Receives every edited text through parseAndSearch and reports picks back through the
     * MessageSendHandler methods of this class.
     */
    @BindView(R.id.inline_bot_response_widget)
    InlineBotResponseWidget inlineBotResponseWidget;

    @BindView(R.id.inline_response_spinner)
    ProgressBar inlineResponseSpinner;

    /**
     * Checked means bot panel mode: the input is not focusable, and for a default bot
     * adjustSendButtonVisibility leaves the buttons as they are.
     */
    @BindView(R.id.botActionToggle)
    ToggleButton mBotActionButton;

    @BindView(R.id.audio_note_timer)
    TextView tvAudioNoteTimer;

    /**
     * Holds the BotActionPanelView added by createNewBotActionPanel; showing and hiding it opens
     * and closes the bot panel.
     */
    @BindView(R.id.panel_container)
    FrameLayout mPanelContainer;

    /**
     * Posted rather than run directly when the popup is hidden, so the padding is removed on the
     * main layout's next pass through the message queue, after the dismiss.
     */
    private Runnable mZeroPaddingRunnable = new Runnable() {
        public void run() {
            if (mMainLayout != null) mMainLayout.setPadding(0, 0, 0, 0);
        }
    };
    /**
     * Cached in startRecording so stopRecording can put the system volume back.
     */
    private AudioManager aManager;
    /**
     * -1 means there is nothing to restore. stopRecording restores only values of zero or more and
     * then resets it, so a second stop does not apply the old level again.
     */
    private int originalStreamVolume = -1;
    private boolean isInRecordingMode = false;
    /**
     * Set when the five-minute limit ends the recording, so the finger-up that follows does not
     * stop it again.
     */
    private boolean recorderTimedOut = false;
    private ChatTypingIndicator mTypingIndicator;
    private long mTypedLast;
    /**
     * File of the current note, named after the UTC epoch milliseconds when recording started;
     * sendAudioNote hands it to the listener.
     */
    private String recordingPath;

    private Timer timer;
    private Toast toast;
    private TimerTask timerTask;
    /**
     * Whole seconds since recording started. setupTimer resets it, handler increments it on the
     * looper thread, and updateTimerText and stopRecording read it.
     */
    private int count = 0;
    /**
     * Made with the no-argument constructor, so it uses the looper of the thread that creates this
     * object. It receives the one-second Timer messages, and also runs the delayed start-recording
     * runnable.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            count++;
            updateTimerText();
        }
    };
    /**
     * Record-button coordinates at finger-down, compared with the finger-up position by
     * checkSlidingGesture.
     */
    private float initialTouchY;
    private float initialTouchX;
    /**
     * When false, in chats that are neither secret nor default bot, the record button stays hidden
     * and send always shows.
     */
    private boolean voiceMemoActive = true;
    /**
     * Built on the first recording. Its sample loads asynchronously and plays from the load
     * callback.
     */
    private SoundPool soundPool;
    /**
     * Posted 300 ms after the press so the beep and slide animations start first. Removed on
     * release, so a tap shorter than that never creates a recorder.
     */
    private final Runnable mStartRecordingRunnable = new Runnable() {
        @Override
        public void run() {
            startRecording();
        }
    };

    /**
     * Must run before any method that touches the bound views. It ends with visibility computed
     * from mSecretChat and voiceMemoActive, so those have to be set already. The EventBus
     * registration made here is undone only in destroy.
     */
    public void init(final Activity activity, View parent) {
        mParentActivity = activity;
        ButterKnife.bind(this, parent);
        // The list_container view must be a SizeNotifierRelativeLayout; its size changes arrive in
        // onSizeChanged.
        mMainLayout = (SizeNotifierRelativeLayout) ButterKnife.findById(parent, R.id.list_container);
        mMainLayout.setLayoutSizeChangedDelagator(this);
        // 5000 ms is the minimum gap between two typing notifications.
        mTypingIndicator = new ChatTypingIndicator(5000);
        // Any touch on the input closes the audio attachment player, and only finger-up runs the
        // bot panel and soft-input logic. Returning false lets the EditText still place the cursor
        // and raise the keyboard.
        mChatMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AudioAttachmentView.destroy();
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    onChatMessageInputClick();
                }
                return false;
            }
        });
        // The same watcher instance is removed and re-added around every programmatic clear in the
        // send methods.
        mChatMessage.addTextChangedListener(mTypingIndicator);
        adjustSendButtonVisibility();
        mAttachment.setVisibility(this.mSecretChat ? View.GONE : View.VISIBLE);
        commandButton.setVisibility(mSecretChat ? View.GONE : View.VISIBLE);
        commandButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // setText fires the text watcher, so the inline bot widget parses the new "@" text
                // and the buttons are recomputed.
                mChatMessage.setText("@");
                mChatMessage.setSelection(mChatMessage.getText().length());
            }
        });
        setTouchListenerToRecordButton();
        if (inlineBotResponseWidget != null) {
            inlineBotResponseWidget.setMessageSendHandler(this);
        }
        EventBus.getDefault().register(this);
    }

    /**
     * Treats the gesture as a slide when the finger moved more than 50 px on either axis between
     * down and up. Example: down at (10,10) and up at (10,70) gives a yDifference of 60, so it
     * counts as a slide and the note is discarded.
     */
    private boolean checkSlidingGesture(MotionEvent motionEvent) {
        boolean isSliding = false;
        if (initialTouchY != motionEvent.getY() || initialTouchX != motionEvent.getX()) {
            float yDifference = Math.abs(initialTouchY - motionEvent.getY());
            float xDifference = Math.abs(initialTouchX - motionEvent.getX());
            if (yDifference > 50 || xDifference > 50) {
                isSliding = true;
            }
        }
        return isSliding;
    }

    /**
     * Runs on finger-down. It keeps the screen on, plays the beep, slides the audio row in over
     * the text row, and schedules the recorder start for 300 ms later.
     */
    private void startAudioNoteCompose() {
        //this lets user stays on the screen upto VoiceMemo length
        mParentActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The first press creates the pool, and the load listener plays the sample once it is
        // loaded. Later presses stop and replay id 1 directly without loading again.
        if (soundPool == null) {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
            soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool pool, int sampleId, int status) {
                    pool.play(sampleId, 1, 1, 1, 0, 1f);
                }
            });
            soundPool.load(mParentActivity, R.raw.doublebeep, 0);
        } else {
            soundPool.stop(1);
            soundPool.play(1, 1, 1, 1, 0, 1f);
        }

        // The audio row slides in from the right while the normal row slides out to the left and
        // is removed from layout.
        Animation slideOutToLeft = AnimationUtils.loadAnimation(mParentActivity, R.anim.audio_slide_out_left);
        Animation slideinFromRight = AnimationUtils.loadAnimation(mParentActivity, R.anim.audio_slide_in_right);
        layoutAudioComposeOptions.startAnimation(slideinFromRight);
        layoutAudioComposeOptions.setVisibility(View.VISIBLE);
        layoutComposeOptions.startAnimation(slideOutToLeft);
        layoutComposeOptions.setVisibility(View.GONE);
        handler.postDelayed(mStartRecordingRunnable, 300);
    }

    /**
     * Runs on finger-up. It first cancels a pending start, so a release within 300 ms means no
     * recorder was made for this press. It then decides between send and discard using the slide
     * check.
     */
    private void stopAudioNoteCompose(MotionEvent motionEvent) {
        handler.removeCallbacks(mStartRecordingRunnable);
        //recording is over, the screen may turn off again
        mParentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        hideAudioNoteCompose();
        stopRecording(checkSlidingGesture(motionEvent));
    }

    /**
     * Brings back the text compose row. The timeout path in updateTimerText calls it too, so the
     * timer text resets here as well as in stopRecording.
     */
    private void hideAudioNoteCompose() {
        Animation slideOutToLeft = AnimationUtils.loadAnimation(mParentActivity, android.R.anim.slide_in_left);
        Animation slideinFromRight = AnimationUtils.loadAnimation(mParentActivity, android.R.anim.slide_out_right);
        tvAudioNoteTimer.setText("00:00");
        layoutAudioComposeOptions.startAnimation(slideinFromRight);
        layoutComposeOptions.startAnimation(slideOutToLeft);
        layoutComposeOptions.setVisibility(View.VISIBLE);
        layoutAudioComposeOptions.setVisibility(View.GONE);
    }

    /**
     * MediaRecorder needs its audio source and output format set before the encoder, and prepare
     * before start; the calls here keep that order. Any failure is only printed. The timers then
     * never start, and on release stopRecording calls stop() on the recorder that never started,
     * so the note is discarded.
     */
    private void startRecording() {
        try {
            //Remove Helpertext if present
            if (toast != null) {
                toast.cancel();
            }
            recorderTimedOut = false;
            isInRecordingMode = true;
            recorder = new MediaRecorder();
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setMaxDuration(MAX_RECORDING_DURATION_5_MINUTES * 1000);

            //Remember the system volume and raise it to the max for recording.
            aManager = (AudioManager) mParentActivity.getSystemService(Context.AUDIO_SERVICE);
            // Saved so stopRecording can put it back; the system stream is then raised to its
            // maximum.
            originalStreamVolume = aManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
            aManager.setStreamVolume(AudioManager.STREAM_SYSTEM, aManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM), 0);

            // The file name is the current UTC epoch milliseconds plus .m4a, in the directory
            // FileUtils returns for that pattern.
            recordingPath = FileUtils.getDirectory("Messenger %s Audios") + File.separator + Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis() + ".m4a";
            recorder.setOutputFile(recordingPath);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            // Info events are only logged; stopping at the limit comes from updateTimerText
            // counting ticks.
            recorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mediaRecorder, int i, int i1) {
                    Timber.d("1. " + i + " 2. " + i1);
                }
            });
            recorder.prepare();
            recorder.start();
            // Reached only after start() succeeded, so the counter and blink run only for a live
            // recording.
            setupTimer();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Two java.util.Timer threads post empty messages to Handlers, because the views must be
     * changed on the looper thread. The first tick comes after 1000 ms, so count reads 1 one
     * second after start; the blink ticks every 400 ms.
     */
    private void setupTimer() {
        count = 0;
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override
            public void run() {
                handler.sendEmptyMessage(0);
            }
        };
        timer.schedule(timerTask, 1000, 1000);

        blinkTimer = new Timer();
        blinkTimerTask = new TimerTask() {
            @Override
            public void run() {
                blinkHandler.sendEmptyMessage(0);
            }
        };
        blinkTimer.schedule(blinkTimerTask, 400, 400);
    }

    /**
     * Runs once per second tick. Example: count 65 gives 65000 ms, shown as "01:05". At count 300
     * it runs the stop sequence itself, and recorderTimedOut makes the later finger-up skip
     * stopAudioNoteCompose.
     */
    private void updateTimerText() {
        String textToShow = getDurationFromMilis(count * 1000);
        tvAudioNoteTimer.setText(textToShow);
        if (count >= MAX_RECORDING_DURATION_5_MINUTES) {
            recorderTimedOut = true;
            mParentActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            hideAudioNoteCompose();
            // false means no slide, so a full-length note is sent unless stop() throws.
            stopRecording(false);
        }
    }

    /**
     * Formats mm:ss with minutes taken within the hour. Example: 3725000 ms gives 62 - 60 = 2
     * minutes and 3725 - 3720 = 5 seconds, so "02:05". Recordings stop at 300 s, which shows as
     * "05:00".
     */
    private String getDurationFromMilis(int milis) {
        String hms = String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(milis) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(milis)),
                TimeUnit.MILLISECONDS.toSeconds(milis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milis)));

        return hms;
    }

    private void setTouchListenerToRecordButton() {
        // Hold-to-record: finger-down starts, finger-up stops unless the time limit already
        // stopped the note. Returning false leaves the button's normal press handling in place.
        mAudioRecord.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Vibrator vibrator = (Vibrator) mParentActivity.getSystemService(Context.VIBRATOR_SERVICE);
                    // A 100 ms vibration confirms the press before anything else happens.
                    vibrator.vibrate(100L);
                    initialTouchX = event.getX();
                    initialTouchY = event.getY();
                    startAudioNoteCompose();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (!recorderTimedOut) {
                        stopAudioNoteCompose(event);
                    }
                }
                return false;
            }
        });
    }

    /**
     * Incremented every 400 ms. Odd counts show the indicator and even counts hide it, so it
     * blinks on an 800 ms cycle.
     */
    private int blinkCount = 0;
    private Handler blinkHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            blinkCount++;
            blinkText();
        }
    };

    private void blinkText() {
        if (blinkCount % 2 == 0) {
            tvRecordingText.setVisibility(View.INVISIBLE);
        } else {
            tvRecordingText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cancelling a Timer also drops its scheduled task. The fields are nulled so that later calls,
     * from destroy for example, do nothing.
     */
    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer = null;
        }
    }

    /**
     * The one finish path for finger-up and for the time limit. The note is discarded and the help
     * toast shown when the finger slid, when count is at most 1, or when stop() throws; otherwise
     * the file path goes to the listener. The system volume is restored first in every case.
     */
    private void stopRecording(boolean hasSliding) {
        isInRecordingMode = false;
        // aManager can still be null if startRecording failed before fetching it.
        if (aManager == null) {
            aManager = (AudioManager) mParentActivity.getSystemService(Context.AUDIO_SERVICE);
        }
        if (originalStreamVolume >= 0) {
            aManager.setStreamVolume(AudioManager.STREAM_SYSTEM, originalStreamVolume, 0);
            originalStreamVolume = -1;
        }

        // Example: a release 1.5 s after recording began leaves count at 1, so the note is
        // discarded and the help toast appears.
        if (count <= MIN_RECORDING_DURATION_1_SECONDS) {
            hasSliding = true;
        }

        // If stop() throws, the file is not treated as a usable note; forcing hasSliding
        // discards it instead of sending it. The recorder is released either way.
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (IllegalStateException ise) {
                hasSliding = true;
            } catch (Exception ex) {
                hasSliding = true;
            } finally {
                // The finally block releases the recorder even when stop() throws.
                recorder.release();
            }
        }
        stopTimer();
        if (!hasSliding) {
            sendAudioNote();
        } else {
            showHelper();
        }
        resetTimerDisplay();
    }

    /**
     * Shows the voice memo help text in a custom toast at the top right, positioned 90 dp (via
     * Ui.dp2px) above the compose panel's top on screen. Any earlier toast is cancelled first so
     * they do not stack.
     */
    private void showHelper() {
        if (toast != null) {
            toast.cancel();
        }
        int[] loc = new int[2];
        mComposePanel.getLocationOnScreen(loc);
        float yLocation = loc[1] - Ui.dp2px(90, getActivity());
        // Inflated with the application context, since the toast view is not tied to the activity
        // window.
        View view = View.inflate(mParentActivity.getApplicationContext(), R.layout.custom_toast_bg, null);
        TextView textView = (TextView) view.findViewById(R.id.toastMessage);
        textView.setText(R.string.voice_memo_help_text);
        toast = new Toast(mParentActivity.getApplicationContext());
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.TOP | Gravity.RIGHT, 0, (int) yLocation);
        toast.setView(view);

        toast.show();
    }

    private void sendAudioNote() {
        // mListener must be set. Only the path is passed on; this class does nothing further with
        // the file.
        mListener.onAudioNoteAttach(recordingPath);
    }

    private void resetTimerDisplay() {
        tvAudioNoteTimer.setText("00:00");
    }

    /**
     * Sets both flags before the two-argument init, which reads them when setting button
     * visibility.
     */
    public void init(Activity activity, View view, boolean secretChat, boolean voiceMemoActive) {
        this.mSecretChat = secretChat;
        this.voiceMemoActive = voiceMemoActive;
        init(activity, view);
    }

    /**
     * Secret chat: record hidden, with send for text and expiry for empty input. Default bot: only
     * while the panel toggle is off, record for empty input and send for text. Otherwise, with
     * voice memos on, empty input shows record and command and text shows send; with them off,
     * send always shows. The text is trimmed, so input made only of spaces counts as empty.
     */
    public void adjustSendButtonVisibility() {
        AudioAttachmentView.destroy();
        String text = getTypedMessage();
        if (mSecretChat) {
            mAudioRecord.setVisibility(View.GONE);
            if (TextUtils.isEmpty(text)) {
                mSendButton.setVisibility(View.GONE);
                mExpireButton.setVisibility(View.VISIBLE);
            } else {
                mSendButton.setVisibility(View.VISIBLE);
                mExpireButton.setVisibility(View.GONE);
            }
        } else if (isDefaultBot) {
            if (!mBotActionButton.isChecked()) {
                if (TextUtils.isEmpty(text)) {
                    mAudioRecord.setVisibility(View.VISIBLE);
                    mSendButton.setVisibility(View.GONE);
                } else {
                    mAudioRecord.setVisibility(View.GONE);
                    mSendButton.setVisibility(View.VISIBLE);
                }
            }
        } else {
            mExpireButton.setVisibility(View.GONE);
            if (voiceMemoActive) {
                if (TextUtils.isEmpty(text)) {
                    mAudioRecord.setVisibility(View.VISIBLE);
                    mSendButton.setVisibility(View.GONE);
                    commandButton.setVisibility(View.VISIBLE);
                } else {
                    mAudioRecord.setVisibility(View.GONE);
                    mSendButton.setVisibility(View.VISIBLE);
                    commandButton.setVisibility(View.GONE);
                }
            } else {
                mAudioRecord.setVisibility(View.GONE);
                mSendButton.setVisibility(View.VISIBLE);
            }
        }
    }

    public void setChatPanelListener(ChatPanelListener listener) {
        mListener = listener;
    }

    public void showComposePanel() {
        mComposePanel.setVisibility(View.VISIBLE);
    }

    public void hideComposePanel() {
        mComposePanel.setVisibility(View.GONE);
    }

    public void hideEmojiPopup() {
        showEmojiPopup(false);
    }

    /**
     * Trimmed, so "  hi " becomes "hi" and "   " becomes "", which every text send path rejects.
     */
    public String getTypedMessage() {
        return mChatMessage.getText().toString().trim();
    }

    /**
     * A null draft leaves the current text alone. setText fires the watcher, so the bot search and
     * typing throttle also see the draft, and the cursor moves to the end.
     */
    public void setDraftMessage(String draftMessage) {
        if (draftMessage != null) {
            mChatMessage.setText(draftMessage);
            mChatMessage.setSelection(mChatMessage.length());
        }
    }

    @Override
    public void onEmojiSelected(String code) {
        Timber.e("Emoji selected CCPV: %s", code);
        mListener.onEmojiSelected(code);
    }

    @Override
    public void onTextEmojiSelected(String code) {
        // Do nothing.
    }

    @Override
    public void onBackPressed() {
        // Do nothing.
    }

    /**
     * For each edit the watcher recomputes the buttons, feeds the inline bot search, and sends at
     * most one typing notice per mDelta milliseconds.
     */
    class ChatTypingIndicator implements TextWatcher {
        int mDelta;
        /**
         * Zero means no edit since the last reset. The first edit only marks the time and sends
         * nothing.
         */
        long mLastTriggerTime = 0;
        private TimerTask botTimerTask;

        ChatTypingIndicator(int delta) {
            mDelta = delta;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Not needed
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            adjustSendButtonVisibility();
        }

        @Override
        public void afterTextChanged(Editable s) {
            long ts = System.currentTimeMillis();
            // Skipped in secret chats. Errors from the bot search are printed and swallowed so
            // typing carries on.
            if (!mSecretChat && inlineBotResponseWidget != null) {
                try {
                    inlineBotResponseWidget.parseAndSearch(s.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Example with mDelta 5000: an edit at 0 s sets the mark and sends nothing, an edit at
            // 3 s does nothing, and an edit at 5.2 s notifies and moves the mark to 5.2 s.
            if (mLastTriggerTime == 0)
                mLastTriggerTime = ts;
            if (ts - mLastTriggerTime > mDelta) {
                mLastTriggerTime = ts;
                mListener.onMessageTyping();
            }
        }

        /**
         * Called after each send, so the next edit starts a fresh window instead of notifying at
         * once.
         */
        public void reset() {
            mLastTriggerTime = 0;
        }
    }

    @OnClick(R.id.chat_send)
    void sendMessage(Button sendButton) {
        String message = getTypedMessage();
        if (!TextUtils.isEmpty(message)) {
            mListener.onMessageSend(message, null);
            mChatMessage.removeTextChangedListener(mTypingIndicator);
            mChatMessage.setText("");
            mChatMessage.addTextChangedListener(mTypingIndicator);
            mTypingIndicator.reset();
            adjustSendButtonVisibility();
        }
    }

    @Override
    public Activity getActivity() {
        return mParentActivity;
    }

    @Override
    public void onBotSelected(InlineBotResponseWidget.BOT bot) {
        mChatMessage.setText(bot.replace_text);
        mChatMessage.setSelection(mChatMessage.getText().length());
        Ui.showKeyboard(mChatMessage);
    }

    @Override
    public void onBotActionSelected(Bot.BotAction botAction) {
        mChatMessage.setText("");
    }

    @Override
    public void hideSendButton(boolean hide) {
        if (hide) {
            mSendButton.setVisibility(View.GONE);
        } else {
            adjustSendButtonVisibility();
        }
    }

    @Override
    public <T extends ModelMessage.GenericAttachment> void sendLinkMessage(T linkAttachment) {
        if (linkAttachment != null) {
            mListener.onMessageSend(linkAttachment);
            mChatMessage.removeTextChangedListener(mTypingIndicator);
            mChatMessage.setText("");
            mChatMessage.addTextChangedListener(mTypingIndicator);
            mTypingIndicator.reset();
            adjustSendButtonVisibility();
        }
    }

    @Override
    public void sendMessageWithContentType(String message, String contentType, InlineBotResponseWidget.BOT botId) {
        if (!TextUtils.isEmpty(message)) {
            mListener.onMessageSend(message, contentType, botId);
            mChatMessage.removeTextChangedListener(mTypingIndicator);
            mChatMessage.setText("");
            mChatMessage.addTextChangedListener(mTypingIndicator);
            mTypingIndicator.reset();
            adjustSendButtonVisibility();
        }
    }

    @Override
    public void sendMessage(String caption, String mediaURL, InlineBotResponseWidget.BOT botId) {
        if (!TextUtils.isEmpty(mediaURL)) {
            mListener.onMessageSend(caption, mediaURL, botId);
            mChatMessage.removeTextChangedListener(mTypingIndicator);
            mChatMessage.setText("");
            mChatMessage.addTextChangedListener(mTypingIndicator);
            mTypingIndicator.reset();
            adjustSendButtonVisibility();
        }
    }

    @Override
    public void onStatusUpdate(int status) {
        adjustSendButtonVisibility();
        if (status == 0) {
            if (inlineResponseSpinner != null) {
                inlineResponseSpinner.setVisibility(View.VISIBLE);
            }
            mSendButton.setVisibility(View.GONE);
        } else {
            if (inlineResponseSpinner != null) {
                inlineResponseSpinner.setVisibility(View.GONE);
            }
        }
        mSendButton.setVisibility(View.GONE);
    }

    @OnClick(R.id.attachment)
    void onAttachmentClick(ImageView clickedImage) {
        mListener.onAttachmentSelected();
        if (mEmojiPopup != null && mEmojiPopup.isShowing())
            showEmojiPopup(false);
    }

    @OnClick(R.id.emoji)
    void emojiButtonListener(ImageView view) {
        if (mEmojiPopup == null) {
            showEmojiPopup(true);
        } else {
            showEmojiPopup(!mEmojiPopup.isShowing());
        }
    }

    /**
     * When the bot panel close button is visible, tapping the input acts like tapping that button;
     * otherwise the window is set to resize for the keyboard.
     */
    void onChatMessageInputClick() {
        if (mBotPanelCloseBtn != null && mBotPanelCloseBtn.getVisibility() != View.GONE && mBotPanelCloseBtn.getVisibility() != View.INVISIBLE) {
            botPanelClickListener.onClick(mBotPanelCloseBtn);
        } else {
            mParentActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @OnClick(R.id.botActionToggle)
    void botActionButtonListener(ToggleButton clickedToggle) {
        Timber.d("botActionButtonListener: " + clickedToggle.isChecked());
        mParentActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        if (!clickedToggle.isChecked()) {
            mChatMessage.setEnabled(true);
            mChatMessage.setFocusable(true);
            mChatMessage.setFocusableInTouchMode(true);
            mChatMessage.setClickable(true);
            mChatMessage.requestFocus();
            Ui.showKeyboard(mChatMessage);
            mChatMessage.setHint(getActivity().getString(R.string.type_message_hint));
            mChatMessage.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            // Uses the untrimmed length, so input made only of spaces also shows send here.
            if (mChatMessage.getText().length() != 0) {
                mSendButton.setVisibility(View.VISIBLE);
            }
            mPanelContainer.setVisibility(View.GONE);
            mBotPanelCloseBtn.clearAnimation();
            mBotPanelCloseBtn.setVisibility(View.GONE);
            mAttachment.setVisibility(View.VISIBLE);
            mAudioRecord.setVisibility(View.VISIBLE);
        } else {
            Ui.hideKeyboard(mChatMessage);
            mChatMessage.setEnabled(true);
            mChatMessage.setFocusable(false);
            mChatMessage.setClickable(true);
            mChatMessage.setHint(getActivity().getString(R.string.bot_action_hint));
            mChatMessage.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            mSendButton.setVisibility(View.GONE);
            showBotActionPanel();
            // Turns the close button from 180 back to 0 degrees about its centre; fillAfter keeps
            // the final angle after the 500 ms run.
            RotateAnimation rotate = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotate.setDuration(500);
            rotate.setInterpolator(new LinearInterpolator());
            rotate.setFillAfter(true);
            mBotPanelCloseBtn.setAnimation(rotate);
            mBotPanelCloseBtn.startAnimation(rotate);
            mBotPanelCloseBtn.setVisibility(View.VISIBLE);
            mAttachment.setVisibility(View.GONE);
            mAudioRecord.setVisibility(View.GONE);
        }
    }

    /**
     * Only for default bots. It animates the container to translationY 0 and makes it visible when
     * that animation ends.
     */
    private void showBotActionPanel() {
        if (isDefaultBot) {
            mPanelContainer.animate().translationY(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            mPanelContainer.setVisibility(View.VISIBLE);
                        }
                    });
        }
    }

    /**
     * To show, it creates the popup if needed, picks the stored height for the current rotation,
     * sizes the popup to that height and the main layout width, and anchors it at the bottom left
     * of the decor view. Without a visible keyboard it also pads the main layout by that height.
     * To hide, it resets the icon, dismisses, and posts zero padding; the null checks let it run
     * before init.
     */
    private void showEmojiPopup(boolean show) {
        InputMethodManager inputMethodManager = (InputMethodManager) Utils.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (show) {
            if (mEmojiPopup == null) {
                createNewEmojiPopup();
            }
            WindowManager wm = (WindowManager) Utils.getSystemService(Context.WINDOW_SERVICE);
            int rotation = wm.getDefaultDisplay().getRotation();
            int currentHeight;
            // An unknown height (zero or less) takes the emoji_default_height resource, passed
            // through Ui.dp, for each orientation separately.
            if (mKeyboardHeight <= 0) {
                mKeyboardHeight = Ui.dp(mParentActivity.getResources().getInteger(R.integer.emoji_default_height));
            }
            if (mKeyboardHeightLand <= 0) {
                mKeyboardHeightLand = Ui.dp(mParentActivity.getResources().getInteger(R.integer.emoji_default_height));
            }
            // Rotations of 90 or 270 degrees use the sideways height, all others the upright one.
            if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) {
                currentHeight = mKeyboardHeightLand;
            } else {
                currentHeight = mKeyboardHeight;
            }
            mEmojiPopup.setHeight(View.MeasureSpec.makeMeasureSpec(currentHeight, View.MeasureSpec.EXACTLY));
            mEmojiPopup.setWidth(View.MeasureSpec.makeMeasureSpec(mMainLayout.getWidth(), View.MeasureSpec.EXACTLY));
            mEmojiPopup.showAtLocation(mParentActivity.getWindow().getDecorView(), Gravity.BOTTOM | Gravity.LEFT, 0, 0);
            mEmojiButton.setImageResource(R.drawable.ui_icon_smile_pressed);
            if (!mKeyboardVisible) {
                mMainLayout.setPadding(0, 0, 0, currentHeight);
            }
        } else {
            if (mEmojiButton != null) {
                mEmojiButton.setImageResource(R.drawable.ui_icon_smile);
            }
            if (mEmojiPopup != null) {
                mEmojiPopup.dismiss();
            }
            if (mMainLayout != null) {
                mMainLayout.post(mZeroPaddingRunnable);
            }
        }
    }

    /**
     * Picture emoji go to mListener, checked for null. Text emoji are inserted at the selection,
     * and the popup's back key deletes through a synthesized DEL key event.
     */
    private void createNewEmojiPopup() {
        if (mParentActivity != null) {
            EmojiView emojiView = new EmojiView(mParentActivity, new EmojiView.EmojiListener() {
                @Override
                public void onEmojiSelected(String code) {
                    if (mListener != null)
                        mListener.onEmojiSelected(code);
                }

                @Override
                public void onTextEmojiSelected(String code) {
                    // The selection can run backwards, so min and max put it in order; for example
                    // a selection from 5 to 2 is replaced as 2 to 5. A negative start means there
                    // is no selection, so the code is appended.
                    int start = mChatMessage.getSelectionStart();
                    int end = mChatMessage.getSelectionEnd();
                    if (start < 0) {
                        mChatMessage.append(code);
                    } else {
                        mChatMessage.getText().replace(Math.min(start, end), Math.max(start, end), code, 0, code.length());
                    }
                }

                @Override
                public void onBackPressed() {
                    // An ACTION_DOWN event for KEYCODE_DEL with soft-keyboard flags, which the
                    // EditText handles like a backspace.
                    KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
                    mChatMessage.dispatchKeyEvent(event);
                }
            });
            // The popup only wraps the view here; showEmojiPopup sets width and height each time.
            mEmojiPopup = new PopupWindow(emojiView);
        }

    }

    private BotActionPanelView mBotActionPanelView;

    /**
     * Reads mBot, so it has to run after activateSlashCommand assigns it. Each call adds another
     * panel view to mPanelContainer.
     */
    private void createNewBotActionPanel() {
        if (mParentActivity != null) {

            mBotActionPanelView = new BotActionPanelView(mParentActivity, new BotActionPanelView.BotActionListener() {
                @Override
                public void onBotActionSelected(Bot.BotAction botAction) {
                    Timber.d("onBotActionSelected: " + botAction);
                }

                @Override
                public void onBackPressed() {
                }
            });

            FrameLayout.LayoutParams params;
            // Many actions get a panel of fixed height instead of filling the container
            if (mBot.hasActions() && mBot.getBotActions().size() > 6) {
                int height = Ui.dp(mParentActivity.getResources().getInteger(R.integer.bot_action_panel_height));
                params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            } else {
                params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
            mPanelContainer.addView(mBotActionPanelView, params);
            mBotActionPanelView.setBot(mBot);
        }

    }

    /**
     * With true, focus is requested after 600 ms only if the input is not already focused. With
     * false, focus is cleared only while the keyboard is not counted as visible. Either way the
     * audio attachment player is closed.
     */
    public void setFocusOnMessageBox(boolean request) {
        AudioAttachmentView.destroy();
        if (mChatMessage != null) {
            if (request) {
                if (!mChatMessage.isFocused()) {
                    mChatMessage.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (mChatMessage != null)
                                mChatMessage.requestFocus();
                        }
                    }, 600);
                }
            } else {
                if (mChatMessage.isFocused() && !mKeyboardVisible) {
                    mChatMessage.clearFocus();
                }
            }
        }
    }

    public boolean isEmojiPopupVisible() {
        return mEmojiPopup != null && mEmojiPopup.isShowing();
    }

    /**
     * The two-argument onMessageSend carries typed text (bot null). The three-argument one carries
     * inline bot results, either content type or media URL. The generic one carries link
     * attachments.
     */
    public interface ChatPanelListener {
        void onAttachmentSelected();

        void onMessageTyping();

        void onMessageSend(String message, InlineBotResponseWidget.BOT bot);

        void onMessageSend(String message, String mediaUrl, InlineBotResponseWidget.BOT bot);

        void onEmojiSelected(String code);

        void onExpirySettingsChanged();

        void onAudioNoteAttach(String recordingPath);

        <T extends ModelMessage.GenericAttachment> void onMessageSend(T body);
    }

    @Override
    public void onSizeChanged(int keyboardHeight) {
        Rect localRect = new Rect();
        mParentActivity.getWindow().getDecorView().getWindowVisibleDisplayFrame(localRect);
        WindowManager wm = (WindowManager) Utils.getSystemService(Context.WINDOW_SERVICE);
        if (wm == null || wm.getDefaultDisplay() == null)
            return;
        int rotation = wm.getDefaultDisplay().getRotation();

        // Example: a 40 dp change is ignored, while a 300 dp one replaces the stored height for
        // this orientation.
        if (keyboardHeight > Ui.dp(50)) {
            if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) {
                mKeyboardHeightLand = keyboardHeight;
            } else {
                mKeyboardHeight= keyboardHeight;
            }
        }

        if (isEmojiPopupVisible()) {
            ViewGroup.LayoutParams layoutParams = mEmojiPopup.getContentView().getLayoutParams();
            // Applies only once the content view holds window layout params, meaning the popup is
            // attached as a window.
            if (layoutParams instanceof WindowManager.LayoutParams) {
                final WindowManager.LayoutParams lp = (WindowManager.LayoutParams) layoutParams;
                lp.width = mMainLayout.getWidth();
                if (rotation == Surface.ROTATION_270 || rotation == Surface.ROTATION_90) {
                    lp.height = mKeyboardHeightLand;
                } else {
                    lp.height = mKeyboardHeight;
                }
                wm.updateViewLayout(mEmojiPopup.getContentView(), lp);
                if (!mKeyboardVisible){
                    // The padding is posted so it lands after the window layout update.
                    mMainLayout.post(new Runnable() {
                        public void run() {
                            if (mMainLayout != null) {
                                mMainLayout.setPadding(0, 0, 0, lp.height);
                                mMainLayout.requestLayout();
                            }
                        }
                    });
                }
            }

            boolean oldValue = mKeyboardVisible;
            mKeyboardVisible = keyboardHeight > 0;
            // When the keyboard opens while popup padding is set, the hide-then-show posts zero
            // padding and then skips re-padding, because the keyboard now counts as visible.
            if (mKeyboardVisible && mMainLayout.getPaddingBottom() > 0) {
                showEmojiPopup(false);
                showEmojiPopup(true);
            } else if (!mKeyboardVisible && mKeyboardVisible != oldValue && isEmojiPopupVisible()) {
                showEmojiPopup(false);
            }
        }

    }

    public void hideEmojiButton() {
        if (mEmojiButton != null) mEmojiButton.setVisibility(View.GONE);
    }

    @OnClick(R.id.message_expiry)
    public void expiryButtonListner(ImageButton button) {
        ExpireDialogFragment expireDialog = new ExpireDialogFragment();
        expireDialog.setExpiryListener(mExpiryChangeListener);
        expireDialog.show(mParentActivity.getFragmentManager(), "expiry");
    }

    private ExpireDialogFragment.OnExpiryTimerChangeListener mExpiryChangeListener = new ExpireDialogFragment.OnExpiryTimerChangeListener() {
        @Override
        public void onExpiryTimerChange(int expiry) {
            mExpireButton.setExpireTime(expiry);
        }
    };

    /**
     * Assigned by activateSlashCommand. While it is null, onEventMainThread ignores bot updates.
     */
    private Bot mBot;
    /**
     * Set once a bot with actions is activated; nothing in this class sets it back to false.
     */
    boolean isDefaultBot = false;

    /**
     * The bot always goes to the inline widget. A bot without actions changes nothing else and
     * returns false. A bot with actions switches to panel mode, hiding command, emoji, attach and
     * record, building the panel and checking the toggle, and returns true. The menu value
     * "expanded" shows the panel and "collapsed" hides it with the close button turned to 180
     * degrees.
     */
    public boolean activateSlashCommand(Bot bot) {
        boolean hasRequiredAction = false;
        this.mBot = bot;
        inlineBotResponseWidget.setCompanyBot(bot);
        if (!mBot.hasActions()) {
            hasRequiredAction = false;
        } else {
            Timber.d("Bot has actions");
            hasRequiredAction = true;
            isDefaultBot = true;
            commandButton.setVisibility(View.GONE);
            mEmojiButton.setVisibility(View.GONE);
            mAttachment.setVisibility(View.GONE);
            mAudioRecord.setVisibility(View.GONE);
            mBotActionButton.setVisibility(View.VISIBLE);
            mBotPanelCloseBtn.setVisibility(View.VISIBLE);
            createNewBotActionPanel();
            if ("expanded".equals(bot.getMenu())) {
                mPanelContainer.setVisibility(View.VISIBLE);
            } else if ("collapsed".equals(bot.getMenu())) {
                mPanelContainer.setVisibility(View.GONE);
                RotateAnimation rotate = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(500);
                rotate.setInterpolator(new LinearInterpolator());
                rotate.setFillAfter(true);
                mBotPanelCloseBtn.setAnimation(rotate);
                mBotPanelCloseBtn.startAnimation(rotate);
            }
            mBotActionButton.setChecked(true);
            mChatMessage.setHint(getActivity().getString(R.string.bot_action_hint));
            mChatMessage.setGravity(Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL);
            mChatMessage.setEnabled(true);
            mChatMessage.setFocusable(false);
            mChatMessage.setClickable(true);
            mBotPanelCloseBtn.setOnClickListener(botPanelClickListener);
        }

        return hasRequiredAction;
    }

    /**
     * Runs from the close button and from taps on the input while that button is visible. A shown
     * panel is hidden with the button turned 0 to 180; a hidden one is reopened through
     * showBotActionPanel with the button turned back.
     */
    View.OnClickListener botPanelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mParentActivity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            // isShown is true only if the container and all its ancestors are visible.
            if (mPanelContainer.isShown()) {
                mChatMessage.setEnabled(true);
                RotateAnimation rotate = new RotateAnimation(0, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(500);
                rotate.setInterpolator(new LinearInterpolator());
                rotate.setFillAfter(true);
                mBotPanelCloseBtn.setAnimation(rotate);
                mBotPanelCloseBtn.startAnimation(rotate);
                mPanelContainer.setVisibility(View.GONE);
            } else {
                mChatMessage.setEnabled(true);
                mChatMessage.setFocusable(false);
                mChatMessage.setClickable(true);
                RotateAnimation rotate = new RotateAnimation(180, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                rotate.setDuration(500);
                rotate.setInterpolator(new LinearInterpolator());
                rotate.setFillAfter(true);
                mBotPanelCloseBtn.setAnimation(rotate);
                mBotPanelCloseBtn.startAnimation(rotate);
                showBotActionPanel();
            }
        }
    };

    /**
     * EventBus calls this on the main thread because of the method name. It only acts on updates
     * for the bot with the current uuid. When the toggle is checked and the updated bot has no
     * actions, performClick unchecks it and runs botActionButtonListener to go back to typing
     * mode. A NullPointerException anywhere in this path is caught and printed.
     */
    public void onEventMainThread(BotActionsUpdatedEvent botActionsUpdatedEvent) {
        try {
            if (mBot != null) {
                Bot bot = botActionsUpdatedEvent.getBot();
                if (bot.getUuid().equals(mBot.getUuid())) {
                    if (!isDefaultBot) {
                        // A bot that was not in panel mode yet gets activated now, which also
                        // builds mBotActionPanelView before restart is called.
                        activateSlashCommand(bot);
                    }
                    mBotActionPanelView.restart(botActionsUpdatedEvent);
                    if (!bot.hasActions()) {
                        if (mBotActionButton.isChecked()) {
                            mBotActionButton.setVisibility(View.GONE);
                            mBotActionButton.performClick();
                        }
                    }
                }
            }
        } catch (NullPointerException ne) {
            ne.printStackTrace();
        }
    }

    /**
     * Undoes init's EventBus registration and stops recording work: it drops a pending start,
     * cancels both timers and releases the recorder and sound pool, nulling them so a later call
     * does not release them twice.
     */
    public void destroy() {
        EventBus.getDefault().unregister(this);
        AudioAttachmentView.destroy();
        handler.removeCallbacks(mStartRecordingRunnable);
        stopTimer();
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
    }

}
