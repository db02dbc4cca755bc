package com.alrerel.android.ui;

/**
 * Scrolls the fragment to the bottom when run. It keeps a reference to the fragment until then.
 */
class ChatViewFragment$16 implements Runnable {
    final ChatViewFragment fragment;

    ChatViewFragment$16(ChatViewFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        this.fragment.scrollToBottom();
    }
}
