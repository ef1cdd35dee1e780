/*
 * Holds the action string for download-complete broadcasts; onReceive is empty, so receiving one
 * does nothing in this class.
 */
package my.com.jallevo.pkopitiamv1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DownloadCompleteReceiver extends BroadcastReceiver {

    public static String ACTION_DOWNLOAD_COMPLETE = "my.com.jallevo.pkopitiamv1.DOWNLOAD_COMPLETE";

    public DownloadCompleteReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
