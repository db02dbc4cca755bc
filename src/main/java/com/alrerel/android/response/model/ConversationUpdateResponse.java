package com.alrerel.android.response.model;

/**
 * Answer to updateConversationTitle; nothing in it is read.
 */
public class ConversationUpdateResponse {
}
