package com.alrerel.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.alrerel.android.core.account.ProfileManager;
import com.alrerel.android.persist.db.DBHelper;
import com.alrerel.android.persist.db.conversations.Conversation;
import com.alrerel.android.ui.FormActivity;
import com.alrerel.android.ui.MoreFragment;
import com.alrerel.android.ui.TabActivity;
import com.alrerel.android.widget.InlineBotResponseWidget;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Forms, inline bots, bot actions, interactive cards, the bot directory and web-channel bots. */
@RunWith(RobolectricTestRunner.class)
public class FormsBotsCardsJobsTest {

    /**
     * A fresh Device per test renews the app's singletons before the test. After the test it
     * destroys the activities, the realtime service and the event bus, so no state leaks from one
     * test into the next.
     */
    @org.junit.Rule
    public final Device d = new Device();

    /**
     * Runs before any test's application is created. The server address has to be in the system
     * property by the time the app reads its settings.
     */
    @BeforeClass
    public static void server() throws Exception {
        // Device keeps one server per JVM, so every test in every class shares it.
        Device.server();
    }

    @Test
    public void formBuiltFromMoreIsSentToTheConversationPicked() throws Exception {
        // Each test uses distinct numbers, so its accounts on the shared server stay apart from
        // those of the other tests.
        TabActivity tab = d.signUp("4155513001", "Ada", "Lovelace");
        Peer bob = Peer.signUp("4155513002", "Bob", "Babbage");
        // The returned uuid is the conversation as the server knows it. waitForMessage later reads
        // its history to see what the app sent.
        String conv = chatWith(bob, "Hi Ada");

        // The More tab's list starts FormActivity. d.next then brings up the activity that was
        // started.
        clickItem(listIn(fragment(tab, MoreFragment.class)), "Forms");
        FormActivity form = (FormActivity) d.next();
        WebView web = form.findViewById(R.id.webView);
        // The WebView runs no script, so the page is fetched here and its top-level JSON values
        // are read out. FORMS lists the forms and P holds the page parameters.
        JsonObject page = pageData(shadowOf(web).getLastLoadedUrl());
        JsonObject leave = page.getAsJsonArray("FORMS").get(0).getAsJsonObject();
        // Passing the form's title plays the page moving into that form, which the activity
        // follows through the bridge.
        bridge(web).onHashChanged(leave.get("title").getAsString());
        JsonObject answers = new JsonObject();
        answers.addProperty("Start date", "2026-01-05");
        answers.addProperty("End date", "2026-01-09");
        answers.addProperty("Reason", "Holiday");
        // Takes the submit path that buffers the body, which leads to a picker of conversations
        // rather than a send to a chat. formBody puts the header in only when P holds an access
        // token.
        bridge(web).bufferedSubmit(formBody(page.getAsJsonObject("P"), leave, answers).toString(), true, true);
        // The form screen finishes once the body is taken. The conversation picker is then the
        // next started activity.
        d.waitUntil("the form done", form::isFinishing, 5000);

        Activity share = d.next();
        // Picking a conversation by its shown name sends the form response message there.
        clickItem(listIn(fragment(share, com.alrerel.android.ui.ConversationListFragment.class)), "Bob Babbage");
        d.next();
        JsonObject sent = waitForMessage(bob, conv, "form_response");
        // The message's content is the form's title, as formBody builds it.
        assertEquals("Leave request", sent.get("content").getAsString());
        // The response uuid names the stored answers page. That page must show the reason typed
        // into the form.
        String responseUuid = sent.getAsJsonArray("attachments").get(0).getAsJsonObject()
                .getAsJsonObject("form_response").get("uuid").getAsString();
        assertTrue(fetch("https://app.formhost.example/s/form/responses/" + responseUuid + ".html?access_token="
                + bob.token).contains("Holiday"));
    }

    /**
     * Starts the form from a chat instead of the More tab, so the form goes to that chat without a
     * picker.
     */
    @Test
    public void formBuiltFromAChatIsSentThere() throws Exception {
        TabActivity tab = d.signUp("4155513007", "Ada", "Lovelace");
        Peer bob = Peer.signUp("4155513008", "Bob", "Babbage");
        String conv = chatWith(bob, "Send me the claim");
        Activity chat = openChat(tab, "Bob Babbage");
        // The attachment button shows a dialog fragment tagged attach_dialog. Its list holds the
        // "Form" row.
        chat.findViewById(R.id.attachment).performClick();
        d.idle();
        android.app.DialogFragment attach = (android.app.DialogFragment) chat.getFragmentManager().findFragmentByTag("attach_dialog");
        clickItem(find(attach.getDialog().getWindow().getDecorView(), AdapterView.class), "Form");
        FormActivity form = (FormActivity) d.next();
        WebView web = form.findViewById(R.id.webView);
        JsonObject page = pageData(shadowOf(web).getLastLoadedUrl());
        JsonObject claim = page(page, "expense-claim");
        bridge(web).onHashChanged(claim.get("title").getAsString());
        JsonObject answers = new JsonObject();
        answers.addProperty("Amount", "120");
        // submitBackup sends straight to the chat the form was opened from. After the form
        // finishes, d.back returns to the chat and hands it the result.
        bridge(web).submitBackup(formBody(page.getAsJsonObject("P"), claim, answers).toString());
        d.waitUntil("the form done", form::isFinishing, 5000);
        d.back();
        JsonObject sent = waitForMessage(bob, conv, "form_response");
        assertEquals("Expense claim", sent.get("content").getAsString());
    }

    /**
     * Covers a form response that arrives from the peer rather than one the user builds.
     */
    @Test
    public void formReceivedInAChatOpensItsAnswers() throws Exception {
        TabActivity tab = d.signUp("4155513003", "Ada", "Lovelace");
        Peer bob = Peer.signUp("4155513004", "Bob", "Babbage");
        chatWith(bob, "A form follows");
        JsonObject answers = new JsonObject();
        answers.addProperty("Amount", "42");
        // This body gets no header or target, because P is an empty object.
        JsonObject body = formBody(new JsonObject(), new JsonParser().parse("{id:'expense-claim',title:'Expense claim'}")
                .getAsJsonObject(), answers);
        // formBody leaves the conversation empty. Here it is given this user's layer id as the
        // receiver, so the peer's post reaches the app.
        body.getAsJsonObject("message").getAsJsonObject("conversation").add("receivers",
                new JsonParser().parse("[{layer_id:'" + ProfileManager.getInstance().getLayerId() + "'}]"));
        bob.call("POST", "/v1/messages.json", body.toString());
        // stored whole before the chat opens (what arrives during its first load is lost to it, on a device too)
        d.waitUntil("the form stored", () -> DBHelper.getAll(com.alrerel.android.persist.db.conversations.Attachment.class)
                .stream().anyMatch(a -> a.getServerUri() != null), 15000);

        // The chat opens only after the form is stored with its server URI, so the first load
        // already holds it.
        Activity chat = openChat(tab, "Bob Babbage");
        d.waitUntil("the form shown", () -> hasText(chat.getWindow().getDecorView(), "Expense claim"), 15000);
        // a tap on the form's row (again if the list changed under the finger, as a user would)
        d.waitUntil("the form opened", () -> {
            clickItem(listIn(fragment(chat, com.alrerel.android.ui.ChatViewFragment.class)), "Expense claim");
            return shadowOf(chat).peekNextStartedActivity() != null;
        }, 15000);
        // The tap on the form's row opens FormActivity on the response's page rather than on a
        // blank form.
        FormActivity form = (FormActivity) d.next();
        String url = shadowOf((WebView) form.findViewById(R.id.webView)).getLastLoadedUrl();
        assertTrue(url, url.contains("/form/responses/"));
        // The fetched response page must contain the amount that was posted.
        assertTrue(fetch(url).contains("42"));
        assertEquals("Expense claim", form.getTitle().toString());
        // The close menu item finishes the form screen at once, with no prompt.
        shadowOf(form).clickMenuItem(R.id.action_close);
        assertTrue(form.isFinishing());
    }

    /**
     * Covers the location and file pickers that the forms page opens through its own link scheme.
     */
    @Test
    public void formPickersFillTheFieldsThePageLinks() throws Exception {
        TabActivity tab = d.signUp("4155513005", "Ada", "Lovelace");
        clickItem(listIn(fragment(tab, MoreFragment.class)), "Forms");
        FormActivity form = (FormActivity) d.next();
        WebView web = form.findViewById(R.id.webView);
        JsonObject site = page(pageData(shadowOf(web).getLastLoadedUrl()), "site-inspection");
        bridge(web).onHashChanged(site.get("title").getAsString());

        // Plays a tap on the page's location link. pickLink gives the link for the first location
        // field, and the app's WebViewClient catches it and starts the place picker.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pickLink(site, "location"));
        Activity picker = d.next();
        // The location fix is given while the picker is open. clickItem then waits until the
        // wanted place shows in its list.
        here(37.4220, -122.0841);
        clickItem((AdapterView<?>) picker.findViewById(R.id.place_list), "Googleplex Visitor Center");
        shadowOf(picker).clickMenuItem(R.id.action_send);
        d.back();
        // The chosen place is handed back to the page as a javascript: URL that calls setLocation
        // with the field's id and the place.
        String js = shadowOf(web).getLastLoadedUrl();
        assertTrue(js, js.startsWith("javascript:setLocation(") && js.contains("\"id\":\"f0\"") && js.contains("Googleplex"));

        // The app asks for no runtime permission; the user grants storage in the system settings.
        shadowOf(d.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // The file link starts a chooser for a result from the form screen itself, so its answer
        // goes to the form, not through d.next.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, pickLink(site, "file"));
        java.io.File pdf = new java.io.File(d.app.getCacheDir(), "report.pdf");
        // A small file in the cache directory, starting with a PDF header, is what the chooser
        // returns.
        java.nio.file.Files.write(pdf.toPath(), "%PDF-1.4 site report".getBytes());
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(form).getNextStartedActivityForResult();
        shadowOf(form).receiveResult(chooser.intent, Activity.RESULT_OK, new android.content.Intent().setData(android.net.Uri.fromFile(pdf)));
        // The file reaches the page only after work done off the main thread, so the test waits
        // for the setFile call.
        d.waitUntil("the file handed to the page", () -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:setFile("), 10000);
        // "f2" is the id that pickLink's scheme gives to the field at index 2, the file field.
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("\"f2\""));
    }

    @Test
    public void inlineWikiResultIsSentAsTheBotsMessage() throws Exception {
        TabActivity tab = d.signUp("4155513010", "Ada", "Lovelace");
        Peer bob = Peer.signUp("4155513011", "Bob", "Babbage");
        String conv = chatWith(bob, "What is Java?");
        Activity chat = openChat(tab, "Bob Babbage");
        // Typing the handle and a query into the compose box makes the inline bot strip search.
        InlineBotResponseWidget bots = type(chat, "@wiki Java");
        waitForResults(bots, "the wiki results");
        // Picking the first result sends it. Its shown title is kept to compare with the text that
        // was sent.
        String title = ((android.widget.TextView) pick(bots, 0).findViewById(R.id.info_text)).getText().toString();
        // Only a text message whose external_source names the wiki bot counts, so the chat's
        // opening text is skipped.
        JsonObject sent = waitForMessage(bob, conv, "text", m -> "inline::wiki".equals(str(m, "external_source")));
        // The sent text starts with the result's title and a colon and line break, then carries a
        // "via @wiki" line and an article link.
        assertTrue(title, title.startsWith("Java") && sent.get("content").getAsString().startsWith(title + ":\n"));
        assertTrue(sent.get("content").getAsString().contains("via @wiki\nhttps://en.wikipedia.org/wiki/"));
        // The strip hides once a result is picked.
        assertEquals(View.GONE, bots.getVisibility());
    }

    /**
     * Opens the bot's chat through More, Bots, the featured list and Try it.
     */
    @Test
    public void botsScreenShowsTheBotsAndTryItOpensAChat() throws Exception {
        TabActivity tab = d.signUp("4155513020", "Ada", "Lovelace");
        Activity chat = openBotChat(tab, "Concierge");
        // A bot chat shows the action panel under the compose box.
        assertEquals(View.VISIBLE, chat.findViewById(R.id.panel_container).getVisibility());
        AdapterView<?> actions = chat.findViewById(R.id.bot_action_gridView);
        d.waitUntil("the bot's actions", () -> row(actions, "website") >= 0, 10000);
        // The bot as the server defines it has four actions, which fill the grid once synced.
        assertEquals(4, actions.getAdapter().getCount());
    }

    /**
     * The row at position 0 of the bots list is tapped, and it must start no activity.
     */
    @Test
    public void aTapOnTheBotListsHeaderStartsNothing() throws Exception {
        TabActivity tab = d.signUp("4155513025", "Ada", "Lovelace");
        // The list is opened only after the bots are synced into the database, so it has rows to
        // show.
        d.waitUntil("the bots synced", () -> DBHelper.getByFieldValue("display_name", "Concierge Bot", com.alrerel.android.persist.db.bots.Bot.class) != null, 15000);
        clickItem(listIn(fragment(tab, MoreFragment.class)), "Bots");
        Activity all = d.next();
        android.widget.ListView bots = all.findViewById(R.id.bots_listview);
        d.waitUntil("the bots listed", () -> bots.getAdapter() != null && bots.getVisibility() == View.VISIBLE, 10000);
        bots.performItemClick(bots.getAdapter().getView(0, null, bots), 0, 0);
        d.idle();
        // getNextStartedActivity consumes the started intent, so null means nothing was started.
        assertEquals(null, shadowOf(all).getNextStartedActivity());
    }

    /**
     * Covers the action whose answer is HTML shown in a dialog.
     */
    @Test
    public void botActionShowsTheApisHtmlAnswer() throws Exception {
        TabActivity tab = d.signUp("4155513021", "Ada", "Lovelace");
        Activity chat = openBotChat(tab, "Concierge");
        // The "agenda" action opens a dialog fragment tagged api_response_dialog that holds a
        // WebView.
        clickItem(chat.findViewById(R.id.bot_action_gridView), "agenda");
        android.app.DialogFragment dialog = (android.app.DialogFragment) chat.getFragmentManager().findFragmentByTag("api_response_dialog");
        WebView web = find(dialog.getDialog().getWindow().getDecorView(), WebView.class);
        String url = shadowOf(web).getLastLoadedUrl();
        // The dialog loads the action's page on the server under the bot's id.
        assertTrue(url, url.matches("https://prod.app.example/s/bots/[^/]+/actions/agenda.html"));
        java.util.Map<String, String> headers = shadowOf(web).getLastAdditionalHttpHeaders();
        // The page is fetched with the extra headers the WebView was given, as the device would
        // send them. The server escapes the apostrophe and greets the user by name.
        assertTrue(fetch(url, headers).contains("Today&#39;s agenda</h1><p>For Ada Lovelace"));
    }

    /**
     * Covers the three link kinds of an action: a web page shown inside the app, a link back into
     * the app, and a view intent for other apps.
     */
    @Test
    public void botActionsOpenTheirWebPageDeepLinkOrViewIntent() throws Exception {
        TabActivity tab = d.signUp("4155513022", "Ada", "Lovelace");
        Activity chat = openBotChat(tab, "Concierge");
        AdapterView<?> actions = chat.findViewById(R.id.bot_action_gridView);
        clickItem(actions, "map");
        // A web_page action opens an activity titled with the action's name, whose WebView loads
        // the page with the auth headers.
        Activity page = d.next();
        assertEquals("map", page.getTitle().toString());
        WebView web = find(page.getWindow().getDecorView(), WebView.class);
        assertTrue(fetch(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastAdditionalHttpHeaders()).contains("Office map"));
        d.back();

        clickItem(actions, "message");
        // The "message" action starts a link limited to this app's package, and the app's manifest
        // resolves it to ChatActivity.
        android.content.Intent link = shadowOf(chat).getNextStartedActivity();
        assertEquals("https://web.messenger.example/messages/new", link.getDataString());
        assertEquals(d.app.getPackageName(), link.getPackage());
        assertEquals(com.alrerel.android.ui.ChatActivity.class.getName(),
                d.app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        clickItem(actions, "website");
        // The "website" action starts an implicit view intent with no component, for whatever app
        // handles the link.
        android.content.Intent view = shadowOf(chat).getNextStartedActivity();
        assertEquals("https://company.example/", view.getDataString());
        assertEquals(null, view.getComponent());

        // a link that no installed app opens leaves the chat as it is, from the panel and from the bot's commands
        String uuid = DBHelper.getByFieldValue("display_name", "Concierge Bot", com.alrerel.android.persist.db.bots.Bot.class).getUuid();
        JsonArray own = new JsonArray();
        // Walks the server's bot list and keeps the actions of the bot with this uuid. The loop
        // leaves own as it was for other bots.
        for (JsonElement bot : Peer.app().call("GET", "/bots.json?page=1&per_page=50", null).getAsJsonArray("entries")) {
            own = uuid.equals(str(bot.getAsJsonObject(), "uuid")) ? bot.getAsJsonObject().getAsJsonArray("actions") : own;
        }
        // The copy is changed, not own, because own puts the bot back at the end.
        JsonArray more = own.deepCopy();
        more.add(new JsonParser().parse("{name:'meeting',description:'Join the meeting',link_type:'default',link:'meetapp://company.example/join/42'}"));
        // Bot changes are sent only once the control topic is joined, so the app can see the
        // change.
        d.waitUntil("the control topic joined", () -> Device.sServer.joined(ProfileManager.getInstance().getLayerId(), "control"), 15000);
        Device.sServer.changeBot(uuid, "{actions:" + more + "}");
        d.waitUntil("the new action", () -> row(actions, "meeting") >= 0, 15000);
        // With checkActivities on, Robolectric fails a start that no installed activity resolves,
        // as a device does. The meeting link's custom scheme then has no handler.
        shadowOf(d.app).checkActivities(true);
        clickItem(actions, "meeting");
        // The same link is reached again through the slash command list. The new action is the
        // last row.
        InlineBotResponseWidget bots = type(chat, "/");
        waitForResults(bots, "the bot's commands");
        assertTrue(hasText(pick(bots, bots.getAdapter().getItemCount() - 1), "meeting"));
        // The failed starts left no intent behind, and the chat is still open and on top.
        assertEquals(null, shadowOf(chat).getNextStartedActivity());
        assertTrue(!chat.isFinishing() && d.top() == chat);
        Device.sServer.changeBot(uuid, "{actions:" + own + "}"); // the bot as the other tests know it
    }

    /**
     * Covers the slash list of bot commands and how it narrows.
     */
    @Test
    public void slashListsTheBotsCommandsAndRunsThePickedOne() throws Exception {
        TabActivity tab = d.signUp("4155513023", "Ada", "Lovelace");
        Activity chat = openBotChat(tab, "Concierge");
        InlineBotResponseWidget bots = type(chat, "/");
        waitForResults(bots, "the bot's commands");
        // "/" lists all four of the bot's actions as commands.
        assertEquals(4, bots.getAdapter().getItemCount());
        bots = type(chat, "/we");
        // "/we" narrows the list to one command, which starts the bot's website.
        assertEquals(1, bots.getAdapter().getItemCount());
        pick(bots, 0);
        assertEquals("https://company.example/", shadowOf(chat).getNextStartedActivity().getDataString());
        // Running a command clears the compose box.
        assertEquals("", ((android.widget.EditText) chat.findViewById(R.id.chat_message)).getText().toString());
    }

    /**
     * Covers the product, place and GIF bots and the searches of the image and meme bots.
     */
    @Test
    public void inlineBotsAskTheirServicesAndSendThePickWithTheirSource() throws Exception {
        TabActivity tab = d.signUp("4155513012", "Ada", "Lovelace");
        Peer bob = Peer.signUp("4155513013", "Bob", "Babbage");
        String conv = chatWith(bob, "Any plans?");
        // The location is set before the chat opens, so the @yelp search has a fix to send.
        here(37.3934, -122.0790);
        Activity chat = openChat(tab, "Bob Babbage");

        InlineBotResponseWidget bots = type(chat, "@amazon java book");
        waitForResults(bots, "the products");
        pick(bots, 0);
        // The picked product goes out as a link message whose external_source names the bot.
        JsonObject link = waitForMessage(bob, conv, "link", m -> "inline::amazon".equals(str(m, "external_source")));
        assertTrue(link.toString(), link.toString().contains("https://www.amazon.com/dp/0134685997"));

        bots = type(chat, "@yelp coffee");
        waitForResults(bots, "the signed Yelp search");
        // The first place in the signed search's results is checked by name before it is sent.
        assertTrue(hasText(pick(bots, 0), "Red Rock Coffee"));
        waitForMessage(bob, conv, "link", m -> "inline::yelp".equals(str(m, "external_source")));

        bots = type(chat, "@gif thumbs");
        waitForResults(bots, "the GIFs");
        // The GIF row is bound but not clicked yet. A tap is made only once its progress view is
        // gone, that is once the GIF is downloaded.
        View gif = bind(bots, 0);
        d.waitUntil("the GIF downloaded", () -> gif.findViewById(R.id.progress).getVisibility() == View.GONE, 15000);
        gif.performClick();
        JsonObject photo = waitForMessage(bob, conv, "photo", m -> "inline::gif".equals(str(m, "external_source")));
        // The GIF goes out as a photo message whose text is just the "via @gif" line.
        assertEquals("via @gif", photo.get("content").getAsString().trim());

        // For these two bots the test checks only that results show.
        for (String search : new String[]{"@image pizza", "@meme"}) {
            waitForResults(type(chat, search), search);
        }
    }

    /**
     * Covers a card with text, day, place, file and signature inputs, its answer, and the answer's
     * dialog.
     */
    @Test
    public void botsCardIsAnsweredWithItsInputsAndTheFilesUploaded() throws Exception {
        TabActivity tab = d.signUp("4155513030", "Ada", "Lovelace");
        // Storage is granted up front, because the file input reads from storage.
        shadowOf(d.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity chat = openBotChat(tab, "Concierge");
        View card = botCard(chat, "/book", "Book a meeting room");
        ((android.widget.EditText) input(card, "Topic").findViewById(R.id.input_text)).setText("Quarterly review");

        input(card, "Day").findViewById(R.id.date_input_container).performClick();
        d.idle();
        // The day input shows a DatePickerDialog in a support dialog fragment tagged datePicker.
        android.app.DatePickerDialog day = (android.app.DatePickerDialog) ((android.support.v4.app.DialogFragment)
                ((android.support.v7.app.AppCompatActivity) chat).getSupportFragmentManager().findFragmentByTag("datePicker")).getDialog();
        // DatePicker months start at zero, so 0 is the first month of the year.
        day.updateDate(2026, 0, 5);
        day.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        d.idle();

        input(card, "Office").findViewById(R.id.select_location).performClick();
        d.idle();
        // The place input starts the place picker. d.back hands its result to the chat, which
        // fills the Office input.
        Activity places = d.next();
        here(37.4220, -122.0841);
        clickItem((AdapterView<?>) places.findViewById(R.id.place_list), "Googleplex Visitor Center");
        shadowOf(places).clickMenuItem(R.id.action_send);
        d.back();
        assertTrue(hasText(input(card, "Office"), "Googleplex Visitor Center"));

        input(card, "Agenda").findViewById(R.id.select_file_button).performClick();
        d.idle();
        java.io.File agenda = new java.io.File(d.app.getCacheDir(), "agenda.pdf");
        java.nio.file.Files.write(agenda.toPath(), "%PDF-1.4 agenda".getBytes());
        // The file chooser was started for a result from the chat, so the chat gets the file
        // answer directly.
        shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.fromFile(agenda)));
        d.waitUntil("the agenda attached", () -> hasText(input(card, "Agenda"), "agenda"), 10000);

        // The signature pad needs a drawn stroke before the card can send it as an answer.
        sign(input(card, "Signature").findViewById(R.id.signature_pad));
        ((View) card.findViewById(R.id.cardLinksRecyclerView).getTag()).performClick();
        d.idle();

        JsonObject answer = waitForMine("card_response");
        // Answers come back in the order of the card's inputs: topic, day, place, file and
        // signature.
        JsonArray answers = answer.getAsJsonArray("attachments").get(0).getAsJsonObject().getAsJsonObject("card_response").getAsJsonArray("response");
        assertEquals("Quarterly review", answers.get(0).getAsJsonObject().get("answer").getAsString());
        assertEquals("2026-01-05", answers.get(1).getAsJsonObject().get("answer").getAsString());
        assertTrue(answers.get(2).toString().contains("Googleplex Visitor Center"));
        JsonElement agendaFile = answers.get(3).getAsJsonObject().getAsJsonArray("answer").get(0);
        JsonElement signature = answers.get(4).getAsJsonObject().get("answer");
        // Uploaded files are fetched by uuid with the app's own access token. The agenda comes
        // back byte for byte.
        assertEquals("%PDF-1.4 agenda", fetch("https://files.example/s/files/" + agendaFile.getAsJsonObject().get("uuid").getAsLong(), mine()));
        // The signature is uploaded as a JPEG, whose header holds the JFIF marker.
        assertTrue(fetch("https://files.example/s/files/" + signature.getAsJsonObject().get("uuid").getAsLong(), mine()).contains("JFIF"));

        AdapterView<?> list = listIn(fragment(chat, com.alrerel.android.ui.ChatViewFragment.class));
        int response = rowOf(list, "card_response");
        // A tap on the newest card_response row opens a dialog showing the card with its answers.
        list.performItemClick(list.getAdapter().getView(response, null, list), response, 0);
        View answered = org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(texts(answered), hasText(answered, "Book a meeting room") && hasText(answered, "Quarterly review"));
    }

    /**
     * Covers a carousel card that checks its required input before sending.
     */
    @Test
    public void carouselCardIsCheckedBeforeItsAnswerIsSent() throws Exception {
        TabActivity tab = d.signUp("4155513031", "Ada", "Lovelace");
        Activity chat = openBotChat(tab, "Concierge");
        View roomB = cardShowing(botCard(chat, "/rooms", "Room B"), "Room B");
        View submit = (View) roomB.findViewById(R.id.cardLinksRecyclerView).getTag();
        submit.performClick();
        // A submit with Attendees empty shows the validation toast that names the field, and sends
        // nothing.
        assertEquals(chat.getString(R.string.card_input_validation, "Attendees"), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        ((android.widget.EditText) input(roomB, "Attendees").findViewById(R.id.input_text)).setText("4");
        submit.performClick();
        JsonObject answer = waitForMine("card_response").getAsJsonArray("attachments").get(0).getAsJsonObject().getAsJsonObject("card_response");
        JsonObject rooms = waitForMine("card_carousel").getAsJsonArray("attachments").get(0).getAsJsonObject().getAsJsonObject("card_carousel");
        // The answer names the second card of the carousel, the one with the title Room B, by its
        // uuid.
        assertEquals(rooms.getAsJsonArray("cards").get(1).getAsJsonObject().get("uuid").getAsString(), answer.get("card_uuid").getAsString());
        assertEquals("4", answer.getAsJsonArray("response").get(0).getAsJsonObject().get("answer").getAsString());
    }

    /**
     * Covers leaving a form, the drop prompt, the file field refusing a contact, and closing the
     * screen.
     */
    @Test
    public void formScreenAsksBeforeDroppingAFormAndRefusesAContactAsAFile() throws Exception {
        TabActivity tab = d.signUp("4155513006", "Ada", "Lovelace");
        clickItem(listIn(fragment(tab, MoreFragment.class)), "Forms");
        FormActivity form = (FormActivity) d.next();
        WebView web = form.findViewById(R.id.webView);
        bridge(web).onHashChanged("Leave request");
        d.waitUntil("the form's title", () -> "Leave request".equals(form.getTitle().toString()), 5000);
        // Back inside a form sends the page to its list through goToMenu and gives the screen back
        // its list title.
        form.onBackPressed();
        d.waitUntil("the page back at its list", () -> "javascript:window.goToMenu()".equals(shadowOf(web).getLastLoadedUrl()), 5000);
        assertEquals(form.getString(R.string.attach_form_label), form.getTitle().toString());

        bridge(web).onHashChanged("Leave request");
        // promptOrFinish("true") shows a confirmation. The negative button keeps the form screen
        // open.
        bridge(web).promptOrFinish("true");
        d.waitUntil("the confirmation", () -> org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog() != null, 5000);
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_NEGATIVE).performClick();
        d.idle();
        assertTrue(!form.isFinishing());

        shadowOf(d.app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // A contact URI handed to a file field is refused with a toast, and nothing is attached.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "alrerel://attach/file?id=f2&type=file");
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new android.content.Intent().setData(android.net.Uri.parse("content://com.android.contacts/contacts/1")));
        assertEquals("Cannot attach a contact.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // closeWebView finishes the screen with no prompt.
        bridge(web).closeWebView();
        assertTrue(form.isFinishing());
    }

    @Test
    public void atListsTheInlineBotsAndAFruitlessSearchSaysSo() throws Exception {
        TabActivity tab = d.signUp("4155513014", "Ada", "Lovelace");
        Peer bob = Peer.signUp("4155513015", "Bob", "Babbage");
        chatWith(bob, "Hello");
        Activity chat = openChat(tab, "Bob Babbage");
        InlineBotResponseWidget none = type(chat, "@wiki Zzyzx");
        // A search with no results shows the no-results toast and hides the strip.
        d.waitUntil("the no-results toast", () -> chat.getString(R.string.no_search_results).equals(
                org.robolectric.shadows.ShadowToast.getTextOfLatestToast()), 15000);
        assertEquals(View.GONE, none.getVisibility());

        // The fix moves to a place where the app reports the @yelp bot as unavailable.
        here(0.5, -30.0);
        type(chat, "@yelp coffee");
        d.waitUntil("Yelp's no-service toast", () -> org.robolectric.shadows.ShadowToast.showedToast(
                chat.getString(R.string.error_yelp_unavailable)), 15000);

        InlineBotResponseWidget bots = type(chat, "@");
        waitForResults(bots, "the inline bots");
        // "@" alone lists all six inline bots. "@am" narrows the list to one.
        assertEquals(6, bots.getAdapter().getItemCount());
        bots = type(chat, "@am");
        assertEquals(1, bots.getAdapter().getItemCount());
        pick(bots, 0);
        // Picking a bot from the list puts its handle and a space into the compose box, ready for
        // a query.
        assertEquals("@amazon ", ((android.widget.EditText) chat.findViewById(R.id.chat_message)).getText().toString());
    }

    /**
     * Covers bot changes pushed from the server reaching the bot lists, the action panel and the
     * database.
     */
    @Test
    public void botChangesReachTheBotListsAndTheActionPanel() throws Exception {
        TabActivity tab = d.signUp("4155513024", "Ada", "Lovelace");
        Activity chat = openBotChat(tab, "Concierge");
        // The bot directory screen is still on the device's stack under the chat, so its featured
        // list can be watched.
        Activity all = d.stack.stream().map(c -> (Activity) c.get()).filter(a -> a instanceof com.alrerel.android.ui.AllBotsActivity).findFirst().get();
        AdapterView<?> actions = chat.findViewById(R.id.bot_action_gridView);
        d.waitUntil("the bot's actions", () -> row(actions, "website") >= 0, 10000);
        String uuid = DBHelper.getByFieldValue("display_name", "Concierge Bot", com.alrerel.android.persist.db.bots.Bot.class).getUuid();
        String me = ProfileManager.getInstance().getLayerId();
        d.waitUntil("the control topic joined", () -> Device.sServer.joined(me, "control"), 15000);

        // The new action list replaces the old one, leaving two actions, one of them with a new
        // description.
        Device.sServer.changeBot(uuid, "{actions:[{name:'agenda',description:'Tomorrow',link_type:'api_with_html_response',"
                + "link:'https://prod.app.example/s/bots/" + uuid + "/actions/agenda.html',auth:true},"
                + "{name:'parking',description:'Parking',link_type:'web_page',link:'https://company.example/parking'}]}");
        d.waitUntil("two actions", () -> actions.getAdapter().getCount() == 2 && row(actions, "parking") >= 0, 15000);
        assertEquals("Tomorrow", DBHelper.getByFieldValue("name", "agenda", com.alrerel.android.persist.db.bots.Bot.BotAction.class).description);

        android.support.v7.widget.RecyclerView featured = all.findViewById(R.id.premium_bots);
        // A disabled bot drops out of the featured list, and the list's parent is hidden.
        Device.sServer.changeBot(uuid, "{disabled:true}");
        d.waitUntil("the bot gone from the list", () -> ((View) featured.getParent()).getVisibility() == View.GONE, 15000);
        Device.sServer.changeBot(uuid, "{disabled:false,description:'Rooms, visitors and directions'}");
        // Enabling the bot again with a new description brings back a featured list of one item
        // and updates the stored bot.
        d.waitUntil("the bot back", () -> ((View) featured.getParent()).getVisibility() == View.VISIBLE
                && featured.getAdapter().getItemCount() == 1, 15000);
        d.waitUntil("the new description", () -> "Rooms, visitors and directions".equals(DBHelper.getByFieldValue(
                "uuid", uuid, com.alrerel.android.persist.db.bots.Bot.class).getDescription()), 15000);
    }

    /**
     * Covers a bot whose chat opens its web channel page instead of the chat screen.
     */
    @Test
    public void webChannelBotOpensItsChannelPage() throws Exception {
        TabActivity tab = d.signUp("4155513040", "Ada", "Lovelace");
        d.waitUntil("the bots synced", () -> DBHelper.getByFieldValue("display_name", "Trivia Bot", com.alrerel.android.persist.db.bots.Bot.class) != null, 15000);
        String uuid = DBHelper.getByFieldValue("display_name", "Trivia Bot", com.alrerel.android.persist.db.bots.Bot.class).getUuid();
        String me = ProfileManager.getInstance().getLayerId();
        d.waitUntil("the socket joined", () -> Device.sServer.joined(me, "messages") && Device.sServer.joined(me, "control"), 15000);
        // The bot's message is pushed to this user and must be stored before the chat opens.
        Device.sServer.botSays(uuid, me, "Which planet is the largest?");
        d.waitUntil("the bot's message stored", () -> DBHelper.getByFieldValue("content", "Which planet is the largest?",
                com.alrerel.android.persist.db.conversations.ChatMessage.class) != null, 15000);
        Activity embed = openChat(tab, "Trivia Bot");
        assertEquals(com.alrerel.android.ui.AlrerelEmbedActivity.class, embed.getClass());
        assertEquals("Trivia Bot", embed.getTitle().toString());
        String url = shadowOf((WebView) embed.findViewById(R.id.web_view)).getLastLoadedUrl();
        // The embed page carries the bot's uuid and the user's access token in its query.
        assertTrue(url, url.startsWith("https://webchannel.vendor.example/web_channels/" + uuid + "/channel?mobile=true&access_token="));
        assertTrue(fetch(url).contains("A question a day"));
        // Opening the channel marks the stored bot message as seen.
        d.waitUntil("the bot's message seen", () -> DBHelper.getByFieldValue("content", "Which planet is the largest?",
                com.alrerel.android.persist.db.conversations.ChatMessage.class).isSeen(), 10000);
    }

    // ---- helpers ----

    /** The object the forms page calls as window.Alrerel (Robolectric's WebView runs no script). */
    private static FormActivity bridge(WebView web) {
        // The cast holds only while the WebView's "Alrerel" interface is the form activity itself.
        return (FormActivity) shadowOf(web).getJavascriptInterface("Alrerel");
    }

    /** Sends the bot a command it answers with a card; returns the card's row, laid out as on the screen. */
    private View botCard(Activity chat, String command, String title) throws Exception {
        // Typing the command and tapping send posts it. The bot answers with a card row in the
        // chat's list.
        type(chat, command);
        chat.findViewById(R.id.chat_send).performClick();
        d.idle();
        AdapterView<?> list = listIn(fragment(chat, com.alrerel.android.ui.ChatViewFragment.class));
        d.waitUntil("the card", () -> row(list, title) >= 0, 20000);
        // getView builds a row that is not attached to the list. It is measured at a fixed width
        // and an unbounded height, then laid out, so its inner lists create the children that
        // input and cardShowing search.
        View card = list.getAdapter().getView(row(list, title), null, list);
        card.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        card.layout(0, 0, 1080, card.getMeasuredHeight());
        return card;
    }

    /** The row of the newest message of the content type. */
    private int rowOf(AdapterView<?> list, String type) throws Exception {
        // A one-element array lets the lambda pass the found position out. The loop keeps the last
        // matching position.
        final int[] found = {-1};
        d.waitUntil("a " + type + " row", () -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                if (item instanceof com.alrerel.android.persist.db.conversations.ChatMessage
                        && type.equals(((com.alrerel.android.persist.db.conversations.ChatMessage) item).getContentType())) {
                    found[0] = i;
                }
            }
            return found[0] >= 0;
        }, 15000);
        return found[0];
    }

    /** The card of a carousel that has the title. */
    private static View cardShowing(View carousel, String title) {
        // Searches only the children the carousel has created. If no card has the title, the test
        // fails.
        ViewGroup cards = carousel.findViewById(R.id.attachments_container);
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (title.equals(((android.widget.TextView) cards.getChildAt(i).findViewById(R.id.title)).getText().toString())) {
                return cards.getChildAt(i);
            }
        }
        throw new AssertionError("no card " + title);
    }

    /** The view of a card's input with the title. */
    private static View input(View card, String title) {
        // Only input rows that the card's list has laid out are found, which is why botCard lays
        // the card out first.
        ViewGroup inputs = card.findViewById(R.id.cardLinksRecyclerView);
        for (int i = 0; i < inputs.getChildCount(); i++) {
            View title1 = inputs.getChildAt(i).findViewById(R.id.title);
            if (title1 instanceof android.widget.TextView && title.equals(((android.widget.TextView) title1).getText().toString())) {
                return inputs.getChildAt(i);
            }
        }
        throw new AssertionError("no input " + title);
    }

    /** A stroke across the pad, as a finger draws it. */
    private void sign(View pad) {
        // Four events, DOWN, MOVE, MOVE and UP, come 20 ms apart. Each moves 60 px right and 25 px
        // down, from (40,40) through (100,65) and (160,90) to (220,115).
        long t = android.os.SystemClock.uptimeMillis();
        int[] actions = {android.view.MotionEvent.ACTION_DOWN, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_MOVE, android.view.MotionEvent.ACTION_UP};
        for (int i = 0; i < actions.length; i++) {
            pad.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, actions[i], 40 + i * 60, 40 + i * 25, 0));
        }
        d.idle();
    }

    /** The headers the app's own requests carry. */
    private static java.util.Map<String, String> mine() {
        // The token the app stored at sign-up, sent as the app sends it on its own requests.
        java.util.Map<String, String> headers = new java.util.HashMap<>();
        headers.put("Access-Token", com.alrerel.android.utils.PrefHelper.getAuthToken());
        return headers;
    }

    /** The newest message of the type that the server holds for this device's user. */
    private JsonObject waitForMine(String type) throws Exception {
        final JsonObject[] found = new JsonObject[1];
        // Each poll refetches the first hundred messages from the server and keeps the last one of
        // the type, in the order the server lists them.
        d.waitUntil("a " + type + " message on the server", () -> {
            for (JsonElement e : new JsonParser().parse(fetch("https://prod.app.example/s/v1/messages.json?page=1&per_page=100", mine()))
                    .getAsJsonObject().getAsJsonArray("entries")) {
                if (type.equals(e.getAsJsonObject().get("content_type").getAsString())) {
                    found[0] = e.getAsJsonObject();
                }
            }
            return found[0] != null;
        }, 20000);
        return found[0];
    }


    /** More, Bots, the bot among the featured ones, Try it: the chat with the bot. */
    private Activity openBotChat(TabActivity tab, String name) throws Exception {
        // The bot is looked up by its stored display name, which is the given name plus " Bot", so
        // "Concierge" becomes "Concierge Bot".
        d.waitUntil("the bots synced", () -> DBHelper.getByFieldValue("display_name", name + " Bot", com.alrerel.android.persist.db.bots.Bot.class) != null, 15000);
        clickItem(listIn(fragment(tab, MoreFragment.class)), "Bots");
        Activity all = d.next();
        android.support.v7.widget.RecyclerView featured = all.findViewById(R.id.premium_bots);
        d.waitUntil("the featured bots", () -> featured.getAdapter() != null && featured.getAdapter().getItemCount() > 0, 10000);
        // The featured list is a RecyclerView, so its item is found by laying it out and searching
        // its children.
        View bot = holderShowing(featured, name);
        bot.findViewById(R.id.imageView).performClick();
        Activity detail = d.next();
        assertEquals(name + " Bot", ((android.widget.TextView) detail.findViewById(R.id.bot_name)).getText().toString());
        // Try it starts the bot's chat after the main looper runs. d.next then opens that chat.
        detail.findViewById(R.id.try_it).performClick();
        d.idle();
        return d.next();
    }

    /** The item view that a RecyclerView shows with the text (laid out, as on a screen). */
    private static View holderShowing(android.support.v7.widget.RecyclerView list, String text) {
        // The list is laid out at a fixed 1080 by 400 pixels so it binds its children. Only items
        // that fit in that height can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 400);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no item shows " + text);
    }

    private static JsonObject page(JsonObject data, String formId) {
        // Finds the form by its id in the page's FORMS list. If no form has the id, the test
        // fails.
        for (JsonElement f : data.getAsJsonArray("FORMS")) {
            if (formId.equals(f.getAsJsonObject().get("id").getAsString())) {
                return f.getAsJsonObject();
            }
        }
        throw new AssertionError("no form " + formId);
    }

    /** The link the forms page renders beside a location or file field. */
    private static String pickLink(JsonObject form, String type) {
        JsonArray fields = form.getAsJsonArray("fields");
        // The field id is "f" plus the field's index in the form, so a location field at index 0
        // gives id "f0".
        for (int j = 0; j < fields.size(); j++) {
            if (type.equals(fields.get(j).getAsJsonObject().get("type").getAsString())) {
                return "alrerel://attach/" + type + "?id=f" + j + "&type=" + type;
            }
        }
        throw new AssertionError("no " + type + " field");
    }


    private Activity openChat(TabActivity tab, String name) throws Exception {
        // The row is found by the name the conversation list shows, and the chat is then brought
        // up.
        clickItem(listIn(fragment(tab, com.alrerel.android.ui.ConversationListFragment.class)), name);
        return d.next();
    }


    /** Bob writes first; returns the conversation's uuid once Ada's app holds it. */
    private String chatWith(Peer peer, String text) throws Exception {
        final String me = ProfileManager.getInstance().getLayerId();
        // Both realtime topics are joined first, so the peer's message arrives live rather than on
        // a later sync.
        d.waitUntil("the socket joined", () -> Device.sServer.joined(me, "messages") && Device.sServer.joined(me, "control"), 15000);
        peer.sendTo(me, text);
        // Any stored conversation ends the wait. The uuid is taken from the first conversation the
        // peer lists.
        d.waitUntil("the conversation stored", () -> !DBHelper.getAll(Conversation.class).isEmpty(), 15000);
        return peer.conversations().get(0).getAsJsonObject().get("uuid").getAsString();
    }

    private JsonObject waitForMessage(Peer peer, String conv, String type) throws Exception {
        // Accepts any message of the type.
        return waitForMessage(peer, conv, type, m -> true);
    }

    /** The newest message of the type that the server holds in the conversation and that matches. */
    private JsonObject waitForMessage(Peer peer, String conv, String type, java.util.function.Predicate<JsonObject> match) throws Exception {
        final JsonObject[] found = new JsonObject[1];
        // Each poll rereads the conversation's history and keeps the first match in the order
        // history returns it.
        d.waitUntil("a " + type + " message on the server", () -> {
            for (JsonElement e : peer.history(conv)) {
                JsonObject m = e.getAsJsonObject();
                if (found[0] == null && type.equals(m.get("content_type").getAsString()) && match.test(m)) {
                    found[0] = m;
                }
            }
            return found[0] != null;
        }, 20000);
        return found[0];
    }

    private static String str(JsonObject o, String key) {
        // Gives null both for an absent key and for a JSON null.
        return o.get(key) == null || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }

    /** Types into the chat's compose box; returns the inline bot strip above it. */
    private InlineBotResponseWidget type(Activity chat, String text) {
        ((android.widget.EditText) chat.findViewById(R.id.chat_message)).setText(text);
        // Running the looper lets the compose box's reaction to the new text take effect before
        // the strip is read.
        d.idle();
        return chat.findViewById(R.id.inline_bot_response_widget);
    }

    private void waitForResults(InlineBotResponseWidget bots, String what) throws Exception {
        // Results count only when the strip is visible and its adapter holds at least one item.
        d.waitUntil(what, () -> bots.getVisibility() == View.VISIBLE && bots.getAdapter() != null
                && bots.getAdapter().getItemCount() > 0, 15000);
    }

    /** Taps the result at the position, as the strip shows it. */
    private View pick(InlineBotResponseWidget bots, int position) {
        // The item is bound outside the strip and clicked directly, which runs the click handling
        // the adapter set on it.
        View item = bind(bots, position);
        item.performClick();
        d.idle();
        return item;
    }

    @SuppressWarnings("unchecked")
    private static View bind(InlineBotResponseWidget bots, int position) {
        // Builds and binds a holder without the RecyclerView laying it out, so any position can be
        // reached whether or not it is on screen.
        android.support.v7.widget.RecyclerView.Adapter<android.support.v7.widget.RecyclerView.ViewHolder> a = bots.getAdapter();
        android.support.v7.widget.RecyclerView.ViewHolder holder = a.createViewHolder(bots, a.getItemViewType(position));
        a.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The device's location fix, as its GPS gives it. */
    private void here(double lat, double lng) {
        // The GPS provider is turned on before the fix is fed in, and the fix is stamped with the
        // current time.
        android.location.LocationManager gps = (android.location.LocationManager) d.app.getSystemService(android.content.Context.LOCATION_SERVICE);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setTime(System.currentTimeMillis());
        shadowOf(gps).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        // Robolectric delivers the fix to registered listeners and keeps it as the last known
        // location.
        shadowOf(gps).simulateLocation(fix);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T fragment(Activity activity, Class<T> type) {
        // Returns the first fragment of the type in the activity's framework fragment manager. If
        // none is there, the test fails.
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return (T) f;
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    private static AdapterView<?> listIn(Fragment fragment) {
        // The fragment's first AdapterView, searched depth-first.
        return find(fragment.getView(), AdapterView.class);
    }

    /**
     * Searches depth-first, checking a view before its children, and gives null when no view has
     * the type.
     */
    private static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /** Clicks the row of a list or grid whose item shows the text, once it shows. */
    private void clickItem(AdapterView<?> list, String text) throws Exception {
        try {
            // If the row never shows, the failure lists each row's texts to show what the list
            // held instead.
            d.waitUntil("a row showing " + text, () -> row(list, text) >= 0, 15000);
        } catch (AssertionError e) {
            StringBuilder rows = new StringBuilder();
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                rows.append(texts(list.getAdapter().getView(i, null, list))).append(" | ");
            }
            throw new AssertionError(e.getMessage() + " in " + list + ": " + rows);
        }
        int i = row(list, text);
        // Passes the adapter's item id, as a real tap does, so listeners that read the id get the
        // right one.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        d.idle();
    }

    private static int row(AdapterView<?> list, String text) {
        // Builds a fresh view for each row through getView and returns the first row with the
        // text. It returns -1 when there is no adapter or no match.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            if (hasText(list.getAdapter().getView(i, null, list), text)) {
                return i;
            }
        }
        return -1;
    }

    private static String texts(View v) {
        // Joins every TextView's text, each followed by ";", in depth-first order.
        String s = v instanceof android.widget.TextView ? ((android.widget.TextView) v).getText() + ";" : "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += texts(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }

    private static boolean hasText(View v, String text) {
        // Matches on a substring, so a row passes if any TextView within it contains the text.
        if (v instanceof android.widget.TextView && String.valueOf(((android.widget.TextView) v).getText()).contains(text)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (hasText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String fetch(String url) throws Exception {
        // Fetches the URL with no extra headers.
        return fetch(url, new java.util.HashMap<>());
    }

    /** What the page at the URL holds, asked for with the headers a WebView sends. */
    private static String fetch(String url, java.util.Map<String, String> headers) throws Exception {
        Request.Builder request = new Request.Builder().url(url);
        headers.forEach(request::header);
        // OkHttp makes a blocking call and returns the body as text, whatever the status code.
        return new OkHttpClient().newCall(request.build()).execute().body().string();
    }

    /** The data a server page hands its script: the top-level "var A=..., B=..." JSON values. */
    private static JsonObject pageData(String url) throws Exception {
        String html = fetch(url);
        JsonObject data = new JsonObject();
        // Matches upper-case names after "var " or ", " followed by "=". A page with "var
        // FORMS=[...], P={...}" gives the keys FORMS and P.
        Matcher m = Pattern.compile("(?:var |, )([A-Z]+)=").matcher(html);
        while (m.find()) {
            data.add(m.group(1), readValue(html, m.end()));
        }
        return data;
    }

    private static JsonElement readValue(String s, int from) {
        // The JSON is read from just after "=". Lenient mode accepts the script's unquoted keys
        // and single quotes, and the parser stops after one value.
        com.google.gson.stream.JsonReader r = new com.google.gson.stream.JsonReader(new java.io.StringReader(s.substring(from)));
        r.setLenient(true);
        return new JsonParser().parse(r);
    }

    /** The body the forms page builds on submit (its submitForm script). */
    private static JsonObject formBody(JsonObject p, JsonObject form, JsonObject answers) {
        JsonObject header = new JsonObject();
        // The header goes in only when P has an access token, and then it also carries P's
        // device-id as device_uuid.
        if (p.has("access_token")) {
            header.addProperty("access_token", p.get("access_token").getAsString());
            header.addProperty("device_uuid", p.get("device-id").getAsString());
        }
        JsonObject response = new JsonObject();
        response.addProperty("form_id", form.get("id").getAsString());
        response.addProperty("form_title", form.get("title").getAsString());
        response.add("answers", answers);
        JsonObject attachments = new JsonObject();
        attachments.add("form_response", response);
        JsonObject message = new JsonObject();
        message.addProperty("uuid", UUID.randomUUID().toString());
        message.addProperty("content", form.get("title").getAsString());
        message.addProperty("content_type", "form_response");
        // created_at is in seconds, with the milliseconds kept as the fraction.
        message.addProperty("created_at", System.currentTimeMillis() / 1000.0);
        // The conversation stays an empty object here. A caller may add receivers to it.
        message.add("conversation", new JsonObject());
        message.add("attachments", attachments);
        JsonObject body = new JsonObject();
        body.add("message", message);
        if (p.has("access_token")) {
            body.add("header", header);
        }
        // A receiver_id in P becomes the body's target, addressed by layer id.
        if (p.has("receiver_id")) {
            JsonObject target = new JsonObject();
            target.addProperty("layer_id", p.get("receiver_id").getAsString());
            body.add("target", target);
        }
        return body;
    }
}
