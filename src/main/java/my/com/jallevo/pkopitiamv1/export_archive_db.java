/*
 * Copies the archive database file byte for byte to up to two backup locations and reports each
 * outcome with a custom green or red toast. It first reads set_folder_path from the first row of
 * t_setting in the main database. It then copies to that path plus a subfolder named after the
 * current hour, so a backup made in the same hour on a later day overwrites the earlier one. On
 * API 19 and later, when a second external files directory exists, a second copy goes to the same
 * subfolder there. Each copy opens its own source channel, and export_tran_db.closeQuietly
 * releases the channels in each finally block.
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

public class export_archive_db {

    SQLiteDatabase posDB;
    /**
     * Used to open the database, resolve the database path and show toasts, so exportDB should run
     * on a thread with a Looper, normally the UI thread.
     */
    Context this_context;

    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;

    /**
     * Set on every call; it starts with a slash so it can be appended straight onto either base
     * path.
     */
    String BackupFolder ="";



    public export_archive_db(Context context)
    {
        this_context = context;
    }

    public void exportDB() {

        // Opened only to read the backup path setting and closed at the end of exportDB.
        posDB = this_context.openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        String set_folder_path="";
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ",null);
        if (cursor_setting!=null && cursor_setting.moveToFirst()) {
            // Only the first t_setting row is used; if the table is empty the path stays "", and
            // the backup path then begins at the filesystem root.
            set_folder_path = cursor_setting.getString(cursor_setting.getColumnIndex("set_folder_path"));   //name of Folder
        }
        cursor_setting.close();


        Calendar c = Calendar.getInstance();
        yr=c.get(c.YEAR);
        mon=c.get(c.MONTH);
        dy=c.get(c.DAY_OF_MONTH);
        hr=c.get(c.HOUR_OF_DAY);//get hour in 24h
        min=c.get(c.MINUTE);
        sec=c.get(c.SECOND);

        // Uses the 24-hour clock, zero-padded: 9 pm gives "Hour21" and 7 am gives "Hour07", giving
        // at most 24 rotating folders per base path.
        BackupFolder ="/PKopitiamBackUp/Hour"+String.format("%02d",(hr+0) );

        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();

        FileChannel source=null;
        FileChannel destination=null;
        String currentDBPath = "/data/my.com.jallevo.pkopitiamv1/databases/pkopitiam_archive_db";
        String backupDBPath = set_folder_path + BackupFolder +  "/pkopitiam_archive_db";
        String backupDBPath_folder= set_folder_path + BackupFolder;
        File currentDB = new File(data, currentDBPath);
        File backupDB = new File(backupDBPath);
        File backupDB_folder= new File(backupDBPath_folder);



        try {
            // Opening the source fails with FileNotFoundException when the archive file does not
            // exist, which leads to the red toast.
            source = new FileInputStream(this_context.getDatabasePath("pkopitiam_archive_db")).getChannel();  //Open Original DB
            // The result of mkdirs is not checked; if the folder cannot be made, opening the
            // output throws and the red toast is shown.
            backupDB_folder.mkdirs();                                            //if Folder not exist , Make directory
            destination = new FileOutputStream(backupDB).getChannel();                                          //Copy to destinations
            // Copies source.size() bytes starting at position 0; FileOutputStream truncates on
            // open, so a larger older backup leaves no leftover bytes.
            destination.transferFrom(source, 0, source.size());
            // Channels closed on success are closed again in finally, which has no effect on a
            // channel that is already closed.
            source.close();
            destination.close();

            LayoutInflater inflater = LayoutInflater.from(this_context);
            View layout_t = inflater.inflate(R.layout.toast_layout_green, null);
            TextView text = (TextView) layout_t.findViewById(R.id.texttoast);
            text.setText("Backup(User Defined) saved to "+ backupDBPath) ;
            Toast toast = Toast.makeText(this_context, "", Toast.LENGTH_LONG);
            toast.setView(layout_t);
            toast.show();

        } catch (IOException e) {
            e.printStackTrace();

            LayoutInflater inflater = LayoutInflater.from(this_context);
            View layout_t = inflater.inflate(R.layout.toast_layout_red, null);
            TextView text = (TextView) layout_t.findViewById(R.id.texttoast);
            text.setText("Fail(User Define) Backup to " +backupDBPath);
            Toast toast = Toast.makeText(this_context, "", Toast.LENGTH_LONG);
            toast.setView(layout_t);
            toast.show();
        } finally {
            export_tran_db.closeQuietly(source);
            export_tran_db.closeQuietly(destination);
        }//end of try-catch

        // Runs even when the first copy failed, reopening the source because the first channel is
        // already closed.
        try {
            source = new FileInputStream(this_context.getDatabasePath("pkopitiam_archive_db")).getChannel();  //open Original DB
            // getExternalFilesDirs exists only from API 19; older devices skip the second copy
            // with no toast, and the opened source is released in finally.
            if(Build.VERSION.SDK_INT>=19) {
                File[] extMounts = this_context.getExternalFilesDirs(null);             //get memory Path
                // Entry 0 is primary external storage; entry 1, when present, is a secondary
                // volume such as a removable SD card.
                if (extMounts.length >= 2) {
                    File sdRoot = extMounts[1];

                    File backupDB2_folder = new File(sdRoot.getAbsolutePath() + BackupFolder);
                    backupDB2_folder.mkdirs();
                    // The child's leading slash is absorbed when File joins it to the parent,
                    // giving the folder path followed by the archive file name.
                    File backupDB2 = new File(sdRoot.getAbsolutePath() + BackupFolder, "/pkopitiam_archive_db");     //Copy to SD card

                    destination = new FileOutputStream(backupDB2).getChannel();                                         //Create file .db
                    destination.transferFrom(source, 0, source.size());
                    source.close();
                    destination.close();

                    LayoutInflater inflater = LayoutInflater.from(this_context);
                    View layout_t = inflater.inflate(R.layout.toast_layout_green, null);
                    TextView text = (TextView) layout_t.findViewById(R.id.texttoast);
                    text.setText("Backup(Auto) saved to " + sdRoot.getAbsolutePath() + BackupFolder + "/pkopitiam_archive_db");
                    Toast toast = Toast.makeText(this_context, "", Toast.LENGTH_LONG);
                    toast.setView(layout_t);
                    toast.show();


                }//end of if (extMounts.length >= 2)
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();

            LayoutInflater inflater = LayoutInflater.from(this_context);
            View layout_t = inflater.inflate(R.layout.toast_layout_red, null);
            TextView text = (TextView) layout_t.findViewById(R.id.texttoast);
            text.setText("Fail Backup(Auto) to External SD Card");
            Toast toast = Toast.makeText(this_context, "", Toast.LENGTH_LONG);
            toast.setView(layout_t);
            toast.show();
        } finally {
            export_tran_db.closeQuietly(source);
            export_tran_db.closeQuietly(destination);
        }//end of  try-catch

        // Closes the settings handle opened at the top of exportDB.
        if (posDB.isOpen()) {
            posDB.close();
        }



    }//end of exportDB : Save to user defined folder and External SD Card

}
