/*
 * Watches the downloads table and starts a worker thread for each pending row, at most once per id
 * for the life of the service. Each table change rereads all rows, hands them to the
 * DownloadManager and posts a message to its handler. A worker streams the URL to a file, writes
 * progress into its row and notification, and ends the row as success or error. Deleting the row
 * is how a running download is stopped.
 */
package sdk.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;

import sdk.common.util.log.Logger;

/*
 * Runs each pending download on its own thread; hands the rows on after each change.
 */
public class DownloadService extends Service {

	/**
	 * Ids that already have a worker; add returns false for a repeated id, so later change notices
	 * for a row that is still pending start nothing.
	 */
	private final HashSet<Long> started = new HashSet<>();
	private ContentObserver observer;

	@Override
	public void onCreate() {
		// The Handler is bound to the thread that creates the service, so onChange, the row reread
		// and the manager update run there, apart from the workers.
		observer = new ContentObserver(new Handler()) {
			@Override
			public void onChange(boolean selfChange) {
				onRowsChanged();
			}
		};
		// Descendants are included so changes to downloads/<id> count too; the direct call then
		// picks up rows that were already pending before the service started.
		getContentResolver().registerContentObserver(Downloads.CONTENT_URI, true, observer);
		onRowsChanged();
	}

	@Override
	public void onDestroy() {
		getContentResolver().unregisterContentObserver(observer);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void onRowsChanged() {
		DownloadManager manager = DownloadManager.getInstance(this);
		Cursor c = getContentResolver().query(Downloads.CONTENT_URI, manager.projection, null, null, null);
		ArrayList<ContentValues> items = new ArrayList<>();
		while (c.moveToNext()) {
			ContentValues row = new ContentValues();
			DatabaseUtils.cursorRowToContentValues(c, row);
			items.add(row);
			final long id = row.getAsLong("_id");
			if (row.getAsInteger("status") == Downloads.STATUS_PENDING && started.add(id))
				new Thread(() -> download(ContentUris.withAppendedId(Downloads.CONTENT_URI, id))).start();
		}
		c.close();
		manager.setItems(items);
		manager.handler.sendEmptyMessage(2);
	}

	// Returns false when the row is gone, so the download stops.
	private boolean update(Uri row, ContentValues values) {
		return getContentResolver().update(row, values, null, null) > 0;
	}

	private void download(Uri row) {
		Cursor c = getContentResolver().query(row, null, null, null, null);
		ContentValues v = new ContentValues();
		if (c.moveToFirst())
			DatabaseUtils.cursorRowToContentValues(c, v);
		c.close();
		// No values means the row was deleted before the worker ran, so nothing is fetched.
		if (v.size() == 0)
			return;
		String url = v.getAsString("uri");
		String path = v.getAsString("data_6");
		if (path == null)
			path = Environment.getExternalStorageDirectory() + DownloadManager.downloadDir + "/"
					+ (v.getAsString("hint") != null ? v.getAsString("hint") : Uri.parse(url).getLastPathSegment());
		File file = new File(path);
		DownloadTask task = new DownloadTask();
		// The row id doubles as the notification id, so each download keeps a single notification
		// that is replaced in place.
		task.id = (int) ContentUris.parseId(row);
		task.title = file.getName();
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		ContentValues out = new ContentValues();
		int done = 0;
		try {
			URLConnection conn = new URL(url).openConnection();
			file.getParentFile().mkdirs();
			try (InputStream in = conn.getInputStream(); OutputStream os = new FileOutputStream(file)) {
				// With no Content-Length, total is -1, p stays 0 and only the first chunk updates
				// the row; with 3000 bytes, a first chunk of 1500 gives 50.
				int total = conn.getContentLength(), percent = -1, len;
				// out collects every column written so far, so each later update resends status,
				// total and path along with the new byte count.
				out.put("status", Downloads.STATUS_RUNNING);
				out.put("total_bytes", total);
				out.put("_data", path);
				Notification n = null;
				byte[] buf = new byte[8192];
				while ((len = in.read(buf)) > 0) {
					os.write(buf, 0, len);
					done += len;
					// The row and the notification change at most once a whole percent.
					int p = total > 0 ? (int) (done * 100L / total) : 0;
					if (p == percent)
						continue;
					percent = p;
					out.put("current_bytes", done);
					// A zero-row update means the row is gone: the notification is removed, and
					// the streams close with the file as written so far.
					if (!update(row, out)) {
						nm.cancel(task.id);
						return;
					}
					task.totalBytes = total;
					task.currentBytes = done;
					// The previous notification is passed back in; a null result is not posted.
					n = NotificationHelper.buildProgressNotification(this, n, task, null, null, null);
					if (n != null)
						nm.notify(task.id, n);
				}
			}
			out.put("current_bytes", done);
			// The total is set to the bytes actually read, so the row ends with equal counts even
			// when the header length was missing.
			out.put("total_bytes", done);
			out.put("status", Downloads.STATUS_SUCCESS);
			// The success notification carries the file URI for InstallReceiver; a row deleted at
			// the very end gets its notification removed.
			if (update(row, out))
				nm.notify(task.id, NotificationHelper.buildSuccessNotification(this, task,
						new Intent(this, InstallReceiver.class).setData(Uri.fromFile(file))));
			else
				nm.cancel(task.id);
		} catch (IOException e) {
			// Any IOException, including the one getInputStream throws for an HTTP error status,
			// marks the row as error; a deleted row gets no failure notice.
			Logger.e("DownloadService", url + ": " + e);
			out.put("status", Downloads.STATUS_ERROR);
			if (update(row, out))
				nm.notify(task.id, NotificationHelper.buildFailureNotification(this, task.title));
		}
	}
}
