/*
 * Overwrites the app's pkopitiam_transaction_db database file with the file of the same name from
 * a folder on storage. The folder defaults to /storage/sdcard0, and set_path must run before
 * importDB to read from anywhere else. importDB copies the whole file through file channels and
 * shows a long toast with the source path on success or failure.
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

public class import_transaction_db {
    String set_folder_path;
    Context this_context;

    public import_transaction_db(Context this_context) {
        this.this_context = this_context;
        this.set_folder_path = "/storage/sdcard0";
    }

    public void set_path(String import_path) {
        this.set_folder_path = import_path;
    }

    public void importDB() {
        File backupDB;

        File externalStorageDirectory = Environment.getExternalStorageDirectory();

        File dataDirectory = Environment.getDataDirectory();
        String currentDBPath = "/data/my.com.jallevo.pkopitiamv1/databases/pkopitiam_transaction_db";
        String backupDBPath = this.set_folder_path + "/pkopitiam_transaction_db";
        File currentDB = new File(dataDirectory, currentDBPath);
        backupDB = new File(backupDBPath);

        FileChannel src = null;
        FileChannel dst = null;
        try {
            src = new FileInputStream(backupDB).getChannel();
            // The source opens before the destination, so a missing backup never truncates the
            // live file. transferFrom then copies src.size() bytes starting at position 0.
            dst = new FileOutputStream(this.this_context.getDatabasePath("pkopitiam_transaction_db")).getChannel();
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();

            Toast toast = Toast.makeText(this.this_context, "Database Imported from " + backupDBPath, Toast.LENGTH_LONG);
            toast.show();

        } catch (IOException e) {
            // FileNotFoundException for an absent backup is an IOException and is reported here.
            e.printStackTrace();
            Toast toast = Toast.makeText(this.this_context, "Fail Import from " + backupDBPath, Toast.LENGTH_LONG);
            toast.show();
        } finally {
            // Closes any channel an exception left open. Closing a channel that was already closed
            // does nothing.
            export_tran_db.closeQuietly(src);
            export_tran_db.closeQuietly(dst);
        }
    }
}
