/*
 * Lets the user lay out a floor's tables over a plan image and saves each change straight into
 * SQLite. A floor chosen in the spinner is loaded from t_table by render_floor_plan, which builds
 * one floor_plan_object per row. Each object puts a DrawView, which draws the coloured shape, and
 * a TextView, which shows the name, into frameLayoutParent at the stored position. Clicking an
 * object selects it: its id goes into current_selected_table_id, it turns green, and the edit bar
 * opens. The edit bar buttons write to the database first and then update the object in
 * myfloor_plan_object. Adding or deleting a table calls render_floor_plan again, which rebuilds
 * every object and clears the selection.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class f_plan_designer extends Fragment {

    /**
     * Holds the selected table's name for editing; it is filled when a table is clicked and read
     * by the OK button.
     */
    EditText EditText_set_table_name;
    f_plan_designer.floor_plan_object floor_plan_object1;
    f_plan_designer.floor_plan_object floor_plan_object2;
    Spinner floor_spinner;
    private FrameLayout frameLayoutObjectEditBar;
    private FrameLayout frameLayoutParent;
    private FrameLayout frameLayoutTopBar;
    ImageView imageView_main;
    /**
     * Set true in onCreateView and onResume and false in onPause.
     */
    boolean plan_refresh;
    /**
     * Opened in onCreateView and closed in onDestroyView, and shared by every listener and floor
     * object in this fragment.
     */
    SQLiteDatabase posDB;
    String set_gst;
    String set_gst_computation;
    TextView spinner_textview;
    Switch switch_service_charge;
    String set_special_password = "";
    String set_open_drawer = "";
    /**
     * Comes from the first t_setting row and stays 0 when that table has no rows.
     */
    float set_gst_percentage = 0;
    /**
     * The tbl_id of the clicked table, or empty when nothing is selected; every edit bar button
     * uses it as the WHERE key.
     */
    String current_selected_table_id = "";
    /**
     * Starts empty, takes the first floor name from the floor query, then follows the spinner
     * selection; render_floor_plan filters t_table by it.
     */
    String current_selected_floor = "";
    /**
     * Maps table name to tbl_id for the floor on screen; it is rebuilt on every render, so names
     * from other floors never linger.
     */
    Map<String, String> table_map = new HashMap<String, String>();
    /**
     * Maps tbl_id to its on-screen object; buttons and click handlers look up the selected table
     * here, so it must match what render_floor_plan last drew.
     */
    Map<String, floor_plan_object> myfloor_plan_object = new HashMap<>();
    /**
     * The context argument is not used; a new fragment with default field values is returned.
     */
    public static Fragment newInstance(Context context) {
        return new f_plan_designer();
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params come from whatever container
        // later hosts it.
        View view = inflater.inflate(R.layout.f_plan_designer, null);
        // since FrameLayout is static and define inside the layout xml file,
        // so findViewById can work here.
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db",Context.MODE_PRIVATE,null);
        plan_refresh = true;
        {
            // Only the first settings row is read; if t_setting is empty the defaults declared
            // above remain and set_gst and set_gst_computation stay null.
            Cursor c_status = posDB.rawQuery("select * from t_setting ",null);
            if (c_status != null &&  c_status.moveToFirst())
            {
                set_special_password = c_status.getString(c_status.getColumnIndex("set_special_password"));
                set_gst = c_status.getString(c_status.getColumnIndex("set_gst"));
                set_gst_computation = c_status.getString(c_status.getColumnIndex("set_gst_computation"));
                set_gst_percentage = c_status.getFloat(c_status.getColumnIndex("set_gst_percentage"));
            }
            c_status.close();
        }
        frameLayoutObjectEditBar = (FrameLayout) view.findViewById(R.id.frameLayoutObjectEditBar);
        // The edit bar stays hidden until a table object is clicked, because its buttons need a
        // selected table id.
        frameLayoutObjectEditBar.setVisibility(View.GONE); // Hidden First
        frameLayoutParent = (FrameLayout) view.findViewById(R.id.frameLayoutParent);
        frameLayoutTopBar = (FrameLayout) view.findViewById(R.id.frameLayoutTopBar);
        imageView_main = (ImageView) view.findViewById(R.id.imageView);
        EditText_set_table_name = (EditText) view.findViewById(R.id.set_table_name);
        // Returning false leaves touches on the background image unconsumed, so they are not used
        // for selection or dragging.
        imageView_main.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return false;
            }
        });
        // Spinner drop down elements for the floors
        floor_spinner = (Spinner) view.findViewById(R.id.floor_spinner);
        ArrayList<String> floor_list = new ArrayList<String>();
        // Rows come sorted by flr_name and then flr_sort_key, and the first row's name becomes the
        // default floor only while current_selected_floor is still empty.
        Cursor c_floor = posDB.rawQuery("SELECT * FROM t_floor  order by flr_name, flr_sort_key ;",null);
        if (c_floor !=null && c_floor.getCount() > 0)
        {
            c_floor.moveToFirst();
            if (c_floor != null) {
                do {
                    String floor_name = c_floor.getString(c_floor.getColumnIndex("flr_name"));
                    floor_list.add(floor_name);

                    if (current_selected_floor.equals(""))
                    {
                        current_selected_floor = floor_name;
                    }
                } while (c_floor.moveToNext());
            }
        }
        c_floor.close();
        // The item layout must contain spinner_option_text, because onItemSelected reads the floor
        // name from that TextView rather than from the adapter.
        ArrayAdapter floor_list_Adapter = new ArrayAdapter(getActivity(), R.layout.simple_spinner_item_white_my, floor_list);
        floor_list_Adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item_my);
        floor_spinner.setAdapter(floor_list_Adapter);
        floor_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // The floor name is taken from the selected row's view, so a layout without
                // spinner_option_text would make the lookup return null.
                spinner_textview = (TextView) selectedItemView.findViewById(R.id.spinner_option_text);
                String selected_floor = spinner_textview.getText().toString();
                current_selected_floor = selected_floor;

                // Re-rendering also clears the selection and hides the edit bar, so a table picked
                // on another floor cannot be edited here.
                render_floor_plan(current_selected_floor);

            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }
        });

        ImageButton btn_round = (ImageButton) view.findViewById(R.id.btn_round);
        btn_round.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Shape is saved first and then mirrored on the in-memory object; the map lookup
                // finds the object because the bar is only visible after a click has stored its
                // id.
                posDB.execSQL("update   t_table  set  tbl_shape = 'ROUND'   where tbl_id = '" + current_selected_table_id + "' ;");
                floor_plan_object this_myfloor_object = myfloor_plan_object.get(current_selected_table_id);
                this_myfloor_object.changeShape("ROUND");
                imageView_main.invalidate();
            }
        });

        switch_service_charge = (Switch) view.findViewById(R.id.switch_force_off_service_charge);
        // This also fires when the click handler calls setChecked for a newly selected table, and
        // it then writes back the value just read for that same table id.
        switch_service_charge.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked){
                    posDB.execSQL("update   t_table  set  tbl_off_header_service_charge = 'YES'   where tbl_id = '" + current_selected_table_id + "' ;");
                }else{
                    posDB.execSQL("update   t_table  set  tbl_off_header_service_charge = 'NO'   where tbl_id = '" + current_selected_table_id + "' ;");
                }
            }});

        ImageButton btn_square = (ImageButton) view.findViewById(R.id.btn_square);
        btn_square.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // SQUARE is the only shape DrawView draws with small corners; any other stored
                // shape is drawn rounded.
                posDB.execSQL("update   t_table  set  tbl_shape = 'SQUARE'   where tbl_id = '" + current_selected_table_id + "' ;");
                floor_plan_object this_myfloor_object = myfloor_plan_object.get(current_selected_table_id);
                this_myfloor_object.changeShape("SQUARE");
                imageView_main.invalidate();
            }
        });

        ImageButton btn_size_small = (ImageButton) view.findViewById(R.id.btn_size_small);
        btn_size_small.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Width and height are stored as 100, 125 or 150, and render_floor_plan turns the
                // stored width back into SMALL, MEDIUM or LARGE.
                posDB.execSQL("update   t_table  set  tbl_width = '100' ,  tbl_height = '100'   where tbl_id = '" + current_selected_table_id + "' ;");
                floor_plan_object this_myfloor_object = myfloor_plan_object.get(current_selected_table_id);
                this_myfloor_object.changeSize("SMALL");
                imageView_main.invalidate();
            }
        });

        ImageButton btn_size_medium = (ImageButton) view.findViewById(R.id.btn_size_medium);
        btn_size_medium.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                posDB.execSQL("update   t_table  set  tbl_width = '125' ,  tbl_height = '125'   where tbl_id = '" + current_selected_table_id + "' ;");
                floor_plan_object this_myfloor_object = myfloor_plan_object.get(current_selected_table_id);
                this_myfloor_object.changeSize("MEDIUM");
                imageView_main.invalidate();
            }
        });

        ImageButton btn_size_large = (ImageButton) view.findViewById(R.id.btn_size_large);
        btn_size_large.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                posDB.execSQL("update   t_table  set  tbl_width = '150' ,  tbl_height = '150'   where tbl_id = '" + current_selected_table_id + "' ;");
                floor_plan_object this_myfloor_object = myfloor_plan_object.get(current_selected_table_id);
                this_myfloor_object.changeSize("LARGE");
                imageView_main.invalidate();
            }
        });

        ImageButton btn_ok = (ImageButton) view.findViewById(R.id.btn_ok);
        btn_ok.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The name may only be reused by the selected table itself; the query counts other
                // rows with the same name, and any hit blocks the save.
                Cursor c_table = posDB.rawQuery("SELECT * FROM t_table  where tbl_name = ?   and not tbl_id = ?  ;",
                        new String[] { EditText_set_table_name.getText().toString(), current_selected_table_id });
                if (c_table != null && c_table.getCount() > 0)
                {
                    // On a duplicate name nothing is written and the edit bar stays open, so the
                    // user can type another name.
                    Toast toast = Toast.makeText(getActivity(), EditText_set_table_name.getText().toString() + " already exist. Please choose other name." , Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                }
                else
                {

                    // Every object goes back to the default colour, which removes the green
                    // highlight from the selected table.
                    for (Map.Entry<String, floor_plan_object> entry : myfloor_plan_object.entrySet()) {
                        floor_plan_object this_myfloor_object = myfloor_plan_object.get(entry.getKey());
                        this_myfloor_object.changeColor("DEFAULT");
                    }

                    posDB.execSQL("update   t_table  set  tbl_name = ?  where tbl_id = ? ;",
                            new Object[] { EditText_set_table_name.getText().toString(), current_selected_table_id });
                    floor_plan_object this_myfloor_object = myfloor_plan_object.get(current_selected_table_id);
                    // Only the label changes here; the shape and position are unchanged, and the
                    // database row was updated just above.
                    this_myfloor_object.changeName(EditText_set_table_name.getText().toString());
                    imageView_main.invalidate();
                    frameLayoutObjectEditBar.setVisibility(View.GONE);
                }
                c_table.close();
            }
        });

        ImageButton btn_add = (ImageButton) view.findViewById(R.id.btn_add);
        btn_add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (current_selected_floor.equals(""))
                {
                    Toast toast = Toast.makeText(getActivity(), "No Floor Selected", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();

                }else{
                    // nextInt(9000) yields 0 to 8999, so after adding 1000 the name runs from
                    // Table 1000 to Table 9999.
                    int max = 9999;
                    int min = 1000;
                    Random r = new Random(); // Random table number from 1000 - 9999
                    int i1 = r.nextInt(max - min + 1) + min;
                    // A new table starts at 100,100 as a 100-wide SQUARE (SMALL); tbl_id is not
                    // supplied in the insert.
                    posDB.execSQL("insert into         t_table (tbl_name,tbl_floor,tbl_position_x,tbl_position_y,tbl_shape,tbl_width, tbl_height  )   values('Table " + String.valueOf(i1) + "',?,'100','100','SQUARE','100','100')   ;",
                            new Object[] { current_selected_floor });
                    // The new row is shown only by rebuilding the floor from the database, which
                    // also gives it its stored tbl_id.
                    render_floor_plan(current_selected_floor);
                }
            }
        });

        ImageButton btn_delete = (ImageButton) view.findViewById(R.id.btn_delete);
        btn_delete.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The delete runs only after the user confirms; Cancel just closes the dialog and
                // keeps the selection.
                AlertDialog delete_confirmation_DialogBox = new AlertDialog.Builder(getContext())
                        .setTitle("Delete")
                        .setMessage("Delete this table ?")
                        .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                posDB.execSQL("delete from    t_table  where tbl_id = '" + current_selected_table_id + "' ;");
                                dialog.dismiss();
                                frameLayoutObjectEditBar.setVisibility(View.GONE);
                                // The floor is rebuilt from the database, so the deleted table's
                                // object disappears and the selection is cleared.
                                render_floor_plan(current_selected_floor);
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .create();
                delete_confirmation_DialogBox.show();
                // The buttons are recoloured after show(), because the dialog's buttons exist only
                // once it has been shown.
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                delete_confirmation_DialogBox.getButton(AlertDialog.BUTTON_NEGATIVE)
                        .setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
            }
        });


        // When t_floor has no rows this renders with an empty floor name, so only tables whose
        // tbl_floor is empty would appear.
        render_floor_plan(current_selected_floor);

        // The whole fragment view is drawn in software rather than with hardware acceleration.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        return view;
    }

    /**
     * Rebuilds the plan for one floor. It removes old views, clears the selection, then creates
     * one object per t_table row on that floor and registers it by tbl_id.
     */
    public void render_floor_plan(String selected_floor)
    {
        // removeAllViews already detaches every child; the later per-object remove() calls then
        // target views that are no longer children.
        frameLayoutParent.removeAllViews();
        imageView_main.invalidate();

        table_map = null;
        table_map = new HashMap<String, String>();
        // The map is replaced rather than cleared and always holds an entry mapping the empty name
        // to 0.
        table_map.put("", "0");

        for (Map.Entry<String, f_plan_designer.floor_plan_object> entry : myfloor_plan_object.entrySet()) {
            System.out.println("Key = " + entry.getKey() + ", Value = " + entry.getValue());
            floor_plan_object this_myfloor_object = myfloor_plan_object.get(entry.getKey());
            this_myfloor_object.remove();
        }

        // Clearing the id and hiding the bar together keeps the edit buttons from acting on an
        // object that no longer exists.
        current_selected_table_id = "";
        frameLayoutObjectEditBar.setVisibility(View.GONE);
        myfloor_plan_object = null;
        myfloor_plan_object = new HashMap<>();


        Cursor c_table = posDB.rawQuery("SELECT * FROM t_table  where tbl_floor = ?    ;", new String[] { selected_floor });
        if (c_table != null && c_table.getCount() > 0) {
            c_table.moveToFirst();
            if (c_table != null) {
                do {
                    String table_id = c_table.getString(c_table.getColumnIndex("tbl_id"));
                    String table_name = c_table.getString(c_table.getColumnIndex("tbl_name"));
                    String table_shape = c_table.getString(c_table.getColumnIndex("tbl_shape"));
                    int position_x = c_table.getInt(c_table.getColumnIndex("tbl_position_x"));
                    int position_y = c_table.getInt(c_table.getColumnIndex("tbl_position_y"));
                    int table_width = c_table.getInt(c_table.getColumnIndex("tbl_width"));
                    int table_height = c_table.getInt(c_table.getColumnIndex("tbl_height"));

                    String this_size = "";

                    // Only widths 100, 125 and 150 map to a size; any other width leaves this_size
                    // empty, no size branch in DrawView matches, and the shape keeps dimensions of
                    // 0.
                    if (table_width == 150) {
                        this_size = "LARGE";
                    }
                    if (table_width == 125) {
                        this_size = "MEDIUM";
                    }
                    if (table_width == 100) {
                        this_size = "SMALL";
                    }

                    // If two tables on the floor share a name, the later row's id overwrites the
                    // earlier one here.
                    table_map.put(table_name, table_id);

                    f_plan_designer.floor_plan_object this_myfloor_plan_object = new f_plan_designer.floor_plan_object();
                    this_myfloor_plan_object.setup(table_width, table_height, position_x,position_y,table_id,table_name,table_shape, this_size);
                    // setup already applied this size through setup_draw, so this second call
                    // repeats the same width, height and offsets.
                    this_myfloor_plan_object.changeSize(this_size);
                    myfloor_plan_object.put(table_id, this_myfloor_plan_object);


                } while (c_table.moveToNext());
            }
        }
        c_table.close();
        imageView_main.invalidate();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns 1 for portrait, 2 for landscape and 0 for any other orientation value.
     */
    public int getScreenOrientation()
    {
        if(getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT)
            return 1;
        else if(getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE)
            return 2;
        else
            return 0;
    }

    @Override
    public void onResume() {

        super.onResume();
        plan_refresh = true;
    }

    @Override
    public void onPause() {

        super.onPause();
        plan_refresh = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The handle opened in onCreateView is closed here, and a recreated view opens a new one.
        posDB.close();
    }



    /**
     * Formats to two decimals and parses the text back; for example 3.14159 formats as "3.14" and
     * returns 3.14.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("0.00");
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Draws one fixed filled rectangle from (20,56) to (200,112) with a soft shadow, whatever the
     * view's size.
     */
    private class Rectangle extends View
    {
        public Rectangle(Context context) {
            super(context);
        }

        @Override
        public void onDraw(Canvas canvas) {
            int color_yellow = Color.parseColor("#F5AB35");
            int color_shadow = Color.parseColor("#33000000");

            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(color_yellow);
            paint.setStyle(Paint.Style.FILL);
            paint.setShadowLayer(3.0f, 0.0f, 0.0f, color_shadow);

            int left = 20;
            int top = 56;
            int right = 200;
            int bottom = 112;

            Rect rect = new Rect(left, top, right, bottom);

            canvas.drawRect(rect, paint);
        }
    }


    /**
     * Draws a single table as a vertical two-colour gradient shape inside a 150 by 150 container
     * view; its size, shape and colour can be changed after setup.
     */
    class DrawView extends AppCompatImageView {
        int object_x;
        int object_y;
        int object_width;
        int object_height;
        /**
         * Inset of the shape's top-left corner inside the view. The shape runs from the inset to
         * object_width, so SMALL (inset 50, width 100) gives a 50-pixel shape, MEDIUM gives 100
         * and LARGE gives 150.
         */
        int object_adjust_x;
        int object_adjust_y;
        String object_name;
        String object_shape;
        String object_size;
        RectF rect;
        Canvas this_canvas;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint_text = new Paint(Paint.ANTI_ALIAS_FLAG);
        int color_yellow1 = Color.parseColor("#F5AB35"); // Yellow
        int color_yellow2 = Color.parseColor("#F39C12"); // Yellow
        int color_green1 = Color.parseColor("#2ECC71"); // Green
        int color_green2 = Color.parseColor("#16A085"); // Green
        int color_red1 = Color.parseColor("#F22613"); // Red
        int color_red2 = Color.parseColor("#CF000F"); // Red
        int color_default1 = Color.parseColor("#232526");
        int color_default2 = Color.parseColor("#414345");
        int color_black = Color.parseColor("#000000");
        int color_shadow = Color.parseColor("#cc000000");

        /**
         * The current gradient's top and bottom colours, chosen by changeDrawColor and reset to
         * the default pair in setup_draw.
         */
        int object_color1;
        int object_color2;

        public DrawView(Context context) {
            super(context);
        }

        DrawView(Context context, AttributeSet ats) {
            super(context, ats);
        }

        DrawView(Context context, AttributeSet ats, int defaultStyle) {
            super(context, ats, defaultStyle);

        }

        /**
         * The width and height arguments are not used; dimensions come only from this_size, and an
         * unknown size leaves them unchanged.
         */
        public void setup_draw(int width, int height, int x, int y, String this_item_name, String this_shape, String this_size) {
            object_name = this_item_name;
            object_shape = this_shape;
            object_size = this_size;
            object_x = x;
            object_y = y;

            if (this_size.equals("SMALL"))
            {
                object_width = 100;
                object_height = 100;
                object_adjust_x = 50;
                object_adjust_y = 50;
            }

            if (this_size.equals("MEDIUM"))
            {
                object_width = 125;
                object_height = 125;
                object_adjust_x = 25;
                object_adjust_y = 25;
            }

            if (this_size.equals("LARGE"))
            {
                object_width = 150;
                object_height = 150;
                object_adjust_x = 0;
                object_adjust_y = 0;
            }

            object_color1 = color_default1;
            object_color2 = color_default2;
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            this_canvas = canvas;

            // Draw Rectangle
            paint.setStyle(Paint.Style.FILL);
            // The gradient runs from the top (y 0) to object_height and is mirrored beyond that,
            // so a SMALL shape from 50 to 100 shows only its lower half.
            paint.setShader(new LinearGradient(0, 0, 0, object_height,  object_color1,  object_color2, Shader.TileMode.MIRROR));

            // object_shape must be set by setup_draw before the first draw, because it is compared
            // here with no null check.
            if (object_shape.equals("SQUARE"))
            {
                rect = new RectF(object_x + object_adjust_x, object_y + object_adjust_y,
                        object_x + object_width, object_y + object_height);
                this_canvas.drawRoundRect(rect, 3, 3, paint);
            }
            else
            {
                rect = new RectF(object_x + object_adjust_x, object_y + object_adjust_y,
                        object_x + object_width, object_y + object_height);
                // Corner radii of twice the size are larger than the shape, so the corners meet
                // and any non-SQUARE shape is drawn as an oval or circle.
                this_canvas.drawRoundRect(rect, object_height*2, object_width*2, paint);
            }
            Log.d("FloorObject", "Finish Draw");


        }

        /**
         * Only the shape is stored; invalidate schedules a redraw so onDraw picks the new branch.
         */
        public void changeShape(String this_shape)
        {
            Log.d("FloorObject", "Change Shape2:" + this_shape);
            object_shape = this_shape;
            invalidate();
        }

        /**
         * Same size table as setup_draw; a size other than SMALL, MEDIUM or LARGE keeps the
         * previous dimensions but still stores the new name.
         */
        public void changeSize(String this_size)
        {
            object_size = this_size;

            if (this_size.equals("SMALL"))
            {
                object_width = 100;
                object_height = 100;
                object_adjust_x = 50;
                object_adjust_y = 50;
            }

            if (this_size.equals("MEDIUM"))
            {
                object_width = 125;
                object_height = 125;
                object_adjust_x = 25;
                object_adjust_y = 25;
            }

            if (this_size.equals("LARGE"))
            {
                object_width = 150;
                object_height = 150;
                object_adjust_x = 0;
                object_adjust_y = 0;
            }

            invalidate();
        }

        /**
         * An unknown code keeps the current colours; the new pair is applied as a new gradient on
         * the next onDraw.
         */
        public void changeDrawColor(String color_code)
        {
            if (color_code.equals("DEFAULT"))
            {
                object_color1 = color_default1;
                object_color2 = color_default2;
            }

            if (color_code.equals("GREEN"))
            {
                object_color1 = color_green1;
                object_color2 = color_green2;
            }

            if (color_code.equals("RED"))
            {
                object_color1 = color_red1;
                object_color2 = color_red2;
            }

            if (color_code.equals("YELLOW"))
            {
                object_color1 = color_yellow1;
                object_color2 = color_yellow2;
            }

            invalidate();
        }
    }

/*
    ##################################################
    # SECTION FLOOR OBJECT
    ##################################################
     */

    public class floor_plan_object {
        /**
         * Pairs one table's DrawView and name label, which share one set of layout params, and
         * keeps the table's id, position and current shape and size.
         */
        DrawView imageView;
        int object_x;
        int object_y;
        int object_width;
        int object_height;
        String object_id;
        String object_name;
        String object_shape;
        String object_size;
        TextView textView;

        /**
         * Because it has a return type, this is an ordinary method, not a constructor;
         * render_floor_plan creates instances with the implicit no-argument constructor.
         */
        public void floor_plan_object(Context this_context)
        {
        }

        /**
         * Must be called once before any other method, since it creates imageView and textView;
         * the change methods would fail on a null view otherwise.
         */
        public void setup(int width, int height, int x, int y, String this_item_id, String this_item_name, String this_shape, String this_size) {

            object_x = x;
            object_y = y;
            object_width = width;
            object_height = height;
            // The stored width and height are overwritten, so every container is 150 by 150 and
            // smaller tables are drawn inside it through DrawView's insets.
            object_width = 150;
            object_height = 150;
            object_id = this_item_id;
            object_name = this_item_name;
            object_shape = this_shape;
            object_size = this_size;

            imageView = new DrawView(getContext());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setAdjustViewBounds(true);
            imageView.requestLayout();
            imageView.setClickable(true);
            // The drawing origin is 0,0 inside the view; the table's position on the floor is set
            // through the layout margins below.
            imageView.setup_draw(object_width, object_height, 0, 0, object_name,object_shape, object_size);



            // The same params object places both the shape and the label, so the label covers the
            // shape exactly.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams( object_width, object_height );
            params.leftMargin = object_x;
            params.topMargin = object_y;
            params.width = object_width;
            params.height = object_height;
            frameLayoutParent.addView( imageView, params );

            // The touch listener returns false, so a tap still reaches the click listener attached
            // next.
            imageView.setOnTouchListener(new MyOnTouchListener(this_item_name));

            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // All objects are reset first so that only the clicked table is green.
                    for (Map.Entry<String, f_plan_designer.floor_plan_object> entry : myfloor_plan_object.entrySet()) {
                        floor_plan_object this_myfloor_object = myfloor_plan_object.get(entry.getKey());
                        this_myfloor_object.changeColor("DEFAULT");
                    }
                    floor_plan_object this_myfloor_object = myfloor_plan_object.get(object_id);
                    this_myfloor_object.changeColor("GREEN");
                    current_selected_table_id = object_id;
                    EditText_set_table_name.setText(object_name);

                    // Loads the selected table's service-charge flag to set the switch; any value
                    // other than YES turns it off.
                    Cursor c_table_info = posDB.rawQuery("SELECT * FROM t_table   where tbl_id = '" + current_selected_table_id + "'  ;",null);
                    if (c_table_info != null && c_table_info.getCount() > 0)
                    {
                        c_table_info.moveToFirst();
                        if (c_table_info != null)
                        {

                            String this_tbl_off_header_service_charge = c_table_info.getString(c_table_info.getColumnIndex("tbl_off_header_service_charge"));

                            if (this_tbl_off_header_service_charge.equals("YES"))
                            {
                                switch_service_charge.setChecked(true);
                            }
                            else{
                                switch_service_charge.setChecked(false);
                            }
                        }

                    }
                    c_table_info.close();
                    // The edit bar is shown only after the selection id, name field and switch all
                    // reflect the clicked table.
                    frameLayoutObjectEditBar.setVisibility(View.VISIBLE);
                }
            });

            textView = new TextView(getContext());
            textView.setText(this_item_name);
            textView.setTextColor(Color.WHITE);
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            // Same size as the imageView
            textView.setWidth(object_width);
            textView.setHeight(object_height);
            // Added after imageView, so the label is drawn on top of the shape.
            frameLayoutParent.addView( textView,params );

        }

        /**
         * Changes only the label and the stored name; the caller writes the name to the database.
         */
        public void changeName(String this_name) {
            object_name = this_name;
            textView.setText(this_name);
        }

        public void changeIcon(Drawable icon_drawable) {
        }

        public void changeShape(String this_shape) {
            Log.d("FloorObject", "Change Shape:" + this_shape);
            object_shape = this_shape;
            imageView.changeShape(object_shape);
            imageView.invalidate();
        }

        public void changeSize(String this_size) {
            object_size = this_size;
            imageView.changeSize(object_size);
            imageView.invalidate();
        }

        /**
         * The shape takes the code's colours, while the label is set to white for each of the four
         * known codes.
         */
        public void changeColor(String color_code) {


            imageView.changeDrawColor(color_code);

            int color_yellow = Color.parseColor("#F5AB35");
            int color_green = Color.parseColor("#26A65B");
            int color_red = Color.parseColor("#CF000F");
            int color_white = Color.parseColor("#FFFFFF");
            int color_dark_grey = Color.parseColor("#222222");

            if (color_code.equals("DEFAULT"))
            {
                textView.setTextColor(color_white);
            }

            if (color_code.equals("GREEN"))
            {
                textView.setTextColor(color_white);
            }

            if (color_code.equals("RED"))
            {
                textView.setTextColor(color_white);
            }

            if (color_code.equals("YELLOW"))
            {
                textView.setTextColor(color_white);
            }
        }

        /**
         * Removes both views of this object from the parent; the object itself remains in
         * myfloor_plan_object until that map is replaced.
         */
        public void remove() {
            frameLayoutParent.removeView(imageView);
            frameLayoutParent.removeView(textView);

        }


        /**
         * Drags a table by moving its layout margins. Event coordinates are relative to the view,
         * so the offset from the press point is added to the stored position on each move.
         */
        public class MyOnTouchListener implements View.OnTouchListener {

            String item_name;
            int first_x;
            int first_y;
            int x;
            int y;
            int moved_x;
            int moved_y;

            public MyOnTouchListener(String item_name) {
                this.item_name = item_name;
            }

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The press point inside the view; as the view follows the finger, later move
                    // events stay close to it.
                    first_x = (int) event.getX();
                    first_y = (int) event.getY();
                    Log.d("TouchDebug", "Touch Down");
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    x = (int) event.getX();
                    y = (int) event.getY();

                    // For example, a press at (40,40) followed by a move reported at (55,42) moves
                    // the table 15 right and 2 down.
                    moved_x = x - first_x;
                    moved_y = y - first_y;

                    object_x = object_x + moved_x;
                    object_y = object_y + moved_y;



                    // Positions are kept within bounds: below 0 becomes 0, and above 2500 snaps
                    // back to 2400, so 2510 becomes 2400.
                    if (object_x < 0)
                    {
                        object_x = 0;
                    }

                    if (object_y < 0)
                    {
                        object_y = 0;
                    }

                    if (object_x > 2500)
                    {
                        object_x = 2400;
                    }

                    if (object_y > 2500)
                    {
                        object_y = 2400;
                    }

                    // New params are given to both views so the label stays over the shape while
                    // dragging.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(object_width , object_height );
                    params.leftMargin = object_x;
                    params.topMargin = object_y;
                    params.width = object_width;
                    params.height = object_height;
                    view.setLayoutParams(params);
                    textView.setLayoutParams(params);

                    // The position is saved on every move event, so the database matches the last
                    // spot the finger reached.
                    posDB.execSQL("update   t_table  set  tbl_position_x = '" + String.valueOf(object_x)  + "',  tbl_position_y = '" + String.valueOf(object_y)  + "'  where tbl_id = '" + object_id + "' ;");

                    Log.d("TouchDebug", "Touch Up");
                    Log.d("TouchDebug", "Touch Move: X=" + String.valueOf(x) + ", Y=" + String.valueOf(y));
                }


                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Log.d("TouchDebug", "Touch Up");
                }

                // Returning false lets the view's own touch handling run too, which is what
                // delivers the click on a tap.
                return false;
            }
        }


        /**
         * Shows a short toast with the item name given when it was created.
         */
        public class MyOnClickListener implements View.OnClickListener {

            String item_name;

            public MyOnClickListener(String item_name) {
                this.item_name = item_name;

            }
            @Override
            public void onClick(View v) {

                Toast.makeText(getContext(), "U Click " + item_name, Toast.LENGTH_SHORT).show();


            }

        }
    }
}
