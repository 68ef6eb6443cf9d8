package it.ixnenex.kyms.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Small file, stream, bitmap and network helpers.
 */
public class Closer {

	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// ignored
			}
		}
	}

	/**
	 * Deletes a file, or a directory with everything in it.
	 */
	public static boolean deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		return file.delete();
	}

	/**
	 * The largest power of two not above ratio, the sample size BitmapFactory uses.
	 */
	public static int sampleSizeFor(int ratio) {
		return ratio < 1 ? 1 : Integer.highestOneBit(ratio);
	}

	public static int calculateInSampleSize(int ratio) {
		return sampleSizeFor(ratio);
	}

	public static int calculateSampleSize(int ratio) {
		return sampleSizeFor(ratio);
	}

	public static int getBitmapSize(Bitmap bitmap) {
		return bitmap.getRowBytes() * bitmap.getHeight();
	}

	/**
	 * Free bytes on the external storage.
	 */
	public static long getAvailableBytes() {
		return getAvailableBytesAt(Environment.getExternalStorageDirectory().getPath());
	}

	public static long getAvailableBytesAt(String path) {
		StatFs stat = new StatFs(path);
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	/**
	 * The WiFi address of this device, or null when not connected.
	 */
	public static InetAddress getWifiInetAddress(WifiManager wifi) {
		WifiInfo info = wifi.getConnectionInfo();
		int ip = info != null ? info.getIpAddress() : 0;
		if (ip == 0) {
			return null;
		}
		// The int holds the address in little-endian order.
		byte[] bytes = { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) };
		try {
			return InetAddress.getByAddress(bytes);
		} catch (UnknownHostException e) {
			return null;
		}
	}

	public static InetAddress getLocalAddress(WifiManager wifi) {
		return getWifiInetAddress(wifi);
	}

	public static String getWifiIpAddress(Context context) {
		WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		InetAddress address = getWifiInetAddress(wifi);
		return address != null ? address.getHostAddress() : null;
	}
}
