package com.tordetec.appsponsorsdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {
	/** Reads the stream to its end and closes it. */
	public static byte[] toByteArray(InputStream input) throws IOException {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// Reads 8 KiB at a time; the whole stream ends up in memory.
		byte[] buffer = new byte[8192];
		int count;
		try {
			while ((count = input.read(buffer)) != -1) {
				output.write(buffer, 0, count);
			}
		} finally {
			// Closed even when a read throws.
			input.close();
		}
		return output.toByteArray();
	}

	/** Reads the stream to its end as UTF-8 text and closes it. */
	public static String toString(InputStream input) throws IOException {
		return new String(toByteArray(input), "UTF-8");
	}
}
