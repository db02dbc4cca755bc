package com.alrerel.android.response.model;

/**
 * One entry of Invitations; nothing in it is read.
 */
public class InvitationResponse {
}
