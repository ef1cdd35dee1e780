/*
 * Backs up the pkopitiam_db database by copying its file bytes into an hour-named folder under the
 * configured path. On API 19 and later, it also copies into the same hour folder on a second
 * external files directory when one exists. exportDB opens posDB only to read the folder path from
 * t_setting and closes it at the end. Each copy reports its own green or red toast, and a failure
 * of the first copy does not stop the second.
 */
package my.com.jallevo.pkopitiamv1;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Calendar;

public class export_db {

    Context this_context;
    SQLiteDatabase posDB;

    public export_db(Context c) {
        this_context = c;
    }

    /**
     * The relative folder /PKopitiamBackUp/HourNN is shared by both copies and reset on each
     * exportDB call.
     */
    String BackupFolder = "";
    /**
     * These time fields are filled from the current time in exportDB, and hr names the backup
     * folder.
     */
    private int yr, mon, dy, hr, min,sec;

    public void exportDB() {

        // The database is opened only to read t_setting; the backup itself copies the file
        // directly.
        posDB = this_context.openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);

        // Only the first t_setting row is read; with no row the folder stays empty and the backup
        // path starts at /PKopitiamBackUp.
        Cursor cursor_setting = posDB.rawQuery(
                "select * from t_setting ", null);
        String set_folder_path = "";
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            set_folder_path = cursor_setting.getString(cursor_setting
                    .getColumnIndex("set_folder_path"));
        }
        cursor_setting.close();


        // HOUR_OF_DAY runs from 0 to 23 and is zero-padded, so a backup at 9 in the morning goes
        // to Hour09 and replaces that hour's copy from an earlier day, leaving at most 24 slots
        // per location.
        final Calendar c = Calendar.getInstance();
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        dy = c.get(Calendar.DAY_OF_MONTH);
        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);

        //current time
        BackupFolder = "/PKopitiamBackUp/Hour" + String.format("%02d", (hr + 0));

        File backupDB, backupDB_folder;

        Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();

        String currentDBPath = "/data/my.com.jallevo.pkopitiamv1/databases/pkopitiam_db";
        // Example: folder <folder> at hour 9 gives <folder>/PKopitiamBackUp/Hour09/pkopitiam_db.
        String backupDBPath = set_folder_path+BackupFolder+"/pkopitiam_db";
        String backupDBPath_folder = set_folder_path+BackupFolder;


        new File(data, currentDBPath);
        backupDB = new File(backupDBPath);
        backupDB_folder = new File(backupDBPath_folder);

        try {
            // The source is the database file located by getDatabasePath, read while posDB is
            // still open.
            FileChannel source = new FileInputStream(this_context.getDatabasePath("pkopitiam_db")).getChannel();
            try {
                // The folders are created before FileOutputStream opens the file, which would
                // otherwise fail with FileNotFoundException when the parent folder is missing.
                backupDB_folder.mkdirs();
                FileChannel destination = new FileOutputStream(backupDB).getChannel();
                try {
                    // A single transferFrom starting at position 0 for the source's size;
                    // FileOutputStream has already truncated any earlier backup, and the nested
                    // finally blocks close both channels even when the copy fails.
                    destination.transferFrom(source, 0, source.size());
                } finally {
                    destination.close();
                }
            } finally {
                source.close();
            }

            // Inflate the Layout
            LayoutInflater layoutInflater
                    = LayoutInflater.from(this_context);

            // A custom green layout replaces the default toast view, so the text is set on its
            // TextView and makeText gets an empty string.
            View layout = layoutInflater.inflate(R.layout.toast_layout_green, null);
            TextView text = (TextView) layout.findViewById(R.id.texttoast);
            text.setText("Backup(User Defined) saved to " + backupDBPath);

            Toast toast = Toast.makeText(this_context, "", Toast.LENGTH_LONG);
            toast.setView(layout); // Set the custom layout as this Toasts view
            toast.show();

        } catch (IOException e) {

            // This also catches FileNotFoundException when the source is missing or the backup
            // folder could not be created.
            e.printStackTrace();

            // Inflate the Layout
            LayoutInflater layoutInflater
                    = LayoutInflater.from(this_context);
            View layout = layoutInflater.inflate(R.layout.toast_layout_red, null);
            TextView text = (TextView) layout.findViewById(R.id.texttoast);
            text.setText("Fail(User Define) Backup to " + backupDBPath);
            Toast toast = Toast.makeText(this_context, "", Toast.LENGTH_LONG);
            toast.setView(layout); // Set the custom layout as this Toasts view
            toast.show();

        }


        //save db to external sdcard
        try {

            // getExternalFilesDirs exists from API 19; index 0 is primary storage and later
            // entries are secondary storage such as a removable card.
            if (Build.VERSION.SDK_INT >= 19) {
                File[] extMounts = this_context.getExternalFilesDirs(null);
                if (extMounts.length < 2) {
                    // There aren't two external directories, so we have no SD card.
                } else {
                    // The entry can be null when that storage is unavailable; getAbsolutePath then
                    // throws NullPointerException, which the catch below handles without a toast.
                    File sdRoot = extMounts[1];
                    backupDB_folder = new File(sdRoot.getAbsolutePath() + BackupFolder);
                    backupDB_folder.mkdirs();

                    // A child with a leading slash still resolves under the parent, so this is the
                    // same pkopitiam_db inside the hour folder.
                    File backupDB2 = new File(sdRoot.getAbsolutePath() + BackupFolder, "/pkopitiam_db");
                    FileChannel source = new FileInputStream(this_context.getDatabasePath("pkopitiam_db")).getChannel();
                    try {
                        FileChannel destination = new FileOutputStream(backupDB2).getChannel();
                        try {
                            destination.transferFrom(source, 0, source.size());
                        } finally {
                            destination.close();
                        }
                    } finally {
                        source.close();
                    }

                    // Inflate the Layout
                    LayoutInflater layoutInflater
                            = LayoutInflater.from(this_context);

                    View layout = layoutInflater.inflate(R.layout.toast_layout_green, null);
                    TextView text = (TextView) layout.findViewById(R.id.texttoast);
                    text.setText("Backup(Auto) saved to " + sdRoot.getAbsolutePath() + BackupFolder + "/pkopitiam_db" );

                    Toast toast = Toast.makeText(this_context, "", Toast.LENGTH_LONG);
                    toast.setView(layout); // Set the custom layout as this Toasts view
                    toast.show();
                }
            }
        } catch (NullPointerException e) {
            // A null entry or other NullPointerException is only logged, with no toast.
            e.printStackTrace();
        } catch (IOException e) {

            e.printStackTrace();

            View layout = LayoutInflater.from(this_context).inflate(R.layout.toast_layout_red, null);
            TextView text = (TextView) layout.findViewById(R.id.texttoast);
            text.setText("Fail Backup(Auto) to External SD Card");

            Toast toast = Toast.makeText(this_context, "", Toast.LENGTH_LONG);
            toast.setView(layout); // Set the custom layout as this Toasts view
            toast.show();
        }


        // posDB is closed whether or not either copy succeeded, since both try blocks handle their
        // own failures.
        if (posDB.isOpen()) {
            posDB.close();
        }
    }
}
