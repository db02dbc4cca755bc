package com.alrerel.android.response.model;

/**
 * Answer to sign-up and PIN resend; only its arrival matters, nothing in it is read.
 */
public class SignUpResponse {
}
