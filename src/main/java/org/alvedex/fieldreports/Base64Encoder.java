package org.alvedex.fieldreports;

import android.util.Base64;

/**
 * Turns audio and image bytes into the Base64 text that the upload forms carry.
 */
public class Base64Encoder {

	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}
