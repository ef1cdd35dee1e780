/*
 * Builds a tabbed product screen with one tab labelled All (code ALL), followed by one tab per row
 * of t_category in cat_sorting order. Each tab's page is a product_tab_content created with that
 * tab's category code. The tab list is read in onCreateView, its size is stored in the static
 * int_items for getCount, and the TabLayout is linked to the ViewPager after layout. The static
 * view references are cleared in onDestroyView.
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

import java.util.ArrayList;
import java.util.HashMap;

public class f_product extends Fragment {

    /**
     * These are static, so they outlive any one instance; onDestroyView sets them to null, and the
     * posted runnable checks for that.
     */
    public static  TabLayout tabLayout;
    public static  ViewPager viewPager;
    public static int int_items = 0 ;
    SQLiteDatabase posDB;

    /**
     * Tab data in display order; index 0 is the All tab, so tab position n above 0 maps to the
     * category at sorted position n minus 1.
     */
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> map=new HashMap<String, String>();

    public static Fragment newInstance(Context context) {
        return new f_product();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_product, null);
        posDB = this.getActivity().openOrCreateDatabase("pkopitiam_db", android.content.Context.MODE_PRIVATE, null);

        Cursor c;
        int CATCode;
        int CATName;
        String CATCodeV;
        String CATNameV;

        c=posDB.rawQuery("SELECT * FROM t_category  " + "  order by cat_sorting  ",null);


        map=new HashMap<String, String>();
        map.put("code","ALL");
        map.put("name","All");
        mytablist.add(map);


        if (c!=null && c.getCount()>0)
        {

            CATCode = c.getColumnIndex("cat_code");
            CATName = c.getColumnIndex("cat_name");

            c.moveToFirst();

            if (c != null) {
                do {
                    CATCodeV=c.getString(c.getColumnIndex("cat_code"));
                    CATNameV=c.getString(c.getColumnIndex("cat_name"));

                    map=new HashMap<String, String>();

                    map.put("code",CATCodeV);
                    map.put("name",CATNameV);
                    mytablist.add(map);
                } while (c.moveToNext());
            }
        }
        c.close();




        tabLayout = (TabLayout) view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        int_items = mytablist.size();
        viewPager.setAdapter(new MyAdapter(getChildFragmentManager()));

        // Keeps up to two pages on each side of the current one alive.
        viewPager.setOffscreenPageLimit(2);


        // Posting delays the linking until the tab layout has been attached and laid out; the null
        // check covers a view destroyed before the runnable runs.
        tabLayout.post(new Runnable(){

            @Override
            public void run() {
                if (tabLayout != null && viewPager != null) {
                    tabLayout.setupWithViewPager(viewPager);
                }
            }
        });


        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(posDB.isOpen())
        {
            posDB.close();
        }

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        tabLayout = null;
        viewPager = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }



    public class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // FragmentPagerAdapter calls this only for positions that have no fragment yet; the
            // tab's code from mytablist is passed to the new page.
            HashMap<String, String> tmpData = mytablist.get(position);
            return new product_tab_content(getContext(),tmpData.get("code"));
        }




        @Override
        public int getCount() {
            // Returns the static count taken from mytablist's size in onCreateView.
            return int_items;
        }


        @Override
        public CharSequence getPageTitle(int position) {

            return mytablist.get(position).get("name");

        }


    }

}
