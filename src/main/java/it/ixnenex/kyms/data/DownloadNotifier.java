/*
 * Turns a collection of transfer items into system notifications, one per group tag. The tag's
 * prefix gives the group type: all running items share one tag, all items waiting for Wi-Fi share
 * another, and each finished, undismissed item gets its own tag. For each group it builds a
 * notification with icon and tap or delete broadcasts. For active downloads it also shows combined
 * progress, a percentage and a remaining time taken from the download store's tracker entries.
 * startTimes remembers when each tag first appeared, which keeps the notification time steady
 * across updates and lets tags no longer present be cancelled.
 */
package it.ixnenex.kyms.data;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;

import it.ixnenex.kyms.R;

import java.text.NumberFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class DownloadNotifier {
    private final NotificationManager notificationManager;
    private final Context context;
    /**
     * Maps a group tag to the time it first appeared; its key set is also the record of which tags
     * are currently posted.
     */
    private final HashMap<String,Long> startTimes = com.google.common.collect.Maps.newHashMap();

    public DownloadNotifier(Context context) {
        this.context = context;
        this.notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void cancelAll(){
        notificationManager.cancelAll();
    }

    public void showNotifications(Collection<TransferItem> items){
        // Locking startTimes serializes concurrent updates, so the read, insert and stale-tag
        // removal see one consistent map.
        synchronized (startTimes) {
            showGroupNotifications(items);
        }
    }

    private void showGroupNotifications(Collection<TransferItem> items){
        Resources res = context.getResources();

        com.google.common.collect.ListMultimap<String, TransferItem> groups = com.google.common.collect.ArrayListMultimap.create();
        for (TransferItem item : items){
            String tag = groupKeyOf(item);
            if (tag != null){
                groups.put(tag, item);
            }
        }

        for (String tag : groups.keySet()){
            long now = 0;
            int type = parseGroupType(tag);
            Collection<TransferItem> group = groups.get(tag);
            String vProgressText = null;
            android.support.v4.app.NotificationCompat.Builder n = new android.support.v4.app.NotificationCompat.Builder(context);

            // Show relative time since download added to list
            // so you can distinguish between multiple downloads.
            if (startTimes.containsKey(tag)) {
                // Reusing the stored time keeps the notification's timestamp fixed while its
                // progress changes.
                now = startTimes.get(tag);
            } else {
                now = System.currentTimeMillis();
                startTimes.put(tag, now);
            }
            n.setWhen(now);

            // Build icon and group action
            if (type == 1) {
                n.setSmallIcon(android.R.drawable.stat_sys_download);
            } else if (type == 2){
                n.setSmallIcon(android.R.drawable.stat_sys_warning);
            } else if (type == 3){
                n.setSmallIcon(android.R.drawable.stat_sys_download_done);
            }

            if (type == 1 || type == 2) {
                final Uri uri = new Uri.Builder().scheme("kyms-dl").appendPath(tag).build();
                final Intent intent = new Intent("it.ixnenex.kyms.action.DOWNLOAD_LIST", uri);
                // Request code 0 is shared, but each tag gives a different data URI, so each group
                // gets its own PendingIntent; FLAG_UPDATE_CURRENT refreshes an existing one.
                n.setContentIntent(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

                // Ongoing notifications can't be swiped away; they stay until their tag disappears
                // and the stale-tag loop cancels them.
                n.setOngoing(true);
            } else if (type == 3){
                // The finished tag carries the item id, so the group's first item is the one the
                // tag was built from.
                TransferItem item = group.iterator().next();

                final Uri uri = ContentUris.appendId(new Uri.Builder().scheme("kyms-dl"), item.id).build();
                n.setAutoCancel(true);

                Intent i = new Intent("it.ixnenex.kyms.action.DOWNLOAD_OPEN", uri);
                i.setPackage(context.getPackageName());
                n.setContentIntent(PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT));

                i = new Intent("it.ixnenex.kyms.action.DOWNLOAD_HIDE", uri);
                // Dismissing the notification broadcasts DOWNLOAD_HIDE for the same item URI.
                n.setDeleteIntent(PendingIntent.getBroadcast(context, 0, i, 0));
            }

            // Calculate and show progress
            long maxBytesAll = 0;
            long currentBytesAll = 0;
            long speedAll = 0;
            String vRemainingText = null;
            if (type == 1) {
                DownloadStore store = DownloadStore.getInstance(context);
                for (TransferItem item : group) {
                    // Items with unknown size (-1) are skipped, so they add neither bytes nor
                    // speed.
                    if (item.totalBytes != -1) {
                        long currentBytes = 0;
                        long maxBytes = item.totalBytes;
                        long speed = 0;

                        // Without a tracker entry the item still adds its full size with zero bytes
                        // done, which lowers the group percentage.
                        DownloadTracker.DownloadEntry entry = store.getTrackerEntry(item);
                        if (entry != null) {
                            currentBytes = entry.bytesSoFar;
                            speed = entry.speed;
                        }

                        maxBytesAll += maxBytes;
                        currentBytesAll += currentBytes;
                        speedAll += speed;
                    }
                }
                if (maxBytesAll > 0) {
                    // Example: 30,000,000 of 120,000,000 bytes done gives percent 25, and the
                    // locale's percent format shows the same fraction as text.
                    int percent = (int)((currentBytesAll * 100) / maxBytesAll);
                    vProgressText = NumberFormat.getPercentInstance().format((double)currentBytesAll/maxBytesAll);

                    if (speedAll > 0){
                        // Speed is in bytes per second, so 90,000,000 bytes left at 1,500,000 B/s
                        // gives 60,000 ms, shown as one minute.
                        final long remainingMillis = ((maxBytesAll - currentBytesAll) * 1000) / speedAll;
                        vRemainingText = res.getString(R.string.download_remaining, formatRemaining(remainingMillis));
                    }

                    n.setProgress(100, percent, false);
                } else {
                    // When no item in the group has a known size, an indeterminate bar is shown.
                    n.setProgress(100, 0, true);
                }
            }

            Notification notification;
            if (group.size() == 1){
                TransferItem item = group.iterator().next();
                n.setContentTitle(buildTitle(res, item));

                if (type == 1){
                    n.setContentText(vRemainingText);
                    n.setContentInfo(vProgressText);
                } else if (type == 2){
                    n.setContentText(res.getString(R.string.notification_need_wifi_for_size));
                } else if (type == 3){
                    // A finished item that is neither failed nor successful gets no content text.
                    if (item.isFailed()) {
                        n.setContentText(res.getText(R.string.notification_download_failed));
                    } else if (item.isSuccessful()) {
                        n.setContentText(res.getText(R.string.notification_download_complete));
                    }
                }

                notification = n.build();
            } else {
                // Several items in one group are listed one line each, and the title gives the
                // item count.
                final android.support.v4.app.NotificationCompat.InboxStyle list = new android.support.v4.app.NotificationCompat.InboxStyle(n);
                for (TransferItem item : group){
                    list.addLine(buildTitle(res, item));
                }

                if (type == 1) {
                    n.setContentTitle(res.getQuantityString(R.plurals.notif_summary_active, group.size(), group.size()));
                    n.setContentText(vRemainingText);
                    n.setContentInfo(vProgressText);

                    list.setSummaryText(vRemainingText);
                } else if (type == 2) {
                    n.setContentTitle(res.getQuantityString(R.plurals.notif_summary_waiting, group.size(), group.size()));
                    n.setContentText(res.getString(R.string.notification_need_wifi_for_size));

                    list.setSummaryText(res.getString(R.string.notification_need_wifi_for_size));
                }

                notification = list.build();
            }

            // The tag plus id 0 identifies the notification, so posting under the same tag
            // replaces the earlier one.
            notificationManager.notify(tag, 0, notification);
        }

        // Remove stale tags that don't show anymore
        Iterator<String> tags = startTimes.keySet().iterator();
        String tag;
        while (tags.hasNext()) {
            tag = tags.next();
            if (!groups.containsKey(tag)) {
                notificationManager.cancel(tag, 0);
                // Removing through the iterator avoids a ConcurrentModificationException and drops
                // the start time, so a tag that comes back later gets a fresh one.
                tags.remove();
            }
        }
    }
    /**
     * Appends "." plus the extension only when an extension is present. For example, "report" and
     * "pdf" give "report.pdf".
     */
    private static CharSequence buildTitle(Resources res, TransferItem item){
        StringBuilder title = new StringBuilder().append(item.title);
        title.append(TextUtils.isEmpty(item.extension) ? "" : "."+item.extension);
        return title.toString();
    }

    // Group types in the tag prefix: 1 = active, 2 = waiting for Wi-Fi, 3 = finished (one group per item)
    private static String groupKeyOf(TransferItem item){
        String tag = null;
        // Items matching none of the three cases return null and are left out of every group.
        if (item.state == DownloadManager.STATUS_PAUSED && item.reason == DownloadManager.PAUSED_QUEUED_FOR_WIFI) {
            tag = "2:";
        } else if (isRunning(item)){
            tag = "1:";
        } else if (needsNotification(item)){
            tag = "3:" + item.id;
        }

        return tag;
    }
    private static int parseGroupType(String tag){
        // Reads the digits before the colon; for example, "3:42" gives 3.
        return Integer.parseInt(tag.substring(0, tag.indexOf(':')));
    }

    private static boolean isRunning(TransferItem item){
        return item.state == DownloadManager.STATUS_RUNNING;
    }

    private static boolean needsNotification(TransferItem item){
        // Items whose notification was dismissed get no finished notification.
        return item.isFinished() && !item.notificationDismissed;
    }

    private CharSequence formatRemaining(long remainingMillis) {
        final Resources res = context.getResources();
        if (remainingMillis >= DateUtils.HOUR_IN_MILLIS) {
            // Rounds to the nearest unit by adding half of it first: 5,400,000 ms (1.5 h) gives 2
            // hours, while 5,399,999 gives 1.
            final int hours = (int) ((remainingMillis + DateUtils.HOUR_IN_MILLIS / 2)
                                     / DateUtils.HOUR_IN_MILLIS);
            return res.getQuantityString(R.plurals.duration_hours, hours, hours);
        } else if (remainingMillis >= DateUtils.MINUTE_IN_MILLIS) {
            final int minutes = (int) ((remainingMillis + DateUtils.MINUTE_IN_MILLIS / 2)
                                       / DateUtils.MINUTE_IN_MILLIS);
            return res.getQuantityString(R.plurals.duration_minutes, minutes, minutes);
        } else {
            // Just under a minute still reads as seconds; for example, 59,600 ms rounds to 60
            // seconds.
            final int seconds = (int) ((remainingMillis + DateUtils.SECOND_IN_MILLIS / 2)
                                       / DateUtils.SECOND_IN_MILLIS);
            return res.getQuantityString(R.plurals.duration_seconds, seconds, seconds);
        }
    }


}
