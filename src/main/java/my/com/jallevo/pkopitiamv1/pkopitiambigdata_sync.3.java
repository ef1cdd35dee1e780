package my.com.jallevo.pkopitiamv1;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

/**
 * Runs one cloud sync and reports the result. With require_call_back true it reports through
 * pDialog and toasts; with it false it posts a system notification instead.
 */
public class pkopitiambigdata_sync {

    public interface JobDone {
        void call_back_sync_jobdone(String job_status);
    }

    Context this_context;
    Boolean require_call_back;
    ProgressDialog pDialog;

    /**
     * Both flags start false, so the task counts as failed and not logged in unless something sets
     * them before it finishes.
     */
    private class pCloudSync extends AsyncTask<String, Integer, Void> {
        boolean sync_complete;
        boolean login_status;
        String upload_status_message="";

        @Override
        protected Void doInBackground(String... args) {
            return null;
        }

        @Override
        protected void onCancelled() {
            // onCancelled runs instead of onPostExecute when the task is cancelled. It only shows
            // the login failure toast, and only in callback mode.
            if (login_status==false) {
                if (require_call_back) {
                    Toast toast = Toast.makeText(this_context, "Login Fail", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                }
            }
        }

        @Override
        protected void onPostExecute(Void temp) {
            Log.d("PSync","PostExecute");


            // In callback mode pDialog must be non-null here, or dismiss throws.
            if (require_call_back) {
                pDialog.dismiss();
            }

            if (sync_complete) {

                // An empty upload_status_message means the sync succeeded with nothing to report.
                // Any other text is shown to the user in place of the success toast.
                if (upload_status_message.equals("")) {
                    if (require_call_back) {
                        Toast toast = Toast.makeText(this_context, "Cloud Sync Completed", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                    }
                } else {
                    if (require_call_back) {
                        Toast toast = Toast.makeText(this_context, upload_status_message, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                    } else {
                        // No callback: report the upload status through a notification instead
                        Intent intent = new Intent(this_context, MainActivity.class);
                        intent.putExtra("menuFragment", "order_list");
                        // REORDER_TO_FRONT brings an existing MainActivity back to the front
                        // rather than stacking a new one. The "order_list" extra goes along with
                        // it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        // The request code is the current time cast to int. The cast keeps only
                        // the low 32 bits, so it may be negative. A fresh code each time keeps
                        // this PendingIntent from matching an earlier one.
                        PendingIntent pIntent = PendingIntent.getActivity(this_context, (int) System.currentTimeMillis(), intent, 0);
                        Bitmap bm = BitmapFactory.decodeResource(this_context.getResources(), R.drawable.pkopitiam_b);

                        Notification n;

                        // From Android O a notification must name a channel. Creating a channel
                        // that already exists with the same ID does not reset settings the user
                        // changed.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // This channel ID must match the one at 142 so both result
                            // notifications share a single channel.
                            String NOTIFICATION_CHANNEL_ID = "my.com.jallevo.pkopitiamv1.uploadernotification";
                            String channelName = "PKopitiam Uploader Notification";
                            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
                            chan.setLightColor(Color.BLUE);
                            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                            NotificationManager manager = (NotificationManager) this_context.getSystemService(Context.NOTIFICATION_SERVICE);
                            manager.createNotificationChannel(chan);

                            // The vibrate pattern is in milliseconds, starting with a delay: wait
                            // 1000, buzz 1000, pause 1000, buzz 1000, pause 1000. That gives two
                            // one-second buzzes over five seconds.
                            n = new NotificationCompat.Builder(this_context, NOTIFICATION_CHANNEL_ID)
                                    .setContentTitle("PKopitiam Uploader")
                                    .setContentText(upload_status_message)
                                    .setLargeIcon(bm)
                                    .setAutoCancel(true)
                                    .setSmallIcon(getNotificationIcon())
                                    .setContentIntent(pIntent)
                                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                    .build();

                            NotificationManager notificationManager = (NotificationManager) this_context.getSystemService(Context.NOTIFICATION_SERVICE);
                            // Notification ID 0 is used for every result, so each new notification
                            // replaces the previous one.
                            notificationManager.notify(0, n);

                        } else {
                            // Below O there are no channels, so the platform builder is used
                            // without a channel ID.
                            n = new Notification.Builder(this_context)
                                    .setContentTitle("PKopitiam Uploader")
                                    .setContentText(upload_status_message)
                                    .setLargeIcon(bm)
                                    .setAutoCancel(true)
                                    .setSmallIcon(getNotificationIcon())
                                    .setContentIntent(pIntent)
                                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                    .build();

                            NotificationManager notificationManager = (NotificationManager) this_context.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.notify(0, n);

                        }
                    }
                }
            } else {
                if (require_call_back) {
                    Toast toast = Toast.makeText(this_context, "Sync Incomplete", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                } else {
                    // In background mode an incomplete sync is only announced when login failed.
                    // Otherwise it ends silently.
                    if (!login_status) {
                        Intent intent = new Intent(this_context, MainActivity.class);
                        intent.putExtra("menuFragment", "order_list");
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        PendingIntent pIntent = PendingIntent.getActivity(this_context, (int) System.currentTimeMillis(), intent, 0);
                        Bitmap bm = BitmapFactory.decodeResource(this_context.getResources(), R.drawable.pkopitiam_b);

                        Notification n;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            String NOTIFICATION_CHANNEL_ID = "my.com.jallevo.pkopitiamv1.uploadernotification";
                            String channelName = "PKopitiam Uploader Notification";
                            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
                            chan.setLightColor(Color.BLUE);
                            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                            NotificationManager manager = (NotificationManager) this_context.getSystemService(Context.NOTIFICATION_SERVICE);
                            manager.createNotificationChannel(chan);

                            n = new NotificationCompat.Builder(this_context, NOTIFICATION_CHANNEL_ID)
                                    .setContentTitle("PKopitiam Uploader")
                                    .setContentText("Sync Incomplete")
                                    .setLargeIcon(bm)
                                    .setAutoCancel(true)
                                    .setSmallIcon(getNotificationIcon())
                                    .setContentIntent(pIntent)
                                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                    .build();

                            NotificationManager notificationManager = (NotificationManager) this_context.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.notify(0, n);

                        } else {
                            n = new Notification.Builder(this_context)
                                    .setContentTitle("PKopitiam Uploader")
                                    .setContentText("Sync Incomplete")
                                    .setLargeIcon(bm)
                                    .setAutoCancel(true)
                                    .setSmallIcon(getNotificationIcon())
                                    .setContentIntent(pIntent)
                                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                    .build();

                            NotificationManager notificationManager = (NotificationManager) this_context.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.notify(0, n);

                        }
                    }
                }
            }
        }
    }

}
