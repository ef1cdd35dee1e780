/*
 * Runs at app start: it creates or extends the SQLite schema of the main database, fills blank
 * settings, checks the device licence in the background and, after a fixed delay, routes to the
 * login or main screen. onCreate does its work in order on the main thread: it opens both
 * databases, then runs CREATE TABLE IF NOT EXISTS for each table, each followed by
 * isFieldExist-guarded ALTERs, and then either back-fills the t_setting row or inserts it. When a
 * network is active, a background runnable sends the device id and company name to a register
 * endpoint. On a BLOCKED reply it clears set_client_key, opens auth and finishes this activity. A
 * Handler runnable fires after SPLASH_TIME_OUT, does nothing if the activity is finishing, blanks
 * t_user_active, and opens login when t_user has a row or MainActivity otherwise. posDB is shared
 * by onCreate, both runnables and onDestroy.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.NetworkOnMainThreadException;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Activity that prepares local storage and picks the first working screen; it only shows the
 * splash layout, and keeps the database handles and request inputs as fields so the two runnables
 * started in onCreate can reach them.
 */
public class SplashScreen extends Activity {

    // Splash screen timer
    private static int SPLASH_TIME_OUT = 3000;

    /**
     * Handle to pkopitiam_db, opened at the top of onCreate; the schema work, the licence
     * runnable's client-key update and the delayed user check all go through it, and onDestroy
     * closes it if it is still open.
     */
    SQLiteDatabase posDB;
    /**
     * Handle to pkopitiam_log; in this class it only receives the t_log table creation.
     */
    SQLiteDatabase logDB;

    /**
     * Device identifier from Settings.Secure.ANDROID_ID, read only when a network is active and
     * sent URL-encoded as the id parameter of the register request.
     */
    String android_id;
    /**
     * Company name sent with the register request; it is re-read from the first t_setting row just
     * before the request is built, so it reflects any value the settings pass below has stored.
     */
    String company_name="";
    /**
     * Register elements from the parsed reply; written and read only inside the background
     * runnable, and still null when no network is active or the request fails before parsing.
     */
    NodeList nodelist;

    boolean is_login;

    String current_full_name;
    String current_user_name;
    String current_email;
    String current_ic_no;

    /**
     * Runs the whole start-up on the main thread: schema creation and extension, settings
     * defaults, the transaction and log databases, then the optional background licence check and
     * the delayed navigation. Each schema step can be repeated, so every launch runs it again
     * without duplicating tables, columns or the settings row.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash layout stays visible until the delayed runnable starts the next activity or
        // the licence check opens auth.
        setContentView(R.layout.activity_splash);

        // The database file is created if it does not exist.
        posDB = openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        // Log entries live in a separate database file, also private to this app, so t_log stays
        // apart from the business tables in pkopitiam_db.
        logDB = openOrCreateDatabase("pkopitiam_log", Context.MODE_PRIVATE, null);

        // permitAll switches off StrictMode checks for this thread, so the many execSQL and
        // rawQuery calls below, all on the main thread, are not reported or penalised as disk
        // access.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build(); StrictMode.setThreadPolicy(policy);

        // Full t_setting layout for a database that lacks the table. IF NOT EXISTS makes this a
        // no-op when the table exists, so a column listed here reaches an existing database only
        // through its own isFieldExist/ALTER pair below; a new column needs both the entry here
        // and such a pair.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_setting ( " +
                "set_id INTEGER  PRIMARY KEY ASC, " +
                "set_company_name VARCHAR,  " +
                "set_company_address VARCHAR,  " +
                "set_server_address VARCHAR,  " +
                "set_operation_mode VARCHAR default 'TABLE_SERVICE',  " +
                "set_printer_name VARCHAR,  " +
                "set_network_printer_code VARCHAR,  " +
                "set_printer_mode_selection VARCHAR,  " +
                "set_auto_print_invoice VARCHAR,  " +
                "set_paper_cutting VARCHAR,  " +
                "set_open_drawer VARCHAR,  " +
                "set_print_quantity integer,  " +
                "set_printer_size varchar,  " +
                "set_document_title VARCHAR,  " +
                "set_proforma_document_title VARCHAR,  " +
                "set_print_job_order VARCHAR,  " +
                "set_footer_note VARCHAR default '' , " +
                "set_footer_note_job_order VARCHAR default '' , " +
                "set_send_change_table_notice VARCHAR default 'NO' , " +
                "set_auto_reprint_amended_order VARCHAR default 'NO' , " +
                "set_line_feed_before_cut integer default 0 , " +
                "set_gst VARCHAR,  " +
                "set_gst_computation VARCHAR,  " +
                "set_gst_percentage REAL,    " +
                "set_service_charge_percentage REAL default '0',    " +
                "set_service_charge_subjected_to_tax VARCHAR default 'NO',    " +
                "set_service_charge_default_to_all_item VARCHAR default 'NO',    " +
                "set_service_charge_computation VARCHAR default 'HEADER',    " +
                "set_header_service_charge_allow_off VARCHAR default 'NO',    " +
                "set_tax_name VARCHAR default 'Tax',    " +
                "set_cloud_server VARCHAR default '',    " +
                "set_cloud_username VARCHAR,  " +
                "set_cloud_password VARCHAR,  " +
                "set_use_big_data_server VARCHAR default '' , " +
                "set_special_password VARCHAR,  " +
                "set_show_customer_gst VARCHAR,  " +
                "set_show_customer_billing_address VARCHAR,  " +
                "set_show_customer_delivery_address VARCHAR,  " +
                "set_show_gst_summary VARCHAR,  " +
                "set_show_product_code VARCHAR default '',    " +
                "set_show_product_barcode VARCHAR default '',    " +
                "set_show_product_name VARCHAR default '',    " +
                "set_show_unit_price VARCHAR default '',  " +
                "set_show_discount VARCHAR default 'YES',  " +
                "set_use_big_product_code VARCHAR default 'NO',  " +
                "set_use_big_total VARCHAR default 'NO',  " +
                "set_group_similar_item VARCHAR default 'NO',  " +
                "set_show_service_charge VARCHAR default 'YES',  " +
                "set_job_order_show_product_code VARCHAR default '',    " +
                "set_job_order_show_product_barcode VARCHAR default '',    " +
                "set_job_order_show_product_name VARCHAR default '',    " +
                "set_job_order_show_unit_price VARCHAR default '',    " +
                "set_job_order_show_amount VARCHAR default '',  " +
                "set_job_order_show_total_amount VARCHAR default '',  " +
                "set_sunmi_vice_screen VARCHAR default '',  " +
                "set_sunmi_feature VARCHAR default '',  " +
                "set_sunmi_t2_vice_screen VARCHAR default 'NO',  " +
                "set_sunmi_t2_vice_screen_display_style VARCHAR default 'FULL_SCREEN_MEDIA',  " +
                "set_sunmi_t2_vice_screen_media_mode VARCHAR default 'VIDEO',  " +
                "set_sunmi_t2_vice_screen_image_path VARCHAR default '',  " +
                "set_sunmi_t2_vice_screen_image_selected VARCHAR default '',  " +
                "set_sunmi_t2_vice_screen_video_path VARCHAR default '',  " +
                "set_sunmi_t2_vice_screen_video_selected VARCHAR default '',  " +
                "set_sunmi_t2_vice_screen_static_qr_code VARCHAR default 'http://www.posvendor.example',  " +
                "set_next_no integer,  " +
                "set_next_order_no integer,  " +
                "set_folder_path VARCHAR,  " +
                "set_email VARCHAR,  " +
                "set_force_job_order_for_direct_checkout VARCHAR default '',  " +
                "set_pinventory_server_ip VARCHAR,  " +
                "set_pinventory VARCHAR,  " +
                "set_pdisplay_address VARCHAR default '',  " +
                "set_quick_mode VARCHAR default 'NO' , " +
                "set_order_category_mode VARCHAR default 'SWIPE',  " +
                "set_show_order_no_in_proforma VARCHAR default 'YES',  " +
                "set_grid_column_count integer default '6',  " +
                "set_product_report_sorting_column VARCHAR default 'AMOUNT',  " +
                "set_product_report_show_addon VARCHAR default 'YES',  " +
                "set_product_report_show_addon_with_product VARCHAR default 'YES',  " +
                "set_menu_group VARCHAR default '',  " +
                "set_cut_off_time VARCHAR default '00:00',  " +
                "set_restrict_voucher_if_discount  VARCHAR default 'NO' , " +
                "set_void_item_without_password_reason  VARCHAR default 'NO' , " +
                "set_use_charge_card_feature  VARCHAR default 'NO' , " +
                "set_use_ghl_payment  VARCHAR default 'NO' , " +
                "set_ghl_merchant_id  VARCHAR default '' , " +
                "set_ghl_termninal_id  VARCHAR default '' , " +
                "set_ghl_operator_id  VARCHAR default '' , " +
                "set_ghl_product_code  VARCHAR default '' , " +
                "set_auto_archive_day integer default '0',  " +
                "set_client_username VARCHAR ,  " +
                "set_client_key VARCHAR " +
                ");");

        // Each guarded ALTER adds one missing column. ADD with a DEFAULT gives every row already
        // in the table that default, so readers see 'NO' here rather than NULL. The checks are
        // independent, so their order does not matter, and a table just built by the CREATE above
        // skips all of them.
        if(! isFieldExist(posDB,"t_setting",  "set_void_item_without_password_reason")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_void_item_without_password_reason varchar default 'NO' ; ");
        }

        // Same pattern: a table created by the statement above already has this column, so the
        // check finds it and only a table lacking it runs the ALTER.
        if(! isFieldExist(posDB,"t_setting",  "set_use_big_product_code")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_use_big_product_code varchar default 'NO' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_footer_note_job_order")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_footer_note_job_order varchar default '' ; ");
        }

        // A default of 'NO' leaves the notice off for every settings row that gains this column.
        if(! isFieldExist(posDB,"t_setting",  "set_send_change_table_notice")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_send_change_table_notice varchar default 'NO' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_auto_reprint_amended_order")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_auto_reprint_amended_order varchar default 'NO' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_header_service_charge_allow_off")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_header_service_charge_allow_off varchar default 'NO' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_group_similar_item")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_group_similar_item varchar default 'NO' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_show_discount")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_show_discount varchar default 'YES' ; ");
        }

        // The set_sunmi_t2_vice_screen_* columns are checked one by one, so a table missing only
        // some of them gains exactly those, each with its own default.
        if(! isFieldExist(posDB,"t_setting",  "set_sunmi_t2_vice_screen_display_style")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_sunmi_t2_vice_screen_display_style varchar default 'FULL_SCREEN_MEDIA' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_sunmi_t2_vice_screen_media_mode")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_sunmi_t2_vice_screen_media_mode varchar default 'VIDEO' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_sunmi_t2_vice_screen_image_path")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_sunmi_t2_vice_screen_image_path varchar default '' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_sunmi_t2_vice_screen_image_selected")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_sunmi_t2_vice_screen_image_selected varchar default '' ; ");
        }

        // The set_ghl_* group is added column by column: set_use_ghl_payment starts as 'NO' and
        // the four id and code columns start as ''.
        if(! isFieldExist(posDB,"t_setting",  "set_use_ghl_payment")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_use_ghl_payment varchar default 'NO' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_ghl_merchant_id")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_ghl_merchant_id varchar default '' ; ");
        }

        // Matching is by exact name: isFieldExist looks up set_ghl_termninal_id as the CREATE
        // statement writes it, so a check under any other name would add a second, separate
        // column.
        if(! isFieldExist(posDB,"t_setting",  "set_ghl_termninal_id")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_ghl_termninal_id varchar default '' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_ghl_operator_id")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_ghl_operator_id varchar default '' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_ghl_product_code")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_ghl_product_code varchar default '' ; ");
        }

        // This default is the same literal the CREATE statement uses, so a row gets the same
        // static QR code value whichever statement created the column.
        if(! isFieldExist(posDB,"t_setting",  "set_sunmi_t2_vice_screen_static_qr_code")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_sunmi_t2_vice_screen_static_qr_code varchar default 'http://www.posvendor.example' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_use_charge_card_feature")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_use_charge_card_feature varchar default 'NO' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_sunmi_t2_vice_screen_video_selected")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_sunmi_t2_vice_screen_video_selected varchar default 'NO' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_sunmi_t2_vice_screen_video_path")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_sunmi_t2_vice_screen_video_path varchar default 'NO' ; ");
        }

        // set_sunmi_t2_vice_screen is checked after its media, style and path columns; because
        // each ALTER stands alone, this order has no effect on the result.
        if(! isFieldExist(posDB,"t_setting",  "set_sunmi_t2_vice_screen")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_sunmi_t2_vice_screen varchar default 'NO' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_restrict_voucher_if_discount")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_restrict_voucher_if_discount varchar default 'NO' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_use_big_total")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_use_big_total varchar default 'NO' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_show_service_charge")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_show_service_charge varchar default 'YES' ; ");
        }

        // Service-charge options start as 'HEADER' computation, with the tax and all-item flags at
        // 'NO'; set_service_charge_percentage, added further down, starts at '0'.
        if(! isFieldExist(posDB,"t_setting",  "set_service_charge_computation")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_service_charge_computation varchar default 'HEADER' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_service_charge_subjected_to_tax")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_service_charge_subjected_to_tax varchar default 'NO' ; ");
        }


        if(! isFieldExist(posDB,"t_setting",  "set_service_charge_default_to_all_item")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_service_charge_default_to_all_item varchar default 'NO' ; ");
        }

        // The six set_job_order_show_* checks are separate. The ALTERs give five of them '' and
        // give set_job_order_show_total_amount 'YES'.
        if(! isFieldExist(posDB,"t_setting",  "set_job_order_show_product_code")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_job_order_show_product_code varchar default '' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_job_order_show_product_barcode")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_job_order_show_product_barcode varchar default '' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_job_order_show_product_name")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_job_order_show_product_name varchar default '' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_job_order_show_unit_price")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_job_order_show_unit_price varchar default '' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_job_order_show_amount")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_job_order_show_amount varchar default '' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_job_order_show_total_amount")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_job_order_show_total_amount varchar default 'YES' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_force_job_order_for_direct_checkout")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_force_job_order_for_direct_checkout varchar default '' ; ");
        }

        // The quoted '0' is stored as the integer 0 because the column has INTEGER affinity, so
        // the value reads back as a number.
        if(! isFieldExist(posDB,"t_setting",  "set_auto_archive_day")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_auto_archive_day integer default '0' ; ");
        }

        // The cut-off time is kept as text in HH:MM form and starts at '00:00' for rows that gain
        // the column.
        if(! isFieldExist(posDB,"t_setting",  "set_cut_off_time")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_cut_off_time VARCHAR default '00:00' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_menu_group")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_menu_group VARCHAR default '' ; ");
        }

        // INTEGER affinity turns the quoted '6' into the number 6 for rows that gain this column.
        if(! isFieldExist(posDB,"t_setting",  "set_grid_column_count")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_grid_column_count integer default '6' ; ");
        }

        // REAL affinity stores the quoted '0' as 0.0, so the percentage reads back as a number
        // rather than text.
        if(! isFieldExist(posDB,"t_setting",  "set_service_charge_percentage")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_service_charge_percentage real default '0' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_footer_note")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_footer_note varchar default '' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_use_big_data_server")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_use_big_data_server varchar default '' ; ");
        }

        // Only a table that gains the column through this ALTER receives 'Proforma Invoice'; the
        // CREATE statement above gives set_proforma_document_title no default.
        if(! isFieldExist(posDB,"t_setting",  "set_proforma_document_title")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_proforma_document_title varchar default 'Proforma Invoice' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_show_order_no_in_proforma")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_show_order_no_in_proforma varchar default 'YES' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_order_category_mode")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_order_category_mode varchar default 'SWIPE' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_sunmi_vice_screen")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_sunmi_vice_screen varchar default '' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_sunmi_feature")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_sunmi_feature varchar default '' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_operation_mode")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_operation_mode varchar default 'ORDER_PROCESSING'; ");
        }

        // Unlike its neighbours, set_next_order_no is added without a default and then set by an
        // UPDATE with no WHERE clause, so every existing settings row starts numbering at 10000,
        // the same start the INSERT below gives a new row. The UPDATE sits inside the if, so it
        // runs only on the launch that adds the column and never resets a running counter.
        if(! isFieldExist(posDB,"t_setting",  "set_next_order_no")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_next_order_no integer ; ");
            posDB.execSQL("update t_setting set  set_next_order_no ='10000' ;");
        }

        // Added without a default, so existing rows hold NULL here; the settings pass below does
        // not read this column, so this class leaves it NULL.
        if(! isFieldExist(posDB,"t_setting",  "set_network_printer_code")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_network_printer_code varchar ; ");
        }

        // Also added as NULL, but the settings pass reads it through ifnull: NULL becomes '',
        // matches equals(""), and the row is updated to 'NETWORK' on the same launch.
        if(! isFieldExist(posDB,"t_setting",  "set_printer_mode_selection")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_printer_mode_selection varchar ; ");
        }

        // The show-product flags are added as '' rather than 'YES'; the settings pass then turns a
        // blank set_show_product_code, _barcode or _name into 'YES'. set_show_unit_price is not
        // part of that pass and keeps ''.
        if(! isFieldExist(posDB,"t_setting",  "set_show_product_code")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_show_product_code varchar default ''; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_show_product_barcode")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_show_product_barcode varchar default '' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_show_product_name")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_show_product_name varchar default ''; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_show_unit_price")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_show_unit_price varchar default ''; ");
        }

        // Both pinventory columns arrive as NULL and are filled by the settings pass: the server
        // column gets its fixed local value and set_pinventory gets 'NO'.
        if(! isFieldExist(posDB,"t_setting",  "set_pinventory_server_ip")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_pinventory_server_ip varchar ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_pinventory")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_pinventory varchar ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_line_feed_before_cut")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_line_feed_before_cut integer default 0 ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_pdisplay_address")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_pdisplay_address varchar default '' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_quick_mode")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_quick_mode varchar default 'NO' ; ");
        }

        // 'Tax' is the starting tax label for rows that gain this column.
        if(! isFieldExist(posDB,"t_setting",  "set_tax_name")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_tax_name varchar default 'Tax' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_cloud_server")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_cloud_server varchar default '' ; ");
        }

        // The report options start with sorting by 'AMOUNT' and both add-on flags at 'YES' on a
        // table that gains these columns.
        if(! isFieldExist(posDB,"t_setting",  "set_product_report_sorting_column")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_product_report_sorting_column varchar default 'AMOUNT' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_product_report_show_addon")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_product_report_show_addon varchar default 'YES' ; ");
        }

        if(! isFieldExist(posDB,"t_setting",  "set_product_report_show_addon_with_product")){
            posDB.execSQL("ALTER TABLE t_setting   ADD set_product_report_show_addon_with_product varchar default 'YES' ; ");
        }

        // Reads the first settings row with every checked column wrapped in ifnull(...,''), so
        // NULL and empty text both come back as '' and one equals("") test per column covers both.
        // Each alias matches its column name, which lets the getColumnIndex calls below use the
        // plain names.
        Cursor cursor_check_setting =posDB.rawQuery("select " +
                "   set_id,  " +
                "   ifnull(set_paper_cutting,'') as set_paper_cutting, " +
                "   ifnull(set_open_drawer,'') as set_open_drawer,  " +
                "   ifnull(set_folder_path,'') as set_folder_path,  " +
                "   ifnull(set_pinventory_server_ip,'') as set_pinventory_server_ip,  " +
                "   ifnull(set_pinventory,'') as set_pinventory,  " +
                "   ifnull(set_print_job_order,'') as set_print_job_order,  " +
                "   ifnull(set_printer_mode_selection,'') as set_printer_mode_selection,  " +
                "   ifnull(set_show_customer_gst,'') as set_show_customer_gst, " +
                "   ifnull(set_show_customer_billing_address,'') as set_show_customer_billing_address, " +
                "   ifnull(set_show_customer_delivery_address,'') as set_show_customer_delivery_address, " +
                "   ifnull(set_show_gst_summary,'') as set_show_gst_summary, " +
                "   ifnull(set_show_product_code,'') as set_show_product_code, " +
                "   ifnull(set_show_product_barcode,'') as set_show_product_barcode, " +
                "   ifnull(set_show_product_name,'') as set_show_product_name, " +
                "   ifnull(set_gst,'') as set_gst,  " +
                " ifnull(set_gst_percentage,'') as set_gst_percentage,  " +
                " ifnull(set_gst_computation,'') as set_gst_computation from t_setting     ",null);
        // If a row exists, the blank-value pass runs. If there is none, as with a fresh table, the
        // else branch inserts a full default row, so t_setting always leaves this block with at
        // least one row.
        if (cursor_check_setting != null && cursor_check_setting.moveToFirst()) {
            String paper_cutting_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex(("set_paper_cutting")));
            if(paper_cutting_value.equals("")){
                // The UPDATE has no WHERE clause, so it writes every row in t_setting; the same
                // holds for each update in this block.
                posDB.execSQL("update t_setting set  set_paper_cutting ='NO' ;");
            }

            String open_drawer_value= cursor_check_setting.getString(cursor_check_setting.getColumnIndex(("set_open_drawer")));
            if(open_drawer_value.equals("")){
                posDB.execSQL("update t_setting set  set_open_drawer ='NO' ;");
            }

            String job_order_value= cursor_check_setting.getString(cursor_check_setting.getColumnIndex(("set_print_job_order")));
            if(job_order_value.equals("")){
                posDB.execSQL("update t_setting set  set_print_job_order ='NO' ;");
            }

            // A blank folder path becomes '/', whereas a newly inserted row below starts with
            // '/storage'.
            String folder_path_value= cursor_check_setting.getString(cursor_check_setting.getColumnIndex(("set_folder_path")));
            if(folder_path_value.equals("")){
                posDB.execSQL("update t_setting set  set_folder_path ='/' ;");
            }

            String fpinventory_server_value= cursor_check_setting.getString(cursor_check_setting.getColumnIndex(("set_pinventory_server_ip")));
            if(fpinventory_server_value.equals("")){
                posDB.execSQL("update t_setting set  set_pinventory_server_ip ='127.0.0.1' ;");
            }

            String fpinventory_value= cursor_check_setting.getString(cursor_check_setting.getColumnIndex(("set_pinventory")));
            if(fpinventory_value.equals("")){
                posDB.execSQL("update t_setting set  set_pinventory ='NO' ;");
            }

            // Worked case: a row whose set_gst is NULL reads '' here and becomes 'YES'; a row
            // already holding 'NO' stays as it is, because only blank values are replaced.
            String gst_value= cursor_check_setting.getString(cursor_check_setting.getColumnIndex(("set_gst")));
            if(gst_value.equals("")){
                posDB.execSQL("update t_setting set  set_gst ='YES' ;");
            }

            String gst_computation_value= cursor_check_setting.getString(cursor_check_setting.getColumnIndex(("set_gst_computation")));
            if(gst_computation_value.equals("")){
                posDB.execSQL("update t_setting set  set_gst_computation ='ITEM' ;");
            }

            // set_gst_percentage is REAL, so a stored number comes back through getString as text
            // such as "6.0". Only NULL reaches the equals("") test, and it becomes 0.
            String gst_percentage_value= cursor_check_setting.getString(cursor_check_setting.getColumnIndex(("set_gst_percentage")));
            if(gst_percentage_value.equals("")){
                posDB.execSQL("update t_setting set  set_gst_percentage ='0' ;");
            }

            String show_customer_gst_value= cursor_check_setting.getString(cursor_check_setting.getColumnIndex(("set_show_customer_gst")));
            if(show_customer_gst_value.equals("")){
                posDB.execSQL("update t_setting set  set_show_customer_gst ='YES' ;");
            }

            String show_customer_billing_address_value= cursor_check_setting.getString(cursor_check_setting.getColumnIndex(("set_show_customer_billing_address")));
            if(show_customer_billing_address_value.equals("")){
                posDB.execSQL("update t_setting set  set_show_customer_billing_address ='YES' ;");
            }

            String show_customer_delivery_address_value= cursor_check_setting.getString(cursor_check_setting.getColumnIndex(("set_show_customer_delivery_address")));
            if(show_customer_delivery_address_value.equals("")){
                posDB.execSQL("update t_setting set  set_show_customer_delivery_address ='YES' ;");
            }

            String show_gst_summary_value= cursor_check_setting.getString(cursor_check_setting.getColumnIndex(("set_show_gst_summary")));
            if(show_gst_summary_value.equals("")){
                posDB.execSQL("update t_setting set  set_show_gst_summary ='YES' ;");
            }

            // A blank printer-mode selection falls back to 'NETWORK', the same value the INSERT
            // below gives a new row.
            String printer_selection_value= cursor_check_setting.getString(cursor_check_setting.getColumnIndex(("set_printer_mode_selection")));
            if(printer_selection_value.equals("")){
                posDB.execSQL("update t_setting set  set_printer_mode_selection ='NETWORK' ;");
            }

            // Pairs with the '' defaults the ALTERs give these columns: on the launch that adds
            // them, the ALTER stores '' and this test at once replaces it with 'YES'.
            String show_product_code_value= cursor_check_setting.getString(cursor_check_setting.getColumnIndex(("set_show_product_code")));
            if(show_product_code_value.equals("")){
                posDB.execSQL("update t_setting set  set_show_product_code ='YES' ;");
            }

            String show_product_barcode_value= cursor_check_setting.getString(cursor_check_setting.getColumnIndex(("set_show_product_barcode")));
            if(show_product_barcode_value.equals("")){
                posDB.execSQL("update t_setting set  set_show_product_barcode ='YES' ;");
            }

            String show_product_name_value= cursor_check_setting.getString(cursor_check_setting.getColumnIndex(("set_show_product_name")));
            if(show_product_name_value.equals("")){
                posDB.execSQL("update t_setting set  set_show_product_name ='YES' ;");
            }
        }

        else{
            // Values match columns by position. The first goes to set_company_name, the sixth
            // ('NETWORK') to set_printer_mode_selection, and the fifteenth and sixteenth ('10000')
            // to set_next_no and set_next_order_no. A column added to the list needs its value at
            // the same place in VALUES. Columns not listed, such as set_operation_mode and
            // set_quick_mode, take their column defaults.
            posDB.execSQL("INSERT INTO t_setting ( " +
                    "set_company_name,  " +

                    "set_company_address,  " +

                    "set_email,  " +

                    "set_printer_name,  " +
                    "set_network_printer_code,  " +
                    "set_printer_mode_selection,  " +
                    "set_auto_print_invoice,    " +

                    "set_paper_cutting,    " +
                    "set_open_drawer,    " +
                    "set_print_quantity,    " +
                    "set_printer_size,    " +

                    "set_gst,    " +
                    "set_gst_computation,    " +

                    "set_document_title,  " +
                    "set_next_no,  " +
                    "set_next_order_no,  " +
                    "set_client_key,  " +
                    "set_folder_path,  " +
                    "set_pinventory_server_ip,  " +
                    "set_pinventory,  " +
                    "set_special_password,  " +
                    "set_show_customer_gst,  " +
                    "set_show_customer_billing_address,  " +
                    "set_show_customer_delivery_address,  " +
                    "set_show_gst_summary,  " +
                    "set_show_product_code,  " +
                    "set_show_product_barcode,  " +
                    "set_show_product_name,  " +
                    "set_cloud_username,    " +
                    "set_cloud_password   " +
                    ")  VALUES  (   " +
                    "'COMPANY NAME', " +
                    "'Company Address', " +
                    "'' , " +
                    "'' , " +
                    "'' , " +
                    "'NETWORK' , " +
                    "'YES',   " +
                    "'NO',   " +
                    "'NO',   " +
                    "'1',   " +
                    "'80MM', " +
                    "'YES', " +
                    "'ITEM', " +
                    "'INVOICE', " +
                    "'10000', " +
                    "'10000', " +
                    "'', " +
                    "'/storage', " +
                    "'127.0.0.1', " +
                    "'NO', " +
                    "'', " +
                    "'YES', " +
                    "'YES', " +
                    "'YES', " +
                    "'YES', " +
                    "'YES', " +
                    "'YES', " +
                    "'YES', " +
                    "'', " +
                    "'' " +
                    ");"
            );
        }
        // Closed after both branches; the INSERT path does not need the cursor.
        cursor_check_setting.close();

        // User accounts with per-screen permission columns that all default to ''. At start-up the
        // delayed runnable only checks whether any row exists here.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_user ( " +
                "usr_id INTEGER  PRIMARY KEY ASC, " +
                "usr_full_name VARCHAR,  " +
                "usr_name VARCHAR,  " +
                "usr_password VARCHAR,  " +
                "usr_group VARCHAR,  " +
                "usr_view_today_sales VARCHAR DEFAULT '',  " +
                "usr_view_daily_sales VARCHAR DEFAULT '' , " +
                "usr_view_monthly_sales VARCHAR DEFAULT '',  " +
                "usr_view_gst_document VARCHAR DEFAULT '',  " +
                "usr_view_product_analysis VARCHAR DEFAULT '',  " +
                "usr_view_order_history VARCHAR DEFAULT '',  " +
                "usr_view_sales_transaction VARCHAR DEFAULT '',  " +
                "usr_view_closing_transaction VARCHAR DEFAULT '',  " +
                "usr_view_inventory_balance VARCHAR DEFAULT '',  " +
                "usr_view_stock_count VARCHAR DEFAULT '',  " +
                "usr_view_stock_transaction VARCHAR DEFAULT '',  " +
                "usr_orderapp_order VARCHAR DEFAULT '',  " +
                "usr_orderapp_inventory VARCHAR DEFAULT '',  " +
                "usr_sync_batch VARCHAR DEFAULT '',  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");");

        // Permission columns missing from an existing t_user get the same '' default the CREATE
        // uses, so existing users gain them unset.
        if(! isFieldExist(posDB,"t_user",  "usr_sync_batch")){
            posDB.execSQL("ALTER TABLE t_user   ADD usr_sync_batch varchar DEFAULT ''; ");
        }

        if(! isFieldExist(posDB,"t_user",  "usr_view_inventory_balance")){
            posDB.execSQL("ALTER TABLE t_user   ADD usr_view_inventory_balance varchar DEFAULT ''; ");
        }

        if(! isFieldExist(posDB,"t_user",  "usr_view_stock_count")){
            posDB.execSQL("ALTER TABLE t_user   ADD usr_view_stock_count varchar DEFAULT ''; ");
        }

        if(! isFieldExist(posDB,"t_user",  "usr_view_stock_transaction")){
            posDB.execSQL("ALTER TABLE t_user   ADD usr_view_stock_transaction varchar DEFAULT ''; ");
        }

        if(! isFieldExist(posDB,"t_user",  "usr_view_gst_document")){
            posDB.execSQL("ALTER TABLE t_user   ADD usr_view_gst_document varchar DEFAULT ''; ");
        }

        if(! isFieldExist(posDB,"t_user",  "usr_orderapp_order")){
            posDB.execSQL("ALTER TABLE t_user   ADD usr_orderapp_order varchar DEFAULT ''; ");
        }

        if(! isFieldExist(posDB,"t_user",  "usr_orderapp_inventory")){
            posDB.execSQL("ALTER TABLE t_user   ADD usr_orderapp_inventory varchar DEFAULT ''; ");
        }

        if(! isFieldExist(posDB,"t_user",  "usr_view_today_sales")){
            posDB.execSQL("ALTER TABLE t_user   ADD usr_view_today_sales varchar DEFAULT ''; ");
        }

        if(! isFieldExist(posDB,"t_user",  "usr_view_daily_sales")){
            posDB.execSQL("ALTER TABLE t_user   ADD usr_view_daily_sales varchar DEFAULT ''; ");
        }

        if(! isFieldExist(posDB,"t_user",  "usr_view_monthly_sales")){
            posDB.execSQL("ALTER TABLE t_user   ADD usr_view_monthly_sales varchar DEFAULT ''; ");
        }

        if(! isFieldExist(posDB,"t_user",  "usr_view_product_analysis")){
            posDB.execSQL("ALTER TABLE t_user   ADD usr_view_product_analysis varchar DEFAULT ''; ");
        }

        if(! isFieldExist(posDB,"t_user",  "usr_view_order_history")){
            posDB.execSQL("ALTER TABLE t_user   ADD usr_view_order_history varchar DEFAULT ''; ");
        }

        if(! isFieldExist(posDB,"t_user",  "usr_view_sales_transaction")){
            posDB.execSQL("ALTER TABLE t_user   ADD usr_view_sales_transaction varchar DEFAULT ''; ");
        }

        if(! isFieldExist(posDB,"t_user",  "usr_view_closing_transaction")){
            posDB.execSQL("ALTER TABLE t_user   ADD usr_view_closing_transaction varchar DEFAULT ''; ");
        }

        // Holds the signed-in user's name and group. The delayed runnable blanks these fields on
        // every launch without deleting rows, so any row stays but names no user.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_user_active ( " +
                "aur_id INTEGER  PRIMARY KEY ASC, " +
                "aur_full_name VARCHAR,  " +
                "aur_name VARCHAR,  " +
                "aur_group VARCHAR,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");");

        // Menu groups by code and name; categories and products each carry a menu group code
        // column that defaults to ''.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_menu_group ( " +
                "mng_id INTEGER  PRIMARY KEY ASC, " +
                "mng_code VARCHAR,  " +
                "mng_name VARCHAR,  " +
                "mng_status VARCHAR,  " +
                "mng_sync_batch VARCHAR default '',  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");");

        // Product categories, each with a sort key, an item-sort text and a button colour.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_category ( " +
                        "cat_id INTEGER  PRIMARY KEY ASC, " +
                        "cat_code VARCHAR,  " +
                        "cat_menu_group_code VARCHAR default '',  " +
                        "cat_name VARCHAR,  " +
                        "cat_sorting VARCHAR,  " +
                        "cat_item_sorting VARCHAR default '',  " +
                        "cat_status VARCHAR,  " +
                        "cat_sync_batch VARCHAR default '',  " +
                        "cat_button_color VARCHAR default '',  " +
                        "created_date VARCHAR,  " +
                        "modified_date VARCHAR  " +
                        ");"
        );

        // The four category columns below are checked one by one, so a table missing any of them
        // gains exactly those.
        if(! isFieldExist(posDB,"t_category",  "cat_button_color")){
            posDB.execSQL("ALTER TABLE t_category   ADD cat_button_color VARCHAR default '' ; ");
        }

        if(! isFieldExist(posDB,"t_category",  "cat_menu_group_code")){
            posDB.execSQL("ALTER TABLE t_category   ADD cat_menu_group_code VARCHAR default '' ; ");
        }

        if(! isFieldExist(posDB,"t_category",  "cat_item_sorting")){
            posDB.execSQL("ALTER TABLE t_category   ADD cat_item_sorting VARCHAR default '' ; ");
        }

        if(! isFieldExist(posDB,"t_category",  "cat_sync_batch")){
            posDB.execSQL("ALTER TABLE t_category   ADD cat_sync_batch VARCHAR default '' ; ");
        }

        // Customer master data with a discount percentage and separate billing and delivery
        // addresses. No guarded ALTERs follow, so its columns reach only newly created tables.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_customer ( " +
                        "cus_id INTEGER  PRIMARY KEY ASC, " +
                        "cus_code VARCHAR,  " +
                        "cus_name VARCHAR,  " +
                        "cus_gst_no VARCHAR,  " +
                        "cus_status VARCHAR,  " +
                        "cus_discount_percentage REAL,  " +
                        "cus_address_billing VARCHAR,  " +
                        "cus_address_delivery VARCHAR,  " +
                        "created_date VARCHAR,  " +
                        "modified_date VARCHAR  " +
                        ");"
        );

        // Printers, reached through prt_ip and prt_port, both stored as text; the job-order and
        // red-word columns are guarded below.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_printer ( " +
                "prt_id INTEGER  PRIMARY KEY ASC, " +
                "prt_code VARCHAR,  " +
                "prt_name VARCHAR,  " +
                "prt_ip VARCHAR,  " +
                "prt_port VARCHAR,  " +
                "prt_job_order_mode VARCHAR default '',  " +
                "prt_job_order_text_size VARCHAR default '',  " +
                "prt_red_word_addon VARCHAR default 'NO',  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");");

        if(! isFieldExist(posDB,"t_printer",  "prt_red_word_addon")){
            posDB.execSQL("ALTER TABLE t_printer   ADD prt_red_word_addon varchar default 'NO'; ");
        }

        if(! isFieldExist(posDB,"t_printer",  "prt_job_order_mode")){
            posDB.execSQL("ALTER TABLE t_printer   ADD prt_job_order_mode varchar default ''; ");
        }

        if(! isFieldExist(posDB,"t_printer",  "prt_job_order_text_size")){
            posDB.execSQL("ALTER TABLE t_printer   ADD prt_job_order_text_size varchar default ''; ");
        }

        // Floors for the table layout, with a sort key and status; no ALTER checks follow.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_floor ( " +
                "flr_id INTEGER  PRIMARY KEY ASC, " +
                "flr_name VARCHAR,  " +
                "flr_status VARCHAR,  " +
                "flr_sort_key VARCHAR,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");");

        // Dining tables placed on a floor by x/y and sized by width/height. The customer and pax
        // columns default to '', so a table without a customer reads blank values, and
        // tbl_off_header_service_charge defaults to 'NO'.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_table ( " +
                "tbl_id INTEGER  PRIMARY KEY ASC, " +
                "tbl_name VARCHAR,  " +
                "tbl_floor VARCHAR,  " +
                "tbl_position_x INTEGER,  " +
                "tbl_position_y INTEGER,  " +
                "tbl_shape VARCHAR,  " +
                "tbl_width INTEGER,  " +
                "tbl_height INTEGER,  " +
                "tbl_customer_code VARCHAR default '', " +
                "tbl_customer_name VARCHAR default '', " +
                "tbl_customer_address_billing VARCHAR default '', " +
                "tbl_customer_address_delivery VARCHAR default '', " +
                "tbl_customer_gst_no VARCHAR default '', " +
                "tbl_no_of_pax VARCHAR default '', " +
                "tbl_off_header_service_charge VARCHAR default 'NO' , " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");");

        // Each of the seven t_table columns that may be missing is checked on its own.
        if(! isFieldExist(posDB,"t_table",  "tbl_off_header_service_charge")){
            posDB.execSQL("ALTER TABLE t_table   ADD tbl_off_header_service_charge varchar default 'NO'; ");
        }

        if(! isFieldExist(posDB,"t_table",  "tbl_no_of_pax")){
            posDB.execSQL("ALTER TABLE t_table   ADD tbl_no_of_pax varchar default ''; ");
        }

        if(! isFieldExist(posDB,"t_table",  "tbl_customer_code")){
            posDB.execSQL("ALTER TABLE t_table   ADD tbl_customer_code varchar default ''; ");
        }

        if(! isFieldExist(posDB,"t_table",  "tbl_customer_name")){
            posDB.execSQL("ALTER TABLE t_table   ADD tbl_customer_name varchar default ''; ");
        }

        if(! isFieldExist(posDB,"t_table",  "tbl_customer_address_billing")){
            posDB.execSQL("ALTER TABLE t_table   ADD tbl_customer_address_billing varchar default ''; ");
        }

        if(! isFieldExist(posDB,"t_table",  "tbl_customer_address_delivery")){
            posDB.execSQL("ALTER TABLE t_table   ADD tbl_customer_address_delivery varchar default ''; ");
        }

        if(! isFieldExist(posDB,"t_table",  "tbl_customer_gst_no")){
            posDB.execSQL("ALTER TABLE t_table   ADD tbl_customer_gst_no varchar default ''; ");
        }

        // Product master with five price levels, five pdt_printer codes, five pdt_bt_printer
        // codes, a stock balance, GST fields and display options. All ten printer-code columns
        // default to '', and the balance defaults to '0'.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_product ( " +
                        "pdt_id INTEGER  PRIMARY KEY ASC, " +
                        "pdt_code VARCHAR, " +
                        "pdt_barcode VARCHAR, " +
                        "pdt_menu_group_code VARCHAR default '', " +
                        "pdt_category_code VARCHAR, " +
                        "pdt_name VARCHAR, " +
                        "pdt_description VARCHAR default '', " +
                        "pdt_uom VARCHAR, " +
                        "pdt_price REAL,  " +
                        "pdt_price_2 REAL,  " +
                        "pdt_price_3 REAL,  " +
                        "pdt_price_4 REAL,  " +
                        "pdt_price_5 REAL,  " +
                        "pdt_printer1_code VARCHAR default '',  " +
                        "pdt_printer2_code VARCHAR default '',  " +
                        "pdt_printer3_code VARCHAR default '',  " +
                        "pdt_printer4_code VARCHAR default '',  " +
                        "pdt_printer5_code VARCHAR default '',  " +
                        "pdt_bt_printer1_code VARCHAR default '',  " +
                        "pdt_bt_printer2_code VARCHAR default '',  " +
                        "pdt_bt_printer3_code VARCHAR default '',  " +
                        "pdt_bt_printer4_code VARCHAR default '',  " +
                        "pdt_bt_printer5_code VARCHAR default '',  " +
                        "pdt_cost REAL,  " +
                        "pdt_gst_code VARCHAR,  " +
                        "pdt_gst_mode VARCHAR,  " +
                        "pdt_balance REAL default '0',  " +
                        "pdt_supplier VARCHAR, " +
                        "pdt_brand VARCHAR,  " +
                        "pdt_category_1 VARCHAR,  " +
                        "pdt_category_2 VARCHAR,  " +
                        "pdt_category_3 VARCHAR,  " +
                        "pdt_quick_mode_method VARCHAR default 'NEW_CART_ITEM',  " +
                        "pdt_inventory_tracking VARCHAR default 'NO',  " +
                        "pdt_decimal_quantity integer default '0',  " +
                        "pdt_status VARCHAR,  " +
                        "pdt_sync_batch VARCHAR default '',  " +
                        "pdt_button_color VARCHAR default '' ,  " +
                        "pdt_availability VARCHAR default '' ,  " +
                        "created_date VARCHAR,  " +
                        "modified_date VARCHAR  " +
                        ");");
        // Composite index on code, barcode and name, most useful for lookups that constrain
        // pdt_code, its leading column.
        posDB.execSQL("CREATE INDEX IF NOT EXISTS index_pdt         ON t_product (pdt_code,pdt_barcode,pdt_name)  ;");
        // Supports listing products by category with a status filter; IF NOT EXISTS keeps it from
        // being rebuilt on each launch.
        posDB.execSQL("CREATE INDEX IF NOT EXISTS index_pdt_category         ON t_product (pdt_category_code, pdt_status )  ;");

        // Product columns that may be missing are added one check at a time, with the same
        // defaults as the CREATE statement, so new and extended tables start alike.
        if(! isFieldExist(posDB,"t_product",  "pdt_availability")){
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_availability varchar default ''; ");
        }

        if(! isFieldExist(posDB,"t_product",  "pdt_button_color")){
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_button_color varchar default ''; ");
        }

        if(! isFieldExist(posDB,"t_product",  "pdt_menu_group_code")){
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_menu_group_code varchar default ''; ");
        }

        if(! isFieldExist(posDB,"t_product",  "pdt_sync_batch")){
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_sync_batch varchar default ''; ");
        }

        // pdt_decimal_quantity starts as the integer 0 through INTEGER affinity.
        if(! isFieldExist(posDB,"t_product",  "pdt_decimal_quantity")){
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_decimal_quantity integer default '0'; ");
        }

        if(! isFieldExist(posDB,"t_product",  "pdt_bt_printer1_code")){
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_bt_printer1_code varchar default ''; ");
        }

        if(! isFieldExist(posDB,"t_product",  "pdt_bt_printer2_code")){
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_bt_printer2_code varchar default ''; ");
        }

        if(! isFieldExist(posDB,"t_product",  "pdt_bt_printer3_code")){
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_bt_printer3_code varchar default ''; ");
        }

        if(! isFieldExist(posDB,"t_product",  "pdt_bt_printer4_code")){
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_bt_printer4_code varchar default ''; ");
        }

        if(! isFieldExist(posDB,"t_product",  "pdt_bt_printer5_code")){
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_bt_printer5_code varchar default ''; ");
        }

        if(! isFieldExist(posDB,"t_product",  "pdt_quick_mode_method")){
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_quick_mode_method varchar default 'NEW_CART_ITEM'; ");
        }

        if(! isFieldExist(posDB,"t_product",  "pdt_description")){
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_description varchar default ''; ");
        }

        if(! isFieldExist(posDB,"t_product",  "pdt_inventory_tracking")){
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_inventory_tracking varchar default 'NO' ; ");
        }

        // Runs on every launch: a NULL stock balance becomes 0, so sums over pdt_balance do not
        // meet NULL for these rows. Rows that already hold a number are untouched.
        posDB.execSQL("update t_product set pdt_balance = 0 where pdt_balance is null; ");
        // Turns a NULL printer code into ''. The ifnull(...)='' condition selects NULL and ''
        // alike, and rewriting '' as '' changes nothing, so for each of the five columns NULL
        // becomes ''.
        posDB.execSQL("update t_product set pdt_printer1_code = '' where ifnull(pdt_printer1_code,'') =''; ");
        posDB.execSQL("update t_product set pdt_printer2_code = '' where ifnull(pdt_printer2_code,'') =''; ");
        posDB.execSQL("update t_product set pdt_printer3_code = '' where ifnull(pdt_printer3_code,'') =''; ");
        posDB.execSQL("update t_product set pdt_printer4_code = '' where ifnull(pdt_printer4_code,'') =''; ");
        posDB.execSQL("update t_product set pdt_printer5_code = '' where ifnull(pdt_printer5_code,'') =''; ");

        // Add-on items with five price levels, linked to products through t_addon_assignment.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_addon ( " +
                        "add_id INTEGER  PRIMARY KEY ASC, " +
                        "add_code VARCHAR, " +
                        "add_name VARCHAR, " +
                        "add_description VARCHAR default '', " +
                        "add_uom VARCHAR, " +
                        "add_price REAL,  " +
                        "add_price_2 REAL,  " +
                        "add_price_3 REAL,  " +
                        "add_price_4 REAL,  " +
                        "add_price_5 REAL,  " +
                        "add_cost REAL,  " +
                        "add_gst_code VARCHAR,  " +
                        "add_balance REAL,  " +
                        "add_status VARCHAR,  " +
                        "add_sync_batch VARCHAR default '',  " +
                        "created_date VARCHAR,  " +
                        "modified_date VARCHAR  " +
                        ");");
        // Index on add-on code then name, for lookups that constrain add_code.
        posDB.execSQL("CREATE INDEX IF NOT EXISTS index_add         ON t_addon (add_code,add_name)  ;");

        // Both add-on columns that may be missing are added with ''.
        if(! isFieldExist(posDB,"t_addon",  "add_description")){
            posDB.execSQL("ALTER TABLE t_addon   ADD add_description varchar default '' ; ");
        }

        if(! isFieldExist(posDB,"t_addon",  "add_sync_batch")){
            posDB.execSQL("ALTER TABLE t_addon   ADD add_sync_batch varchar default '' ; ");
        }

        // Link table in which one row pairs an add-on id with a product id. The schema declares no
        // foreign keys or uniqueness, so the database itself does not stop repeated pairs or rows
        // for removed products.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_addon_assignment ( " +
                "asg_id INTEGER  PRIMARY KEY ASC, " +
                "asg_addon_id integer,  "+
                "asg_product_id integer,  "+
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");");

        // Flavors have the same shape as add-ons but no guarded ALTERs, so their columns reach
        // only newly created tables.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_flavor ( " +
                        "fav_id INTEGER  PRIMARY KEY ASC, " +
                        "fav_code VARCHAR, " +
                        "fav_name VARCHAR, " +
                        "fav_uom VARCHAR, " +
                        "fav_price REAL,  " +
                        "fav_price_2 REAL,  " +
                        "fav_price_3 REAL,  " +
                        "fav_price_4 REAL,  " +
                        "fav_price_5 REAL,  " +
                        "fav_cost REAL,  " +
                        "fav_gst_code VARCHAR,  " +
                        "fav_balance REAL,  " +
                        "fav_status VARCHAR,  " +
                        "created_date VARCHAR,  " +
                        "modified_date VARCHAR  " +
                        ");");
        // Index on flavor code then name.
        posDB.execSQL("CREATE INDEX IF NOT EXISTS index_fav         ON t_flavor (fav_code,fav_name)  ;");

        // Same pairing layout as the add-on link table, for flavors and products.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_flavor_assignment ( " +
                "asgf_id INTEGER  PRIMARY KEY ASC, " +
                "asgf_flavor_id integer,  "+
                "asgf_product_id integer,  "+
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");");

        // Drinks use the flavor layout: five prices, cost, GST code, balance and status.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_drink ( " +
                "drk_id INTEGER  PRIMARY KEY ASC, " +
                "drk_code VARCHAR, " +
                "drk_name VARCHAR, " +
                "drk_uom VARCHAR, " +
                "drk_price REAL,  " +
                "drk_price_2 REAL,  " +
                "drk_price_3 REAL,  " +
                "drk_price_4 REAL,  " +
                "drk_price_5 REAL,  " +
                "drk_cost REAL,  " +
                "drk_gst_code VARCHAR,  " +
                "drk_balance REAL,  " +
                "drk_status VARCHAR,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");");
        // Index on drink code then name.
        posDB.execSQL("CREATE INDEX IF NOT EXISTS index_drk         ON t_drink (drk_code,drk_name)  ;");

        // Pairs a drink id with a product id, with no declared keys between them.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_drink_assignment ( " +
                "asgd_id INTEGER  PRIMARY KEY ASC, " +
                "asgd_drink_id integer,  "+
                "asgd_product_id integer,  "+
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");");

        // Instructions follow the add-on layout, including a description column.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_instruction ( " +
                "ins_id INTEGER  PRIMARY KEY ASC, " +
                "ins_code VARCHAR, " +
                "ins_name VARCHAR, " +
                "ins_description VARCHAR default '' , " +
                "ins_uom VARCHAR, " +
                "ins_price REAL,  " +
                "ins_price_2 REAL,  " +
                "ins_price_3 REAL,  " +
                "ins_price_4 REAL,  " +
                "ins_price_5 REAL,  " +
                "ins_cost REAL,  " +
                "ins_gst_code VARCHAR,  " +
                "ins_balance REAL,  " +
                "ins_status VARCHAR,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");");
        // Index on instruction code then name.
        posDB.execSQL("CREATE INDEX IF NOT EXISTS index_ins         ON t_instruction (ins_code,ins_name)  ;");

        // Adds ins_description with '' for a table that lacks it.
        if(! isFieldExist(posDB,"t_instruction",  "ins_description")){
            posDB.execSQL("ALTER TABLE t_instruction   ADD ins_description varchar default '' ; ");
        }

        // ins_sync_batch is not in the CREATE statement above, so this ALTER runs on a new
        // database too, right after the table is made, as well as on any existing table without
        // it.
        if(! isFieldExist(posDB,"t_instruction",  "ins_sync_batch")){
            posDB.execSQL("ALTER TABLE t_instruction   ADD ins_sync_batch varchar default '' ; ");
        }

        // Pairs an instruction id with a product id.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_instruction_assignment ( " +
                "asgi_id INTEGER  PRIMARY KEY ASC, " +
                "asgi_instruction_id integer,  "+
                "asgi_product_id integer,  "+
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");");

        // Tax codes with a percentage; gst_sync_batch defaults to ''.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_gst ( " +
                "gst_id INTEGER  PRIMARY KEY ASC, " +
                "gst_code VARCHAR,  " +
                "gst_name VARCHAR,  " +
                "gst_percentage REAL,   " +
                "gst_sync_batch VARCHAR default '',  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");");

        if(! isFieldExist(posDB,"t_gst",  "gst_sync_batch")){
            posDB.execSQL("ALTER TABLE t_gst   ADD gst_sync_batch varchar default ''; ");
        }

        // Cart-side customer record with the same fields as t_customer except status, under ctc_
        // names.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_customer ( " +
                        "ctc_id INTEGER  PRIMARY KEY ASC, " +
                        "ctc_code VARCHAR,  " +
                        "ctc_name VARCHAR,  " +
                        "ctc_gst_no VARCHAR,  " +
                        "ctc_discount_percentage REAL,  " +
                        "ctc_address_billing VARCHAR,  " +
                        "ctc_address_delivery VARCHAR,  " +
                        "created_date VARCHAR,  " +
                        "modified_date VARCHAR  " +
                        ");"
        );

        // Records the table chosen for the cart in a single text column.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_table ( " +
                "ctb_id INTEGER  PRIMARY KEY ASC, " +
                "ctb_table VARCHAR,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");");

        // Payments entered against the cart: mode code, name and amount.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_payment ( " +
                        "ctp_id INTEGER  PRIMARY KEY ASC, " +
                        "ctp_code VARCHAR,  " +
                        "ctp_name VARCHAR,  " +
                        "ctp_amount REAL,  " +
                        "created_date VARCHAR,  " +
                        "modified_date VARCHAR  " +
                        ");"
        );

        // One row per cart line. It stores customer and product details, price, cost, quantity,
        // add-on, drink and flavor totals, discount, service charge and tax in the line itself
        // instead of pointing at master rows.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart ( " +
                "crt_id INTEGER  PRIMARY KEY ASC, " +
                "crt_cart_id VARCHAR, " +
                "crt_customer_code VARCHAR, " +
                "crt_customer_name VARCHAR, " +
                "crt_customer_address_billing VARCHAR, " +
                "crt_customer_address_delivery VARCHAR, " +
                "crt_customer_gst_no VARCHAR, " +
                "crt_customer_discount REAL, " +
                "crt_product_id INTEGER, " +
                "crt_product_code VARCHAR, " +
                "crt_product_barcode VARCHAR, " +
                "crt_product_name VARCHAR, " +
                "crt_product_description VARCHAR default '', " +
                "crt_price REAL,  " +
                "crt_cost REAL,  " +
                "crt_quantity REAL,  " +
                "crt_uom VARCHAR,  " +
                "crt_total_addon REAL,  " +
                "crt_total_drink REAL,  " +
                "crt_total_flavor REAL,  " +
                "crt_attribute VARCHAR,  " +
                "crt_size VARCHAR,  " +
                "crt_discount_percentage REAL,  " +
                "crt_discount_value REAL,  " +
                "crt_discount_total REAL,  " +
                "crt_total_service_charge_percentage REAL default '0',  " +
                "crt_total_service_charge REAL default '0',  " +
                "crt_total_before_gst REAL,  " +
                "crt_gst_mode VARCHAR, " +
                "crt_gst_code VARCHAR, " +
                "crt_gst_percentage REAL, " +
                "crt_gst_amount REAL,  " +
                "crt_total_amount REAL,  " +
                "crt_order_remark VARCHAR default '' ,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");");

        // Four cart columns may be missing; the two service-charge ones default to '0', which REAL
        // affinity stores as 0.0.
        if(! isFieldExist(posDB,"t_cart",  "crt_order_remark")){
            posDB.execSQL("ALTER TABLE t_cart   ADD crt_order_remark VARCHAR default ''; ");
        }

        if(! isFieldExist(posDB,"t_cart",  "crt_total_service_charge_percentage")){
            posDB.execSQL("ALTER TABLE t_cart   ADD crt_total_service_charge_percentage REAL default '0'; ");
        }

        if(! isFieldExist(posDB,"t_cart",  "crt_total_service_charge")){
            posDB.execSQL("ALTER TABLE t_cart   ADD crt_total_service_charge REAL default '0'; ");
        }

        if(! isFieldExist(posDB,"t_cart",  "crt_product_description")){
            posDB.execSQL("ALTER TABLE t_cart   ADD crt_product_description varchar default ''; ");
        }

        // Add-ons attached to cart lines, with their own price, cost, quantity and total.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_addon ( " +
                        "crd_id INTEGER  PRIMARY KEY ASC, " +
                        "crd_cart_id VARCHAR, " +
                        "crd_crt_id INTEGER, " +
                        "crd_addon_id integer, " +
                        "crd_addon_code VARCHAR, " +
                        "crd_addon_name VARCHAR, " +
                        "crd_addon_description VARCHAR default '', " +
                        "crd_price REAL,  " +
                        "crd_cost REAL,  " +
                        "crd_quantity REAL,  " +
                        "crd_uom VARCHAR,  " +
                        "crd_total_amount REAL,  " +
                        "created_date VARCHAR,  " +
                        "modified_date VARCHAR  " +
                        ");"
        );

        // Adds crd_addon_description with '' for a table that lacks it.
        if(! isFieldExist(posDB,"t_cart_addon",  "crd_addon_description")){
            posDB.execSQL("ALTER TABLE t_cart_addon   ADD crd_addon_description varchar default ''; ");
        }

        // Flavors attached to cart lines, in the same layout as the cart add-ons but with crf_
        // names.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_flavor ( " +
                "crf_id INTEGER  PRIMARY KEY ASC, " +
                "crf_cart_id VARCHAR, " +
                "crf_crt_id INTEGER, " +
                "crf_flavor_id integer, " +
                "crf_flavor_code VARCHAR, " +
                "crf_flavor_name VARCHAR, " +
                "crf_price REAL,  " +
                "crf_cost REAL,  " +
                "crf_quantity REAL,  " +
                "crf_uom VARCHAR,  " +
                "crf_total_amount REAL,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");");

        // Drinks attached to cart lines. Its columns share the crd_ prefix with t_cart_addon, so a
        // query joining the two must qualify crd_cart_id, crd_price and the other shared names
        // with the table.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_drink ( " +
                "crd_id INTEGER  PRIMARY KEY ASC, " +
                "crd_cart_id VARCHAR, " +
                "crd_crt_id INTEGER, " +
                "crd_drink_id integer, " +
                "crd_drink_code VARCHAR, " +
                "crd_drink_name VARCHAR, " +
                "crd_price REAL,  " +
                "crd_cost REAL,  " +
                "crd_quantity REAL,  " +
                "crd_uom VARCHAR,  " +
                "crd_total_amount REAL,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");");

        // Instructions attached to cart lines, including a description column.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_instruction ( " +
                        "cri_id INTEGER  PRIMARY KEY ASC, " +
                        "cri_cart_id VARCHAR, " +
                        "cri_crt_id INTEGER, " +
                        "cri_instruction_id integer, " +
                        "cri_instruction_code VARCHAR, " +
                        "cri_instruction_name VARCHAR, " +
                        "cri_instruction_description VARCHAR default '', " +
                        "cri_price REAL,  " +
                        "cri_cost REAL,  " +
                        "cri_quantity REAL,  " +
                        "cri_uom VARCHAR,  " +
                        "cri_total_amount REAL,  " +
                        "created_date VARCHAR,  " +
                        "modified_date VARCHAR  " +
                        ");"
        );

        // Adds cri_instruction_description with '' for a table that lacks it.
        if(! isFieldExist(posDB,"t_cart_instruction",  "cri_instruction_description")){
            posDB.execSQL("ALTER TABLE t_cart_instruction   ADD cri_instruction_description varchar default ''; ");
        }

        // The four t_draft_select_* tables for add-ons, drinks, flavors and instructions share one
        // layout: an id stored as text and a REAL quantity.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_draft_select_addon ( " +
                "dsa_id INTEGER  PRIMARY KEY ASC, " +
                "dsa_addon_id VARCHAR,  " +
                "dsa_quantity REAL,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");");

        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_draft_select_drink ( " +
                "dsd_id INTEGER  PRIMARY KEY ASC, " +
                "dsd_drink_id VARCHAR,  " +
                "dsd_quantity REAL,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");");

        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_draft_select_flavor ( " +
                "dsf_id INTEGER  PRIMARY KEY ASC, " +
                "dsf_flavor_id VARCHAR,  " +
                "dsf_quantity REAL,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");");

        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_draft_select_instruction ( " +
                "dst_id INTEGER  PRIMARY KEY ASC, " +
                "dst_instruction_id VARCHAR,  " +
                "dst_quantity REAL,  " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");");

        // Payment modes with exact-amount and forfeit flags and a REAL default value.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_payment_mode ( " +
                "pym_id INTEGER  PRIMARY KEY ASC, " +
                "pym_code VARCHAR, " +
                "pym_name VARCHAR, " +
                "pym_exact_amount VARCHAR, " +
                "pym_forfeit VARCHAR, " +
                "pym_default REAL,  " +
                "pym_sync_batch VARCHAR default '' , " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");");

        // Adds pym_sync_batch with '' for a table that lacks it.
        if(! isFieldExist(posDB,"t_payment_mode",  "pym_sync_batch")){
            posDB.execSQL("ALTER TABLE t_payment_mode   ADD pym_sync_batch varchar default ''; ");
        }

        // Vouchers with a fixed amount and an info-capture setting.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_voucher ( " +
                "vou_id INTEGER  PRIMARY KEY ASC, " +
                "vou_code VARCHAR, " +
                "vou_name VARCHAR, " +
                "vou_amount REAL, " +
                "vou_info_capture VARCHAR, " +
                "vou_sync_batch VARCHAR default '' , " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");");

        // Adds vou_sync_batch with '' for a table that lacks it.
        if(! isFieldExist(posDB,"t_voucher",  "vou_sync_batch")){
            posDB.execSQL("ALTER TABLE t_voucher   ADD vou_sync_batch varchar default ''; ");
        }

        // Discounts expressed as a percentage.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_discount ( " +
                "dis_id INTEGER  PRIMARY KEY ASC, " +
                "dis_code VARCHAR, " +
                "dis_name VARCHAR, " +
                "dis_percentage REAL, " +
                "dis_sync_batch VARCHAR default '' , " +
                "created_date VARCHAR,  " +
                "modified_date VARCHAR  " +
                ");");

        // Adds dis_sync_batch with '' for a table that lacks it.
        if(! isFieldExist(posDB,"t_discount",  "dis_sync_batch")){
            posDB.execSQL("ALTER TABLE t_discount   ADD dis_sync_batch varchar default ''; ");
        }

        // Each row holds a module name and up to two codes; this class only creates the table.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_sync_delete  ( " +
                        "del_id INTEGER  PRIMARY KEY ASC, " +
                        "del_module VARCHAR, " +
                        "del_code1 VARCHAR, " +
                        "del_code2 VARCHAR, " +
                        "created_date VARCHAR,  " +
                        "modified_date VARCHAR  " +
                        ");"
        );

        // Export fields with a name and type, ordered by exp_sorting.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_export_layout ( " +
                        "exp_id INTEGER  PRIMARY KEY ASC, " +
                        "exp_sorting integer,  " +
                        "exp_field_name varchar,  " +
                        "exp_field_type varchar,  " +
                        "created_date VARCHAR,  " +
                        "modified_date VARCHAR  " +
                        ");"
        );

        // Field-name and field-value pairs kept beside the export layout.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_export_layout_blank ( " +
                        "blk_id INTEGER  PRIMARY KEY ASC, " +
                        "blk_field_name varchar,  " +
                        "blk_field_value varchar,  " +
                        "created_date VARCHAR,  " +
                        "modified_date VARCHAR  " +
                        ");"
        );

        // Draft selection of item ids, stored as text, for reprinting.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_draft_select_reprint_item ( " +
                        "dri_id INTEGER  PRIMARY KEY ASC, " +
                        "dri_ivi_id VARCHAR,  " +
                        "created_date VARCHAR,  " +
                        "modified_date VARCHAR  " +
                        ");"
        );

        // Draft selection of item ids, stored as text, for service charge.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_draft_select_service_charge_item ( " +
                        "dsci_id INTEGER  PRIMARY KEY ASC, " +
                        "dsci_ivi_id VARCHAR,  " +
                        "created_date VARCHAR,  " +
                        "modified_date VARCHAR  " +
                        ");"
        );


        // A separate helper sets up the transaction database; it gets the application context,
        // whose lifetime is not tied to this activity.
        transaction_database_init obj_database = new transaction_database_init(getApplicationContext());
        // Runs after pkopitiam_db's schema is in place and before the log table and the licence
        // check; this class passes only the database file name.
        obj_database.init_now("pkopitiam_transaction_db");

        // t_log columns all default to '', so an insert that leaves a field out stores blank text
        // instead of NULL.
        logDB.execSQL("CREATE TABLE IF NOT EXISTS t_log ( " +
                "log_id INTEGER  PRIMARY KEY ASC, " +
                "log_datetime VARCHAR default '',  " +
                "log_remark VARCHAR default '',  " +
                "created_date VARCHAR default '',  " +
                "modified_date VARCHAR  default '' " +
                ");");

        // isNetworkConnected only says whether an active network exists. The request can still
        // fail; each failure is caught and logged and leaves the settings as they are.
        if(isNetworkConnected()==true){
            // ANDROID_ID is read here on the main thread and reaches the runnable through the
            // field.
            android_id = Settings.Secure.getString(this.getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            company_name="";
            // select * returns every settings column; only set_company_name from the first row is
            // used.
            Cursor cursor_get_setting = posDB.rawQuery("select * from t_setting ", null);
            if(cursor_get_setting != null) {
                if (cursor_get_setting.moveToFirst()) {
                    company_name = cursor_get_setting.getString(cursor_get_setting.getColumnIndex("set_company_name"));
                }
            }
            cursor_get_setting.close();

            // Register this device with the cloud server; a blocked license clears the client key and opens the auth screen
            AsyncTask.execute(new Runnable() {
                // Runs on AsyncTask's shared background executor, so the network wait does not
                // hold up the main thread while the splash delay runs.
                @Override
                public void run() {
                    StringBuilder sb = new StringBuilder();

                    // Built from a string resource plus query parameters. Uri.encode
                    // percent-encodes the id and company name, so a name such as A & B becomes
                    // A%20%26%20B and cannot split the query string.
                    String register_link = getString(R.string.system_cloud_server_url)+"/register.php?id="+Uri.encode(android_id)+"&app=PKOPITIAM_ANDROID&company="+Uri.encode(company_name);

                    InputStream inputStream;

                    try {
                        Log.d("LicenseRegister","Start");

                        URL url = new URL(register_link);

                        Log.d("LicenseRegister","Connect: "+register_link);

                        // Used for both the connect and the read timeout, so a stalled server
                        // costs about 3000 ms per phase before SocketTimeoutException.
                        int TIMEOUT_VALUE=3000;

                        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                        urlConnection.setRequestMethod("GET");
                        urlConnection.setConnectTimeout(TIMEOUT_VALUE);
                        urlConnection.setReadTimeout(TIMEOUT_VALUE);
                        urlConnection.setDoOutput(true);
                        urlConnection.connect();

                        Log.d("LicenseRegister","Connected");
                        // getInputStream throws an IOException for HTTP error statuses of 400 and
                        // above; the outer IOException catch logs it, and no register element is
                        // processed.
                        inputStream = urlConnection.getInputStream();

                        // The reply is parsed as an XML DOM; a body that is not well-formed XML
                        // raises SAXException, caught below.
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        Document doc = db.parse(new InputSource(inputStream));
                        // normalize merges adjacent text nodes, so getNode's first child holds the
                        // full licence text rather than a fragment.
                        doc.getDocumentElement().normalize();

                        // Every register element in the document is returned, in document order.
                        nodelist = doc.getElementsByTagName("register");


                        Log.d("LicenseRegister","Return Result Read");

                        try {
                            // Each element is handled in its own try, so one bad element is logged
                            // and the loop moves on to the next.
                            for (int temp = 0; temp < nodelist.getLength(); temp++) {
                                try {
                                    Node nNode = nodelist.item(temp);
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element eElement = (Element) nNode;

                                        // getNode returns the text of the first license child, or
                                        // '' when that element has no child. It throws when no
                                        // license element exists, and the catch below logs that.
                                        String license_status = getNode("license", eElement);
                                        // The comparison is exact and case-sensitive: only
                                        // "BLOCKED" blocks, while "blocked", "" or any other text
                                        // just logs Registered.
                                        if(license_status.equals("BLOCKED")){
                                            // set_client_key is cleared on every settings row
                                            // before auth starts, so the stored key is already
                                            // blank when that screen opens.
                                            posDB.execSQL("update t_setting  set set_client_key = '' " + "  ;");

                                            Log.d("LicenseRegister","Blocked");

                                            // SplashScreen.this is needed because a plain this
                                            // here would be the Runnable, not a Context.
                                            Intent act_enter = new Intent(SplashScreen.this, auth.class);
                                            startActivity(act_enter);
                                            // Once finish has run, isFinishing returns true for
                                            // the rest of this activity's life.
                                            finish();

                                        }

                                        else{
                                            Log.d("LicenseRegister","Registered");
                                        }
                                    }
                                } catch (Exception e) {
                                    // Catches failures for a single element, such as a register
                                    // element with no license child.
                                    Log.e("LicenseRegister", "XML Parsing Exception ", e);
                                    e.printStackTrace();
                                }
                            }
                        }

                        catch (Exception e) {
                            // Covers failures around the loop itself rather than within one
                            // element.
                            Log.e("LicenseRegister", "Exception ", e);
                            e.printStackTrace();
                        }
                    }
                    catch (MalformedURLException e) {
                        // MalformedURLException, ProtocolException and SocketTimeoutException are
                        // all IOException subclasses, so they must be caught before the
                        // IOException clause or the code would not compile.
                        Log.e("LicenseRegister", "URL Malformed ", e);
                        e.printStackTrace();
                    }
                    catch (ProtocolException e) {
                        // setRequestMethod throws ProtocolException when it does not accept the
                        // method name.
                        Log.e("LicenseRegister", "Protocal Exception ", e);
                        e.printStackTrace();
                    }
                    catch (SocketTimeoutException e) {
                        // Raised when the 3000 ms connect or read timeout runs out.
                        Log.e("LicenseRegister", "SocketTimeoutException ", e);
                        e.printStackTrace();
                    }
                    catch (IOException e) {
                        // Catches the remaining I/O failures, including HTTP error statuses
                        // surfaced by getInputStream.
                        Log.e("LicenseRegister", "IO Exception ", e);
                        e.printStackTrace();
                    }
                    catch(ParserConfigurationException e) {
                        // Raised if the factory cannot build a DocumentBuilder with its settings.
                        Log.e("LicenseRegister", "Configuration Exception ", e);
                        e.printStackTrace();
                    }
                    catch(SAXException e) {
                        // Raised when the reply is not well-formed XML.
                        Log.e("LicenseRegister", "SAX Exception ", e);
                        e.printStackTrace();
                    }
                    catch (NetworkOnMainThreadException e){
                        // NetworkOnMainThreadException is a RuntimeException; this runnable runs
                        // off the main thread, and the clause must come before the general
                        // Exception catch.
                        Log.e("LicenseRegister", "NetworkOnMainThreadException ", e);
                        e.printStackTrace();
                    }

                    catch (Exception e) {
                        // Catch-all for any other exception; nothing is rethrown, so the
                        // background thread ends quietly.
                        Log.e("LicenseRegister", "Exception ", e);
                        e.printStackTrace();
                    }

                    // Reached after success and after any caught exception, so Done marks the end
                    // of every attempt that did not throw an Error.
                    Log.d("LicenseRegister","Done");
                }
            });
        }

        // A Handler built without arguments binds to the looper of the thread running onCreate,
        // the main thread, so the runnable runs there after SPLASH_TIME_OUT (3000 ms) and can
        // start activities directly.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A blocked licence has opened auth and finished this screen: nothing goes on.
                if (isFinishing()) return;
                // Executed once the timer is over: clear the active user, then go to login if users exist

                posDB.execSQL("update t_user_active set " +
                        "   aur_full_name = '', " +
                        "   aur_name = '', " +
                        "   aur_group = ''  " +
                        ";");

                // Any row in t_user, even one with blank fields, leads to login; an empty t_user
                // opens MainActivity directly.
                Cursor cursor_user = posDB.rawQuery("select * from t_user   ", null);
                if (cursor_user != null && cursor_user.moveToFirst()) {
                    Intent act_login = new Intent(SplashScreen.this, login.class);
                    startActivity(act_login);

                    // finish removes the splash from the back stack, so Back from the next screen
                    // does not return here.
                    finish();
                }

                else {
                    Intent act_enter = new Intent(SplashScreen.this, MainActivity.class);
                    startActivity(act_enter);

                    finish();
                }

                // Closed after navigation; startActivity and finish only schedule work, so the
                // cursor is still usable here.
                cursor_user.close();
            }
        }, SPLASH_TIME_OUT);
    }

    /**
     * Closes posDB when the activity is destroyed; the isOpen test avoids closing a handle that is
     * already closed.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        if(posDB.isOpen()) {
            posDB.close();
        }
    }

    /**
     * Returns the text of the first child of the first sTag element under eElement: for
     * <license>BLOCKED</license> that is "BLOCKED", and for an empty <license/> it is "". With no
     * sTag element, item(0) is null and the chained getChildNodes call throws
     * NullPointerException.
     */
    private static String getNode(String sTag, Element eElement)
    {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        if(nlList.item(0)==null){
            return "";
        }
        // Only the first child node is read, so a value broken by a nested element or comment is
        // cut at that point.
        Node nValue = nlList.item(0);
        return nValue.getNodeValue();
    }

    /**
     * Reports whether tableName has a column named fieldName by running select * and asking the
     * cursor for that column's index. A cursor knows its column names even when the table has no
     * rows, so an empty table still answers correctly. tableName goes straight into the SQL text,
     * so it must be a plain table name such as t_setting.
     */
    public boolean isFieldExist(SQLiteDatabase db,String tableName, String fieldName){
        boolean isExist = true;
        Cursor res  = db.rawQuery( "select * from "+tableName+"; ", null );

        // -1 is the cursor's answer for a name that is not among its columns.
        if(res.getColumnIndex(fieldName)==-1){
            isExist = false;
        }
        res.close();
        return isExist;
    }

    //CHECK NETWORKING IS ACTIVE
    private boolean isNetworkConnected() {
        // Asks ConnectivityManager for the active network; any non-null NetworkInfo counts as
        // connected, without testing whether the server can actually be reached.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null;
    }
}
