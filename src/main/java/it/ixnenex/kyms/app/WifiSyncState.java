/*
 * Screen that lists HTTP services found by multicast DNS on the Wi-Fi network and lets the user
 * pick one to sync with. Discovery starts in onResumed and stops in onPauseView. JmDNS callbacks
 * update the devices list under that list's monitor and post message 1. The handler then rebuilds
 * the adapter on the main thread, sorted by name. Tapping an entry pushes the collection chooser
 * with the service's first URL. The show and end transitions slide the content vertically or
 * horizontally with touch disabled.
 */
package it.ixnenex.kyms.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.adapter.TextItemAdapter;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.gallery.util.MathUtils;
import it.ixnenex.kyms.ui.ContentFrameLayout;
import it.ixnenex.kyms.util.Closer;
import it.ixnenex.kyms.util.UiUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Comparator;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;

public class WifiSyncState extends Screen {
	private ListView deviceList;
	private TextItemAdapter adapter;
	private ProgressBar progressBar;
	private final ArrayList<ServiceInfo> devices = new ArrayList<ServiceInfo>();
	private JmDNS jmdns;
	/**
	 * Serialises creating JmDNS in the background with tearing it down in stopDiscovery.
	 */
	private final Object lock = new Object();
	private WifiManager.MulticastLock multicastLock;
	/**
	 * Read under lock by the background start task, so a stop that comes first keeps JmDNS from
	 * being created.
	 */
	private volatile boolean scanning;
	private final Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				// Refresh the list with the discovered devices
				adapter.setNotifyOnChange(false);
				adapter.clear();

				synchronized (devices) {
					adapter.addAll(devices);
				}
				adapter.sort(comparator);
				adapter.notifyDataSetChanged();
				// The list is hidden after every pause, so the first refresh after a resume
				// cross-fades from the progress bar to the list.
				if (deviceList.getVisibility() == View.GONE) {
					UiUtils.crossFade(deviceList, progressBar, true);
				}
				break;
			}
		}
	};

	private final Comparator<ServiceInfo> comparator = new Comparator<ServiceInfo>() {
		public int compare(ServiceInfo lhs, ServiceInfo rhs) {
			return compareDevices(lhs, rhs);
		}

		public int compareDevices(ServiceInfo lhs, ServiceInfo rhs) {
			// Plain String.compareTo, so the order is case-sensitive: "Z" sorts before "a".
			return lhs.getName().compareTo(rhs.getName());
		}

	};

	private final ServiceListener listener = new ServiceListener() {

		@Override
		public void serviceResolved(ServiceEvent event) {
			synchronized (devices) {
				// Removing by name first means a service that resolves again replaces its entry
				// instead of appearing twice.
				removeDevice(event.getName());
				devices.add(event.getInfo());
			}
			// Each change posts a refresh after 200 ms; several quick changes may queue several
			// refreshes, and each rebuilds the whole list.
			handler.sendEmptyMessageDelayed(1, 200);
		}

		public void serviceRemoved(ServiceEvent event) {
			synchronized (devices) {
				removeDevice(event.getName());
			}
			handler.sendEmptyMessageDelayed(1, 200);
		}

		@Override
		public void serviceAdded(ServiceEvent event) {
			// Adding only asks for the service details; the entry reaches the list later, through
			// serviceResolved.
			event.getDNS().requestServiceInfo(event.getType(), event.getName());
		}
	};

	@Override
	public void onBuild(Bundle bundle, Bundle restoredData) {
		inflate(R.layout.state_wifisync);
		deviceList = (ListView) findView(R.id.lvw_devices);
		progressBar = (ProgressBar) findView(R.id.progress);
		adapter = new TextItemAdapter(activity);
		deviceList.setAdapter(adapter);
		deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ServiceInfo info = (ServiceInfo) deviceList.getItemAtPosition(position);
				Bundle bundle = new Bundle(1);
				// Only the first advertised URL is passed on, under the key "dataUrl".
				bundle.putString("dataUrl", info.getURLs()[0]);
				pushAndKeep(WiFiSyncCollectionChooserState.class, bundle);
			}
		});
		updateTopMargin();
	}

	@Override
	public void onShow() {
		if (!CollectionStore.getInstance().isLoaded()) {
			finish(false);
		}
		getToolbar().setTitle(getActivityResources().getString(R.string.WIFI_SYNC));
		getToolbar().setNavigationIconRes(R.drawable.ic_expand_more_big_white_24dp);
	}

	private void startDiscovery() {
		scanning = true;

		WifiManager manager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The local address is found on the calling thread, before the background task captures
		// it.
		final InetAddress address = Closer.getLocalAddress(manager);
		multicastLock = manager.createMulticastLock(getClass().getName());

		// The lock is not reference-counted, so the single release in stopDiscovery frees it
		// however often it was acquired.
		multicastLock.setReferenceCounted(false);
		multicastLock.acquire();
		// Start JmDNS off the main thread
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {

			@Override
			public void run() {
				synchronized (lock) {
					if (scanning) {
						try {
							// JmDNS.create does network I/O, so it runs on the thread pool rather
							// than the main thread.
							jmdns = JmDNS.create(address, "KYMS_Android");
							jmdns.addServiceListener("_http._tcp.local.", listener);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			}

		});

	}

	private void stopDiscovery() {
		synchronized (lock) {
			if (multicastLock != null) {
				multicastLock.release();
				multicastLock = null;
			}
			if (jmdns != null) {
				// Close JmDNS on a background thread
				final JmDNS toClose = jmdns;
				// The listener is detached before the instance is handed off, so no further
				// callbacks update the list; closing then happens on the thread pool.
				jmdns.removeServiceListener("_http._tcp.local.", listener);
				AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {

					@Override
					public void run() {
						MathUtils.close(toClose);
					}
				});
				jmdns = null;

			}
			scanning = false;
		}
	}

	/**
	 * Callers must hold the devices monitor. Only the first entry with that name is removed, and
	 * the break stops iteration right after the removal, which a for-each loop would not tolerate
	 * on its next step.
	 */
	private void removeDevice(String id) {
		for (ServiceInfo device : devices) {
			if (device.getName().equals(id)) {
				devices.remove(device);
				break;
			}
		}
	}

	@Override
	protected void onResumed() {
		// Entries from an earlier session are cleared before a new discovery starts.
		adapter.clear();
		synchronized (devices) {
			devices.clear();
		}
		startDiscovery();
	}

	@Override
	protected void onPauseView(boolean dismissing) {
		stopDiscovery();
		// The progress bar is shown again and the list hidden, so the next resume waits for
		// results before the list reappears.
		progressBar.setVisibility(View.VISIBLE);
		deviceList.setVisibility(View.GONE);
	}

	@Override
	public void onShowStart(final boolean down) {
		// With down true the content slides up from one screen height below to 0 (for example 1920
		// → 0); otherwise it slides from 0 down to 1920.
		float start = 0, end = 0;
		int height = getActivityRoot().getHeight();
		if (down) {
			start = height;
		} else {
			end = height;
		}
		final ContentFrameLayout content = getDisplayView();
		content.setBackgroundDrawable(activity.getPlainBackground());
		// Use a hardware layer while animating
		content.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		setTouchDisabled(true);
		content.setSkipInvalidate(true);
		content.setTranslationY(start);
		// Touch, invalidation and the hardware layer stay switched off or on for the whole 300 ms
		// slide and are restored when it ends; both dismissChild calls also wait until then.
		content.animate().setDuration(300).translationY(end).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				setTouchDisabled(false);
				content.setSkipInvalidate(false);
				content.setLayerType(View.LAYER_TYPE_NONE, null);
				content.setBackgroundDrawable(null);
				parent.dismissChild(true, !down);
				dismissChild(false, down);
			}
		});
	}

	@Override
	public void onShowEnd(final boolean down) {
		// With down true the frame slides in from one width to the left to 0; otherwise it slides
		// from 0 out to the left. The translation is reset to 0 once the slide finishes.
		float start = 0, end = 0;
		int width = getActivityRoot().getWidth();
		if (down) {
			start = -width;
		} else {
			end = -width;
		}
		contentFrame.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		contentFrame.setTranslationX(start);
		contentFrame.setTouchDisabled(true);
		contentFrame.setSkipInvalidate(true);
		contentFrame.animate().translationX(end).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				contentFrame.setLayerType(View.LAYER_TYPE_NONE, null);
				contentFrame.setTouchDisabled(false);
				contentFrame.setSkipInvalidate(false);
				dismissChild(true, down);
				contentFrame.setTranslationX(0);
			}
		});
	}

	@Override
	protected String getStateName() {
		return "WifiSyncState";
	}

	@Override
	public boolean showsToolbar() {
		return true;
	}

	@Override
	public boolean hasOwnToolbar() {
		return true;
	}

	@Override
	public boolean shouldSaveState() {
		// Nothing on this screen is saved; the device list is rebuilt by discovery on every
		// resume.
		return false;
	}

	@Override
	protected void onConfigurationChanged2(Configuration config) {
		updateTopMargin();
	}

	private void updateTopMargin() {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) ((ViewGroup) getContentFrame().getChildAt(0)).getLayoutParams();
		// The first child of the content frame is pushed down by one action-bar height;
		// onConfigurationChanged2 applies this again whenever the configuration changes.
		params.topMargin = UiUtils.getActionBarHeight();
	}
}
