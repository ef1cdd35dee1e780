/*
 * Lets the user link invoice line items that have no category code to a category. onCreate loads
 * categories from t_category into a spinner, with an empty-key placeholder first, and fills the
 * list on the right through list_problem_ivi_item. Tapping a list row stores that product's code
 * and name in fields and mirrors them into two text views. The assign button checks that a
 * category and a product are both chosen and asks for confirmation. perform_assignment then writes
 * the category to every matching line item, clears the selection and rebuilds the list, so fixed
 * products drop out of it.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class fix_product_category_link extends AppCompatActivity {
    /**
     * Main database: categories and the active user are read from it. Opened in onCreate, closed
     * in onDestroy.
     */
    SQLiteDatabase posDB;
    /**
     * Transaction database holding t_invoice_item, which list_problem_ivi_item reads and
     * perform_assignment writes.
     */
    SQLiteDatabase tranDB;
    ListView itemList;
    TextView textView_pdt_code;
    TextView textView_pdt_name;
    /**
     * Product code picked from the list. perform_assignment uses it as the update key, then resets
     * it to empty.
     */
    String pdt_code_selected = "";
    String pdt_name_selected = "";

    String  current_user_name;

    Spinner Spinner_pdt_category_code;
    /**
     * Key of the spinner entry, read when assign is tapped. An empty string means the "-"
     * placeholder is still selected.
     */
    String selected_category_code = "";
    /**
     * Maps category code to name in insertion order, so the spinner shows the placeholder first,
     * then categories in query order. perform_assignment also looks up the name here.
     */
    LinkedHashMap mapData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fix_product_category_link);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        posDB = openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);

        textView_pdt_code = findViewById(R.id.pdt_code);
        textView_pdt_name = findViewById(R.id.pdt_name);

        Spinner_pdt_category_code = (Spinner) findViewById(R.id.pdt_category_code);
        mapData = new LinkedHashMap<String, String>();
        // The empty key lets the assign handler reject a save until a real category is picked.
        mapData.put("", "-");

        Cursor c2 = posDB.rawQuery("SELECT * FROM t_category   ", null);
        if (c2 != null && c2.getCount() > 0)
        {
            c2.moveToFirst();

            if (c2 != null)
            {
                do {
                    // For example, a row with cat_code "C1" and cat_name "Drinks" adds the entry
                    // C1 -> Drinks. A repeated code overwrites the name but keeps its first
                    // position.
                    mapData.put(c2.getString(c2.getColumnIndex("cat_code")), c2.getString(c2.getColumnIndex("cat_name")));

                } while (c2.moveToNext());
            }
        }
        c2.close();

        // The assign handler casts the selected spinner item to a Map.Entry and takes its key as
        // the category code.
        LinkedHashMapAdapter Category_adapter = new LinkedHashMapAdapter(this,  R.layout.simple_spinner_item_my, mapData);
        Category_adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_my);
        Spinner_pdt_category_code.setAdapter(Category_adapter);


        // Stays empty when t_user_active has no rows. Otherwise it takes aur_name from the first
        // row only.
        current_user_name = "";
        Cursor cursor_active = posDB.rawQuery("select * from t_user_active     " ,
                null);
        if (cursor_active != null && cursor_active.moveToFirst())
        {
            current_user_name = String.valueOf(cursor_active.getString(cursor_active.getColumnIndex("aur_name")));
        }
        cursor_active.close();

        itemList = findViewById(R.id.itemList);
        OnItemClickListener itemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // Code and name are read back from the tapped row's views, which
                // list_problem_ivi_item's adapter bound from the "code" and "name" keys.
                TextView txt1 = (TextView) view.findViewById(R.id.list_pdt_code);
                pdt_code_selected = txt1.getText().toString();

                TextView txt2 = (TextView) view.findViewById(R.id.list_pdt_name);
                pdt_name_selected = txt2.getText().toString();

                // The mirror matters: the assign check tests textView_pdt_code, not
                // pdt_code_selected.
                textView_pdt_code.setText(pdt_code_selected);
                textView_pdt_name.setText(pdt_name_selected);
            }
        };
        itemList.setOnItemClickListener(itemClickListener);

        Button button_assign = (Button) findViewById(R.id.btn_assign);
        button_assign.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {

                Map.Entry<String, String> item = (Map.Entry<String, String>) Spinner_pdt_category_code.getSelectedItem();
                selected_category_code = item.getKey();

                boolean save_error = false;
                // Both checks always run, so both toasts can appear together.
                if (selected_category_code.equals(""))
                {
                    save_error = true;
                    Toast.makeText(getApplicationContext(), "Please select category", Toast.LENGTH_LONG).show();
                }
                if (textView_pdt_code.getText().toString().equals(""))
                {
                    save_error = true;
                    Toast.makeText(getApplicationContext(), "Please select Product with Issue on the List at the right.", Toast.LENGTH_LONG).show();
                }

                if (!save_error)
                {
                    final AlertDialog assign_confirmation_DialogBox = new AlertDialog.Builder(fix_product_category_link.this)
                            .setTitle("Assignment")
                            .setMessage("Are you sure assign this product to category code: " + selected_category_code + "?")
                            .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton)
                                {
                                    // Runs only on Confirm. Cancel just closes the dialog and
                                    // leaves the selection in place.
                                    perform_assignment();

                                    dialog.dismiss();
                                }})
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            })
                            .create();

                    assign_confirmation_DialogBox.show();

                    assign_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                    assign_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary));
                }

            }});

        list_problem_ivi_item();
    }

    /**
     * Rebuilds the list from scratch. It groups line items whose ivi_category_code is NULL or ''
     * (ifnull maps NULL to '') by product code and name, giving one row per pair with its count.
     * For example, three such lines for code P1 with name X give one row reading "Total of 3 ...".
     * The same code under two names gives two rows. Called from onCreate and after each
     * assignment.
     */
    public void list_problem_ivi_item()
    {
        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        Cursor c = tranDB.rawQuery(
                "SELECT count(ivi_id) as total, ivi_product_code, ivi_product_name   " +
                        "FROM t_invoice_item   " +
                        "where ifnull(ivi_category_code,'')  = ''  " +
                        "group by ivi_product_code, ivi_product_name  ", null);
        if (c != null && c.getCount() > 0)
        {
            c.moveToFirst(); {
                do
                {
                    String this_remark = "Total of " + c.getString(c.getColumnIndex("total")) +
                            " transaction line item`s product cannot be linked to any of the existing category code. " +
                            "\nTap this item to assign it manually.";

                    // A fresh map is needed for each row. Reusing one instance would make every
                    // row show the last product.
                    map = new HashMap<String, String>();
                    map.put("code",    c.getString(c.getColumnIndex("ivi_product_code")));
                    map.put("name",    c.getString(c.getColumnIndex("ivi_product_name")));
                    map.put("remark",  this_remark);

                    mylist.add(map);

                } while (c.moveToNext());
            }
        }
        c.close();

        // The keys code, name and remark bind to the row views. The click handler reads back
        // list_pdt_code and list_pdt_name.
        SimpleAdapter productListAdapter = new SimpleAdapter(this,

                mylist,

                R.layout.row_problem_item,

                new String[] {"code", "name", "remark"},

                new int[] {R.id.list_pdt_code, R.id.list_pdt_name, R.id.list_remark}
        );

        itemList.setAdapter(productListAdapter);

    }

    /**
     * Updates every line item with the selected product code, whatever its name or current
     * category. The stored category name is the mapData value for the chosen code.
     */
    public void perform_assignment()
    {

        tranDB.execSQL("update t_invoice_item    " +
                "set  ivi_category_code = ?,  " +
                "ivi_category_name = ?  " +
                "where ivi_product_code = ?  " +
                ";",
                new Object[] {selected_category_code, String.valueOf(mapData.get(selected_category_code)), pdt_code_selected});

        Toast.makeText(getApplicationContext(), "Category Assignment Completed", Toast.LENGTH_LONG).show();


        // Clears the selection, so the next assign tap fails validation until a new row is tapped.
        // The list is then reloaded.
        pdt_code_selected = "";
        pdt_name_selected = "";
        textView_pdt_code.setText(pdt_code_selected);
        textView_pdt_name.setText(pdt_name_selected);
        list_problem_ivi_item();
    }

    @Override
    public void onBackPressed()
    {
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Each database is closed only if still open.
        if (posDB.isOpen())
        {
            posDB.close();
        }
        if (tranDB.isOpen())
        {
            tranDB.close();
        }
    }
}
