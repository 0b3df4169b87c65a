/*
 * Names the provider's content URI and the status codes that the provider and service write to
 * each row.
 */
package sdk.download;

import android.net.Uri;

/*
 * The downloads table and the status values of its rows.
 */
public class Downloads {
	public static final Uri CONTENT_URI = Uri.parse("content://sdk.download/downloads");
	public static final int STATUS_PENDING = 190;
	public static final int STATUS_RUNNING = 192;
	public static final int STATUS_SUCCESS = 200;
	public static final int STATUS_ERROR = 491;
}
