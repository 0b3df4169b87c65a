/*
 * Holds the shared path of the icon cache on external storage.
 */
package sdk.base.api.app.config;

import android.os.Environment;

public class SdkConfig {
	/** Folder of the cached icons. */
	public static String imageCacheDir = Environment.getExternalStorageDirectory() + "/sdk/cache";
}
