package com.alrerel.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.alrerel.android.AlrerelApp;
import com.alrerel.android.R;
import com.alrerel.android.model.Size;
import com.squareup.phrase.Phrase;

import java.io.File;

import timber.log.Timber;

/**
 * Ui toolbox for Android Views
 */
public class Ui
{
    /**
     * -1 marks "not read yet"; dp() and dpf() compare against it and call init() on first use.
     */
    public static float sDensity = -1;

    private static Point sDisplaySize = null;

    public static int STATUS_BAR_HEIGHT = 0;

    /**
     * Reads density, status bar height and display size once from the application context; callers
     * trigger it lazily.
     */
    private static void init()
    {
        sDensity = AlrerelApp.getContext().getResources().getDisplayMetrics().density;

        int resourceId = AlrerelApp.getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        // If the platform has no such dimen, STATUS_BAR_HEIGHT stays 0.
        if (resourceId > 0)
        {
            STATUS_BAR_HEIGHT = AlrerelApp.getContext().getResources().getDimensionPixelSize(resourceId);
        }

        setDisplaySize();
    }

    public static Point getDisplaySize()
    {
        // If setDisplaySize failed earlier the field is still null, so every call re-runs init(),
        // which also re-reads density and status bar height.
        if (sDisplaySize == null)
        {
            init();
        }

        return sDisplaySize;
    }

    private static void setDisplaySize()
    {
        try
        {
            WindowManager manager = (WindowManager) Utils.getSystemService(Context.WINDOW_SERVICE);

            if (manager != null)
            {
                Display display = manager.getDefaultDisplay();

                if (display != null)
                {
                    // Assigned before it is filled, so a failure past this point leaves a non-null
                    // (0,0) point that getDisplaySize returns without retrying.
                    sDisplaySize = new Point();

                    // Display.getSize exists only from API 13; older releases need the deprecated
                    // getters.
                    if (Build.VERSION.SDK_INT < 13)
                    {
                        @SuppressWarnings("deprecation")
                        int width = display.getWidth();
                        @SuppressWarnings("deprecation")
                        int height = display.getHeight();

                        sDisplaySize.set(width, height);
                    }
                    else
                    {
                        display.getSize(sDisplaySize);
                    }
                    Timber.e("display size = " + sDisplaySize.x + " " + sDisplaySize.y);
                }
            }
        }
        catch (Exception e)
        {
            Timber.e(e, "Error");
        }
    }

    /**
     * Converts a number of pixels to device independent pixels.
     * 
     * @param px
     *            number of pixels to convert
     * @param context
     *            Android context
     * @return device independent pixels
     */
    public static float px2dp(float px, Context context)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();

        // 160 dpi is the baseline where 1 dp equals 1 px: at 480 dpi, 300 px gives 100 dp.
        float dp = px / (metrics.densityDpi / 160f);

        return dp;
    }

    /**
     * Converts device independent pixels to number of pixels.
     * 
     * @param dp
     *            device independent pixels.
     * @param context
     *            Android context
     * @return number of pixels
     */
    public static float dp2px(float dp, Context context)
    {
        // Uses the display density, so 100 dp at density 3.0 gives 300 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Phrase throws if the text has keys that were not put, and none are put here, so the resource
     * must have no placeholders.
     */
    private static String getResource(Context c, int resource)
    {
        return Phrase.from(c, resource).format().toString();
    }

    /**
     * color is a color resource id, not an ARGB value.
     */
    public static TextDrawable asTextDrawable(Activity context, CharSequence text, int color)
    {
        TextDrawable td = new TextDrawable(context);

        td.setText(text);
        td.setTextColor(context.getResources().getColor(color));

        return td;
    }

    public static TextDrawable asTextDrawable(Activity context, CharSequence text, int color, float textSize)
    {
        TextDrawable td = asTextDrawable(context, text, color);

        td.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);

        return td;
    }

    public static IntentFilter createIntentFilter(String... actions)
    {
        IntentFilter filter = new IntentFilter();

        for (String action : actions)
        {
            filter.addAction(action);
        }

        return filter;
    }

    public static void listenBroadcast(Context c, BroadcastReceiver r, IntentFilter f)
    {
        LocalBroadcastManager.getInstance(c).registerReceiver(r, f);
    }

    /**
     * Throwable is caught so removing a receiver that was never registered only logs.
     */
    public static void unlistenBroadcast(Context c, BroadcastReceiver r)
    {
        try
        {
            LocalBroadcastManager.getInstance(c).unregisterReceiver(r);
        }
        catch (Throwable t)
        {
            Timber.e(t, "Error while unregistering, may be the receiver was never registered");
        }
    }

    public static void sendBroadcast(Context c, Intent i)
    {
        LocalBroadcastManager.getInstance(c).sendBroadcast(i);
    }

    /**
     * Shows an alert with only OK button
     * 
     * @param c
     *            Android context
     * @param resource
     *            String resource id
     */
    public static void alert(Context c, int resource)
    {
        // Button taps already close an AlertDialog; the listener only adds an explicit dismiss.
        alert(c, resource, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i)
            {
                if (dialog != null)
                    dialog.dismiss();
            }
        });
    }

    /**
     * Shows an alert with only OK button
     * 
     * @param c
     *            Android context
     * @param message
     *            error message
     */
    public static void alert(Context c, String message)
    {
        alert(c, message, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i)
            {
                if (dialog != null)
                    dialog.dismiss();
            }
        });
    }

    /**
     * Shows an alert with OK button
     * 
     * @param c
     *            Android context
     * @param resource
     *            String resource id
     * @param callback
     *            OK button callback
     */
    public static void alert(Context c, int resource, OnClickListener callback)
    {
        // A null context shows nothing, and the same holds for every alert, confirm and toast
        // variant.
        if (c != null)
        {
            alert(c, Phrase.from(c, resource).format(), callback);
        }
    }

    public static void alert(Context c, int title, int resource, OnClickListener callback)
    {
        if (c != null)
        {
            alert(c, c.getString(title), Phrase.from(c, resource).format(), callback);
        }
    }

    public static void alert(Context c, int title, int resource)
    {
        if (c != null)
        {
            alert(c, c.getString(title), Phrase.from(c, resource).format(), null);
        }
    }

    /**
     * The null callback means the OK button just closes the dialog.
     */
    public static void alert(Context c, CharSequence title, CharSequence resource)
    {
        if (c != null)
        {
            alert(c, title, resource, null);
        }
    }

    /**
     * Shows an alert with OK button
     * 
     * @param c
     *            Android context
     * @param message
     *            error message
     * @param callback
     *            OK button callback
     */
    public static void alert(Context c, CharSequence message, OnClickListener callback)
    {
        if (c != null)
        {
            AlertDialog.Builder b = new AlertDialog.Builder(c);

            b.setMessage(message);
            // Not cancelable, so the back key and outside taps do not close it; only the button
            // does.
            b.setCancelable(false);
            b.setPositiveButton(R.string.ok, callback);

            b.show();
        }
    }

    public static void alert(Context c, CharSequence title, CharSequence message, OnClickListener callback)
    {
        if (c != null)
        {
            AlertDialog.Builder b = new AlertDialog.Builder(c);

            b.setTitle(title);
            b.setMessage(message);
            b.setCancelable(false);
            b.setPositiveButton(R.string.ok, callback);

            b.show();
        }
    }

    /**
     * Shows a dialog with OK and Cancel button
     * 
     * @param c
     *            Android context
     * @param resource
     *            String resource id
     * @param callback
     *            OK and Cancel buttons callback
     */
    public static void confirm(Context c, int resource, OnClickListener callback)
    {
        if (c != null)
        {
            confirm(c, c.getString(resource), callback);
        }
    }

    /**
     * Shows a dialog with OK and Cancel button
     * 
     * @param c
     *            Android context
     * @param message
     *            HTML message
     * @param callback
     *            OK and Cancel buttons callback
     */
    public static void confirm(Context c, String message, OnClickListener callback)
    {
        // One listener serves both buttons; tell them apart by the which argument,
        // DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
        if (c != null)
        {
            AlertDialog.Builder b = new AlertDialog.Builder(c);

            // The message is parsed as HTML, so literal '<' and '&' in it must be escaped.
            b.setMessage(Html.fromHtml(message));
            b.setCancelable(false);
            b.setPositiveButton(R.string.ok, callback);
            b.setNegativeButton(R.string.cancel, callback);

            b.show();
        }
    }

    /**
     * Shows confirmation dialog box with Yes and No button.
     * 
     * @param c
     *            Android context
     * @param message
     *            HTML message
     * @param callback
     *            Yes and No buttons callback
     */
    public static void confirmDelete(Context c, String message, OnClickListener callback)
    {
        if (c != null)
        {
            AlertDialog.Builder b = new AlertDialog.Builder(c);

            b.setMessage(Html.fromHtml(message));
            b.setCancelable(false);
            b.setPositiveButton(R.string.yes, callback);
            b.setNegativeButton(R.string.no, callback);

            b.show();
        }
    }

    /**
     * Show an error dialog box with an OK button.
     * 
     * @return the shown dialog, or null if there is no context
     */
    public static AlertDialog retry(Context c, String title, String message, OnClickListener callback)
    {
        // Returns null when there is no context, otherwise the dialog already on screen.
        AlertDialog dialog = null;

        if (c == null)
        {
            dialog = null;
        }
        else
        {
            AlertDialog.Builder b = new AlertDialog.Builder(c);

            b.setTitle(title);
            b.setMessage(Html.fromHtml(message));
            b.setIcon(R.drawable.ui_icon_send_message_error_dialog_title);
            b.setCancelable(false);
            // The only button is neutral, so the callback receives DialogInterface.BUTTON_NEUTRAL.
            b.setNeutralButton(R.string.ok, callback);

            dialog = b.show();
        }

        return dialog;
    }

    /**
     * Start new Activity
     */
    public static void startActivity(Context context, Class<?> c)
    {
        // Starting from a non-Activity context requires Intent.FLAG_ACTIVITY_NEW_TASK, which this
        // does not add.
        Intent i = new Intent(context, c);

        context.startActivity(i);
    }

    /**
     * Start an Activity with the given Flag.
     */
    public static void startActivityWithFlag(Context context, Class<?> c, int flag)
    {
        Intent i = new Intent(context, c);
        i.addFlags(flag);

        context.startActivity(i);
    }

    /**
     * Start new Activity
     * 
     * @param context
     *            Android context
     * @param c
     *            Activity to start
     * @param b
     *            Bundle
     */
    public static void startActivity(Context context, Class<?> c, Bundle b)
    {
        Intent i = new Intent(context, c);

        if (b != null)
        {
            i.putExtras(b);

            // The "single_top" flag stays in the extras passed to the activity.
            if (b.getBoolean("single_top", false))
            {
                // setFlags replaces any flags set so far rather than adding to them.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            }
        }

        context.startActivity(i);
    }

    /**
     * Start new Activity
     * 
     * @param context
     *            Android context
     * @param c
     *            Activity to start
     * @param b
     *            Bundle
     * @param shareIntent
     *            unused
     */

    public static void startActivity(Context context, Class<?> c, Bundle b, Intent shareIntent)
    {
        Intent i = new Intent(context, c);

        if (b != null)
        {
            i.putExtras(b);
        }

        context.startActivity(i);
    }

    /**
     * Start new Activity with result.
     * 
     * @param ctx
     *            Android context
     * @param c
     *            Activity to start
     */

    public static void startActivity(Activity ctx, Class<?> c, int requestCode)
    {
        startActivity(ctx, c, requestCode, null);
    }

    /**
     * Return intent to open Activity on context.
     * 
     * @param context
     *            Android context
     * @param c
     *            Activity to start
     * @param b
     *            Bundle
     */

    public static Intent getIntent(Context context, Class<?> c, Bundle b)
    {
        Intent i = new Intent(context, c);

        if (b != null)
        {
            i.putExtras(b);
        }

        return i;
    }

    /**
     * Start new Activity with result.
     * 
     * @param context
     *            Android context
     * @param c
     *            Activity to start
     * @param b
     *            Bundle
     */

    public static void startActivity(Activity context, Class<?> c, int requestCode, Bundle b)
    {
        Intent i = new Intent(context, c);

        if (b != null)
        {
            i.putExtras(b);
        }

        // The result comes back to this Activity's onActivityResult tagged with requestCode.
        context.startActivityForResult(i, requestCode);
    }

    /**
     * Show a progressdialog.
     * 
     * @param c
     *            Android context
     * @param msg
     *            message
     * @return ProgressDialog
     */
    public static ProgressDialog progress(Context c, String msg)
    {
        // Unlike alert there is no null check, so c must be non-null.
        ProgressDialog d = new ProgressDialog(c);
        d.setMessage(msg);
        d.setIndeterminate(true);
        // Outside taps are ignored, but the back key still cancels it.
        d.setCanceledOnTouchOutside(false);
        d.show();
        return d;
    }

    /**
     * Show a progressDialog.
     * 
     * @param c
     *            Android context
     * @param resId
     *            String resource
     * @return ProgressDialog
     */
    public static ProgressDialog progress(Context c, int resId)
    {
        ProgressDialog d = new ProgressDialog(c);
        // Text goes through Phrase, so the same no-placeholder rule as getResource applies.
        d.setMessage(getResource(c, resId));
        d.setIndeterminate(true);
        d.setCanceledOnTouchOutside(false);
        d.show();
        return d;
    }

    /**
     * Hide the keyboard
     * 
     * @param a
     *            Current Activity
     */
    public static void hideKeyboard(Activity a)
    {
        if (a != null)
        {
            InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);

            // With no focused view there is no window token to use, and nothing is hidden.
            View focused = a.getCurrentFocus();

            if (focused != null)
            {
                try
                {
                    imm.hideSoftInputFromWindow(focused.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
                catch (NullPointerException npe)
                {
                    npe.printStackTrace();
                }
            }
        }
    }

    /**
     * Hide the keyboard
     * 
     * @param view
     *            view holding the window token
     */
    public static void hideKeyboard(View view)
    {
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);

            // Hides only while the input method is active.
            if (imm.isActive())
            {
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Show the keyboard.
     * 
     * @param v
     *            view
     */
    public static void showKeyboard(View v)
    {
        InputMethodManager inputMgr = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT is a hint; the keyboard is normally shown only when v can take focus.
        inputMgr.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Check if keyboard is shown or not
     * 
     * @param view
     *            view to check
     */
    public static boolean isKeyboardShown(View view)
    {
        InputMethodManager inputManager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // isActive(view) reports whether view is the input method's current target, not whether
        // the keyboard is visible.
        return inputManager.isActive(view);
    }

    /**
     * Convert Density pixels to pixels
     * 
     * @param value
     */
    public static int dp(int value)
    {
        if (sDensity == -1)
        {
            init();
        }
        // Never below 1 pixel, even for 0 or negative input, and the fraction is dropped: at
        // density 1.5, dp(3) = 4 and dp(0) = 1.
        return (int) Math.max(1, sDensity * value);
    }

    public static int dpf(float value)
    {
        if (sDensity == -1)
        {
            init();
        }
        // Rounds up with no floor, so dpf(0) = 0 while dp(0) = 1; at density 1.5, dpf(0.5f) = 1.
        return (int) Math.ceil(sDensity * value);
    }

    /**
     * Get the colors
     * 
     * @param arrayResource
     */
    public static int[] getColors(int arrayResource)
    {
        Context c = AlrerelApp.getContext();
        TypedArray ta = c.getResources().obtainTypedArray(arrayResource);
        int length = ta.length();
        int[] colors = new int[length];

        for (int i = 0; i < length; i++)
        {
            // Entries that are not colors come back as 0.
            colors[i] = ta.getColor(i, 0);
        }

        // Recycled only after every entry has been read.
        ta.recycle();

        return colors;
    }

    /**
     * Get the bitmap height and width
     */
    public static Size getBitmapHeightWidth(String filePath)
    {
        return getBitmapHeightWidth(new File(filePath));
    }

    /**
     * Get the bitmap height and width
     * 
     * @return the size, or null if the file does not exist
     */
    public static Size getBitmapHeightWidth(File file)
    {
        // Returns null for a missing file; for an existing file that cannot be decoded both sizes
        // are -1.
        if (!file.exists()) return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read, so no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return new Size(options.outWidth, options.outHeight);
    }

    /**
     * Move curson to the right most
     * 
     * @param editText
     */
    public static void moveCursorToEnd(EditText editText)
    {
        // Puts the cursor after the last character; an empty field puts it at 0.
        editText.setSelection(editText.length());
    }

    /**
     * Show a toast
     */
    public static void toast(Context c, int resource)
    {
        if (c != null)
        {
            toast(c, c.getString(resource));
        }
    }

    /**
     * Show a toast
     */
    public static void toast(Context c, CharSequence str)
    {
        if (c != null)
        {
            Toast.makeText(c, str, Toast.LENGTH_SHORT).show();
        }
    }

    public static Drawable getDrawableFromAttr(final Context themedContext, final int attr)
    {

        int[] attrs = new int[]
        { attr };

        final TypedArray ta = themedContext.obtainStyledAttributes(attrs);

        // Null when the theme does not set attr; the drawable is read before the array is
        // recycled.
        final Drawable drawableFromTheme = ta.getDrawable(0);

        ta.recycle();

        return drawableFromTheme;
    }

    @Deprecated public static void cancelNotificationIfAny(Context c, int... ids)
    {
        final NotificationManager nM = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);

        // Empty ids does nothing, and cancelling an id with no notification is a no-op.
        for (int id : ids)
        {
            nM.cancel(id);
        }
    }

    public static void enableWebviewDebugging()
    {
    }
}
