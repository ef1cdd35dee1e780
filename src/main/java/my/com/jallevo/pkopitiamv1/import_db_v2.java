/*
 * Overwrites one of the app's database files with the file of the same name from a folder on
 * storage. import_file_name has no default, so set_path must be called before importDB. It
 * supplies both the folder and the file name, and that name selects both the source file and the
 * database file that gets overwritten. importDB copies the file byte for byte through file
 * channels and reports the outcome in a long toast with the source path.
 */
package my.com.jallevo.pkopitiamv1;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class import_db_v2 {
    String set_folder_path,import_file_name;
    Context this_context;

    public import_db_v2(Context this_context) {
        this.this_context = this_context;
        this.set_folder_path = "/storage/sdcard0";

    }

    /**
     * The same name is used on both sides. For example, folder "/mnt/usb" and name "pkopitiam_db"
     * copy /mnt/usb/pkopitiam_db over the app's pkopitiam_db.
     */
    public void set_path(String import_path, String fname) {
        this.set_folder_path = import_path;

        this.import_file_name = fname;
    }

    public void importDB() {

        File backupDB;

        File externalStorageDirectory = Environment.getExternalStorageDirectory();

        File dataDirectory = Environment.getDataDirectory();
        String currentDBPath = "/data/my.com.jallevo.pkopitiamv1/databases/"+import_file_name;
        String backupDBPath = this.set_folder_path + "/" + import_file_name;
        File currentDB = new File(dataDirectory, currentDBPath);
        backupDB = new File(backupDBPath);

        FileChannel src = null;
        FileChannel dst = null;
        try {
            src = new FileInputStream(backupDB).getChannel();
            // Opened only after the source opened, so a missing source leaves the destination
            // intact. FileOutputStream truncates the destination before transferFrom writes
            // src.size() bytes from position 0.
            dst = new FileOutputStream(this.this_context.getDatabasePath(import_file_name)).getChannel();
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();

            Toast toast = Toast.makeText(this.this_context, "Database Imported from " + backupDBPath, Toast.LENGTH_LONG);
            toast.show();

        } catch (IOException e) {
            // A missing source file raises FileNotFoundException, a subclass of IOException, so it
            // also takes this path.
            e.printStackTrace();
            Toast toast = Toast.makeText(this.this_context, "Fail Import from " + backupDBPath, Toast.LENGTH_LONG);
            toast.show();
        } finally {
            // Closes any channel still open after an exception; on success both are already
            // closed, and a repeated close has no effect.
            export_tran_db.closeQuietly(src);
            export_tran_db.closeQuietly(dst);
        }
    }
}
