/*
 * Subclasses the support FileProvider with no changes, giving the app its own provider class.
 */
package com.alrerel.android.utils;

import android.support.v4.content.FileProvider;

public class AlrerelFileProvider extends FileProvider {
}
