package my.com.jallevo.pkopitiamv1;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import java.util.Calendar;
import org.w3c.dom.NodeList;

/**
 * Fragment that holds the cloud sync screen: the sync server URLs, the sync buttons
 * and the report date picker.
 */
public class f_cloud_sync extends Fragment {
    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;
    String this_time_stamp = "";
    String this_time_stamp_date = "";
    String android_id;

    String cloud_server = "";
    String cloud_username = "";
    String cloud_password = "";
    String cloud_password_raw = "demo";
    String URL_login_check;
    String URL_sync_product;
    String URL_sync_addon;
    String URL_sync_addon_matrix;
    String URL_sync_addon_matrix_clear;
    String URL_sync_flavor;
    String URL_sync_flavor_matrix;
    String URL_sync_flavor_matrix_clear;
    String URL_sync_drink;
    String URL_sync_drink_matrix;
    String URL_sync_drink_matrix_clear;
    String URL_sync_instruction;
    String URL_sync_instruction_matrix;
    String URL_sync_instruction_matrix_clear;
    String URL_sync_category;
    String URL_sync_menu_group;
    String URL_sync_customer;
    String URL_sync_gst;
    String URL_sync_payment;
    String URL_sync_voucher;
    String URL_sync_discount;
    String URL_sync_user;
    String URL_sync_deletion;
    String URL_sync_download;
    String URL_sync_order_header;
    String URL_sync_invoice_header;
    String URL_sync_invoice_item;
    String URL_sync_invoice_item_addon;
    String URL_sync_invoice_item_instruction;
    String URL_sync_invoice_payment;
    String URL_sync_void_item;
    String URL_sync_cash_transaction;
    String URL_sync_closing;
    String URL_sync_closing_payment_mode;

    NodeList nodelist_addon;
    NodeList nodelist_addon_matrix;
    NodeList nodelist_category;
    NodeList nodelist_customer;
    NodeList nodelist_discount;
    NodeList nodelist_drink;
    NodeList nodelist_drink_matrix;
    NodeList nodelist_flavor;
    NodeList nodelist_flavor_matrix;
    NodeList nodelist_gst;
    NodeList nodelist_instruction;
    NodeList nodelist_instruction_matrix;
    NodeList nodelist_menu_group;
    NodeList nodelist_payment;
    NodeList nodelist_product;
    NodeList nodelist_upload;
    NodeList nodelist_user;
    NodeList nodelist_voucher;
    ProgressDialog pDialog;

    boolean sync_mode_upload = false;
    boolean sync_mode_download = false;
    boolean sync_mode_upload_sales = false;
    String pkopitiam_server_type ="";
    public static Fragment newInstance(Context context) {
        f_cloud_sync f = new f_cloud_sync();
        return f;
    }

    TextView textView_selected_date;
    private int picker_dy, picker_mon, picker_yr;
    private int dy, hr, min, mon, sec, yr;
    Integer upload_counter = 0;
    String set_use_big_data_server ="";
    String report_selected_date ="";



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);
        View view = inflater.inflate(R.layout.f_cloud_sync, null);

        /* Get device candidate identification */
        android_id = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        /*get cloud server url and username if any */
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        if (cursor != null) {
            if  (cursor.moveToFirst()) {
                set_use_big_data_server = cursor.getString(cursor.getColumnIndex("set_use_big_data_server"));
                cloud_server = (cursor.getString(cursor.getColumnIndex("set_cloud_server")));
                cloud_username = (cursor.getString(cursor.getColumnIndex("set_cloud_username")));
                cloud_password_raw = (cursor.getString(cursor.getColumnIndex("set_cloud_password")));
                cloud_password = md5(cloud_password_raw);
            }
        }
        cursor.close();


        if (cloud_server.equals("")) {
            pkopitiam_server_type = "PSYNC";
            cloud_server = getString(R.string.system_sync_server_url);
        } else {
            pkopitiam_server_type = "PKOPITIAM_BIG_DATA";
            cloud_server = "http://" + cloud_server;
        }

        URL_login_check = cloud_server + "/sync/login.php";
        URL_sync_product = cloud_server + "/sync/product.php";
        URL_sync_addon  = cloud_server + "/sync/addon.php";
        URL_sync_addon_matrix = cloud_server + "/sync/addon_matrix.php";
        URL_sync_addon_matrix_clear = cloud_server + "/sync/addon_matrix_clear.php";
        URL_sync_flavor  = cloud_server + "/sync/flavor.php";
        URL_sync_flavor_matrix = cloud_server + "/sync/flavor_matrix.php";
        URL_sync_flavor_matrix_clear = cloud_server + "/sync/flavor_matrix_clear.php";
        URL_sync_drink  = cloud_server + "/sync/drink.php";
        URL_sync_drink_matrix = cloud_server + "/sync/drink_matrix.php";
        URL_sync_drink_matrix_clear = cloud_server + "/sync/drink_matrix_clear.php";
        URL_sync_instruction  = cloud_server + "/sync/instruction.php";
        URL_sync_instruction_matrix = cloud_server + "/sync/instruction_matrix.php";
        URL_sync_instruction_matrix_clear = cloud_server + "/sync/instruction_matrix_clear.php";
        URL_sync_category = cloud_server + "/sync/category.php";
        URL_sync_menu_group = cloud_server + "/sync/menu_group.php";
        URL_sync_customer = cloud_server + "/sync/customer.php";
        URL_sync_gst = cloud_server + "/sync/gst.php";
        URL_sync_payment = cloud_server + "/sync/payment_mode.php";
        URL_sync_voucher = cloud_server + "/sync/voucher.php";
        URL_sync_discount = cloud_server + "/sync/discount.php";
        URL_sync_user = cloud_server + "/sync/user.php";
        URL_sync_deletion = cloud_server + "/sync/deletion.php";
        URL_sync_download = cloud_server + "/sync/everything.php";

        URL_sync_order_header = cloud_server + "/sync/order_header.php";
        URL_sync_invoice_header = cloud_server + "/sync/invoice_header.php";
        URL_sync_invoice_item = cloud_server + "/sync/invoice_item.php";
        URL_sync_invoice_item_addon = cloud_server + "/sync/invoice_item_addon.php";
        URL_sync_invoice_item_instruction = cloud_server + "/sync/invoice_item_instruction.php";
        URL_sync_invoice_payment = cloud_server + "/sync/invoice_payment.php";
        URL_sync_void_item = cloud_server + "/sync/void_item.php";
        URL_sync_cash_transaction = cloud_server + "/sync/cash_transaction.php";

        URL_sync_closing = cloud_server + "/sync/closing.php";
        URL_sync_closing_payment_mode = cloud_server + "/sync/closing_payment_mode.php";


// date picking function
        textView_selected_date =  (TextView)view.findViewById(R.id.textView_selected_date);
// sync button
        ImageButton button_sync = (ImageButton) view.findViewById(R.id.button_sync);
        button_sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (set_use_big_data_server.equals("YES"))  {
                    Toast toast = Toast.makeText(getActivity(), "This Sync mode is not allow if PKopitiam Big Data Setting is Active", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();

                } else {

                    Log.d("PSync", "Sync Button Pressed");
                    sync_mode_upload = true;
                    sync_mode_upload_sales = true;
                    sync_mode_download = true;
                    pkopitiambigdata_sync_v2 my_pkopitiambigdata_sync = new pkopitiambigdata_sync_v2(getContext(), getActivity());
                    my_pkopitiambigdata_sync.sync_now(sync_mode_upload, sync_mode_download, sync_mode_upload_sales);
                }
            }
        });

        ImageButton button_download = (ImageButton) view.findViewById(R.id.button_download);
        button_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("PSync", "Sync Button Pressed");
                sync_mode_upload = false;
                sync_mode_upload_sales = false;
                sync_mode_download = true;
                pkopitiambigdata_sync_v2 my_pkopitiambigdata_sync = new pkopitiambigdata_sync_v2(getContext(), getActivity());
                my_pkopitiambigdata_sync.sync_now(sync_mode_upload, sync_mode_download, sync_mode_upload_sales);
            }
        });
        ImageButton button_upload = (ImageButton) view.findViewById(R.id.button_upload);
        button_upload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (set_use_big_data_server.equals("YES"))  {
                    Toast toast = Toast.makeText(getActivity(), "This Sync mode is not allow if PKopitiam Big Data Setting is Active", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                } else {
                    Log.d("PSync", "Sync Button Pressed");
                    sync_mode_upload = true;
                    sync_mode_upload_sales = false;
                    sync_mode_download = false;
                    pkopitiambigdata_sync_v2 my_pkopitiambigdata_sync = new pkopitiambigdata_sync_v2(getContext(), getActivity());
                    my_pkopitiambigdata_sync.sync_now(sync_mode_upload, sync_mode_download, sync_mode_upload_sales);
                }
            }
       });
        ImageButton button_upload_sales = (ImageButton) view.findViewById(R.id.button_upload_sales);
        button_upload_sales.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d("PSync", "Sync Button Pressed");
                sync_mode_upload = false;
                sync_mode_upload_sales = true;
                sync_mode_download = false;
                pkopitiambigdata_sync_v2 my_pkopitiambigdata_sync = new pkopitiambigdata_sync_v2(getContext(), getActivity());
                my_pkopitiambigdata_sync.sync_now(sync_mode_upload, sync_mode_download, sync_mode_upload_sales);

            }
        });
        ImageButton button_mark = (ImageButton) view.findViewById(R.id.button_mark);
        button_mark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
    //To make all your data upload again
                mark_data_to_resync();
            }
        });
        /* date picking function */
        final Calendar cal = Calendar.getInstance();
        picker_yr = cal.get(Calendar.YEAR);
        picker_mon = cal.get(Calendar.MONTH);
        picker_dy = cal.get(Calendar.DATE);
        report_selected_date = picker_yr + "-" + String.format("%02d", (picker_mon + 1)) + "-" + String.format("%02d", picker_dy);
        textView_selected_date.setText(report_selected_date);
        ImageButton button_pick_date = (ImageButton) view.findViewById(R.id.button_pick_date);
        button_pick_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DatePickerDialog(getActivity(),  R.style.datepicker, dateListener, picker_yr, picker_mon, picker_dy).show();
            }
        });

        if (set_use_big_data_server.equals("YES")) {
            ColorMatrix grayscaleMatrix = new ColorMatrix();
            grayscaleMatrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(grayscaleMatrix);
            button_sync.setColorFilter(filter);
            button_upload.setColorFilter(filter);

        }

        if (!isNetworkConnected()) {
            Toast.makeText(((MainActivity) getActivity()), "Please check your Internet connection.", Toast.LENGTH_LONG).show();
        }

        return view;
    }


    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year1, int monthOfYear, int dayOfMonth) {
            picker_yr = year1;
            picker_mon = monthOfYear;
            picker_dy = dayOfMonth;
            report_selected_date = picker_yr + "-" + String.format("%02d", (picker_mon + 1)) + "-" + String.format("%02d", picker_dy);
            textView_selected_date.setText(report_selected_date);
        }
    };


}
