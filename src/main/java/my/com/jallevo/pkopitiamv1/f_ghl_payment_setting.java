/*
 * Edits the GHL payment settings kept in t_setting of pkopitiam_db. onCreateView reads the first
 * t_setting row into four text fields and an on/off switch. The switch writes YES or NO to the
 * table as soon as it is tapped, while the four text values are written only when the save button
 * is pressed. Both databases opened here are closed in onDestroyView and again, guarded by isOpen,
 * in onDestroy.
 */
package my.com.jallevo.pkopitiamv1;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.Toast;

/**
 * A simple {@link Fragment} subclass.
 */
public class f_ghl_payment_setting extends Fragment{

    private static String FILE = Environment.getExternalStorageDirectory() + "/HelloWorld.pdf";

    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    Switch switch_set_use_ghl_payment;
    /**
     * Defaults to "" so that with no t_setting row the switch starts off.
     */
    String set_use_ghl_payment = "";
    EditText set_ghl_merchant_id;
    EditText   set_ghl_termninal_id;
    EditText   set_ghl_operator_id;
    EditText   set_ghl_product_code;
    Button button_save_setting;

    public static Fragment newInstance(Context context) {
        return new f_ghl_payment_setting();
    }

    public View onCreateView(LayoutInflater Inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        this.posDB  = getActivity().openOrCreateDatabase("pkopitiam_db", android.content.Context.MODE_PRIVATE,null);
        this.tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", android.content.Context.MODE_PRIVATE,null);

        View view =Inflater.inflate(R.layout.f_ghl_payment_setting,null);


        this.set_ghl_merchant_id = (EditText) view.findViewById(R.id.set_ghl_merchant_id);
        this.set_ghl_termninal_id = (EditText) view.findViewById(R.id.set_ghl_termninal_id);
        this.set_ghl_operator_id = (EditText) view.findViewById(R.id.set_ghl_operator_id);
        this.set_ghl_product_code = (EditText) view.findViewById(R.id.set_ghl_product_code);

        Cursor cursor = posDB.rawQuery("select * from t_setting ",null);
        // Only the first row of t_setting is read; with no row the fields stay empty.
        if(cursor !=null && cursor.moveToFirst())
        {
            this.set_use_ghl_payment = cursor.getString(cursor.getColumnIndex("set_use_ghl_payment"));
            this.set_ghl_merchant_id.setText(cursor.getString(cursor.getColumnIndex("set_ghl_merchant_id")));
            this.set_ghl_termninal_id.setText(cursor.getString(cursor.getColumnIndex("set_ghl_termninal_id")));
            this.set_ghl_operator_id.setText(cursor.getString(cursor.getColumnIndex("set_ghl_operator_id")));
            this.set_ghl_product_code.setText(cursor.getString(cursor.getColumnIndex("set_ghl_product_code")));
        }
        cursor.close();

        switch_set_use_ghl_payment = (Switch) view.findViewById(R.id.switch_set_use_ghl_payment);
        // Match is exact and case-sensitive: only "YES" turns the switch on, so "yes" or "" leaves
        // it off.
        if (set_use_ghl_payment.equals("YES"))
        {
            switch_set_use_ghl_payment.setChecked(true);
        }
        else
        {
            switch_set_use_ghl_payment.setChecked(false);
        }

        // Switch changes save at once, independent of the save button; the update has no WHERE
        // clause, so it sets every row of t_setting.
        switch_set_use_ghl_payment.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on clicks
                if (((Switch) v).isChecked()) {

                    posDB.execSQL("update  t_setting set set_use_ghl_payment = 'YES'    ;");
                    Toast toast = Toast.makeText(getActivity(), "GHL Payment Feature turned ON", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER,0,10);
                    toast.show();

                } else {


                    posDB.execSQL("update  t_setting set set_use_ghl_payment = 'NO'    ;");
                    Toast toast = Toast.makeText(getActivity(), "GHL Payment Feature turned OFF", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER,0,10);
                    toast.show();
                }
            }
        });

        button_save_setting = (Button) view.findViewById(R.id.btn_save_setting);
        button_save_setting.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Text values are bound as parameters rather than joined into the SQL; like the
                // switch update, it has no WHERE clause and writes every row.
                posDB.execSQL("update  t_setting set set_ghl_merchant_id = ? " +
                        ",  " +
                        "set_ghl_termninal_id = ? " +
                        ",  " +
                        "set_ghl_operator_id = ? " +
                        ",  " +
                        "set_ghl_product_code = ?    ;",
                        new Object[]{set_ghl_merchant_id.getText().toString(),
                                set_ghl_termninal_id.getText().toString(),
                                set_ghl_operator_id.getText().toString(),
                                set_ghl_product_code.getText().toString()});

                Toast toast = Toast.makeText( getActivity(), "Setting Saved", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER,0,10);
                toast.show();
            }
        });
        return view;
    }


    /**
     * Closes the databases with the view; the isOpen checks let onDestroy run the same steps again
     * without closing twice, and onCreateView reopens them if the view is rebuilt.
     */
    @Override
    public void onDestroyView() {

        super.onDestroyView();
        if(posDB.isOpen()){
            posDB.close();
        }
        if(tranDB.isOpen()){
            tranDB.close();
        }

    }


    @Override
    public void onDestroy() {

        super.onDestroy();
        if(posDB.isOpen()){
            posDB.close();
        }
        if(tranDB.isOpen()){
            tranDB.close();
        }

    }



}
