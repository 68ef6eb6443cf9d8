// Stand-in for Google Analytics' Tracker (not served): hits are written to the device log, not sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
	private final String name;

	Tracker(String name) {
		this.name = name;
	}

	public void send(Map<String, String> hit) {
		Log.d("Analytics", name + " " + hit);
	}
}
