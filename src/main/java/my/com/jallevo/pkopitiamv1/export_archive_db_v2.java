/*
 * Backs up any named database file by copying it to a fixed archive subfolder under the
 * user-configured path from t_setting, and on API 19 and later also to the same subfolder on a
 * second external files directory when one exists. Every file lands in the same folder, so backing
 * up a name again overwrites that name's earlier copy. Unlike the hourly backup, successful copies
 * show no toast and only failures are reported. Each copy opens its own source channel, and
 * export_tran_db.closeQuietly releases the channels in each finally block.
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

public class export_archive_db_v2 {

    SQLiteDatabase posDB;
    Context this_context;

    private int yr;
    private int mon;
    private int dy;
    private int hr;
    private int min;
    private int sec;

    String BackupFolder ="";
    /**
     * Holds the caller's file name for the current exportDB call; the same name is used for both
     * the source file and the backup file.
     */
    String db_file_name="";

    public export_archive_db_v2(Context context)
    {
        this_context = context;
    }

    /**
     * The name must refer to an existing file in the app's database directory; otherwise both
     * copies fail to open the source and two red toasts show, whatever the API level.
     */
    public void exportDB(String file_name) {

        db_file_name=file_name;

        posDB = this_context.openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        String set_folder_path="";
        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ",null);
        if (cursor_setting!=null && cursor_setting.moveToFirst()) {
            // Only the first t_setting row is read; an empty table leaves the path "", placing the
            // backup under the filesystem root.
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

        // Fixed folder, so archived files are distinguished only by their file names.
        BackupFolder ="/PKopitiamBackUp/Archived_DBs";

        File sd = Environment.getExternalStorageDirectory();
        File data = Environment.getDataDirectory();

        FileChannel source=null;
        FileChannel destination=null;
        String currentDBPath = "/data/my.com.jallevo.pkopitiamv1/databases/"+db_file_name;
        String backupDBPath = set_folder_path + BackupFolder + "/"+db_file_name;
        String backupDBPath_folder= set_folder_path + BackupFolder;
        File currentDB = new File(data, currentDBPath);
        File backupDB = new File(backupDBPath);
        File backupDB_folder= new File(backupDBPath_folder);



        try {
            source = new FileInputStream(this_context.getDatabasePath(db_file_name)).getChannel();  //Open Original DB
            // mkdirs is not checked; a folder that cannot be made shows up as the output open
            // failing and the red toast.
            backupDB_folder.mkdirs();                                            //if Folder not exist , Make directory
            destination = new FileOutputStream(backupDB).getChannel();                                          //Copy to destinations
            // Raw byte copy from position 0 for source.size() bytes into a freshly truncated
            // output file.
            destination.transferFrom(source, 0, source.size());
            source.close();
            destination.close();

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

        try {
            // Reopened for the second copy because the first channel is closed, and also runs
            // after a failed first copy.
            source = new FileInputStream(this_context.getDatabasePath(db_file_name)).getChannel();  //open Original DB
            if(Build.VERSION.SDK_INT>=19) {
                File[] extMounts = this_context.getExternalFilesDirs(null);             //get memory Path
                // Entry 1, when present, is a secondary volume such as a removable SD card; entry
                // 0 is primary storage.
                if (extMounts.length >= 2) {
                    File sdRoot = extMounts[1];

                    File backupDB2_folder = new File(sdRoot.getAbsolutePath() + BackupFolder);
                    backupDB2_folder.mkdirs();
                    // The joined path is the archive folder followed by the same file name used
                    // for the first copy.
                    File backupDB2 = new File(sdRoot.getAbsolutePath() + BackupFolder, "/"+db_file_name);     //Copy to SD card

                    destination = new FileOutputStream(backupDB2).getChannel();                                         //Create file .db
                    destination.transferFrom(source, 0, source.size());
                    source.close();
                    destination.close();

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
