/*
 * Keeps an ordered list of image file paths plus an index to the current one, and writes itself to
 * and rebuilds itself from a Parcel. An index of -1 means no current image. add leaves the index
 * alone, remove deletes the current entry and moves the index back into range, and getUri and
 * getRotation both turn the current path into a file Uri, the latter reading its EXIF orientation
 * as degrees.
 */
package org.alvedex.fieldreports;

import android.app.Activity;
import android.content.ContentResolver;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageList implements Parcelable {

	List<String> images = new ArrayList<String>();
	/**
	 * -1 means no image is current, and setCurrentIndex accepts any value without a range check.
	 */
	int currentImageIndex = -1;

	public ImageList(){}
	
	/**
	 * Reads the index first and the list second, the same order writeToParcel writes them, so
	 * changing one order means changing both.
	 */
	private ImageList(Parcel in) {
		this.currentImageIndex = in.readInt();
		in.readList(this.images, null);
	}

	public int getCurrentIndex() {
		return currentImageIndex;
	}

	public void setCurrentIndex(int setIndex) {
		this.currentImageIndex = setIndex;
	}

	public int getCount() {
		return this.images.size();
	}

	public void add(String filename) {
		this.images.add(filename);
	}

	/**
	 * The current index must be valid, because with -1 the List.remove call throws. For example,
	 * with 3 images and index 2, the list drops to 2 entries and the index wraps to 0; with index
	 * 1, the index stays 1 and now points at what was the third image.
	 */
	public void remove() {
		this.images.remove(this.currentImageIndex);
		if (this.images.size() == 0) {
			this.currentImageIndex = -1;
		} else {
			if (this.currentImageIndex >= this.images.size()) {
				this.currentImageIndex = 0;
			}
		}
	}

	/**
	 * Returns null when no image is current.
	 */
	public Uri getUri(Activity activity, ContentResolver cr) {

		Uri mImageUri = null;
		if (this.currentImageIndex >= 0) {
			mImageUri = Uri.fromFile(new File(
					this.images.get(this.currentImageIndex)));
		}

		return mImageUri;
	}

	/**
	 * When no image is current, the Uri stays null and getPath throws inside the try, so
	 * orientation stays 0 and the result is 0 degrees.
	 */
	public float getRotation(Activity activity, ContentResolver cr) {

		Uri mImageUri = null;
		if (this.currentImageIndex >= 0) {
			mImageUri = Uri.fromFile(new File(
					this.images.get(this.currentImageIndex)));
		}
		int orientation = 0;
		try {
			ExifInterface exif = new ExifInterface(mImageUri.getPath());
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
		} catch (Exception e) {
		}

		float rotation = 0f;
		// ROTATE_90, ROTATE_180 and ROTATE_270 give 90, 180 and 270 degrees; any other
		// orientation, such as a flip, gives 0.
		if (orientation != ExifInterface.ORIENTATION_NORMAL) {
			if (orientation == ExifInterface.ORIENTATION_ROTATE_90)
				rotation = 90f;
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_180)
				rotation = 180f;
			else if (orientation == ExifInterface.ORIENTATION_ROTATE_270)
				rotation = 270f;
		}

		return rotation;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.currentImageIndex);
		out.writeList(this.images);
	}

	/**
	 * Android uses this CREATOR to rebuild an ImageList from a Parcel through the private
	 * constructor.
	 */
	public static final Parcelable.Creator<ImageList> CREATOR = new Parcelable.Creator<ImageList>() {
		public ImageList createFromParcel(Parcel in) {
			return new ImageList(in);
		}

		public ImageList[] newArray(int size) {
			return new ImageList[size];
		}
	};

}
