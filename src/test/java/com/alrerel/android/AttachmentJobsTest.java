/*
 * Drives the chat app under Robolectric to check attachments going out to Bob and coming in from
 * him: photos, videos, files, places, contact cards, voice notes and links. Each test starts with
 * openChat, which grants permissions, signs up the user and a fresh Bob, waits for his greeting
 * and opens his conversation, leaving him in mBob for the helpers. Outgoing tests pick a tile with
 * attach, answer the started picker with a result, then read what reached the server with
 * published, which scans Bob's history of the conversation. Incoming tests have Bob send a message
 * carrying uploaded files and poll the stored Attachment's progress after DBHelper.refresh until
 * it reaches the value wanted. Microphone stands in for the platform recorder so a recording
 * always ends with a file of known size.
 */
package com.alrerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.conversations.ConversationManager;
import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.model.Place;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.conversations.Attachment;
import com.alrerel.android.persist.db.conversations.ChatMessage;
import com.alrerel.android.ui.CaptionVideoAttachmentActivity;
import com.alrerel.android.ui.ConversationListFragment;
import com.alrerel.android.ui.VideoPlayerActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/** Attachments, media and files, sent from a chat with Bob and received from him. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AttachmentJobsTest.Microphone.class)
public class AttachmentJobsTest {
    @Rule
    public final Device d = new Device();

    /**
     * Bob's peer for the running test, replaced by every openChat call; published,
     * bobsConversation and the incoming tests read it, so they only work after openChat.
     */
    private Peer mBob;

    /** The microphone: what a recording hears goes to its output file, as the platform's recorder writes it. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            // The parent's stop runs first, so the shadow's own recorder state moves on as usual
            // before the file is written.
            super.stop();
            // Writes to the path the app set on the recorder; FileOutputStream truncates what was
            // there, so the file ends at exactly the written length.
            try (OutputStream out = new FileOutputStream(getOutputPath())) {
                // Three thousand zero bytes; voiceNoteIsRecordedAndSent asserts that the published
                // audio file has size 3000, so this count and that assertion change together.
                out.write(new byte[3000]);
            } catch (IOException e) {
                // Rethrown unchecked, because stop cannot declare IOException; the failure then
                // ends the test.
                throw new AssertionError(e);
            }
        }
    }

    @BeforeClass
    public static void server() throws Exception {
        // Static because JUnit runs @BeforeClass methods without an instance; it runs once before
        // the first test, so what it sets up is shared by all tests here.
        Device.server();
    }

    // photos and videos with captions

    @Test
    public void photoFromTheCameraIsSentWithItsCaption() throws Exception {
        // Every test here passes its own pair of numbers, none reused by another test of the
        // class.
        Activity chat = openChat("4155512001", "4155512002");
        // Tile 0 starts the camera for a result; peek reads that started intent without taking it
        // off the queue.
        attach(chat, 0);
        // the camera app writes its picture where the picker asked (EXTRA_OUTPUT) and answers OK
        Intent camera = shadowOf(chat).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The picture is written under the app's files directory in pictures/, named by the last
        // segment of the URI the app put in EXTRA_OUTPUT.
        try (OutputStream out = new FileOutputStream(new File(chat.getFilesDir(), "pictures/" + output.getLastPathSegment()))) {
            // A 40 by 30 bitmap compressed as JPEG at quality 90 gives a small picture that still
            // decodes.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The result Intent is empty, so the app has to find the picture where it asked for it,
        // not in the returned data.
        d.answer(Activity.RESULT_OK, new Intent());
        // The caption screen starts after the result is handled, so the test waits until the chat
        // has started a next activity before taking it.
        d.waitUntil("the caption screen", () -> shadowOf(chat).peekNextStartedActivity() != null, 10000);
        Activity caption = d.next();
        ((EditText) caption.findViewById(R.id.caption_text)).setText("Our garden");
        caption.findViewById(R.id.send).performClick();
        // published waits for the message on Bob's side of the server, so the assertions run only
        // after the upload went through.
        d.back();
        JsonObject photo = published("photo");
        assertEquals("Our garden", photo.get("content").getAsString());
        // firstFile reads attachments[0].files[0] of the published message.
        assertEquals("image", firstFile(photo).get("type").getAsString());
    }

    @Test
    public void galleryVideoGetsACaptionAndAMixedPickGoesWithout() throws Exception {
        Activity chat = openChat("4155512025", "4155512026");
        File dcim = chat.getExternalFilesDir(Environment.DIRECTORY_DCIM);
        // clip.mp4 is made 1800 bytes long by write; that size comes back below as the published
        // file size.
        File clip = write(new File(dcim, "clip.mp4"), 1800), photo = new File(dcim, "sea.jpg");
        try (OutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg());
        }
        // Tile 2 is the gallery; a single pick comes back as the result's data URI.
        attach(chat, 2);
        d.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        d.waitUntil("the caption screen", () -> shadowOf(chat).peekNextStartedActivity() != null, 10000);
        Activity caption = d.next();
        // A single video must open the video caption screen.
        assertEquals(CaptionVideoAttachmentActivity.class, caption.getClass());
        ((EditText) caption.findViewById(R.id.caption_text)).setText("Our trip");
        caption.findViewById(R.id.send).performClick();
        d.back();
        JsonObject video = published("video");
        assertEquals("Our trip", video.get("content").getAsString());
        // 1800 matches the length given to write above, so the whole file went out.
        assertEquals(1800, firstFile(video).get("size").getAsInt());
        attach(chat, 2);
        Intent both = new Intent();
        // The second pick holds two ClipData items, photo first and video second, and gets no
        // caption screen.
        both.setClipData(new ClipData("media", new String[]{"image/jpeg", "video/mp4"}, new ClipData.Item(Uri.fromFile(photo))));
        both.getClipData().addItem(new ClipData.Item(Uri.fromFile(clip)));
        d.answer(Activity.RESULT_OK, both);
        // The photo's content is empty, that is, it went without a caption; it is the only photo
        // this chat sent, so published cannot pick an earlier one.
        assertEquals("", published("photo").get("content").getAsString());
        // the pick's video goes after the photo: the test ends once both videos are sent, as its work would
        // otherwise reach the next test's process with this one's closed database
        d.waitUntil("both videos sent", () -> {
            // Counts stored video messages whose getSent is 1: the captioned video and the pick's
            // video make 2.
            int sent = 0;
            for (ChatMessage m : DBHelper.getAllByFieldValue("contentType", "video", ChatMessage.class)) {
                sent += m.getSent() == 1 ? 1 : 0;
            }
            return sent == 2;
        }, 20000);
    }

    // a file

    @Test
    public void fileFromThePickerIsSent() throws Exception {
        Activity chat = openChat("4155512003", "4155512004");
        // Tile 5 is the file picker.
        attach(chat, 5);
        // write puts a short PDF header at the start and pads the file with zeros to 2048 bytes.
        File notes = write(new File(chat.getExternalFilesDir(null), "Download/notes.pdf"), 2048);
        d.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        JsonObject file = firstFile(published("file"));
        assertEquals(2048, file.get("size").getAsInt());
    }

    @Test
    public void fileOverThirtyMegabytesIsRefused() throws Exception {
        Activity chat = openChat("4155512005", "4155512006");
        attach(chat, 5);
        // 31457281 is 30 × 1024 × 1024 + 1, one byte over thirty megabytes, the smallest size that
        // must be refused; setLength gives the file that length without writing each byte.
        File video = write(new File(chat.getExternalFilesDir(null), "Download/talk.pdf"), 31457281L);
        d.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        // The refusal is an alert dialog carrying the size error, read from the latest dialog
        // Robolectric recorded.
        assertEquals(chat.getString(R.string.error_max_allowed_file_size),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // a location

    @Test
    public void placeFoundNearbyIsSentAsLocation() throws Exception {
        Activity chat = openChat("4155512007", "4155512008");
        // locationScreen turns GPS on, opens the screen and then simulates a fix at these
        // coordinates.
        Activity map = locationScreen(chat, 37.7950, -122.3940);
        ListView places = map.findViewById(R.id.place_list);
        // Waits until the nearby list shows this place, so the search below starts from a loaded
        // list.
        listed(places, "Ferry Building Marketplace");
        // The options menu holding the search is created after the screen starts, so its arrival
        // is awaited before the search item is read.
        d.waitUntil("the search", () -> shadowOf(map).getOptionsMenu() != null, 5000);
        ((SearchView) shadowOf(map).getOptionsMenu().findItem(R.id.action_search).getActionView())
                .setQuery("coffee", true);
        int cafe = listed(places, "Blue Bottle Coffee");
        // listed returns an adapter position; subtracting the first visible position gives the
        // child index performItemClick needs for the view.
        places.performItemClick(places.getChildAt(cafe - places.getFirstVisiblePosition()), cafe, cafe);
        shadowOf(map).clickMenuItem(R.id.action_send);
        d.back();
        // Reads attachments[0].locations[0] of the published location message.
        JsonObject place = published("location").getAsJsonArray("attachments").get(0).getAsJsonObject()
                .getAsJsonArray("locations").get(0).getAsJsonObject();
        assertEquals("Blue Bottle Coffee", place.get("title").getAsString());
        // lat is compared as a string, so its exact decimal form is part of what is checked.
        assertEquals("37.7823", place.get("lat").getAsString());
    }

    @Test
    public void offlineTheLocationScreenWarnsAndListsNoPlaces() throws Exception {
        Activity chat = openChat("4155512029", "4155512030");
        // Clearing the active network before the screen opens makes the app see no connection from
        // its start.
        shadowOf((ConnectivityManager) d.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity map = locationScreen(chat, 37.7950, -122.3940);
        assertEquals(map.getString(R.string.no_internet_attach_location),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The failed places lookup is signalled by a toast with the no-internet text.
        d.waitUntil("the places failed", () -> map.getString(R.string.no_internet).equals(ShadowToast.getTextOfLatestToast()), 10000);
        ListView places = map.findViewById(R.id.place_list);
        // With no places fetched, the list is awaited down to one entry, which must be the user's
        // own location.
        d.waitUntil("only this place listed", () -> places.getAdapter().getCount() == 1, 10000);
        assertEquals(map.getString(R.string.my_location), ((Place) places.getAdapter().getItem(0)).getName());
    }

    // a contact card

    @Test
    public void contactCardIsSent() throws Exception {
        Activity chat = openChat("4155512009", "4155512010");
        Peer carol = Peer.signUp("4155512027", "Carol", "Clarke");
        // Carol's message lets the app learn of her; the test waits until the contacts manager
        // knows her layer id before opening the picker.
        carol.sendTo(me(), "Hello from Carol");
        d.waitUntil("Carol known", () -> ContactsManager.getInstance().getContactByLayerId(carol.layerId) != null, 15000);
        attach(chat, 4);
        // Tile 4 opens the contact picker as a new activity.
        Activity picker = d.next();
        ListView rows = picker.findViewById(android.R.id.list);
        int row = listed(rows, "Carol Clarke");
        rows.performItemClick(rows.getChildAt(row - rows.getFirstVisiblePosition()), row, row);
        // Choosing a row sends the card; back returns to the chat before published polls the
        // server.
        d.back();
        JsonObject card = published("contact").getAsJsonArray("attachments").get(0).getAsJsonObject()
                .getAsJsonArray("contacts").get(0).getAsJsonObject();
        assertEquals("Carol", card.get("first_name").getAsString());
        assertEquals(carol.layerId, card.get("layer_id").getAsString());
        // The number given to signUp comes back in E.164 form: 4155512027 becomes +14155512027.
        assertEquals("+14155512027", card.getAsJsonArray("phones").get(0).getAsString());
    }

    // a voice note

    @Test
    public void voiceNoteIsRecordedAndSent() throws Exception {
        Activity chat = openChat("4155512011", "4155512012");
        // dx 0 lets go where the press began, so the note is kept once the timer reads 00:02.
        record(chat, "00:02", 0);
        JsonObject note = firstFile(published("audio"));
        assertEquals("audio", note.get("type").getAsString());
        // 3000 is the byte count Microphone writes on stop.
        assertEquals(3000, note.get("size").getAsInt());
    }

    @Test
    public void voiceNoteSlidAwayOrTooShortIsDropped() throws Exception {
        Activity chat = openChat("4155512013", "4155512014");
        // Moving 200 pixels left before letting go slides the note away, which shows the help
        // toast.
        record(chat, "00:02", -200);
        assertEquals(chat.getString(R.string.voice_memo_help_text),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastMessage)).getText().toString());
        // Resetting toasts makes the next check see only a toast raised by the second recording.
        ShadowToast.reset();
        // Letting go at 00:01 is too short and shows the same help toast.
        record(chat, "00:01", 0);
        assertEquals(chat.getString(R.string.voice_memo_help_text),
                ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastMessage)).getText().toString());
        Thread.sleep(1000);
        d.idle();
        // After a pause and an idle, Bob's history still holds one message, his greeting from
        // openChat, so neither note went out.
        assertEquals(1, mBob.history(bobsConversation()).size());
    }

    // received attachments viewed, played, downloaded, opened

    @Test
    public void receivedPhotoIsViewedAndShared() throws Exception {
        Activity chat = openChat("4155512015", "4155512016");
        // upload's result is spliced in as an element of the files array of the message's JSON;
        // send returns the new message's uuid.
        String uuid = mBob.send(me(), "photo", "The view", "{\"files\":[" + mBob.upload("view.jpg", "image/jpeg", jpeg()) + "]}");
        // on mobile data (images download by themselves on Wi-Fi only) the photo waits for a tap
        row(chat, uuid);
        final Attachment photo = attachmentOf(uuid);
        // The stored attachment is reloaded on each poll until its progress reads 5, the value
        // this test takes as waiting for a tap.
        d.waitUntil("the photo waiting for a tap", () -> { DBHelper.refresh(photo); return photo.getProgress() == 5; }, 10000);
        // The tap starts the download; progress 4 is then awaited as downloaded.
        tapMessage(chat, uuid);
        d.waitUntil("the photo downloaded", () -> { DBHelper.refresh(photo); return photo.getProgress() == 4; }, 15000);
        assertTrue(new File(photo.getLocalUri()).length() > 0);
        // The regex needs a character other than a dot right before .jpeg: view.jpeg passes,
        // view..jpeg fails.
        assertTrue(photo.getLocalUri(), photo.getLocalUri().matches(".*[^.]\\.jpeg")); // one dot before the extension
        // Once downloaded, a second tap opens the media viewer instead of downloading again.
        tapMessage(chat, uuid);
        Activity media = d.next();
        shadowOf(media).clickMenuItem(R.id.media_share);
        // The started intent wraps the real send intent in EXTRA_INTENT, as a chooser does, so the
        // stream URI is read from the inner one.
        Intent send = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(photo.getLocalUri())), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void onWiFiReceivedFilesAndVideosDownloadByThemselvesAndOpen() throws Exception {
        Activity chat = openChat("4155512017", "4155512018");
        // Wi-Fi is set before Bob sends, so both downloads start with no tap.
        wifi();
        byte[] pdf = "%PDF-1.4 minutes".getBytes();
        String file = mBob.send(me(), "file", "", "{\"files\":[" + mBob.upload("minutes.pdf", "application/pdf", pdf) + "]}");
        String video = mBob.send(me(), "video", "", "{\"files\":[" + mBob.upload("clip.mp4", "video/mp4", new byte[1500]) + "]}");
        tapMessage(chat, video);
        final Attachment minutes = attachmentOf(file), clip = attachmentOf(video);
        // Both attachments are reloaded on each poll; the wait ends only when both read progress
        // 4.
        d.waitUntil("both downloaded", () -> { DBHelper.refresh(minutes); DBHelper.refresh(clip); return minutes.getProgress() == 4 && clip.getProgress() == 4; }, 15000);
        // The file length is also awaited to equal the uploaded bytes, so the viewer below is
        // handed a complete file.
        d.waitUntil("the file written whole", () -> new File(minutes.getLocalUri()).length() == pdf.length, 10000);
        tapMessage(chat, file);
        // A downloaded file opens in another app through ACTION_VIEW with its MIME type and local
        // file URI.
        Intent viewer = started();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("application/pdf", viewer.getType());
        assertEquals(Uri.fromFile(new File(minutes.getLocalUri())), viewer.getData());
        tapMessage(chat, video);
        Activity player = d.next();
        assertEquals(VideoPlayerActivity.class, player.getClass());
        // A downloaded video opens in the app's own player, which gets the local path in its url
        // extra.
        assertEquals(clip.getLocalUri(), player.getIntent().getStringExtra("url"));
        d.back();
        // a file whose name has no extension keeps its generic type
        String readme = mBob.send(me(), "file", "", "{\"files\":[" + mBob.upload("README", "application/octet-stream", "Read me".getBytes()) + "]}");
        row(chat, readme);
        final Attachment notes = attachmentOf(readme);
        d.waitUntil("the README downloaded", () -> { DBHelper.refresh(notes); return notes.getProgress() == 4; }, 15000);
        // A null extension concatenated into the path would end it in the text null, which this
        // assertion rules out.
        assertFalse(notes.getLocalUri(), notes.getLocalUri().endsWith("null"));
        assertEquals("application/octet-stream", notes.getMimeType());
    }

    @Test
    public void receivedVoiceNoteWaitsForATapThenPlays() throws Exception {
        Activity chat = openChat("4155512031", "4155512032");
        String uuid = mBob.send(me(), "audio", "", "{\"files\":[" + mBob.upload("note.m4a", "audio/mp4", new byte[2500]) + "]}");
        ListView messages = chat.findViewById(android.R.id.list);
        // on mobile data voice notes wait (they download by themselves on Wi-Fi only)
        View play = messages.getChildAt(row(chat, uuid) - messages.getFirstVisiblePosition()).findViewById(R.id.ivFile);
        final Attachment note = attachmentOf(uuid);
        // Checked at once, not awaited: on mobile data the note is already marked 5 when its row
        // shows.
        assertEquals(5, note.getProgress());
        play.performClick();
        d.waitUntil("the note downloaded", () -> { DBHelper.refresh(note); return note.getProgress() == 4; }, 15000);
        // Robolectric's media player plays only sources registered beforehand; MediaInfo gives a
        // duration of 2000 ms and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(note.getLocalUri()),
                new ShadowMediaPlayer.MediaInfo(2000, 0));
        // The row is looked up again, as the list may have rebound its child views after the
        // download.
        View button = messages.getChildAt(row(chat, uuid) - messages.getFirstVisiblePosition()).findViewById(R.id.ivFile);
        button.performClick();
        // Playing is recognised by the button's drawable switching to the pause icon.
        d.waitUntil("playing", () -> shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId() == R.drawable.icon_pause, 5000);
    }

    @Test
    public void receivedLocationAndLinkOpenInOtherApps() throws Exception {
        Activity chat = openChat("4155512019", "4155512020");
        String place = mBob.send(me(), "location", "", "{\"locations\":[{\"lat\":\"37.7955\",\"lon\":\"-122.3937\","
                + "\"title\":\"Ferry Building\",\"description\":\"1 Ferry Building\"}]}");
        String link = mBob.send(me(), "link", "https://en.wikipedia.org/wiki/Penguin", "{\"link\":{\"uuid\":\"l1\",\"name\":\"Penguin\","
                + "\"url\":\"https://en.wikipedia.org/wiki/Penguin\",\"description\":\"Flightless birds\"}}");
        tapMessage(chat, place);
        Intent map = started();
        assertEquals(Intent.ACTION_VIEW, map.getAction());
        // The string coordinates come back with six decimals, 37.7955 as 37.795502, so only the
        // prefix before the query is compared.
        assertTrue(map.getDataString(), map.getDataString().startsWith("geo:37.795502,-122.393700?q="));
        tapMessage(chat, link);
        // A link opens through the started intent whose data is the link's URL.
        assertEquals(Uri.parse("https://en.wikipedia.org/wiki/Penguin"), started().getData());
    }

    // all shared files

    @Test
    public void allSharedFilesAreListedSearchedAndOpened() throws Exception {
        Activity chat = openChat("4155512021", "4155512022");
        Attachment minutes = minutesFromBob(chat);
        // back returns the activity now on top, the tabs.
        Activity tabs = d.back();
        GridView more = tabs.findViewById(R.id.gridView_more);
        more.performItemClick(more.getChildAt(2), 2, 2); // the Files tile
        d.idle();
        AppCompatActivity files = (AppCompatActivity) d.next();
        // The subtitle is the literal count followed by files, even for 1.
        assertEquals("1 files", files.getSupportActionBar().getSubtitle().toString());
        final SearchView[] found = new SearchView[1];
        // The one-element array lets the lambda hand out the SearchView found depth-first in the
        // window's views.
        d.waitUntil("the search in the action bar", () -> (found[0] = find(files.getWindow().getDecorView(), SearchView.class)) != null, 5000);
        SearchView search = found[0];
        // Expanding the SearchView first lets setQuery act on its text field.
        search.setIconified(false);
        search.setQuery("agenda", false);
        // agenda matches no file name, so the subtitle count drops to 0.
        d.waitUntil("nothing found", () -> "0 files".equals(files.getSupportActionBar().getSubtitle().toString()), 10000);
        search.setQuery("minu", false);
        final ListView rows = files.findViewById(R.id.chat_listview);
        // minu matches minutes.pdf, which must be the only row shown.
        d.waitUntil("the minutes found", () -> rows.getChildCount() == 1, 10000);
        assertEquals("minutes.pdf", ((TextView) rows.getChildAt(0).findViewById(R.id.file_name)).getText().toString());
        // The click goes to the row's container view, which opens the file in another app.
        rows.getChildAt(0).findViewById(R.id.file_item_container).performClick();
        Intent viewer = started();
        assertEquals(Uri.fromFile(new File(minutes.getLocalUri())), viewer.getData());
    }

    // one conversation's files

    @Test
    public void conversationFilesAreBrowsedAndOneAttached() throws Exception {
        Activity chat = openChat("4155512023", "4155512024");
        Attachment minutes = minutesFromBob(chat);
        // The chat's files menu item opens the list of this conversation's files.
        shadowOf(chat).clickMenuItem(R.id.menu_files);
        Activity files = d.next();
        final ListView rows = files.findViewById(R.id.chat_listview);
        d.waitUntil("the conversation's files", () -> rows.getChildCount() == 1, 10000);
        // The row names its sender, here Bob.
        assertTrue(((TextView) rows.getChildAt(0).findViewById(R.id.sender_name)).getText().toString().contains("Bob Babbage"));
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertEquals(Uri.fromFile(new File(minutes.getLocalUri())), started().getData());
        // The send button closes the file list; back the chat shows the attach dialog again.
        files.findViewById(R.id.send_file).performClick();
        d.back();
        assertTrue(((DialogFragment) chat.getFragmentManager().findFragmentByTag("attach_dialog")).getDialog().isShowing());
    }

    /** Signs up (storage allowed in the settings), gets a message from Bob and opens his conversation. */
    private Activity openChat(String number, String bobNumber) throws Exception {
        // Permissions are granted before sign-up, so no permission prompt interrupts the flow.
        Device.shadowApp().grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        Activity tabs = d.signUp(number, "Ada", "Lovelace");
        mBob = Peer.signUp(bobNumber, "Bob", "Babbage");
        // Bob's greeting is sent only after the server reports the user's socket joined to
        // messages.
        d.waitUntil("the socket joined", () -> Device.sServer.joined(me(), "messages"), 15000);
        mBob.sendTo(me(), "Hi Ada");
        ListView list = null;
        // Scans the tab fragments for the conversation list; if several matched, the last would
        // win.
        for (Fragment f : tabs.getFragmentManager().getFragments()) {
            if (f instanceof ConversationListFragment) {
                list = ((ConversationListFragment) f).getListView();
            }
        }
        // listed waits for Bob's row and returns its adapter position, turned into a child index
        // on the next line.
        int bob = listed(list, "Bob Babbage");
        list.performItemClick(list.getChildAt(bob - list.getFirstVisiblePosition()), bob, bob);
        Activity chat = d.next();
        // what arrives while the chat's first load runs is lost to it, on a device too
        ListView messages = chat.findViewById(android.R.id.list);
        // The wait ends once the chat's adapter holds at least one message, Bob's greeting.
        d.waitUntil("the chat loaded", () -> messages.getAdapter() != null && messages.getAdapter().getCount() > 0, 15000);
        return chat;
    }

    /** Taps a tile of the chat's attach dialog: 0 photo, 1 video, 2 gallery, 3 location, 4 contact, 5 file. */
    private void attach(Activity chat, int tile) {
        chat.findViewById(R.id.attachment).performClick();
        // Idling after the click lets the dialog fragment be added before it is looked up by its
        // tag.
        d.idle();
        DialogFragment dialog = (DialogFragment) chat.getFragmentManager().findFragmentByTag("attach_dialog");
        GridView grid = dialog.getDialog().findViewById(R.id.attach_grid_view);
        // The tile index serves as child index, position and id alike.
        grid.performItemClick(grid.getChildAt(tile), tile, tile);
        d.idle();
    }

    /** The location screen from the attach dialog, with the device's GPS on (and a fix, when given). */
    private Activity locationScreen(Activity chat, Double lat, Double lng) {
        LocationManager manager = (LocationManager) chat.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled before the screen opens, so the screen finds the provider on.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        attach(chat, 3);
        Activity map = d.next();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(lat);
        here.setLongitude(lng);
        // The fix is simulated only once the screen exists, so a listener it registered can
        // receive it.
        shadowOf(manager).simulateLocation(here);
        return map;
    }

    /** Holds the record button until the timer shows the given time, then lets go, moved by dx. */
    private void record(Activity chat, String until, float dx) throws Exception {
        View button = chat.findViewById(R.id.audio_note);
        final TextView timer = chat.findViewById(R.id.audio_note_timer);
        long down = SystemClock.uptimeMillis();
        // Both events share one down time; the press lands at 10,10 inside the button.
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The timer text has the form 00:02, compared as a whole string.
        d.waitUntil("the timer at " + until, () -> until.equals(timer.getText().toString()), 10000);
        // The release lands 10 + dx to the right, so a negative dx moves it left of the press.
        button.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10 + dx, 10, 0));
        d.idle();
    }

    /** Bob sends a PDF; on Wi-Fi the open chat downloads it by itself. */
    private Attachment minutesFromBob(Activity chat) throws Exception {
        // Wi-Fi is set before Bob sends, so the open chat downloads the file with no tap.
        wifi();
        String uuid = mBob.send(me(), "file", "", "{\"files\":[" + mBob.upload("minutes.pdf", "application/pdf", "%PDF-1.4".getBytes()) + "]}");
        row(chat, uuid);
        final Attachment minutes = attachmentOf(uuid);
        d.waitUntil("the file downloaded", () -> { DBHelper.refresh(minutes); return minutes.getProgress() == 4; }, 15000);
        return minutes;
    }

    private void wifi() {
        // A connected network of type TYPE_WIFI, reported as available.
        shadowOf((ConnectivityManager) d.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Taps the chat row of the message with this uuid, once it is shown. */
    private void tapMessage(Activity chat, final String uuid) throws Exception {
        ListView messages = chat.findViewById(android.R.id.list);
        int row = row(chat, uuid);
        // The row's position minus the first visible position picks its child view for
        // performItemClick.
        messages.performItemClick(messages.getChildAt(row - messages.getFirstVisiblePosition()), row, row);
        // Idling lets the click's work run before the caller checks what it started.
        d.idle();
    }

    /** The position of the message with this uuid in the chat, once its row is shown. */
    private int row(Activity chat, final String uuid) throws Exception {
        final ListView messages = chat.findViewById(android.R.id.list);
        final int[] row = {-1};
        d.waitUntil("the message shown", () -> {
            // Scans every adapter item; with two items of one uuid, the last would be kept.
            for (int i = 0; i < messages.getAdapter().getCount(); i++) {
                Object m = messages.getAdapter().getItem(i);
                if (m instanceof ChatMessage
                        && uuid.equals(((ChatMessage) m).getUuid())) {
                    row[0] = i;
                }
            }
            // The row must also have a view on screen, or a tap on it would have no child to take.
            return row[0] >= 0 && messages.getChildAt(row[0] - messages.getFirstVisiblePosition()) != null;
        }, 15000);
        return row[0];
    }

    /** The position of the row whose text (a place or contact name) is this, once it is listed. */
    private int listed(final ListView list, final String name) throws Exception {
        final int[] at = {-1};
        d.waitUntil(name + " listed", () -> {
            // Only views on screen are scanned, and for each, the first TextView found depth-first
            // is compared.
            for (int i = 0; i < list.getChildCount(); i++) {
                TextView title = find(list.getChildAt(i), TextView.class);
                if (title != null && name.equals(title.getText().toString())) {
                    // The first visible position is added, so the result is an adapter position,
                    // not a child index.
                    at[0] = list.getFirstVisiblePosition() + i;
                }
            }
            return at[0] >= 0;
        }, 15000);
        return at[0];
    }

    /** The message of this type that Ada's app published, as Bob's side of the server holds it. */
    private JsonObject published(final String contentType) throws Exception {
        final String conv = bobsConversation();
        final JsonObject[] found = new JsonObject[1];
        d.waitUntil("a " + contentType + " message on the server", () -> {
            // The whole history is rescanned on each poll, and the last matching message is kept.
            for (JsonElement e : mBob.history(conv)) {
                if (contentType.equals(e.getAsJsonObject().get("content_type").getAsString())) {
                    found[0] = e.getAsJsonObject();
                }
            }
            return found[0] != null;
        }, 20000);
        return found[0];
    }

    /** The activity that the app last started (another app's), handed on as Android does. */
    private Intent started() {
        // The next start recorded for a result is taken first, then the next started intent is
        // returned.
        shadowOf(d.top()).getNextStartedActivityForResult();
        return shadowOf(d.top()).getNextStartedActivity();
    }

    private String bobsConversation() {
        // Bob's conversation is looked up by his layer id among non-secret ones; its server uuid
        // keys his history.
        return ConversationManager.getInstance().getConversationByLayerIdAndSecret(mBob.layerId, false).getServerConvUuid();
    }

    private static String me() {
        // The signed-up user's own layer id, the address Bob sends to.
        return ProfileManager.getInstance().getLayerId();
    }

    private static JsonObject firstFile(JsonObject message) {
        return message.getAsJsonArray("attachments").get(0).getAsJsonObject().getAsJsonArray("files").get(0).getAsJsonObject();
    }

    private static Attachment attachmentOf(String uuid) throws Exception {
        // The stored message with this uuid is read, and its first attachment returned.
        return DBHelper.getByFieldValue("uuid", uuid, ChatMessage.class).getAttachmentsAsList().get(0);
    }

    private static File write(File file, long size) throws Exception {
        // Parent folders are made first, as RandomAccessFile does not make them.
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.write("%PDF-1.4 notes".getBytes());
            // For 2048 the file holds the 14-byte header and then zeros up to 2048 bytes; a size
            // under 14 would cut the header short.
            out.setLength(size);
        }
        return file;
    }

    private static byte[] jpeg() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 60 by 40 bitmap compressed as JPEG at quality 90, returned as bytes to upload or
        // write.
        Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static <T> T find(View view, Class<T> type) {
        // The view itself is checked before its children, so the search is depth-first in child
        // order.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        // Reached when neither the view nor any descendant has the type.
        return null;
    }
}
