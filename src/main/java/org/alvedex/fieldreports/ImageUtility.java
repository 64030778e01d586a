package org.alvedex.fieldreports;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Shrinks report photos before they are listed and later stored as blobs in the database.
 */
public class ImageUtility {

	/**
	 * The longest side, in pixels, that a stored photo keeps.
	 */
	private static final int MAX_SIDE = 1024;

	/**
	 * Rewrites the file in place as a JPEG whose longest side is at most MAX_SIDE, keeping the
	 * aspect ratio and the EXIF orientation that ImageList.getRotation reads back. A file that
	 * can't be decoded as an image is left as it is.
	 */
	public static void resizeImageFile(File file) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getPath(), bounds);
		if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
			return;
		}
		String orientation = null;
		try {
			orientation = new ExifInterface(file.getPath()).getAttribute(ExifInterface.TAG_ORIENTATION);
		} catch (Exception e) {
			// No EXIF block: the photo is shown unrotated.
		}

		// Decoding at a power-of-two fraction first keeps a large photo from filling the memory.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / (options.inSampleSize * 2) >= MAX_SIDE) {
			options.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
		if (bitmap == null) {
			return;
		}
		float scale = Math.min(1f, (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight()));
		Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
				Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
		try {
			FileOutputStream out = new FileOutputStream(file);
			scaled.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.close();
			if (orientation != null) {
				ExifInterface exif = new ExifInterface(file.getPath());
				exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
				exif.saveAttributes();
			}
		} catch (Exception e) {
			// The photo stays listed; a file that could not be rewritten keeps what was written.
		}
	}
}
