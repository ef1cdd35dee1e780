/*
 * Lets a cashier pick a product from a searchable list, set a quantity and extras in a full-screen
 * dialog, and save the priced line into the cart tables of the local SQLite database. Settings
 * from t_setting are loaded once in onCreate and drive the service charge and GST arithmetic done
 * when Add is pressed. Extra selections live in the t_draft_select_* tables: a product tap empties
 * them, the row adapters' plus and minus buttons write quantities into them, and CustomListener
 * reads them twice. The first read prices the line and the second copies each extra into its
 * t_cart_* child table under the new t_cart row id. A successful Add ends the activity.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Activity whose handlers share the open database handle, the tapped product id and the loaded
 * settings through fields. The inner adapters and CustomListener are non-static, so they reach
 * these fields directly.
 */
public class select_product extends AppCompatActivity {

    /**
     * Kept so the anonymous listeners inside onCreate can pass the activity to LayoutInflater and
     * AlertDialog.Builder, where a bare this would mean the listener object itself.
     */
    final Context context = this;
    /**
     * Opened in onCreate before any query and closed in onDestroy. Every handler, adapter and
     * display_product call uses this one handle, so none of them may run after onDestroy has
     * closed it.
     */
    SQLiteDatabase posDB ;
    /**
     * Set from the hidden id column of the tapped row in onItemClick. The availability switch,
     * CustomListener's validation and the cart insert all read it afterwards, so each dialog acts
     * on the product most recently tapped.
     */
    String pdt_id_selected ;
    ListView productList;

    /**
     * Scratch fields filled from a fresh Calendar on each Add and used only to build
     * this_time_stamp.
     */
    private int yr,mon,dy,hr,min,sec;

    /**
     * Stamp written to created_date and modified_date of the cart row and of each child row from
     * one Add, so all rows of one saved line carry the same value.
     */
    String this_time_stamp = "";
    /**
     * Settings copied from the first t_setting row in onCreate. They start as empty strings and
     * zero, so with an empty t_setting every YES, ITEM or HEADER comparison below is false.
     */
    String set_gst = "";
    String set_gst_computation = "" ;
    /**
     * A percentage, e.g. 10 for ten percent; the Add handler divides it by 100. At 0 or below the
     * dialog leaves the service charge checkbox as the layout defines it.
     */
    float  set_service_charge_percentage = 0 ;
    String set_service_charge_computation = "" ;
    String set_service_charge_subjected_to_tax = "" ;
    String set_service_charge_default_to_all_item = "" ;
    float set_gst_percentage = 0 ;
    /**
     * Scratch value shared by all plus and minus handlers in the four adapters. Each click reloads
     * it from the row's quantity text before changing it, so it carries nothing from one click to
     * the next.
     */
    int this_qty;

    /** Manager for Displays. */
    private ScreenManager screenManager = ScreenManager.getInstance();

    /** Customer display which we're going to have to present. */
    private CustomerDisplay customerDisplay = null;

    String set_sunmi_t2_vice_screen  = "";

    /**
     * Loads the settings, fills the product list and wires two things: a list tap opens the
     * quantity dialog, and a search submit refilters the list.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.select_product);

        // Keeps the display awake for as long as this screen is open.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Opens the app-private database by file name, creating the file on first use; other
        // screens reach the same data by this name.
        posDB = openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);

        Cursor cursor ;
        // Only the first row of t_setting is read. If the table is empty, the defaults from the
        // field declarations stay in force.
        cursor = posDB.rawQuery("select * from t_setting ", null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                set_gst = cursor.getString(cursor.getColumnIndex("set_gst"));
                set_gst_computation = cursor.getString(cursor.getColumnIndex("set_gst_computation"));
                set_gst_percentage = cursor.getFloat(cursor.getColumnIndex("set_gst_percentage")) + 0;
                set_service_charge_percentage = cursor.getFloat(cursor.getColumnIndex("set_service_charge_percentage"));
                set_service_charge_computation = cursor.getString(cursor.getColumnIndex("set_service_charge_computation"));
                set_service_charge_subjected_to_tax = cursor.getString(cursor.getColumnIndex("set_service_charge_subjected_to_tax"));
                set_service_charge_default_to_all_item = cursor.getString(cursor.getColumnIndex("set_service_charge_default_to_all_item"));
                set_sunmi_t2_vice_screen = cursor.getString(cursor.getColumnIndex("set_sunmi_t2_vice_screen"));
            }
        }
        cursor.close();

        productList = (ListView)findViewById(R.id.productList);

        // An empty string is non-null, so this takes the search branch of display_product with
        // pattern %%. That pattern matches every active product with a non-null name, code or
        // barcode.
        display_product("");

        // Each tap resets the draft extras, reads the product and builds a new dialog with its own
        // views and listeners, so nothing from the previous dialog is reused.
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Clears the add-on, flavor, drink and instruction selections so those picked for
                // the previously opened product are not carried into this one; the Add handler
                // copies the whole of each t_draft_select_* table.
                posDB.execSQL("delete from  t_draft_select_addon ;");
                posDB.execSQL("delete from  t_draft_select_flavor ;");
                posDB.execSQL("delete from  t_draft_select_drink ;");
                posDB.execSQL("delete from  t_draft_select_instruction ;");

                // Stays 0 when no product row is found. The code below treats that like a
                // whole-number product: quantity fixed at 1 and keyboard hidden.
                int product_decimal_quantity = 0 ;

                // The product id comes from the list_pdt_id view bound to the id key in
                // display_product rather than from position or id. It therefore matches the row
                // the user saw, even in a filtered list.
                TextView txt = (TextView) view.findViewById(R.id.list_pdt_id);
                pdt_id_selected = txt.getText().toString();

                LayoutInflater layoutInflater = LayoutInflater.from(context);
                final View promptView = layoutInflater.inflate(R.layout.prompt_qty, parent, false);

                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder.setView(promptView);
                TextView promptview_product_text = (TextView) promptView.findViewById(R.id.textView_product_text);
                TextView promptview_product_price = (TextView) promptView.findViewById(R.id.textView_product_price);
                Switch promptview_switch_product_availability = (Switch) promptView.findViewById(R.id.switch_product_availability);
                // Selecting every column makes name, price, the decimal-quantity setting and
                // availability all available from this one lookup.
                Cursor cursor_pdt_name = posDB.rawQuery("select * from t_product where pdt_id=? ", new String[] {pdt_id_selected});
                if (cursor_pdt_name != null) {
                    if (cursor_pdt_name.moveToFirst()) {
                        promptview_product_text.setText(cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_name")));
                        // The price is shown with two decimals, e.g. 3.5 becomes 3.50; the stored
                        // value is not changed.
                        promptview_product_price.setText(String.format("%.2f",cursor_pdt_name.getFloat(cursor_pdt_name.getColumnIndex("pdt_price"))));
                        product_decimal_quantity = cursor_pdt_name.getInt(cursor_pdt_name.getColumnIndex("pdt_decimal_quantity"));

                        // Only the exact text NO marks a product unavailable. The switch handler
                        // below writes an empty string for available, so both values it writes
                        // pass back through this check correctly.
                        if (cursor_pdt_name.getString(cursor_pdt_name.getColumnIndex("pdt_availability")).equals("NO")) {
                            promptview_switch_product_availability.setChecked(false);
                        } else {
                            promptview_switch_product_availability.setChecked(true);
                        }

                    }
                }
                cursor_pdt_name.close();

                // Toggling writes t_product at once, before Add is pressed and even if the dialog
                // is then closed. The Add handler re-reads pdt_availability and refuses a product
                // set to NO.
                promptview_switch_product_availability.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if(isChecked){
                            posDB.execSQL("update   t_product  set  pdt_availability = ''   where pdt_id = ? ;", new Object[] {pdt_id_selected});
                        }else{
                            posDB.execSQL("update   t_product  set  pdt_availability = 'NO'   where pdt_id = ? ;", new Object[] {pdt_id_selected});
                        }
                    }
                });

                // Final so the digit, cancel and +10/+100 handlers below can write into it.
                final EditText input_qty = (EditText) promptView.findViewById(R.id.product_quantity);

                // CustomListener looks this checkbox up again by id at click time, so it sees
                // whatever state the cashier left it in.
                final CheckBox promptview_service_charge = (CheckBox) promptView.findViewById(R.id.service_charge_check);

                // The checkbox is made visible only for per-item service charge, and its initial
                // tick follows set_service_charge_default_to_all_item. The Add handler only adds a
                // charge when the box is ticked.
                if (set_service_charge_percentage>0){
                    if(set_service_charge_computation.equals("ITEM")){
                        promptview_service_charge.setVisibility(View.VISIBLE);
                        if (set_service_charge_default_to_all_item.equals("YES")) {
                            promptview_service_charge.setChecked(true);
                        }else{
                            promptview_service_charge.setChecked(false);
                        }
                    }else{
                        promptview_service_charge.setVisibility(View.GONE);
                    }
                }

                // A pdt_decimal_quantity above 0 lets the cashier type a quantity, so the field
                // starts empty and focused. Otherwise the quantity starts at 1 and the field is
                // disabled for typing, though the buttons below still set its text.
                if (product_decimal_quantity>0){
                    input_qty.setText("");
                    input_qty.setEnabled(true);
                    input_qty.requestFocus();
                    input_qty.selectAll();
                }else{
                    input_qty.setText("1");
                    input_qty.setEnabled(false);
                    input_qty.clearFocus();
                }

                // Each digit button replaces the whole field rather than appending, so pressing 2
                // then 5 leaves 5, not 25.
                final Button button_1 = (Button) promptView.findViewById(R.id.button_1);
                final Button button_2 = (Button) promptView.findViewById(R.id.button_2);
                final Button button_3 = (Button) promptView.findViewById(R.id.button_3);
                final Button button_4 = (Button) promptView.findViewById(R.id.button_4);
                final Button button_5 = (Button) promptView.findViewById(R.id.button_5);
                final Button button_6 = (Button) promptView.findViewById(R.id.button_6);
                final Button button_7 = (Button) promptView.findViewById(R.id.button_7);
                final Button button_8 = (Button) promptView.findViewById(R.id.button_8);
                final Button button_9 = (Button) promptView.findViewById(R.id.button_9);

                final Button button_plus_10 = (Button) promptView.findViewById(R.id.button_plus_10);
                final Button button_plus_100 = (Button) promptView.findViewById(R.id.button_plus_100);

                final Button button_cancel = (Button) promptView.findViewById(R.id.button_cancel);

                button_1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        input_qty.setText("1");
                    }
                });

                button_2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        input_qty.setText("2");
                    }
                });

                button_3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        input_qty.setText("3");
                    }
                });

                button_4.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        input_qty.setText("4");
                    }
                });

                button_5.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        input_qty.setText("5");
                    }
                });

                button_6.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        input_qty.setText("6");
                    }
                });

                button_7.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        input_qty.setText("7");
                    }
                });

                button_8.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        input_qty.setText("8");
                    }
                });

                button_9.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        input_qty.setText("9");
                    }
                });

                // The cancel key resets the quantity to 0, which the Add handler rejects with a
                // toast until another quantity is set.
                button_cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        input_qty.setText("0");
                    }
                });

                // Empty text counts as 0, so +10 on an empty field gives "10" and on "5" gives
                // "15", and "1.5" gives "11.5".
                button_plus_10.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String current_value = input_qty.getText().toString();
                        if (current_value.equals("")){
                            current_value = "0";
                        }
                        // BigDecimal keeps the decimal input exact, so 0.1 plus 10 shows 10.1
                        // rather than a binary-float approximation.
                        BigDecimal current_value_num = new BigDecimal(current_value);
                        current_value_num = current_value_num.add(BigDecimal.valueOf(10));
                        input_qty.setText(current_value_num.toPlainString());
                    }
                });

                // Works like +10 with a step of 100, e.g. empty becomes 100 and 25 becomes 125.
                // toPlainString keeps the result out of exponent notation.
                button_plus_100.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String current_value = input_qty.getText().toString();
                        if (current_value.equals("")){
                            current_value = "0";
                        }
                        BigDecimal current_value_num = new BigDecimal(current_value);
                        current_value_num = current_value_num.add(BigDecimal.valueOf(100));
                        input_qty.setText(current_value_num.toPlainString());
                    }
                });



                //addon
                HashMap<String, String> map = new HashMap<String, String>();
                ListView AddonList;
                AddonList = (ListView) promptView.findViewById(R.id.listView_addon);

                ArrayList<HashMap<String, String>> mylist_addon = new ArrayList<HashMap<String, String>>();
                map = new HashMap<String, String>();

                // A two-step lookup. t_addon_assignment lists the add-on ids linked to this
                // product, and each id is then checked in t_addon. Inactive or missing add-ons
                // return no row, so they never appear in the dialog.
                Cursor c_assign1 = posDB.rawQuery("select * from t_addon_assignment    where asg_product_id = ? ", new String[] {pdt_id_selected});
                if (c_assign1 != null) {
                    if  ((c_assign1.getCount()) > 0) {
                        if (c_assign1.moveToFirst()) {
                            do {
                                // The add-on id is bound as a parameter, so it needs no quoting or
                                // escaping in the SQL text.
                                Cursor cursor_addon = posDB.rawQuery("select * from t_addon    where add_id = ?   and add_status ='ACTIVE'  ", new String[] {String.valueOf(c_assign1.getString(c_assign1.getColumnIndex("asg_addon_id")))});
                                if (cursor_addon != null) {
                                    if (cursor_addon.moveToFirst()) {
                                        final String add_id = cursor_addon.getString(cursor_addon.getColumnIndex("add_id"));
                                        final String add_name = cursor_addon.getString(cursor_addon.getColumnIndex("add_name"));
                                        final String add_code = cursor_addon.getString(cursor_addon.getColumnIndex("add_code"));
                                        final String add_price = cursor_addon.getString(cursor_addon.getColumnIndex("add_price"));

                                        // A new map per row is needed because the list keeps
                                        // references. Reusing one map would make every row show
                                        // the last add-on read.
                                        map = new HashMap<String, String>();
                                        map.put("id", add_id);
                                        map.put("name", add_name);
                                        map.put("code", add_code);
                                        map.put("price", add_price);
                                        mylist_addon.add(map);
                                    }
                                }
                                cursor_addon.close();
                            } while (c_assign1.moveToNext());
                        }
                    }
                }
                c_assign1.close();


                // Binds id, name and price into each row. Its getView adds the quantity buttons
                // that write t_draft_select_addon.
                MyAddonSelectionAdapter addonListAdapter = new MyAddonSelectionAdapter(
                        getApplicationContext(),
                        mylist_addon,
                        R.layout.row_addon_selection,
                        new String[] {"id", "name", "price"},
                        new int[] {R.id.list_addon_id, R.id.list_addon_name, R.id.list_addon_price}
                );
                AddonList.setAdapter(addonListAdapter);

                //instruction
                ListView InstructionList;
                InstructionList = (ListView) promptView.findViewById(R.id.listView_instruction);
                ArrayList<HashMap<String, String>> mylist_instruction = new ArrayList<HashMap<String, String>>();
                map = new HashMap<String, String>();

                // The same assignment-then-catalog lookup as for add-ons, listing only ACTIVE
                // instructions. The map has no price key because instructions are not priced.
                Cursor c_assign4 = posDB.rawQuery("select * from t_instruction_assignment    where asgi_product_id = ? ", new String[] {pdt_id_selected});
                if (c_assign4 != null) {
                    if  ((c_assign4.getCount()) > 0) {
                        if (c_assign4.moveToFirst()) {
                            do {
                                Cursor cursor_instruction = posDB.rawQuery("select * from t_instruction     where ins_id = ?   and ins_status ='ACTIVE'  ", new String[] {String.valueOf(c_assign4.getString(c_assign4.getColumnIndex("asgi_instruction_id")))});
                                if (cursor_instruction != null) {
                                    if (cursor_instruction.moveToFirst()) {
                                        final String ins_id = cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_id"));
                                        final String ins_name = cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_name"));
                                        final String ins_code = cursor_instruction.getString(cursor_instruction.getColumnIndex("ins_code"));

                                        map = new HashMap<String, String>();
                                        map.put("id", ins_id);
                                        map.put("name", ins_name);
                                        map.put("code", ins_code);
                                        mylist_instruction.add(map);

                                    }
                                }
                                cursor_instruction.close();
                            } while (c_assign4.moveToNext());
                        }
                    }
                }
                c_assign4.close();


                // Binds only id and name. Its getView adds the 0-or-1 toggle buttons that write
                // t_draft_select_instruction.
                MyInstructionSelectionAdapter instructionListAdapter = new MyInstructionSelectionAdapter(
                        getApplicationContext(),
                        mylist_instruction,
                        R.layout.row_instruction_selection,
                        new String[] {"id", "name"},
                        new int[] {R.id.list_instruction_id, R.id.list_instruction_name}
                );
                InstructionList.setAdapter(instructionListAdapter);

                // Back presses and outside taps do not close the dialog. It ends only through the
                // Close button, which cancels it, or a successful Add, which dismisses it.
                alertDialogBuilder.setCancelable(false);

                // create alert dialog
                AlertDialog alertD = alertDialogBuilder.create();

                // An AlertDialog window can keep the soft keyboard from attaching to views inside
                // it. Clearing these flags and asking for an always-visible keyboard lets the
                // quantity field take typing.
                alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

                // Copies the current window attributes and stretches them to fill the screen. They
                // are applied before show, so the dialog opens at full size.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                Window window = alertD.getWindow();
                lp.copyFrom(window.getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                window.setAttributes(lp);

                // show it
                alertD.show();

                // Runs after show so that it overrides the always-visible mode set above. For
                // whole-number products, whose field is disabled, no keyboard appears.
                if (product_decimal_quantity<=0){
                    alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                }

                // Add and Close share one CustomListener built with this dialog and prompt view,
                // and it tells the two buttons apart by view id.
                final Button button_add  = (Button) promptView.findViewById(R.id.button_add);
                button_add.setOnClickListener(new CustomListener(alertD, promptView));

                final ImageButton button_close  = (ImageButton) promptView.findViewById(R.id.button_close);
                button_close.setOnClickListener(new CustomListener(alertD, promptView));

            }

        };

        // display_product replaces only the adapter, not the ListView, so this one listener keeps
        // working after every search.
        productList.setOnItemClickListener(itemClickListener);

        final SearchView searchView = (SearchView) findViewById(R.id.productSearch);

        // Closing the search box restores the full active list. Returning false keeps the widget's
        // default close behaviour.
        searchView.setOnCloseListener(new android.widget.SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                display_product("");

                return false;
            }
        });

        // Filtering happens only on submit; typing alone leaves the list as it is.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String search_word) {

                display_product(search_word);

                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {

                return false;
            }
        });


        if (set_sunmi_t2_vice_screen.equals("YES")){
        }

    }

    /**
     * When the screen manager reports more than one display, this opens a customer-facing
     * presentation on the second one and shows its blank-with-video state. With a single display
     * nothing is created and customerDisplay stays null, which onDestroy checks.
     */
    private void initScreens() {
        screenManager.init(this);
        final Display[] displays = screenManager.getDisplays();
        if (displays.length > 1) {
            customerDisplay = new CustomerDisplay(this, displays[1]);
            if (customerDisplay != null) {
                customerDisplay.show();
                customerDisplay.display_blank_with_video();
            }
        }
    }

    /**
     * Rebuilds the product list from ACTIVE t_product rows. A non-null word is wrapped as %word%
     * and matched against name, code or barcode, e.g. tea finds Iced Tea and code TEA01, since
     * SQLite LIKE ignores ASCII case. Only a null word skips the filter entirely.
     */
    public void display_product(String search_word) {

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        Cursor c;
        if (search_word != null) {
            String like_word = "%" + search_word + "%";
            // All three placeholders get the same pattern, so a match in any one of the three
            // columns keeps the row.
            c = posDB.rawQuery("SELECT pdt_id,pdt_code, pdt_name, pdt_price , pdt_uom ,  pdt_barcode  FROM t_product where pdt_status='ACTIVE'  and (  pdt_name like ? or pdt_code like ?   or pdt_barcode like ?   )   ", new String[] {like_word, like_word, like_word});
        } else {
            c = posDB.rawQuery("SELECT pdt_id,pdt_code ,pdt_name, pdt_price , pdt_uom,  pdt_barcode FROM t_product where pdt_status='ACTIVE' ", null);
        }

        if (c != null) {
            if  ((c.getCount()) > 0) {
                // Column indexes are looked up once per query rather than once per row.
                int pdt_code_index = c.getColumnIndex("pdt_code");
                int pdt_name_index = c.getColumnIndex("pdt_name");
                int pdt_price_index = c.getColumnIndex("pdt_price");
                int pdt_uom_index = c.getColumnIndex("pdt_uom");
                int pdt_barcode_index = c.getColumnIndex("pdt_barcode");
                int pdt_id_index = c.getColumnIndex("pdt_id");
                // Move to first row
                c.moveToFirst();
                if (c != null) {
                    // Loop through all Results
                    do {
                        String pdt_code = c.getString(pdt_code_index);
                        String pdt_name = c.getString(pdt_name_index);
                        float pdt_price_float = c.getFloat(pdt_price_index);
                        // String.format uses the device's default locale, so the decimal separator
                        // shown follows that locale.
                        String pdt_price = String.format("%.2f",pdt_price_float);
                        String pdt_uom = c.getString(pdt_uom_index);
                        String pdt_barcode = c.getString(pdt_barcode_index);
                        String pdt_id = c.getString(pdt_id_index);
                        map = new HashMap<String, String>();
                        map.put("code", pdt_code);
                        map.put("name", pdt_name);
                        map.put("price", pdt_price);
                        map.put("uom", pdt_uom);
                        map.put("barcode", pdt_barcode);
                        map.put("id", pdt_id);
                        mylist.add(map);
                    } while (c.moveToNext());
                }
            }
        }
        c.close();

        // A new adapter replaces the old one on each call, so the list shows exactly the latest
        // query result.
        SimpleAdapter productListAdapter  = new SimpleAdapter(this, mylist , R.layout.row_product,
                new String[] {"id","code", "name", "price", "uom", "barcode"},
                new int[] { R.id.list_pdt_id, R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_pdt_price, R.id.list_pdt_uom, R.id.list_pdt_barcode});
        productList.setAdapter(productListAdapter);

    }


    /**
     * Click handler shared by the dialog's Add and Close buttons. It keeps the dialog so it can
     * close it, and the inflated prompt view so it can read the quantity and service charge
     * checkbox at click time, after the user has edited them.
     */
    class CustomListener implements View.OnClickListener {
        private final Dialog dialog;
        private final View promptView;

        public CustomListener(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }

        @Override
        public void onClick(View v) {
            // Dispatch is by view id; clicks from any other view fall through and do nothing.
            switch (v.getId()) {
                case R.id.button_add:

                    final CheckBox promptview_service_charge = (CheckBox) promptView.findViewById(R.id.service_charge_check);


                    final EditText input_qty = (EditText) promptView.findViewById(R.id.product_quantity);

                    // An empty field or the exact text 0 is refused with a toast, and the dialog
                    // stays open.
                    if(input_qty.getText().toString().equals("") || input_qty.getText().toString().equals("0")) {

                        Toast toast = Toast.makeText(getApplicationContext(), "Quantity not specify", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();

                    }else {

                        // Collects every validation failure, so several toasts can appear before
                        // the single decision to save.
                        Boolean field_error_found = false;

                        // Counts the digits after the decimal point. For 1.25 the point is at
                        // index 1, so decimalPlaces is 4 - 1 - 1 = 2. With no point, indexOf gives
                        // -1 and decimalPlaces stays 0. A leading point, as in .5, is rewritten in
                        // the field as 0.5.
                        String text = String.valueOf(input_qty.getText().toString());
                        int integerPlaces = text.indexOf('.');
                        int decimalPlaces = 0;
                        if (integerPlaces >= 0) {
                            decimalPlaces = text.length() - integerPlaces - 1;
                            if (integerPlaces <= 0) {
                                input_qty.setText("0"+text);
                            }
                        }

                        // Re-reads the product so validation uses the current pdt_decimal_quantity
                        // and any availability the switch has just changed.
                        Cursor cursor_pdt = posDB.rawQuery("select * from t_product where pdt_id = ? ", new String[] {pdt_id_selected});
                        if (cursor_pdt != null) {
                            if (cursor_pdt.moveToFirst()) {
                                // pdt_decimal_quantity is compared as text here, with settings 0
                                // to 3 giving the allowed number of fraction digits. For example,
                                // setting 1 accepts 2.5 but refuses 2.25. Any other setting value
                                // skips the digit check.
                                if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("0")) {
                                    if (decimalPlaces>0){
                                        Toast toast = Toast.makeText(getApplicationContext(), "Quantity cannot have decimal number", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 10);
                                        toast.show();
                                        field_error_found = true;
                                    }
                                } else if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("1")) {
                                    if (decimalPlaces>1){
                                        Toast toast = Toast.makeText(getApplicationContext(), "Quantity cannot more than 1 decimal number", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 10);
                                        toast.show();
                                        field_error_found = true;
                                    }
                                } else if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("2")) {
                                    if (decimalPlaces>2){
                                        Toast toast = Toast.makeText(getApplicationContext(), "Quantity cannot more than 2 decimal number", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 10);
                                        toast.show();
                                        field_error_found = true;
                                    }
                                }else if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_decimal_quantity")).equals("3")) {
                                    if (decimalPlaces>3){
                                        Toast toast = Toast.makeText(getApplicationContext(), "Quantity cannot more than 3 decimal number", Toast.LENGTH_SHORT);
                                        toast.setGravity(Gravity.CENTER, 0, 10);
                                        toast.show();
                                        field_error_found = true;
                                    }
                                }

                                // An unavailable product is refused even when its quantity is
                                // valid.
                                if (cursor_pdt.getString(cursor_pdt.getColumnIndex("pdt_availability")).equals("NO")) {
                                    Toast toast = Toast.makeText(getApplicationContext(), "Product marked as Not Available", Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 10);
                                    toast.show();
                                    field_error_found = true;
                                }

                            }
                        }
                        cursor_pdt.close();

                        // From here the line is accepted. The dialog closes first, then the amount
                        // is built up in before_gst_amount in this order: base, add-ons, flavors,
                        // drinks, instructions, service charge, GST.
                        if (!field_error_found){

                            // Because dismissal comes before the product lookup, a missing product
                            // row leaves the dialog closed with nothing written, and finish is not
                            // reached.
                            dialog.dismiss();

                            Cursor cursor = posDB.rawQuery("select * from t_product where pdt_id = ? ", new String[] {pdt_id_selected});
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {

                                    // The base amount is unit price times the typed quantity, e.g.
                                    // 3.50 × 2 = 7.00.
                                    double before_gst_amount = Double.valueOf(cursor.getString(cursor.getColumnIndex("pdt_price"))) * Double.valueOf(input_qty.getText().toString());

                                    double total_addon_amount = 0 ;
                                    // Each draft add-on row is priced from t_addon as draft
                                    // quantity times catalog price, e.g. 2 × 1.00 = 2.00, and
                                    // summed. A draft id with no catalog row adds nothing. The
                                    // cursor stays open because the same rows are walked again
                                    // below to write t_cart_addon.
                                    Cursor cursor_addon  = posDB.rawQuery("select * from t_draft_select_addon ", null);
                                    if (cursor_addon != null) {
                                        if ((cursor_addon.getCount()) > 0) {
                                            if (cursor_addon.moveToFirst()) {
                                                do {
                                                    Cursor cursor_addon_info = posDB.rawQuery("select * from t_addon    where add_id = ? ", new String[] {String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("dsa_addon_id")))});
                                                    if (cursor_addon_info != null) {
                                                        if (cursor_addon_info.moveToFirst()) {
                                                            String add_name = cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_name"));
                                                            double add_price = cursor_addon_info.getDouble(cursor_addon_info.getColumnIndex("add_price"));
                                                            double this_addon_total_amount = cursor_addon.getDouble(cursor_addon.getColumnIndex("dsa_quantity")) * add_price;
                                                            total_addon_amount = total_addon_amount + this_addon_total_amount;
                                                        }
                                                    }
                                                    cursor_addon_info.close();
                                                } while (cursor_addon.moveToNext());
                                            }
                                        }
                                    }

                                    // Running total so far is base plus add-ons, e.g. 7.00 + 2.00
                                    // = 9.00.
                                    before_gst_amount = before_gst_amount + total_addon_amount;

                                    double total_flavor_amount = 0 ;
                                    // Flavors use the same draft-quantity-times-catalog-price sum
                                    // with t_flavor, and this cursor is also kept open for the
                                    // child-row pass.
                                    Cursor cursor_flavor  = posDB.rawQuery("select * from t_draft_select_flavor ", null);
                                    if (cursor_flavor != null) {
                                        if ((cursor_flavor.getCount()) > 0) {
                                            if (cursor_flavor.moveToFirst()) {
                                                do {
                                                    Cursor cursor_flavor_info = posDB.rawQuery("select * from t_flavor    where fav_id = ? ", new String[] {String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("dsf_flavor_id")))});
                                                    if (cursor_flavor_info != null) {
                                                        if (cursor_flavor_info.moveToFirst()) {
                                                            String fav_name = cursor_flavor_info.getString(cursor_flavor_info.getColumnIndex("fav_name"));
                                                            double fav_price = cursor_flavor_info.getDouble(cursor_flavor_info.getColumnIndex("fav_price"));
                                                            double this_flavor_total_amount = cursor_flavor.getDouble(cursor_flavor.getColumnIndex("dsf_quantity")) * fav_price;
                                                            total_flavor_amount = total_flavor_amount + this_flavor_total_amount;
                                                        }
                                                    }
                                                    cursor_flavor_info.close();
                                                } while (cursor_flavor.moveToNext());
                                            }
                                        }
                                    }
                                    before_gst_amount = before_gst_amount + total_flavor_amount;

                                    double total_drink_amount = 0 ;
                                    // Drinks are priced the same way from t_drink, and the cursor
                                    // is kept open for reuse below.
                                    Cursor cursor_drink  = posDB.rawQuery("select * from t_draft_select_drink ", null);
                                    if (cursor_drink != null) {
                                        if ((cursor_drink.getCount()) > 0) {
                                            if (cursor_drink.moveToFirst()) {
                                                do {
                                                    Cursor cursor_drink_info = posDB.rawQuery("select * from t_drink    where drk_id = ? ", new String[] {String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("dsd_drink_id")))});
                                                    if (cursor_drink_info != null) {
                                                        if (cursor_drink_info.moveToFirst()) {
                                                            String drk_name = cursor_drink_info.getString(cursor_drink_info.getColumnIndex("drk_name"));
                                                            double drk_price = cursor_drink_info.getDouble(cursor_drink_info.getColumnIndex("drk_price"));
                                                            double this_drink_total_amount = cursor_drink.getDouble(cursor_drink.getColumnIndex("dsd_quantity")) * drk_price;
                                                            total_drink_amount = total_drink_amount + this_drink_total_amount;
                                                        }
                                                    }
                                                    cursor_drink_info.close();
                                                } while (cursor_drink.moveToNext());
                                            }
                                        }
                                    }
                                    before_gst_amount = before_gst_amount + total_drink_amount;

                                    double total_instruction_amount = 0 ;
                                    // Instruction rows only look up t_instruction and add no
                                    // amount, so total_instruction_amount stays 0. The cursor is
                                    // reused below to write t_cart_instruction.
                                    Cursor cursor_instruction  = posDB.rawQuery("select * from t_draft_select_instruction ", null);
                                    if (cursor_instruction != null) {
                                        if ((cursor_instruction.getCount()) > 0) {
                                            if (cursor_instruction.moveToFirst()) {
                                                do {
                                                    Cursor cursor_instruction_info = posDB.rawQuery("select * from t_instruction    where ins_id = ? ", new String[] {String.valueOf(cursor_instruction.getString(cursor_instruction.getColumnIndex("dst_instruction_id")))});
                                                    if (cursor_instruction_info != null) {
                                                        cursor_instruction_info.moveToFirst();
                                                    }
                                                    cursor_instruction_info.close();
                                                } while (cursor_instruction.moveToNext());
                                            }
                                        }
                                    }
                                    before_gst_amount = before_gst_amount + total_instruction_amount;

                                    // A service charge applies only when the dialog's checkbox is
                                    // ticked. With GST on and HEADER computation, or with GST off,
                                    // it is charged only if the service charge computation is
                                    // ITEM. With GST on and any other GST computation, it is
                                    // always charged.
                                    double this_item_service_charge_percentage = 0;
                                    double total_service_charge = 0;

                                    if (promptview_service_charge.isChecked()){

                                        if (set_gst.equals("YES")){
                                            if (set_gst_computation.equals("HEADER")){
                                                if(set_service_charge_computation.equals("ITEM")){
                                                    this_item_service_charge_percentage = set_service_charge_percentage;
                                                    // Rounded half up to cents straight away, so the
                                                    // stored charge equals the amount that may feed into
                                                    // GST. For example, 9.00 at 10 percent gives 0.90.
                                                    total_service_charge = before_gst_amount * this_item_service_charge_percentage / 100;
                                                    total_service_charge = roundTwoDecimals(total_service_charge);
                                                }
                                            }else{
                                                this_item_service_charge_percentage = set_service_charge_percentage;
                                                total_service_charge = before_gst_amount * this_item_service_charge_percentage / 100;
                                                total_service_charge = roundTwoDecimals(total_service_charge);
                                            }
                                        }else{
                                            if(set_service_charge_computation.equals("ITEM")){
                                                this_item_service_charge_percentage = set_service_charge_percentage;
                                                total_service_charge = before_gst_amount * this_item_service_charge_percentage / 100;
                                                total_service_charge = roundTwoDecimals(total_service_charge);
                                            }
                                        }

                                    }
                                    // A taxable service charge joins the base before GST, e.g.
                                    // 20.00 + 2.00 = 22.00 is what gets taxed. Otherwise the
                                    // charge is added after tax further down.
                                    if(set_service_charge_subjected_to_tax.equals("YES")){
                                        before_gst_amount = before_gst_amount + total_service_charge;
                                    }

                                    double gst_percentage = 0;
                                    // The line's rate comes from the t_gst row matching the
                                    // product's pdt_gst_code; with no match the rate stays 0
                                    // percent.
                                    Cursor cursor_gst = posDB.rawQuery("select * from t_gst where gst_code = ? ", new String[] {String.valueOf(cursor.getString(cursor.getColumnIndex("pdt_gst_code")))});
                                    if (cursor_gst != null) {
                                        if (cursor_gst.moveToFirst()) {
                                            gst_percentage = cursor_gst.getDouble(cursor_gst.getColumnIndex("gst_percentage"));
                                        }
                                    }
                                    cursor_gst.close();

                                    String gst_code = cursor.getString(cursor.getColumnIndex("pdt_gst_code"));
                                    String gst_mode = cursor.getString(cursor.getColumnIndex("pdt_gst_mode"));

                                    double gst_amount = 0;
                                    double total_amount = 0;

                                    // Tax is worked out only when GST is on with ITEM computation.
                                    // An INCLUSIVE price already holds the tax, so it is
                                    // extracted: 10.60 at 6 percent gives 10.60 × 6 / 106 = 0.60.
                                    // An exclusive price has tax added: 10.00 at 6 percent gives
                                    // 0.60 and a total of 10.60.
                                    if (set_gst.equals("YES")){
                                        if(set_gst_computation.equals("ITEM")){
                                            if (gst_mode.equals("INCLUSIVE")){
                                                gst_amount = (before_gst_amount * gst_percentage / (gst_percentage+100));
                                                gst_amount = roundTwoDecimals(gst_amount);
                                                total_amount = before_gst_amount;
                                                total_amount = roundTwoDecimals(total_amount);
                                                // The stored pre-tax amount is found by subtracting
                                                // the rounded tax from the rounded total, e.g. 10.60
                                                // - 0.60 = 10.00, so base and GST add back to the
                                                // total.
                                                before_gst_amount  = total_amount - gst_amount;
                                            }else{
                                                gst_amount = before_gst_amount * gst_percentage / 100;
                                                gst_amount = roundTwoDecimals(gst_amount);
                                                total_amount = before_gst_amount + gst_amount;
                                                total_amount = roundTwoDecimals(total_amount);
                                            }
                                        }else{
                                            // In every other case the line is stored untaxed: the
                                            // total is the rounded base, and mode, code, rate and
                                            // amount are blanked.
                                            total_amount = before_gst_amount;
                                            total_amount = roundTwoDecimals(total_amount);
                                            gst_mode = "";
                                            gst_code = "";
                                            gst_percentage = 0;
                                            gst_amount = 0;
                                        }
                                    }else{
                                        total_amount = before_gst_amount;
                                        total_amount = roundTwoDecimals(total_amount);
                                        gst_mode = "";
                                        gst_code = "";
                                        gst_percentage = 0;
                                        gst_amount = 0;
                                    }

                                    // A non-taxable service charge is added after tax, e.g. a
                                    // total of 10.60 plus a charge of 1.00 gives 11.60.
                                    if(!set_service_charge_subjected_to_tax.equals("YES")){
                                        total_amount = total_amount + total_service_charge;
                                    }

                                    // Calendar.MONTH counts from 0, hence mon + 1. The stamp takes
                                    // the form yyyy-MM-dd HH:mm:ss with a trailing space, in the
                                    // device's local time.
                                    Calendar c = Calendar.getInstance();
                                    yr = c.get(Calendar.YEAR);
                                    mon = c.get(Calendar.MONTH);
                                    dy = c.get(Calendar.DAY_OF_MONTH);
                                    hr = c.get(Calendar.HOUR_OF_DAY);
                                    min = c.get(Calendar.MINUTE);
                                    sec = c.get(Calendar.SECOND);

                                    this_time_stamp = yr + "-" + String.format("%02d",(mon+1)) + "-" + String.format("%02d",dy) +" ";
                                    this_time_stamp = this_time_stamp + String.format("%02d",(hr+0)) + ":" + String.format("%02d",(min+0))  +  ":" + String.format("%02d",sec) +" " ;

                                    // Writes the cart line under cart id '1' with the three
                                    // discount columns fixed at 0.00. Amounts pass through
                                    // String.valueOf of doubles, so a quantity of 2 is stored as
                                    // 2.0, and the add-on, flavor and drink totals are stored
                                    // unrounded. The 22 placeholders match the 22 values, in
                                    // order.
                                    posDB.execSQL("insert into t_cart (" +
                                            "   crt_cart_id ," +
                                            "   crt_product_id ," +
                                            "   crt_product_code," +
                                            "   crt_product_barcode," +
                                            "   crt_product_name," +
                                            "   crt_product_description," +
                                            "   crt_price ," +
                                            "   crt_cost," +
                                            "   crt_quantity," +
                                            "   crt_uom," +
                                            "   crt_total_addon," +
                                            "   crt_total_flavor," +
                                            "   crt_total_drink," +
                                            "   crt_discount_percentage," +
                                            "   crt_discount_value," +
                                            "   crt_discount_total," +
                                            "   crt_total_service_charge_percentage," +
                                            "   crt_total_service_charge," +
                                            "   crt_total_before_gst," +
                                            "   crt_gst_mode," +
                                            "   crt_gst_code," +
                                            "   crt_gst_percentage," +
                                            "   crt_gst_amount," +
                                            "   crt_total_amount," +
                                            "   created_date," +
                                            "   modified_date" +
                                            "  ) values (" +
                                            "  '1', " +
                                            "   ?, " +
                                            "   ?, " +
                                            "   ?, " +
                                            "   ?, " +
                                            "   ?, " +
                                            "   ?, " +
                                            "   ?, " +
                                            "   ?, " +
                                            "   ?, " +
                                            "   ?, " +
                                            "   ?, " +
                                            "   ?, " +
                                            "   '0.00', " +
                                            "   '0.00', " +
                                            "   '0.00', " +
                                            "   ?, " +
                                            "   ?, " +
                                            "   ?, " +
                                            "   ?, " +
                                            "   ?, " +
                                            "   ?, " +
                                            "   ?, " +
                                            "   ?, " +
                                            "   ?,  " +
                                            "   ?  " +
                                            " );", new Object[] {
                                            cursor.getString(cursor.getColumnIndex("pdt_id")),
                                            cursor.getString(cursor.getColumnIndex("pdt_code")),
                                            cursor.getString(cursor.getColumnIndex("pdt_barcode")),
                                            cursor.getString(cursor.getColumnIndex("pdt_name")),
                                            cursor.getString(cursor.getColumnIndex("pdt_description")),
                                            cursor.getString(cursor.getColumnIndex("pdt_price")),
                                            cursor.getString(cursor.getColumnIndex("pdt_cost")),
                                            String.valueOf(Double.valueOf(input_qty.getText().toString()) + 0),
                                            cursor.getString(cursor.getColumnIndex("pdt_uom")),
                                            String.valueOf(total_addon_amount),
                                            String.valueOf(total_flavor_amount),
                                            String.valueOf(total_drink_amount),
                                            String.valueOf(this_item_service_charge_percentage),
                                            String.valueOf(total_service_charge),
                                            String.valueOf(before_gst_amount),
                                            gst_mode,
                                            gst_code,
                                            String.valueOf(gst_percentage),
                                            String.valueOf(gst_amount),
                                            String.valueOf(total_amount),
                                            this_time_stamp,
                                            this_time_stamp});

                                    // The new line's id is taken as the largest ROWID in t_cart,
                                    // which is the row just inserted as long as nothing else
                                    // writes the table in between. Every child row below stores
                                    // this id in its *_crt_id column to link back to the line.
                                    Long lastId = Long.valueOf(0);
                                    String query_last_id = "SELECT ROWID from t_cart order by ROWID DESC limit 1; ";
                                    Cursor cursor_last_id = posDB.rawQuery(query_last_id, null);
                                    if (cursor_last_id != null) {
                                        if (cursor_last_id.moveToFirst()) {
                                            lastId = cursor_last_id.getLong(0);
                                        }
                                    }
                                    cursor_last_id.close();

                                    // A second pass over the same draft add-on cursor, rewound
                                    // with moveToFirst. It writes one t_cart_addon row per draft
                                    // row whose add-on still exists, using the catalog's code,
                                    // name, description, price, cost and unit, the draft quantity
                                    // and the recomputed line total.
                                    if (cursor_addon != null) {
                                        if ((cursor_addon.getCount()) > 0) {
                                            if (cursor_addon.moveToFirst()) {
                                                do {
                                                    Cursor cursor_addon_info = posDB.rawQuery("select * from t_addon    where add_id = ? ", new String[] {String.valueOf(cursor_addon.getString(cursor_addon.getColumnIndex("dsa_addon_id")))});
                                                    if (cursor_addon_info != null) {
                                                        if (cursor_addon_info.moveToFirst()) {
                                                            double add_price = cursor_addon_info.getDouble(cursor_addon_info.getColumnIndex("add_price"));
                                                            double this_addon_total_amount = cursor_addon.getDouble(cursor_addon.getColumnIndex("dsa_quantity")) * add_price;

                                                            posDB.execSQL("insert into t_cart_addon (" +
                                                                    "   crd_cart_id ," +
                                                                    "   crd_crt_id ," +
                                                                    "   crd_addon_id ," +
                                                                    "   crd_addon_code ," +
                                                                    "   crd_addon_name," +
                                                                    "   crd_addon_description," +
                                                                    "   crd_price," +
                                                                    "   crd_cost," +
                                                                    "   crd_quantity ," +
                                                                    "   crd_uom," +
                                                                    "   crd_total_amount," +
                                                                    "   created_date," +
                                                                    "   modified_date" +
                                                                    "  ) values (" +
                                                                    "  '1', " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?,  " +
                                                                    "   ?  " +
                                                                    " );", new Object[] {
                                                                    String.valueOf(lastId),
                                                                    cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_id")),
                                                                    cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_code")),
                                                                    cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_name")),
                                                                    cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_description")),
                                                                    cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_price")),
                                                                    cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_cost")),
                                                                    cursor_addon.getString(cursor_addon.getColumnIndex("dsa_quantity")),
                                                                    cursor_addon_info.getString(cursor_addon_info.getColumnIndex("add_uom")),
                                                                    String.valueOf(this_addon_total_amount),
                                                                    this_time_stamp,
                                                                    this_time_stamp});
                                                        }
                                                    }

                                                    cursor_addon_info.close();
                                                } while (cursor_addon.moveToNext());
                                            }
                                        }
                                    }
                                    // The add-on cursor is closed only here, after both passes
                                    // over it have finished.
                                    cursor_addon.close();

                                    // Flavor draft rows are copied into t_cart_flavor the same
                                    // way, linked by lastId and carrying their recomputed line
                                    // total.
                                    if (cursor_flavor != null) {
                                        if ((cursor_flavor.getCount()) > 0) {
                                            if (cursor_flavor.moveToFirst()) {
                                                do {
                                                    Cursor cursor_flavor_info = posDB.rawQuery("select * from t_flavor    where fav_id = ? ", new String[] {String.valueOf(cursor_flavor.getString(cursor_flavor.getColumnIndex("dsf_flavor_id")))});
                                                    if (cursor_flavor_info != null) {
                                                        if (cursor_flavor_info.moveToFirst()) {
                                                            double fav_price = cursor_flavor_info.getDouble(cursor_flavor_info.getColumnIndex("fav_price"));
                                                            double this_flavor_total_amount = cursor_flavor.getDouble(cursor_flavor.getColumnIndex("dsf_quantity")) * fav_price;

                                                            posDB.execSQL("insert into t_cart_flavor (" +
                                                                    "   crf_cart_id ," +
                                                                    "   crf_crt_id ," +
                                                                    "   crf_flavor_id ," +
                                                                    "   crf_flavor_code ," +
                                                                    "   crf_flavor_name," +
                                                                    "   crf_price," +
                                                                    "   crf_cost," +
                                                                    "   crf_quantity ," +
                                                                    "   crf_uom," +
                                                                    "   crf_total_amount," +
                                                                    "   created_date," +
                                                                    "   modified_date" +
                                                                    "  ) values (" +
                                                                    "  '1', " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?,  " +
                                                                    "   ?  " +
                                                                    " );", new Object[] {
                                                                    String.valueOf(lastId),
                                                                    cursor_flavor_info.getString(cursor_flavor_info.getColumnIndex("fav_id")),
                                                                    cursor_flavor_info.getString(cursor_flavor_info.getColumnIndex("fav_code")),
                                                                    cursor_flavor_info.getString(cursor_flavor_info.getColumnIndex("fav_name")),
                                                                    cursor_flavor_info.getString(cursor_flavor_info.getColumnIndex("fav_price")),
                                                                    cursor_flavor_info.getString(cursor_flavor_info.getColumnIndex("fav_cost")),
                                                                    cursor_flavor.getString(cursor_flavor.getColumnIndex("dsf_quantity")),
                                                                    cursor_flavor_info.getString(cursor_flavor_info.getColumnIndex("fav_uom")),
                                                                    String.valueOf(this_flavor_total_amount),
                                                                    this_time_stamp,
                                                                    this_time_stamp});
                                                        }
                                                    }
                                                    cursor_flavor_info.close();
                                                } while (cursor_flavor.moveToNext());
                                            }
                                        }
                                    }
                                    cursor_flavor.close();

                                    // Drink draft rows are copied into t_cart_drink the same way.
                                    // This table uses the crd_ column prefix, which t_cart_addon
                                    // also uses.
                                    if (cursor_drink != null) {
                                        if ((cursor_drink.getCount()) > 0) {
                                            if (cursor_drink.moveToFirst()) {
                                                do {
                                                    Cursor cursor_drink_info = posDB.rawQuery("select * from t_drink    where drk_id = ? ", new String[] {String.valueOf(cursor_drink.getString(cursor_drink.getColumnIndex("dsd_drink_id")))});
                                                    if (cursor_drink_info != null) {
                                                        if (cursor_drink_info.moveToFirst()) {
                                                            double drk_price = cursor_drink_info.getDouble(cursor_drink_info.getColumnIndex("drk_price"));
                                                            double this_drink_total_amount = cursor_drink.getDouble(cursor_drink.getColumnIndex("dsd_quantity")) * drk_price;

                                                            posDB.execSQL("insert into t_cart_drink (" +
                                                                    "   crd_cart_id ," +
                                                                    "   crd_crt_id ," +
                                                                    "   crd_drink_id ," +
                                                                    "   crd_drink_code ," +
                                                                    "   crd_drink_name," +
                                                                    "   crd_price," +
                                                                    "   crd_cost," +
                                                                    "   crd_quantity ," +
                                                                    "   crd_uom," +
                                                                    "   crd_total_amount," +
                                                                    "   created_date," +
                                                                    "   modified_date" +
                                                                    "  ) values (" +
                                                                    "  '1', " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?,  " +
                                                                    "   ?  " +
                                                                    " );", new Object[] {
                                                                    String.valueOf(lastId),
                                                                    cursor_drink_info.getString(cursor_drink_info.getColumnIndex("drk_id")),
                                                                    cursor_drink_info.getString(cursor_drink_info.getColumnIndex("drk_code")),
                                                                    cursor_drink_info.getString(cursor_drink_info.getColumnIndex("drk_name")),
                                                                    cursor_drink_info.getString(cursor_drink_info.getColumnIndex("drk_price")),
                                                                    cursor_drink_info.getString(cursor_drink_info.getColumnIndex("drk_cost")),
                                                                    cursor_drink.getString(cursor_drink.getColumnIndex("dsd_quantity")),
                                                                    cursor_drink_info.getString(cursor_drink_info.getColumnIndex("drk_uom")),
                                                                    String.valueOf(this_drink_total_amount),
                                                                    this_time_stamp,
                                                                    this_time_stamp});
                                                        }
                                                    }
                                                    cursor_drink_info.close();
                                                } while (cursor_drink.moveToNext());
                                            }
                                        }
                                    }
                                    cursor_drink.close();

                                    // Instructions are copied into t_cart_instruction with
                                    // quantity and unit but no price or total.
                                    if (cursor_instruction != null) {
                                        if ((cursor_instruction.getCount()) > 0) {
                                            if (cursor_instruction.moveToFirst()) {
                                                do {
                                                    Cursor cursor_instruction_info = posDB.rawQuery("select * from t_instruction    where ins_id = ? ", new String[] {String.valueOf(cursor_instruction.getString(cursor_instruction.getColumnIndex("dst_instruction_id")))});
                                                    if (cursor_instruction_info != null) {
                                                        if (cursor_instruction_info.moveToFirst()) {

                                                            posDB.execSQL("insert into t_cart_instruction (" +
                                                                    "   cri_cart_id ," +
                                                                    "   cri_crt_id ," +
                                                                    "   cri_instruction_id ," +
                                                                    "   cri_instruction_code ," +
                                                                    "   cri_instruction_name," +
                                                                    "   cri_instruction_description," +
                                                                    "   cri_quantity ," +
                                                                    "   cri_uom," +
                                                                    "   created_date," +
                                                                    "   modified_date" +
                                                                    "  ) values (" +
                                                                    "  '1', " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?, " +
                                                                    "   ?,  " +
                                                                    "   ?  " +
                                                                    " );", new Object[] {
                                                                    String.valueOf(lastId),
                                                                    cursor_instruction_info.getString(cursor_instruction_info.getColumnIndex("ins_id")),
                                                                    cursor_instruction_info.getString(cursor_instruction_info.getColumnIndex("ins_code")),
                                                                    cursor_instruction_info.getString(cursor_instruction_info.getColumnIndex("ins_name")),
                                                                    cursor_instruction_info.getString(cursor_instruction_info.getColumnIndex("ins_description")),
                                                                    cursor_instruction.getString(cursor_instruction.getColumnIndex("dst_quantity")),
                                                                    cursor_instruction_info.getString(cursor_instruction_info.getColumnIndex("ins_uom")),
                                                                    this_time_stamp,
                                                                    this_time_stamp});
                                                        }
                                                    }
                                                    cursor_instruction_info.close();
                                                } while (cursor_instruction.moveToNext());
                                            }
                                        }
                                    }
                                    cursor_instruction.close();
                                    // Ends the activity once the line and every child row are
                                    // written.
                                    finish();
                                }
                            }
                            cursor.close();

                        }

                    }
                    break ;
                // Close cancels the dialog without touching t_cart. Draft rows stay until the next
                // product tap deletes them, and any change made with the availability switch is
                // already saved.
                case R.id.button_close:
                    dialog.cancel();
                    break ;
            }
        }
    }

    /**
     * Row adapter for the instruction list. It shows each instruction's draft quantity and lets
     * plus and minus toggle it between 0 and 1, writing the value to t_draft_select_instruction.
     */
    public class MyInstructionSelectionAdapter extends SimpleAdapter {

        public MyInstructionSelectionAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // First let the adapter do the view setup
            View view = super.getView(position, convertView, parent);

            // The instruction id is read back from the row's bound id view, so the handlers below
            // act on whichever instruction this row shows at bind time.
            TextView txt = (TextView) view.findViewById(R.id.list_instruction_id);
            final String instruction_id_selected = txt.getText().toString();

            // The quantity text is the on-screen copy of the draft row, and each handler parses it
            // as an integer before changing it.
            final TextView qty = (TextView) view.findViewById(R.id.list_instruction_qty);
            // A recycled row shows its own draft quantity, and 0 without one.
            Cursor cursor_draft = posDB.rawQuery("select dst_quantity from t_draft_select_instruction where dst_instruction_id = ? ", new String[] {instruction_id_selected});
            qty.setText(cursor_draft.moveToFirst() ? cursor_draft.getString(0) : "0");
            cursor_draft.close();

            // Find the button
            final Button button_plus = (Button) view.findViewById(R.id.button_plus);
            // Set a click listener
            button_plus.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Plus is capped at 1: from 0 it writes 1, and from 1 it does nothing, so an
                    // instruction is either picked or not.
                    this_qty = Integer.valueOf(qty.getText().toString());

                    if(this_qty<1){

                        this_qty = this_qty + 1;
                        qty.setText(String.valueOf(this_qty));

                        // Update-or-insert by id: an existing draft row is updated, otherwise one
                        // is inserted. Each instruction therefore gets at most one draft row from
                        // these handlers.
                        Cursor cursor_instruction = posDB.rawQuery("select * from t_draft_select_instruction    where dst_instruction_id = ? ", new String[] {instruction_id_selected});
                        if (cursor_instruction != null) {
                            if (cursor_instruction.moveToFirst()) {
                                posDB.execSQL("update t_draft_select_instruction set    dst_quantity = ?   where  dst_instruction_id = ?  ;", new Object[] {String.valueOf(this_qty), String.valueOf(instruction_id_selected)});
                            }else{
                                posDB.execSQL("insert into t_draft_select_instruction (" +
                                        "   dst_instruction_id ," +
                                        "   dst_quantity" +
                                        "  ) values (" +
                                        "   ?, " +
                                        "   ?" +
                                        " );", new Object[] {String.valueOf(instruction_id_selected), String.valueOf(this_qty)});
                            }
                        }
                        cursor_instruction.close();
                    }

                }
            });

            // Find the button
            final Button button_minus = (Button) view.findViewById(R.id.button_minus);
            // Set a click listener
            button_minus.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    this_qty = Integer.valueOf(qty.getText().toString());

                    // Minus stops at 0. Reaching 0 keeps the draft row with quantity 0 rather than
                    // deleting it, and the Add handler copies such rows like any other.
                    if(this_qty>0){

                        this_qty = this_qty - 1;
                        qty.setText(String.valueOf(this_qty));
                        Cursor cursor_instruction = posDB.rawQuery("select * from t_draft_select_instruction    where dst_instruction_id = ? ", new String[] {instruction_id_selected});
                        if (cursor_instruction != null) {
                            if (cursor_instruction.moveToFirst()) {
                                posDB.execSQL("update t_draft_select_instruction set    dst_quantity = ?   where  dst_instruction_id = ?  ;", new Object[] {String.valueOf(this_qty), String.valueOf(instruction_id_selected)});
                            }else{
                                posDB.execSQL("insert into t_draft_select_instruction (" +
                                        "   dst_instruction_id ," +
                                        "   dst_quantity" +
                                        "  ) values (" +
                                        "   ?, " +
                                        "   ?" +
                                        " );", new Object[] {String.valueOf(instruction_id_selected), String.valueOf(this_qty)});
                            }
                        }
                        cursor_instruction.close();

                    }

                }
            });

            // Return the view
            return view;
        }
    }

    /**
     * Row adapter for drink choices backed by t_draft_select_drink. Unlike instructions, plus has
     * no upper limit; minus stops at 0.
     */
    public class MyDrinkSelectionAdapter extends SimpleAdapter {

        public MyDrinkSelectionAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // First let the adapter do the view setup
            View view = super.getView(position, convertView, parent);

            TextView txt = (TextView) view.findViewById(R.id.list_drink_id);
            final String drink_id_selected = txt.getText().toString();

            final TextView qty = (TextView) view.findViewById(R.id.list_drink_qty);
            // A recycled row shows its own draft quantity, and 0 without one.
            Cursor cursor_draft = posDB.rawQuery("select dsd_quantity from t_draft_select_drink where dsd_drink_id = ? ", new String[] {drink_id_selected});
            qty.setText(cursor_draft.moveToFirst() ? cursor_draft.getString(0) : "0");
            cursor_draft.close();

            // Find the button
            final Button button_plus = (Button) view.findViewById(R.id.button_plus);
            // Set a click listener
            button_plus.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Parses the shown quantity, adds one and writes it back both on screen and
                    // into dsd_quantity, e.g. 2 becomes 3.
                    this_qty = Integer.valueOf(qty.getText().toString());
                    this_qty = this_qty + 1;
                    qty.setText(String.valueOf(this_qty));

                    // Same update-or-insert as in the instruction adapter, keyed by dsd_drink_id.
                    Cursor cursor_drink = posDB.rawQuery("select * from t_draft_select_drink    where dsd_drink_id = ? ", new String[] {drink_id_selected});
                    if (cursor_drink != null) {
                        if (cursor_drink.moveToFirst()) {
                            posDB.execSQL("update t_draft_select_drink set    dsd_quantity = ?   where  dsd_drink_id = ?  ;", new Object[] {String.valueOf(this_qty), String.valueOf(drink_id_selected)});
                        }else{
                            posDB.execSQL("insert into t_draft_select_drink (" +
                                    "   dsd_drink_id ," +
                                    "   dsd_quantity" +
                                    "  ) values (" +
                                    "   ?, " +
                                    "   ?" +
                                    " );", new Object[] {String.valueOf(drink_id_selected), String.valueOf(this_qty)});
                        }
                    }
                    cursor_drink.close();

                }
            });

            // Find the button
            final Button button_minus = (Button) view.findViewById(R.id.button_minus);
            // Set a click listener
            button_minus.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    this_qty = Integer.valueOf(qty.getText().toString());

                    // Below 1 the click does nothing, so the quantity never goes negative.
                    if(this_qty>0){

                        this_qty = this_qty - 1;
                        qty.setText(String.valueOf(this_qty));

                        Cursor cursor_drink = posDB.rawQuery("select * from t_draft_select_drink    where dsd_drink_id = ? ", new String[] {drink_id_selected});
                        if (cursor_drink != null) {
                            if (cursor_drink.moveToFirst()) {
                                posDB.execSQL("update t_draft_select_drink set    dsd_quantity = ?   where  dsd_drink_id = ?  ;", new Object[] {String.valueOf(this_qty), String.valueOf(drink_id_selected)});
                            }else{
                                posDB.execSQL("insert into t_draft_select_drink (" +
                                        "   dsd_drink_id ," +
                                        "   dsd_quantity" +
                                        "  ) values (" +
                                        "   ?, " +
                                        "   ?" +
                                        " );", new Object[] {String.valueOf(drink_id_selected), String.valueOf(this_qty)});
                            }
                        }
                        cursor_drink.close();

                    }

                }
            });

            // Return the view
            return view;
        }
    }


    /**
     * Same scheme as the drink adapter, keyed by dsf_flavor_id in t_draft_select_flavor. The Add
     * handler multiplies the stored quantity by fav_price.
     */
    public class MyFlavorSelectionAdapter extends SimpleAdapter {

        public MyFlavorSelectionAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // First let the adapter do the view setup
            View view = super.getView(position, convertView, parent);

            TextView txt = (TextView) view.findViewById(R.id.list_flavor_id);
            final String flavor_id_selected = txt.getText().toString();

            final TextView qty = (TextView) view.findViewById(R.id.list_flavor_qty);
            // A recycled row shows its own draft quantity, and 0 without one.
            Cursor cursor_draft = posDB.rawQuery("select dsf_quantity from t_draft_select_flavor where dsf_flavor_id = ? ", new String[] {flavor_id_selected});
            qty.setText(cursor_draft.moveToFirst() ? cursor_draft.getString(0) : "0");
            cursor_draft.close();

            // Find the button
            final Button button_plus = (Button) view.findViewById(R.id.button_plus);
            // Set a click listener
            button_plus.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // One more of this flavor, e.g. 0 becomes 1, written to the row's text and to
                    // dsf_quantity.
                    this_qty = Integer.valueOf(qty.getText().toString());
                    this_qty = this_qty + 1;
                    qty.setText(String.valueOf(this_qty));

                    Cursor cursor_flavor = posDB.rawQuery("select * from t_draft_select_flavor    where dsf_flavor_id = ? ", new String[] {flavor_id_selected});
                    if (cursor_flavor != null) {
                        if (cursor_flavor.moveToFirst()) {
                            posDB.execSQL("update t_draft_select_flavor set    dsf_quantity = ?   where  dsf_flavor_id = ?  ;", new Object[] {String.valueOf(this_qty), String.valueOf(flavor_id_selected)});
                        }else{
                            posDB.execSQL("insert into t_draft_select_flavor (" +
                                    "   dsf_flavor_id ," +
                                    "   dsf_quantity" +
                                    "  ) values (" +
                                    "   ?, " +
                                    "   ?" +
                                    " );", new Object[] {String.valueOf(flavor_id_selected), String.valueOf(this_qty)});
                        }
                    }
                    cursor_flavor.close();

                }
            });

            // Find the button
            final Button button_minus = (Button) view.findViewById(R.id.button_minus);
            // Set a click listener
            button_minus.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    this_qty = Integer.valueOf(qty.getText().toString());

                    if(this_qty>0){

                        this_qty = this_qty - 1;
                        qty.setText(String.valueOf(this_qty));
                        Cursor cursor_flavor = posDB.rawQuery("select * from t_draft_select_flavor    where dsf_flavor_id = ? ", new String[] {flavor_id_selected});
                        if (cursor_flavor != null) {
                            if (cursor_flavor.moveToFirst()) {
                                posDB.execSQL("update t_draft_select_flavor set    dsf_quantity = ?   where  dsf_flavor_id = ?  ;", new Object[] {String.valueOf(this_qty), String.valueOf(flavor_id_selected)});
                            }else{
                                posDB.execSQL("insert into t_draft_select_flavor (" +
                                        "   dsf_flavor_id ," +
                                        "   dsf_quantity" +
                                        "  ) values (" +
                                        "   ?, " +
                                        "   ?" +
                                        " );", new Object[] {String.valueOf(flavor_id_selected), String.valueOf(this_qty)});
                            }
                        }
                        cursor_flavor.close();

                    }

                }
            });

            // Return the view
            return view;
        }
    }

    /**
     * Same scheme for add-ons in t_draft_select_addon. The dsa_quantity written here is multiplied
     * by add_price when the line is priced on Add.
     */
    public class MyAddonSelectionAdapter extends SimpleAdapter {

        public MyAddonSelectionAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // First let the adapter do the view setup
            View view = super.getView(position, convertView, parent);

            TextView txt = (TextView) view.findViewById(R.id.list_addon_id);
            final String addon_id_selected = txt.getText().toString();

            final TextView qty = (TextView) view.findViewById(R.id.list_addon_qty);
            // A recycled row shows its own draft quantity, and 0 without one.
            Cursor cursor_draft = posDB.rawQuery("select dsa_quantity from t_draft_select_addon where dsa_addon_id = ? ", new String[] {addon_id_selected});
            qty.setText(cursor_draft.moveToFirst() ? cursor_draft.getString(0) : "0");
            cursor_draft.close();

            // Find the button
            final Button button_plus = (Button) view.findViewById(R.id.button_plus);
            // Set a click listener
            button_plus.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // One more of this add-on, e.g. 1 becomes 2, so two units of its price are
                    // added to the line on Add.
                    this_qty = Integer.valueOf(qty.getText().toString());
                    this_qty = this_qty + 1;
                    qty.setText(String.valueOf(this_qty));

                    Cursor cursor_addon = posDB.rawQuery("select * from t_draft_select_addon    where dsa_addon_id = ? ", new String[] {addon_id_selected});
                    if (cursor_addon != null) {
                        if (cursor_addon.moveToFirst()) {
                            posDB.execSQL("update t_draft_select_addon set    dsa_quantity = ?   where  dsa_addon_id = ?  ;", new Object[] {String.valueOf(this_qty), String.valueOf(addon_id_selected)});
                        }else{
                            posDB.execSQL("insert into t_draft_select_addon (" +
                                    "   dsa_addon_id ," +
                                    "   dsa_quantity" +
                                    "  ) values (" +
                                    "   ?, " +
                                    "   ?" +
                                    " );", new Object[] {String.valueOf(addon_id_selected), String.valueOf(this_qty)});
                        }
                    }
                    cursor_addon.close();

                }
            });

            // Find the button
            final Button button_minus = (Button) view.findViewById(R.id.button_minus);
            // Set a click listener
            button_minus.setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    this_qty = Integer.valueOf(qty.getText().toString());

                    // Stops at 0, leaving a zero-quantity draft row that adds nothing to the line
                    // total.
                    if(this_qty>0){

                        this_qty = this_qty - 1;
                        qty.setText(String.valueOf(this_qty));
                        Cursor cursor_addon = posDB.rawQuery("select * from t_draft_select_addon    where dsa_addon_id = ? ", new String[] {addon_id_selected});
                        if (cursor_addon != null) {
                            if (cursor_addon.moveToFirst()) {
                                posDB.execSQL("update t_draft_select_addon set    dsa_quantity = ?   where  dsa_addon_id = ?  ;", new Object[] {String.valueOf(this_qty), String.valueOf(addon_id_selected)});
                            }else{
                                posDB.execSQL("insert into t_draft_select_addon (" +
                                        "   dsa_addon_id ," +
                                        "   dsa_quantity" +
                                        "  ) values (" +
                                        "   ?, " +
                                        "   ?" +
                                        " );", new Object[] {String.valueOf(addon_id_selected), String.valueOf(this_qty)});
                            }
                        }
                        cursor_addon.close();

                    }

                }
            });

            // Return the view
            return view;
        }
    }


    /**
     * Closes the shared database if it is still open, and releases the customer display if
     * initScreens created one. After this, no handler can query posDB.
     */
    @Override
    public void onDestroy(){

        super.onDestroy();

        if (posDB.isOpen()){
            posDB.close();
        }

        if (customerDisplay!=null){
            customerDisplay.releaseMediaPlayer();
            customerDisplay.hide();
        }

    }


    /**
     * Rounds to at most two decimals, half up, by formatting and parsing back, e.g. 0.636 formats
     * as 0.64, and 2.0 formats as 2 and parses back to 2.0. US symbols fix the decimal point as a
     * dot, which Double.valueOf needs; a locale with a comma separator would produce text it
     * cannot parse.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.US));
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

}
