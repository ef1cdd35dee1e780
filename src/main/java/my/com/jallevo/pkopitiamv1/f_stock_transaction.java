/*
 * Builds a tabbed stock transaction screen with one tab for "All" and then one per category in
 * `cat_sorting` order. It opens two app databases and reads `set_email` from the first settings
 * row. It collects the tab code/name pairs into `mytablist` and hands them to `MyAdapter`, which
 * turns each position into a `stock_transaction_tab_content` page. The static `int_items` must
 * hold the list size before the adapter is attached, because `getCount` reads it. Both databases
 * are closed in `onDestroy`.
 */
package my.com.jallevo.pkopitiamv1;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class f_stock_transaction extends Fragment {

    public ViewPager viewPager;
    MyAdapter viewPagerAdapter;

    public TabLayout tabLayout;
    /**
     * Static, so it is shared by every instance of this fragment, and whichever instance ran
     * `onCreateView` last decides the page count.
     */
    public static int int_items = 0;

    SQLiteDatabase posDB, tranDB ;
    /**
     * Each entry maps "code" and "name" for one tab, and list index i is tab position i for both
     * `getItem` and `getPageTitle`.
     */
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> map = new HashMap<String, String>();
    String device_type="" ;

    String email_to = "";

    public static Fragment newInstance(Context context) {
        return new f_stock_transaction();
    }


    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);

        tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);


        View view = inflater.inflate(R.layout.f_stock_transaction, null);

        // get setting
        Cursor c_setting = posDB.rawQuery("select * from t_setting ", null);
        // Only the first settings row is read; with an empty table `email_to` keeps its initial
        // "".
        if (c_setting != null && c_setting.moveToFirst()) {
            email_to = c_setting.getString(c_setting.getColumnIndex("set_email"));
        }

        c_setting.close();



        Cursor c = posDB.rawQuery("SELECT * FROM t_category    order by cat_sorting  ", null);

        // The "ALL" entry is added before the categories so it always sits at position 0; with 3
        // categories the pager shows 4 tabs.
        map = new HashMap<String, String>();
        map.put("code", "ALL");
        map.put("name", "All");
        mytablist.add(map);


        if (c != null && c.getCount() > 0) {
            // Column indices are looked up once and reused for every row.
            int code_index = c.getColumnIndex("cat_code");
            int name_index = c.getColumnIndex("cat_name");

            c.moveToFirst();
            if (c != null) {
                do {
                    map = new HashMap<String, String>();
                    map.put("code", c.getString(code_index));
                    map.put("name", c.getString(name_index));
                    mytablist.add(map);

                } while (c.moveToNext());
            }
        }

        c.close();


        tabLayout = (TabLayout)view.findViewById(R.id.tabs);
        viewPager = (ViewPager)view.findViewById(R.id.viewpager);

        // set viewpager adapter
        int_items = mytablist.size();
        // `int_items` was assigned just above, so `getCount` is already correct when `setAdapter`
        // first asks for it.
        viewPagerAdapter = new MyAdapter(getChildFragmentManager());
        viewPager.setAdapter(viewPagerAdapter);
        // Keeps up to two pages on each side of the current tab alive instead of recreating them
        // on swipe.
        viewPager.setOffscreenPageLimit(2);

        // Linking the tabs is posted to the UI message queue, so it runs after `onCreateView` has
        // returned.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                tabLayout.setupWithViewPager(viewPager);
            }
        });


        return view;
    }



    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        if (posDB.isOpen()) {
            posDB.close();
        }

        if (tranDB.isOpen()) {
            tranDB.close();
        }
    }


    public class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        // return fragment to be display in the viewpager
        @Override
        public Fragment getItem(int position) {
            // get data
            HashMap<String, String> tmpData = mytablist.get(position);
            // Each page receives its tab's category code, "ALL" at position 0.
            return  new stock_transaction_tab_content(getContext(),tmpData.get("code"));
        }

        @Override
        // get item count (tab qty)
        public int getCount() {
            return int_items;
        }

        // tab title
        @Override
        public CharSequence getPageTitle(int position) {

            HashMap<String, String> tmpData = mytablist.get(position);

            return tmpData.get("name");
        }

    }

    /**
     * Formats to at most two decimals with HALF_UP and parses the text back, e.g. 3.14159 becomes
     * "3.14" then 3.14, and 2.5 stays "2.5" because "#" drops trailing zeros.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");

        twoDForm.setRoundingMode(RoundingMode.HALF_UP);

        return Double.valueOf(twoDForm.format(d));

    }
}
