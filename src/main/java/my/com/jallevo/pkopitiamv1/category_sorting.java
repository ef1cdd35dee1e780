/*
 * Loads the categories once into mItemArray, pairing each cat_id with its cat_code, and builds a
 * code-to-name map. Both go to ItemAdapter on a DragListView that drags only vertically. The Save
 * button walks mItemArray in its current order and writes each position, so the saved order is
 * whatever that list holds at the click. The database opened in onCreate serves the save handler
 * and is closed in onDestroy.
 */
package my.com.jallevo.pkopitiamv1;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Lists the categories in their cat_sorting order; the user drags them into a new order, and
 * Save writes each one's position to cat_sorting.
 */
public class category_sorting extends AppCompatActivity {
    SQLiteDatabase posDB;
    DragListView mDragListView;
    ArrayList<Pair<Long, String>> mItemArray = new ArrayList<>();
    Map<String, String> category_name = new HashMap<String, String>();
    String this_time_stamp = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_sorting);
        posDB = openOrCreateDatabase("pkopitiam_db", MODE_PRIVATE, null);

        // Same order as f_category's list.
        Cursor c = posDB.rawQuery("SELECT cat_id, cat_code, cat_name FROM t_category order by cat_sorting*1 ", null);
        while (c.moveToNext()) {
            mItemArray.add(new Pair<>(c.getLong(0), c.getString(1)));
            category_name.put(c.getString(1), c.getString(2));
        }
        c.close();

        mDragListView = (DragListView) findViewById(R.id.drag_list_view);
        mDragListView.setLayoutManager(new LinearLayoutManager(this));
        mDragListView.setAdapter(new ItemAdapter(mItemArray, R.layout.sortable_list_item, R.id.image, false, category_name), true);
        mDragListView.setCanDragHorizontally(false);

        ImageButton button_save = (ImageButton) findViewById(R.id.btn_category_sorting_save);
        button_save.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Calendar cc = Calendar.getInstance();
                // Calendar.MONTH counts from 0, hence the +1. The stamp has the form
                // year-month-day hour:minute:second and ends with a space.
                this_time_stamp = cc.get(Calendar.YEAR) + "-" + String.format("%02d", cc.get(Calendar.MONTH) + 1) + "-" + String.format("%02d", cc.get(Calendar.DAY_OF_MONTH)) + " ";
                this_time_stamp += String.format("%02d", cc.get(Calendar.HOUR_OF_DAY)) + ":" + String.format("%02d", cc.get(Calendar.MINUTE)) + ":" + String.format("%02d", cc.get(Calendar.SECOND)) + " ";

                // Zero-padded, so screens that order by cat_sorting as text and those that order
                // by cat_sorting*1 agree; new categories get '999' and so stay last.
                int position = 0;
                // Each category is updated by its cat_code, one statement per row, so positions 0,
                // 1 and 2 become "000", "001" and "002". Every row gets the same modified_date.
                for (Pair<Long, String> category : mItemArray) {
                    posDB.execSQL("update t_category set cat_sorting = ?, modified_date = ? where cat_code = ? ;",
                            new Object[]{String.format("%03d", position), this_time_stamp, category.second});
                    position++;
                }
                Toast.makeText(getApplicationContext(), "Category Sorting Saved", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (posDB.isOpen()) {
            posDB.close();
        }
    }
}
