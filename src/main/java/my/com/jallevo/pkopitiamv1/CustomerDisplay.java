/*
 * Drives a customer-facing secondary screen that shows either background media or the current
 * sale. onCreate reads the first row of t_setting to pick the layout and media mode. In video mode
 * the SurfaceHolder callbacks create, start and release a muted, looping MediaPlayer. In image
 * mode a Handler cycles the .jpg files of a folder every five seconds. The public display_*
 * methods, which rely on the views and databases onCreate sets up, switch between the cart list
 * (t_cart), a sent-order list (t_invoice_item), a checkout QR code, a payment summary and a blank
 * panel over the media.
 */
package my.com.jallevo.pkopitiamv1;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class CustomerDisplay extends BasePresentation implements SurfaceHolder.Callback, MediaPlayer.OnPreparedListener, View.OnTouchListener {

    private SurfaceView mPlayerView;//界面控件
    private SurfaceHolder holder;//界面控制器
    /**
     * Created anew in prepareMediaPlayer and set back to null in releaseMediaPlayer;
     * startMediaPlayer uses null as the sign that it must build a player first.
     */
    private MediaPlayer mp;//播放器类
    /**
     * Stays empty when get_video_path finds no .mp4, and prepareMediaPlayer then gives the player
     * no data source.
     */
    String video_file_path = "";

    String image_file_path = "";
    private List<String> arrayList;
    private FrameLayout container;
    private ListView listView;
    SQLiteDatabase posDB, tranDB;

    FrameLayout cart_panel, payment_panel;

    ImageView qr_code_imageView;
    TextView tv_welcome_text, tv_before_tax, tv_service_charge, tv_tax, tv_total, tv_payment_due, tv_payment_total, tv_payment_change, tv_payment_message;

    /**
     * Offset from the finger's raw screen position to the view's position, captured on ACTION_DOWN
     * so that dragging keeps the grab point under the finger.
     */
    float dX;
    float dY;
    /**
     * Last handled touch action, used on ACTION_UP to tell a tap (down then up) from a drag (down,
     * move, up).
     */
    int lastAction;
    private String path;

    private AssetFileDescriptor fd = null;

    String setting_company_name = "";
    /**
     * Settings default to empty strings, so with no t_setting row the equals checks in onCreate
     * choose the split layout and image mode.
     */
    String setting_sunmi_t2_vice_screen_display_style = "", setting_sunmi_t2_vice_screen_media_mode = "", setting_sunmi_t2_vice_screen_video_path = "", setting_sunmi_t2_vice_screen_image_path = "";
    String setting_sunmi_t2_vice_screen = "";

    ImageView mImageView;

    Handler handler;
    Runnable runnable;

    Context this_context;
    /**
     * Full paths of the .jpg files to cycle through; replaced by the list get_image_path returns
     * in onCreate.
     */
    ArrayList<String> image_list = new ArrayList<String>();

    int total_image = 0;
    /**
     * Index of the image the runnable shows next; it stays within 0..total_image-1.
     */
    int current_image_index = 0;

    public CustomerDisplay(Context outerContext, Display display) {
        super(outerContext, display);
        this_context = outerContext;
    }

    public CustomerDisplay(Context outerContext, Display display, String path) {
        super(outerContext, display);
        this_context = outerContext;
        this.path = path;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both databases are opened by name from the outer context, and the display_* methods
        // query them later, so onCreate must run before those methods.
        posDB = this_context.openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);

        // Only the first row of t_setting is read; any further rows are ignored.
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        if (cursor != null && cursor.moveToFirst()) {
            setting_company_name = cursor.getString(cursor.getColumnIndex("set_company_name"));
            setting_company_name = cursor.getString(cursor.getColumnIndex("set_company_name"));

            setting_sunmi_t2_vice_screen_display_style = cursor.getString(cursor.getColumnIndex("set_sunmi_t2_vice_screen_display_style"));
            setting_sunmi_t2_vice_screen_media_mode = cursor.getString(cursor.getColumnIndex("set_sunmi_t2_vice_screen_media_mode"));
            setting_sunmi_t2_vice_screen = cursor.getString(cursor.getColumnIndex("set_sunmi_t2_vice_screen"));
            setting_sunmi_t2_vice_screen_video_path = cursor.getString(cursor.getColumnIndex("set_sunmi_t2_vice_screen_video_path"));
            setting_sunmi_t2_vice_screen_image_path = cursor.getString(cursor.getColumnIndex("set_sunmi_t2_vice_screen_image_path"));

        }
        cursor.close();

        // Any style other than the exact text FULL_SCREEN_MEDIA selects the split layout.
        if (setting_sunmi_t2_vice_screen_display_style.equals("FULL_SCREEN_MEDIA")) {
            setContentView(R.layout.vice_customer_layout_v2);
        } else {
            setContentView(R.layout.vice_customer_layout_v2_split);
        }

        cart_panel = (FrameLayout) findViewById(R.id.cart_panel);
        payment_panel = (FrameLayout) findViewById(R.id.payment_panel);
        mPlayerView = (SurfaceView) findViewById(R.id.mPlayerView);
        mImageView = (ImageView) findViewById(R.id.mImageView);

        // Only the exact text VIDEO selects video; every other mode, empty included, shows the
        // image view.
        if (setting_sunmi_t2_vice_screen_media_mode.equals("VIDEO")) {
            mPlayerView.setVisibility(View.VISIBLE);
            mImageView.setVisibility(View.GONE);

        } else {
            mPlayerView.setVisibility(View.GONE);
            mImageView.setVisibility(View.VISIBLE);
        }

        container = (FrameLayout) findViewById(R.id.playerContainer);

        holder = mPlayerView.getHolder();//video要先输入SurfaceHolder对象
        holder.setFixedSize(mPlayerView.getWidth(), mPlayerView.getHeight());//设置分辨率
        // Registering the callback makes surfaceCreated run once the surface exists, and in video
        // mode that is where the player is prepared.
        holder.addCallback(this);  //添加SurfaceHolder事件监听

        listView = (ListView) findViewById(R.id.vice_listview);
        qr_code_imageView = (ImageView) findViewById(R.id.qr_code_imageView);

        tv_welcome_text = (TextView) findViewById(R.id.tv_welcome_text);
        tv_before_tax = (TextView) findViewById(R.id.tv_before_tax);
        tv_service_charge = (TextView) findViewById(R.id.tv_service_charge);
        tv_tax = (TextView) findViewById(R.id.tv_tax);
        tv_total = (TextView) findViewById(R.id.tv_total);
        tv_payment_due = (TextView) findViewById(R.id.tv_payment_due);
        tv_payment_total = (TextView) findViewById(R.id.tv_payment_total);
        tv_payment_change = (TextView) findViewById(R.id.tv_payment_change);
        tv_payment_message = (TextView) findViewById(R.id.tv_payment_message);

        tv_welcome_text.setText(setting_company_name);

        listView.setVisibility(View.VISIBLE);
        qr_code_imageView.setVisibility(View.GONE);

        if (setting_sunmi_t2_vice_screen_media_mode.equals("VIDEO")) {
            // The setting names a folder, not a file; get_video_path turns it into one .mp4 path
            // or "".
            video_file_path = get_video_path(setting_sunmi_t2_vice_screen_video_path);
        } else {
            image_list.clear();
            // An empty list, from a missing folder or no .jpg files, skips the slideshow, so
            // handler stays null and onStart and onStop do nothing.
            image_list = get_image_path(setting_sunmi_t2_vice_screen_image_path);

            if (!image_list.isEmpty()) {
                current_image_index = 0;
                total_image = image_list.size();

                // Cycle through the images every 5 seconds
                handler = new Handler();
                // Each run shows the current image if the file still exists, advances the index
                // and schedules itself again, so one posted run keeps the slideshow going.
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        File imgFile = new File(image_list.get(current_image_index));
                        if (imgFile.exists()) {
                            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                            mImageView.setImageBitmap(myBitmap);
                        }
                        current_image_index = current_image_index + 1;
                        // Wraps the index after the last image: with total_image 3 the shown index
                        // goes 0, 1, 2, then index becomes 3, 3 + 1 > 3 holds, and it resets to 0.
                        if (current_image_index + 1 > total_image) {
                            current_image_index = 0;
                        }
                        // Self-rescheduling is what makes the cycle repeat; onStop removes the
                        // pending run to stop it.
                        handler.postDelayed(this, 5000);
                    }
                };

                // Posting instead of calling run directly makes the first image appear only after
                // onCreate returns and the looper runs the message.
                handler.post(runnable);

                // Sets each existing image on the same view in turn, so after the loop the view
                // holds the last readable file until the posted runnable replaces it with image 0.
                for (String this_image_path : image_list) {
                    File imgFile = new File(this_image_path);
                    if (imgFile.exists()) {
                        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                        mImageView.setImageBitmap(myBitmap);
                    }
                }
            }

        }

        Log.d("PKopitiamCusDisplay", "Path: " + video_file_path);

        // Same view as cart_panel; the touch listener lets it be dragged around the screen.
        View dragView = findViewById(R.id.cart_panel);
        dragView.setOnTouchListener(this);

        // Initial state: cart panel shown, payment panel hidden, matching display_cart.
        cart_panel.setVisibility(View.VISIBLE);
        payment_panel.setVisibility(View.GONE);
    }

    @Override
    protected void onStart() {
        // Removing before posting keeps a single chain of runs, so a restart does not double the
        // slideshow speed.
        super.onStart();
        if (handler != null) {
            handler.removeCallbacks(runnable);
            handler.post(runnable);
        }
    }

    @Override
    protected void onStop() {
        // Stops the slideshow while the presentation is not visible; onStart resumes it from
        // current_image_index.
        if (handler != null) {
            handler.removeCallbacks(runnable);
        }
        super.onStop();
    }

    public void surfaceCreated(SurfaceHolder holder) {//SurfaceView被创建的时候
        // The player needs a live surface to draw on, so it is built here and not in onCreate.
        if (setting_sunmi_t2_vice_screen_media_mode.equals("VIDEO")) {
            prepareMediaPlayer();
        }
    }

    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
    }

    //SurfaceView被销毁
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The player holds the now-invalid surface, so it is released; releaseMediaPlayer does
        // nothing outside video mode.
        releaseMediaPlayer();
    }

    public void onPrepared(MediaPlayer mp) {// video播放之前会先自动调用次方法
        // Starts playback once the player reports it is prepared, but only in video mode.
        if (setting_sunmi_t2_vice_screen_media_mode.equals("VIDEO")) {
            startMediaPlayer();
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Masked action ignores the pointer index bits, so multi-touch events map to the same
        // cases.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Example: view x 100 and finger raw x 150 give dX -50; a later move to raw x 200
                // sets x to 150, keeping the same 50-pixel grab offset.
                dX = view.getX() - event.getRawX();
                dY = view.getY() - event.getRawY();
                lastAction = MotionEvent.ACTION_DOWN;
                break;

            case MotionEvent.ACTION_MOVE:
                view.setY(event.getRawY() + dY);
                view.setX(event.getRawX() + dX);
                lastAction = MotionEvent.ACTION_MOVE;
                break;

            case MotionEvent.ACTION_UP:
                // A release straight after a press, with no move between, counts as a click.
                if (lastAction == MotionEvent.ACTION_DOWN)
                    Toast.makeText(this_context, "Clicked!", Toast.LENGTH_SHORT).show();
                break;

            default:
                // Returning false for other actions, such as cancel, leaves them to other
                // handlers; true for the handled ones keeps the gesture coming to this view.
                return false;
        }

        return true;
    }


    public void prepareMediaPlayer() {//创建mp并准备video
        // Each call builds a new player and attaches it to the current surface holder.
        mp = new MediaPlayer();  //new Mediaplayer
        mp.setDisplay(holder);

        // With no video path the player keeps the display but gets no data source and is never
        // prepared.
        if (!video_file_path.equals("")) {
            try {

                Uri this_uri = Uri.parse(video_file_path);
                mp.setDataSource(this_context, this_uri);
                // prepare is synchronous, so this call blocks until the file is ready or throws
                // IOException, which is only logged.
                mp.prepare();//准备播放
                mp.setOnPreparedListener(this);
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // Left and right volume 0 mutes the video; looping restarts it at the end without
                // any callback.
                mp.setVolume(0, 0);
                mp.setLooping(true);//设置循环播放，直到手动flase或者手动调用mp.stop()才结束
            } catch (IOException e) {
                Log.e("Video", "Exception catch: " + e);
            }
        }
    }


    public void releaseMediaPlayer() {
        // Release runs only in video mode; in image mode no player is ever created here.
        if (setting_sunmi_t2_vice_screen_media_mode.equals("VIDEO")) {
            if (mp != null) {
                mp.release();
                mp = null;
            }
        }

    }

    public void startMediaPlayer() {
        if (setting_sunmi_t2_vice_screen_media_mode.equals("VIDEO")) {
            if (mp != null) {
                mp.start();
            } else {
                // A released player is null, so starting again first builds and prepares a new
                // one.
                prepareMediaPlayer();
                mp.start();
            }
        }
    }

    /**
     * Returns the full path of an .mp4 in the folder, or "" if the folder cannot be listed or has
     * none. When several match, the last one in listFiles order wins, and that order is not
     * guaranteed.
     */
    public String get_video_path(String video_folder_path) {
        String actual_video_path = "";

        String path = video_folder_path;
        Log.d("VideoPath", "Path: " + path);

        File directory = new File(path);
        File[] files = directory.listFiles();
        if (files != null) {
            Log.d("VideoPath", "Folder Size: " + files.length);
            for (int i = 0; i < files.length; i++) {
                Log.d("VideoPath", "FileName:" + files[i].getName());

                try {
                    // The extension test is case-sensitive and compares the last four characters;
                    // "clip.mp4" matches, "clip.MP4" does not, and names shorter than four
                    // characters throw, which the empty catch skips.
                    if (files[i].getName().substring(files[i].getName().length() - 4).equals(".mp4")) {
                        // Joined with "/", so a folder setting ending in a slash gives a double
                        // slash in the path.
                        actual_video_path = video_folder_path + "/" + files[i].getName();
                        Log.d("VideoPath", "Video File: " + files[i].getName());
                    }
                } catch (Exception ex) {
                }
            }

        }

        return actual_video_path;
    }


    /**
     * Collects full paths of all .jpg files in the folder in listFiles order; returns an empty
     * list when the folder is missing, unreadable or has no matches.
     */
    public ArrayList<String> get_image_path(String image_folder_path) {
        ArrayList<String> get_image_list = new ArrayList<String>();
        String actual_image_path = "";

        File directory = new File(image_folder_path);
        File[] files = directory.listFiles();
        if (files != null) {
            Log.d("ImagePath", "Folder Size: " + files.length);
            for (int i = 0; i < files.length; i++) {
                Log.d("ImagePath", "FileName:" + files[i].getName());

                try {
                    // Same four-character, case-sensitive check as the video search: ".jpeg" and
                    // ".JPG" names are not included.
                    if (files[i].getName().substring(files[i].getName().length() - 4).equals(".jpg")) {
                        actual_image_path = image_folder_path + "/" + files[i].getName();
                        get_image_list.add(actual_image_path);
                        Log.d("ImagePath", "Video File: " + files[i].getName());
                    }
                } catch (Exception ex) {
                }
            }
        }

        return get_image_list;

    }

    /**
     * Shows the rows of t_cart with their add-ons and instructions, and copies the four totals
     * from the caller into the summary views. The displayed totals are the arguments, not the sums
     * computed from the rows.
     */
    public void display_cart(String before_tax_amount, String service_charge_amount, String tax_amount, String total_amount) {
        cart_panel.setVisibility(View.VISIBLE);
        payment_panel.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        qr_code_imageView.setVisibility(View.GONE);

        double sum_service_charge = 0;
        double sum_gst = 0;
        double sum_before_gst_amount = 0;
        double sum_amount = 0;

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        Cursor c = posDB.rawQuery("SELECT * FROM t_cart ", null);
        // With an empty cart the list stays empty and the adapter clears any rows shown before.
        if (c != null && c.getCount() > 0) {

            c.moveToFirst();
            if (c != null) {
                do {
                    String crt_id = c.getString(c.getColumnIndex("crt_id"));
                    String crt_name = c.getString(c.getColumnIndex("crt_product_name"));
                    String crt_code = c.getString(c.getColumnIndex("crt_product_code"));
                    String crt_barcode = c.getString(c.getColumnIndex("crt_product_barcode"));
                    String crt_quantity = c.getString(c.getColumnIndex("crt_quantity"));
                    String crt_uom = c.getString(c.getColumnIndex("crt_uom"));
                    String crt_amount = c.getString(c.getColumnIndex("crt_total_amount"));
                    String crt_unit_price = c.getString(c.getColumnIndex("crt_price"));
                    String crt_service_charge = c.getString(c.getColumnIndex("crt_total_service_charge"));

                    // A new map per row is needed because the list keeps references; reusing one
                    // map would make every row show the last item.
                    map = new HashMap<String, String>();

                    map.put("id", crt_id);
                    map.put("code", crt_code);
                    map.put("name", crt_name);
                    map.put("barcode", crt_barcode);
                    // Quantity and unit are joined with a space, for example "2" and "pcs" give "2
                    // pcs".
                    map.put("quantity", crt_quantity + " " + crt_uom);
                    // Amounts are parsed as float and shown with two decimals, for example "3.5"
                    // becomes "3.50".
                    map.put("amount", String.format("%.2f", Float.valueOf(crt_amount)));
                    map.put("unit_price", String.format("%.2f", Float.valueOf(crt_unit_price)));
                    map.put("service_charge", String.format("%.2f", Float.valueOf(crt_service_charge)));

                    String this_addon_name = "";

                    // One query per cart row, bound by crt_id, fetches that row's add-ons from
                    // t_cart_addon.
                    Cursor c_cart_addon = posDB.rawQuery("select * from t_cart_addon where crd_crt_id = ? ; ", new String[]{String.valueOf(crt_id)});
                    if (c_cart_addon != null && c_cart_addon.getCount() > 0) {
                        c_cart_addon.moveToFirst();

                        if (c_cart_addon != null) {
                            do {
                                // Each add-on adds one line, for example " + Egg x 1\n", so two
                                // add-ons give two lines in order.
                                this_addon_name = this_addon_name + " + " + c_cart_addon.getString(c_cart_addon.getColumnIndex("crd_addon_name")) + " x " +  c_cart_addon.getString(c_cart_addon.getColumnIndex("crd_quantity"))  + "\n";
                            } while (c_cart_addon.moveToNext());
                        }
                    }
                    c_cart_addon.close();

                    String this_instruction_name = "";
                    Cursor c_cart_instruction = posDB.rawQuery("select * from t_cart_instruction where  cri_crt_id = ? ; ", new String[]{String.valueOf(crt_id)});
                    if (c_cart_instruction != null && c_cart_instruction.getCount() > 0) {
                        c_cart_instruction.moveToFirst();

                        if (c_cart_instruction != null) {
                            do {
                                // Each instruction adds one line starting with " * ".
                                this_instruction_name = this_instruction_name + " * " + c_cart_instruction.getString(c_cart_instruction.getColumnIndex("cri_instruction_name"))   + "\n";
                            } while (c_cart_instruction.moveToNext());
                        }
                    }
                    c_cart_instruction.close();

                    // The service charge note is added only when the row's charge is above zero,
                    // read as a float from the same column.
                    if (c.getFloat(c.getColumnIndex("crt_total_service_charge")) > 0) {
                        map.put("other", this_addon_name + this_instruction_name + "\nIncluded Service Charge: " + String.valueOf(c.getFloat(c.getColumnIndex("crt_total_service_charge"))));
                    } else {
                        map.put("other", this_addon_name + this_instruction_name);
                    }


                    mylist.add(map);

                    // Running sums over all cart rows, each column parsed as a float and added to
                    // a double.
                    sum_service_charge = sum_service_charge + Float.valueOf(c.getString(c.getColumnIndex(("crt_total_service_charge"))));
                    sum_gst = sum_gst + Float.valueOf(c.getString(c.getColumnIndex(("crt_gst_amount"))));
                    sum_before_gst_amount = sum_before_gst_amount + Float.valueOf(c.getString(c.getColumnIndex(("crt_total_before_gst"))));
                    sum_amount = sum_amount + Float.valueOf(c.getString(c.getColumnIndex(("crt_total_amount"))));

                }
                while (c.moveToNext());
            }
        }
        c.close();

        // Only name, unit_price, quantity and amount are bound to the four row views; the other
        // keys are stored in the maps but not mapped to any view.
        SimpleAdapter cartListAdapter = new SimpleAdapter(this_context, mylist, R.layout.row_sunmi_t2_vice_screen_cart, new String[]{"name", "unit_price", "quantity", "amount"}, new int[]{R.id.list_pdt_name, R.id.list_pdt_unit_price, R.id.list_pdt_quantity, R.id.list_pdt_amount});
        listView.setAdapter(cartListAdapter);

        // Totals come from the caller as ready strings, so their format is set by the caller.
        tv_before_tax.setText(before_tax_amount);
        tv_service_charge.setText(service_charge_amount);
        tv_tax.setText(tax_amount);
        tv_total.setText(total_amount);
    }

    /**
     * Like display_cart, but reads SENT items of one or more orders from t_invoice_item in the
     * transaction database and adds each item's printer names to its extra text.
     */
    public void display_selected_order(String before_tax_amount, String service_charge_amount, String tax_amount, String total_amount, String order_no) {
        cart_panel.setVisibility(View.VISIBLE);
        payment_panel.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
        qr_code_imageView.setVisibility(View.GONE);

        ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
        HashMap<String, String> map = new HashMap<String, String>();

        // order_no can hold several comma-separated ids, quoted or not; each becomes one bound
        // argument.
        String[] order_ids = split_order_ids(order_no);
        StringBuilder placeholders = new StringBuilder();
        // Builds one placeholder per id, so three ids give "?,?,?" and the argument count matches
        // the array passed to rawQuery.
        for (int i = 0; i < order_ids.length; i++) {
            if (i > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
        }
        // Only items with status SENT are listed; items of the same orders in other states are
        // left out.
        String Query = "Select *  from t_invoice_item  where ivi_order_id in (" + placeholders + ")  and ivi_status = 'SENT'  ; ";
        Cursor c = tranDB.rawQuery(Query, order_ids);

        if (c != null && c.getCount() > 0) {

            c.moveToFirst();
            if (c != null) {
                do {
                    String crt_id = c.getString(c.getColumnIndex("ivi_id"));
                    String crt_name = c.getString(c.getColumnIndex("ivi_product_name"));
                    String crt_code = c.getString(c.getColumnIndex("ivi_product_code"));
                    String crt_barcode = c.getString(c.getColumnIndex("ivi_product_barcode"));
                    String crt_quantity = c.getString(c.getColumnIndex("ivi_quantity"));
                    String crt_uom = c.getString(c.getColumnIndex("ivi_uom"));
                    String crt_amount = c.getString(c.getColumnIndex("ivi_total_amount"));
                    String crt_price = c.getString(c.getColumnIndex("ivi_price"));
                    String crt_service_charge = c.getString(c.getColumnIndex("ivi_total_service_charge"));

                    map = new HashMap<String, String>();

                    map.put("id", crt_id);
                    map.put("code", crt_code);
                    map.put("name", crt_name);
                    map.put("barcode", crt_barcode);
                    map.put("quantity", crt_quantity + " " + crt_uom);
                    map.put("amount", String.format("%.2f", Float.valueOf(crt_amount)));
                    map.put("unit_price", String.format("%.2f", Float.valueOf(crt_price)));
                    map.put("service_charge", String.format("%.2f", Float.valueOf(crt_service_charge)));

                    String printer1 = c.getString(c.getColumnIndex("ivi_printer1"));
                    String printer2 = c.getString(c.getColumnIndex("ivi_printer2"));
                    String printer3 = c.getString(c.getColumnIndex("ivi_printer3"));
                    String printer4 = c.getString(c.getColumnIndex("ivi_printer4"));
                    String printer5 = c.getString(c.getColumnIndex("ivi_printer5"));

                    String btprinter1 = c.getString(c.getColumnIndex("ivi_bt_printer1"));
                    String btprinter2 = c.getString(c.getColumnIndex("ivi_bt_printer2"));
                    String btprinter3 = c.getString(c.getColumnIndex("ivi_bt_printer3"));
                    String btprinter4 = c.getString(c.getColumnIndex("ivi_bt_printer4"));
                    String btprinter5 = c.getString(c.getColumnIndex("ivi_bt_printer5"));

                    // Five printer and five Bluetooth printer columns are joined with single
                    // spaces into one string.
                    String printer_list = printer1 + " " + printer2 + " " + printer3 + " " + printer4 + " " + printer5;
                    printer_list = printer_list + " " + btprinter1 + " " + btprinter2 + " " + btprinter3 + " " + btprinter4 + " " + btprinter5;

                    // The "Printer(s): " prefix is added only when something other than spaces
                    // remains after trimming.
                    if (!printer_list.trim().equals("")){
                        printer_list = "Printer(s): " + printer_list;
                    }


                    String this_addon_name = "";

                    // Add-ons for the invoice item are looked up by ivi_id from
                    // t_invoice_item_addon.
                    Cursor c_cart_addon = tranDB.rawQuery("select * from t_invoice_item_addon where ivd_ivi_id = ? ; ", new String[]{String.valueOf(c.getString(c.getColumnIndex("ivi_id")))});
                    if (c_cart_addon != null && c_cart_addon.getCount() > 0) {
                        c_cart_addon.moveToFirst();

                        if (c_cart_addon != null) {
                            do {
                                this_addon_name = this_addon_name + " + " + c_cart_addon.getString(c_cart_addon.getColumnIndex("ivd_addon_name")) + " x " +  c_cart_addon.getString(c_cart_addon.getColumnIndex("ivd_quantity"))  + "\n";
                            } while (c_cart_addon.moveToNext());
                        }
                    }
                    c_cart_addon.close();

                    String this_instruction_name = "";
                    Cursor c_cart_instruction = tranDB.rawQuery("select * from t_invoice_item_instruction where  ivt_ivi_id = ? ; ", new String[]{String.valueOf(c.getString(c.getColumnIndex("ivi_id")))});
                    if (c_cart_instruction != null && c_cart_instruction.getCount() > 0) {
                        c_cart_instruction.moveToFirst();

                        if (c_cart_instruction != null) {
                            do {
                                this_instruction_name = this_instruction_name + " * " + c_cart_instruction.getString(c_cart_instruction.getColumnIndex("ivt_instruction_name"))   + "\n";
                            } while (c_cart_instruction.moveToNext());
                        }
                    }
                    c_cart_instruction.close();

                    // The extra text puts add-ons first, then instructions, then printers, then
                    // the service charge only when it is above zero.
                    if (c.getFloat(c.getColumnIndex("ivi_total_service_charge")) > 0) {
                        map.put("other", this_addon_name + this_instruction_name + printer_list + "\nService Charge: " + String.valueOf(c.getFloat(c.getColumnIndex("ivi_total_service_charge"))));
                    } else {
                        map.put("other", this_addon_name + this_instruction_name + printer_list);
                    }


                    mylist.add(map);

                }
                while (c.moveToNext());
            }
        }
        c.close();

        SimpleAdapter cartListAdapter = new SimpleAdapter(this_context, mylist, R.layout.row_sunmi_t2_vice_screen_cart, new String[]{"name", "unit_price", "quantity", "amount"}, new int[]{R.id.list_pdt_name, R.id.list_pdt_unit_price, R.id.list_pdt_quantity, R.id.list_pdt_amount});
        listView.setAdapter(cartListAdapter);

        tv_before_tax.setText(before_tax_amount);
        tv_service_charge.setText(service_charge_amount);
        tv_tax.setText(tax_amount);
        tv_total.setText(total_amount);
    }

    /**
     * Splits a comma-separated list of order ids, trims each part and strips one pair of matching
     * single or double quotes, turning a doubled quote inside into one. Example: "'A1', 'B''2'"
     * gives ["A1", "B'2"], and "7, 8" gives ["7", "8"].
     */
    private String[] split_order_ids(String order_no) {
        String[] parts = order_no.split(",");
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i].trim();
            // Requiring length of at least 2 keeps a lone quote character from being stripped to
            // an empty string.
            if (part.length() >= 2 && part.startsWith("'") && part.endsWith("'")) {
                part = part.substring(1, part.length() - 1).replace("''", "'");
            } else if (part.length() >= 2 && part.startsWith("\"") && part.endsWith("\"")) {
                part = part.substring(1, part.length() - 1).replace("\"\"", "\"");
            }
            parts[i] = part;
        }
        return parts;
    }

    /**
     * Replaces the item list with a QR code of qr_string and shows the totals; an encoding error
     * is only printed, leaving the image view as it was.
     */
    public void display_checkout_info(String before_tax_amount, String service_charge_amount, String tax_amount, String total_amount, String qr_string) {
        cart_panel.setVisibility(View.VISIBLE);
        payment_panel.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        qr_code_imageView.setVisibility(View.VISIBLE);

        try {
            // encodeAsBitmap returns null when zxing rejects the input with
            // IllegalArgumentException, and a null bitmap clears the image view.
            Bitmap bitmap = encodeAsBitmap(qr_string);
            qr_code_imageView.setImageBitmap(bitmap);
        } catch (WriterException e) {
            e.printStackTrace();
        }
        tv_before_tax.setText(before_tax_amount);
        tv_service_charge.setText(service_charge_amount);
        tv_tax.setText(tax_amount);
        tv_total.setText(total_amount);


    }

    /**
     * Hides the cart and shows the payment panel with the four caller-supplied strings.
     */
    public void display_paid_info(String payment_due, String payment_total, String payment_change, String message) {
        cart_panel.setVisibility(View.GONE);
        payment_panel.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        qr_code_imageView.setVisibility(View.GONE);

        tv_payment_due.setText(payment_due);
        tv_payment_total.setText(payment_total);
        tv_payment_change.setText(payment_change);
        tv_payment_message.setText(message);

    }

    /**
     * Hides both panels and their contents so only the background video or image remains visible.
     */
    public void display_blank_with_video() {
        cart_panel.setVisibility(View.GONE);
        payment_panel.setVisibility(View.GONE);
        listView.setVisibility(View.GONE);
        qr_code_imageView.setVisibility(View.GONE);
    }

    /**
     * Encodes the text as a QR code into a 200 by 200 ARGB bitmap, black modules on white. Returns
     * null when zxing throws IllegalArgumentException; WriterException goes to the caller.
     */
    Bitmap encodeAsBitmap(String qr_code) throws WriterException {
        final int WHITE = 0xFFFFFFFF;
        final int BLACK = 0xFF000000;
        final int WIDTH = 200;
        final int HEIGHT = 200;

        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(qr_code, BarcodeFormat.QR_CODE, WIDTH, HEIGHT, null);
        } catch (IllegalArgumentException iae) {
            // Unsupported format
            return null;
        }
        // Width and height are read from the matrix rather than taken from the requested size.
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        // Pixels are stored row by row, index y * w + x; with w 200 the module at x 3, y 2 lands
        // at index 403.
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                pixels[offset + x] = result.get(x, y) ? BLACK : WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        // Stride equals the width, because the array holds the rows back to back with no padding.
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
        return bitmap;
    }
}
