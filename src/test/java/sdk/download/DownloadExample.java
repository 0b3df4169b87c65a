/*
 * Drives a real run under Robolectric. It starts the service from the intent the manager issued,
 * queues each URL from the urls property and polls the main looper until every download shows a
 * finished notification or about a minute passes. It then prints the rows and notifications.
 */
package sdk.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

/*
 * The host app's part under Robolectric: mvn -q test -Dtest=DownloadExample -Durls=URL,URL
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadExample {
	@Test
	public void run() throws Exception {
		String[] urls = System.getProperty("urls", "").split(",");
		// With the property unset, the default gives a single blank entry, so the run stops with a
		// usage hint.
		if (urls[0].isEmpty()) {
			System.out.println("Give the URLs to download: -Durls=URL,URL");
			return;
		}
		Application app = RuntimeEnvironment.getApplication();
		DownloadManager manager = DownloadManager.getInstance(app);
		manager.setListener(items -> System.out.println("listener: " + items));
		// The start intent comes from the manager's getInstance call, so the service is built just
		// as the app would start it.
		Robolectric.buildService(DownloadService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		for (String url : urls)
			manager.addDownload(url, null, null, null);
		NotificationManager nm = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);
		// Until each download has its success or failure notification (those with a text).
		for (int i = 0; i < 600 && shadowOf(nm).getAllNotifications().stream()
				.filter(n -> n.extras.get(Notification.EXTRA_TEXT) != null).count() < urls.length; i++) {
			// 600 rounds of 100 ms bound the wait. Idling lets queued main-thread work, such as
			// the observer's reread, run.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		// A last idle delivers any change still queued after the final notification.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("rows: " + manager.items);
		for (Notification n : shadowOf(nm).getAllNotifications())
			System.out.println(n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT));
	}
}
