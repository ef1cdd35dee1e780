/*
 * Drives the cloud sync screen. When the view is created it opens two local SQLite databases and
 * reads the first t_setting row. That row chooses a server base, a server type and the
 * credentials, and every endpoint URL is derived from that base. The buttons set three phase flags
 * and pass them to pkopitiambigdata_sync_v2. A date picker fills report_selected_date, which the
 * mark dialog uses to reset sync flags in tranDB for one day. The inner AsyncTask holds a full
 * sync routine that runs in a fixed order: login, then a per-row GET upload of setup tables from
 * posDB, then one XML download upserted and pruned into posDB, then an upload of unsent sales and
 * cash rows from tranDB, each marked YES after it is sent. pSync_Login and pSync_upload_data share
 * one request-and-parse pattern and report true only for a SUCCESS status in the XML reply.
 */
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
import android.app.AlertDialog;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import java.io.IOException;
import java.io.InputStream;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormat;
import java.util.Map;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import java.util.HashMap;
import android.app.Dialog;

/**
 * Fragment that holds the cloud sync screen: the sync server URLs, the sync buttons
 * and the report date picker.
 */
public class f_cloud_sync extends Fragment {
    /**
     * posDB holds the setup tables that are uploaded and replaced by download. tranDB holds the
     * sales and cash tables that are only uploaded.
     */
    SQLiteDatabase posDB;
    /**
     * tranDB is read and written only by the sales phase of the task and by
     * MarkDateCustomListener. posDB serves t_setting, the setup upload and the download. Both
     * handles are opened in onCreateView and closed in onDestroy, so a query issued after
     * onDestroy would run against a closed database.
     */
    SQLiteDatabase tranDB;
    /******************************************************************************************************************
     SYNCHRONISATION METHODS SECTION
     *******************************************************************************************************************/
    String this_time_stamp = "";
    /**
     * This holds the date part of the current run's stamp, without time or trailing space. It is
     * set at the start of each run.
     */
    String this_time_stamp_date = "";
    /**
     * android_id is sent as d on download and as device_id with every sales and cash row.
     */
    String android_id;

    String cloud_server = "";
    /**
     * These credentials are sent as the u and p query values of the download request.
     */
    String cloud_username = "";
    /**
     * cloud_password holds the lowercase hex MD5 of cloud_password_raw and is the value sent as p
     * on every request. When the hash is computed it is 32 characters long, two per digest byte.
     * It stays empty when t_setting has no row, because the hash is only taken inside that branch.
     */
    String cloud_password = "";
    /**
     * cloud_password_raw keeps its initial text only when t_setting has no row. In that case it is
     * never hashed into cloud_password, so it never reaches a request.
     */
    String cloud_password_raw = "demo";
    /**
     * URL_login_check is read only by pSync_Login. The other URL_ fields are passed to
     * pSync_upload_data, except URL_sync_download, which the task opens itself with openStream.
     */
    String URL_login_check;
    /**
     * URL_sync_product through URL_sync_user each receive one GET per local setup row during the
     * setup upload. Each request carries that row's columns as query values, along with u, p and
     * d.
     */
    String URL_sync_product;
    String URL_sync_addon;
    String URL_sync_addon_matrix;
    /**
     * Addon, flavor, drink and instruction each have a row endpoint, an assignment endpoint and a
     * clear endpoint. The clear endpoint is called once with action=clear, after the rows of that
     * group and before its assignment rows are sent.
     */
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
    /**
     * URL_sync_deletion receives each t_sync_delete row as module, code1 and code2. The local row
     * is deleted after a successful send, so each deletion record is sent until one upload of it
     * succeeds.
     */
    String URL_sync_deletion;
    /**
     * URL_sync_download returns the single XML document from which all seventeen node lists are
     * read. It is the only request of the download phase.
     */
    String URL_sync_download;
    /**
     * URL_sync_order_header and the invoice, void, cash and closing URLs below are used only in
     * the sales phase. That phase runs only for the PKOPITIAM_BIG_DATA server type.
     */
    String URL_sync_order_header;
    // sales information
    String URL_sync_invoice_header;
    /**
     * The item, addon and instruction endpoints each receive one request per PENDING row. The
     * local row is flagged YES once that request returns true.
     */
    String URL_sync_invoice_item;
    String URL_sync_invoice_item_addon;
    String URL_sync_invoice_item_instruction;
    String URL_sync_invoice_payment;
    String URL_sync_void_item;
    // cash management
    String URL_sync_cash_transaction;
    /**
     * Closings are sent only when their batch is not DRAFT. Closing payment mode rows are sent
     * whatever their batch.
     */
    String URL_sync_closing;
    String URL_sync_closing_payment_mode;

    /**
     * The nodelist_ fields are DOM lists from getElementsByTagName. The download phase writes all
     * of them together, and each later download replaces them. They are not cleared after use, so
     * they keep referring to the last parsed document.
     */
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
    /**
     * These lists are filled from the downloaded document during the download phase and read only
     * there.
     */
    NodeList nodelist_product;
    /**
     * nodelist_upload is shared by pSync_upload_data and pSync_Login. Each of them overwrites it
     * with the upload or login elements of its own reply before looping over them, so its contents
     * only describe the most recent request.
     */
    NodeList nodelist_upload;
    NodeList nodelist_user;
    NodeList nodelist_voucher;
    //Synchronization Relative UI Components
    ProgressDialog pDialog;

    /**
     * These flags pick the phases: setup upload, download, and sales upload. Any combination can
     * be set.
     */
    boolean sync_mode_upload = false;
    /**
     * Every button handler writes these fields just before the call that reads them. Between
     * clicks they hold the phases chosen by the last button pressed.
     */
    boolean sync_mode_download = false;
    boolean sync_mode_upload_sales = false;
    /**
     * Only the exact value PKOPITIAM_BIG_DATA enables the sales upload and the sync batch prunes.
     */
    String pkopitiam_server_type ="";
    /**
     * newInstance ignores its context argument and returns a new fragment with no arguments
     * bundle. All setup happens later, in onCreateView.
     */
    public static Fragment newInstance(Context context) {
        return new f_cloud_sync();
    }

    /**
     * The label shows report_selected_date. It is set to today in onCreateView and replaced on
     * each pick in dateListener.
     */
    TextView textView_selected_date;
    /**
     * The picker fields hold the last chosen date with the zero-based month that Calendar and
     * DatePickerDialog both use. That lets them be passed straight back to the dialog so it
     * reopens on the last pick.
     */
    private int picker_dy, picker_mon, picker_yr;
    /**
     * These fields hold the clock reading taken when the task starts. They are overwritten on
     * every run.
     */
    private int dy, hr, min, mon, sec, yr;
    /**
     * This is shared by all sales tables and reset to zero before each table.
     */
    Integer upload_counter = 0;
    /**
     * Prunes and the menu group wipe run only when this is exactly YES.
     */
    String set_use_big_data_server ="";
    /**
     * report_selected_date is written as year, two-digit month and two-digit day joined by
     * hyphens. MarkDateCustomListener appends % to it, so it acts as a prefix match on
     * created_date.
     */
    String report_selected_date ="";



    /**
     * onCreateView opens both databases, loads the settings and builds the URLs, wires five
     * buttons and the date picker, and greys out the buttons that the big-data setting blocks. All
     * of this runs each time the view is created, so the database fields and URLs are reassigned
     * on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // openOrCreateDatabase creates the file when it does not exist yet. The t_setting query
        // below needs that table to exist in this file.
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);
        View view = inflater.inflate(R.layout.f_cloud_sync, null);

        /* Get device candidate identification */
        android_id = Settings.Secure.getString(getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        /*get cloud server url and username if any */
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        // Only the first t_setting row is read. If the table is empty, every field keeps its
        // initial value, so cloud_server stays empty and the default sync server is chosen below.
        if (cursor != null) {
            if  (cursor.moveToFirst()) {
                set_use_big_data_server = cursor.getString(cursor.getColumnIndex("set_use_big_data_server"));
                cloud_server = (cursor.getString(cursor.getColumnIndex("set_cloud_server")));
                cloud_username = (cursor.getString(cursor.getColumnIndex("set_cloud_username")));
                cloud_password_raw = (cursor.getString(cursor.getColumnIndex("set_cloud_password")));
                // The stored password is hashed before use. Only the hash is sent as p; the raw
                // value stays in cloud_password_raw.
                cloud_password = md5(cloud_password_raw);
            }
        }
        // The cursor is closed before the URLs are built, and nothing below reads it.
        cursor.close();


        // An empty host selects PSYNC and the bundled server URL; any other value selects
        // PKOPITIAM_BIG_DATA. Only the second type enables the task's sales phase and its prunes,
        // so this choice fixes which phases can run.
        if (cloud_server.equals("")) {
            pkopitiam_server_type = "PSYNC";
            cloud_server = getString(R.string.system_sync_server_url);
        } else {
            pkopitiam_server_type = "PKOPITIAM_BIG_DATA";
            cloud_server = "http://" + cloud_server;
        }

        // Each endpoint is fixed text built from the base at this moment. Changing cloud_server
        // later does not update the endpoints; they are rebuilt only on the next onCreateView.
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
        // everything.php serves the whole download in one reply, unlike the upload endpoints,
        // which take one row per request.
        URL_sync_download = cloud_server + "/sync/everything.php";

        // The order, invoice, void, cash and closing endpoints below are reached only by the sales
        // phase.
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
        // The sync button runs all three phases. It is refused with a toast when
        // set_use_big_data_server is YES; the upload button has the same check, and those two
        // buttons are the ones greyed out below.
        button_sync.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The comparison is exact, so only the text YES blocks these phases. A null
                // setting would throw here, because equals is called on the field.
                if (set_use_big_data_server.equals("YES"))  {
                    Toast toast = Toast.makeText(getActivity(), "This Sync mode is not allow if PKopitiam Big Data Setting is Active", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();

                } else {

                    Log.d("PSync", "Sync Button Pressed");
                    sync_mode_upload = true;
                    sync_mode_upload_sales = true;
                    sync_mode_download = true;
                    // Each click builds a new pkopitiambigdata_sync_v2 from the fragment's context
                    // and activity. The flags are passed in the order upload, download, sales,
                    // which matches the parameter order used by every button.
                    pkopitiambigdata_sync_v2 my_pkopitiambigdata_sync = new pkopitiambigdata_sync_v2(getContext(), getActivity());
                    my_pkopitiambigdata_sync.sync_now(sync_mode_upload, sync_mode_download, sync_mode_upload_sales);
                }
            }
        });

        ImageButton button_download = (ImageButton) view.findViewById(R.id.button_download);
        // The download button has no big-data check, unlike sync and upload. A download with that
        // setting on still reaches sync_now.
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
        // The upload button sends only setup data; the sales and download flags stay false.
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
        // The sales upload button is allowed whatever the big-data setting, and it sets only the
        // sales flag.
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
        // The mark button only opens the confirmation dialog. Nothing in the tables changes until
        // its confirm button is pressed.
        button_mark.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
    //To make all your data upload again
                mark_data_to_resync();
            }
        });
        /* date picking function */
        final Calendar cal = Calendar.getInstance();
        // The picker starts at today's date from the device calendar, so the mark dialog targets
        // today until another date is picked.
        picker_yr = cal.get(Calendar.YEAR);
        picker_mon = cal.get(Calendar.MONTH);
        picker_dy = cal.get(Calendar.DATE);
        // The month is shifted from Calendar's zero base, and both month and day are zero-padded.
        // For example, month index 8 and day 3 give -09-03 after the year.
        report_selected_date = picker_yr + "-" + String.format("%02d", (picker_mon + 1)) + "-" + String.format("%02d", picker_dy);
        textView_selected_date.setText(report_selected_date);
        ImageButton button_pick_date = (ImageButton) view.findViewById(R.id.button_pick_date);
        button_pick_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog opens on the last chosen date and reports the result through
                // dateListener. If it is dismissed without a pick, the fields stay unchanged.
                new DatePickerDialog(getActivity(),  R.style.datepicker, dateListener, picker_yr, picker_mon, picker_dy).show();
            }
        });

        // The grey filter only changes how sync and upload look. Their clicks are still handled
        // and are refused by their own YES checks.
        if (set_use_big_data_server.equals("YES")) {
            ColorMatrix grayscaleMatrix = new ColorMatrix();
            grayscaleMatrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(grayscaleMatrix);
            button_sync.setColorFilter(filter);
            button_upload.setColorFilter(filter);

        }

        // The network check only warns; no button is disabled and a sync can still be started. The
        // cast requires the host activity to be MainActivity.
        if (!isNetworkConnected()) {
            Toast.makeText(((MainActivity) getActivity()), "Please check your Internet connection.", Toast.LENGTH_LONG).show();
        }

        return view;
    }


    /**
     * dateListener stores the picked values in the picker fields first, so the next
     * DatePickerDialog opens on them. It then rebuilds report_selected_date in the same format as
     * onCreateView.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year1, int monthOfYear, int dayOfMonth) {
            picker_yr = year1;
            picker_mon = monthOfYear;
            picker_dy = dayOfMonth;
            // monthOfYear is zero-based here too. For example, monthOfYear 0 with dayOfMonth 7
            // gives -01-07 after the year.
            report_selected_date = picker_yr + "-" + String.format("%02d", (picker_mon + 1)) + "-" + String.format("%02d", picker_dy);
            textView_selected_date.setText(report_selected_date);
        }
    };


    /**
     * mark_data_to_resync only builds and shows the confirmation dialog; the table updates run in
     * MarkDateCustomListener. The message shows report_selected_date as it stands when the dialog
     * opens, and the listener reads the field again at click time.
     */
    public void mark_data_to_resync() {

        LayoutInflater li = LayoutInflater.from(getContext());
        final View promptView = li.inflate(R.layout.prompt_mark_date, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext());
        alertDialogBuilder.setView(promptView);

        TextView title = (TextView) promptView.findViewById(R.id.textView_title1);
        title.setText("Mark Data for Re-Sync");

        TextView promptview_message = (TextView) promptView.findViewById(R.id.textView_prompt_text);
        promptview_message.setText("Are you sure to mark " + report_selected_date + " for re-sync ?");

        // The dialog cannot be dismissed by the back key or an outside touch, so only the confirm
        // and close buttons end it.
        alertDialogBuilder.setCancelable(false);
        final AlertDialog alertD = alertDialogBuilder.create();
        // Clearing these two flags lets the dialog window take focus and work with the soft
        // keyboard. The next line asks for the keyboard to stay visible.
        alertD.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        alertD.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        Window window = alertD.getWindow();
        lp.copyFrom(window.getAttributes());
        // The attributes are copied from the current window first, so other settings are kept, and
        // then both dimensions are set to fill the screen.
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
        // The dialog is shown before the button listeners are attached. Both are set on the same
        // inflated view immediately afterwards, within the same call.
        alertD.show();

        final Button button_confirm_mark = (Button) promptView.findViewById(R.id.button_confirm_mark);
        // Both buttons share the listener class, which tells them apart by view id. Each button
        // gets its own instance holding the same dialog and view.
        button_confirm_mark.setOnClickListener(new MarkDateCustomListener(alertD,promptView));

        final ImageButton button_close = (ImageButton) promptView.findViewById(R.id.button_close);
        button_close.setOnClickListener(new MarkDateCustomListener(alertD,promptView));
    }

    /**
     * roundTwoDecimals formats the value with at most two decimals and HALF_UP rounding, then
     * parses the text back to a double. For example, 0.125, which is exact in binary, gives 0.13,
     * and 7.0 formats as 7 and parses back to 7.0.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * pSync_upload_data sends one row as a GET request. It returns true only when the XML reply
     * holds at least one upload element whose status is SUCCESS. Any connection, HTTP or parse
     * error is logged and gives false, so callers handle a rejection and an error the same way.
     */
    public boolean pSync_upload_data(String data_url, Map<String,String> data_hashmap){

        boolean upload_status = false;

        // The credentials and the device id lead the query. A map key named u, p or d would be
        // appended a second time rather than replacing them.
        String upload_link = data_url + "?u=" + Uri.encode(String.valueOf((cloud_username)))
                + "&p=" + Uri.encode(String.valueOf((cloud_password)))
                + "&d=" + Uri.encode(String.valueOf((android_id)));

        // HashMap iteration order is not defined, so the order of a row's query parameters can
        // differ between calls. A null value becomes the text null through String.valueOf before
        // encoding. A value x=y, for example, is sent as x%3Dy.
        for (Map.Entry<String, String> entry : data_hashmap.entrySet()) {
            upload_link += "&" + Uri.encode(String.valueOf((entry.getKey()))) + "=" + Uri.encode(String.valueOf((entry.getValue())));
        }

        InputStream inputStream;
        HttpURLConnection urlConnection = null;
        DocumentBuilderFactory dbf;
        DocumentBuilder db;
        Document doc;

        try {
            URL url = new URL(upload_link);
            Log.d("PSync", "Connect: " + data_url);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            Log.d("PSync", "Connected");
            // getInputStream throws an IOException for an HTTP error status, so a 4xx or 5xx reply
            // ends in the IOException catch and the method returns false.
            inputStream = urlConnection.getInputStream();

            Log.d("ParseXML", String.valueOf(inputStream));

            dbf = DocumentBuilderFactory.newInstance();
            // Entity references in the reply are left unexpanded, matching the download parser.
            dbf.setExpandEntityReferences(false);
            db = dbf.newDocumentBuilder();
            doc = db.parse(new InputSource(inputStream));
            // normalize merges adjacent text nodes, so getNode reads a status or message as one
            // string.
            doc.getDocumentElement().normalize();
            nodelist_upload = doc.getElementsByTagName("upload");
            Element eElement;
            Log.d("PSync", "Getting Upload Result");
            // A SUCCESS in any upload element sets the result to true, and a later element without
            // success does not reset it. When the reply has no upload element at all, the result
            // stays false.
            for (int temp = 0; temp < nodelist_upload.getLength(); temp++) {
                try {
                    Node nNode = nodelist_upload.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        eElement = (Element) nNode;
                        String cloud_msg;
                        // getNode throws when the status or message tag is missing. The inner
                        // catch logs that and moves on to the next element, leaving the result as
                        // it was.
                        if (getNode("status", eElement).equals("SUCCESS")) {
                            upload_status = true;
                            cloud_msg = getNode("message", eElement);
                        } else {
                            cloud_msg = getNode("message", eElement);
                        }
                        // The same log line is written for both outcomes; only upload_status
                        // records which one occurred.
                        Log.d("PSync", "Success Upload: " + cloud_msg);
                    }
                } catch (Exception e) {
                    Log.e("PSync", "XML Parsing Exception ", e);
                    e.printStackTrace();
                }
            }
        } catch (MalformedURLException e) {
            // Each catch only logs. upload_status is set only inside the loop, so any of these
            // exceptions leads to a false return.
            Log.d("PSync", "URL Malformed ", e);
            e.printStackTrace();
        } catch (ProtocolException e) {
            Log.d("PSync", "Protocal Exception ", e);
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("PSync", "IO Exception ", e);
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            Log.d("PSync", "Configuration Exception ", e);
            e.printStackTrace();
        } catch (SAXException e) {
            Log.d("PSync", "SAX Exception ", e);
            e.printStackTrace();
        } finally {
            // The connection is released whether the request succeeded or threw.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }


        return upload_status;
    }

    /**
     * pSync_Login sends only u, p and d to the login endpoint. It returns true when any login
     * element in the reply has status SUCCESS. It follows the same parse and error path as
     * pSync_upload_data, so any exception gives false.
     */
    public boolean pSync_Login(){

        boolean login_check = false;

        // The query carries no row data, only the three identity values, each encoded with
        // Uri.encode.
        String upload_link = URL_login_check + "?u=" + Uri.encode(String.valueOf((cloud_username))) + "&p=" + Uri.encode(String.valueOf((cloud_password))) + "&d=" + Uri.encode(String.valueOf((android_id)));

        InputStream inputStream;
        DocumentBuilderFactory dbf;
        DocumentBuilder db;
        Document doc;

        try {
            URL url = new URL(upload_link);
            Log.d("PSync", "Connect: " + URL_login_check);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);
            urlConnection.connect();
            Log.d("PSync", "Connected");
            inputStream = urlConnection.getInputStream();

            dbf = DocumentBuilderFactory.newInstance();
            dbf.setExpandEntityReferences(false);
            db = dbf.newDocumentBuilder();
            doc = db.parse(new InputSource(inputStream));
            doc.getDocumentElement().normalize();
            // The login reply is read from its login elements and stored in the shared
            // nodelist_upload field, overwriting any earlier upload reply.
            nodelist_upload = doc.getElementsByTagName("login");
            Element eElement;
            Log.d("PSync", "Getting Login Result");
            for (int temp = 0; temp < nodelist_upload.getLength(); temp++) {

				try {
                    Node nNode = nodelist_upload.item(temp);
                    String cloud_msg;
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        eElement = (Element) nNode;
                        // The comparison is exact and case-sensitive, so a status of success in
                        // lower case counts as a failed login.
                        if (getNode("status", eElement).equals("SUCCESS")) {
                            login_check = true;
                            cloud_msg = getNode("message", eElement);
                        } else {
                            cloud_msg = getNode("message", eElement);
                        }
                        Log.d("PSync", "Login Message: " + cloud_msg);
                    }
                } catch (Exception e) {
                    Log.e("PSync", "XML Parsing Exception ", e);
                    e.printStackTrace();
                }
            }
        } catch (MalformedURLException e) {
            Log.d("PSync", "URL Malformed ", e);
            e.printStackTrace();
        } catch (ProtocolException e) {
            Log.d("PSync", "Protocal Exception ", e);
            e.printStackTrace();
        } catch (IOException e) {
            Log.d("PSync", "IO Exception ", e);
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            Log.d("PSync", "Configuration Exception ", e);
            e.printStackTrace();
        } catch (SAXException e) {
            Log.d("PSync", "SAX Exception ", e);
            e.printStackTrace();
        }


        return login_check;
    }

    /**
     * getNode finds the first descendant with the tag, at any depth, and returns the value of its
     * first child. For <code>A1</code> it returns A1, and for an empty <code/> it returns an empty
     * string. A missing tag throws a NullPointerException, because item(0) is null.
     */
    private static String getNode(String sTag, Element eElement) {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        if(nlList.item(0) == null){
            return "";
        }
        Node nValue = nlList.item(0);

        // If the first child is an element rather than text, getNodeValue returns null. Callers
        // that bind it through sqlArgs then store the text null.
        return nValue.getNodeValue();
    }

    /**
     * isNetworkConnected only checks that an active network exists; it does not test whether the
     * sync server can be reached.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * md5 hashes the string's bytes in the platform default charset and returns lowercase hex, two
     * characters per byte and 32 in all. If NoSuchAlgorithmException is thrown, it returns an
     * empty string instead.
     */
    public static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a signed byte into 0 to 255 before conversion. Byte -1
                // gives ff, while byte 10 gives a, which is padded to 0a so that every byte takes
                // exactly two characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        }
        catch(NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * onDestroy closes both handles opened in onCreateView. The isOpen checks keep a handle from
     * being closed twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(posDB.isOpen()){
            posDB.close();
        }

        if(tranDB.isOpen()){
            tranDB.close();
        }
    }

    /**
     * This task runs one complete sync per execution. Its progress and failure state live in the
     * fields below.
     */
    private class pCloudSync_XXXXX extends AsyncTask<String, Integer, Void>
    {
        /**
         * This keeps the name of the step that failed. It stays empty when every upload succeeded.
         */
        String upload_status_message = "";
        /**
         * This is true after a successful login and false after the first failed upload. Later
         * steps test it to decide whether to run.
         */
        boolean login_status;

        // Bind values for SQL statements; each value becomes the same text that string concatenation would give
        private String[] sqlArgs(String... values) {
            // The result has exactly one entry per argument. The number of arguments passed must
            // equal the number of ? placeholders in the statement, or execSQL fails.
            String[] args = new String[values.length];
            for (int i = 0; i < values.length; i++) {
                // String.valueOf on a null String gives the text "null", so a missing XML value is
                // stored as that text rather than as SQL NULL.
                args[i] = String.valueOf(values[i]);
            }
            return args;
        }

        /**
         * This runs the whole sync on the background thread in a fixed order: login, optional
         * upload of setup tables, optional download into posDB, then optional upload of pending
         * sales from tranDB. login_status is reused as a "keep going" flag. Any failed upload sets
         * it false, and later steps that test it are skipped.
         */
        @Override
        protected Void doInBackground(String... Url) {

            // One try covers the whole run. An exception outside the per-node catches therefore
            // abandons every later phase, including the sales upload.
            try {
                    Cursor cursor;
                    // The clock is read once per run, on the background thread. Every stamp below
                    // is built from these six values, so rows written in one run all share one
                    // stamp.
                    Calendar c = Calendar.getInstance();
                    yr = c.get(Calendar.YEAR); 	// gets the year
                    mon = c.get(Calendar.MONTH); 	// gets the month
                    dy = c.get(Calendar.DAY_OF_MONTH); // gets the date
                    hr = c.get(Calendar.HOUR_OF_DAY); // gets the hour in 24h format
                    min = c.get(Calendar.MINUTE); // gets the minutes
                    sec = c.get(Calendar.SECOND); // gets the second
                    // this_time_stamp is built as year-month-day hour:minute:second with a single
                    // trailing space. For example, month index 0 becomes "01", and hour 9, minute
                    // 5, second 7 becomes "09:05:07 ". Calendar.MONTH counts from zero, which is
                    // why 1 is added. The same string is bound into every *_sync_batch column
                    // during download and then compared in the prune deletes. Those comparisons
                    // need the exact stored text, trailing space included, so both sides must keep
                    // using this one variable.
                    this_time_stamp = yr + "-" + String.format("%02d",mon+1) + "-" + String.format("%02d",dy) +" "  ;
                    this_time_stamp = this_time_stamp + String.format("%02d",hr+0) + ":" + String.format("%02d",min+0) + ":" + String.format("%02d",sec)+" " ;
                    this_time_stamp_date = yr + "-" + String.format("%02d",mon+1) + "-" + String.format("%02d",dy) ;

                    Log.d("PSync","S1: Login");

                    // publishProgress is called with a step number: 0 for login, 1 for setup
                    // upload, 2 for download, and 3 to 12 for the sales and cash tables in the
                    // order below.
                    publishProgress(0);
                    // The dialog range is set to 18 here and changed again for each later phase.
                    // Progress values are only meaningful against the most recent setMax.
                    pDialog.setMax(18);
                    // Progress is 0 of 18 before the login call and 1 after it. The setup upload
                    // replaces this range with its own.
                    pDialog.setProgress(0);
                    // A false result can come from a rejected login or from any network or parse
                    // error, because pSync_Login returns false in both cases.
                    login_status = pSync_Login();

                    pDialog.setProgress(1);
                    // After a failed login the dialog is closed here. The setup upload and the
                    // download are both skipped because they test login_status. The sales upload
                    // condition does not include login_status.
                    if (login_status==false) {
                        Log.d("PSync","Login Fail: Kick Out");
                        pDialog.dismiss();
                    }

                    //Upload Local Data To Web Server
                    if (login_status && sync_mode_upload)
                    {
                        Log.d("PSync","S2: Start Uploading");
                        // The setup upload uses its own range. The setProgress calls below use
                        // fixed step values for each table rather than row counts.
                        pDialog.setMax(14);
                        pDialog.setProgress(0);
                        publishProgress(1);

                        if (login_status) {
                            pDialog.setProgress(1);
                            // Every row in t_product is sent, not only changed ones. Each row is
                            // one call to pSync_upload_data.
                            cursor = posDB.rawQuery("SELECT * FROM t_product;" , null);

                            // A count above zero guarantees that moveToFirst succeeds, so the
                            // do-while runs exactly once per row. An empty table sends nothing,
                            // and the step still counts as successful.
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                if (cursor != null) {
                                    do {
                                        // A new map is built for each row, so no value carries
                                        // over from the previous row.
                                        Map<String, String> data_hashmap = new HashMap<String, String>();
                                        // The request keys drop the pdt_ prefix of the columns.
                                        // This row sends 24 keys, which together with u, p and d
                                        // make 27 query parameters. The upload sends no
                                        // description and no local id.
                                        data_hashmap.put("code", cursor.getString(cursor.getColumnIndex("pdt_code")));
                                        data_hashmap.put("name", cursor.getString(cursor.getColumnIndex("pdt_name")));
                                        data_hashmap.put("barcode", cursor.getString(cursor.getColumnIndex("pdt_barcode")));
                                        data_hashmap.put("menu_group_code", cursor.getString(cursor.getColumnIndex("pdt_menu_group_code")));
                                        data_hashmap.put("category_code", cursor.getString(cursor.getColumnIndex("pdt_category_code")));
                                        data_hashmap.put("uom", cursor.getString(cursor.getColumnIndex("pdt_uom")));
                                        data_hashmap.put("price", cursor.getString(cursor.getColumnIndex("pdt_price")));
                                        data_hashmap.put("price_2", cursor.getString(cursor.getColumnIndex("pdt_price_2")));
                                        data_hashmap.put("price_3", cursor.getString(cursor.getColumnIndex("pdt_price_3")));
                                        data_hashmap.put("price_4", cursor.getString(cursor.getColumnIndex("pdt_price_4")));
                                        data_hashmap.put("price_5", cursor.getString(cursor.getColumnIndex("pdt_price_5")));
                                        data_hashmap.put("cost", cursor.getString(cursor.getColumnIndex("pdt_cost")));
                                        data_hashmap.put("gst_code", cursor.getString(cursor.getColumnIndex("pdt_gst_code")));
                                        data_hashmap.put("gst_mode", cursor.getString(cursor.getColumnIndex("pdt_gst_mode")));
                                        data_hashmap.put("inventory_tracking", cursor.getString(cursor.getColumnIndex("pdt_inventory_tracking")));
                                        data_hashmap.put("balance", cursor.getString(cursor.getColumnIndex("pdt_balance")));
                                        data_hashmap.put("supplier", cursor.getString(cursor.getColumnIndex("pdt_supplier")));
                                        data_hashmap.put("category_1", cursor.getString(cursor.getColumnIndex("pdt_category_1")));
                                        data_hashmap.put("category_2", cursor.getString(cursor.getColumnIndex("pdt_category_2")));
                                        data_hashmap.put("category_3", cursor.getString(cursor.getColumnIndex("pdt_category_3")));
                                        data_hashmap.put("status", cursor.getString(cursor.getColumnIndex("pdt_status")));
                                        data_hashmap.put("button_color", cursor.getString(cursor.getColumnIndex("pdt_button_color")));
                                        // created_date and modified_date are sent exactly as
                                        // stored, so the server receives the local timestamps
                                        // unchanged.
                                        data_hashmap.put("created_date", cursor.getString(cursor.getColumnIndex("created_date")));
                                        data_hashmap.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));

                                        // A false result stores the step name in
                                        // upload_status_message and turns login_status false. The
                                        // break then ends this table, and every later step that
                                        // tests login_status is skipped.
                                        boolean upload_status = pSync_upload_data(URL_sync_product, data_hashmap);
                                        if (upload_status == false) {
                                            upload_status_message = "Fail at Product Upload" ;
                                            login_status = false;
                                            break;
                                        }
                                    } while (cursor.moveToNext());
                                }
                            }
                            // The cursor is closed whether the loop finished or broke early.
                            cursor.close();
                        }

                        if (login_status) {
                            // Progress step 2 of the setup range. The flavor and drink steps below
                            // set no progress value, so the bar goes from 3 to 8 at the
                            // instruction upload.
                            pDialog.setProgress(2);
                            // Addons are uploaded after products. The assignment tables sent later
                            // refer to both by code.
                            cursor = posDB.rawQuery("SELECT * FROM t_addon;" , null);

                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                if (cursor != null) {
                                    do {
                                        Map<String, String> data_hashmap = new HashMap<String, String>();

                                        // Addon rows send 14 keys, again with the column prefix
                                        // dropped. The failure rule is the same as for products:
                                        // the first rejected row stops this table and every later
                                        // step that tests login_status.
                                        data_hashmap.put("code", cursor.getString(cursor.getColumnIndex("add_code")));
                                        data_hashmap.put("name", cursor.getString(cursor.getColumnIndex("add_name")));
                                        data_hashmap.put("uom", cursor.getString(cursor.getColumnIndex("add_uom")));
                                        data_hashmap.put("price", cursor.getString(cursor.getColumnIndex("add_price")));
                                        data_hashmap.put("price_2", cursor.getString(cursor.getColumnIndex("add_price_2")));
                                        data_hashmap.put("price_3", cursor.getString(cursor.getColumnIndex("add_price_3")));
                                        data_hashmap.put("price_4", cursor.getString(cursor.getColumnIndex("add_price_4")));
                                        data_hashmap.put("price_5", cursor.getString(cursor.getColumnIndex("add_price_5")));
                                        data_hashmap.put("cost", cursor.getString(cursor.getColumnIndex("add_cost")));
                                        data_hashmap.put("gst_code", cursor.getString(cursor.getColumnIndex("add_gst_code")));
                                        data_hashmap.put("balance", cursor.getString(cursor.getColumnIndex("add_balance")));
                                        data_hashmap.put("status", cursor.getString(cursor.getColumnIndex("add_status")));
                                        data_hashmap.put("created_date", cursor.getString(cursor.getColumnIndex("created_date")));
                                        data_hashmap.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));

                                        boolean upload_status = pSync_upload_data(URL_sync_addon, data_hashmap);
                                        if (upload_status == false) {
                                            upload_status_message = "Fail at Addon Upload" ;
                                            login_status = false;
                                            break;
                                        }
                                    } while (cursor.moveToNext());
                                }
                            }
                            // This closes the addon cursor on both the normal and the early-exit
                            // path.
                            cursor.close();
                        }

                        // product_map is shared by all four assignment uploads below. It is built
                        // once here, after the product rows have been sent.
                        Map<String, String> product_map = new HashMap<String, String>();
                        // This is read after the product upload. Only the id and code columns are
                        // needed to translate assignment rows.
                        Cursor c_pdt_lib = posDB.rawQuery("SELECT pdt_id,pdt_code  FROM t_product;" , null);
                        if(c_pdt_lib!=null && c_pdt_lib.getCount()>0)
                        {
                            c_pdt_lib.moveToFirst();
                            if(c_pdt_lib!= null){
                                do {
                                    String lib_pdt_code = c_pdt_lib.getString(c_pdt_lib.getColumnIndex("pdt_code"));
                                    String lib_pdt_id = c_pdt_lib.getString(c_pdt_lib.getColumnIndex("pdt_id"));
                                    // This maps local pdt_id, read as text, to pdt_code, so
                                    // assignment rows can be sent as codes rather than local ids.
                                    // The key is the text form of the id, for example 12 becomes
                                    // "12". The lookups below pass getString of the assignment id
                                    // column, so the two only match while both sides are read as
                                    // strings.
                                    product_map.put(lib_pdt_id,lib_pdt_code);
                                }while (c_pdt_lib.moveToNext());
                            }
                        }
                        // Closing it here frees the cursor before the next lookup query is opened.
                        c_pdt_lib.close();

                        // addon_map is read only by the addon assignment step below. It translates
                        // asg_addon_id to add_code in the same way product_map translates product
                        // ids.
                        Map<String, String> addon_map = new HashMap<String, String>();
                        Cursor c_add_lib = posDB.rawQuery("SELECT add_id,add_code  FROM t_addon;" , null);
                        if(c_add_lib!=null && c_add_lib.getCount()>0)
                        {
                            c_add_lib.moveToFirst();
                            if(c_add_lib!= null){
                                do {
                                    String lib_add_code = c_add_lib.getString(c_add_lib.getColumnIndex("add_code"));
                                    String lib_add_id = c_add_lib.getString(c_add_lib.getColumnIndex("add_id"));
                                    // This maps add_id to add_code for the addon assignment
                                    // upload. It is built whether or not the earlier steps
                                    // succeeded, but it is only used when login_status is still
                                    // true.
                                    addon_map.put(lib_add_id,lib_add_code);
                                }while (c_add_lib.moveToNext());
                            }
                        }
                        c_add_lib.close();

                        if(login_status)
                        {
                            // The clear request carries only action=clear besides u, p and d. A
                            // failed clear leaves upload_status_message unchanged, unlike the
                            // failures of the row steps.
                            Map<String, String> data_hashmap = new HashMap<String, String>();
                            // The clear request is sent once, before any addon assignment row. If
                            // it fails, login_status turns false. That skips the assignment upload
                            // and every later upload step. It also stops the download block, which
                            // tests login_status too.
                            data_hashmap.put("action", "clear");
                            boolean upload_status = pSync_upload_data(URL_sync_addon_matrix_clear, data_hashmap);

                            if (upload_status == false) {
                                login_status = false;
                            }
                        }

                        if(login_status) {
                            // Progress step 3 marks the start of the addon assignments.
                            pDialog.setProgress(3);
                            // Each assignment row is sent as a pair of codes, translated through
                            // addon_map and product_map, together with its own created and
                            // modified dates.
                            cursor = posDB.rawQuery("SELECT * FROM t_addon_assignment;", null);

                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                if (cursor != null) {
                                    do {
                                        Map<String, String> data_hashmap = new HashMap<String, String>();

                                        // If an assignment points at an addon or product id that
                                        // has no row in the lookup maps, the map returns null and
                                        // null is put into the request map. What pSync_upload_data
                                        // sends for a null value is decided there.
                                        data_hashmap.put("addon_code", addon_map.get(cursor.getString(cursor.getColumnIndex("asg_addon_id"))));
                                        data_hashmap.put("product_code", product_map.get(cursor.getString(cursor.getColumnIndex("asg_product_id"))));
                                        data_hashmap.put("created_date", cursor.getString(cursor.getColumnIndex("created_date")));
                                        data_hashmap.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));

                                        // Each assignment row is one request. The first failure
                                        // stops the loop and leaves the later rows unsent for this
                                        // run.
                                        boolean upload_status = pSync_upload_data(URL_sync_addon_matrix, data_hashmap);

                                        if (upload_status == false) {
                                            upload_status_message = "Fail at Addon Assignment Upload" ;
                                            login_status = false;
                                            break;
                                        }
                                    } while (cursor.moveToNext());
                                }
                            }
                            cursor.close();
                        }

                        if(login_status){
                            // The flavor upload runs before flavor_map is built and before the
                            // flavor assignments are sent.
                            cursor = posDB.rawQuery("SELECT * FROM t_flavor;" , null);
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                if (cursor != null) {
                                    do {
                                        Map<String, String> data_hashmap = new HashMap<String, String>();
                                        // Flavor rows send the same 14 keys as addons, taken from
                                        // the fav_ columns.
                                        data_hashmap.put("code", cursor.getString(cursor.getColumnIndex("fav_code")));
                                        data_hashmap.put("name", cursor.getString(cursor.getColumnIndex("fav_name")));
                                        data_hashmap.put("uom", cursor.getString(cursor.getColumnIndex("fav_uom")));
                                        data_hashmap.put("price", cursor.getString(cursor.getColumnIndex("fav_price")));
                                        data_hashmap.put("price_2", cursor.getString(cursor.getColumnIndex("fav_price_2")));
                                        data_hashmap.put("price_3", cursor.getString(cursor.getColumnIndex("fav_price_3")));
                                        data_hashmap.put("price_4", cursor.getString(cursor.getColumnIndex("fav_price_4")));
                                        data_hashmap.put("price_5", cursor.getString(cursor.getColumnIndex("fav_price_5")));
                                        data_hashmap.put("cost", cursor.getString(cursor.getColumnIndex("fav_cost")));
                                        data_hashmap.put("gst_code", cursor.getString(cursor.getColumnIndex("fav_gst_code")));
                                        data_hashmap.put("balance", cursor.getString(cursor.getColumnIndex("fav_balance")));
                                        data_hashmap.put("status", cursor.getString(cursor.getColumnIndex("fav_status")));
                                        data_hashmap.put("created_date", cursor.getString(cursor.getColumnIndex("created_date")));
                                        data_hashmap.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));

                                        boolean upload_status = pSync_upload_data(URL_sync_flavor, data_hashmap);
                                        if (upload_status == false) {
                                            upload_status_message = "Fail at Flavor Upload" ;
                                            login_status = false;
                                            break;
                                        }
                                    } while (cursor.moveToNext());
                                }
                            }
                            cursor.close();
                        }

                        // flavor_map is built after the flavor upload and is read only by the
                        // flavor assignment step.
                        Map<String, String> flavor_map = new HashMap<String, String>();
                        // This maps fav_id to fav_code, in the same direction as the upload maps
                        // above.
                        Cursor c_fav_lib = posDB.rawQuery("SELECT fav_id,fav_code  FROM t_flavor;" , null);
                        if(c_fav_lib!=null && c_fav_lib.getCount()>0)
                        {
                            c_fav_lib.moveToFirst();
                            if(c_fav_lib!= null){
                                do {
                                    String lib_fav_code = c_fav_lib.getString(c_fav_lib.getColumnIndex("fav_code"));
                                    String lib_fav_id = c_fav_lib.getString(c_fav_lib.getColumnIndex("fav_id"));
                                    flavor_map.put(lib_fav_id,lib_fav_code);
                                }while (c_fav_lib.moveToNext());
                            }
                        }
                        c_fav_lib.close();

                        if(login_status)
                        {
                            Map<String, String> data_hashmap = new HashMap<String, String>();
                            data_hashmap.put("action", "clear");
                            // The flavor assignment clear follows the same rule as the addon one:
                            // it is sent once before the rows, and a failure stops every later
                            // step that tests login_status.
                            boolean upload_status = pSync_upload_data(URL_sync_flavor_matrix_clear, data_hashmap);

                            if (upload_status == false) {
                                login_status = false;
                            }
                        }

                        // This step runs only if the flavor upload and its clear request both
                        // succeeded, since either failure sets login_status false.
                        if(login_status) {
                            cursor = posDB.rawQuery("SELECT * FROM t_flavor_assignment;", null);
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                if (cursor != null) {
                                    do {
                                        Map<String, String> data_hashmap = new HashMap<String, String>();

                                        // A flavor or product id with no match in the maps gives
                                        // null, and that null is put into the request map.
                                        data_hashmap.put("flavor_code", flavor_map.get(cursor.getString(cursor.getColumnIndex("asgf_flavor_id"))));
                                        data_hashmap.put("product_code", product_map.get(cursor.getString(cursor.getColumnIndex("asgf_product_id"))));
                                        data_hashmap.put("created_date", cursor.getString(cursor.getColumnIndex("created_date")));
                                        data_hashmap.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));

                                        boolean upload_status = pSync_upload_data(URL_sync_flavor_matrix, data_hashmap);
                                        if (upload_status == false) {
                                            upload_status_message = "Fail at Flavor Assignment Upload" ;
                                            login_status = false;
                                            break;
                                        }
                                    } while (cursor.moveToNext());
                                }
                            }
                            cursor.close();
                        }

                        if(login_status){
                            // Drinks follow the same pattern as flavors: rows first, then the
                            // id-to-code map, then clear, then assignments.
                            cursor = posDB.rawQuery("SELECT * FROM t_drink;" , null);
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                if (cursor != null) {
                                    do {
                                        Map<String, String> data_hashmap = new HashMap<String, String>();
                                        // Drink rows send the same 14 keys, taken from the drk_
                                        // columns.
                                        data_hashmap.put("code", cursor.getString(cursor.getColumnIndex("drk_code")));
                                        data_hashmap.put("name", cursor.getString(cursor.getColumnIndex("drk_name")));
                                        data_hashmap.put("uom", cursor.getString(cursor.getColumnIndex("drk_uom")));
                                        data_hashmap.put("price", cursor.getString(cursor.getColumnIndex("drk_price")));
                                        data_hashmap.put("price_2", cursor.getString(cursor.getColumnIndex("drk_price_2")));
                                        data_hashmap.put("price_3", cursor.getString(cursor.getColumnIndex("drk_price_3")));
                                        data_hashmap.put("price_4", cursor.getString(cursor.getColumnIndex("drk_price_4")));
                                        data_hashmap.put("price_5", cursor.getString(cursor.getColumnIndex("drk_price_5")));
                                        data_hashmap.put("cost", cursor.getString(cursor.getColumnIndex("drk_cost")));
                                        data_hashmap.put("gst_code", cursor.getString(cursor.getColumnIndex("drk_gst_code")));
                                        data_hashmap.put("balance", cursor.getString(cursor.getColumnIndex("drk_balance")));
                                        data_hashmap.put("status", cursor.getString(cursor.getColumnIndex("drk_status")));
                                        data_hashmap.put("created_date", cursor.getString(cursor.getColumnIndex("created_date")));
                                        data_hashmap.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));

                                        boolean upload_status = pSync_upload_data(URL_sync_drink, data_hashmap);
                                        if (upload_status == false) {
                                            upload_status_message = "Fail at Drink Upload" ;
                                            login_status = false;
                                            break;
                                        }
                                    } while (cursor.moveToNext());
                                }
                            }
                            cursor.close();
                        }

                        Map<String, String> drink_map = new HashMap<String, String>();
                        // This maps drk_id to drk_code for the drink assignment upload.
                        Cursor c_drk_lib = posDB.rawQuery("SELECT drk_id,drk_code  FROM t_drink;" , null);
                        if(c_drk_lib!=null && c_drk_lib.getCount()>0)
                        {
                            c_drk_lib.moveToFirst();
                            if(c_drk_lib!= null){
                                do {
                                    String lib_drk_code = c_drk_lib.getString(c_drk_lib.getColumnIndex("drk_code"));
                                    String lib_drk_id = c_drk_lib.getString(c_drk_lib.getColumnIndex("drk_id"));
                                    drink_map.put(lib_drk_id,lib_drk_code);
                                }while (c_drk_lib.moveToNext());
                            }
                        }
                        c_drk_lib.close();

                        if(login_status)
                        {
                            Map<String, String> data_hashmap = new HashMap<String, String>();
                            data_hashmap.put("action", "clear");
                            // This clear request for drink assignments is sent once, before the
                            // drink assignment rows.
                            boolean upload_status = pSync_upload_data(URL_sync_drink_matrix_clear, data_hashmap);

                            if (upload_status == false) {
                                login_status = false;
                            }
                        }
                        // Drink assignments run only while the drink upload and its clear request
                        // have both succeeded.
                        if(login_status) {

                            cursor = posDB.rawQuery("SELECT * FROM t_drink_assignment;", null);

                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                if (cursor != null) {
                                    do {
                                        Map<String, String> data_hashmap = new HashMap<String, String>();

                                        // asgd_drink_id and asgd_product_id are read as text so
                                        // they match the string keys of drink_map and product_map.
                                        data_hashmap.put("drink_code", drink_map.get(cursor.getString(cursor.getColumnIndex("asgd_drink_id"))));
                                        data_hashmap.put("product_code", product_map.get(cursor.getString(cursor.getColumnIndex("asgd_product_id"))));
                                        data_hashmap.put("created_date", cursor.getString(cursor.getColumnIndex("created_date")));
                                        data_hashmap.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));

                                        boolean upload_status = pSync_upload_data(URL_sync_drink_matrix, data_hashmap);

                                        if (upload_status == false) {
                                            upload_status_message = "Fail at Drink Assignment Upload" ;
                                            login_status = false;
                                            break;
                                        }
                                    } while (cursor.moveToNext());
                                }
                            }
                            cursor.close();
                        }

                        if(login_status)
                        {
                            // Progress moves to 8 at the instruction upload, skipping the values
                            // between 3 and 8.
                            pDialog.setProgress(8);
                            // Instructions follow the same pattern as drinks: rows, then map, then
                            // clear, then assignments.
                            cursor = posDB.rawQuery("SELECT * FROM t_instruction;" , null);
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                if (cursor != null) {
                                    do {
                                        Map<String, String> data_hashmap = new HashMap<String, String>();
                                        // Instruction rows send the same 14 keys, taken from the
                                        // ins_ columns.
                                        data_hashmap.put("code", cursor.getString(cursor.getColumnIndex("ins_code")));
                                        data_hashmap.put("name", cursor.getString(cursor.getColumnIndex("ins_name")));
                                        data_hashmap.put("uom", cursor.getString(cursor.getColumnIndex("ins_uom")));
                                        data_hashmap.put("price", cursor.getString(cursor.getColumnIndex("ins_price")));
                                        data_hashmap.put("price_2", cursor.getString(cursor.getColumnIndex("ins_price_2")));
                                        data_hashmap.put("price_3", cursor.getString(cursor.getColumnIndex("ins_price_3")));
                                        data_hashmap.put("price_4", cursor.getString(cursor.getColumnIndex("ins_price_4")));
                                        data_hashmap.put("price_5", cursor.getString(cursor.getColumnIndex("ins_price_5")));
                                        data_hashmap.put("cost", cursor.getString(cursor.getColumnIndex("ins_cost")));
                                        data_hashmap.put("gst_code", cursor.getString(cursor.getColumnIndex("ins_gst_code")));
                                        data_hashmap.put("balance", cursor.getString(cursor.getColumnIndex("ins_balance")));
                                        data_hashmap.put("status", cursor.getString(cursor.getColumnIndex("ins_status")));
                                        data_hashmap.put("created_date", cursor.getString(cursor.getColumnIndex("created_date")));
                                        data_hashmap.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));
                                        boolean upload_status = pSync_upload_data(URL_sync_instruction, data_hashmap);

                                        if (upload_status == false) {
                                            upload_status_message = "Fail at Instruction  Upload" ;
                                            login_status = false;
                                            break;
                                        }
                                    } while (cursor.moveToNext());
                                }
                            }
                            cursor.close();
                        }

                        Map<String, String> instruction_map = new HashMap<String, String>();
                        // This maps ins_id to ins_code for the instruction assignment upload.
                        Cursor c_ins_lib = posDB.rawQuery("SELECT ins_id,ins_code  FROM t_instruction;" , null);
                        if(c_ins_lib!=null && c_ins_lib.getCount()>0)
                        {
                            c_ins_lib.moveToFirst();
                            if(c_ins_lib!= null){
                                do {
                                    String lib_ins_code = c_ins_lib.getString(c_ins_lib.getColumnIndex("ins_code"));
                                    String lib_ins_id = c_ins_lib.getString(c_ins_lib.getColumnIndex("ins_id"));
                                    instruction_map.put(lib_ins_id,lib_ins_code);
                                }while (c_ins_lib.moveToNext());
                            }
                        }
                        c_ins_lib.close();

                        if(login_status)
                        {
                            Map<String, String> data_hashmap = new HashMap<String, String>();
                            data_hashmap.put("action", "clear");
                            // This clear request for instruction assignments is sent once, before
                            // those rows.
                            boolean upload_status = pSync_upload_data(URL_sync_instruction_matrix_clear, data_hashmap);

                            if (upload_status == false) {
                                login_status = false;
                            }
                        }

                        if(login_status)
                        {
                            // Progress 9 marks the instruction assignments. Each row is translated
                            // through instruction_map and product_map, like the other assignment
                            // steps.
                            pDialog.setProgress(9);
                            cursor = posDB.rawQuery("SELECT * FROM t_instruction_assignment;" , null);
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                if (cursor != null) {

                                    do {
                                        Map<String, String> data_hashmap = new HashMap<String, String>();

                                        // Any id missing from instruction_map or product_map gives
                                        // null in the request.
                                        data_hashmap.put("instruction_code", instruction_map.get(cursor.getString(cursor.getColumnIndex("asgi_instruction_id"))));
                                        data_hashmap.put("product_code", product_map.get(cursor.getString(cursor.getColumnIndex("asgi_product_id"))));
                                        data_hashmap.put("created_date", cursor.getString(cursor.getColumnIndex("created_date")));
                                        data_hashmap.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));

                                        boolean upload_status = pSync_upload_data(URL_sync_instruction_matrix, data_hashmap);
                                        if (upload_status == false) {
                                            upload_status_message = "Fail at Instruction Assignment Upload" ;
                                            login_status = false;
                                            break;
                                        }
                                    } while (cursor.moveToNext());
                                }
                            }
                            cursor.close();
                        }

                        if(login_status){

                            pDialog.setProgress(10);
                            // Menu groups, categories, customers, tax codes, payment modes,
                            // vouchers, discounts and users are sent as plain rows with no clear
                            // step and no id translation.
                            cursor = posDB.rawQuery("SELECT * FROM t_menu_group;" , null);
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                if (cursor != null) {
                                    do {
                                        Map<String, String> data_hashmap = new HashMap<String, String>();
                                        // Menu groups send five keys: code, name, status and the
                                        // two dates.
                                        data_hashmap.put("code", cursor.getString(cursor.getColumnIndex("mng_code")));
                                        data_hashmap.put("name", cursor.getString(cursor.getColumnIndex("mng_name")));
                                        data_hashmap.put("status", cursor.getString(cursor.getColumnIndex("mng_status")));
                                        data_hashmap.put("created_date", cursor.getString(cursor.getColumnIndex("created_date")));
                                        data_hashmap.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));

                                        boolean upload_status = pSync_upload_data(URL_sync_menu_group,data_hashmap);

                                        if(upload_status== false)
                                        {
                                            upload_status_message = "Fail at Menu Group Upload" ;
                                            login_status = false;
                                            break;
                                        }
                                    } while (cursor.moveToNext());
                                }
                            }
                            cursor.close();
                        }

                        if(login_status){
                            pDialog.setProgress(11);
                            cursor = posDB.rawQuery("SELECT * FROM t_category;"  , null);
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                if (cursor != null) {
                                    do {
                                        Map<String, String> data_hashmap = new HashMap<String, String>();
                                        // Categories send nine keys. menu_group_code links each
                                        // category to a menu group by code, and menu groups were
                                        // already sent in the step before.
                                        data_hashmap.put("code", cursor.getString(cursor.getColumnIndex("cat_code")));
                                        data_hashmap.put("name", cursor.getString(cursor.getColumnIndex("cat_name")));
                                        data_hashmap.put("menu_group_code", cursor.getString(cursor.getColumnIndex("cat_menu_group_code")));
                                        // Category sorting values are sent exactly as stored, as
                                        // text read from the cursor.
                                        data_hashmap.put("sorting", cursor.getString(cursor.getColumnIndex("cat_sorting")));
                                        data_hashmap.put("item_sorting", cursor.getString(cursor.getColumnIndex("cat_item_sorting")));
                                        data_hashmap.put("status", cursor.getString(cursor.getColumnIndex("cat_status")));
                                        data_hashmap.put("button_color", cursor.getString(cursor.getColumnIndex("cat_button_color")));
                                        data_hashmap.put("created_date", cursor.getString(cursor.getColumnIndex("created_date")));
                                        data_hashmap.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));

                                        boolean upload_status = pSync_upload_data(URL_sync_category, data_hashmap);

                                        if(upload_status== false)
                                        {
                                            upload_status_message = "Fail at Category Upload" ;
                                            login_status = false;
                                            break;
                                        }
                                    } while (cursor.moveToNext());
                                }
                            }
                            cursor.close();
                        }

                        if(login_status){
                            pDialog.setProgress(12);
                            cursor = posDB.rawQuery("SELECT * FROM t_customer; " , null);
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                if (cursor != null) {
                                    do {
                                        Map<String, String> data_hashmap = new HashMap<String, String>();

                                        // Customers send nine keys, including both addresses and
                                        // the discount percentage, as stored text.
                                        data_hashmap.put("code", cursor.getString(cursor.getColumnIndex("cus_code")));
                                        data_hashmap.put("name", cursor.getString(cursor.getColumnIndex("cus_name")));
                                        data_hashmap.put("gst_no", cursor.getString(cursor.getColumnIndex("cus_gst_no")));
                                        data_hashmap.put("discount_percentage", cursor.getString(cursor.getColumnIndex("cus_discount_percentage")));
                                        data_hashmap.put("address_billing", cursor.getString(cursor.getColumnIndex("cus_address_billing")));
                                        data_hashmap.put("address_delivery", cursor.getString(cursor.getColumnIndex("cus_address_delivery")));
                                        data_hashmap.put("status", cursor.getString(cursor.getColumnIndex("cus_status")));
                                        data_hashmap.put("created_date", cursor.getString(cursor.getColumnIndex("created_date")));
                                        data_hashmap.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));
                                        boolean upload_status = pSync_upload_data(URL_sync_customer,data_hashmap);

                                        if(upload_status== false)
                                        {
                                            upload_status_message = "Fail at Customer Upload" ;
                                            login_status = false;
                                            break;
                                        }
                                    } while (cursor.moveToNext());
                                }
                            }
                            cursor.close();
                        }

                        if(login_status){
                            pDialog.setProgress(13);
                            // Tax codes send only code, name and percentage. No dates are included
                            // for this table.
                            cursor = posDB.rawQuery("SELECT * FROM t_gst; " , null);
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                if (cursor != null) {
                                    do {
                                        Map<String, String> data_hashmap = new HashMap<String, String>();

                                        data_hashmap.put("code", cursor.getString(cursor.getColumnIndex("gst_code")));
                                        data_hashmap.put("name", cursor.getString(cursor.getColumnIndex("gst_name")));
                                        data_hashmap.put("percentage", cursor.getString(cursor.getColumnIndex("gst_percentage")));
                                        boolean upload_status = pSync_upload_data(URL_sync_gst,data_hashmap);

                                        if(upload_status== false)
                                        {
                                            upload_status_message = "Fail at Tax Code Upload" ;
                                            login_status = false;
                                            break;
                                        }
                                    } while (cursor.moveToNext());
                                }
                            }
                            cursor.close();
                        }

                        if(login_status){
                            pDialog.setProgress(14);
                            // Payment modes send only code and name.
                            cursor = posDB.rawQuery("SELECT * FROM t_payment_mode; " , null);
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                if (cursor != null) {
                                    do {
                                        Map<String, String> data_hashmap = new HashMap<String, String>();

                                        // Each payment mode sends only two keys, so a row carries
                                        // five query parameters in total.
                                        data_hashmap.put("code", cursor.getString(cursor.getColumnIndex("pym_code")));
                                        data_hashmap.put("name", cursor.getString(cursor.getColumnIndex("pym_name")));

                                        boolean upload_status = pSync_upload_data(URL_sync_payment,data_hashmap);

                                        if(upload_status== false)
                                        {
                                            upload_status_message = "Fail at Payment Mode Upload" ;
                                            login_status = false;
                                            break;
                                        }
                                    } while (cursor.moveToNext());
                                }
                            }
                            cursor.close();
                        }

                        if(login_status){
                            pDialog.setProgress(15);
                            // Vouchers send code, name, amount and the info capture flag.
                            cursor = posDB.rawQuery("SELECT * FROM t_voucher; " , null);
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                if (cursor != null) {
                                    do {
                                        Map<String, String> data_hashmap = new HashMap<String, String>();

                                        data_hashmap.put("code", cursor.getString(cursor.getColumnIndex("vou_code")));
                                        data_hashmap.put("name", cursor.getString(cursor.getColumnIndex("vou_name")));
                                        data_hashmap.put("amount", cursor.getString(cursor.getColumnIndex("vou_amount")));
                                        data_hashmap.put("info_capture", cursor.getString(cursor.getColumnIndex("vou_info_capture")));
                                        boolean upload_status = pSync_upload_data(URL_sync_voucher,data_hashmap);

                                        if(upload_status== false)
                                        {
                                            upload_status_message = "Fail at Voucher Setting Upload" ;
                                            login_status = false;
                                            break;
                                        }
                                    } while (cursor.moveToNext());
                                }
                            }
                            cursor.close();
                        }

                        if(login_status){
                            pDialog.setProgress(16);
                            // Discounts send code, name and percentage.
                            cursor = posDB.rawQuery("SELECT * FROM t_discount; " , null);
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                if (cursor != null) {
                                    do {
                                        Map<String, String> data_hashmap = new HashMap<String, String>();

                                        // Discounts send three keys; the download reads them back
                                        // from discount_setting elements.
                                        data_hashmap.put("code", cursor.getString(cursor.getColumnIndex("dis_code")));
                                        data_hashmap.put("name", cursor.getString(cursor.getColumnIndex("dis_name")));
                                        data_hashmap.put("percentage", cursor.getString(cursor.getColumnIndex("dis_percentage")));
                                        boolean upload_status = pSync_upload_data(URL_sync_discount,data_hashmap);

                                        if(upload_status== false)
                                        {
                                            upload_status_message = "Fail at Discount Setting Upload" ;
                                            login_status = false;
                                            break;
                                        }
                                    } while (cursor.moveToNext());
                                }
                            }
                            cursor.close();
                        }

                        if(login_status){
                            pDialog.setProgress(17);
                            // The user request uses short keys such as pswd and group. The
                            // permission columns are renamed, for example
                            // usr_view_inventory_balance is sent as inventory_balance.
                            cursor = posDB.rawQuery("SELECT * FROM t_user; " , null);
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                if (cursor != null) {
                                    do {
                                        Map<String, String> data_hashmap = new HashMap<String, String>();

                                        data_hashmap.put("full_name", cursor.getString(cursor.getColumnIndex("usr_full_name")));
                                        data_hashmap.put("name", cursor.getString(cursor.getColumnIndex("usr_name")));
                                        // pswd is filled from usr_password exactly as stored
                                        // locally, and the download writes the pswd value back
                                        // into the same column.
                                        data_hashmap.put("pswd", cursor.getString(cursor.getColumnIndex("usr_password")));
                                        data_hashmap.put("group", cursor.getString(cursor.getColumnIndex("usr_group")));

                                        // The view and orderapp columns are sent one to one under
                                        // shorter keys with the prefix removed. For example,
                                        // usr_view_today_sales is sent as today_sales.
                                        data_hashmap.put("today_sales", cursor.getString(cursor.getColumnIndex("usr_view_today_sales")));
                                        data_hashmap.put("daily_sales", cursor.getString(cursor.getColumnIndex("usr_view_daily_sales")));
                                        data_hashmap.put("monthly_sales", cursor.getString(cursor.getColumnIndex("usr_view_monthly_sales")));
                                        data_hashmap.put("gst_document", cursor.getString(cursor.getColumnIndex("usr_view_gst_document")));
                                        data_hashmap.put("product_analysis", cursor.getString(cursor.getColumnIndex("usr_view_product_analysis")));
                                        data_hashmap.put("order_history", cursor.getString(cursor.getColumnIndex("usr_view_order_history")));
                                        data_hashmap.put("sales_transaction", cursor.getString(cursor.getColumnIndex("usr_view_sales_transaction")));
                                        data_hashmap.put("closing_transaction", cursor.getString(cursor.getColumnIndex("usr_view_closing_transaction")));

                                        data_hashmap.put("inventory_balance", cursor.getString(cursor.getColumnIndex("usr_view_inventory_balance")));
                                        data_hashmap.put("stock_count", cursor.getString(cursor.getColumnIndex("usr_view_stock_count")));
                                        data_hashmap.put("stock_transaction", cursor.getString(cursor.getColumnIndex("usr_view_stock_transaction")));
                                        data_hashmap.put("order_ordering", cursor.getString(cursor.getColumnIndex("usr_orderapp_order")));
                                        data_hashmap.put("order_inventory", cursor.getString(cursor.getColumnIndex("usr_orderapp_inventory")));

                                        boolean upload_status = pSync_upload_data(URL_sync_user,data_hashmap);
                                        if(upload_status== false)
                                        {
                                            upload_status_message = "Fail at User Setting Upload" ;
                                            login_status = false;
                                            break;
                                        }
                                    } while (cursor.moveToNext());
                                }
                            }
                            cursor.close();
                        }

                        if(login_status){
                            pDialog.setProgress(18);
                            // The deletion log is uploaded last among the setup steps. Each row
                            // carries a module and up to two codes.
                            cursor = posDB.rawQuery("SELECT * FROM t_sync_delete ; " , null);
                            if (cursor != null && cursor.getCount() > 0) {
                                cursor.moveToFirst();
                                if (cursor != null) {
                                    do {
                                        Map<String, String> data_hashmap = new HashMap<String, String>();
                                        // A null module or code column is sent as the text null,
                                        // because pSync_upload_data applies String.valueOf to
                                        // every value.
                                        data_hashmap.put("module", cursor.getString(cursor.getColumnIndex("del_module")));
                                        data_hashmap.put("code1", cursor.getString(cursor.getColumnIndex("del_code1")));
                                        data_hashmap.put("code2", cursor.getString(cursor.getColumnIndex("del_code2")));
                                        boolean upload_status = pSync_upload_data(URL_sync_deletion, data_hashmap);
                                        if(upload_status== false)
                                        {
                                            upload_status_message = "Fail at Deletion Sync Upload" ;
                                            login_status = false;
                                            break;
                                        }
                                        // The local deletion record is removed only after its
                                        // upload returned true. A failed upload breaks out before
                                        // this line, so that record and every later one stay in
                                        // t_sync_delete for the next sync.
                                        posDB.execSQL("delete from t_sync_delete  where del_id = '" + cursor.getString(cursor.getColumnIndex("del_id")) + "' ;");

                                    } while (cursor.moveToNext());
                                }
                            }
                            cursor.close();
                        }
                    }

                    // The download runs only while login_status is still true, so any failure in
                    // the setup upload above prevents it.
                    if (login_status && sync_mode_download) {

                        // Each query value is passed through Uri.encode, so a space or an
                        // ampersand in the username, password or device id does not split the
                        // query. For example, "a b&c" becomes "a%20b%26c". The v1 to v4 values are
                        // fixed strings sent on every download request.
                        String download_link = URL_sync_download + "?u="+ Uri.encode( String.valueOf(( cloud_username ))) +"&p="+ Uri.encode( String.valueOf(( cloud_password ))) +"&d="+ Uri.encode( String.valueOf(( android_id ))) +"&v1=" + Uri.encode( String.valueOf(("eCoupon"))) +"&v2=" + Uri.encode( String.valueOf(("1"))) +"&v3=" + Uri.encode( String.valueOf(("EC"))) + "&v4=" + Uri.encode( String.valueOf(("AREA")));
                        // new URL only parses the text. No connection is opened until openStream
                        // below.
                        URL url = new URL(download_link);
                        Log.d("PSync","S3: Start Downloading from: " + URL_sync_download);

                        // The factory is configured once per download.
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        // Do not resolve external entities in the downloaded XML
                        try {
                            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                        } catch (ParserConfigurationException pce) {
                            // Parser does not support these features
                        }
                        // With expansion turned off, entity references stay as reference nodes
                        // instead of being replaced by their text.
                        dbf.setExpandEntityReferences(false);
                        // A new builder is made for each download. It is separate from the
                        // builders in the upload helpers, which set up their own.
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        // The XML is parsed straight from the network stream in one call. A
                        // network or parse error here escapes to the outer catch, which dismisses
                        // the dialog and leaves sync_complete false. Nothing in the local tables
                        // has changed at that point.
                        InputStream download_stream = url.openStream();
                        Document doc;
                        try {
                            doc = db.parse(new InputSource(download_stream));
                        } finally {
                            // The stream is closed in finally whether parsing succeeded or threw.
                            download_stream.close();
                        }
                        // normalize merges adjacent text nodes, so a value split across several
                        // text nodes reads as one string.
                        doc.getDocumentElement().normalize();

                        // getElementsByTagName matches the exact tag name at any depth, in
                        // document order. "addon" does not match "addon_matrix". Discounts and
                        // users are read from the tags discount_setting and user_setting.
                        nodelist_product = doc.getElementsByTagName("product");
                        nodelist_addon = doc.getElementsByTagName("addon");
                        nodelist_addon_matrix = doc.getElementsByTagName("addon_matrix");
                        nodelist_flavor = doc.getElementsByTagName("flavor");
                        nodelist_flavor_matrix = doc.getElementsByTagName("flavor_matrix");
                        nodelist_drink = doc.getElementsByTagName("drink");
                        nodelist_drink_matrix = doc.getElementsByTagName("drink_matrix");
                        nodelist_instruction = doc.getElementsByTagName("instruction");
                        nodelist_instruction_matrix = doc.getElementsByTagName("instruction_matrix");

                        nodelist_menu_group = doc.getElementsByTagName("menu_group");
                        nodelist_category = doc.getElementsByTagName("category");
                        nodelist_customer = doc.getElementsByTagName("customer");
                        nodelist_gst = doc.getElementsByTagName("gst");
                        nodelist_payment = doc.getElementsByTagName("payment");
                        nodelist_voucher = doc.getElementsByTagName("voucher");
                        nodelist_discount = doc.getElementsByTagName("discount_setting");
                        nodelist_user = doc.getElementsByTagName("user_setting");

                        // total_all only mirrors total_record for the log line.
                        // total_record_processed counts nodes as the loops visit them, so the bar
                        // ends at the maximum only if no loop breaks early.
                        int total_all          = 0;
                        int total_record       = 0;
                        int total_record_processed = 0;
                        String temp_msg = "";

                        // Each getLength counts matching elements anywhere in the document. The
                        // sum becomes the dialog maximum below.
                        total_record = total_record +  nodelist_product.getLength() ;
                        total_record = total_record +  nodelist_addon.getLength() ;
                        total_record = total_record +  nodelist_addon_matrix.getLength() ;
                        total_record = total_record +  nodelist_flavor.getLength() ;
                        total_record = total_record +  nodelist_flavor_matrix.getLength() ;
                        total_record = total_record +  nodelist_drink.getLength() ;
                        total_record = total_record +  nodelist_drink_matrix.getLength() ;
                        total_record = total_record +  nodelist_instruction.getLength() ;
                        total_record = total_record +  nodelist_instruction_matrix.getLength() ;

                        total_record = total_record +  nodelist_menu_group.getLength() ;
                        total_record = total_record +  nodelist_category.getLength() ;
                        total_record = total_record +  nodelist_customer.getLength() ;
                        total_record = total_record +  nodelist_gst.getLength() ;
                        total_record = total_record +  nodelist_payment.getLength() ;
                        total_record = total_record +  nodelist_voucher.getLength() ;
                        total_record = total_record +  nodelist_discount.getLength() ;
                        total_record = total_record +  nodelist_user.getLength() ;

                        // The progress maximum is the total number of nodes in all seventeen
                        // lists. Each processed node adds one, so the bar spans the whole download
                        // rather than one table. For example, 3 products, 2 addons and 4 addon
                        // assignments give a maximum of 9.
                        pDialog.setMax(total_record);
                        total_all = total_record;
                        Log.d("PSync","Total All: " + total_all);
                        // publishProgress(2) changes the message to Downloading Setting on the UI
                        // thread. The bar values come from the setProgress calls inside the loops.
                        publishProgress(2);

                        // The else branch holds all of the product work: upsert each node, then
                        // prune when the big-data conditions hold.
                        if(nodelist_product==null){
                            temp_msg = "NodeList Product Null";
                            Log.d("PSync",temp_msg);
                        }else{
                            temp_msg = "NodeList Product Obtained";
                            Log.d("PSync",temp_msg);
                            // The loop visits product nodes in document order. When a code appears
                            // twice, the second node updates the row that the first one inserted.
                            for (int temp = 0; temp < nodelist_product.getLength(); temp++) {
                                // The counter is advanced before the try, so a node that is
                                // skipped or that throws still moves the bar one step.
                                total_record_processed = total_record_processed + 1;
                                String temp_string = String.valueOf(temp);
                                Log.d("PSync","Product Count: " + temp_string);
                                pDialog.setProgress(total_record_processed);
                                try {
                                    Node nNode = nodelist_product.item(temp);
                                    // Only element nodes are written. Any other node is counted
                                    // for progress but produces no row.
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element eElement = (Element) nNode;
                                        // getNode on a missing code or name throws here, before
                                        // any write, so such a node goes straight to the catch.
                                        Log.d("PSync","[Product] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement));
                                        // The code from the XML is bound as a parameter, so any
                                        // quotes in it are matched as text. An existing row with
                                        // that code is updated; otherwise a new row is inserted.
                                        cursor = posDB.rawQuery("select * from t_product  where  pdt_code = ? " , sqlArgs(getNode("code", eElement)));
                                        // The SELECT only tests whether a row with that code
                                        // exists. If any row matches, the update rewrites every
                                        // matching row; otherwise one row is inserted. The update
                                        // binds 25 values, 24 set columns plus the code, and the
                                        // insert binds 26 values to 26 placeholders. A new column
                                        // needs one more placeholder and one more argument in the
                                        // same position.
                                        if (cursor != null && cursor.moveToFirst()) {
                                            //Item Exist
                                            posDB.execSQL("update   t_product  set  pdt_barcode = ?,  pdt_menu_group_code= ?,  pdt_category_code= ?,  pdt_name = ?,  pdt_description = ?,  pdt_uom = ?,  pdt_price = ?,  pdt_price_2 = ?,  pdt_price_3 = ?,  pdt_price_4 = ?,  pdt_price_5 = ?,  pdt_cost = ?,  pdt_gst_code = ?,  pdt_gst_mode = ?,  pdt_inventory_tracking = ?,  pdt_balance = ?,  pdt_supplier = ?,  pdt_category_1 = ?,  pdt_category_2 = ?,  pdt_category_3 = ?,  pdt_status = ?,  pdt_button_color = ?,  pdt_sync_batch = ?,  modified_date = ?  where pdt_code = ? ;", sqlArgs(getNode("barcode", eElement), getNode("menu_group_code", eElement), getNode("category_code", eElement), getNode("name", eElement), getNode("description", eElement), getNode("uom", eElement), getNode("price", eElement), getNode("price_2", eElement), getNode("price_3", eElement), getNode("price_4", eElement), getNode("price_5", eElement), getNode("cost", eElement), getNode("gst_code", eElement), getNode("gst_mode", eElement), getNode("inventory_tracking", eElement), getNode("balance", eElement), getNode("supplier", eElement), getNode("category_1", eElement), getNode("category_2", eElement), getNode("category_3", eElement), getNode("status", eElement), getNode("button_color", eElement), this_time_stamp, getNode("modified_date", eElement), getNode("code", eElement)));
                                            Log.d("PSync","- Update");
                                        } else {
                                            //Item Not Exist, Insert
                                            posDB.execSQL("INSERT INTO t_product (  pdt_code, pdt_barcode, pdt_menu_group_code, pdt_category_code, pdt_name, pdt_description, pdt_uom, pdt_price, pdt_price_2, pdt_price_3, pdt_price_4, pdt_price_5, pdt_cost, pdt_gst_code, pdt_gst_mode, pdt_inventory_tracking, pdt_balance, pdt_supplier, pdt_category_1, pdt_category_2, pdt_category_3, pdt_status,  pdt_button_color,  pdt_sync_batch,  created_date,  modified_date  )  VALUES  (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?);", sqlArgs(getNode("code", eElement), getNode("barcode", eElement), getNode("menu_group_code", eElement), getNode("category_code", eElement), getNode("name", eElement), getNode("description", eElement), getNode("uom", eElement), getNode("price", eElement), getNode("price_2", eElement), getNode("price_3", eElement), getNode("price_4", eElement), getNode("price_5", eElement), getNode("cost", eElement), getNode("gst_code", eElement), getNode("gst_mode", eElement), getNode("inventory_tracking", eElement), getNode("balance", eElement), getNode("supplier", eElement), getNode("category_1", eElement), getNode("category_2", eElement), getNode("category_3", eElement), getNode("status", eElement), getNode("button_color", eElement), this_time_stamp, getNode("created_date", eElement), getNode("modified_date", eElement)));
                                            Log.d("PSync","- Create");
                                        }
                                        // The cursor variable is reused for every node, so it is
                                        // closed here before the next query replaces it.
                                        cursor.close();
                                    }
                                } catch (Exception e) {
                                    // A failing product node logs the error, closes the dialog and
                                    // stops only this list. The download continues with the addon
                                    // list, and the prune below still runs for the products
                                    // written so far.
                                    Log.d("PSync","Exception Error 1",e);
                                    // Dismissing here closes the dialog for the rest of the run,
                                    // while the remaining lists still download into their tables.
                                    pDialog.dismiss();
                                    e.printStackTrace();
                                    break;
                                }
                            }

                            // A row whose pdt_sync_batch is NULL survives the prune, because NOT
                            // (NULL = stamp) is NULL in SQL and so fails the WHERE clause. If the
                            // download has no product nodes, every product with a non-NULL batch
                            // is deleted.
                            if(pkopitiam_server_type.equals("PKOPITIAM_BIG_DATA") && set_use_big_data_server.equals("YES")) {
                                // Every product row touched by the loop above had pdt_sync_batch
                                // set to this run's stamp. Any product whose batch differs was
                                // therefore absent from the download, and it is deleted here.
                                // After this step t_product holds only what the server sent. The
                                // prune runs only when the server type is PKOPITIAM_BIG_DATA and
                                // the setting is YES; otherwise rows missing from the download are
                                // kept.
                                posDB.execSQL("delete from t_product   where not pdt_sync_batch = '" + this_time_stamp + "' ;");
                            }
                        }

                        // Addons are processed after products and before the addon assignments,
                        // which need the local ids of both.
                        if(nodelist_addon==null){
                            temp_msg = "NodeList Addon Null";
                            Log.d("PSync",temp_msg);
                        }else{
                            temp_msg = "NodeList Addon Obtained";
                            Log.d("PSync",temp_msg);
                            // Addon nodes follow the product pattern. The progress counter
                            // continues from where the product loop stopped.
                            for (int temp = 0; temp < nodelist_addon.getLength(); temp++) {
                                total_record_processed = total_record_processed + 1;
                                String temp_string = String.valueOf(temp);
                                Log.d("PSync","Addon Count: " + temp_string);
                                pDialog.setProgress(total_record_processed);
                                try {
                                    Node nNode = nodelist_addon.item(temp);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element eElement = (Element) nNode;
                                        Log.d("PSync","Processing XML Node");
                                        Log.d("PSync","[Addon] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement));
                                        cursor = posDB.rawQuery("select * from t_addon  where  add_code = ? " , sqlArgs(getNode("code", eElement)));
                                        // Addons are matched on add_code. The update binds 14
                                        // values, 13 set columns plus the code, and refreshes
                                        // add_sync_batch so the prune below keeps the row. The
                                        // insert binds 15 values.
                                        if (cursor != null && cursor.moveToFirst()) {
                                            //Item Exist
                                            posDB.execSQL("update   t_addon  set  add_name = ?,  add_uom = ?,  add_price = ?,  add_price_2 = ?,  add_price_3 = ?,  add_price_4 = ?,  add_price_5 = ?,  add_cost = ?,  add_gst_code = ?,  add_balance = ?,  add_status = ?,  add_sync_batch = ?,  modified_date = ?  where add_code = ? ;", sqlArgs(getNode("name", eElement), getNode("uom", eElement), getNode("price", eElement), getNode("price_2", eElement), getNode("price_3", eElement), getNode("price_4", eElement), getNode("price_5", eElement), getNode("cost", eElement), getNode("gst_code", eElement), getNode("balance", eElement), getNode("status", eElement), this_time_stamp, getNode("modified_date", eElement), getNode("code", eElement)));
                                            Log.d("PSync","- Update");
                                        } else {
                                            //Item Not Exist, Insert
                                            posDB.execSQL("INSERT INTO t_addon (  add_code, add_name, add_uom, add_price, add_price_2, add_price_3, add_price_4, add_price_5, add_cost, add_gst_code, add_balance, add_status,  add_sync_batch,  created_date,  modified_date  )  VALUES  (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?);", sqlArgs(getNode("code", eElement), getNode("name", eElement), getNode("uom", eElement), getNode("price", eElement), getNode("price_2", eElement), getNode("price_3", eElement), getNode("price_4", eElement), getNode("price_5", eElement), getNode("cost", eElement), getNode("gst_code", eElement), getNode("balance", eElement), getNode("status", eElement), this_time_stamp, getNode("created_date", eElement), getNode("modified_date", eElement)));
                                            Log.d("PSync","- Create");
                                        }
                                        cursor.close();
                                    }
                                } catch (Exception e) {
                                    Log.d("PSync","Exception Error 1",e);
                                    pDialog.dismiss();
                                    e.printStackTrace();
                                    break;
                                }
                            }

                            // This is the same prune as for products, applied to t_addon through
                            // add_sync_batch and the same stamp.
                            if(pkopitiam_server_type.equals("PKOPITIAM_BIG_DATA")) {
                                // As with products, this delete does not match an add_sync_batch
                                // of NULL, so such addons survive.
                                if (set_use_big_data_server.equals("YES")) {
                                    posDB.execSQL("delete from t_addon   where not add_sync_batch = '" + this_time_stamp + "' ;");
                                }
                            }
                        }

                        Map<String, String> addon_map = new HashMap<String, String>();
                        // The lookup is built from the whole t_addon table after pruning, so it
                        // also holds addons kept from earlier runs.
                        Cursor c_add_lib = posDB.rawQuery("SELECT add_id,add_code  FROM t_addon;" , null);
                        if(c_add_lib!=null && c_add_lib.getCount()>0)
                        {
                            c_add_lib.moveToFirst();
                            if(c_add_lib!= null){
                                do {
                                    String lib_add_code = c_add_lib.getString(c_add_lib.getColumnIndex("add_code"));
                                    String lib_add_id = c_add_lib.getString(c_add_lib.getColumnIndex("add_id"));
                                    // This map runs from code to local id, the reverse of the
                                    // upload maps, which run from id to code. It must be built
                                    // after the addon upsert and prune, so rows inserted in this
                                    // run already have their local add_id. A code that appears
                                    // twice keeps the id of the last row read.
                                    addon_map.put(lib_add_code,lib_add_id);
                                }while (c_add_lib.moveToNext());
                            }
                        }
                        c_add_lib.close();

                        Map<String, String> product_map = new HashMap<String, String>();
                        // product_map is reused below by all four assignment lists, so it must be
                        // complete before the first of them runs.
                        Cursor c_pdt_lib = posDB.rawQuery("SELECT pdt_id,pdt_code  FROM t_product;" , null);
                        if(c_pdt_lib!=null && c_pdt_lib.getCount()>0)
                        {
                            c_pdt_lib.moveToFirst();
                            if(c_pdt_lib!= null){
                                do {
                                    String lib_pdt_code = c_pdt_lib.getString(c_pdt_lib.getColumnIndex("pdt_code"));
                                    String lib_pdt_id = c_pdt_lib.getString(c_pdt_lib.getColumnIndex("pdt_id"));
                                    // This is rebuilt after the product download for the same
                                    // reason as the addon map: assignment rows need the local
                                    // pdt_id of products that were only just inserted. Keys are
                                    // codes from the download; values are the ids as text.
                                    product_map.put(lib_pdt_code,lib_pdt_id);
                                }while (c_pdt_lib.moveToNext());
                            }
                        }
                        c_pdt_lib.close();

                        // Assignments are written only after both addon_map and product_map have
                        // been rebuilt from the current tables.
                        if(nodelist_addon_matrix==null){
                            temp_msg = "NodeList Addon Matrix Null";
                            Log.d("PSync",temp_msg);
                        }else{
                            // The delete runs even when the download holds no addon_matrix
                            // elements. In that case t_addon_assignment is left empty.
                            temp_msg = "NodeList Addon Matrix Obtained";
                            Log.d("PSync",temp_msg);
                            // The whole local addon assignment table is emptied before the rows
                            // from the download are inserted, so after a full pass it matches the
                            // server list. If a node throws, the loop breaks, and the assignments
                            // after that node are not inserted until the next download.
                            posDB.execSQL("delete from t_addon_assignment ;" );
                            for (int temp = 0; temp < nodelist_addon_matrix.getLength(); temp++) {
                                total_record_processed = total_record_processed + 1;
                                String temp_string = String.valueOf(temp);
                                Log.d("PSync","Addon Matrix Count: " + temp_string);
                                pDialog.setProgress(total_record_processed);

                                try {
                                    Node nNode = nodelist_addon_matrix.item(temp);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element eElement = (Element) nNode;
                                        Log.d("PSync","Processing XML Node");
                                        Log.d("PSync","[AddonMatrix] Addon: " + getNode("addon_code", eElement) + ", Product: "+ getNode("product_code", eElement));

                                        // An addon_code or product_code not found in the maps
                                        // gives null here. sqlArgs turns that null into the
                                        // four-letter text "null", so the row is still inserted,
                                        // but with that text in the id column.
                                        String matrix_addon_id = addon_map.get(getNode("addon_code",eElement));
                                        String matrix_product_id = product_map.get(getNode("product_code",eElement));
                                        // Assignments are always inserted and never updated. Two
                                        // identical nodes in the download therefore produce two
                                        // identical rows.
                                        posDB.execSQL("INSERT INTO t_addon_assignment  (  asg_addon_id, asg_product_id, created_date,  modified_date  )  VALUES  (?,?,?,?);", sqlArgs(matrix_addon_id, matrix_product_id, getNode("created_date", eElement), getNode("modified_date", eElement)));
                                        Log.d("PSync","- Create");
                                    }
                                } catch (Exception e) {
                                    Log.d("PSync","Exception Error 1",e);
                                    pDialog.dismiss();
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }

                        // Flavor rows set no sync batch and no prune follows, so a flavor missing
                        // from the download stays in t_flavor.
                        if(nodelist_flavor==null){
                            temp_msg = "NodeList Flavor Null";
                            Log.d("PSync",temp_msg);
                        }else{
                            temp_msg = "NodeList Flavor Obtained";
                            Log.d("PSync",temp_msg);
                            for (int temp = 0; temp < nodelist_flavor.getLength(); temp++) {
                                total_record_processed = total_record_processed + 1;
                                String temp_string = String.valueOf(temp);
                                Log.d("PSync","Flavor Count: " + temp_string);
                                pDialog.setProgress(total_record_processed);
                                try {
                                    Node nNode = nodelist_flavor.item(temp);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element eElement = (Element) nNode;
                                        Log.d("PSync","Processing XML Node");
                                        Log.d("PSync","[Flavor] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement));
                                        cursor = posDB.rawQuery("select * from t_flavor  where  fav_code = ? " , sqlArgs(getNode("code", eElement)));
                                        // Flavors are matched on fav_code. The update binds 13
                                        // values, with no sync batch column, and the insert binds
                                        // 14.
                                        if (cursor != null && cursor.moveToFirst()) {
                                            //Item Exist
                                            posDB.execSQL("update   t_flavor  set  fav_name = ?,  fav_uom = ?,  fav_price = ?,  fav_price_2 = ?,  fav_price_3 = ?,  fav_price_4 = ?,  fav_price_5 = ?,  fav_cost = ?,  fav_gst_code = ?,  fav_balance = ?,  fav_status = ?,  modified_date = ?  where fav_code = ? ;", sqlArgs(getNode("name", eElement), getNode("uom", eElement), getNode("price", eElement), getNode("price_2", eElement), getNode("price_3", eElement), getNode("price_4", eElement), getNode("price_5", eElement), getNode("cost", eElement), getNode("gst_code", eElement), getNode("balance", eElement), getNode("status", eElement), getNode("modified_date", eElement), getNode("code", eElement)));
                                            Log.d("PSync","- Update");
                                        } else {
                                            //Item Not Exist, Insert
                                            posDB.execSQL("INSERT INTO t_flavor (  fav_code, fav_name, fav_uom, fav_price, fav_price_2, fav_price_3, fav_price_4, fav_price_5, fav_cost, fav_gst_code, fav_balance, fav_status,  created_date,  modified_date  )  VALUES  (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?);", sqlArgs(getNode("code", eElement), getNode("name", eElement), getNode("uom", eElement), getNode("price", eElement), getNode("price_2", eElement), getNode("price_3", eElement), getNode("price_4", eElement), getNode("price_5", eElement), getNode("cost", eElement), getNode("gst_code", eElement), getNode("balance", eElement), getNode("status", eElement), getNode("created_date", eElement), getNode("modified_date", eElement)));
                                            Log.d("PSync","- Create");
                                        }
                                        cursor.close();
                                    }
                                } catch (Exception e) {
                                    Log.d("PSync","Exception Error 1",e);
                                    pDialog.dismiss();
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }

                        // This code-to-id map is built after the flavor upsert so newly inserted
                        // flavors are included.
                        Map<String, String> flavor_map = new HashMap<String, String>();
                        // flavor_map keys are fav_code values from the table. A code from the XML
                        // finds its id only when the text matches exactly, including case.
                        Cursor c_fav_lib = posDB.rawQuery("SELECT fav_id,fav_code  FROM t_flavor;" , null);
                        if(c_fav_lib!=null && c_fav_lib.getCount()>0)
                        {
                            c_fav_lib.moveToFirst();
                            if(c_fav_lib!= null){
                                do {
                                    String lib_fav_code = c_fav_lib.getString(c_fav_lib.getColumnIndex("fav_code"));
                                    String lib_fav_id = c_fav_lib.getString(c_fav_lib.getColumnIndex("fav_id"));
                                    flavor_map.put(lib_fav_code,lib_fav_id);
                                }while (c_fav_lib.moveToNext());
                            }
                        }
                        c_fav_lib.close();

                        if(nodelist_flavor_matrix==null){
                            temp_msg = "NodeList Flavor Matrix Null";
                            Log.d("PSync",temp_msg);
                        }else{
                            temp_msg = "NodeList Flavor Matrix Obtained";
                            Log.d("PSync",temp_msg);
                            // Flavor assignments are fully replaced in the same way as addon
                            // assignments.
                            posDB.execSQL("delete from t_flavor_assignment ;" );
                            // As with addon assignments, t_flavor_assignment was emptied just
                            // before this loop, even if the list is empty.
                            for (int temp = 0; temp < nodelist_flavor_matrix.getLength(); temp++) {
                                total_record_processed = total_record_processed + 1;
                                String temp_string = String.valueOf(temp);
                                Log.d("PSync","Flavor Matrix Count: " + temp_string);
                                pDialog.setProgress(total_record_processed);

                                try {
                                    Node nNode = nodelist_flavor_matrix.item(temp);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element eElement = (Element) nNode;
                                        Log.d("PSync","Processing XML Node");
                                        Log.d("PSync","[FlavorMatrix] Addon: " + getNode("flavor_code", eElement) + ", Product: "+ getNode("product_code", eElement));

                                        // An unknown flavor_code or product_code is stored as the
                                        // text "null" through sqlArgs.
                                        String matrix_flavor_id = flavor_map.get(getNode("flavor_code",eElement));
                                        String matrix_product_id = product_map.get(getNode("product_code",eElement));
                                        // Each flavor assignment node adds one row, so duplicates
                                        // in the download become duplicate rows.
                                        posDB.execSQL("INSERT INTO t_flavor_assignment  (  asgf_flavor_id, asgf_product_id, created_date,  modified_date  )  VALUES  (?,?,?,?);", sqlArgs(matrix_flavor_id, matrix_product_id, getNode("created_date", eElement), getNode("modified_date", eElement)));
                                        Log.d("PSync","- Create");
                                    }
                                } catch (Exception e) {
                                    Log.d("PSync","Exception Error 1",e);
                                    pDialog.dismiss();
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }

                        // Drink rows, like flavor rows, carry no sync batch, so drinks absent from
                        // the download are kept.
                        if(nodelist_drink==null){
                            temp_msg = "NodeList Drink Null";
                            Log.d("PSync",temp_msg);
                        }else{
                            temp_msg = "NodeList Drink Obtained";
                            Log.d("PSync",temp_msg);
                            for (int temp = 0; temp < nodelist_drink.getLength(); temp++) {
                                total_record_processed = total_record_processed + 1;
                                String temp_string = String.valueOf(temp);
                                Log.d("PSync","Drink Count: " + temp_string);
                                pDialog.setProgress(total_record_processed);
                                try {
                                    Node nNode = nodelist_drink.item(temp);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element eElement = (Element) nNode;
                                        Log.d("PSync","Processing XML Node");
                                        Log.d("PSync","[Drink] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement));
                                        cursor = posDB.rawQuery("select * from t_drink  where  drk_code = ? " , sqlArgs(getNode("code", eElement)));
                                        // Drinks are matched on drk_code. The update binds 13
                                        // values and the insert binds 14, with no sync batch in
                                        // either.
                                        if (cursor != null && cursor.moveToFirst()) {
                                            //Item Exist
                                            posDB.execSQL("update   t_drink  set  drk_name = ?,  drk_uom = ?,  drk_price = ?,  drk_price_2 = ?,  drk_price_3 = ?,  drk_price_4 = ?,  drk_price_5 = ?,  drk_cost = ?,  drk_gst_code = ?,  drk_balance = ?,  drk_status = ?,  modified_date = ?  where drk_code = ? ;", sqlArgs(getNode("name", eElement), getNode("uom", eElement), getNode("price", eElement), getNode("price_2", eElement), getNode("price_3", eElement), getNode("price_4", eElement), getNode("price_5", eElement), getNode("cost", eElement), getNode("gst_code", eElement), getNode("balance", eElement), getNode("status", eElement), getNode("modified_date", eElement), getNode("code", eElement)));
                                            Log.d("PSync","- Update");
                                        } else {
                                            //Item Not Exist, Insert
                                            posDB.execSQL("INSERT INTO t_drink (  drk_code, drk_name, drk_uom, drk_price, drk_price_2, drk_price_3, drk_price_4, drk_price_5, drk_cost, drk_gst_code, drk_balance, drk_status,  created_date,  modified_date  )  VALUES  (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?);", sqlArgs(getNode("code", eElement), getNode("name", eElement), getNode("uom", eElement), getNode("price", eElement), getNode("price_2", eElement), getNode("price_3", eElement), getNode("price_4", eElement), getNode("price_5", eElement), getNode("cost", eElement), getNode("gst_code", eElement), getNode("balance", eElement), getNode("status", eElement), getNode("created_date", eElement), getNode("modified_date", eElement)));
                                            Log.d("PSync","- Create");
                                        }
                                        cursor.close();
                                    }
                                } catch (Exception e) {
                                    Log.d("PSync","Exception Error 1",e);
                                    pDialog.dismiss();
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }

                        // This code-to-id map is built after the drink upsert for the drink
                        // assignments below.
                        Map<String, String> drink_map = new HashMap<String, String>();
                        // drink_map is read from t_drink after the upsert, so drinks kept from
                        // earlier downloads resolve too.
                        Cursor c_drk_lib = posDB.rawQuery("SELECT drk_id,drk_code  FROM t_drink;" , null);
                        if(c_drk_lib!=null && c_drk_lib.getCount()>0)
                        {
                            c_drk_lib.moveToFirst();
                            if(c_drk_lib!= null){
                                do {
                                    String lib_drk_code = c_drk_lib.getString(c_drk_lib.getColumnIndex("drk_code"));
                                    String lib_drk_id = c_drk_lib.getString(c_drk_lib.getColumnIndex("drk_id"));
                                    drink_map.put(lib_drk_code,lib_drk_id);
                                }while (c_drk_lib.moveToNext());
                            }
                        }
                        c_drk_lib.close();

                        if(nodelist_drink_matrix==null){
                            temp_msg = "NodeList Drink Matrix Null";
                            Log.d("PSync",temp_msg);
                        }else{
                            temp_msg = "NodeList Drink Matrix Obtained";
                            Log.d("PSync",temp_msg);
                            // The local drink assignment table is emptied before the downloaded
                            // assignments are inserted.
                            posDB.execSQL("delete from t_drink_assignment ;" );
                            // The delete of t_drink_assignment ran just before this loop, even if
                            // the drink_matrix list is empty.
                            for (int temp = 0; temp < nodelist_drink_matrix.getLength(); temp++) {
                                total_record_processed = total_record_processed + 1;
                                String temp_string = String.valueOf(temp);
                                Log.d("PSync","Drink Matrix Count: " + temp_string);
                                pDialog.setProgress(total_record_processed);

                                try {
                                    Node nNode = nodelist_drink_matrix.item(temp);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element eElement = (Element) nNode;
                                        Log.d("PSync","Processing XML Node");
                                        Log.d("PSync","[DrinkMatrix] Addon: " + getNode("drink_code", eElement) + ", Product: "+ getNode("product_code", eElement));

                                        // An unknown drink_code or product_code is stored as the
                                        // text "null".
                                        String matrix_drink_id = drink_map.get(getNode("drink_code",eElement));
                                        String matrix_product_id = product_map.get(getNode("product_code",eElement));
                                        posDB.execSQL("INSERT INTO t_drink_assignment  (  asgd_drink_id, asgd_product_id, created_date,  modified_date  )  VALUES  (?,?,?,?);", sqlArgs(matrix_drink_id, matrix_product_id, getNode("created_date", eElement), getNode("modified_date", eElement)));
                                        Log.d("PSync","- Create");
                                    }
                                } catch (Exception e) {
                                    Log.d("PSync","Exception Error 1",e);
                                    pDialog.dismiss();
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }

                        if(nodelist_instruction==null){
                            temp_msg = "NodeList Instruction Null";
                            Log.d("PSync",temp_msg);
                        }else{
                            temp_msg = "NodeList Instruction Obtained";
                            Log.d("PSync",temp_msg);
                            for (int temp = 0; temp < nodelist_instruction.getLength(); temp++) {
                                total_record_processed = total_record_processed + 1;
                                String temp_string = String.valueOf(temp);
                                Log.d("PSync","Instruction Count: " + temp_string);
                                pDialog.setProgress(total_record_processed);
                                try {
                                    Node nNode = nodelist_instruction.item(temp);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element eElement = (Element) nNode;
                                        Log.d("PSync","Processing XML Node");
                                        Log.d("PSync","[Instruction] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement));
                                        // Instructions are stamped with ins_sync_batch so the
                                        // prune below can remove instructions that were not
                                        // downloaded.
                                        cursor = posDB.rawQuery("select * from t_instruction  where  ins_code = ? " , sqlArgs(getNode("code", eElement)));
                                        // Instructions are matched on ins_code. The update binds
                                        // 14 values, including ins_sync_batch, and the insert
                                        // binds 15.
                                        if (cursor != null && cursor.moveToFirst()) {
                                            //Item Exist
                                            posDB.execSQL("update   t_instruction  set  ins_name = ?,  ins_uom = ?,  ins_price = ?,  ins_price_2 = ?,  ins_price_3 = ?,  ins_price_4 = ?,  ins_price_5 = ?,  ins_cost = ?,  ins_gst_code = ?,  ins_balance = ?,  ins_status = ?,  ins_sync_batch = ?,  modified_date = ?  where ins_code = ? ;", sqlArgs(getNode("name", eElement), getNode("uom", eElement), getNode("price", eElement), getNode("price_2", eElement), getNode("price_3", eElement), getNode("price_4", eElement), getNode("price_5", eElement), getNode("cost", eElement), getNode("gst_code", eElement), getNode("balance", eElement), getNode("status", eElement), this_time_stamp, getNode("modified_date", eElement), getNode("code", eElement)));
                                            Log.d("PSync","- Update");
                                        } else {
                                            //Item Not Exist, Insert
                                            posDB.execSQL("INSERT INTO t_instruction (  ins_code, ins_name, ins_uom, ins_price, ins_price_2, ins_price_3, ins_price_4, ins_price_5, ins_cost, ins_gst_code, ins_balance, ins_status,  ins_sync_batch,  created_date,  modified_date  )  VALUES  (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?);", sqlArgs(getNode("code", eElement), getNode("name", eElement), getNode("uom", eElement), getNode("price", eElement), getNode("price_2", eElement), getNode("price_3", eElement), getNode("price_4", eElement), getNode("price_5", eElement), getNode("cost", eElement), getNode("gst_code", eElement), getNode("balance", eElement), getNode("status", eElement), this_time_stamp, getNode("created_date", eElement), getNode("modified_date", eElement)));
                                            Log.d("PSync","- Create");
                                        }
                                        cursor.close();
                                    }
                                } catch (Exception e) {
                                    Log.d("PSync","Exception Error 1",e);
                                    pDialog.dismiss();
                                    e.printStackTrace();
                                    break;
                                }
                            }

                            // This applies the same server type and setting test as the other
                            // prunes, here to t_instruction.
                            if(pkopitiam_server_type.equals("PKOPITIAM_BIG_DATA")) {
                                // The instruction prune follows the same NULL rule: rows with no
                                // ins_sync_batch stay.
                                if (set_use_big_data_server.equals("YES")) {
                                    posDB.execSQL("delete from t_instruction   where not ins_sync_batch = '" + this_time_stamp + "' ;");
                                }
                            }
                        }

                        // This code-to-id map for instructions is built after the upsert and
                        // prune.
                        Map<String, String> instruction_map = new HashMap<String, String>();
                        Cursor c_ins_lib = posDB.rawQuery("SELECT ins_id,ins_code  FROM t_instruction ;" , null);
                        if(c_ins_lib!=null && c_ins_lib.getCount()>0)
                        {
                            c_ins_lib.moveToFirst();
                            if(c_ins_lib!= null){
                                do {
                                    String lib_ins_code = c_ins_lib.getString(c_ins_lib.getColumnIndex("ins_code"));
                                    String lib_ins_id = c_ins_lib.getString(c_ins_lib.getColumnIndex("ins_id"));
                                    instruction_map.put(lib_ins_code,lib_ins_id);
                                }while (c_ins_lib.moveToNext());
                            }
                        }
                        c_ins_lib.close();

                        if(nodelist_instruction_matrix==null){
                            temp_msg = "NodeList Instruction Matrix Null";
                            Log.d("PSync",temp_msg);
                        }else{
                            temp_msg = "NodeList Instruction Matrix Obtained";
                            Log.d("PSync",temp_msg);
                            // Instruction assignments are fully replaced on each download.
                            posDB.execSQL("delete from t_instruction_assignment ;" );
                            // Instruction assignments use instruction_map and the product_map
                            // built after the product download.
                            for (int temp = 0; temp < nodelist_instruction_matrix.getLength(); temp++) {
                                total_record_processed = total_record_processed + 1;
                                String temp_string = String.valueOf(temp);
                                Log.d("PSync","Drink Matrix Count: " + temp_string);
                                pDialog.setProgress(total_record_processed);

                                try {
                                    Node nNode = nodelist_instruction_matrix.item(temp);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element eElement = (Element) nNode;
                                        Log.d("PSync","Processing XML Node");
                                        Log.d("PSync","[InstructionMatrix] Instruction: " + getNode("instruction_code", eElement) + ", Product: "+ getNode("product_code", eElement));

                                        // An unknown instruction_code or product_code is stored as
                                        // the text "null".
                                        String matrix_instruction_id = instruction_map.get(getNode("instruction_code",eElement));
                                        String matrix_product_id = product_map.get(getNode("product_code",eElement));
                                        // Unknown codes are stored in the id columns as the text
                                        // null, as in the other assignment tables.
                                        posDB.execSQL("INSERT INTO t_instruction_assignment  (  asgi_instruction_id, asgi_product_id, created_date,  modified_date  )  VALUES  (?,?,?,?);", sqlArgs(matrix_instruction_id, matrix_product_id, getNode("created_date", eElement), getNode("modified_date", eElement)));
                                        Log.d("PSync","- Create");
                                    }
                                } catch (Exception e) {
                                    Log.d("PSync","Exception Error 1",e);
                                    pDialog.dismiss();
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }

                        if(nodelist_menu_group==null){
                            temp_msg = "NodeList Menu Group Null";
                            Log.d("PSync",temp_msg);
                        }else{
                            temp_msg = "NodeList Menu Group Obtained";
                            Log.d("PSync",temp_msg);
                            // With the setting YES, all menu groups are deleted before the loop,
                            // whatever the server type. Every downloaded group is then inserted as
                            // a new row, so the update branch below only matches a code that
                            // appears twice in the download.
                            if(set_use_big_data_server.equals("YES")) {
                                posDB.execSQL("delete from t_menu_group ;" );
                            }
                            for (int temp = 0; temp < nodelist_menu_group.getLength(); temp++) {
                                total_record_processed = total_record_processed + 1;
                                String temp_string = String.valueOf(temp);
                                Log.d("PSync","Menu Group Count: " + temp_string);
                                pDialog.setProgress(total_record_processed);
                                try {
                                    Node nNode = nodelist_menu_group.item(temp);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element eElement = (Element) nNode;
                                        Log.d("PSync","Processing XML Node");
                                        Log.d("PSync","[Menu Group] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement));
                                        cursor = posDB.rawQuery("select * from t_menu_group  where  mng_code = ? " , sqlArgs(getNode("code", eElement)));
                                        // After a wipe, this branch sees only rows inserted
                                        // earlier in the same loop. The update binds 5 values, and
                                        // the insert binds 6 to 6 placeholders.
                                        if (cursor != null && cursor.moveToFirst()) {
                                            //Item Exist
                                            posDB.execSQL("update   t_menu_group  set  mng_name = ?,  mng_status = ?,  mng_sync_batch = ?,  modified_date = ?  where mng_code = ? ;", sqlArgs(getNode("name", eElement), getNode("status", eElement), this_time_stamp, getNode("modified_date", eElement), getNode("code", eElement)));
                                            Log.d("PSync","- Update");
                                        } else {
                                            //Item Not Exist, Insert
                                            posDB.execSQL("INSERT INTO t_menu_group (  mng_code, mng_name, mng_status,  mng_sync_batch,  created_date,  modified_date  )  VALUES  (?,?,?,?, ?,?);", sqlArgs(getNode("code", eElement), getNode("name", eElement), getNode("status", eElement), this_time_stamp, getNode("created_date", eElement), getNode("modified_date", eElement)));
                                            Log.d("PSync","- Create");
                                        }
                                        cursor.close();
                                    }
                                } catch (Exception e) {
                                    Log.d("PSync","Exception Error 1",e);
                                    pDialog.dismiss();
                                    e.printStackTrace();
                                    break;
                                }
                            }

                            // After the delete above, every remaining menu group carries this
                            // run's stamp. This prune then removes nothing the loop did not write.
                            if(pkopitiam_server_type.equals("PKOPITIAM_BIG_DATA")) {
                                if (set_use_big_data_server.equals("YES")) {
                                    posDB.execSQL("delete from t_menu_group   where not mng_sync_batch = '" + this_time_stamp + "' ;");
                                }
                            }
                        }

                        if(nodelist_category==null){
                            temp_msg = "NodeList Category Null";
                            Log.d("PSync",temp_msg);
                        }else{
                            temp_msg = "NodeList Category Obtained";
                            Log.d("PSync",temp_msg);
                            for (int temp = 0; temp < nodelist_category.getLength(); temp++) {
                                total_record_processed = total_record_processed + 1;
                                String temp_string = String.valueOf(temp);
                                Log.d("PSync","Category Count: " + temp_string);
                                pDialog.setProgress(total_record_processed);
                                try {
                                    Node nNode = nodelist_category.item(temp);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element eElement = (Element) nNode;
                                        Log.d("PSync","Processing XML Node");
                                        Log.d("PSync","[Category] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement));
                                        // Categories are matched on cat_code. The update keeps the
                                        // existing created_date and only replaces modified_date.
                                        cursor = posDB.rawQuery("select * from t_category  where  cat_code = ? " , sqlArgs(getNode("code", eElement)));
                                        // The category insert lists menu_group_code before name,
                                        // and its arguments follow that same order. The insert
                                        // binds 10 values; the update binds 9.
                                        if (cursor != null && cursor.moveToFirst()) {
                                            //Item Exist
                                            posDB.execSQL("update   t_category  set  cat_name = ?,  cat_menu_group_code = ?,  cat_sorting = ?,  cat_item_sorting = ?,  cat_status = ?,  cat_button_color = ?,  cat_sync_batch = ?,  modified_date = ?  where cat_code = ? ;", sqlArgs(getNode("name", eElement), getNode("menu_group_code", eElement), getNode("sorting", eElement), getNode("item_sorting", eElement), getNode("status", eElement), getNode("button_color", eElement), this_time_stamp, getNode("modified_date", eElement), getNode("code", eElement)));
                                            Log.d("PSync","- Update");
                                        } else {
                                            //Item Not Exist, Insert
                                            posDB.execSQL("INSERT INTO t_category (  cat_code, cat_menu_group_code, cat_name, cat_sorting, cat_item_sorting, cat_status,  cat_button_color,  cat_sync_batch,  created_date,  modified_date  )  VALUES  (?,?,?,?,?, ?,?,?,?,?);", sqlArgs(getNode("code", eElement), getNode("menu_group_code", eElement), getNode("name", eElement), getNode("sorting", eElement), getNode("item_sorting", eElement), getNode("status", eElement), getNode("button_color", eElement), this_time_stamp, getNode("created_date", eElement), getNode("modified_date", eElement)));
                                            Log.d("PSync","- Create");
                                        }
                                        cursor.close();
                                    }
                                } catch (Exception e) {
                                    Log.d("PSync","Exception Error 1",e);
                                    pDialog.dismiss();
                                    e.printStackTrace();
                                    break;
                                }
                            }

                            // Categories not stamped in this run are removed under the same
                            // big-data conditions.
                            if(pkopitiam_server_type.equals("PKOPITIAM_BIG_DATA")) {
                                if (set_use_big_data_server.equals("YES")) {
                                    // Rows with a NULL cat_sync_batch survive this prune, as with
                                    // the other tables.
                                    posDB.execSQL("delete from t_category   where not cat_sync_batch = '" + this_time_stamp + "' ;");
                                }
                            }
                        }

                        if(nodelist_customer==null){
                            temp_msg = "NodeList Customer Null";
                            Log.d("PSync",temp_msg);
                        }else{
                            temp_msg = "NodeList Customer Obtained";
                            Log.d("PSync",temp_msg);
                            for (int temp = 0; temp < nodelist_customer.getLength(); temp++) {
                                total_record_processed = total_record_processed + 1;
                                String temp_string = String.valueOf(temp);
                                Log.d("PSync","Customer Count: " + temp_string);
                                pDialog.setProgress(total_record_processed);
                                try {
                                    Node nNode = nodelist_customer.item(temp);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element eElement = (Element) nNode;
                                        Log.d("PSync","Processing XML Node");
                                        Log.d("PSync","[Customer] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement));
                                        // Customers are matched on cus_code. They carry no sync
                                        // batch, so customers missing from the download are never
                                        // pruned here.
                                        cursor = posDB.rawQuery("select * from t_customer  where  cus_code = ? " , sqlArgs(getNode("code", eElement)));
                                        // The customer update binds 8 values and the insert binds
                                        // 9. Neither writes a sync batch.
                                        if (cursor != null && cursor.moveToFirst()) {
                                            //Item Exist
                                            posDB.execSQL("update   t_customer  set  cus_name = ?,  cus_gst_no = ?,  cus_discount_percentage = ?,  cus_address_billing = ?,  cus_address_delivery = ?,  cus_status = ?,  modified_date = ?  where cus_code = ? ;", sqlArgs(getNode("name", eElement), getNode("gst_no", eElement), getNode("discount_percentage", eElement), getNode("address_billing", eElement), getNode("address_delivery", eElement), getNode("status", eElement), getNode("modified_date", eElement), getNode("code", eElement)));
                                            Log.d("PSync","- Update");
                                        } else {
                                            //Item Not Exist, Insert
                                            posDB.execSQL("INSERT INTO t_customer (  cus_code, cus_name, cus_gst_no, cus_discount_percentage, cus_address_billing, cus_address_delivery, cus_status,  created_date,  modified_date  )  VALUES  (?,?,?,?,?, ?,?,?,?);", sqlArgs(getNode("code", eElement), getNode("name", eElement), getNode("gst_no", eElement), getNode("discount_percentage", eElement), getNode("address_billing", eElement), getNode("address_delivery", eElement), getNode("status", eElement), getNode("created_date", eElement), getNode("modified_date", eElement)));
                                            Log.d("PSync","- Create");
                                        }
                                        cursor.close();
                                    }
                                } catch (Exception e) {
                                    Log.d("PSync","Exception Error 1",e);
                                    pDialog.dismiss();
                                    e.printStackTrace();
                                    break;
                                }
                            }
                        }

                        if(nodelist_gst==null){
                            temp_msg = "NodeList GST Null";
                            Log.d("PSync",temp_msg);
                        }else{
                            temp_msg = "NodeList GST Obtained";
                            Log.d("PSync",temp_msg);
                            for (int temp = 0; temp < nodelist_gst.getLength(); temp++) {
                                total_record_processed = total_record_processed + 1;
                                String temp_string = String.valueOf(temp);
                                Log.d("PSync","GST Profile Count: " + temp_string);
                                pDialog.setProgress(total_record_processed);
                                try {

                                    Node nNode = nodelist_gst.item(temp);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element eElement = (Element) nNode;
                                        Log.d("PSync","Processing XML Node");
                                        Log.d("PSync","[GST] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement));
                                        // Tax rows are matched on gst_code and stamped with
                                        // gst_sync_batch for the prune below.
                                        cursor = posDB.rawQuery("select * from t_gst  where  gst_code = ? " , sqlArgs(getNode("code", eElement)));
                                        // The GST update binds 5 values and the insert binds 6.
                                        // The percentage is stored as the text read from the XML.
                                        if (cursor != null && cursor.moveToFirst()) {
                                            //Item Exist
                                            posDB.execSQL("update   t_gst  set  gst_name = ?,  gst_percentage = ?,  gst_sync_batch = ?,  modified_date = ?  where gst_code = ? ;", sqlArgs(getNode("name", eElement), getNode("percentage", eElement), this_time_stamp, getNode("modified_date", eElement), getNode("code", eElement)));
                                            Log.d("PSync","- Update");
                                        } else {
                                            //Item Not Exist, Insert
                                            posDB.execSQL("INSERT INTO t_gst (  gst_code, gst_name, gst_percentage, gst_sync_batch, created_date,  modified_date  )  VALUES  (?,?,?,?,?,?);", sqlArgs(getNode("code", eElement), getNode("name", eElement), getNode("percentage", eElement), this_time_stamp, getNode("created_date", eElement), getNode("modified_date", eElement)));
                                            Log.d("PSync","- Create");
                                        }
                                        cursor.close();
                                    }
                                } catch (Exception e) {
                                    Log.d("PSync","Exception Error 1",e);
                                    pDialog.dismiss();
                                    e.printStackTrace();
                                    break;
                                }
                            }
                            // This removes tax codes that were not in this download, under the
                            // big-data conditions.
                            if(pkopitiam_server_type.equals("PKOPITIAM_BIG_DATA")) {

                                if (set_use_big_data_server.equals("YES")) {
                                    // The tax prune removes t_gst rows stamped in an earlier run,
                                    // under the same server type and setting test.
                                    posDB.execSQL("delete from t_gst   where not gst_sync_batch = '" + this_time_stamp + "' ;");
                                }
                            }
                        }

                        if(nodelist_payment==null){
                            temp_msg = "NodeList Payment Mode Null";
                            Log.d("PSync",temp_msg);
                        }else{
                            temp_msg = "NodeList Payment Mode Obtained";
                            Log.d("PSync",temp_msg);
                            for (int temp = 0; temp < nodelist_payment.getLength(); temp++) {
                                total_record_processed = total_record_processed + 1;
                                String temp_string = String.valueOf(temp);
                                Log.d("PSync","Payment Mode Count: " + temp_string);
                                pDialog.setProgress(total_record_processed);
                                try {
                                    Node nNode = nodelist_payment.item(temp);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element eElement = (Element) nNode;
                                        Log.d("PSync","Processing XML Node");
                                        Log.d("PSync","[Payment Mode] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement));
                                        // Payment modes are matched on pym_code and stamped with
                                        // pym_sync_batch.
                                        cursor = posDB.rawQuery("select * from t_payment_mode  where  pym_code = ? " , sqlArgs(getNode("code", eElement)));
                                        // Payment modes are the smallest upsert: the update binds
                                        // 4 values and the insert binds 5.
                                        if (cursor != null && cursor.moveToFirst()) {
                                            //Item Exist
                                            posDB.execSQL("update   t_payment_mode  set  pym_name = ?,  pym_sync_batch = ?,  modified_date = ?  where pym_code = ? ;", sqlArgs(getNode("name", eElement), this_time_stamp, getNode("modified_date", eElement), getNode("code", eElement)));
                                            Log.d("PSync","- Update");
                                        } else {
                                            //Item Not Exist, Insert
                                            posDB.execSQL("INSERT INTO t_payment_mode (  pym_code, pym_name, pym_sync_batch, created_date,  modified_date  )  VALUES  (?,?,?,?,?);", sqlArgs(getNode("code", eElement), getNode("name", eElement), this_time_stamp, getNode("created_date", eElement), getNode("modified_date", eElement)));
                                            Log.d("PSync","- Create");
                                        }
                                        cursor.close();
                                    }
                                } catch (Exception e) {
                                    Log.d("PSync","Exception Error 1",e);
                                    pDialog.dismiss();
                                    e.printStackTrace();
                                    break;
                                }
                            }
                            // This removes payment modes that were not in this download, under the
                            // big-data conditions.
                            if(pkopitiam_server_type.equals("PKOPITIAM_BIG_DATA")) {

                                if (set_use_big_data_server.equals("YES")) {
                                    posDB.execSQL("delete from t_payment_mode   where not pym_sync_batch = '" + this_time_stamp + "' ;");
                                }
                            }
                        }

                        if(nodelist_voucher==null){
                            temp_msg = "NodeList Voucher Null";
                            Log.d("PSync",temp_msg);
                        }else{
                            temp_msg = "NodeList Voucher Obtained";
                            Log.d("PSync",temp_msg);
                            for (int temp = 0; temp < nodelist_voucher.getLength(); temp++) {
                                total_record_processed = total_record_processed + 1;
                                String temp_string = String.valueOf(temp);
                                Log.d("PSync","Voucher Count: " + temp_string);
                                pDialog.setProgress(total_record_processed);
                                try {
                                    Node nNode = nodelist_voucher.item(temp);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element eElement = (Element) nNode;
                                        Log.d("PSync","Processing XML Node");
                                        Log.d("PSync","[Voucher] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement));
                                        // Vouchers are matched on vou_code and stamped with
                                        // vou_sync_batch.
                                        cursor = posDB.rawQuery("select * from t_voucher  where  vou_code = ? " , sqlArgs(getNode("code", eElement)));
                                        // The voucher update binds 6 values and the insert binds
                                        // 7, including the amount and the info capture flag.
                                        if (cursor != null && cursor.moveToFirst()) {
                                            //Item Exist
                                            posDB.execSQL("update   t_voucher  set  vou_name = ?,  vou_amount = ?,  vou_info_capture = ?,  vou_sync_batch = ?,  modified_date = ?  where vou_code = ? ;", sqlArgs(getNode("name", eElement), getNode("amount", eElement), getNode("info_capture", eElement), this_time_stamp, getNode("modified_date", eElement), getNode("code", eElement)));
                                            Log.d("PSync","- Update");
                                        } else {
                                            //Item Not Exist, Insert
                                            posDB.execSQL("INSERT INTO t_voucher (  vou_code, vou_name, vou_amount, vou_info_capture, vou_sync_batch, created_date,  modified_date  )  VALUES  (?,?,?,?,?,?,?);", sqlArgs(getNode("code", eElement), getNode("name", eElement), getNode("amount", eElement), getNode("info_capture", eElement), this_time_stamp, getNode("created_date", eElement), getNode("modified_date", eElement)));
                                            Log.d("PSync","- Create");
                                        }
                                        cursor.close();
                                    }
                                } catch (Exception e) {
                                    Log.d("PSync","Exception Error 1",e);
                                    pDialog.dismiss();
                                    e.printStackTrace();
                                    break;
                                }
                            }
                            // This removes vouchers that were not in this download, under the
                            // big-data conditions.
                            if(pkopitiam_server_type.equals("PKOPITIAM_BIG_DATA")) {

                                if (set_use_big_data_server.equals("YES")) {
                                    posDB.execSQL("delete from t_voucher   where not vou_sync_batch = '" + this_time_stamp + "' ;");
                                }
                            }
                        }

                        if(nodelist_discount==null){
                            temp_msg = "NodeList Discount Null";
                            Log.d("PSync",temp_msg);
                        }else{
                            temp_msg = "NodeList Discount Obtained";
                            Log.d("PSync",temp_msg);
                            for (int temp = 0; temp < nodelist_discount.getLength(); temp++) {
                                total_record_processed = total_record_processed + 1;
                                String temp_string = String.valueOf(temp);
                                Log.d("PSync","Discount Count: " + temp_string);
                                pDialog.setProgress(total_record_processed);
                                try {
                                    Node nNode = nodelist_discount.item(temp);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element eElement = (Element) nNode;
                                        Log.d("PSync","Processing XML Node");
                                        Log.d("PSync","[Discount] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement));
                                        // Discounts are matched on dis_code and stamped with
                                        // dis_sync_batch.
                                        cursor = posDB.rawQuery("select * from t_discount  where  dis_code = ? " , sqlArgs(getNode("code", eElement)));
                                        // The discount update binds 5 values and the insert binds
                                        // 6. These rows come from discount_setting elements.
                                        if (cursor != null && cursor.moveToFirst()) {
                                            //Item Exist
                                            posDB.execSQL("update   t_discount  set  dis_name = ?,  dis_percentage = ?,  dis_sync_batch = ?,  modified_date = ?  where dis_code = ? ;", sqlArgs(getNode("name", eElement), getNode("percentage", eElement), this_time_stamp, getNode("modified_date", eElement), getNode("code", eElement)));
                                            Log.d("PSync","- Update");
                                        } else {
                                            //Item Not Exist, Insert
                                            posDB.execSQL("INSERT INTO t_discount (  dis_code, dis_name, dis_percentage, dis_sync_batch, created_date,  modified_date  )  VALUES  (?,?,?,?,?,?);", sqlArgs(getNode("code", eElement), getNode("name", eElement), getNode("percentage", eElement), this_time_stamp, getNode("created_date", eElement), getNode("modified_date", eElement)));
                                            Log.d("PSync","- Create");
                                        }
                                        cursor.close();
                                    }
                                } catch (Exception e) {
                                    Log.d("PSync","Exception Error 1",e);
                                    pDialog.dismiss();
                                    e.printStackTrace();
                                    break;
                                }
                            }
                            // This removes discounts that were not in this download, under the
                            // big-data conditions.
                            if(pkopitiam_server_type.equals("PKOPITIAM_BIG_DATA")) {

                                if (set_use_big_data_server.equals("YES")) {
                                    posDB.execSQL("delete from t_discount   where not dis_sync_batch = '" + this_time_stamp + "' ;");
                                }
                            }
                        }

                        if(nodelist_user==null){
                            temp_msg = "NodeList User Null";
                            Log.d("PSync",temp_msg);
                        }else{
                            temp_msg = "NodeList User Obtained";
                            Log.d("PSync",temp_msg);
                            for (int temp = 0; temp < nodelist_user.getLength(); temp++) {
                                total_record_processed = total_record_processed + 1;
                                String temp_string = String.valueOf(temp);
                                Log.d("PSync","User Count: " + temp_string);
                                pDialog.setProgress(total_record_processed);
                                try {
                                    Node nNode = nodelist_user.item(temp);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element eElement = (Element) nNode;
                                        Log.d("PSync","Processing XML Node");
                                        Log.d("PSync","[User] name: " + getNode("name", eElement) + ", Full Name: " + getNode("full_name", eElement));
                                        // Users are matched on usr_name, not on a code. Renaming a
                                        // user on the server therefore inserts a new local row.
                                        cursor = posDB.rawQuery("select * from t_user  where  usr_name = ? " , sqlArgs(getNode("name", eElement)));
                                        // Users are matched on name. The update binds 19 values
                                        // and the insert binds 20, including the downloaded
                                        // password text.
                                        if (cursor != null && cursor.moveToFirst()) {
                                            //Item Exist
                                            posDB.execSQL("update   t_user  set  usr_full_name = ?,  usr_password = ?,  usr_group = ?,  usr_view_today_sales = ?,  usr_view_daily_sales = ?,  usr_view_monthly_sales = ?,  usr_view_gst_document = ?,  usr_view_product_analysis = ?,  usr_view_order_history = ?,  usr_view_sales_transaction = ?,  usr_view_closing_transaction = ?,  usr_view_inventory_balance = ?,  usr_view_stock_count = ?,  usr_view_stock_transaction = ?,  usr_orderapp_order = ?,  usr_orderapp_inventory = ?,  usr_sync_batch = ?,  modified_date = ?  where usr_name = ? ;", sqlArgs(getNode("full_name", eElement), getNode("pswd", eElement), getNode("group", eElement), getNode("today_sales", eElement), getNode("daily_sales", eElement), getNode("monthly_sales", eElement), getNode("gst_document", eElement), getNode("product_analysis", eElement), getNode("order_history", eElement), getNode("sales_transaction", eElement), getNode("closing_transaction", eElement), getNode("stock_balance", eElement), getNode("stock_count", eElement), getNode("stock_transaction", eElement), getNode("order_ordering", eElement), getNode("order_inventory", eElement), this_time_stamp, getNode("modified_date", eElement), getNode("name", eElement)));
                                            Log.d("PSync","- Update");
                                        } else {
                                            //Item Not Exist, Insert
                                            posDB.execSQL("INSERT INTO t_user (  usr_name ,  usr_full_name,  usr_password ,  usr_group,  usr_view_today_sales,  usr_view_daily_sales,  usr_view_monthly_sales,  usr_view_gst_document,  usr_view_product_analysis,  usr_view_order_history,  usr_view_sales_transaction,  usr_view_closing_transaction,  usr_view_inventory_balance,  usr_view_stock_count,  usr_view_stock_transaction,  usr_orderapp_order,  usr_orderapp_inventory,  usr_sync_batch, created_date,  modified_date  )  VALUES  ( ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,? );", sqlArgs(getNode("name", eElement), getNode("full_name", eElement), getNode("pswd", eElement), getNode("group", eElement), getNode("today_sales", eElement), getNode("daily_sales", eElement), getNode("monthly_sales", eElement), getNode("gst_document", eElement), getNode("product_analysis", eElement), getNode("order_history", eElement), getNode("sales_transaction", eElement), getNode("closing_transaction", eElement), getNode("stock_balance", eElement), getNode("stock_count", eElement), getNode("stock_transaction", eElement), getNode("order_ordering", eElement), getNode("order_inventory", eElement), this_time_stamp, getNode("created_date", eElement), getNode("modified_date", eElement)));
                                            Log.d("PSync","- Create");
                                        }
                                        cursor.close();
                                    }
                                } catch (Exception e) {
                                    Log.d("PSync","Exception Error 1",e);
                                    pDialog.dismiss();
                                    e.printStackTrace();
                                    break;
                                }
                            }
                            // This removes users that were not in this download, under the
                            // big-data conditions.
                            if(pkopitiam_server_type.equals("PKOPITIAM_BIG_DATA")) {

                                if (set_use_big_data_server.equals("YES")) {
                                    // A renamed user is inserted under the new name with this
                                    // run's stamp. The old name keeps an earlier stamp and is
                                    // deleted here when the conditions hold.
                                    posDB.execSQL("delete from t_user   where not usr_sync_batch = '" + this_time_stamp + "' ;");
                                }
                            }
                        }
                    }

                    //Upload Local Sales Info to Big Data Server
                    if(pkopitiam_server_type.equals("PKOPITIAM_BIG_DATA") && sync_mode_upload_sales) {

                        Log.d("PSync","Uploading Invoice Header");
                        publishProgress(3);
                        // The counter is reset again inside each table's block. Progress for each
                        // sales table runs from 1 to that table's pending count.
                        upload_counter = 0;

                        // Only headers whose ivh_sync is exactly PENDING are sent; a null value
                        // counts as empty and is not selected.
                        cursor = tranDB.rawQuery("SELECT * FROM t_invoice_header where ifnull(ivh_sync,'') ='PENDING' ;" , null);

                        if (cursor != null && cursor.getCount() > 0) {
                            // The dialog range becomes the number of pending rows in this table.
                            // An empty table leaves the previous range in place.
                            pDialog.setMax(cursor.getCount());
                            upload_counter = 0 ;
                            cursor.moveToFirst();

                            if (cursor != null) {
                                do {
                                    Log.d("PSync","Uploading Invoice: " + cursor.getString(cursor.getColumnIndex("ivh_doc_no")));
                                    Map<String, String> data_hashmap = new HashMap<String, String>();

                                    // The local row id is sent as ivh_id, and the YES update below
                                    // uses the same id, so it marks exactly the row just sent. A
                                    // header sends 28 keys, which with u, p and d make 31 query
                                    // parameters.
                                    data_hashmap.put("ivh_id", cursor.getString(cursor.getColumnIndex("ivh_id")));
                                    data_hashmap.put("ivh_doc_no", cursor.getString(cursor.getColumnIndex("ivh_doc_no")));
                                    data_hashmap.put("ivh_order_no", cursor.getString(cursor.getColumnIndex("ivh_order_no")));
                                    data_hashmap.put("ivh_user_name", cursor.getString(cursor.getColumnIndex("ivh_user_name")));
                                    data_hashmap.put("ivh_table", cursor.getString(cursor.getColumnIndex("ivh_table")));
                                    data_hashmap.put("ivh_pax", cursor.getString(cursor.getColumnIndex("ivh_pax")));
                                    data_hashmap.put("ivh_customer_code", cursor.getString(cursor.getColumnIndex("ivh_customer_code")));
                                    data_hashmap.put("ivh_customer_name", cursor.getString(cursor.getColumnIndex("ivh_customer_name")));
                                    data_hashmap.put("ivh_customer_address_billing", cursor.getString(cursor.getColumnIndex("ivh_customer_address_billing")));
                                    data_hashmap.put("ivh_customer_address_delivery", cursor.getString(cursor.getColumnIndex("ivh_customer_address_delivery")));
                                    data_hashmap.put("ivh_customer_gst_no", cursor.getString(cursor.getColumnIndex("ivh_customer_gst_no")));
                                    data_hashmap.put("ivh_customer_discount", cursor.getString(cursor.getColumnIndex("ivh_customer_discount")));
                                    data_hashmap.put("ivh_date", cursor.getString(cursor.getColumnIndex("ivh_date")));
                                    data_hashmap.put("ivh_discount_total", cursor.getString(cursor.getColumnIndex("ivh_discount_total")));
                                    data_hashmap.put("ivh_service_charge_total", cursor.getString(cursor.getColumnIndex("ivh_service_charge_total")));
                                    data_hashmap.put("ivh_total_before_gst", cursor.getString(cursor.getColumnIndex("ivh_total_before_gst")));
                                    data_hashmap.put("ivh_gst_amount", cursor.getString(cursor.getColumnIndex("ivh_gst_amount")));
                                    data_hashmap.put("ivh_total_amount", cursor.getString(cursor.getColumnIndex("ivh_total_amount")));
                                    data_hashmap.put("ivh_rounding_amount", cursor.getString(cursor.getColumnIndex("ivh_rounding_amount")));
                                    data_hashmap.put("ivh_total_amount_rounded", cursor.getString(cursor.getColumnIndex("ivh_total_amount_rounded")));
                                    data_hashmap.put("ivh_payment_amount", cursor.getString(cursor.getColumnIndex("ivh_payment_amount")));
                                    data_hashmap.put("ivh_change_amount", cursor.getString(cursor.getColumnIndex("ivh_change_amount")));
                                    data_hashmap.put("ivh_closing_batch", cursor.getString(cursor.getColumnIndex("ivh_closing_batch")));
                                    data_hashmap.put("ivh_status", cursor.getString(cursor.getColumnIndex("ivh_status")));
                                    data_hashmap.put("ivh_total_forfeit", cursor.getString(cursor.getColumnIndex("ivh_total_forfeit")));

                                    // device_id is the same android_id that the download request
                                    // sends as d.
                                    data_hashmap.put("device_id", android_id);
                                    data_hashmap.put("created_date", cursor.getString(cursor.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));

                                    // upload_counter counts attempted rows. It is advanced before
                                    // the request, so a row that fails still moves the bar.
                                    upload_counter = upload_counter + 1;
                                    pDialog.setProgress(upload_counter);
                                    boolean upload_status = pSync_upload_data(URL_sync_invoice_header, data_hashmap);

                                    if (upload_status == false) {
                                        // Sales failure messages are appended after a newline, so
                                        // a message from an earlier step is kept. The setup upload
                                        // messages replace the text instead.
                                        upload_status_message += "\nFail at Sales Header Upload" ;
                                        // login_status turns false here, but the next sales table
                                        // still runs because none of the sales blocks test it.
                                        login_status = false;
                                        break;
                                    }
                                    // The header is marked YES only after its upload succeeded. On
                                    // failure the loop breaks before this update, so the failed
                                    // row and all rows after it stay PENDING and are picked up
                                    // again on the next run.
                                    tranDB.execSQL("update t_invoice_header    set ivh_sync ='YES'  where ivh_id = '" + cursor.getString(cursor.getColumnIndex("ivh_id")) + "'  ; ");
                                } while (cursor.moveToNext());
                            }
                        }
                        cursor.close();

                        // Items are uploaded after headers, but a header failure does not stop
                        // them, because each table is selected on its own flag.
                        publishProgress(4);
                        // Items are selected by ivi_sync PENDING and marked YES one by one after
                        // each successful upload.
                        cursor = tranDB.rawQuery("SELECT * FROM t_invoice_item where ifnull(ivi_sync,'') ='PENDING' ;" , null);
                        // upload_counter is reset to zero inside this block, so progress restarts
                        // at 1 for each table that has pending rows.
                        if (cursor != null && cursor.getCount() > 0) {
                            pDialog.setMax(cursor.getCount());
                            upload_counter = 0 ;
                            cursor.moveToFirst();

                            if (cursor != null) {
                                do {
                                    Map<String, String> data_hashmap = new HashMap<String, String>();

                                    data_hashmap.put("ivi_id", cursor.getString(cursor.getColumnIndex("ivi_id")));
                                    data_hashmap.put("ivi_doc_no", cursor.getString(cursor.getColumnIndex("ivi_doc_no")));
                                    data_hashmap.put("ivi_product_code", cursor.getString(cursor.getColumnIndex("ivi_product_code")));
                                    data_hashmap.put("ivi_product_barcode", cursor.getString(cursor.getColumnIndex("ivi_product_barcode")));
                                    data_hashmap.put("ivi_product_name", cursor.getString(cursor.getColumnIndex("ivi_product_name")));
                                    data_hashmap.put("ivi_price", cursor.getString(cursor.getColumnIndex("ivi_price")));
                                    data_hashmap.put("ivi_cost", cursor.getString(cursor.getColumnIndex("ivi_cost")));
                                    data_hashmap.put("ivi_quantity", cursor.getString(cursor.getColumnIndex("ivi_quantity")));
                                    data_hashmap.put("ivi_uom", cursor.getString(cursor.getColumnIndex("ivi_uom")));
                                    data_hashmap.put("ivi_category_code", cursor.getString(cursor.getColumnIndex("ivi_category_code")));
                                    data_hashmap.put("ivi_category_name", cursor.getString(cursor.getColumnIndex("ivi_category_name")));
                                    data_hashmap.put("ivi_total_addon", cursor.getString(cursor.getColumnIndex("ivi_total_addon")));
                                    data_hashmap.put("ivi_discount_percentage", cursor.getString(cursor.getColumnIndex("ivi_discount_percentage")));
                                    data_hashmap.put("ivi_discount_value", cursor.getString(cursor.getColumnIndex("ivi_discount_value")));
                                    data_hashmap.put("ivi_discount_total", cursor.getString(cursor.getColumnIndex("ivi_discount_total")));
                                    data_hashmap.put("ivi_total_service_charge_percentage", cursor.getString(cursor.getColumnIndex("ivi_total_service_charge_percentage")));
                                    data_hashmap.put("ivi_total_service_charge", cursor.getString(cursor.getColumnIndex("ivi_total_service_charge")));
                                    data_hashmap.put("ivi_total_before_gst", cursor.getString(cursor.getColumnIndex("ivi_total_before_gst")));
                                    data_hashmap.put("ivi_gst_mode", cursor.getString(cursor.getColumnIndex("ivi_gst_mode")));
                                    data_hashmap.put("ivi_gst_code", cursor.getString(cursor.getColumnIndex("ivi_gst_code")));
                                    data_hashmap.put("ivi_gst_percentage", cursor.getString(cursor.getColumnIndex("ivi_gst_percentage")));
                                    data_hashmap.put("ivi_gst_amount", cursor.getString(cursor.getColumnIndex("ivi_gst_amount")));
                                    data_hashmap.put("ivi_total_amount", cursor.getString(cursor.getColumnIndex("ivi_total_amount")));
                                    data_hashmap.put("ivi_reason", cursor.getString(cursor.getColumnIndex("ivi_reason")));
                                    data_hashmap.put("ivi_status", cursor.getString(cursor.getColumnIndex("ivi_status")));
                                    data_hashmap.put("created_date", cursor.getString(cursor.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));
                                    data_hashmap.put("device_id", android_id);

                                    upload_counter = upload_counter + 1;
                                    pDialog.setProgress(upload_counter);
                                    boolean upload_status = pSync_upload_data(URL_sync_invoice_item, data_hashmap);

                                    if (upload_status == false) {
                                        upload_status_message += "\nFail at Sales Item Upload" ;
                                        login_status = false;
                                        break;
                                    }
                                    // A failed item upload breaks out before this line, so that
                                    // item and the rest stay PENDING.
                                    tranDB.execSQL("update t_invoice_item    set ivi_sync ='YES'  where ivi_id = '" + cursor.getString(cursor.getColumnIndex("ivi_id")) + "'  ; ");
                                } while (cursor.moveToNext());
                            }
                        }
                        cursor.close();

                        publishProgress(5);
                        // Item addons are selected and marked in the same way, through ivd_sync.
                        cursor = tranDB.rawQuery("SELECT * FROM t_invoice_item_addon where ifnull(ivd_sync,'') ='PENDING';" , null);

                        if (cursor != null && cursor.getCount() > 0) {
                            pDialog.setMax(cursor.getCount());
                            upload_counter = 0 ;
                            cursor.moveToFirst();

                            if (cursor != null) {
                                do {
                                    Map<String, String> data_hashmap = new HashMap<String, String>();

                                    data_hashmap.put("ivd_id", cursor.getString(cursor.getColumnIndex("ivd_id")));
                                    data_hashmap.put("ivd_doc_no", cursor.getString(cursor.getColumnIndex("ivd_doc_no")));
                                    data_hashmap.put("ivd_order_no", cursor.getString(cursor.getColumnIndex("ivd_order_no")));
                                    // ivd_header_id and ivd_ivi_id are the local ids of the parent
                                    // header and item, sent as stored. Sales rows are not
                                    // translated to codes the way setup assignments are.
                                    data_hashmap.put("ivd_header_id", cursor.getString(cursor.getColumnIndex("ivd_header_id")));
                                    data_hashmap.put("ivd_ivi_id", cursor.getString(cursor.getColumnIndex("ivd_ivi_id")));
                                    data_hashmap.put("ivd_addon_code", cursor.getString(cursor.getColumnIndex("ivd_addon_code")));
                                    data_hashmap.put("ivd_addon_name", cursor.getString(cursor.getColumnIndex("ivd_addon_name")));
                                    data_hashmap.put("ivd_price", cursor.getString(cursor.getColumnIndex("ivd_price")));
                                    data_hashmap.put("ivd_cost", cursor.getString(cursor.getColumnIndex("ivd_cost")));
                                    data_hashmap.put("ivd_quantity", cursor.getString(cursor.getColumnIndex("ivd_quantity")));
                                    data_hashmap.put("ivd_uom", cursor.getString(cursor.getColumnIndex("ivd_uom")));
                                    data_hashmap.put("ivd_total_amount", cursor.getString(cursor.getColumnIndex("ivd_total_amount")));
                                    data_hashmap.put("created_date", cursor.getString(cursor.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));
                                    data_hashmap.put("device_id", android_id);

                                    upload_counter = upload_counter + 1;
                                    pDialog.setProgress(upload_counter);
                                    boolean upload_status = pSync_upload_data(URL_sync_invoice_item_addon, data_hashmap);

                                    if (upload_status == false) {
                                        upload_status_message += "\nFail at Sales Item Addon Upload" ;
                                        login_status = false;
                                        break;
                                    }
                                    // The addon row is marked only after its own upload returned
                                    // true.
                                    tranDB.execSQL("update t_invoice_item_addon    set ivd_sync ='YES'  where ivd_id = '" + cursor.getString(cursor.getColumnIndex("ivd_id")) + "'  ; ");
                                } while (cursor.moveToNext());
                            }
                        }
                        cursor.close();

                        publishProgress(6);
                        // Instruction lines are selected by ivt_sync PENDING, which is also the
                        // flag the mark dialog sets for lines synced before.
                        cursor = tranDB.rawQuery("SELECT * FROM t_invoice_item_instruction where ifnull(ivt_sync,'') ='PENDING';" , null);

                        if (cursor != null && cursor.getCount() > 0) {
                            pDialog.setMax(cursor.getCount());
                            upload_counter = 0 ;
                            cursor.moveToFirst();

                            if (cursor != null) {
                                do {
                                    Map<String, String> data_hashmap = new HashMap<String, String>();

                                    data_hashmap.put("ivt_id", cursor.getString(cursor.getColumnIndex("ivt_id")));
                                    data_hashmap.put("ivt_doc_no", cursor.getString(cursor.getColumnIndex("ivt_doc_no")));
                                    data_hashmap.put("ivt_order_no", cursor.getString(cursor.getColumnIndex("ivt_order_no")));
                                    data_hashmap.put("ivt_header_id", cursor.getString(cursor.getColumnIndex("ivt_header_id")));
                                    data_hashmap.put("ivt_ivi_id", cursor.getString(cursor.getColumnIndex("ivt_ivi_id")));
                                    data_hashmap.put("ivt_instruction_code", cursor.getString(cursor.getColumnIndex("ivt_instruction_code")));
                                    data_hashmap.put("ivt_instruction_name", cursor.getString(cursor.getColumnIndex("ivt_instruction_name")));
                                    data_hashmap.put("ivt_price", cursor.getString(cursor.getColumnIndex("ivt_price")));
                                    data_hashmap.put("ivt_cost", cursor.getString(cursor.getColumnIndex("ivt_cost")));
                                    data_hashmap.put("ivt_quantity", cursor.getString(cursor.getColumnIndex("ivt_quantity")));
                                    data_hashmap.put("ivt_uom", cursor.getString(cursor.getColumnIndex("ivt_uom")));
                                    data_hashmap.put("ivt_total_amount", cursor.getString(cursor.getColumnIndex("ivt_total_amount")));
                                    data_hashmap.put("created_date", cursor.getString(cursor.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));
                                    data_hashmap.put("device_id", android_id);

                                    upload_counter = upload_counter + 1;
                                    pDialog.setProgress(upload_counter);
                                    boolean upload_status = pSync_upload_data(URL_sync_invoice_item_instruction, data_hashmap);

                                    if (upload_status == false) {
                                        upload_status_message += "\nFail at Sales Item Instruction Upload" ;
                                        login_status = false;
                                        break;
                                    }
                                    // The instruction row is marked YES after a successful upload.
                                    tranDB.execSQL("update t_invoice_item_instruction    set ivt_sync ='YES'  where ivt_id = '" + cursor.getString(cursor.getColumnIndex("ivt_id")) + "'  ; ");
                                } while (cursor.moveToNext());
                            }
                        }
                        cursor.close();

                        publishProgress(7);
                        // Payments are selected by ivp_sync PENDING.
                        cursor = tranDB.rawQuery("SELECT * FROM t_invoice_payment where ifnull(ivp_sync,'') ='PENDING';" , null);
                        if (cursor != null && cursor.getCount() > 0) {
                            pDialog.setMax(cursor.getCount());
                            upload_counter = 0 ;
                            cursor.moveToFirst();

                            if (cursor != null) {
                                do {
                                    Map<String, String> data_hashmap = new HashMap<String, String>();

                                    data_hashmap.put("ivp_id", cursor.getString(cursor.getColumnIndex("ivp_id")));
                                    data_hashmap.put("ivp_doc_no", cursor.getString(cursor.getColumnIndex("ivp_doc_no")));
                                    // ivp_ivh_id links the payment to its header by local id. The
                                    // mark dialog's subquery follows the same link.
                                    data_hashmap.put("ivp_ivh_id", cursor.getString(cursor.getColumnIndex("ivp_ivh_id")));
                                    data_hashmap.put("ivp_payment_code", cursor.getString(cursor.getColumnIndex("ivp_payment_code")));
                                    data_hashmap.put("ivp_payment_name", cursor.getString(cursor.getColumnIndex("ivp_payment_name")));
                                    // The server key ivp_reference_no is filled from the local
                                    // column ivp_card_no.
                                    data_hashmap.put("ivp_reference_no", cursor.getString(cursor.getColumnIndex("ivp_card_no")));
                                    data_hashmap.put("ivp_amount", cursor.getString(cursor.getColumnIndex("ivp_amount")));
                                    data_hashmap.put("ivp_change", cursor.getString(cursor.getColumnIndex("ivp_change")));
                                    data_hashmap.put("ivp_forfeit", cursor.getString(cursor.getColumnIndex("ivp_forfeit")));
                                    data_hashmap.put("created_date", cursor.getString(cursor.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));
                                    data_hashmap.put("device_id", android_id);

                                    upload_counter = upload_counter + 1;
                                    pDialog.setProgress(upload_counter);
                                    boolean upload_status = pSync_upload_data(URL_sync_invoice_payment, data_hashmap);

                                    if (upload_status == false) {
                                        upload_status_message += "\nFail at Sales Document Payment Info Upload" ;
                                        login_status = false;
                                        break;
                                    }
                                    // The payment row is marked YES only after a successful
                                    // upload.
                                    tranDB.execSQL("update t_invoice_payment    set ivp_sync ='YES'  where ivp_id = '" + cursor.getString(cursor.getColumnIndex("ivp_id")) + "'  ; ");
                                } while (cursor.moveToNext());
                            }
                        }
                        cursor.close();

                        publishProgress(8);
                        upload_counter = 0;
                        // Order headers are selected by orh_sync PENDING and marked YES after each
                        // successful upload.
                        cursor = tranDB.rawQuery("SELECT * FROM t_order_header where ifnull(orh_sync,'') ='PENDING' ;" , null);
                        if (cursor != null && cursor.getCount() > 0) {
                            pDialog.setMax(cursor.getCount());
                            upload_counter = 0 ;
                            cursor.moveToFirst();

                            if (cursor != null) {
                                do {
                                    Map<String, String> data_hashmap = new HashMap<String, String>();
                                    data_hashmap.put("orh_id", cursor.getString(cursor.getColumnIndex("orh_id")));
                                    data_hashmap.put("orh_doc_no", cursor.getString(cursor.getColumnIndex("orh_doc_no")));
                                    data_hashmap.put("orh_invoice_no", cursor.getString(cursor.getColumnIndex("orh_invoice_no")));
                                    data_hashmap.put("orh_user_name", cursor.getString(cursor.getColumnIndex("orh_user_name")));
                                    data_hashmap.put("orh_table", cursor.getString(cursor.getColumnIndex("orh_table")));
                                    data_hashmap.put("orh_customer_code", cursor.getString(cursor.getColumnIndex("orh_customer_code")));
                                    data_hashmap.put("orh_customer_name", cursor.getString(cursor.getColumnIndex("orh_customer_name")));
                                    data_hashmap.put("orh_customer_address_billing", cursor.getString(cursor.getColumnIndex("orh_customer_address_billing")));
                                    data_hashmap.put("orh_customer_address_delivery", cursor.getString(cursor.getColumnIndex("orh_customer_address_delivery")));
                                    data_hashmap.put("orh_customer_gst_no", cursor.getString(cursor.getColumnIndex("orh_customer_gst_no")));
                                    data_hashmap.put("orh_customer_discount", cursor.getString(cursor.getColumnIndex("orh_customer_discount")));
                                    data_hashmap.put("orh_date", cursor.getString(cursor.getColumnIndex("orh_date")));
                                    data_hashmap.put("orh_discount_total", cursor.getString(cursor.getColumnIndex("orh_discount_total")));
                                    data_hashmap.put("orh_total_before_gst", cursor.getString(cursor.getColumnIndex("orh_total_before_gst")));
                                    data_hashmap.put("orh_gst_amount", cursor.getString(cursor.getColumnIndex("orh_gst_amount")));
                                    data_hashmap.put("orh_total_amount", cursor.getString(cursor.getColumnIndex("orh_total_amount")));
                                    data_hashmap.put("orh_rounding_amount", cursor.getString(cursor.getColumnIndex("orh_rounding_amount")));
                                    data_hashmap.put("orh_total_amount_rounded", cursor.getString(cursor.getColumnIndex("orh_total_amount_rounded")));
                                    data_hashmap.put("orh_payment_amount", cursor.getString(cursor.getColumnIndex("orh_payment_amount")));
                                    data_hashmap.put("orh_change_amount", cursor.getString(cursor.getColumnIndex("orh_change_amount")));
                                    data_hashmap.put("orh_closing_batch", cursor.getString(cursor.getColumnIndex("orh_closing_batch")));
                                    data_hashmap.put("orh_reason", cursor.getString(cursor.getColumnIndex("orh_reason")));
                                    data_hashmap.put("orh_status", cursor.getString(cursor.getColumnIndex("orh_status")));
                                    data_hashmap.put("orh_total_forfeit", cursor.getString(cursor.getColumnIndex("orh_total_forfeit")));

                                    data_hashmap.put("device_id", android_id);
                                    data_hashmap.put("created_date", cursor.getString(cursor.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));

                                    upload_counter = upload_counter + 1;
                                    pDialog.setProgress(upload_counter);
                                    boolean upload_status = pSync_upload_data(URL_sync_order_header, data_hashmap);

                                    if (upload_status == false) {
                                        upload_status_message += "\nFail at Order Document Upload" ;
                                        login_status = false;
                                        break;
                                    }
                                    // On failure this line is skipped, so the order stays PENDING.
                                    tranDB.execSQL("update t_order_header    set orh_sync ='YES'  where orh_id = '" + cursor.getString(cursor.getColumnIndex("orh_id")) + "'  ; ");
                                } while (cursor.moveToNext());
                            }
                        }
                        cursor.close();

                        publishProgress(9);
                        upload_counter = 0;
                        // Void rows are selected when crt_sync is null or empty, not when it is
                        // PENDING as for the invoice and order tables. After a successful upload,
                        // the YES mark keeps them from being selected again.
                        cursor = tranDB.rawQuery("SELECT * FROM t_cart_void where ifnull(crt_sync,'') ='' ;" , null);
                        if (cursor != null && cursor.getCount() > 0) {
                            pDialog.setMax(cursor.getCount());
                            upload_counter = 0 ;
                            cursor.moveToFirst();

                            if (cursor != null) {
                                do {
                                    Map<String, String> data_hashmap = new HashMap<String, String>();
                                    // crt_id is the key later used to mark this row YES, so it
                                    // must identify the row uniquely.
                                    data_hashmap.put("crt_id", cursor.getString(cursor.getColumnIndex("crt_id")));
                                    data_hashmap.put("crt_void_user_name", cursor.getString(cursor.getColumnIndex("crt_void_user_name")));
                                    data_hashmap.put("crt_void_datetime", cursor.getString(cursor.getColumnIndex("crt_void_datetime")));
                                    data_hashmap.put("crt_cart_id", cursor.getString(cursor.getColumnIndex("crt_cart_id")));
                                    data_hashmap.put("crt_customer_code", cursor.getString(cursor.getColumnIndex("crt_customer_code")));
                                    data_hashmap.put("crt_customer_name", cursor.getString(cursor.getColumnIndex("crt_customer_name")));
                                    data_hashmap.put("crt_customer_address_billing", cursor.getString(cursor.getColumnIndex("crt_customer_address_billing")));
                                    data_hashmap.put("crt_customer_address_delivery", cursor.getString(cursor.getColumnIndex("crt_customer_address_delivery")));
                                    data_hashmap.put("crt_customer_gst_no", cursor.getString(cursor.getColumnIndex("crt_customer_gst_no")));
                                    data_hashmap.put("crt_customer_discount", cursor.getString(cursor.getColumnIndex("crt_customer_discount")));
                                    data_hashmap.put("crt_product_id", cursor.getString(cursor.getColumnIndex("crt_product_id")));
                                    data_hashmap.put("crt_product_code", cursor.getString(cursor.getColumnIndex("crt_product_code")));
                                    data_hashmap.put("crt_product_barcode", cursor.getString(cursor.getColumnIndex("crt_product_barcode")));
                                    data_hashmap.put("crt_product_name", cursor.getString(cursor.getColumnIndex("crt_product_name")));
                                    data_hashmap.put("crt_product_description", cursor.getString(cursor.getColumnIndex("crt_product_description")));
                                    data_hashmap.put("crt_price", cursor.getString(cursor.getColumnIndex("crt_price")));
                                    data_hashmap.put("crt_cost", cursor.getString(cursor.getColumnIndex("crt_cost")));
                                    data_hashmap.put("crt_quantity", cursor.getString(cursor.getColumnIndex("crt_quantity")));
                                    data_hashmap.put("crt_uom", cursor.getString(cursor.getColumnIndex("crt_uom")));
                                    data_hashmap.put("crt_total_addon", cursor.getString(cursor.getColumnIndex("crt_total_addon")));
                                    data_hashmap.put("crt_total_drink", cursor.getString(cursor.getColumnIndex("crt_total_drink")));
                                    data_hashmap.put("crt_total_flavor", cursor.getString(cursor.getColumnIndex("crt_total_flavor")));
                                    data_hashmap.put("crt_attribute", cursor.getString(cursor.getColumnIndex("crt_attribute")));
                                    data_hashmap.put("crt_size", cursor.getString(cursor.getColumnIndex("crt_size")));
                                    data_hashmap.put("crt_discount_percentage", cursor.getString(cursor.getColumnIndex("crt_discount_percentage")));
                                    data_hashmap.put("crt_discount_value", cursor.getString(cursor.getColumnIndex("crt_discount_value")));
                                    data_hashmap.put("crt_discount_total", cursor.getString(cursor.getColumnIndex("crt_discount_total")));
                                    data_hashmap.put("crt_total_before_gst", cursor.getString(cursor.getColumnIndex("crt_total_before_gst")));
                                    data_hashmap.put("crt_gst_mode", cursor.getString(cursor.getColumnIndex("crt_gst_mode")));
                                    data_hashmap.put("crt_gst_code", cursor.getString(cursor.getColumnIndex("crt_gst_code")));
                                    data_hashmap.put("crt_gst_percentage", cursor.getString(cursor.getColumnIndex("crt_gst_percentage")));
                                    data_hashmap.put("crt_gst_amount", cursor.getString(cursor.getColumnIndex("crt_gst_amount")));
                                    data_hashmap.put("crt_total_amount", cursor.getString(cursor.getColumnIndex("crt_total_amount")));
                                    data_hashmap.put("crt_reason", cursor.getString(cursor.getColumnIndex("crt_reason")));
                                    data_hashmap.put("device_id", android_id);
                                    data_hashmap.put("created_date", cursor.getString(cursor.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));

                                    upload_counter = upload_counter + 1;
                                    pDialog.setProgress(upload_counter);
                                    boolean upload_status = pSync_upload_data(URL_sync_void_item, data_hashmap);

                                    if (upload_status == false) {
                                        upload_status_message += "\nFail at Void Item Upload" ;
                                        login_status = false;
                                        break;
                                    }
                                    // Once marked YES, a void row no longer matches the
                                    // empty-or-null filter above.
                                    tranDB.execSQL("update t_cart_void    set crt_sync ='YES'  where crt_id = '" + cursor.getString(cursor.getColumnIndex("crt_id")) + "'  ; ");
                                } while (cursor.moveToNext());
                            }
                        }
                        cursor.close();

                        publishProgress(10);
                        upload_counter = 0;
                        // Cash transactions are selected when csh_sync is null or empty.
                        cursor = tranDB.rawQuery("SELECT * FROM t_cash_transaction where ifnull(csh_sync,'') =''  ;" , null);
                        if (cursor != null && cursor.getCount() > 0) {
                            pDialog.setMax(cursor.getCount());
                            upload_counter = 0 ;
                            cursor.moveToFirst();

                            if (cursor != null) {
                                do {
                                    Map<String, String> data_hashmap = new HashMap<String, String>();
                                    data_hashmap.put("csh_id", cursor.getString(cursor.getColumnIndex("csh_id")));
                                    data_hashmap.put("csh_closing_batch", cursor.getString(cursor.getColumnIndex("csh_closing_batch")));
                                    data_hashmap.put("csh_reason", cursor.getString(cursor.getColumnIndex("csh_reason")));
                                    data_hashmap.put("csh_type", cursor.getString(cursor.getColumnIndex("csh_type")));
                                    data_hashmap.put("csh_amount", cursor.getString(cursor.getColumnIndex("csh_amount")));
                                    data_hashmap.put("csh_user_name", cursor.getString(cursor.getColumnIndex("csh_user_name")));
                                    data_hashmap.put("device_id", android_id);
                                    data_hashmap.put("created_date", cursor.getString(cursor.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));

                                    upload_counter = upload_counter + 1;
                                    pDialog.setProgress(upload_counter);
                                    boolean upload_status = pSync_upload_data(URL_sync_cash_transaction, data_hashmap);

                                    if (upload_status == false) {
                                        upload_status_message += "\nFail at Cash Transaction Upload" ;
                                        login_status = false;
                                        break;
                                    }

                                    // The YES mark is skipped for rows whose closing batch is
                                    // DRAFT. Such a cash transaction is uploaded, stays unsynced,
                                    // and is sent again on every later run until its batch
                                    // changes.
                                    tranDB.execSQL("update t_cash_transaction    set csh_sync ='YES'  where not csh_closing_batch = 'DRAFT'    and csh_id = '" + cursor.getString(cursor.getColumnIndex("csh_id")) + "'  ; ");
                                } while (cursor.moveToNext());
                            }
                        }
                        cursor.close();

                        publishProgress(11);
                        upload_counter = 0;
                        // Closings still in the DRAFT batch are not selected at all. Only finished
                        // closings with an empty or null cls_sync are uploaded.
                        cursor = tranDB.rawQuery("SELECT * FROM t_closing where ifnull(cls_sync,'') ='' and not  cls_batch = 'DRAFT' ;" , null);
                        if (cursor != null && cursor.getCount() > 0) {
                            pDialog.setMax(cursor.getCount());
                            upload_counter = 0 ;
                            cursor.moveToFirst();

                            if (cursor != null) {
                                do {
                                    Map<String, String> data_hashmap = new HashMap<String, String>();
                                    data_hashmap.put("cls_id", cursor.getString(cursor.getColumnIndex("cls_id")));
                                    data_hashmap.put("cls_batch", cursor.getString(cursor.getColumnIndex("cls_batch")));
                                    data_hashmap.put("cls_user_name", cursor.getString(cursor.getColumnIndex("cls_user_name")));
                                    data_hashmap.put("cls_initial_cash", cursor.getString(cursor.getColumnIndex("cls_initial_cash")));
                                    // The cls_money_* columns are sent with their names unchanged.
                                    // The server keys match the local column names.
                                    data_hashmap.put("cls_money_cents_1", cursor.getString(cursor.getColumnIndex("cls_money_cents_1")));
                                    data_hashmap.put("cls_money_cents_5", cursor.getString(cursor.getColumnIndex("cls_money_cents_5")));
                                    data_hashmap.put("cls_money_cents_10", cursor.getString(cursor.getColumnIndex("cls_money_cents_10")));
                                    data_hashmap.put("cls_money_cents_20", cursor.getString(cursor.getColumnIndex("cls_money_cents_20")));
                                    data_hashmap.put("cls_money_cents_50", cursor.getString(cursor.getColumnIndex("cls_money_cents_50")));
                                    data_hashmap.put("cls_money_notes_1", cursor.getString(cursor.getColumnIndex("cls_money_notes_1")));
                                    data_hashmap.put("cls_money_notes_2", cursor.getString(cursor.getColumnIndex("cls_money_notes_2")));
                                    data_hashmap.put("cls_money_notes_5", cursor.getString(cursor.getColumnIndex("cls_money_notes_5")));
                                    data_hashmap.put("cls_money_notes_10", cursor.getString(cursor.getColumnIndex("cls_money_notes_10")));
                                    data_hashmap.put("cls_money_notes_20", cursor.getString(cursor.getColumnIndex("cls_money_notes_20")));
                                    data_hashmap.put("cls_money_notes_50", cursor.getString(cursor.getColumnIndex("cls_money_notes_50")));
                                    data_hashmap.put("cls_money_notes_100", cursor.getString(cursor.getColumnIndex("cls_money_notes_100")));
                                    data_hashmap.put("cls_money_notes_500", cursor.getString(cursor.getColumnIndex("cls_money_notes_500")));
                                    data_hashmap.put("cls_money_notes_1000", cursor.getString(cursor.getColumnIndex("cls_money_notes_1000")));
                                    data_hashmap.put("cls_closing_cash", cursor.getString(cursor.getColumnIndex("cls_closing_cash")));
                                    data_hashmap.put("cls_total_sales", cursor.getString(cursor.getColumnIndex("cls_total_sales")));
                                    data_hashmap.put("cls_total_different", cursor.getString(cursor.getColumnIndex("cls_total_different")));
                                    data_hashmap.put("cls_total_sales_cash", cursor.getString(cursor.getColumnIndex("cls_total_sales_cash")));
                                    data_hashmap.put("cls_total_sales_non_cash", cursor.getString(cursor.getColumnIndex("cls_total_sales_non_cash")));
                                    data_hashmap.put("cls_total_cash_transaction", cursor.getString(cursor.getColumnIndex("cls_total_cash_transaction")));
                                    data_hashmap.put("cls_forfeit", cursor.getString(cursor.getColumnIndex("cls_forfeit")));
                                    data_hashmap.put("device_id", android_id);
                                    data_hashmap.put("created_date", cursor.getString(cursor.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));

                                    upload_counter = upload_counter + 1;
                                    pDialog.setProgress(upload_counter);
                                    boolean upload_status = pSync_upload_data(URL_sync_closing, data_hashmap);

                                    if (upload_status == false) {
                                        upload_status_message += "\nFail at Closing Transaction Upload" ;
                                        login_status = false;
                                        break;
                                    }

                                    // The closing is marked YES after a successful upload; a
                                    // failed one keeps an empty cls_sync and is retried.
                                    tranDB.execSQL("update t_closing    set cls_sync ='YES'  where cls_id = '" + cursor.getString(cursor.getColumnIndex("cls_id")) + "'  ; ");
                                } while (cursor.moveToNext());
                            }
                        }
                        cursor.close();

                        publishProgress(12);
                        upload_counter = 0;
                        // Closing payment mode rows are selected when cpm_sync is null or empty,
                        // with no DRAFT filter.
                        cursor = tranDB.rawQuery("SELECT * FROM t_closing_payment_mode where ifnull(cpm_sync,'') ='' ;" , null);
                        if (cursor != null && cursor.getCount() > 0) {
                            pDialog.setMax(cursor.getCount());
                            upload_counter = 0 ;
                            cursor.moveToFirst();

                            if (cursor != null) {
                                do {
                                    Map<String, String> data_hashmap = new HashMap<String, String>();
                                    data_hashmap.put("cpm_id", cursor.getString(cursor.getColumnIndex("cpm_id")));
                                    data_hashmap.put("cpm_batch", cursor.getString(cursor.getColumnIndex("cpm_batch")));
                                    data_hashmap.put("cpm_payment_mode", cursor.getString(cursor.getColumnIndex("cpm_payment_mode")));
                                    data_hashmap.put("cpm_amount", cursor.getString(cursor.getColumnIndex("cpm_amount")));
                                    data_hashmap.put("device_id", android_id);
                                    data_hashmap.put("created_date", cursor.getString(cursor.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date", cursor.getString(cursor.getColumnIndex("modified_date")));

                                    upload_counter = upload_counter + 1;
                                    pDialog.setProgress(upload_counter);
                                    boolean upload_status = pSync_upload_data(URL_sync_closing_payment_mode, data_hashmap);

                                    if (upload_status == false) {
                                        upload_status_message += "\nFail at Closing Payment Mode Upload" ;
                                        login_status = false;
                                        break;
                                    }

                                    // The row is marked YES only after its upload returned true.
                                    tranDB.execSQL("update t_closing_payment_mode    set cpm_sync ='YES'  where cpm_id = '" + cursor.getString(cursor.getColumnIndex("cpm_id")) + "'  ; ");
                                } while (cursor.moveToNext());
                            }
                        }
                        // After the last sales table the try block reaches sync_complete, whatever
                        // the sales results were.
                        cursor.close();
                    }

                    // sync_complete is set only when the whole try block ran without an exception.
                    // It is set even if the login or an upload failed, because those failures do
                    // not throw.
                    sync_complete = true;
            }
            catch(Exception e){
                // Any exception not caught per node lands here, for example from the network, the
                // parser or a query. The dialog is closed and sync_complete stays false.
                Log.d("PSync","Exception Error 2",e);
                // The dialog is closed here, and onPostExecute then shows Sync Incomplete because
                // sync_complete is still false.
                pDialog.dismiss();
            }
            // The task returns no result object. onPostExecute reads the task's fields instead.
            return null;
        }

        /**
         * This starts false for every new task object, and doInBackground is the only place shown
         * that sets it to true.
         */
        boolean sync_complete = false;

        /**
         * onPreExecute runs on the UI thread before doInBackground. It creates the dialog that
         * every phase updates and resets the two status fields for this run.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d("PSync", "PreExecute Start");
            // pDialog is a field of the fragment, so each run replaces the previous dialog
            // reference.
            pDialog = new ProgressDialog(getActivity());
            pDialog.setTitle("Cloud Sync");
            pDialog.setMessage("Loading...");
            pDialog.setIndeterminate(false);
            // The user cannot cancel the dialog; it closes only when the task dismisses it.
            pDialog.setCancelable(false);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setProgress(0);
            pDialog.setMax(0);
            pDialog.show();

            Log.d("PSync", "PreExecute Completed");
            // Because login_status is reset here, a cancel before a successful login shows Login
            // Fail in onCancelled.
            login_status = false;
            sync_complete = false;

        }

        /**
         * onProgressUpdate only changes the dialog message, chosen by step number. Values outside
         * 0 to 12 leave the message unchanged, and the bar positions are set elsewhere.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // equals compares the boxed Integer by value, so publishProgress(0) matches here.
            if (values[0].equals(0)) {
                pDialog.setMessage("Logging In");
            }
            if (values[0].equals(1)) {
                pDialog.setMessage("Uploading Setting");
            }
            if (values[0].equals(2)) {
                pDialog.setMessage("Downloading Setting");
            }
            if (values[0].equals(3)) {
                pDialog.setMessage("Uploading Transaction Header");
            }
            if (values[0].equals(4)) {
                pDialog.setMessage("Uploading Transaction Item");
            }
            if (values[0].equals(5)) {
                pDialog.setMessage("Uploading Addon Data");
            }
            if (values[0].equals(6)) {
                pDialog.setMessage("Uploading Instruction Data");
            }
            if (values[0].equals(7)) {
                pDialog.setMessage("Uploading Payment Mode Data");
            }
            if (values[0].equals(8)) {
                pDialog.setMessage("Uploading Order Data");
            }
            if (values[0].equals(9)) {
                pDialog.setMessage("Uploading Void Item");
            }
            if (values[0].equals(10)) {
                pDialog.setMessage("Uploading Cash Transaction");
            }
            if (values[0].equals(11)) {
                pDialog.setMessage("Uploading Closing Data");
            }
            if (values[0].equals(12)) {
                pDialog.setMessage("Uploading Closing Payment Data");
            }
        }

        @Override
        protected void onCancelled() {
            // Only a failed login produces a message on cancel; other cancellations show nothing.
            if (login_status == false){
                 Toast toast = Toast.makeText(getActivity(), "Login Fail", Toast.LENGTH_SHORT);
                 toast.setGravity(Gravity.CENTER, 0, 10);
                 toast.show();
             }
        }

        /**
         * onPostExecute runs on the UI thread after doInBackground returns. It picks one of three
         * toasts from sync_complete and upload_status_message.
         */
        @Override
        protected void onPostExecute(Void args) {
            Log.d("PSync", "PostExecute");
            // This closes the dialog on the normal path; a dialog already closed on a failure path
            // stays closed.
            pDialog.dismiss();

            if (sync_complete) {

                // An empty message means no upload problem was reported, so the generic success
                // text is shown.
                if (upload_status_message.equals("")) {
                    Toast toast = Toast.makeText(getActivity(), "Cloud Sync Completed", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                } else {
                    // The toast shows the collected failure text. It can hold one setup message
                    // followed by sales messages on new lines.
                    Toast toast = Toast.makeText(getActivity(), upload_status_message, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();

                }

            } else {
                // Sync Incomplete is shown only when an exception reached the outer catch in
                // doInBackground.
                Toast toast = Toast.makeText(getActivity(), "Sync Incomplete", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 10);
                toast.show();

            }

        }
    }

    /**
     * Handles the confirm and close buttons of the mark-for-re-sync dialog.
     */
    class MarkDateCustomListener implements View.OnClickListener {
        private final Dialog dialog;
        private final View promptView;

        /**
         * The constructor stores the dialog, so either button can close it.
         */
        public MarkDateCustomListener(Dialog dialog, View promptView) {
            this.dialog = dialog;
            this.promptView = promptView;
        }

        /**
         * Marks the selected date's invoice, payment and order records as pending re-sync,
         * or closes the dialog.
         *
         * @param v the clicked button
         */
        @Override
        public void onClick(View v) {
            // The switch tells the two buttons apart by view id, and any other id does nothing.
            // Void, cash and closing tables are not touched by the mark. A header of the chosen
            // date with status POSTED is set to PENDING even if it was never synced.
            switch (v.getId()) {
                case R.id.button_confirm_mark:

                    // The selected date is used as a LIKE prefix, so every row whose created_date
                    // starts with it matches, whatever time follows. ifnull makes a null sync flag
                    // count as not synced.
                    tranDB.execSQL("update t_invoice_header " +
                            "   set ivh_sync ='" + "PENDING" + "'  where created_date like   ?  and (ifnull(ivh_sync,'') = 'YES' or  ivh_status ='" + "POSTED" + "' ) ; ",
                            new Object[]{report_selected_date + "%"});

                    // This first item pass marks items of the date that are POSTED or already
                    // synced, whatever their current status.
                    tranDB.execSQL("update t_invoice_item " +
                            "   set ivi_sync ='" + "PENDING" + "'  where created_date like   ?   and ( ifnull(ivi_sync,'') = 'YES' or ivi_status ='" + "POSTED" + "' );  ",
                            new Object[]{report_selected_date + "%"});

                    // A second pass over items also marks REJECTED items of that date, which the
                    // POSTED pass does not reach.
                    tranDB.execSQL("update t_invoice_item " +
                            "   set ivi_sync ='" + "PENDING" + "'  where created_date like   ?   and ( ifnull(ivi_sync,'') = 'YES' or ivi_status ='" + "REJECTED" + "' );  ",
                            new Object[]{report_selected_date + "%"});

                    // Addons, instructions and order headers are reset only when previously synced
                    // as YES.
                    tranDB.execSQL("update t_invoice_item_addon " +
                            "   set ivd_sync ='" + "PENDING" + "'  where created_date like   ?   and ifnull(ivd_sync,'') = 'YES';   ",
                            new Object[]{report_selected_date + "%"});

                    tranDB.execSQL("update t_invoice_item_instruction " +
                            "   set ivt_sync ='" + "PENDING" + "'  where created_date like   ?   and ifnull(ivt_sync,'') = 'YES';   ",
                            new Object[]{report_selected_date + "%"});

                    // Runs after the header update so its subquery sees headers just set to
                    // PENDING; moving it earlier leaves their payments unmarked. Any payment
                    // created on the date is marked regardless of its sync state.
                    tranDB.execSQL("update t_invoice_payment " +
                            "   set ivp_sync ='" + "PENDING" + "'  where  created_date like   ?    or ivp_ivh_id in (select ivh_id from t_invoice_header  where ifnull(ivh_sync,'') = 'PENDING' and created_date like   ? ) ; ",
                            new Object[]{report_selected_date + "%", report_selected_date + "%"});

                    tranDB.execSQL("update t_order_header " +
                            "   set orh_sync ='" + "PENDING" + "'  where created_date like   ?   and ifnull(orh_sync,'') = 'YES';   ",
                            new Object[]{report_selected_date + "%"});

                    // The updates above run with no enclosing transaction, so each statement takes
                    // effect on its own before the toast.
                    Toast toast = Toast.makeText(getActivity(), "Date " + report_selected_date + " marked for re-sync.", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                    // A confirm closes the dialog with dismiss, while the close button uses
                    // cancel.
                    dialog.dismiss();
                    break;

                case R.id.button_close:

                    dialog.cancel();
                    break;

            }
        }

    }

}
