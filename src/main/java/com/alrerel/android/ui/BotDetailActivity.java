/*
 * Looks up a bot and its contact by the layer id extra, fills in the name, description, avatar and
 * showcase image, and on the try button opens a one-to-one chat with that contact and closes
 * itself. If either lookup fails, the screen closes before any layout is set.
 */
package com.alrerel.android.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrerel.android.R;
import com.alrerel.android.bots.BotsManager;
import com.alrerel.android.contacts.ContactsManager;
import com.alrerel.android.persist.db.bots.Bot;
import com.alrerel.android.persist.db.contacts.AlrerelContact;
import com.alrerel.android.utils.BotAvatarManager;

/**
 * Shows a bot (extras bot_uuid, the uuid of its contact, and bot_layer_id) and starts a chat with it.
 */
public class BotDetailActivity extends AbstractBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String layerId = getIntent().getStringExtra("bot_layer_id");
        Bot bot = BotsManager.getInstance().getBotByLayerId(layerId);
        final AlrerelContact contact = ContactsManager.getInstance().getContactByLayerId(layerId);
        // Both are needed, the bot for the text and images and the contact for the chat, so a
        // missing one ends the screen at once.
        if (bot == null || contact == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_bot_detail);
        enableHomeUp();
        setTitle(bot.getDisplayName());
        ((TextView) findViewById(R.id.bot_name)).setText(bot.getDisplayName());
        ((TextView) findViewById(R.id.bot_desc)).setText(bot.getDescription());
        BotAvatarManager avatars = new BotAvatarManager();
        // The avatar request gets a default drawable and the conversation icon size converted to
        // pixels.
        avatars.getBotAvatarStoreUri((ImageView) findViewById(R.id.bot_image), R.drawable.bot_defaultavatar, bot,
                getResources().getDimensionPixelSize(R.dimen.conversation_icon_size));
        avatars.getBotShowcaseUri((ImageView) findViewById(R.id.showcase_image), bot);
        findViewById(R.id.try_it).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatActivity.open(BotDetailActivity.this, ChatActivity.MODE_ONE_TO_ONE,
                        getIntent().getStringExtra("bot_uuid"), contact, true);
                // Finishing after the chat opens keeps this detail screen out of the back stack.
                finish();
            }
        });
    }
}
