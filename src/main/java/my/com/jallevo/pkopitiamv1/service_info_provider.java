/*
 * A started, non-bound service that keeps the app's server components running in the foreground.
 * onStartCommand reads set_use_big_data_server from t_setting, posts an ongoing notification with
 * a restart action, and then creates server_info_provider and server_info_receiver, plus
 * background_uploader when the setting is "YES". onDestroy shuts down the same set, using the
 * stored flag to decide whether an uploader exists, and closes the database opened at start.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

public class service_info_provider extends Service {

    /**
     * Created in onStartCommand and released in onDestroy.
     */
    server_info_provider myserver_info_provider;
    server_info_receiver myserver_info_receiver;
    background_uploader mybackground_uploader;

    /**
     * Stays open for the service's lifetime and is closed in onDestroy.
     */
    SQLiteDatabase posDB;
    /**
     * Defaults to "" so that, with no settings row, the uploader is neither started nor stopped.
     * Only the exact string "YES" enables it.
     */
    String set_use_big_data_server = "";

    @Override
    public IBinder onBind(Intent arg0) {
        // Returning null means clients cannot bind, so the service only runs through start
        // requests.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Toast.makeText(this, "PKopitiam Server On", Toast.LENGTH_LONG).show();
        posDB = openOrCreateDatabase("pkopitiam_db", MODE_PRIVATE, null);
        // Only the first row of t_setting is read.
        Cursor rs = posDB.rawQuery("select * from t_setting ", null);
        if (rs != null && rs.moveToFirst()) {
            set_use_big_data_server = rs.getString(rs.getColumnIndex("set_use_big_data_server"));
        }
        rs.close();

        Intent intent_notification = new Intent(this, MainActivity.class);
        Intent just_restart_intent = new Intent("RESTART_SERVER");
        // The notification action fires a broadcast with the action "RESTART_SERVER". Request code
        // 303 identifies this PendingIntent.
        PendingIntent restart_pendingintent = PendingIntent.getBroadcast(this, 303, just_restart_intent, 0);

        // On Android 8 and later, notifications need a channel, so one is created and passed to
        // the compat builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String NOTIFICATION_CHANNEL_ID = "my.com.jallevo.pkopitiamv1";
            String channelName = "PKopitiam Background Service";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Creating a channel whose id already exists does not add a second channel, so
            // repeated starts reuse it.
            manager.createNotificationChannel(chan);

            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.pkopitiam_b);
            Uri uri_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            Notification notification =
                    new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setLargeIcon(bm)
                            .setOngoing(true)
                            .setSound(uri_sound)
                            .setSmallIcon(getNotificationIcon())
                            .setContentTitle("PKopitiam Server")
                            .setContentText("Server is running")
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setCategory(Notification.CATEGORY_SERVICE)
                            .addAction(R.drawable.syn_22313f_small,"Restart PKopitiam Server",restart_pendingintent)
                            .build();
            // Both branches use id 1337, so a repeated start replaces the foreground notification
            // instead of adding another.
            startForeground(1337, notification);
        } else {
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.pkopitiam_b);
            Uri uri_sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Before Android 8 there are no channels, so the platform builder is used without one.
            Notification notification = new Notification.Builder(this)
                    .setLargeIcon(bm)
                    .setSound(uri_sound)
                    .setSmallIcon(getNotificationIcon())
                    .setContentTitle("PKopitiam Server")
                    .setContentText("Server is running")
                    .addAction(R.drawable.syn_22313f_small,"Restart PKopitiam Server",restart_pendingintent)
                    .build();
            startForeground(1337, notification);
        }

        // Each start request builds new instances and replaces the references held in these
        // fields.
        myserver_info_provider = new server_info_provider(this);
        myserver_info_receiver = new server_info_receiver(this);
        if(set_use_big_data_server.equals("YES")) {mybackground_uploader = new background_uploader(this);mybackground_uploader.startUploader();}

        // START_STICKY asks the system to recreate the service after it is killed for memory.
        return START_STICKY;
    }

    private int getNotificationIcon() {
        // From Lollipop on, the white icon is used for the small status-bar icon; earlier versions
        // get the full-color image.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.pkopitiam_white : R.drawable.pkopitiam_b;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        myserver_info_provider.onDestroy();
        myserver_info_receiver.onDestroy();
        // Reuses the flag read at start, so onDestroy calls the uploader only when onStartCommand
        // created one.
        if(set_use_big_data_server.equals("YES")) {mybackground_uploader.onDestroy();}
        posDB.close();
        Toast.makeText(this, "PKopitiam Server Off", Toast.LENGTH_LONG).show();
    }
}
