/*
 * onCreate reads the ins_id extra, looks up that instruction and, only when the row exists, fills
 * the header and calls load_tabs. load_tabs fills mytablist, whose size, order and names MyAdapter
 * reads for the pages, so the list is complete before the adapter is set. The database opened in
 * onCreate is closed in onDestroy.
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
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Shows the instruction given by the "ins_id" extra and one tab of products per category ("All" first);
 * each tab (product_tab_content_assign_instruction) ticks products in or out of t_instruction_assignment.
 */
public class assign_instruction_product extends AppCompatActivity {
    SQLiteDatabase posDB;
    TextView fins_code,fins_name;
    /**
     * Handed to every tab fragment with its category code.
     */
    String selected_ins_id="";
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.assign_instruction_product);
        posDB = openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);

        fins_code=(TextView)findViewById(R.id.txt_ins_code);
        fins_name=(TextView)findViewById(R.id.txt_ins_name);

        Bundle extras = getIntent().getExtras();
        // Without extras, or with an instruction that is not saved yet, no product tabs are shown.
        if (extras != null) {
            selected_ins_id= extras.getString("ins_id");
            // String.valueOf turns a missing ins_id into the text "null", which is then looked up
            // as an ins_id.
            Cursor c = posDB.rawQuery("select * from t_instruction where ins_id = ? ", new String[] { String.valueOf(selected_ins_id) });
            if (c.moveToFirst()) {
                fins_code.setText(c.getString(c.getColumnIndex("ins_code")));
                fins_name.setText(c.getString(c.getColumnIndex("ins_name")));
                load_tabs();
            }
            c.close();
        }
    }

    private void load_tabs() {
        // ALL comes first, so page 0 is the all-products tab and its fragment receives the code
        // ALL.
        HashMap<String, String> map=new HashMap<String, String>();
        map.put("code","ALL");
        map.put("name","All");
        mytablist.add(map);
        // Categories follow in cat_sorting order; one added later appears only when this screen is
        // opened again.
        Cursor c=posDB.rawQuery("SELECT * FROM t_category order by cat_sorting ",null);
        while (c.moveToNext()) {
            map=new HashMap<String, String>();
            map.put("code",c.getString(c.getColumnIndex("cat_code")));
            map.put("name",c.getString(c.getColumnIndex("cat_name")));
            mytablist.add(map);
        }
        c.close();

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Set only after mytablist is full, since getCount and getPageTitle read it.
        viewPager.setAdapter(new MyAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    public class MyAdapter extends FragmentPagerAdapter {
        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each page gets the activity, the tab's category code and the instruction id.
            return new product_tab_content_assign_instruction(assign_instruction_product.this, mytablist.get(position).get("code"), selected_ins_id);
        }

        @Override
        public int getCount() {
            return mytablist.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mytablist.get(position).get("name");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (posDB.isOpen()) {
            posDB.close();
        }
    }
}
