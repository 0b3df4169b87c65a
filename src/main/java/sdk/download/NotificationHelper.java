/*
 * Builds the three notifications of a download: an ongoing progress one drawn with the app's
 * app_download_notification layout, a success one whose tap sends the given broadcast, and a
 * failure one. Layout, view and drawable ids are looked up by name at run time in the app's
 * package, so a missing resource gives id 0 rather than an error.
 */
package sdk.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.widget.RemoteViews;

import sdk.base.api.app.config.SdkConfig;
import sdk.common.util.log.Logger;

public class NotificationHelper {

	/**
	 * Returns 0 when no resource of that name and type exists in the app package.
	 */
	private static int getResourceId(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type,
				context.getApplicationInfo().packageName);
	}

	public static Notification buildProgressNotification(Context context,
			Notification notification, DownloadTask task, String verPath,String name,String oldId) {
		// An unknown or zero total would divide by zero below; forcing 0 of 1 shows 0%.
		if (task.totalBytes <= 0) {
			task.currentBytes = 0;
			task.totalBytes = 1;
		}
		Notification n = notification;
		if (n == null)
			n = new Notification();

		// The alert flag is consumed here, so only the first build after it is set makes sound or
		// vibration, on a fresh Notification. Later builds reuse the passed one with defaults,
		// sound and vibrate cleared so progress updates stay quiet; silent ringer mode adds
		// nothing.
		if (task.needAlert) {
			task.needAlert = false;
			n = new Notification();

			AudioManager audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
			int mode = audioManager.getRingerMode();
			if (mode == AudioManager.RINGER_MODE_VIBRATE) {
				n.sound = null;
				n.defaults |= Notification.DEFAULT_VIBRATE;
			} else if (mode == AudioManager.RINGER_MODE_NORMAL) {
				n.defaults |= Notification.DEFAULT_VIBRATE;
				n.defaults |= Notification.DEFAULT_SOUND;
			}
		} else {
			n.defaults = 0;
			n.sound = null;
			n.vibrate = null;
		}

		Intent intent = new Intent();
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, 0);
		n.icon = android.R.drawable.stat_sys_download;
		n.tickerText = "正在下载";

		n.flags |= Notification.FLAG_ONGOING_EVENT;
		n.flags |= Notification.FLAG_NO_CLEAR;
		n.contentIntent = pendingIntent;
		int update_id = getResourceId(context,
				"app_download_notification", "layout");
		// Without the layout resource no progress view can be built, so null is returned and
		// callers must handle it.
		if (update_id == 0) {
			return null;
		}
		n.contentView = new RemoteViews(context.getPackageName(), update_id);
		
		//true 不是url
        boolean notUrl = task.icon!=null&&!task.icon.startsWith("http");
		// A non-http name found as a drawable is used directly. An http icon loads a cached PNG
		// from oldId or, when that is null, from imageCacheDir + verPath + "/" + name + ".png",
		// falling back to the system app icon if decoding fails. Anything else uses the push
		// drawable or the system icon.
		if (task.icon != null && !"".equals(task.icon)&&notUrl&&getResourceId(context,task.icon, "drawable") != 0) {
			n.contentView.setImageViewResource(getResourceId(context,
					"download_icon", "id"), getResourceId(context,
							task.icon, "drawable"));
		}else if(task.icon != null && !"".equals(task.icon)&&!notUrl){
			String f = oldId;
			Logger.e("Utils", "getDownloadImgCache Utils logoSrc = "+ f);
			if(f==null)
				f= SdkConfig.imageCacheDir+verPath+"/"+name+".png";
			Bitmap bitmap = BitmapFactory.decodeFile(f);
			int download_icon = context.getResources().getIdentifier("download_icon","id", context.getPackageName());
			if(bitmap!=null)
				n.contentView.setImageViewBitmap(download_icon, bitmap);
			else
				n.contentView.setImageViewResource(getResourceId(context,
						"download_icon", "id"),android.R.drawable.sym_def_app_icon);
		}else {
			int pushIcon = getResourceId(context,
					"push", "drawable");
			if(pushIcon != 0){
				n.contentView.setImageViewResource(getResourceId(context,
					"download_icon", "id"), pushIcon );
			}else {
				n.contentView.setImageViewResource(getResourceId(context,
					"download_icon", "id"),android.R.drawable.sym_def_app_icon );
			}
			
		
		}

		if (task.totalBytes <= 0)
			task.totalBytes = 1;

		// Multiplying as long before dividing keeps precision and avoids int overflow, e.g. 512 of
		// 2048 bytes gives 25.
		int i = (int) (task.currentBytes * 100L / task.totalBytes);

		n.contentView.setTextViewText(getResourceId(context,
				"download_name", "id"), task.title);

		n.contentView.setProgressBar(getResourceId(context,
				"update_notification_progressbar", "id"), 100, i, false);

		n.contentView.setTextViewText(getResourceId(context,
				"update_notification_progresstext", "id"), i + "%");

		return n;
	}

	public static Notification buildSuccessNotification(Context context,
			DownloadTask task, Intent intent) {
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context,
				task.id, intent, 0);
		Notification n = new Notification();
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.icon = android.R.drawable.stat_sys_download_done;
		n.tickerText = "下载成功";
		n.setLatestEventInfo(context, task.title, "下载成功,点击安装！",
				pendingIntent);

		return n;
	}

	public static Notification buildFailureNotification(Context context,String title) 
	{
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(), 0);
		Notification n = new Notification();
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.icon = android.R.drawable.stat_sys_warning;
		n.setLatestEventInfo(context, title,"下载失败！",pendingIntent);
		return n;
	}

	public static int toFlagMask(int value) {
		// Shifts the value into bits 11 and up, e.g. 1 becomes 2048 and 3 becomes 6144.
		return value << 11;
	}
}
