/*
 * Copies the app's transaction database file into a backup folder named for the current hour,
 * first under a folder path read from the settings table and then under the app's directory on a
 * second storage volume. exportDB reads set_folder_path from t_setting in pkopitiam_db and builds
 * the hour folder name that both copies share. It then runs the two copies in turn, and each
 * reports by a green or red custom toast. Each copy opens its own channels, which closeQuietly
 * releases in a finally block whether or not the copy failed. Because the folder name holds only
 * the hour, each root keeps at most 24 backups, and a later backup in the same hour replaces the
 * earlier one.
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

public class export_tran_db {
    SQLiteDatabase posDB;
    private int yr,mon,dy,hr,min,sec;
    /**
     * Relative folder shared by both copies and rebuilt on each exportDB call, for example
     * "/PKopitiamBackUp/Hour09".
     */
    String BackupFolder = "";


    Context this_context;

    public export_tran_db(Context context) {
        this_context = context;
    }



    public void exportDB() {


       //======Get setting========
        posDB = this_context.openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        String set_folder_path = "";

        Cursor c_setting = posDB.rawQuery("select * from t_setting ", null);

        // Only the first row of t_setting is read; with no rows set_folder_path stays empty and
        // the user-defined path starts at the filesystem root, e.g.
        // "/PKopitiamBackUp/Hour09/pkopitiam_transaction_db".
        if (c_setting != null && c_setting.moveToFirst() == true) {
            set_folder_path = c_setting.getString(c_setting.getColumnIndex("set_folder_path"));
        }

        c_setting.close();
        // ----Get Real time---
        Calendar c = Calendar.getInstance();

        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        dy = c.get(Calendar.DATE);
        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);
        // HOUR_OF_DAY runs from 0 to 23 and %02d pads it to two digits, so 7 p.m. gives "Hour19"
        // and 7 a.m. gives "Hour07".
        BackupFolder = "/PKopitiamBackUp/Hour" + String.format("%02d", hr + 0);


        //---Start backup the db---------

        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();
        FileChannel source = null;
        FileChannel destination = null;
        String currentDBPath = "/data/my.com.jallevo.pkopitiamv1/databases/pkopitiam_transaction_db";
        // Example: set_folder_path "/sdcard/Backup" at 14:05 gives
        // "/sdcard/Backup/PKopitiamBackUp/Hour14/pkopitiam_transaction_db".
        String backupDBPath = set_folder_path + BackupFolder + "/pkopitiam_transaction_db";
        String backupDBPath_folder = set_folder_path + BackupFolder;

        File currentDB = new File(data, currentDBPath);
        File backupDB = new File(backupDBPath);
        File backupDB_folder = new File(backupDBPath_folder);


        try {
            source = new FileInputStream(this_context.getDatabasePath("pkopitiam_transaction_db")).getChannel();

            // The folder must exist before FileOutputStream can create the file inside it; mkdirs
            // also creates any missing parents.
            backupDB_folder.mkdirs();

            // FileOutputStream truncates an existing file, so a backup from earlier in the same
            // hour is overwritten, not appended to.
            destination = new FileOutputStream(backupDB).getChannel();

            // Copies the whole file in one call, from position 0 up to the source's current size.
            destination.transferFrom(source, 0, source.size());

            source.close();
            destination.close();

            LayoutInflater inflater = LayoutInflater.from(this_context);
            View layouttoast = inflater.inflate(R.layout.toast_layout_green, null);
            TextView textView = (TextView) layouttoast.findViewById(R.id.texttoast);

            textView.setText("Backup(User Defined) saved to " + backupDBPath);

            Toast toast = Toast.makeText(this_context, "", Toast.LENGTH_LONG);
            toast.setView(layouttoast);
            toast.show();

        } catch (IOException e) {
            e.printStackTrace();
            LayoutInflater inflater = LayoutInflater.from(this_context);

            View layouttoast = inflater.inflate(R.layout.toast_layout_red, null);
            TextView textView = (TextView) layouttoast.findViewById(R.id.texttoast);

            textView.setText("Fail(User Define) Backup to " + backupDBPath);

            Toast toast = Toast.makeText(this_context, "", Toast.LENGTH_LONG);
            toast.setView(layouttoast);
            toast.show();
        } finally {
            // Closing an already closed channel has no effect, so these calls do nothing after the
            // closes in the try block and still release the channels when the copy throws part
            // way.
            closeQuietly(source);
            closeQuietly(destination);
        }


        //---To External sd card---
        try {

            // The second copy reopens the source because the first channel is closed; it is opened
            // before the version check, so below API 19 only the finally block releases it.
            source = new FileInputStream(this_context.getDatabasePath("pkopitiam_transaction_db")).getChannel();
            if (Build.VERSION.SDK_INT >= 19) {
                File[] dirs = this_context.getExternalFilesDirs(null);
                // The first entry is the primary external storage; a second entry exists only when
                // another volume, such as a removable card, is present, and otherwise no copy and
                // no message are made.
                if (dirs.length >= 2) {

                    // Do stuff with the second path.
                    File sdPath = dirs[1];

                    File backupDB2_folder = new File(sdPath.getAbsolutePath() + BackupFolder);
                    backupDB2_folder.mkdirs();

                    File backupDB2 = new File(sdPath.getAbsolutePath() + BackupFolder, "/pkopitiam_transaction_db");

                    destination = new FileOutputStream(backupDB2).getChannel();

                    destination.transferFrom(source, 0, source.size());

                    source.close();
                    destination.close();

                    LayoutInflater inflater = LayoutInflater.from(this_context);
                    View layouttoast = inflater.inflate(R.layout.toast_layout_green, null);
                    TextView textView = (TextView) layouttoast.findViewById(R.id.texttoast);

                    textView.setText("Backup(Auto) saved to " + sdPath.getAbsolutePath() + BackupFolder + "/pkopitiam_transaction_db");

                    Toast toast = Toast.makeText(this_context, "", Toast.LENGTH_LONG);
                    toast.setView(layouttoast);
                    toast.show();
                }
            }


        } catch (NullPointerException e) {
            // An entry from getExternalFilesDirs is null when its volume is unavailable, which
            // makes getAbsolutePath throw; that case is only logged, with no toast.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            LayoutInflater inflater = LayoutInflater.from(this_context);

            View layouttoast = inflater.inflate(R.layout.toast_layout_red, null);
            TextView textView = (TextView) layouttoast.findViewById(R.id.texttoast);

            textView.setText("Fail Backup(Auto) to External SD Card");

            Toast toast = Toast.makeText(this_context, "", Toast.LENGTH_LONG);
            toast.setView(layouttoast);
            toast.show();

        } finally {
            closeQuietly(source);
            closeQuietly(destination);
        }


        // posDB is needed only for the settings read at the start, and it is closed once both
        // copies are done.
        if (posDB.isOpen()) {
            posDB.close();
        }


    }

    // Closes a channel that may be null; a failure to close is only logged. The other copies
    // of a database file use it too.
    static void closeQuietly(FileChannel channel) {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
