/*
 * Downloads the content that a push message points to (an APK or rich media) on the IntentService
 * worker thread, showing progress and result notifications as it goes. onCreate looks up an
 * optional custom progress layout and its view ids. onHandleIntent reads the message from the
 * intent and checks storage. It queues the message in the static pendingTasks queue, shows an
 * initial progress notification for APK tasks, and hands the work to a DownloadWorker with a
 * ResultCallback. The static helpers onDownloadFinished and showResultNotification take the
 * service instance as a parameter, and processPendingTasks restarts queued messages flagged for
 * retry.
 */
package cn.jpush.android.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.RemoteViews;

import cn.jpush.android.ResourceIds;
import cn.jpush.android.api.PushApi;
import cn.jpush.android.data.BaseMessage;
import cn.jpush.android.data.ConnectionCheck;
import cn.jpush.android.data.PushDataHelper;
import cn.jpush.android.data.PushTaskExt;
import cn.jpush.android.util.ActionUtil;
import cn.jpush.android.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DownloadService extends IntentService {
    /**
     * Static, so it is shared by every instance in the process. onHandleIntent adds each message
     * unless an equal one is already queued, and processPendingTasks drains the queue and refills
     * it.
     */
    public static ConcurrentLinkedQueue<BaseMessage> pendingTasks = new ConcurrentLinkedQueue<BaseMessage>();
    /**
     * Overwritten on every intent; IntentService runs onHandleIntent for one intent at a time.
     */
    BaseMessage currentMessage;
    NotificationManager notificationManager;
    /**
     * Built on the first updateProgress call and reused afterwards, so the title and icon are set
     * only when the views are first created.
     */
    private RemoteViews progressViews;
    private Notification progressNotification;
    private NotificationHelper notificationHelper;
    /**
     * The constructor sets this to 0, meaning not yet resolved; onCreate may replace it. A null or
     * non-positive value makes updateProgress use the standard notification layout.
     */
    private Integer layoutId;
    private Integer titleId;
    private Integer iconId;
    private Integer progressBarId;
    private Integer percentId;
    /**
     * Shared by all instances; onCreate creates it once and each DownloadWorker receives the same
     * bundle.
     */
    private static Bundle downloadBundle;
    Handler handler;
    static final String[] strings;

    // The string table is stored obfuscated and decoded once on class load.
    static {
        String[] encoded = {"", "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "", ""};
        // Each decoded entry keeps the index of its encoded source, and every strings[n] lookup in
        // the class relies on that order.
        strings = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            strings[index] = decode(encoded[index]);
        }
    }

    public DownloadService() {
        // IntentService uses this name for its worker thread.
        super(strings[19]);
        this.handler = new DownloadHandler(this);
        // The chained assignment sets all five ids to 0, which is the value onCreate checks before
        // looking them up.
        this.layoutId = this.titleId = this.iconId = this.progressBarId = this.percentId = 0;
    }

    /**
     * Drains the queue with poll until it is empty. Messages flagged retryPending are passed to
     * ServiceInterface.restartDownload and dropped; the rest are collected and offered back
     * afterwards. For example, with [A(retry), B] queued, A is restarted and the queue ends as
     * [B].
     */
    public static void processPendingTasks(Context context) {
        int count = pendingTasks.size();
        new StringBuilder(strings[5]).append(count).toString();
        Logger.debug();
        ArrayList<BaseMessage> remaining = new ArrayList<BaseMessage>();
        while (true) {
            BaseMessage message;
            if ((message = (BaseMessage) pendingTasks.poll()) == null)
                break;
            if ((message.retryPending)) {
                new StringBuilder(strings[4]).append(message.messageId).toString();
                Logger.debug();
                ServiceInterface.restartDownload(context, message);
                continue;
            }
            Logger.verbose();
            remaining.add(message);
        }

        // Re-queuing only after the drain matters: offering during the poll loop would hand the
        // same messages back to poll forever.
        Iterator<BaseMessage> iterator = remaining.iterator();
        while (iterator.hasNext()) {
            BaseMessage message = iterator.next();
            pendingTasks.offer(message);
        }

    }

    public static boolean hasPendingTasks() {
        return pendingTasks.size() > 0;
    }

    /**
     * When direct is false, an APK task gets an intent aimed at PushReceiver that carries the
     * message and a resultText picked by the alert flag. Any other task, or any call with direct
     * true, gets the intent from ActionUtil.getNotificationIntent.
     */
    final void showNotification(BaseMessage message, boolean direct) {
        boolean alertEnabled = message.isAlertEnabled();
        Intent intent;
        // Only ever 0 or 1, and passed to buildNotification as a boolean.
        int toReceiver;
        Notification notification;
        if ((message.isApkTask()) && (!direct)) {
            intent = new Intent();
            intent.putExtra(strings[1], message);
            intent.setClass(getApplicationContext(), PushReceiver.class);
            intent.setAction(strings[0]);
            message.resultText = message.isAlertEnabled() ? strings[2] : strings[3];
            toReceiver = 1;
        } else {
            intent = ActionUtil.getNotificationIntent(getApplicationContext(), message, false);
            toReceiver = 0;
        }
        // The id is derived with argument 0, whereas onHandleIntent derives the progress
        // notification's id with argument 1.
        int notificationId = PushApi.getNotificationId(message, 0);
        notification = PushApi.buildNotification(getApplicationContext(), notificationId, intent, message, alertEnabled, toReceiver != 0);
        // When buildNotification returns null, nothing is shown and an error is logged.
        if (notification != null) {
            this.notificationManager.notify(notificationId, notification);
        } else {
            Logger.error();
        }
    }

    final void updateProgress(BaseMessage message, int notificationId, long current,
          long total) {
        // Created once per service instance. Flags value 2 is Notification.FLAG_ONGOING_EVENT, and
        // 134217728 is PendingIntent.FLAG_UPDATE_CURRENT.
        if (this.progressNotification == null) {
            this.progressNotification = new Notification();
            this.progressNotification.icon = android.R.drawable.stat_sys_download;
            this.progressNotification.when = System.currentTimeMillis();
            this.progressNotification.flags = 2;
            this.progressNotification.defaults = 4;
            Intent intent = new Intent();
            PendingIntent pendingIntent = PendingIntent.getActivity(
                    getApplicationContext(), notificationId, intent, 134217728);
            this.progressNotification.contentIntent = pendingIntent;
        }
        String title = message.title;
        String text = strings[18];
        // For example, current 512 and total 2048 give 0.25 × 100 = 25. The initial call from
        // onHandleIntent passes total 0, so the text stays strings[18] alone.
        int percent = (int) ((float) current / (float) total * 100.0F);
        if (total > 0L)
            text = text + percent + "";
        // A missing custom layout falls back to setLatestEventInfo with an empty intent.
        if ((this.layoutId == null) || (this.layoutId.intValue() <= 0)) {
            Intent emptyIntent = new Intent();
            PendingIntent emptyPendingIntent = PendingIntent.getActivity(
                    getApplicationContext(), notificationId, emptyIntent, 134217728);
            this.progressNotification.setLatestEventInfo(this, title, text, emptyPendingIntent);
        } else {
            if (this.progressViews == null) {
                this.progressViews = new RemoteViews(getPackageName(),
                        this.layoutId.intValue());
                this.progressViews.setTextViewText(this.titleId, title);
                this.progressViews.setImageViewResource(this.iconId, ResourceIds.notificationIcon);
            }
            // The percent text and bar are refreshed on every call; the bar's maximum is fixed at
            // 100 to match the percent scale.
            this.progressViews.setTextViewText(this.percentId, percent + "");
            this.progressViews.setProgressBar(this.progressBarId, 100, percent, false);
            this.progressNotification.contentView = this.progressViews;
        }
        // Reusing notificationId replaces the earlier progress notification instead of adding a
        // new one.
        this.notificationManager.notify(notificationId, this.progressNotification);
    }

    // Shows the outcome of a download; retryable results get an intent that restarts this service.
    static void showResultNotification(DownloadService service, int notificationId, BaseMessage message, int result) {
        // Result 0 shows nothing. Background messages also show nothing, and so does any result
        // other than 1, 2 or 3.
        if (result == 0) {
            return;
        }
        if (!message.isBackground()) {
            int flags = 4;
            String text;
            if (2 == result) {
                text = strings[16];
            } else if (3 == result) {
                text = strings[14];
            } else {
                if (1 != result) {
                    return;
                }
                // Result 1 uses flags value 2, the same value the progress notification uses;
                // results 2 and 3 use 4.
                text = strings[15];
                flags = 2;
            }
            String title = message.title;
            Intent intent = new Intent();
            // Only retryable results get an intent aimed at this service. It carries the message
            // under the same extra key that onHandleIntent reads, so tapping it runs the download
            // again. Other results keep an empty intent.
            if (DownloadWorker.canRetry(result)) {
                intent.setClass(service.getApplicationContext(), DownloadService.class);
                // Written before putExtra, so the message delivered back to onHandleIntent carries
                // -1.
                message.retryCount = -1;
                intent.putExtra(strings[1], message);
            }
            Notification notification = new Notification();
            notification.icon = android.R.drawable.stat_sys_download_done;
            notification.when = System.currentTimeMillis();
            notification.flags = flags;
            // Using notificationId as the request code gives each notification its own
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getService(service, notificationId, intent, 134217728);
            notification.setLatestEventInfo(service.getApplicationContext(), title, text, pendingIntent);
            service.notificationManager.notify(notificationId, notification);
        }
    }

    // Handles a completed download: records it, then notifies and/or installs as the message asks.
    static void onDownloadFinished(DownloadService service, BaseMessage message) {
        // Background messages are only passed to ActionUtil.handleDownloaded, with no notification
        // or install.
        if (message.isBackground()) {
            ActionUtil.handleDownloaded(service.getApplicationContext(), message);
            return;
        }
        String path = message.getFilePath();
        if (message.isApkTask() && !TextUtils.isEmpty(path)) {
            // APK tasks are assumed to be PushTaskExt instances; the cast relies on that.
            PushTaskExt task = (PushTaskExt) message;
            String text = task.hasCustomMessage ? task.customMessage : strings[21];
            PackageInfo info = null;
            try {
                // The package is read from the downloaded file. A failure is logged and leaves
                // info null, which gives an empty package name.
                info = service.getPackageManager().getPackageArchiveInfo(path, 16384);
            } catch (Exception exception) {
                Logger.logException();
            }
            String packageName;
            if (info != null) {
                packageName = info.packageName;
            } else {
                packageName = "";
            }
            // The archive's package name is preferred. For example, an unreadable archive gives
            // "", so a task packageName of "x" is saved instead.
            PushDataHelper.saveDownloadResult(service, message,
                    TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(task.packageName) ? task.packageName : packageName, text);
            // When the check passes, the notification is shown with direct true, which routes it
            // through ActionUtil rather than PushReceiver, and the method returns before any
            // install.
            if (ConnectionCheck.isSatisfied(task.targetPackage, task.targetVersion, service.getApplicationContext())) {
                service.showNotification(message, true);
                return;
            }
            // notifyWhenDone and installWhenDone are independent, so a task can both notify and
            // install.
            if (task.notifyWhenDone) {
                service.showNotification(message, false);
            }
            if (task.installWhenDone) {
                ActionUtil.installApk(service.getApplicationContext(), path);
            }
            if (!task.notifyWhenDone && !task.installWhenDone) {
                Logger.debug();
            }
            return;
        }
        // A rich-media task is not an APK task, so showNotification takes its ActionUtil branch
        // even with direct false.
        if (message.isRichMediaTask() && !TextUtils.isEmpty(path)) {
            service.showNotification(message, false);
            return;
        }
        new StringBuilder(strings[20]).append(path).toString();
        Logger.debug();
    }

    @Override
    public void onCreate() {
        Logger.debug();
        super.onCreate();
        // The helper receives message 0 from onHandleIntent when storage is unavailable.
        this.notificationHelper = new NotificationHelper(this, getApplicationContext());
        this.notificationManager = ((NotificationManager) getSystemService(strings[11]));
        if (downloadBundle == null)
            downloadBundle = new Bundle();
        try {
            // Looked up only while layoutId is still 0. A name absent from the returned map stores
            // null, which updateProgress treats as no custom layout.
            if (this.layoutId.intValue() == 0) {
                String[] layoutNames = new String[1];
                layoutNames[0] = strings[9];
                HashMap layoutIds = PushApi.getResourceIds(strings[7],
                        layoutNames);
                if (layoutIds.size() > 0)
                    this.layoutId = ((Integer) layoutIds.get(strings[9]));
                String[] viewNames = new String[4];
                viewNames[0] = strings[6];
                viewNames[1] = strings[12];
                viewNames[2] = strings[13];
                viewNames[3] = strings[8];
                HashMap viewIds = PushApi.getResourceIds(strings[10],
                        viewNames);
                if (viewIds.size() > 0) {
                    this.titleId = ((Integer) viewIds.get(strings[6]));
                    this.progressBarId = ((Integer) viewIds.get(strings[12]));
                    this.iconId = ((Integer) viewIds.get(strings[13]));
                    this.percentId = ((Integer) viewIds.get(strings[8]));
                }
            }
        } catch (Exception exception) {
            // After an exception the ids keep whatever values were assigned before it.
            Logger.logException();
        }
    }

    @Override
    public void onDestroy() {
        Logger.debug();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.debug();
        // strings[1] is the same key that showNotification and showResultNotification use to store
        // messages.
        this.currentMessage = ((BaseMessage) intent.getSerializableExtra(strings[1]));
        if (this.currentMessage == null) {
            Logger.warn();
            return;
        }
        boolean storageReady = Environment.getExternalStorageState().equals(
                strings[17]);
        boolean noProgress = false;
        // With unusable storage, the method returns before reporting or queueing the message.
        if (!storageReady) {
            Logger.warn();
            this.notificationHelper.sendEmptyMessage(0);
            return;
        }
        // A message marked skipDownload stops here, before it is reported or queued.
        if (this.currentMessage.skipDownload) {
            Logger.debug();
            return;
        }
        if (this.currentMessage.reportOnStart)
            ServiceInterface.reportAction(this.currentMessage.messageId, 1012, this);
        // The contains check keeps a message sent again, for example through the retry intent,
        // from being queued twice.
        if (!pendingTasks.contains(this.currentMessage))
            pendingTasks.offer(this.currentMessage);
        int notificationId = PushApi.getNotificationId(this.currentMessage, 1);
        boolean satisfied = false;
        // Outcomes: a background message gives noProgress true. An APK task whose check passes
        // also gives true and shows no progress notification. An APK task whose check fails shows
        // a 0/0 progress notification. Rich media gives true; anything else gives false.
        if (!this.currentMessage.isBackground()) {
            boolean apkTask = this.currentMessage.isApkTask();
            satisfied = false;
            if (apkTask) {
                PushTaskExt task = (PushTaskExt) this.currentMessage;
                boolean checked = ConnectionCheck.isSatisfied(
                        task.targetPackage, task.targetVersion, this);
                satisfied = checked;
                if (!checked)
                    updateProgress(this.currentMessage, notificationId, 0L, 0L);
            }
            if ((satisfied) || (this.currentMessage.isRichMediaTask()))
                noProgress = true;
            else
                noProgress = false;
        } else {
            noProgress = true;
        }

        // Priority 1 is Thread.MIN_PRIORITY, applied to the IntentService worker thread.
        Thread.currentThread().setPriority(1);
        // The worker is not stored; the ResultCallback carries noProgress and notificationId.
        new DownloadWorker(this, this.currentMessage, downloadBundle, new ResultCallback(
                this, noProgress, notificationId), 3000);
    }

    /**
     * Each character is XORed with one of five keys picked by index % 5, so applying the method
     * twice restores the input. intern returns the canonical String instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 1;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 70;
                    break;
                case 3:
                    key = 65;
                    break;
                default:
                    key = 121;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }
}
