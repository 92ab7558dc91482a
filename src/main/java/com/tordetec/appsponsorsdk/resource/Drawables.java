/*
 * Each constant names a PNG found by Class.getResourceAsStream relative to this class's package;
 * decodeImage reads and decodes it again on every call.
 */
package com.tordetec.appsponsorsdk.resource;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

/** The SDK's own images, PNG files shipped beside this class. */
public enum Drawables {
	FRAME_LANDSCAPE("frame_landscape.png"),
	FRAME_PORTRAIT("frame_portrait.png"),
	FRAME_SMALL_LANDSCAPE("frame_small_landscape.png"),
	FRAME_SMALL_PORTRAIT("frame_small_portrait.png"),
	CLOSE_BUTTON_SMALL("close_button_small.png");

	private final String mFileName;

	Drawables(String fileName) {
		mFileName = fileName;
	}

	public BitmapDrawable decodeImage(Context context) {
		InputStream input = Drawables.class.getResourceAsStream(mFileName);
		try {
			return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(input));
		} finally {
			// The stream is closed even when decoding throws; a failure to close is ignored
			// because the result is already built.
			try {
				input.close();
			} catch (IOException e) {
			}
		}
	}
}
