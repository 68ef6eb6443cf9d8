/*
 * Saves a Bundle to a file as the bytes of a marshalled Parcel and rebuilds it from those bytes,
 * so read only accepts files that write produced. Each method takes a pooled Parcel and recycles
 * it in a finally block.
 */
package it.ixnenex.kyms.util;

import android.os.Bundle;
import android.os.Parcel;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a Bundle to a file and reads it back.
 */
public class StateSerializer {

	public static void write(Bundle state, File file) throws IOException {
		Parcel parcel = Parcel.obtain();
		try {
			parcel.writeBundle(state);
			byte[] bytes = parcel.marshall();
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(bytes);
			} finally {
				out.close();
			}
		} finally {
			parcel.recycle();
		}
	}

	public static Bundle read(File file) throws IOException {
		byte[] bytes = new byte[(int) file.length()];
		FileInputStream in = new FileInputStream(file);
		try {
			// readFully throws EOFException if the file holds fewer bytes than its length
			// reported.
			new DataInputStream(in).readFully(bytes);
		} finally {
			in.close();
		}
		Parcel parcel = Parcel.obtain();
		try {
			parcel.unmarshall(bytes, 0, bytes.length);
			// unmarshall leaves the position at the end of the data, so it is rewound to zero
			// before reading.
			parcel.setDataPosition(0);
			return parcel.readBundle(StateSerializer.class.getClassLoader());
		} finally {
			parcel.recycle();
		}
	}
}
