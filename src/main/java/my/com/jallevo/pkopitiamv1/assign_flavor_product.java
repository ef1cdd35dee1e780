/*
 * Screen for linking one flavor to products: onCreate loads the flavor named by the fav_id extra
 * and lists every product, and MySimpleAdapter ticks each row whose pair exists in
 * t_flavor_assignment. Toggling a checkbox writes straight to that table, inserting a timestamped
 * row when checked and deleting it when unchecked. The activity, its adapter and the checkbox
 * listeners share one handle, posDB, opened in onCreate and closed in onDestroy, plus
 * selected_fav_id, which is set before the list renders. Without extras or a matching flavor, the
 * list stays empty.
 */
package my.com.jallevo.pkopitiamv1;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class assign_flavor_product extends AppCompatActivity {
    /**
     * Shared by onCreate, every getView call and every checkbox listener; usable only between
     * onCreate and onDestroy.
     */
    SQLiteDatabase posDB;
    ListView itemList;

    /**
     * Rebuilt on every checkbox change and stored as both created_date and modified_date of the
     * new row.
     */
    String this_time_stamp="";
    TextView ffav_code,ffav_name;
    /**
     * Flavor id from the launching intent; stays empty when no extras arrive, and every adapter
     * query filters on it.
     */
    String selected_fav_id="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.assign_flavor_product);

        posDB = openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);

        itemList=(ListView)findViewById(R.id.itemList);
        ffav_code=(TextView)findViewById(R.id.txt_fav_code);
        ffav_name=(TextView)findViewById(R.id.txt_fav_name);


        // Without extras nothing is loaded, so the header stays blank and the list gets no
        // adapter.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            selected_fav_id= extras.getString("fav_id");
            Log.d("Got item id"," "+selected_fav_id);

            Cursor c = posDB.rawQuery("select * from t_flavor where fav_id = ? ", new String[] { String.valueOf(selected_fav_id) });
            if (c != null) {
                // The product list is built only when the flavor row exists, and only the first
                // matching flavor is shown.
                if (c.moveToFirst()) {
                    ffav_code.setText(c.getString(c.getColumnIndex("fav_code")));
                    ffav_name.setText(c.getString(c.getColumnIndex("fav_name")));

                    ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
                    HashMap<String, String> map = new HashMap<String, String>();

                    // Every product is listed whether assigned or not; the adapter decides each
                    // row's checked state.
                    Cursor c19 = posDB.rawQuery("SELECT * FROM t_product  ", null);
                    if (c19 != null && c19.getCount() > 0) {
                        if (c19.moveToFirst()) {
                            do {

                                // Adding child data
                                String pdt_id = c19.getString(c19.getColumnIndex("pdt_id"));
                                String pdt_name = c19.getString(c19.getColumnIndex("pdt_name"));
                                String pdt_code = c19.getString(c19.getColumnIndex("pdt_code"));
                                String pdt_barcode = c19.getString(c19.getColumnIndex("pdt_barcode"));
                                // A fresh map per row is needed; reusing one map would make every
                                // entry show the last product.
                                map = new HashMap<String, String>();
                                map.put("id", pdt_id);
                                map.put("code", pdt_code);
                                map.put("name", pdt_name);
                                map.put("barcode", pdt_barcode);
                                mylist.add(map);
                            } while (c19.moveToNext());
                        }
                    }
                    c19.close();
                    // The from keys bind in order to the view ids, so list_pdt_id carries the
                    // product id that getView reads back.
                    MySimpleAdapter productListAdapter = new MySimpleAdapter(
                            this,
                            mylist , R.layout.row_flavor_assign_product,
                            new String[] { "id", "code", "name","barcode" }, new int[] { R.id.list_pdt_id, R.id.list_pdt_code,R.id.list_pdt_name,R.id.list_pdt_barcode }
                    );

                    itemList.setAdapter(productListAdapter);
                }
            }

            c.close();

        }
    }


    public class MySimpleAdapter extends SimpleAdapter {

        public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // super.getView fills the row texts first, so list_pdt_id already holds this row's
            // product id when read below.
            final View view = super.getView(position, convertView, parent);

            final TextView this_selected_pdt_id=(TextView) view.findViewById(R.id.list_pdt_id);


            final CheckBox selected_chkbx=(CheckBox)view.findViewById(R.id.row_checkbox);
            // Rows are recycled, so the old listener is detached before setChecked; otherwise the
            // previous row's listener would fire and change that product's assignment.
            selected_chkbx.setOnCheckedChangeListener(null);
            // One query per shown row; any matching row means the product is already assigned to
            // this flavor.
            Cursor c_check = posDB.rawQuery("SELECT * FROM t_flavor_assignment    where asgf_flavor_id =  ?  and  asgf_product_id = ? ",
                    new String[] { String.valueOf(selected_fav_id), this_selected_pdt_id.getText().toString() });
            if  (c_check !=null && c_check.getCount() > 0) {
                if (c_check.moveToFirst()) {
                    selected_chkbx.setChecked(true);
                }
            }else{
                selected_chkbx.setChecked(false);
            }

            c_check.close();

            selected_chkbx.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    Calendar cc = Calendar.getInstance();
                    int c_year = cc.get(Calendar.YEAR);
                    int c_month = cc.get(Calendar.MONTH);
                    int c_day = cc.get(Calendar.DAY_OF_MONTH);
                    int c_hour = cc.get(Calendar.HOUR_OF_DAY);
                    int c_mmin = cc.get(Calendar.MINUTE);
                    int c_sec = cc.get(Calendar.SECOND);

                    // Builds a local yyyy-MM-dd HH:mm:ss string with a trailing space;
                    // Calendar.MONTH is zero-based, so 0 becomes 01 and 11 becomes 12.
                    this_time_stamp=c_year+ "-"+ String.format("%02d", (c_month+1)) + "-" + String.format("%02d", (c_day)) + " ";
                    this_time_stamp+= String.format("%02d", (c_hour+0)) + ":" + String.format("%02d", (c_mmin+0)) + ":" +String.format("%02d", (c_sec)) + " ";


                    if(isChecked) {
                        // Deleting before inserting leaves exactly one row for this flavor and
                        // product pair, even if the box is checked again.
                        posDB.execSQL("delete from t_flavor_assignment  where asgf_flavor_id =  ?   and asgf_product_id  = ?   ;",
                                new Object[] { String.valueOf(selected_fav_id), this_selected_pdt_id.getText().toString() });
                        posDB.execSQL("insert into t_flavor_assignment (   asgf_flavor_id ,   asgf_product_id ,   created_date,    modified_date    ) values (  ?,   ?,   ?,  ?  );",
                                new Object[] { String.valueOf(selected_fav_id), this_selected_pdt_id.getText().toString(), this_time_stamp, this_time_stamp });
                    }else{
                        // Unchecking removes every assignment row for this pair.
                        posDB.execSQL("delete from t_flavor_assignment  where asgf_flavor_id =  ?   and asgf_product_id  = ?   ;",
                                new Object[] { String.valueOf(selected_fav_id), this_selected_pdt_id.getText().toString() });
                    }
                }
            });



            return view;
        }
    }





    @Override
    public  void onBackPressed(){
        // Back just finishes the activity, which then reaches onDestroy and closes posDB.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (posDB.isOpen()) {
            posDB.close();
        }

    }



    /**
     * Formats to at most two decimals with half-up rounding and parses back, e.g. 3.14159 becomes
     * "3.14" then 3.14, while 2.5 stays 2.5 because # drops trailing zeros.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Selects the first adapter item equal to value and stops; if none matches, the selection is
     * unchanged. The cast needs an ArrayAdapter of strings behind the spinner.
     */
    public static void SelectSpinnerItemByValue(Spinner spnr, String value) {
        ArrayAdapter<String> adapter = (ArrayAdapter<String>) spnr.getAdapter();
        for (int position = 0; position < adapter.getCount(); position++) {
            if(adapter.getItem(position).equals(value)) {
                spnr.setSelection(position);
                return;
            }
        }
    }
}
