/*
 * Callback through which the download rows reach the host app.
 */
package sdk.download;

import java.util.Collection;

public interface DownloadListener {
	/** The rows of all downloads, on the main thread. */
	void onItemsReady(Collection items);
}
