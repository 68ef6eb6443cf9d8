// Stand-in for Fabric (crash-report SDK, not served): keeps the started kits in this process; sends nothing.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Fabric {
	private static Fabric instance;

	private final List<Kit> kits;

	private Fabric(List<Kit> kits) {
		this.kits = kits;
	}

	public static synchronized Fabric with(Context context, Kit... kits) {
		if (instance == null) {
			instance = new Fabric(new ArrayList<Kit>(Arrays.asList(kits)));
		}
		return instance;
	}

	public static synchronized <T extends Kit> T getKit(Class<T> cls) {
		if (instance != null) {
			for (Kit kit : instance.kits) {
				if (cls.isInstance(kit)) {
					return cls.cast(kit);
				}
			}
		}
		return null;
	}
}
