/*
 * Shows a stock count screen with an "All" tab followed by one tab per category, in the
 * cat_sorting order of t_category. Each tab is a stock_count_tab_content page built with that
 * tab's category code. The two databases are opened when the view is built and closed in
 * onDestroy.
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

public class f_stock_count extends Fragment {

    SQLiteDatabase posDB, tranDB;

    /**
     * Static tab count; it is set from mytablist before setAdapter, because getCount reads it.
     */
    public static int int_items = 0;

    public TabLayout tabLayout;
    public ViewPager viewPager;

    /**
     * Tab list, with index equal to pager position: "ALL" at 0, then the categories.
     */
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> map = new HashMap<String, String>();

    public static Fragment newInstance(Context context) {
        return new f_stock_count();
    }

    /**
     Inflate the layout for this fragment
     **/
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);

        View view =  inflater.inflate(R.layout.f_stock_count, null);

        // Get all category details
        Cursor c = posDB.rawQuery("SELECT * FROM t_category    order by cat_sorting  ", null );
        // The "All" entry goes first, so the category in cursor row i lands at position i+1.
        map = new HashMap<String, String>();
        map.put("code", "ALL");
        map.put("name", "All");
        mytablist.add(map);
        if (c != null && c.getCount() > 0){
            int c_cat_code_col = c.getColumnIndex("cat_code");
            int c_cat_name_col = c.getColumnIndex("cat_name");
            c.moveToFirst();
            if (c != null) {
                do {
                        map = new HashMap<String, String>();
                        map.put("code", c.getString(c_cat_code_col));
                        map.put("name", c.getString(c_cat_name_col));
                        mytablist.add(map);
                } while (c.moveToNext());
            }
        }
        c.close();


        tabLayout = (TabLayout)view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        int_items = mytablist.size();
        MyAdapter this_tab_adapter = new MyAdapter(getChildFragmentManager());
        viewPager.setAdapter(this_tab_adapter);
        // Keeps up to two pages on either side of the current one alive.
        viewPager.setOffscreenPageLimit(2);

        // Posted so that tabs are linked to the pager after layout.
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
    public  void onDestroy(){
        super.onDestroy();
        // Each database is closed only if it is still open.
        if (posDB.isOpen()) {
            posDB.close();
        }
        if (tranDB.isOpen()) {
            tranDB.close();
        }
    }

    // To round of decimal, please use this common function
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }


    public class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            HashMap<String, String> tmpData = mytablist.get(position);

            // Builds a new page for the tab's category code; the adapter calls this only when no
            // fragment exists for the position.
            return new stock_count_tab_content(getContext(), tmpData.get("code"));
        }

        @Override
        public int getCount() {

            return int_items;

        }

        @Override
        public CharSequence getPageTitle(int position) {

            return mytablist.get(position).get("name");

        }

    }

}
