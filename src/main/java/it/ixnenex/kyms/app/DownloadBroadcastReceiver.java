/*
 * Handles download notification actions for the activity passed in. For the hide and open actions
 * it clears the notification whose id ends the intent's data URI, and every action except hide
 * then opens the download list.
 */
package it.ixnenex.kyms.app;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;

import it.ixnenex.kyms.data.DownloadStore;

public class DownloadBroadcastReceiver
		extends BroadcastReceiver
{
	MainActivity activity;

	public DownloadBroadcastReceiver(MainActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context,
	                      Intent intent)
	{
		if(activity == null)
			return;

		if(intent.getData() != null && ("it.ixnenex.kyms.action.DOWNLOAD_HIDE".equals(intent.getAction()) || "it.ixnenex.kyms.action.DOWNLOAD_OPEN".equals(intent.getAction())))
		{
			long downloadId = ContentUris.parseId(intent.getData());
			if(downloadId != -1)
			{
				DownloadStore downloadStore = DownloadStore.getInstance(context);
				downloadStore.dismissNotification(downloadId);
			}
		}

		// Open, and any other action, reaches this call.
		if(!"it.ixnenex.kyms.action.DOWNLOAD_HIDE".equals(intent.getAction()))
			activity.openDownloads();
	}
}
