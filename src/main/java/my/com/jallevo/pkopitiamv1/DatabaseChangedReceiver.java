/*
 * Holds the action string for database-change broadcasts; onReceive is empty, so receiving one
 * does nothing in this class.
 */
package my.com.jallevo.pkopitiamv1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DatabaseChangedReceiver extends BroadcastReceiver {

    public static String ACTION_DATABASE_CHANGED = "my.com.jallevo.pkopitiamv1.DATABASE_CHANGED";

    public DatabaseChangedReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
