/*
 * Shows stock balances in tabs, an "All" tab followed by one per product category, and prints the
 * current tab's tracked products. onCreateView reads the settings email and builds mytablist from
 * t_category in cat_sorting order. MyAdapter turns each entry's code into a
 * balance_display_tab_content. A print_stock_balance opens its connection with openBT off the main
 * thread. The print button counts tracked products for the current tab's code, asks for
 * confirmation, then calls print with that code, and onDestroy closes the printer connection and
 * both databases.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.io.IOException;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class f_balance_display extends Fragment {
    SQLiteDatabase posDB,tranDB;
    public TabLayout tabLayout;
    public ViewPager viewPager;
    /**
     * Static, so it is shared by every instance; it holds the tab count and must be set before the
     * adapter is attached, because getCount returns it.
     */
    public static int int_items = 0 ;

    /**
     * Position in this list is the tab position; entry 0 is the "ALL" tab.
     */
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<>();
    HashMap<String, String> map = new HashMap<>();

    MyAdapter viewPagerAdapter;

    /**
     * Written by the print click handler and read by the dialog's Print callback, which runs
     * later.
     */
    String print_page_category = "" ;
    int total_product_show = 0;

    public static Fragment newInstance(Context context) {
        return new f_balance_display();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        posDB = this.getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE,null);
        tranDB = this.getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE,null);

        View rootView = inflater.inflate(R.layout.f_balance_display, null);
        Cursor c_setting = posDB.rawQuery("select * from t_setting " , null);
        if (c_setting != null   ) {
            if  (c_setting.moveToFirst()) {
                // Only the first settings row's email is read; email_to is declared further down
                // the class.
                email_to=c_setting.getString(c_setting.getColumnIndex("set_email"));

            }
        }
        c_setting.close();

        Cursor c = posDB.rawQuery("SELECT * FROM t_category    order by cat_sorting  " , null);

        // The synthetic "ALL" entry goes first, so position 0 maps to code ALL, which the print
        // handler treats as no category filter.
        map = new HashMap<>();
        map.put("code", "ALL");
        map.put("name", "All");
        mytablist.add(map);

        if (c != null   ) {
            if  (c.getCount() > 0) {
                int column_code = c.getColumnIndex("cat_code");
                int column_name = c.getColumnIndex("cat_name");


                if  (c.moveToFirst()) {
                    do {
                        map = new HashMap<>();
                        map.put("code", c.getString(c.getColumnIndex("cat_code")));
                        map.put("name", c.getString(c.getColumnIndex("cat_name")));
                        mytablist.add(map);

                    }while (c.moveToNext());
                }
            }
        }
        c.close();

        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
        // Set before setAdapter, because the adapter's getCount reads it.
        int_items = mytablist.size() ;

        viewPagerAdapter = new MyAdapter(this.getChildFragmentManager());
        viewPager.setAdapter(viewPagerAdapter);
        // Keeps up to two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);
        // Posted, so the tabs are linked to the pager on a later pass of the UI thread.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });

        ImageButton btn_print = (ImageButton) rootView.findViewById(R.id.btn_print);

        btn_print.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // The current page's code is stored so the Print callback uses the same category
                // that was counted.
                print_page_category =  viewPagerAdapter.getPageCode(viewPager.getCurrentItem())  ;
                final AlertDialog print_confirmation_DialogBox;//Alert dialog box variable

                // For ALL, every product with inventory tracking set to 'YES' is counted;
                // otherwise only those whose pdt_category_code equals the tab code, passed as a
                // bound parameter.
                if (print_page_category.equals("ALL")){
                    Cursor cursor = posDB.rawQuery("Select count(pdt_id) as total   from t_product  where  pdt_inventory_tracking = 'YES'  ; "  , null);

                    if (cursor != null   ) {
                        if  (cursor.moveToFirst()) {
                            total_product_show = Integer.valueOf(cursor.getString(cursor.getColumnIndex("total"))) ;
                        }
                    }
                    cursor.close();
                }
                else{
                    Cursor cursor = posDB.rawQuery("Select count(pdt_id) as total   from t_product   where pdt_category_code = ?  and pdt_inventory_tracking = 'YES'  ; " , new String[] {print_page_category});

                    if (cursor != null   ) {
                        if  (cursor.moveToFirst()) {
                            total_product_show = Integer.valueOf(cursor.getString(cursor.getColumnIndex("total"))) ;
                        }
                    }
                    cursor.close();

                }

                // For example a count of 12 gives "Print all 12 Product(s)?".
                print_confirmation_DialogBox = new AlertDialog.Builder(f_balance_display.this.getContext())
                        .setTitle("Print")
                        .setMessage("Print all "+String.valueOf(total_product_show) + " Product(s)?" )

                        .setPositiveButton("Print", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Runs on the UI thread and relies on the connection that openBT
                                // opened earlier.
                                MyPrintStockBalance.print(print_page_category);

                                dialog.dismiss();
                            }
                        })

                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })

                        .create();
                print_confirmation_DialogBox.show();
                print_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                print_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));

            }
        });

        // AsyncTask.execute queues the runnable on the serial background executor; a failed openBT
        // is only logged, and the print dialog is still offered.
        MyPrintStockBalance = new print_stock_balance(this.getContext() ) ;
        /**Print**/
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {

                try {
                    MyPrintStockBalance.openBT();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });

        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    String email_to="";

    print_stock_balance MyPrintStockBalance;
    String device_type="";
    @Override
    public void onDestroy() {
        super.onDestroy();



        // closeBT runs only when the printer object exists.
        if(MyPrintStockBalance != null){
            try {
                MyPrintStockBalance.closeBT();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (posDB.isOpen()) {
            posDB.close();
        }

        if (tranDB.isOpen()) {
            tranDB.close();
        }

    }

    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * FragmentPagerAdapter keeps each created page, and every position indexes into mytablist.
     */
    public class MyAdapter extends FragmentPagerAdapter{

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            HashMap<String, String> tmpData = mytablist.get(position) ;
            return new balance_display_tab_content(f_balance_display.this.getContext() ,tmpData.get("code"));

        }

        @Override
        public int getCount() {
            return int_items;

        }

        /**
         * Used by the print button to find the current tab's category code.
         */
        public String getPageCode(int position) {
            HashMap<String, String> tmpData = mytablist.get(position) ;
            return tmpData.get("code");
        }

        @Override
        public String getPageTitle(int position) {
            // The tab label is the category name, with "All" at position 0.
            HashMap<String, String> tmpData = mytablist.get(position) ;
            return tmpData.get("name");
        }

    }

}
