package my.com.jallevo.pkopitiamv1;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Sends the pending sales to the big data server now and then while service_info_provider runs
 * with set_use_big_data_server YES: pkopitiambigdata_sync_v2's sales upload with no Activity, so
 * no dialog shows and the result comes as a notification. The first run is at once, then one
 * every upload_interval until onDestroy.
 */
public class background_uploader {

    final static long upload_interval = 5 * 60 * 1000;
    pkopitiambigdata_sync_v2 mypkopitiambigdata_sync;
    Handler handler = new Handler(Looper.getMainLooper());

    Runnable upload_now = new Runnable() {
        @Override
        public void run() {
            mypkopitiambigdata_sync.sync_now(false, false, true);
            handler.postDelayed(this, upload_interval);
        }
    };

    public background_uploader(Context context) {
        mypkopitiambigdata_sync = new pkopitiambigdata_sync_v2(context, null);
    }

    public void startUploader() {
        handler.post(upload_now);
    }

    public void onDestroy() {
        handler.removeCallbacks(upload_now);
    }
}
