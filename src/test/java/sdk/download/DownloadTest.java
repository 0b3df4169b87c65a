/*
 * Runs the download flow end to end under Robolectric against a local HTTP server. Each test
 * resets the manager singleton and registers a listener that keeps the latest rows and checks that
 * it runs on the main looper. It then starts the service from the intent the manager issued.
 * Workers run on real threads, so tests wait through await, which idles the main looper and polls
 * a notification's icon.
 */
package sdk.download;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.*;
import android.net.Uri;
import android.os.*;
import android.view.ViewGroup;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;
import java.util.concurrent.CountDownLatch;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

	final Application app = RuntimeEnvironment.getApplication();
	final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Holds /slow at its halfway point; stop opens it so no server thread stays blocked.
	 */
	final CountDownLatch slow = new CountDownLatch(1);
	/**
	 * Latest rows handed to the listener, written on the main looper.
	 */
	Collection<ContentValues> last;
	DownloadManager manager;
	HttpServer server;
	String url;

	@Before
	public void start() throws Exception {
		// 3000 zero bytes; /slow stops halfway until the latch opens, /missing answers 404.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String path = ex.getRequestURI().toString();
			// The length is declared up front, so the client sees total_bytes 3000 and its
			// percents advance.
			ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, 3000);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(new byte[1500]);
				// The flush puts the first half on the wire, so the client reports progress while
				// /slow waits.
				os.flush();
				if (path.equals("/slow"))
					slow.await();
				os.write(new byte[1500]);
			} catch (InterruptedException e) {
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
		// Clearing the singleton makes getInstance build a fresh manager for each test.
		DownloadManager.instance = null;
		manager = DownloadManager.getInstance(app);
		manager.setListener(items -> {
			assertSame(Looper.getMainLooper(), Looper.myLooper());
			last = items;
		});
		// Peeking leaves the start intent queued, so startsOneManagerAndTheService can still take
		// it.
		Robolectric.buildService(DownloadService.class, shadowOf(app).peekNextStartedService()).create().startCommand(0, 1);
	}

	@After
	public void stop() {
		slow.countDown();
		server.stop(0);
	}

	// Idles the main looper until the notification under id has the icon: 17301633 progress,
	// 17301634 success, 17301642 failure, 0 none.
	void await(int id, int icon) throws Exception {
		// 1000 rounds of 10 ms give a download about ten seconds before the test fails.
		for (int i = 0; i < 1000; i++) {
			Notification n = shadowOf(nm).getNotification(id);
			shadowOf(Looper.getMainLooper()).idle();
			if ((n == null ? 0 : n.icon) == icon)
				return;
			Thread.sleep(10);
		}
		fail();
	}

	@Test
	public void startsOneManagerAndTheService() {
		// A second getInstance, even with a null context, is expected to return the same manager.
		assertSame(manager, DownloadManager.getInstance(null));
		assertEquals(DownloadService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void downloadsToTheHintAndTapInstalls() throws Exception {
		// With hint a*.apk the file is expected at sdk/Downloads/a.apk under external storage,
		// holding all 3000 bytes.
		int id = manager.addDownload(url + "/a.apk", "a*.apk", null, "d");
		await(id, 17301634);
		File file = new File(Environment.getExternalStorageDirectory(), "sdk/Downloads/a.apk");
		assertEquals(3000, file.length());
		// Only one row exists, so the first row is this download, and both byte counts equal the
		// served length.
		ContentValues v = last.iterator().next();
		assertEquals("200 3000 3000 " + file, v.get("status") + " " + v.get("total_bytes") + " "
				+ v.get("current_bytes") + " " + v.get("_data"));
		// Sending the content intent runs InstallReceiver, whose activity start shows up once the
		// looper idles.
		shadowOf(nm).getNotification(id).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		Intent view = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " file://" + file + " application/vnd.android.package-archive",
				view.getAction() + " " + view.getData() + " " + view.getType());
	}

	@Test
	public void removingStopsARunningDownload() throws Exception {
		int id = manager.addDownload(url + "/slow", "slow.apk", null, null);
		// Waiting for the progress icon puts the worker mid-stream, blocked at the server's
		// halfway point, before its row is removed.
		await(id, 17301633);
		manager.removeDownload(id);
		// Releasing the server lets the worker read on; its next update finds no row and cancels
		// the notification.
		slow.countDown();
		await(id, 0);
		// The delete's change notice leaves the listener with no rows.
		assertTrue(last.isEmpty());
	}

	@Test
	public void iconAndDownloadSideBySideReachTheListener() throws Exception {
		File local = new File(app.getCacheDir(), "icons/icon.png");
		int a = manager.addDownload(url + "/b.apk", null, null, null);
		// The icon download is expected to land at the given local path, outside the downloads
		// folder.
		int b = manager.addIconDownload(url + "/icon", "icon", local.getPath(), 1);
		await(a, 17301634);
		await(b, 17301634);
		assertEquals(3000, local.length());
		assertEquals(2, last.size());
		for (ContentValues v : last) {
			// Each row carries exactly the manager's projection columns, as onRowsChanged reads
			// them.
			assertEquals(new HashSet<>(Arrays.asList(manager.projection)), v.keySet());
			assertEquals("200", v.get("status"));
		}
	}

	@Test
	public void failedDownloadEndsInErrorAndNotifies() throws Exception {
		int id = manager.addDownload(url + "/missing", null, null, null);
		// /missing answers 404, so the connection throws and the row ends at 491, the error
		// status.
		await(id, 17301642);
		assertEquals("491", last.iterator().next().get("status"));
	}

	@Test
	public void progressShowsThePercentAndAlertsOnce() {
		DownloadTask task = new DownloadTask();
		task.totalBytes = 100000000;
		task.currentBytes = 25000000;
		// With 25000000 of 100000000 bytes, the first build is expected to show 25 percent and
		// defaults 3, and a rebuild from it defaults 0.
		Notification first = NotificationHelper.buildProgressNotification(app, null, task, null, null, null);
		assertEquals(3, first.defaults);
		ViewGroup view = (ViewGroup) first.contentView.apply(app, null);
		assertEquals(25, ((ProgressBar) view.getChildAt(2)).getProgress());
		assertEquals("25%", ((TextView) view.getChildAt(3)).getText());
		task.totalBytes = 0;
		assertEquals(0, NotificationHelper.buildProgressNotification(app, first, task, null, null, null).defaults);
		// A zero total is expected to come back as 1 in the task after building.
		assertEquals(1, task.totalBytes);
		assertEquals(2048, NotificationHelper.toFlagMask(1));
	}
}
