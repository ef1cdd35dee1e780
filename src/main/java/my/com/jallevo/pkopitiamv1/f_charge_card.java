/*
 * Shows a YES/NO setting from the t_setting table on a switch, and writes it back each time the
 * switch is tapped. It also sends card requests as broadcasts with action
 * "my.com.jallevo.receiver" and listens for replies on "service.to.activity.transfer", which it
 * shows as toasts. Both databases and the receiver registration are set up in onCreateView. They
 * are released in onDestroyView and again in onDestroy, so onCreateView must have run before
 * either teardown method.
 */
package my.com.jallevo.pkopitiamv1;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.Toast;

public class f_charge_card extends Fragment {
    /**
     * Defaults to "NO" so the switch starts off when t_setting has no rows and the query leaves
     * this value unchanged.
     */
    String set_use_charge_card_feature = "NO";
    private int yr, mon,dy,hr,min,sec;
    private int yr2, mon2,dy2;
    private static String FILE = Environment.getExternalStorageDirectory() + "/HelloWorld.pdf";
    Switch switch_set_use_charge_card_feature;
    SQLiteDatabase posDB,tranDB;
    IntentFilter filter;
    BroadcastReceiver updateUIReceiver;
    Button button_get_balance,button_deduct_balance;


    /**
     * The context argument is ignored; each call returns a new fragment with no arguments.
     */
    public static Fragment newInstance(Context context) {
        return new f_charge_card();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);

        tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);

        View view = inflater.inflate(R.layout.f_charge_card, null);

        // Only the first row's flag is read. The updates in the switch listener have no WHERE
        // clause and set every row, so whichever row comes first matches the last toggle.
        Cursor c = posDB.rawQuery("select * from t_setting " , null);
        if ((c != null) && (c.moveToFirst())) {
            set_use_charge_card_feature = c.getString(c.getColumnIndex("set_use_charge_card_feature"));
        }
        c.close();


        switch_set_use_charge_card_feature = (Switch) view.findViewById(R.id.switch_set_use_charge_card_feature);

        // Any stored value other than exactly "YES" leaves the switch off.
        if(set_use_charge_card_feature.equals("YES"))
        {
            switch_set_use_charge_card_feature.setChecked(true);
        }else
        {
            switch_set_use_charge_card_feature.setChecked(false);
        }

        // The state is set above before this listener is attached, so loading the stored value
        // does not write it back. By the time onClick runs, isChecked already holds the new
        // position.
        switch_set_use_charge_card_feature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // is the toggle on?
                boolean on = ((Switch) v).isChecked();

                Toast toast;
                if (on) {
                    posDB.execSQL("update  t_setting set set_use_charge_card_feature = 'YES'    ;");
                    toast = Toast.makeText(getActivity(),"Charge Card Feature turned ON",Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                } else {
                    posDB.execSQL("update  t_setting set set_use_charge_card_feature = 'NO'    ;");
                    toast = Toast.makeText(getActivity(),"Charge Card Feature turned OFF",Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                }
            }
        });


        button_get_balance = (Button) view.findViewById(R.id.btn_get_balance);
        button_deduct_balance = (Button) view.findViewById(R.id.btn_deduct_balance);

        button_get_balance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Balance query: a fixed "1" is put under the extra key "ammount", and the
                // receiving side must read that exact spelling.
                Intent iBadge = new Intent();
                iBadge.setAction("my.com.jallevo.receiver");
                iBadge.putExtra("type","card");
                iBadge.putExtra("method","auth");
                iBadge.putExtra("ammount","1");
                getContext().sendBroadcast(iBadge);
            }
        });

        button_deduct_balance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends a fixed debit of 0.99, passed as a string under the key "amount".
                String amt = "0.99";
                Intent iBadge = new Intent();
                iBadge.setAction("my.com.jallevo.receiver");
                iBadge.putExtra("type","card");
                iBadge.putExtra("method","debit");
                iBadge.putExtra("amount",amt);
                getContext().sendBroadcast(iBadge);
            }
        });

        // The deduct button keeps its listener but is hidden, so only the balance query can be
        // reached from the screen.
        button_deduct_balance.setVisibility(View.GONE);

        filter = new IntentFilter();
        filter.addAction("service.to.activity.transfer");

        // Replies are routed on the "method" extra. "auth" shows either the balance or an
        // empty-balance notice. "deduct" shows the balance only when it is non-empty. Any other
        // method shows only the status toast.
        updateUIReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent != null) {

                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        // The status toast is shown for every reply before the method check, so a
                        // handled reply produces two toasts in a row.
                        Toast.makeText(context,extras.getString("status"),Toast.LENGTH_SHORT).show();
                        String strUID = extras.getString("uid");

                        Log.d("Test","Uid "+strUID);

                        if(extras.getString("method").equals("auth"))
                        {
                            String balance = extras.getString("balance");

                            Log.d("Test","Balance "+balance);

                            if(!balance.equals("")) {

                                Toast toast = Toast.makeText(getActivity(),"Current Balance: " + balance, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 10);
                                toast.show();
                            }else
                            {
                                Toast toast = Toast.makeText(getActivity(),"Balance is empty: " + balance, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 10);
                                toast.show();
                            }
                        }else if(extras.getString("method").equals("deduct"))
                        {
                            Log.d("Test","Start");

                            String balance = extras.getString("balance");

                            Log.d("Test","Balance "+balance);

                            if(!balance.equals("")) {

                                Toast toast = Toast.makeText(getActivity(),"Current Balance: " + balance, Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 10);
                                toast.show();


                            }
                        }
                    }

                }

            }
        };

        // The receiver is registered anew on each view creation and is paired with the unregister
        // call in onDestroyView.
        view.getContext().registerReceiver(updateUIReceiver, filter);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The isOpen checks let onDestroy repeat this teardown after onDestroyView without closing
        // a database that is already closed.
        if(posDB.isOpen())posDB.close();
        if(tranDB.isOpen())tranDB.close();
        try{
            getContext().unregisterReceiver(updateUIReceiver);
        }catch (Exception e)
        {

        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(posDB.isOpen())posDB.close();
        if(tranDB.isOpen())tranDB.close();
        try{
            // After onDestroyView has already unregistered the receiver, this second call throws,
            // and the empty catch absorbs the exception.
            getContext().unregisterReceiver(updateUIReceiver);
        }catch (Exception e)
        {

        }
    }

}
