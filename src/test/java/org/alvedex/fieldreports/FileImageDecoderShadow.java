package org.alvedex.fieldreports;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageDecoder;

/**
 * Host fix for Robolectric 4.18.1 on SDK 35: its ImageDecoder shadow lacks the file-descriptor
 * factory with a length that ImageView.setImageURI reaches for a file:// photo, so the platform's
 * unshadowed native answers null. This reads the descriptor as a stream instead, as the platform
 * does when it can't seek one.
 */
@Implements(ImageDecoder.class)
public class FileImageDecoderShadow extends ShadowImageDecoder {

	@Implementation
	protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
			ImageDecoder.Source source) throws IOException {
		return nCreate(new FileInputStream(fd), new byte[16 * 1024], preferAnimation, source);
	}
}
