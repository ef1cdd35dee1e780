/*
 * Lets the user pick the customer for the current sale from a searchable list, then records that
 * choice in t_cart_customer and closes. onCreate opens the local database, reads one setting,
 * fills the list through display_customer and wires the click and search listeners.
 * display_customer always puts a fixed Cash Sales entry with id "0" first, followed by active
 * customers from t_customer. The click handler reads the id back from the clicked row's view and
 * either copies that customer's fields into t_cart_customer or, for id "0", writes cash-sale
 * defaults. posDB is opened in onCreate and closed in onDestroy.
 */
package my.com.jallevo.pkopitiamv1;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class select_customer extends AppCompatActivity {
    final Context context = this;

    /**
     * Shared by onCreate, the click handler and display_customer; it is opened in onCreate and
     * closed in onDestroy, so nothing may use it after the activity is destroyed.
     */
    SQLiteDatabase posDB;
    String this_time_stamp ="";
    private int yr, mon, dy, hr, min, sec;

    ListView customerList;
    /**
     * Holds the id text of the last clicked row; "0" means the built-in Cash Sales entry rather
     * than a t_customer row.
     */
    String cus_id_selected;

    private ScreenManager screenManager = ScreenManager.getInstance();
    /**
     * Stays null unless initScreens finds a second display, which is why onDestroy checks it
     * before releasing anything.
     */
    private CustomerDisplay customerDisplay = null;

    /**
     * Filled from the first row of t_setting in onCreate and left empty when that table has no
     * rows.
     */
    String set_sunmi_t2_vice_screen ="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.select_customer);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Opens the app-private database, creating it if absent; it holds t_setting, t_customer
        // and t_cart_customer used below.
        posDB = this.openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        customerList = findViewById(R.id.customerList);


        Cursor cursor_setting = posDB.rawQuery("select * from t_setting ", null);
        // Only the first settings row is read; moveToFirst returns false on an empty table, so the
        // field keeps its empty default.
        if (cursor_setting != null && cursor_setting.moveToFirst()) {
            set_sunmi_t2_vice_screen = cursor_setting.getString(cursor_setting.getColumnIndex("set_sunmi_t2_vice_screen"));
        }
        cursor_setting.close();

        // Shows the Cash Sales row plus the active customers before any search; see
        // display_customer for how the empty word matches.
        display_customer("");

        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View currentView, int position, long id) {
                TextView txt;

                // The id comes from the row's list_cus_id view, which display_customer fills from
                // each map's "id" key, not from the position or id arguments.
                txt = currentView.findViewById(R.id.list_cus_id);
                cus_id_selected = txt.getText().toString();

                    //// Move customer selected into cart customer ----------------------- //
                    Cursor cursor_customer = posDB.rawQuery("select * from t_customer        where cus_id = ? ", new String[] { cus_id_selected });
                    // First case: the id matches a t_customer row, and its fields are copied into
                    // the cart table. String.valueOf turns a NULL column into the text "null".
                    if (cursor_customer != null && cursor_customer.moveToFirst()) {

                        Cursor cursor_cart_customer = posDB.rawQuery("select * from t_cart_customer ", null);
                        // If any cart row exists, the UPDATE below has no WHERE clause and
                        // overwrites every row; only an empty table gets a new row inserted, so
                        // the table keeps a single current customer.
                        if (cursor_cart_customer != null && cursor_cart_customer.moveToFirst()) {

                            posDB.execSQL(
                                "update   t_cart_customer  set  " +
                                "ctc_code = ?,  " +
                                "ctc_name = ?,  " +
                                "ctc_gst_no = ?,  " +
                                "ctc_discount_percentage = ?,  " +
                                "ctc_address_billing = ?,  " +
                                "ctc_address_delivery = ?    " +
                                ";",
                                new Object[] {
                                    String.valueOf(cursor_customer.getString(cursor_customer.getColumnIndex("cus_code"))),
                                    String.valueOf(cursor_customer.getString(cursor_customer.getColumnIndex("cus_name"))),
                                    String.valueOf(cursor_customer.getString(cursor_customer.getColumnIndex("cus_gst_no"))),
                                    String.valueOf(cursor_customer.getString(cursor_customer.getColumnIndex("cus_discount_percentage"))),
                                    String.valueOf(cursor_customer.getString(cursor_customer.getColumnIndex("cus_address_billing"))),
                                    String.valueOf(cursor_customer.getString(cursor_customer.getColumnIndex("cus_address_delivery")))
                                }
                            );
                        } else {
                            posDB.execSQL(
                            "INSERT INTO t_cart_customer (" +
                                "ctc_code" +
                                ",ctc_name" +
                                ",ctc_gst_no" +
                                ",ctc_discount_percentage" +
                                ",ctc_address_billing" +
                                ",ctc_address_delivery" +
                            ")" +
                            " " +
                            " VALUES " +
                            " (" +
                            "?," +
                            "?," +
                            "?," +
                            "?," +
                            "?," +
                            "?" +
                            " );",
                            new Object[] {
                                String.valueOf(cursor_customer.getString(cursor_customer.getColumnIndex("cus_code"))),
                                String.valueOf(cursor_customer.getString(cursor_customer.getColumnIndex("cus_name"))),
                                String.valueOf(cursor_customer.getString(cursor_customer.getColumnIndex("cus_gst_no"))),
                                String.valueOf(cursor_customer.getString(cursor_customer.getColumnIndex("cus_discount_percentage"))),
                                String.valueOf(cursor_customer.getString(cursor_customer.getColumnIndex("cus_address_billing"))),
                                String.valueOf(cursor_customer.getString(cursor_customer.getColumnIndex("cus_address_delivery")))
                            }
                            );
                        }
                    } else {
                        // No t_customer row matched. Only the built-in Cash Sales entry, whose id
                        // is "0", is handled here; any other unmatched id leaves the cart customer
                        // unchanged.
                        if (cus_id_selected.equals("0")) {
                            Cursor cursor_cart_customer = posDB.rawQuery("select * from t_cart_customer ", null);
                            if (cursor_cart_customer != null && cursor_cart_customer.moveToFirst()) {

                                // Same update-or-insert choice as above, but with fixed cash-sale
                                // values and a discount of '0'.
                                posDB.execSQL(
                                    "update   t_cart_customer  set  " +
                                    "ctc_code = 'CASH',  " +
                                    "ctc_name = 'Cash Sales',  " +
                                    "ctc_gst_no = '',  " +
                                    "ctc_discount_percentage = '0',  " +
                                    "ctc_address_billing = '',  " +
                                    "ctc_address_delivery = ''    " +
                                    ";"
                                );
                            } else {
                                posDB.execSQL(
                                    "INSERT INTO t_cart_customer (" +
                                        "ctc_code" +
                                        ",ctc_name" +
                                        ",ctc_gst_no" +
                                        ",ctc_discount_percentage" +
                                        ",ctc_address_billing" +
                                        ",ctc_address_delivery" +
                                        ")" +
                                        " " +
                                        " VALUES " +
                                        " (" +
                                        "'CASH'," +
                                        "'Cash Sales'," +
                                        "''," +
                                        "'0'," +
                                        "''," +
                                        "''" +
                                        " );"
                                );
                            }
                        }
                    }

                // Closes the picker after every click, whether or not the cart table was changed.
                finish();

            }
        };
        customerList.setOnItemClickListener(itemClickListener);

        SearchView customerSearch = findViewById(R.id.customerSearch);

        customerSearch.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search box restores the full list; returning false keeps the
                // SearchView's default clearing and collapsing.
                display_customer("");
                return false;
            }
        });

        customerSearch.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {
                // Filtering happens only on submit; onQueryTextChange below does nothing, so
                // typing alone leaves the list as it is.
                display_customer(search_word);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });

        // the secondary screen is not set up here
        set_sunmi_t2_vice_screen.equals("YES");
    }

    /**
     * Sets up a customer-facing window on a second display when the device reports more than one;
     * displays[0] is the main screen and displays[1] gets the window.
     */
    private void initScreens() {
        screenManager.init(this);
        //Display all screens found on this device.
        Display[] displays = screenManager.getDisplays();

        //If more displays are attached to the device, set up the secondary screen for any customer displays
        if(displays.length > 1) {
            customerDisplay = new CustomerDisplay(this, displays[1]); //main display is displays[0],
            if(customerDisplay != null) {
                customerDisplay.show(); //launch the customer display window
                customerDisplay.display_blank_with_video(); //Load the graphic for the customer display
            }
        }
    }

    /**
     * Rebuilds the whole adapter on each call instead of filtering the existing one. The word is
     * wrapped as %word% and matched with LIKE against name or code, so "ko" finds code "KO01"
     * because SQLite LIKE ignores ASCII case. An empty word gives "%%", which matches every active
     * row whose name or code is not NULL; a null word lists all active rows.
     */
    public void display_customer (String search_word){

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();

        HashMap<String, String> map;
        // The Cash Sales entry always comes first and carries id "0", which the click handler
        // recognises when no t_customer row has that id.
        map = new HashMap<String, String>();
        map.put("code", "CASH");
        map.put("name", "Cash Sales");
        map.put("address_billing", "");
        map.put("address_delivery", "");
        map.put("id", "0");
        mylist.add(map);

        Cursor c;
        // The search word is bound as an argument, so quotes in it cannot break the SQL.
        if (search_word != null) {
            c = posDB.rawQuery( "SELECT cus_id,cus_code, cus_name, cus_discount_percentage , cus_address_billing ,  cus_address_delivery     FROM t_customer    where cus_status = 'ACTIVE'    and  (  cus_name like ? or cus_code like ?    )   " , new String[] { "%" + search_word + "%", "%" + search_word + "%" });
        } else {  //show all
            c = posDB.rawQuery( "SELECT cus_id,cus_code, cus_name, cus_discount_percentage , cus_address_billing ,  cus_address_delivery     FROM t_customer    where cus_status = 'ACTIVE'    ; ", null);
        }

        // With no matching rows only the Cash Sales entry is shown; the count check also makes
        // sure moveToFirst lands on a row before the do-while reads it.
        if(c != null && c.getCount() > 0){

            // Column indexes are looked up once, outside the loop, and reused for every row.
            int cus_code_index = c.getColumnIndex("cus_code");
            int cus_name_index = c.getColumnIndex("cus_name");

            int cus_address_billing_index = c.getColumnIndex("cus_address_billing");
            int cus_address_delivery_index = c.getColumnIndex("cus_address_delivery");

            int cus_id_index = c.getColumnIndex("cus_id");
            String cus_code = "";
            String cus_name = "";

            String cus_address_billing = "";
            String cus_address_delivery = "";
            String cus_id ="";

            c.moveToFirst();
            if( c != null)
            {
                do{
                    cus_code = c.getString(cus_code_index);
                    cus_name = c.getString(cus_name_index);

                    cus_address_billing = c.getString(cus_address_billing_index);
                    cus_address_delivery = c.getString(cus_address_delivery_index);

                    cus_id = c.getString(cus_id_index);
                    HashMap<String, String> map2 = new HashMap<String, String>();
                    map2.put("code", cus_code);
                    map2.put("name", cus_name);
                    map2.put("address_billing", cus_address_billing);
                    map2.put("address_delivery", cus_address_delivery);
                    map2.put("id", cus_id);
                    mylist.add(map2);

                }while (c.moveToNext());
            }
        }
        // Map keys in the from array are paired by position with the view ids; "id" lands in
        // list_cus_id, which the click handler reads back.
        SimpleAdapter customerListAdapter = new SimpleAdapter(this, mylist, R.layout.row_customer,
                new String[] {"id","code", "name", "discount" , "address_billing" , "address_delivery" }, new int[] {
                R.id.list_cus_id, R.id.list_cus_code, R.id.list_cus_name,   R.id.list_cus_billing_address, R.id.list_cus_delivery_address  }    );
        customerList.setAdapter(customerListAdapter);

    }

    /**
     * Returns true for any string Double.parseDouble accepts, for example "12.50", " 7 "
     * (surrounding whitespace is ignored) or "1e3", and false for "12a" or "".
     */
    public static boolean isNumeric(String str)
    {
        try
        {
            double d = Double.parseDouble(str);
        }
        catch(NumberFormatException nfe)
        {
            return false;
        }
        return true;
    }

    /**
     * Rounds to at most two decimals by formatting to text and parsing it back: 3.14159 gives
     * "3.14" and then 3.14, and 1.999 gives "2" and then 2.0. HALF_UP is applied to the exact
     * binary value of d.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    //Customer Display Screen
    @Override
    public void onDestroy(){
        super.onDestroy();

        // Closes the connection opened in onCreate; the isOpen check avoids closing it twice.
        if (posDB.isOpen()) {
            posDB.close();
        }

        // Only present when initScreens created the second-screen window.
        if(customerDisplay != null) {
            customerDisplay.releaseMediaPlayer();
            customerDisplay.hide();
        }
    }

}
