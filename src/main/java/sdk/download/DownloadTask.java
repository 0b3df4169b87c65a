/*
 * Carries a download's id, title and byte counts into the notification builders.
 */
package sdk.download;

/*
 * One download as its notifications show it.
 */
public class DownloadTask {
	public int id;
	public String title;
	public String icon;
	public int totalBytes;
	public int currentBytes;
	/** Alerts once, on the first progress notification. */
	public boolean needAlert = true;
}
