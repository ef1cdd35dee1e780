/*
 * Shows the device's Android ID on the about screen. onCreateView opens the main and transaction
 * databases and fills textView_device_id, and onDestroyView closes both, so the database handles
 * live only as long as the view.
 */
package my.com.jallevo.pkopitiamv1;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class f_about extends Fragment {

    private static String FILE = Environment.getExternalStorageDirectory()+"/HelloWorld.pdf";

    public static Fragment newInstance(Context context) {
        return new f_about();
    }

    private int yr, mon, dy, hr, min, sec;
    private int yr2, mon2, dy2;
    SQLiteDatabase posDB,tranDB;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);
        View view = inflater.inflate(R.layout.f_about, null);

        // ANDROID_ID is a per-device value from secure settings; it is shown as read, and
        // getString gives null when the setting is absent.
        String android_id = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        TextView textview_device_id = (TextView)view.findViewById(R.id.textView_device_id);
        textview_device_id.setText(android_id);




        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (posDB != null) posDB.close();
        if (tranDB != null) tranDB.close();
    }


}
