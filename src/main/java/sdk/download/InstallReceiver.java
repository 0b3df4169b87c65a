/*
 * Turns the file URI in its intent into a view intent typed as an Android package.
 */
package sdk.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/*
 * Opens the file of a tapped success notification for install.
 */
public class InstallReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// NEW_TASK is set because the receiver's context is not an activity.
		context.startActivity(new Intent(Intent.ACTION_VIEW)
				.setDataAndType(intent.getData(), "application/vnd.android.package-archive")
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
}
