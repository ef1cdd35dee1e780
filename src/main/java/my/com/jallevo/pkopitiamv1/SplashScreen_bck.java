/*
 * Prepares the app's local storage at launch and then picks the next screen. onCreate opens three
 * SQLite databases into fields and creates each table and index if it is absent. It adds columns
 * missing from older schemas, checked through isFieldExist, then fills blank settings with
 * defaults or inserts a first settings row. If a network is reported, a background task sends the
 * device id and company name to a cloud register endpoint and reads the XML reply with getNode,
 * which may clear the client key and open the auth screen. Separately, a main-thread Handler fires
 * after SPLASH_TIME_OUT and opens login or MainActivity depending on whether t_user has rows;
 * onDestroy closes the databases.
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
 * Launch activity whose onCreate does all schema work synchronously before anything is scheduled.
 * The three database fields opened there are used after onCreate returns by two pieces of code:
 * the background registration task and the delayed routing runnable. onDestroy closes them.
 */
public class SplashScreen_bck extends Activity {

    /**
     * Device identifier from Settings.Secure. It is assigned only inside the network branch of
     * onCreate and is sent, URL-encoded, as the id parameter of the registration request.
     */
    String android_id;
    String current_user_name;
    String current_full_name;
    String current_email;
    String current_ic_no;
    boolean is_login;

    /**
     * Delay in milliseconds before the routing runnable runs; 3000 gives a three-second splash. It
     * is static and not final, so a change made to it lasts for the rest of the process.
     */
    private static int SPLASH_TIME_OUT = 3000;
    /**
     * Main database pkopitiam_db, holding settings, users, menu master data and the cart and draft
     * tables. It is used on the main thread, by the background task when a license is blocked, and
     * by the timer runnable.
     */
    SQLiteDatabase posDB;
    /**
     * pkopitiam_transaction_db, holding orders, invoices with their item child tables, invoice
     * payments, voided cart lines, closings and stock movements.
     */
    SQLiteDatabase tranDB;
    /**
     * pkopitiam_archive_db. It receives the same transaction table definitions as tranDB, and the
     * ALTER checks are run against both files, so each shared table ends up with the same columns
     * in both.
     */
    SQLiteDatabase archiveDB;
    /**
     * Register elements from the last cloud reply. It is written on the background thread and read
     * only inside the loop that follows it.
     */
    NodeList nodelist;
    /**
     * Company name read from the first t_setting row and sent in the registration URL. It stays
     * empty when the table has no rows.
     */
    String company_name = "";

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The splash layout is set here, but it is first drawn only after onCreate returns. All
        // the schema statements below run on the main thread first and delay its appearance.
        setContentView(R.layout.activity_splash);

        // openOrCreateDatabase creates the file in app-private storage on first launch and reopens
        // it on later launches. Every statement below therefore has to succeed when run again,
        // which is why each uses IF NOT EXISTS or a column check.
        posDB = openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        // The transaction and archive files are opened the same way. Most transaction tables below
        // are created in both with identical column lists.
        tranDB = openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);
        archiveDB = openOrCreateDatabase("pkopitiam_archive_db", Context.MODE_PRIVATE, null);

        //support http network request
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        // permitAll switches off StrictMode thread checks for this main thread, so disk or network
        // calls made here are not flagged. The registration request itself is sent from
        // AsyncTask's executor, not from this thread.
        StrictMode.setThreadPolicy(policy);

        //Create t_setting Table
        posDB.execSQL(
                "CREATE TABLE IF NOT EXISTS t_setting (" +
                        " set_id INTEGER  PRIMARY KEY ASC," +
                        " set_company_name VARCHAR," +
                        " set_company_address VARCHAR," +
                        " set_server_address VARCHAR," +
                        " set_operation_mode VARCHAR default 'TABLE_SERVICE'," +
                        " set_printer_name VARCHAR," +
                        " set_network_printer_code VARCHAR," +
                        " set_printer_mode_selection VARCHAR," +
                        " set_auto_print_invoice VARCHAR," +
                        " set_paper_cutting VARCHAR," +
                        " set_open_drawer VARCHAR," +
                        " set_print_quantity integer," +
                        " set_printer_size varchar," +
                        " set_document_title VARCHAR," +
                        " set_proforma_document_title VARCHAR," +
                        " set_print_job_order VARCHAR," +
                        " set_footer_note VARCHAR default '' ," +
                        " set_line_feed_before_cut integer default 0 ," +
                        " set_gst VARCHAR," +
                        " set_gst_computation VARCHAR," +
                        " set_gst_percentage REAL," +
                        " set_service_charge_percentage REAL default '0'," +
                        " set_tax_name VARCHAR default 'Tax'," +
                        " set_cloud_server VARCHAR default ''," +
                        " set_cloud_username VARCHAR," +
                        " set_cloud_password VARCHAR," +
                        " set_use_big_data_server VARCHAR default '' ," +
                        " set_special_password VARCHAR," +
                        " set_show_customer_gst VARCHAR," +
                        " set_show_customer_billing_address VARCHAR," +
                        " set_show_customer_delivery_address VARCHAR," +
                        " set_show_gst_summary VARCHAR," +
                        " set_show_product_code VARCHAR default ''," +
                        " set_show_product_barcode VARCHAR default ''," +
                        " set_show_product_name VARCHAR default ''," +
                        " set_show_unit_price VARCHAR default ''," +

                        " set_sunmi_vice_screen VARCHAR default ''," +
                        " set_sunmi_feature VARCHAR default ''," +

                        " set_next_no integer," +
                        " set_next_order_no integer," +
                        " set_folder_path VARCHAR," +

                        " set_email VARCHAR," +
                        " set_pinventory_server_ip VARCHAR," +
                        " set_pinventory VARCHAR," +
                        " set_pdisplay_address VARCHAR default ''," +
                        " set_quick_mode VARCHAR default 'NO' ," +
                        " set_order_category_mode VARCHAR default 'SWIPE'," +
                        " set_show_order_no_in_proforma VARCHAR default 'YES'," +
                        " set_grid_column_count integer default '6'," +

                        " set_product_report_sorting_column VARCHAR default 'AMOUNT'," +
                        " set_product_report_show_addon VARCHAR default 'YES'," +
                        " set_product_report_show_addon_with_product VARCHAR default 'YES'," +


                        " set_menu_group VARCHAR default ''," +
                        " set_cut_off_time VARCHAR default '00:00'," +


                        " set_client_username VARCHAR ," +
                        " set_client_key VARCHAR " +

                        " );"
        );

        // Upgrade path for t_setting. CREATE TABLE IF NOT EXISTS does nothing when the table
        // exists, so columns later added to the CREATE text reach older databases only through
        // these ALTERs. On a fresh install isFieldExist finds each column and skips the ALTER.
        // SQLite supplies the DEFAULT for rows already present, so an old settings row reads
        // set_cut_off_time as '00:00' right after this runs.
        if (!isFieldExist(posDB,"t_setting","set_cut_off_time")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_cut_off_time VARCHAR default '00:00' ; ");
        }

        // Older settings rows get an empty menu group, the same value the CREATE default gives new
        // rows.
        if (!isFieldExist(posDB,"t_setting","set_menu_group")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_menu_group VARCHAR default '' ; ");
        }

        // Older settings rows receive a grid column count of 6, matching the CREATE default.
        if (!isFieldExist(posDB,"t_setting","set_grid_column_count")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_grid_column_count integer default '6' ; ");
        }

        // Service charge starts at zero percent on upgraded rows, so existing totals gain no
        // charge just because the column appeared.
        if (!isFieldExist(posDB,"t_setting","set_service_charge_percentage")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_service_charge_percentage real default '0' ; ");
        }

        // An empty footer note is the starting value for both upgraded and new rows.
        if (!isFieldExist(posDB,"t_setting","set_footer_note")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_footer_note varchar default '' ; ");
        }

        // Upgraded rows get '' here; new rows get the same from the CREATE default.
        if (!isFieldExist(posDB,"t_setting","set_use_big_data_server")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_use_big_data_server varchar default '' ; ");
        }

        // In the CREATE statement set_proforma_document_title has no default, so a fresh install
        // starts with NULL here. An upgraded database instead gets 'Proforma Invoice' from this
        // ALTER, and the fill step further down does not read this column.
        if (!isFieldExist(posDB,"t_setting","set_proforma_document_title")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_proforma_document_title varchar default 'Proforma Invoice' ; ");
        }

        // Upgraded rows get 'YES', matching the CREATE default for this column.
        if (!isFieldExist(posDB,"t_setting","set_show_order_no_in_proforma")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_show_order_no_in_proforma varchar default 'YES' ; ");
        }

        // Upgraded rows get 'SWIPE' for the category mode, the same as new rows.
        if (!isFieldExist(posDB,"t_setting","set_order_category_mode")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_order_category_mode varchar default 'SWIPE' ; ");
        }

        // Both sunmi columns start as '' on upgraded rows; the fill step further down does not
        // touch them.
        if (!isFieldExist(posDB,"t_setting","set_sunmi_vice_screen")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_sunmi_vice_screen varchar default '' ; ");
        }

        if (!isFieldExist(posDB,"t_setting","set_sunmi_feature")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_sunmi_feature varchar default '' ; ");
        }



        // Upgraded databases that lack set_operation_mode receive 'ORDER_PROCESSING', whereas a
        // newly created table's default is 'TABLE_SERVICE'. The starting value a device sees
        // therefore depends on whether its table predates the column.
        if (!isFieldExist(posDB,"t_setting","set_operation_mode")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_operation_mode varchar default 'ORDER_PROCESSING'; ");
        }

        // The column is added without a default, so the following update seeds every existing
        // t_setting row with 10000. On fresh installs the CREATE already has the column, this
        // block is skipped, and the first-run INSERT below sets 10000 instead.
        if (!isFieldExist(posDB,"t_setting","set_next_order_no")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_next_order_no integer ; ");
            posDB.execSQL("update t_setting set  set_next_order_no ='10000' ;");
        }


        // set_network_printer_code is added with no default and is not in the fill step, so
        // upgraded rows keep NULL until another part of the program writes it.
        if (!isFieldExist(posDB,"t_setting","set_network_printer_code")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_network_printer_code varchar ; ");
        }

        // Added with no default, so it reads NULL at first. The fill step below maps NULL through
        // ifnull to '' and writes 'NETWORK' in the same launch.
        if (!isFieldExist(posDB,"t_setting","set_printer_mode_selection")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_printer_mode_selection varchar ; ");
        }


        // These display flags are added with '' rather than 'YES'. The fill step further down
        // turns '' into 'YES' in the same launch for product code, barcode and name.
        if (!isFieldExist(posDB,"t_setting","set_show_product_code")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_show_product_code varchar default ''; ");
        }

        if (!isFieldExist(posDB,"t_setting","set_show_product_barcode")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_show_product_barcode varchar default '' ; ");
        }

        if (!isFieldExist(posDB,"t_setting","set_show_product_name")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_show_product_name varchar default ''; ");
        }


        // set_show_unit_price is not read by the fill step, so upgraded rows keep ''.
        if (!isFieldExist(posDB,"t_setting","set_show_unit_price")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_show_unit_price varchar default ''; ");
        }

        if (!isFieldExist(posDB,"t_setting","set_pinventory_server_ip")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_pinventory_server_ip varchar ; ");
        }

        if (!isFieldExist(posDB,"t_setting","set_pinventory")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_pinventory varchar ; ");
        }

        // Upgraded rows get 0 extra line feeds before a paper cut, matching the CREATE default.
        if (!isFieldExist(posDB,"t_setting","set_line_feed_before_cut")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_line_feed_before_cut integer default 0 ; ");
        }

        // Upgraded rows get an empty pdisplay address.
        if (!isFieldExist(posDB,"t_setting","set_pdisplay_address")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_pdisplay_address varchar default '' ; ");
        }

        // Quick mode starts off, 'NO', for upgraded rows as it does for new ones.
        if (!isFieldExist(posDB,"t_setting","set_quick_mode")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_quick_mode varchar default 'NO' ; ");
        }

        // The tax label becomes 'Tax' on upgraded rows, the same default as the CREATE statement.
        if (!isFieldExist(posDB,"t_setting","set_tax_name")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_tax_name varchar default 'Tax' ; ");
        }

        // Upgraded rows get an empty cloud server value.
        if (!isFieldExist(posDB,"t_setting","set_cloud_server")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_cloud_server varchar default '' ; ");
        }

        // The product report options start with 'AMOUNT' sorting and both add-on switches at
        // 'YES', matching the CREATE defaults.
        if (!isFieldExist(posDB,"t_setting","set_product_report_sorting_column")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_product_report_sorting_column varchar default 'AMOUNT' ; ");
        }

        if (!isFieldExist(posDB,"t_setting","set_product_report_show_addon")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_product_report_show_addon varchar default 'YES' ; ");
        }

        if (!isFieldExist(posDB,"t_setting","set_product_report_show_addon_with_product")) {
            posDB.execSQL("ALTER TABLE t_setting   ADD set_product_report_show_addon_with_product varchar default 'YES' ; ");
        }



        //if exists setting working then update the setting
        Cursor cursor_check_setting = posDB.rawQuery("select " +
                "    set_id, " +
                "    ifnull(set_paper_cutting,'') as set_paper_cutting," +
                "    ifnull(set_open_drawer,'') as set_open_drawer," +
                "    ifnull(set_folder_path,'') as set_folder_path," +
                "    ifnull(set_pinventory_server_ip,'') as set_pinventory_server_ip," +
                "    ifnull(set_pinventory,'') as set_pinventory," +
                "    ifnull(set_print_job_order,'') as set_print_job_order," +
                "    ifnull(set_printer_mode_selection,'') as set_printer_mode_selection," +
                "    ifnull(set_show_customer_gst,'') as set_show_customer_gst," +
                "    ifnull(set_show_customer_billing_address,'') as set_show_customer_billing_address," +
                "    ifnull(set_show_customer_delivery_address,'') as set_show_customer_delivery_address," +
                "    ifnull(set_show_gst_summary,'') as set_show_gst_summary," +
                "    ifnull(set_show_product_code,'') as set_show_product_code," +
                "    ifnull(set_show_product_barcode,'') as set_show_product_barcode," +
                "    ifnull(set_show_product_name,'') as set_show_product_name," +
                "    ifnull(set_gst,'') as set_gst," +
                "   ifnull(set_gst_percentage,'') as set_gst_percentage," +
                "   ifnull(set_gst_computation,'') as set_gst_computation" +
                " from t_setting     ", null);


        // ifnull in the query turns NULL into '', so each equals("") test below catches both NULL
        // and empty values. Only the first row is read, but no UPDATE has a WHERE, so each one
        // rewrites that column in every t_setting row. When the table is empty, moveToFirst is
        // false and the else branch inserts the single default row.
        if (cursor_check_setting != null && cursor_check_setting.moveToFirst()) {

            // getColumnIndex looks up the aliases from the query, and the AS clauses keep each
            // alias equal to its column name.
            String paper_cutting_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_paper_cutting"));
            if (paper_cutting_value.equals("")) {
                posDB.execSQL("update t_setting set  set_paper_cutting ='NO' ;");
            }

            // Cash drawer opening defaults to 'NO' when blank, the same value the first-run INSERT
            // uses.
            String open_drawer_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_open_drawer"));
            if (open_drawer_value.equals("")) {
                posDB.execSQL("update t_setting set  set_open_drawer ='NO' ;");
            }

            // A blank job-order printing flag becomes 'NO'. It is not in the first-run INSERT, so
            // a fresh install leaves it NULL until the next launch runs this step.
            String job_order_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_print_job_order"));
            if (job_order_value.equals("")) {
                posDB.execSQL("update t_setting set  set_print_job_order ='NO' ;");
            }

            // A blank folder path becomes '/' here, while the first-run INSERT below uses
            // '/storage'.
            String folder_path_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_folder_path"));
            if (folder_path_value.equals("")) {
                posDB.execSQL("update t_setting set  set_folder_path ='/' ;");
            }


            String fpinventory_server_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_pinventory_server_ip"));
            if (fpinventory_server_value.equals("")) {
                posDB.execSQL("update t_setting set  set_pinventory_server_ip ='127.0.0.1' ;");
            }

            // A blank set_pinventory becomes 'NO', so later code sees a definite value instead of
            // NULL.
            String fpinventory_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_pinventory"));
            if (fpinventory_value.equals("")) {
                posDB.execSQL("update t_setting set  set_pinventory ='NO' ;");
            }

            // GST settings fall back to on ('YES'), per-item computation ('ITEM') and a zero
            // percentage.
            String gst_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_gst"));
            if (gst_value.equals("")) {
                posDB.execSQL("update t_setting set  set_gst ='YES' ;");
            }

            String gst_computation_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_gst_computation"));
            if (gst_computation_value.equals("")) {
                posDB.execSQL("update t_setting set  set_gst_computation ='ITEM' ;");
            }

            // set_gst_percentage is REAL, so a stored number such as 0 comes back from getString
            // as non-empty text. Only NULL or an empty text triggers this reset to '0'.
            String gst_percentage_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_gst_percentage"));
            if (gst_percentage_value.equals("")) {
                posDB.execSQL("update t_setting set  set_gst_percentage ='0' ;");
            }

            // The three customer display flags fall back to 'YES' each, the same values the
            // first-run INSERT gives.
            String show_customer_gst_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_show_customer_gst"));
            if (show_customer_gst_value.equals("")) {
                posDB.execSQL("update t_setting set  set_show_customer_gst ='YES' ;");
            }

            String show_customer_billing_address_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_show_customer_billing_address"));
            if (show_customer_billing_address_value.equals("")) {
                posDB.execSQL("update t_setting set  set_show_customer_billing_address ='YES' ;");
            }

            String show_customer_delivery_address_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_show_customer_delivery_address"));
            if (show_customer_delivery_address_value.equals("")) {
                posDB.execSQL("update t_setting set  set_show_customer_delivery_address ='YES' ;");
            }

            // A blank GST summary flag becomes 'YES'.
            String show_gst_summary_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_show_gst_summary"));
            if (show_gst_summary_value.equals("")) {
                posDB.execSQL("update t_setting set  set_show_gst_summary ='YES' ;");
            }

            // Printer mode falls back to 'NETWORK', the same value the first-run INSERT uses.
            String printer_selection_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_printer_mode_selection"));
            if (printer_selection_value.equals("")) {
                posDB.execSQL("update t_setting set  set_printer_mode_selection ='NETWORK' ;");
            }

            // Product code, barcode and name display flags fall back to 'YES'. This also covers
            // the '' that the ALTERs above just gave upgraded rows.
            String show_product_code_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_show_product_code"));
            if (show_product_code_value.equals("")) {
                posDB.execSQL("update t_setting set  set_show_product_code ='YES' ;");
            }
            String show_product_barcode_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_show_product_barcode"));
            if (show_product_barcode_value.equals("")) {
                posDB.execSQL("update t_setting set  set_show_product_barcode ='YES' ;");
            }
            String show_product_name_value = cursor_check_setting.getString(cursor_check_setting.getColumnIndex("set_show_product_name"));
            if (show_product_name_value.equals("")) {
                posDB.execSQL("update t_setting set  set_show_product_name ='YES' ;");
            }
        } else {
            // Runs only when t_setting has no rows, that is, the first launch. Values match the
            // column list by position, 30 of each. For example the tenth column,
            // set_print_quantity, gets '1', the eleventh, set_printer_size, gets '80MM', and both
            // set_next_no and set_next_order_no start at 10000. Columns not listed take their
            // CREATE defaults, such as set_operation_mode 'TABLE_SERVICE' and set_cut_off_time
            // '00:00'.
            posDB.execSQL("INSERT INTO t_setting ( " +
                    " set_company_name,  " +
                    " set_company_address,  " +
                    " set_email,  " +
                    " set_printer_name,  " +
                    " set_network_printer_code,  " +
                    " set_printer_mode_selection,  " +
                    " set_auto_print_invoice, " +
                    "   set_paper_cutting, " +
                    "   set_open_drawer, " +
                    "   set_print_quantity, " +
                    "   set_printer_size, " +
                    "   set_gst, " +
                    "   set_gst_computation, " +
                    "   set_document_title, " +
                    " set_next_no, " +
                    " set_next_order_no, " +
                    " set_client_key, " +
                    " set_folder_path, " +
                    " set_pinventory_server_ip, " +
                    " set_pinventory, " +
                    " set_special_password, " +
                    " set_show_customer_gst, " +
                    " set_show_customer_billing_address, " +
                    " set_show_customer_delivery_address, " +
                    " set_show_gst_summary, " +
                    " set_show_product_code, " +
                    " set_show_product_barcode, " +
                    " set_show_product_name, " +

                    " set_cloud_username, " +
                    "   set_cloud_password " +

                    "  )  VALUES  ('COMPANY NAME', 'Company Address', '' , '' , '' , 'NETWORK' , 'YES',   'NO',   'NO',   '1',   '80MM', 'YES', 'ITEM', 'INVOICE', '10000', '10000', '', '/storage', '127.0.0.1', 'NO', '', 'YES', 'YES', 'YES', 'YES', 'YES', 'YES', 'YES', '', '' );");
        }
        // Released on both paths. The UPDATEs above ran after the values were read, so the cursor
        // is not used again.
        cursor_check_setting.close();

        //Create t_user Table
        posDB.execSQL(
                "CREATE TABLE IF NOT EXISTS t_user (" +
                        " usr_id INTEGER  PRIMARY KEY ASC," +
                        " usr_full_name VARCHAR," +
                        " usr_name VARCHAR," +
                        " usr_password VARCHAR," +
                        " usr_group VARCHAR," +

                        " usr_view_today_sales VARCHAR DEFAULT ''," +
                        " usr_view_daily_sales VARCHAR DEFAULT '' ," +
                        " usr_view_monthly_sales VARCHAR DEFAULT ''," +
                        " usr_view_gst_document VARCHAR DEFAULT ''," +
                        " usr_view_product_analysis VARCHAR DEFAULT ''," +
                        " usr_view_order_history VARCHAR DEFAULT ''," +
                        " usr_view_sales_transaction VARCHAR DEFAULT ''," +
                        " usr_view_closing_transaction VARCHAR DEFAULT ''," +

                        " usr_orderapp_order VARCHAR DEFAULT ''," +
                        " usr_orderapp_inventory VARCHAR DEFAULT ''," +


                        " created_date VARCHAR," +
                        " modified_date VARCHAR " +

                        " );"
        );
        // Permission columns added to older t_user tables default to '', the same as in the CREATE
        // statement, so existing users start with each of these flags blank.
        if (!isFieldExist(posDB,"t_user","usr_view_gst_document")){
            posDB.execSQL("ALTER TABLE t_user   ADD usr_view_gst_document varchar DEFAULT ''; ");
        }
        // The two order-app columns get '' for existing users and new ones alike.
        if (!isFieldExist(posDB,"t_user","usr_orderapp_order")){
            posDB.execSQL("ALTER TABLE t_user   ADD usr_orderapp_order varchar DEFAULT ''; ");
        }
        if (!isFieldExist(posDB,"t_user","usr_orderapp_inventory")){
            posDB.execSQL("ALTER TABLE t_user   ADD usr_orderapp_inventory varchar DEFAULT ''; ");
        }
        if (!isFieldExist(posDB,"t_user","usr_view_today_sales")){
            posDB.execSQL("ALTER TABLE t_user   ADD usr_view_today_sales varchar DEFAULT ''; ");
        }
        if (!isFieldExist(posDB,"t_user","usr_view_daily_sales")){
            posDB.execSQL("ALTER TABLE t_user   ADD usr_view_daily_sales varchar DEFAULT ''; ");
        }

        // Report-view permissions on upgraded tables start as '' for each existing user.
        if (!isFieldExist(posDB,"t_user","usr_view_monthly_sales")){
            posDB.execSQL("ALTER TABLE t_user   ADD usr_view_monthly_sales varchar DEFAULT ''; ");
        }
        if (!isFieldExist(posDB,"t_user","usr_view_product_analysis")){
            posDB.execSQL("ALTER TABLE t_user   ADD usr_view_product_analysis varchar DEFAULT ''; ");
        }
        if (!isFieldExist(posDB,"t_user","usr_view_order_history")){
            posDB.execSQL("ALTER TABLE t_user   ADD usr_view_order_history varchar DEFAULT ''; ");
        }
        if (!isFieldExist(posDB,"t_user","usr_view_sales_transaction")){
            posDB.execSQL("ALTER TABLE t_user   ADD usr_view_sales_transaction varchar DEFAULT ''; ");
        }

        // The last permission column is checked here. On a fresh install the CREATE already holds
        // all ten, so none of these ALTERs run.
        if (!isFieldExist(posDB,"t_user","usr_view_closing_transaction")){
            posDB.execSQL("ALTER TABLE t_user   ADD usr_view_closing_transaction varchar DEFAULT ''; ");
        }

        //Create t_user_active Table
        posDB.execSQL(
                "CREATE TABLE IF NOT EXISTS t_user_active (" +
                        " aur_id INTEGER  PRIMARY KEY ASC," +
                        " aur_full_name VARCHAR," +
                        " aur_name VARCHAR," +
                        " aur_group VARCHAR," +
                        " created_date VARCHAR," +
                        " modified_date VARCHAR " +
                        " );"
        );


        //Create t_menu_group Table
        posDB.execSQL(
                "CREATE TABLE IF NOT EXISTS t_menu_group (" +
                        " mng_id INTEGER  PRIMARY KEY ASC," +
                        " mng_code VARCHAR," +
                        " mng_name VARCHAR," +
                        " mng_status VARCHAR," +
                        " mng_sync_batch VARCHAR default ''," +
                        " created_date VARCHAR," +
                        " modified_date VARCHAR " +
                        " );"
        );
        //Create t_category Table
        posDB.execSQL(
                "CREATE TABLE IF NOT EXISTS t_category (" +
                        " cat_id INTEGER  PRIMARY KEY ASC," +
                        " cat_code VARCHAR," +
                        " cat_menu_group_code VARCHAR default ''," +
                        " cat_name VARCHAR," +
                        " cat_sorting VARCHAR," +
                        " cat_item_sorting VARCHAR default ''," +
                        " cat_status VARCHAR," +
                        " cat_sync_batch VARCHAR default ''," +
                        " cat_button_color VARCHAR default ''," +
                        " created_date VARCHAR," +
                        " modified_date VARCHAR " +
                        " );"
        );

        // t_category upgrades. Button colour, menu group code, item sorting and sync batch are all
        // in the CREATE, so these checks act only on category tables made before them, and each
        // fills existing rows with ''.
        if (!isFieldExist(posDB, "t_category", "cat_button_color")) {
            posDB.execSQL("ALTER TABLE t_category   ADD cat_button_color VARCHAR default '' ; ");
        }

        if (!isFieldExist(posDB,"t_category","cat_menu_group_code")) {
            posDB.execSQL("ALTER TABLE t_category   ADD cat_menu_group_code VARCHAR default '' ; ");
        }

        if (!isFieldExist(posDB,"t_category","cat_item_sorting")) {
            posDB.execSQL("ALTER TABLE t_category   ADD cat_item_sorting VARCHAR default '' ; ");
        }

        if (!isFieldExist(posDB,"t_category","cat_sync_batch")) {
            posDB.execSQL("ALTER TABLE t_category   ADD cat_sync_batch VARCHAR default '' ; ");
        }

        //Create t_customer Table
        posDB.execSQL(
                "CREATE TABLE IF NOT EXISTS t_customer (" +
                        " cus_id INTEGER  PRIMARY KEY ASC," +
                        " cus_code VARCHAR," +
                        " cus_name VARCHAR," +
                        " cus_gst_no VARCHAR," +
                        " cus_status VARCHAR," +
                        " cus_discount_percentage REAL," +
                        " cus_address_billing VARCHAR," +
                        " cus_address_delivery VARCHAR," +
                        " created_date VARCHAR," +
                        " modified_date VARCHAR " +

                        " );"
        );
        //Create t_printer Table
        posDB.execSQL(
                "CREATE TABLE IF NOT EXISTS t_printer (" +
                        " prt_id INTEGER  PRIMARY KEY ASC," +
                        " prt_code VARCHAR," +
                        " prt_name VARCHAR," +
                        " prt_ip VARCHAR," +
                        " prt_port VARCHAR," +
                        " prt_job_order_mode VARCHAR default ''," +
                        " prt_job_order_text_size VARCHAR default ''," +
                        " created_date VARCHAR," +
                        " modified_date VARCHAR " +
                        " );"
        );

        // Job-order mode and text size for each printer. Older printer rows get '' for both, the
        // same as the CREATE defaults.
        if (!isFieldExist(posDB,"t_printer","prt_job_order_mode")) {
            posDB.execSQL("ALTER TABLE t_printer   ADD prt_job_order_mode varchar default ''; ");
        }
        if (!isFieldExist(posDB,"t_printer","prt_job_order_text_size")) {
            posDB.execSQL("ALTER TABLE t_printer   ADD prt_job_order_text_size varchar default ''; ");
        }


        //Create t_floor Table
        posDB.execSQL(
                "CREATE TABLE IF NOT EXISTS t_floor (" +
                        " flr_id INTEGER  PRIMARY KEY ASC," +
                        " flr_name VARCHAR," +
                        " flr_status VARCHAR," +
                        " flr_sort_key VARCHAR," +
                        " created_date VARCHAR," +
                        " modified_date VARCHAR " +
                        " );"
        );
        //Create t_table Table
        posDB.execSQL(
                "CREATE TABLE IF NOT EXISTS t_table (" +
                        " tbl_id INTEGER  PRIMARY KEY ASC," +
                        " tbl_name VARCHAR," +
                        " tbl_floor VARCHAR," +
                        " tbl_position_x INTEGER," +
                        " tbl_position_y INTEGER," +
                        " tbl_shape VARCHAR," +
                        " tbl_width INTEGER," +
                        " tbl_height INTEGER," +
                        " tbl_customer_code VARCHAR default ''," +
                        " tbl_customer_name VARCHAR default ''," +
                        " tbl_customer_address_billing VARCHAR default ''," +
                        " tbl_customer_address_delivery VARCHAR default ''," +
                        " tbl_customer_gst_no VARCHAR default ''," +
                        " created_date VARCHAR," +
                        " modified_date VARCHAR " +

                        " );"
        );
        // Customer details attached to a table row. Older rows start with empty strings rather
        // than NULL, matching the CREATE defaults, so string comparisons on them work without
        // ifnull.
        if (!isFieldExist(posDB,"t_table","tbl_customer_code")) {
            posDB.execSQL("ALTER TABLE t_table   ADD tbl_customer_code varchar default ''; ");
        }
        if (!isFieldExist(posDB,"t_table","tbl_customer_name")) {
            posDB.execSQL("ALTER TABLE t_table   ADD tbl_customer_name varchar default ''; ");
        }
        if (!isFieldExist(posDB,"t_table","tbl_customer_address_billing")) {
            posDB.execSQL("ALTER TABLE t_table   ADD tbl_customer_address_billing varchar default ''; ");
        }
        if (!isFieldExist(posDB,"t_table","tbl_customer_address_delivery")) {
            posDB.execSQL("ALTER TABLE t_table   ADD tbl_customer_address_delivery varchar default ''; ");
        }
        if (!isFieldExist(posDB,"t_table","tbl_customer_gst_no")) {
            posDB.execSQL("ALTER TABLE t_table   ADD tbl_customer_gst_no varchar default ''; ");
        }



        //Create t_product Table
        posDB.execSQL(
                "CREATE TABLE IF NOT EXISTS t_product (" +
                        " pdt_id INTEGER  PRIMARY KEY ASC," +
                        " pdt_code VARCHAR," +
                        " pdt_barcode VARCHAR," +
                        " pdt_menu_group_code VARCHAR default ''," +
                        " pdt_category_code VARCHAR," +
                        " pdt_name VARCHAR," +
                        " pdt_description VARCHAR default ''," +
                        " pdt_uom VARCHAR," +
                        " pdt_price REAL, " +
                        " pdt_price_2 REAL, "+
                        " pdt_price_3 REAL, " +
                        " pdt_price_4 REAL, " +
                        " pdt_price_5 REAL, " +
                        " pdt_printer1_code VARCHAR default ''," +
                        " pdt_printer2_code VARCHAR default ''," +
                        " pdt_printer3_code VARCHAR default ''," +
                        " pdt_printer4_code VARCHAR default ''," +
                        " pdt_printer5_code VARCHAR default ''," +
                        " pdt_bt_printer1_code VARCHAR default ''," +
                        " pdt_bt_printer2_code VARCHAR default ''," +
                        " pdt_bt_printer3_code VARCHAR default ''," +
                        " pdt_bt_printer4_code VARCHAR default ''," +
                        " pdt_bt_printer5_code VARCHAR default ''," +
                        " pdt_cost REAL," +
                        " pdt_gst_code VARCHAR," +
                        " pdt_gst_mode VARCHAR," +
                        " pdt_balance REAL default '0'," +
                        " pdt_supplier VARCHAR," +
                        " pdt_brand VARCHAR," +
                        " pdt_category_1 VARCHAR," +
                        " pdt_category_2 VARCHAR," +
                        " pdt_category_3 VARCHAR," +
                        " pdt_quick_mode_method VARCHAR default 'NEW_CART_ITEM'," +

                        " pdt_inventory_tracking VARCHAR default 'NO'," +
                        " pdt_decimal_quantity integer default '0'," +

                        " pdt_status VARCHAR," +
                        " pdt_sync_batch VARCHAR default ''," +
                        " pdt_button_color VARCHAR default '' ," +
                        " created_date VARCHAR," +
                        " modified_date VARCHAR " +
                        " );"
        );

        // index_pdt is ordered code, barcode, name, so SQLite can use it when a query constrains
        // pdt_code first. index_pdt_category serves filters on category code, optionally together
        // with status. IF NOT EXISTS keeps repeat launches from failing.
        posDB.execSQL("CREATE INDEX IF NOT EXISTS index_pdt         ON t_product (pdt_code,pdt_barcode,pdt_name)  ;");
        posDB.execSQL("CREATE INDEX IF NOT EXISTS index_pdt_category         ON t_product (pdt_category_code, pdt_status )  ;");

        // Fresh tables already include each of these product columns, so these checks act only on
        // databases whose t_product was created before them.
        if (!isFieldExist(posDB,"t_product","pdt_button_color")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_button_color varchar default ''; ");
        }
        if (!isFieldExist(posDB,"t_product","pdt_menu_group_code")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_menu_group_code varchar default ''; ");
        }
        if (!isFieldExist(posDB,"t_product","pdt_sync_batch")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_sync_batch varchar default ''; ");
        }
        // Older products get pdt_decimal_quantity 0, the same default as new ones.
        if (!isFieldExist(posDB,"t_product","pdt_decimal_quantity")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_decimal_quantity integer default '0'; ");
        }
        // The five bt printer code columns each get '' on older products, in line with the five
        // plain printer code columns.
        if (!isFieldExist(posDB,"t_product","pdt_bt_printer1_code")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_bt_printer1_code varchar default ''; ");
        }
        if (!isFieldExist(posDB,"t_product","pdt_bt_printer2_code")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_bt_printer2_code varchar default ''; ");
        }
        if (!isFieldExist(posDB,"t_product","pdt_bt_printer3_code")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_bt_printer3_code varchar default ''; ");
        }
        if (!isFieldExist(posDB,"t_product","pdt_bt_printer4_code")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_bt_printer4_code varchar default ''; ");
        }
        if (!isFieldExist(posDB,"t_product","pdt_bt_printer5_code")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_bt_printer5_code varchar default ''; ");
        }

        // Older products get 'NEW_CART_ITEM' as their quick mode method, the same default as the
        // CREATE statement.
        if (!isFieldExist(posDB,"t_product","pdt_quick_mode_method")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_quick_mode_method varchar default 'NEW_CART_ITEM'; ");
        }

        // An empty description for older products keeps it in line with the '' default used when
        // the column comes from the CREATE.
        if (!isFieldExist(posDB,"t_product","pdt_description")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_description varchar default ''; ");
        }

        // Inventory tracking is off ('NO') for products that existed before this column.
        if (!isFieldExist(posDB, "t_product", "pdt_inventory_tracking")) {
            posDB.execSQL("ALTER TABLE t_product   ADD pdt_inventory_tracking varchar default 'NO' ; ");
        }



        // pdt_balance has a CREATE default of 0, but rows inserted with an explicit NULL keep
        // NULL. This sets them to 0 on each launch, so balance arithmetic never meets NULL.
        posDB.execSQL("update t_product set pdt_balance = 0 where pdt_balance is null; ");

        // Each statement rewrites printer codes that are NULL or '' to ''. The net effect is that
        // NULL becomes '', while rows already '' get the same value again. This runs on every
        // launch over the whole table, once per printer column.
        posDB.execSQL("update t_product set pdt_printer1_code = '' where ifnull(pdt_printer1_code,'') =''; ");
        posDB.execSQL("update t_product set pdt_printer2_code = '' where ifnull(pdt_printer2_code,'') =''; ");
        posDB.execSQL("update t_product set pdt_printer3_code = '' where ifnull(pdt_printer3_code,'') =''; ");
        posDB.execSQL("update t_product set pdt_printer4_code = '' where ifnull(pdt_printer4_code,'') =''; ");
        posDB.execSQL("update t_product set pdt_printer5_code = '' where ifnull(pdt_printer5_code,'') =''; ");

        //Create t_addon Table
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_addon (" +
                " add_id INTEGER  PRIMARY KEY ASC," +
                " add_code VARCHAR," +
                " add_name VARCHAR," +
                " add_uom VARCHAR," +
                " add_price REAL, " +
                " add_price_2 REAL, " +
                " add_price_3 REAL, " +
                " add_price_4 REAL, " +
                " add_price_5 REAL, " +
                " add_cost REAL," +
                " add_gst_code VARCHAR," +
                " add_balance REAL," +
                " add_status VARCHAR," +
                " add_sync_batch VARCHAR default ''," +
                " created_date VARCHAR," +
                " modified_date VARCHAR " +
                " );");
        // Add-on lookups index code then name. The flavor, drink and instruction tables below get
        // the same two-column index shape.
        posDB.execSQL("CREATE INDEX IF NOT EXISTS index_add         ON t_addon (add_code,add_name)  ;");

        // add_sync_batch is in the CREATE, so only add-on tables made before it trigger this
        // ALTER.
        if (!isFieldExist(posDB,"t_addon","add_sync_batch")) {
            posDB.execSQL("ALTER TABLE t_addon   ADD add_sync_batch varchar default '' ; ");
        }

        //Create t_addon_assignment
        posDB.execSQL(
                "CREATE TABLE IF NOT EXISTS t_addon_assignment (" +
                        " asg_id INTEGER  PRIMARY KEY ASC," +
                        " asg_addon_id integer," +
                        " asg_product_id integer," +
                        " created_date VARCHAR," +
                        " modified_date VARCHAR " +
                        " );"
        );
        //Create t_flavor
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_flavor (" +
                " fav_id INTEGER  PRIMARY KEY ASC," +
                " fav_code VARCHAR," +
                " fav_name VARCHAR," +
                " fav_uom VARCHAR," +
                " fav_price REAL, " +
                " fav_price_2 REAL, " +
                " fav_price_3 REAL, " +
                " fav_price_4 REAL, " +
                " fav_price_5 REAL, " +
                " fav_cost REAL," +
                " fav_gst_code VARCHAR," +
                " fav_balance REAL," +
                " fav_status VARCHAR," +
                " created_date VARCHAR," +
                " modified_date VARCHAR " +
                " );");
        // Flavor lookups by code, or by code and name, can use this index.
        posDB.execSQL("CREATE INDEX IF NOT EXISTS index_fav         ON t_flavor (fav_code,fav_name)  ;");

        //Create t_flavor_assignment
        posDB.execSQL(
                "CREATE TABLE IF NOT EXISTS t_flavor_assignment (" +
                        " asgf_id INTEGER  PRIMARY KEY ASC," +
                        " asgf_flavor_id integer," +
                        " asgf_product_id integer," +
                        " created_date VARCHAR," +
                        " modified_date VARCHAR " +
                        " );"
        );
        //Create t_drink
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_drink (" +
                " drk_id INTEGER  PRIMARY KEY ASC," +
                " drk_code VARCHAR," +
                " drk_name VARCHAR," +
                " drk_uom VARCHAR," +
                " drk_price REAL, " +
                " drk_price_2 REAL, " +
                " drk_price_3 REAL, " +
                " drk_price_4 REAL, " +
                " drk_price_5 REAL, " +
                " drk_cost REAL," +
                " drk_gst_code VARCHAR," +
                " drk_balance REAL," +
                " drk_status VARCHAR," +
                " created_date VARCHAR," +
                " modified_date VARCHAR " +
                " );");
        posDB.execSQL("CREATE INDEX IF NOT EXISTS index_drk         ON t_drink (drk_code,drk_name)  ;");
        // Link table from drink ids to product ids, following the same shape as the add-on and
        // flavor assignment tables but with the asgd_ prefix.
        posDB.execSQL(
                "CREATE TABLE IF NOT EXISTS t_drink_assignment (" +
                        " asgd_id INTEGER  PRIMARY KEY ASC," +
                        " asgd_drink_id integer," +
                        " asgd_product_id integer," +
                        " created_date VARCHAR," +
                        " modified_date VARCHAR " +
                        " );"
        );
        //Create t_instruction
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_instruction (" +
                " ins_id INTEGER  PRIMARY KEY ASC," +
                " ins_code VARCHAR," +
                " ins_name VARCHAR," +
                " ins_uom VARCHAR," +
                " ins_price REAL, " +
                " ins_price_2 REAL, " +
                " ins_price_3 REAL, " +
                " ins_price_4 REAL, " +
                " ins_price_5 REAL, " +
                " ins_cost REAL," +
                " ins_gst_code VARCHAR," +
                " ins_balance REAL," +
                " ins_status VARCHAR," +
                " created_date VARCHAR," +
                " modified_date VARCHAR " +
                " );");
        posDB.execSQL("CREATE INDEX IF NOT EXISTS index_ins         ON t_instruction (ins_code,ins_name)  ;");

        // The CREATE for t_instruction has no ins_sync_batch, so on a fresh install this ALTER
        // runs right after the table is made. On later launches the check finds the column and
        // skips it.
        if (!isFieldExist(posDB,"t_instruction","ins_sync_batch")) {
            posDB.execSQL("ALTER TABLE t_instruction   ADD ins_sync_batch varchar default '' ; ");
        }

        // Link table from instruction ids to product ids. No uniqueness is declared, so the same
        // pair can be stored more than once.
        posDB.execSQL(
                "CREATE TABLE IF NOT EXISTS t_instruction_assignment (" +
                        " asgi_id INTEGER  PRIMARY KEY ASC," +
                        " asgi_instruction_id integer," +
                        " asgi_product_id integer," +
                        " created_date VARCHAR," +
                        " modified_date VARCHAR " +
                        " );"
        );

        //Create t_gst Table
        posDB.execSQL(
                "CREATE TABLE IF NOT EXISTS t_gst (" +
                        " gst_id INTEGER  PRIMARY KEY ASC," +
                        " gst_code VARCHAR," +
                        " gst_name VARCHAR," +
                        " gst_percentage REAL, " +
                        "  gst_sync_batch VARCHAR default ''," +
                        " created_date VARCHAR," +
                        " modified_date VARCHAR " +
                        " );"
        );

        // gst_sync_batch is already in the CREATE, so only tax tables from before the column
        // trigger this ALTER.
        if (!isFieldExist(posDB,"t_gst","gst_sync_batch")) {
            posDB.execSQL("ALTER TABLE t_gst   ADD gst_sync_batch varchar default ''; ");
        }


        /*TABLE CART BEGIN*/
        //Create t_cart_customer Table
        posDB.execSQL(
                "CREATE TABLE IF NOT EXISTS t_cart_customer (" +
                        " ctc_id INTEGER  PRIMARY KEY ASC," +
                        " ctc_code VARCHAR," +
                        " ctc_name VARCHAR," +
                        " ctc_gst_no VARCHAR," +
                        " ctc_discount_percentage REAL," +
                        " ctc_address_billing VARCHAR," +
                        " ctc_address_delivery VARCHAR," +
                        " created_date VARCHAR," +
                        " modified_date VARCHAR " +
                        " );"
        );
        //Create t_cart_table Table
        posDB.execSQL(
                "CREATE TABLE IF NOT EXISTS t_cart_table (" +
                        " ctb_id INTEGER  PRIMARY KEY ASC," +
                        " ctb_table VARCHAR," +
                        " created_date VARCHAR," +
                        " modified_date VARCHAR " +
                        " );"
        );




        //Create t_cart_payment
        posDB.execSQL(
                "CREATE TABLE IF NOT EXISTS t_cart_payment (" +
                        " ctp_id INTEGER  PRIMARY KEY ASC," +
                        " ctp_code VARCHAR," +
                        " ctp_name VARCHAR," +
                        " ctp_amount REAL," +
                        " created_date VARCHAR," +
                        " modified_date VARCHAR " +

                        " );"
        );

        // Cart lines store customer and product fields by value instead of referencing the master
        // tables, alongside per-line discount, service charge, GST and total amounts.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart (" +
                " crt_id INTEGER  PRIMARY KEY ASC," +
                " crt_cart_id VARCHAR," +
                " crt_customer_code VARCHAR," +
                " crt_customer_name VARCHAR," +
                " crt_customer_address_billing VARCHAR," +
                " crt_customer_address_delivery VARCHAR," +
                " crt_customer_gst_no VARCHAR," +
                " crt_customer_discount REAL," +
                " crt_product_id INTEGER," +
                " crt_product_code VARCHAR," +
                " crt_product_barcode VARCHAR," +
                " crt_product_name VARCHAR," +
                " crt_product_description VARCHAR default ''," +
                " crt_price REAL, " +
                " crt_cost REAL, " +
                " crt_quantity REAL, " +
                " crt_uom VARCHAR, " +
                " crt_total_addon REAL, " +
                " crt_total_drink REAL, " +
                " crt_total_flavor REAL, " +
                " crt_attribute VARCHAR, " +
                " crt_size VARCHAR, " +
                " crt_discount_percentage REAL, " +
                " crt_discount_value REAL, " +
                " crt_discount_total REAL, " +
                " crt_total_service_charge_percentage REAL default '0'," +
                " crt_total_service_charge REAL default '0'," +
                " crt_total_before_gst REAL, " +
                " crt_gst_mode VARCHAR," +
                " crt_gst_code VARCHAR," +
                " crt_gst_percentage REAL," +
                " crt_gst_amount REAL, " +
                " crt_total_amount REAL, " +

                " created_date VARCHAR," +
                " modified_date VARCHAR " +

                " );");

        // Service charge percentage and amount default to 0 for cart lines from before these
        // columns existed.
        if (!isFieldExist(posDB,"t_cart","crt_total_service_charge_percentage")){
            posDB.execSQL("ALTER TABLE t_cart   ADD crt_total_service_charge_percentage REAL default '0'; ");
        }
        if (!isFieldExist(posDB,"t_cart","crt_total_service_charge")){
            posDB.execSQL("ALTER TABLE t_cart   ADD crt_total_service_charge REAL default '0'; ");
        }

        // crt_product_description defaults to '' for older carts.
        if (!isFieldExist(posDB,"t_cart","crt_product_description")){
            posDB.execSQL("ALTER TABLE t_cart   ADD crt_product_description varchar default ''; ");
        }

        if (!isFieldExist(posDB,"t_cart","crt_product_description")){
            posDB.execSQL("ALTER TABLE t_cart   ADD crt_product_description varchar default ''; ");
        }

        //Create t_cart_void
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_void (" +
                " crt_id INTEGER  PRIMARY KEY ASC," +
                " crt_void_user_name VARCHAR default '' ," +
                " crt_void_datetime VARCHAR default '' ," +
                " crt_cart_id VARCHAR," +
                " crt_customer_code VARCHAR," +
                " crt_customer_name VARCHAR," +
                " crt_customer_address_billing VARCHAR," +
                " crt_customer_address_delivery VARCHAR," +
                " crt_customer_gst_no VARCHAR," +
                " crt_customer_discount REAL," +
                " crt_product_id INTEGER," +
                " crt_product_code VARCHAR," +
                " crt_product_barcode VARCHAR," +
                " crt_product_name VARCHAR," +
                " crt_product_description VARCHAR default ''," +
                " crt_price REAL, " +
                " crt_cost REAL, " +
                " crt_quantity REAL, " +
                " crt_uom VARCHAR, " +
                " crt_total_addon REAL, " +
                " crt_total_drink REAL, " +
                " crt_total_flavor REAL, " +
                " crt_attribute VARCHAR, " +
                " crt_size VARCHAR, " +
                " crt_discount_percentage REAL, " +
                " crt_discount_value REAL, " +
                " crt_discount_total REAL, " +
                " crt_total_before_gst REAL, " +
                " crt_gst_mode VARCHAR," +
                " crt_gst_code VARCHAR," +
                " crt_gst_percentage REAL," +
                " crt_gst_amount REAL, " +
                " crt_total_amount REAL, " +
                " crt_sync VARCHAR default ''," +
                " created_date VARCHAR," +
                " modified_date VARCHAR " +


                " );");

        // Same t_cart_void layout as in the transaction file. Compared with t_cart it adds the
        // void user, the void datetime and crt_sync, and it lacks t_cart's two service charge
        // columns.
        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_void (" +
                " crt_id INTEGER  PRIMARY KEY ASC," +
                " crt_void_user_name VARCHAR default '' ," +
                " crt_void_datetime VARCHAR default '' ," +
                " crt_cart_id VARCHAR," +
                " crt_customer_code VARCHAR," +
                " crt_customer_name VARCHAR," +
                " crt_customer_address_billing VARCHAR," +
                " crt_customer_address_delivery VARCHAR," +
                " crt_customer_gst_no VARCHAR," +
                " crt_customer_discount REAL," +
                " crt_product_id INTEGER," +
                " crt_product_code VARCHAR," +
                " crt_product_barcode VARCHAR," +
                " crt_product_name VARCHAR," +
                " crt_product_description VARCHAR default ''," +
                " crt_price REAL, " +
                " crt_cost REAL, " +
                " crt_quantity REAL, " +
                " crt_uom VARCHAR, " +
                " crt_total_addon REAL, " +
                " crt_total_drink REAL, " +
                " crt_total_flavor REAL, " +
                " crt_attribute VARCHAR, " +
                " crt_size VARCHAR, " +
                " crt_discount_percentage REAL, " +
                " crt_discount_value REAL, " +
                " crt_discount_total REAL, " +
                " crt_total_before_gst REAL, " +
                " crt_gst_mode VARCHAR," +
                " crt_gst_code VARCHAR," +
                " crt_gst_percentage REAL," +
                " crt_gst_amount REAL, " +
                " crt_total_amount REAL, " +
                " crt_sync VARCHAR default ''," +
                " created_date VARCHAR," +
                " modified_date VARCHAR " +


                " );");


        // t_cart_addon rows point to their cart line through crd_crt_id and to the cart through
        // crd_cart_id. The flavor, drink and instruction tables below follow the same pattern.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_addon (" +
                " crd_id INTEGER  PRIMARY KEY ASC," +
                " crd_cart_id VARCHAR," +
                " crd_crt_id INTEGER," +
                " crd_addon_id integer," +
                " crd_addon_code VARCHAR," +
                " crd_addon_name VARCHAR," +
                " crd_price REAL, " +
                " crd_cost REAL, " +
                " crd_quantity REAL, " +
                " crd_uom VARCHAR, " +
                " crd_total_amount REAL, " +
                " created_date VARCHAR," +
                " modified_date VARCHAR " +

                " );");

        // Flavor choices per cart line, keyed to the line by crf_crt_id.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_flavor (" +
                " crf_id INTEGER  PRIMARY KEY ASC," +
                " crf_cart_id VARCHAR," +
                " crf_crt_id INTEGER," +
                " crf_flavor_id integer," +
                " crf_flavor_code VARCHAR," +
                " crf_flavor_name VARCHAR," +
                " crf_price REAL, " +
                " crf_cost REAL, " +
                " crf_quantity REAL, " +
                " crf_uom VARCHAR, " +
                " crf_total_amount REAL, " +
                " created_date VARCHAR," +
                " modified_date VARCHAR " +

                " );");
        //Create t_cart_drink
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_drink (" +
                " crd_id INTEGER  PRIMARY KEY ASC," +
                " crd_cart_id VARCHAR," +
                " crd_crt_id INTEGER," +
                " crd_drink_id integer," +
                " crd_drink_code VARCHAR," +
                " crd_drink_name VARCHAR," +
                " crd_price REAL, " +
                " crd_cost REAL, " +
                " crd_quantity REAL, " +
                " crd_uom VARCHAR, " +
                " crd_total_amount REAL, " +
                " created_date VARCHAR," +
                " modified_date VARCHAR " +

                " );");
        //Create t_cart_instruction
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_cart_instruction (" +
                " cri_id INTEGER  PRIMARY KEY ASC," +
                " cri_cart_id VARCHAR," +
                " cri_crt_id INTEGER," +
                " cri_instruction_id integer," +
                " cri_instruction_code VARCHAR," +
                " cri_instruction_name VARCHAR," +
                " cri_price REAL, " +
                " cri_cost REAL, " +
                " cri_quantity REAL, " +
                " cri_uom VARCHAR, " +
                " cri_total_amount REAL, " +
                " created_date VARCHAR," +
                " modified_date VARCHAR " +

                " );");
        //Draft selections including quantity
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_draft_select_addon (" +
                " dsa_id INTEGER  PRIMARY KEY ASC," +
                " dsa_addon_id VARCHAR, " +
                " dsa_quantity REAL, " +

                " created_date VARCHAR," +
                " modified_date VARCHAR " +
                " );");

        // Draft drink picks pair a drink id with a quantity and carry no link to a cart line.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_draft_select_drink (" +
                " dsd_id INTEGER  PRIMARY KEY ASC," +
                " dsd_drink_id VARCHAR, " +
                " dsd_quantity REAL, " +

                " created_date VARCHAR," +
                " modified_date VARCHAR " +
                " );");
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_draft_select_flavor (" +
                " dsf_id INTEGER  PRIMARY KEY ASC," +
                " dsf_flavor_id VARCHAR, " +
                " dsf_quantity REAL, " +
                "" +
                " created_date VARCHAR," +
                " modified_date VARCHAR " +
                " );");
        // Draft instruction picks use the dst_ prefix and pair an instruction id with a quantity.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_draft_select_instruction (" +
                " dst_id INTEGER  PRIMARY KEY ASC," +
                " dst_instruction_id VARCHAR, " +
                " dst_quantity REAL, " +

                " created_date VARCHAR," +
                " modified_date VARCHAR " +
                " );");

        /*TABLE CART END*/

        /*TABLE TRANSACTION BEGIN*/



        //Create Order Table
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_order_header ( " +
                " orh_id INTEGER  PRIMARY KEY ASC," +
                " orh_doc_no VARCHAR, " +
                " orh_invoice_no VARCHAR, " +
                " orh_table VARCHAR, " +
                " orh_device_id VARCHAR, " +
                " orh_user_name VARCHAR, " +
                " orh_customer_code VARCHAR," +
                " orh_customer_name VARCHAR," +
                " orh_customer_address_billing VARCHAR," +
                " orh_customer_address_delivery VARCHAR," +
                " orh_customer_gst_no VARCHAR," +
                " orh_customer_discount REAL," +
                " orh_date DATE," +

                " orh_discount_total REAL, " +
                " orh_total_before_gst REAL, " +
                " orh_gst_amount REAL, " +
                " orh_total_amount REAL, " +
                " orh_rounding_amount REAL, " +
                " orh_total_amount_rounded REAL, " +
                " orh_payment_amount REAL, " +
                " orh_change_amount REAL, " +

                " orh_status VARCHAR," +
                " orh_total_forfeit  real, " +
                " orh_closing_batch  varchar, " +
                " orh_sync  varchar default '', " +
                " created_date VARCHAR," +
                " modified_date VARCHAR " +
                " );"
        );
        // index_orh is ordered table, status, date, so a query filtering on orh_table alone, or
        // together with status, can use it.
        tranDB.execSQL("CREATE INDEX IF NOT EXISTS index_orh         ON t_order_header (orh_table,orh_status, orh_date )  ;");

        // Order header upgrades in the transaction file. The same three checks run against the
        // archive file below, so both keep the same columns.
        if (!isFieldExist(tranDB,"t_order_header","orh_device_id")) {
            tranDB.execSQL("ALTER TABLE t_order_header   ADD orh_device_id varchar ; ");
        }

        // orh_user_name is added without a default, so older orders read NULL for it.
        if (!isFieldExist(tranDB,"t_order_header","orh_user_name")) {
            tranDB.execSQL("ALTER TABLE t_order_header   ADD orh_user_name varchar ; ");
        }

        // orh_sync starts as '' on older orders, the same default as in the CREATE.
        if (!isFieldExist(tranDB,"t_order_header","orh_sync")) {
            tranDB.execSQL("ALTER TABLE t_order_header   ADD orh_sync varchar default ''; ");
        }


        // Archive copy of t_order_header with identical columns. Index names are scoped to a
        // database file, so reusing index_orh in the archive does not clash with the transaction
        // file.
        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_order_header ( " +
                " orh_id INTEGER  PRIMARY KEY ASC," +
                " orh_doc_no VARCHAR, " +
                " orh_invoice_no VARCHAR, " +
                " orh_table VARCHAR, " +
                " orh_device_id VARCHAR, " +
                " orh_user_name VARCHAR, " +
                " orh_customer_code VARCHAR," +
                " orh_customer_name VARCHAR," +
                " orh_customer_address_billing VARCHAR," +
                " orh_customer_address_delivery VARCHAR," +
                " orh_customer_gst_no VARCHAR," +
                " orh_customer_discount REAL," +
                " orh_date DATE," +

                " orh_discount_total REAL, " +
                " orh_total_before_gst REAL, " +
                " orh_gst_amount REAL, " +
                " orh_total_amount REAL, " +
                " orh_rounding_amount REAL, " +
                " orh_total_amount_rounded REAL, " +
                " orh_payment_amount REAL, " +
                " orh_change_amount REAL, " +

                " orh_status VARCHAR," +
                " orh_total_forfeit  real, " +
                " orh_closing_batch  varchar, " +
                " orh_sync  varchar default '', " +
                " created_date VARCHAR," +
                " modified_date VARCHAR " +
                " );"
        );
        archiveDB.execSQL("CREATE INDEX IF NOT EXISTS index_orh         ON t_order_header (orh_table,orh_status, orh_date )  ;");

        // The archive order header gets the same device id, user name and sync checks as the
        // transaction copy.
        if (!isFieldExist(archiveDB,"t_order_header","orh_device_id")) {
            archiveDB.execSQL("ALTER TABLE t_order_header   ADD orh_device_id varchar ; ");
        }

        if (!isFieldExist(archiveDB,"t_order_header","orh_user_name")) {
            archiveDB.execSQL("ALTER TABLE t_order_header   ADD orh_user_name varchar ; ");
        }

        if (!isFieldExist(archiveDB,"t_order_header","orh_sync")) {
            archiveDB.execSQL("ALTER TABLE t_order_header   ADD orh_sync varchar default ''; ");
        }



        //Create Invoice Table
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_header ( " +
                " ivh_id INTEGER  PRIMARY KEY ASC," +
                " ivh_doc_no VARCHAR, " +
                " ivh_order_no VARCHAR, " +
                " ivh_user_name VARCHAR default '', " +
                " ivh_table VARCHAR, " +
                " ivh_customer_code VARCHAR," +
                " ivh_customer_name VARCHAR," +
                " ivh_customer_address_billing VARCHAR," +
                " ivh_customer_address_delivery VARCHAR," +
                " ivh_customer_gst_no VARCHAR," +
                " ivh_customer_discount REAL," +
                " ivh_date DATE," +

                " ivh_discount_total REAL, " +
                " ivh_total_before_gst REAL, " +
                " ivh_gst_amount REAL, " +
                " ivh_total_amount REAL, " +
                " ivh_rounding_amount REAL, " +
                " ivh_total_amount_rounded REAL, " +
                " ivh_payment_amount REAL, " +
                " ivh_change_amount REAL, " +

                " ivh_status VARCHAR," +
                " ivh_total_forfeit  real, " +
                " ivh_closing_batch  varchar, " +
                " ivh_sync  varchar default '', " +
                " created_date VARCHAR," +
                " modified_date VARCHAR " +
                " );"
        );

        // Archive copy of the invoice header with the same column list as the transaction file.
        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_header ( " +
                " ivh_id INTEGER  PRIMARY KEY ASC," +
                " ivh_doc_no VARCHAR, " +
                " ivh_order_no VARCHAR, " +
                " ivh_user_name VARCHAR default '', " +
                " ivh_table VARCHAR, " +
                " ivh_customer_code VARCHAR," +
                " ivh_customer_name VARCHAR," +
                " ivh_customer_address_billing VARCHAR," +
                " ivh_customer_address_delivery VARCHAR," +
                " ivh_customer_gst_no VARCHAR," +
                " ivh_customer_discount REAL," +
                " ivh_date DATE," +

                " ivh_discount_total REAL, " +
                " ivh_total_before_gst REAL, " +
                " ivh_gst_amount REAL, " +
                " ivh_total_amount REAL, " +
                " ivh_rounding_amount REAL, " +
                " ivh_total_amount_rounded REAL, " +
                " ivh_payment_amount REAL, " +
                " ivh_change_amount REAL, " +

                " ivh_status VARCHAR," +
                " ivh_total_forfeit  real, " +
                " ivh_closing_batch  varchar, " +
                " ivh_sync  varchar default '', " +
                " created_date VARCHAR," +
                " modified_date VARCHAR " +
                " );"
        );



        // These checks alternate between tranDB and archiveDB, so each column added to one invoice
        // header table is also added to the other.
        if (!isFieldExist(tranDB,"t_invoice_header","ivh_user_name")) {
            tranDB.execSQL("ALTER TABLE t_invoice_header   ADD ivh_user_name varchar default '' ; ");
        }

        if (!isFieldExist(archiveDB,"t_invoice_header","ivh_user_name")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_header   ADD ivh_user_name varchar default ''; ");
        }

        // ivh_sync starts as '' on older invoices in both files.
        if (!isFieldExist(tranDB,"t_invoice_header","ivh_sync")) {
            tranDB.execSQL("ALTER TABLE t_invoice_header   ADD ivh_sync varchar default '' ; ");
        }

        if (!isFieldExist(archiveDB,"t_invoice_header","ivh_sync")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_header   ADD ivh_sync varchar default ''; ");
        }

        //Create Invoice Item Table
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item ( " +
                " ivi_id INTEGER  PRIMARY KEY ASC," +
                " ivi_header_id INTEGER, " +
                " ivi_doc_no VARCHAR, " +
                " ivi_order_id INTEGER, " +
                " ivi_order_no VARCHAR, " +
                " ivi_product_id INTEGER, " +
                " ivi_product_code VARCHAR, " +
                " ivi_product_barcode VARCHAR, " +
                " ivi_product_name VARCHAR, " +
                " ivi_product_description VARCHAR default '' , " +
                " ivi_price REAL, " +
                " ivi_cost REAL, " +
                " ivi_quantity REAL, " +
                " ivi_uom VARCHAR, " +
                " ivi_category_code VARCHAR default '' , " +
                " ivi_category_name VARCHAR default '' , " +

                " ivi_attribute VARCHAR, " +
                " ivi_size VARCHAR, " +
                " ivi_total_addon REAL, " +
                " ivi_total_service_charge_percentage REAL default '0', " +
                " ivi_total_service_charge REAL default '0', " +
                " ivi_discount_percentage REAL, " +
                " ivi_discount_value REAL, " +
                " ivi_discount_total REAL, " +
                " ivi_total_before_gst REAL, " +
                " ivi_gst_mode VARCHAR," +
                " ivi_gst_code VARCHAR," +
                " ivi_gst_percentage REAL," +
                " ivi_gst_amount REAL, " +
                " ivi_total_amount REAL, " +
                " ivi_status VARCHAR," +

                " ivi_printer1 VARCHAR," +
                " ivi_printer2 VARCHAR," +
                " ivi_printer3 VARCHAR," +
                " ivi_printer4 VARCHAR," +
                " ivi_printer5 VARCHAR," +

                " ivi_bt_printer1 VARCHAR," +
                " ivi_bt_printer2 VARCHAR," +
                " ivi_bt_printer3 VARCHAR," +
                " ivi_bt_printer4 VARCHAR," +
                " ivi_bt_printer5 VARCHAR," +

                " ivi_pinventory_batch VARCHAR," +


                " ivi_sync VARCHAR default ''," +
                " created_date VARCHAR," +
                " modified_date VARCHAR " +

                " );"
        );

        // The archive CREATE includes ivi_total_drink and ivi_total_flavor, which the transaction
        // CREATE above omits.
        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item ( " +
                " ivi_id INTEGER  PRIMARY KEY ASC," +
                " ivi_header_id INTEGER, " +
                " ivi_doc_no VARCHAR, " +
                " ivi_order_id INTEGER, " +
                " ivi_order_no VARCHAR, " +
                " ivi_product_id INTEGER, " +
                " ivi_product_code VARCHAR, " +
                " ivi_product_barcode VARCHAR, " +
                " ivi_product_name VARCHAR, " +
                " ivi_product_description VARCHAR default '' , " +
                " ivi_price REAL, " +
                " ivi_cost REAL, " +
                " ivi_quantity REAL, " +
                " ivi_uom VARCHAR, " +
                " ivi_category_code VARCHAR default '' , " +
                " ivi_category_name VARCHAR default '' , " +

                " ivi_attribute VARCHAR, " +
                " ivi_size VARCHAR, " +
                " ivi_total_addon REAL, " +
                " ivi_total_service_charge_percentage REAL default '0', " +
                " ivi_total_service_charge REAL default '0', " +
                " ivi_total_drink REAL, " +
                " ivi_total_flavor REAL, " +
                " ivi_discount_percentage REAL, " +
                " ivi_discount_value REAL, " +
                " ivi_discount_total REAL, " +
                " ivi_total_before_gst REAL, " +
                " ivi_gst_mode VARCHAR," +
                " ivi_gst_code VARCHAR," +
                " ivi_gst_percentage REAL," +
                " ivi_gst_amount REAL, " +
                " ivi_total_amount REAL, " +
                " ivi_status VARCHAR," +

                " ivi_printer1 VARCHAR," +
                " ivi_printer2 VARCHAR," +
                " ivi_printer3 VARCHAR," +
                " ivi_printer4 VARCHAR," +
                " ivi_printer5 VARCHAR," +

                " ivi_bt_printer1 VARCHAR," +
                " ivi_bt_printer2 VARCHAR," +
                " ivi_bt_printer3 VARCHAR," +
                " ivi_bt_printer4 VARCHAR," +
                " ivi_bt_printer5 VARCHAR," +

                " ivi_pinventory_batch VARCHAR," +


                " ivi_sync VARCHAR default ''," +
                " created_date VARCHAR," +
                " modified_date VARCHAR " +

                " );"
        );


        // Each file gets three item indexes: document keys, product keys and the five printer
        // columns. The printer index helps only when a query constrains ivi_printer1 first.
        tranDB.execSQL("CREATE INDEX IF NOT EXISTS index_ivi_doc         ON t_invoice_item (ivi_header_id,ivi_doc_no, ivi_order_id,ivi_order_no)  ;");
        archiveDB.execSQL("CREATE INDEX IF NOT EXISTS index_ivi_doc         ON t_invoice_item (ivi_header_id,ivi_doc_no, ivi_order_id,ivi_order_no)  ;");

        tranDB.execSQL("CREATE INDEX IF NOT EXISTS index_ivi         ON t_invoice_item (ivi_product_id,ivi_product_code)  ;");
        archiveDB.execSQL("CREATE INDEX IF NOT EXISTS index_ivi         ON t_invoice_item (ivi_product_id,ivi_product_code)  ;");


        tranDB.execSQL("CREATE INDEX IF NOT EXISTS index_ivi_printer         ON t_invoice_item (ivi_printer1,ivi_printer2,ivi_printer3,ivi_printer4,ivi_printer5)  ;");
        archiveDB.execSQL("CREATE INDEX IF NOT EXISTS index_ivi_printer         ON t_invoice_item (ivi_printer1,ivi_printer2,ivi_printer3,ivi_printer4,ivi_printer5)  ;");




        // Service charge columns default to 0 on older invoice items, so sums over old and new
        // rows alike need no NULL handling.
        if (!isFieldExist(tranDB,"t_invoice_item","ivi_total_service_charge_percentage")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_total_service_charge_percentage real default  '0'; ");
        }

        if (!isFieldExist(archiveDB,"t_invoice_item","ivi_total_service_charge_percentage")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_total_service_charge_percentage real default '0'; ");
        }

        if (!isFieldExist(tranDB,"t_invoice_item","ivi_total_service_charge")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_total_service_charge real default  '0'; ");
        }

        if (!isFieldExist(archiveDB,"t_invoice_item","ivi_total_service_charge")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_total_service_charge real default '0'; ");
        }

        // Category code and name were not stored on older invoice items, so those rows get ''.
        if (!isFieldExist(tranDB,"t_invoice_item","ivi_category_code")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_category_code varchar default  ''; ");
        }

        if (!isFieldExist(archiveDB,"t_invoice_item","ivi_category_code")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_category_code varchar default ''; ");
        }

        if (!isFieldExist(tranDB,"t_invoice_item","ivi_category_name")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_category_name varchar default  ''; ");
        }

        if (!isFieldExist(archiveDB,"t_invoice_item","ivi_category_name")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_category_name varchar default ''; ");
        }

        // The five bt printer columns are added pairwise to both files with '' as the starting
        // value.
        if (!isFieldExist(tranDB,"t_invoice_item","ivi_bt_printer1")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_bt_printer1 varchar default  ''; ");
        }

        if (!isFieldExist(archiveDB,"t_invoice_item","ivi_bt_printer1")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_bt_printer1 varchar default ''; ");
        }

        if (!isFieldExist(tranDB,"t_invoice_item","ivi_bt_printer2")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_bt_printer2 varchar default  ''; ");
        }

        if (!isFieldExist(archiveDB,"t_invoice_item","ivi_bt_printer2")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_bt_printer2 varchar default ''; ");
        }

        if (!isFieldExist(tranDB,"t_invoice_item","ivi_bt_printer3")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_bt_printer3 varchar default  ''; ");
        }

        if (!isFieldExist(archiveDB,"t_invoice_item","ivi_bt_printer3")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_bt_printer3 varchar default ''; ");
        }

        if (!isFieldExist(tranDB,"t_invoice_item","ivi_bt_printer4")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_bt_printer4 varchar default  ''; ");
        }

        if (!isFieldExist(archiveDB,"t_invoice_item","ivi_bt_printer4")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_bt_printer4 varchar default ''; ");
        }

        if (!isFieldExist(tranDB,"t_invoice_item","ivi_bt_printer5")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_bt_printer5 varchar default  ''; ");
        }

        if (!isFieldExist(archiveDB,"t_invoice_item","ivi_bt_printer5")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_bt_printer5 varchar default ''; ");
        }


        // ivi_doc_no is in both CREATE statements, so these two checks act only on item tables
        // made before it existed; the column gets no default.
        if (!isFieldExist(tranDB,"t_invoice_item","ivi_doc_no")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_doc_no varchar ; ");
        }

        if (!isFieldExist(archiveDB,"t_invoice_item","ivi_doc_no")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_doc_no varchar ; ");
        }



        // On a fresh install this tranDB check always runs, because the transaction CREATE omits
        // ivi_total_drink. The archive check right after it finds the column already present.
        if (!isFieldExist(tranDB,"t_invoice_item","ivi_total_drink")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_total_drink real ; ");
        }

        if (!isFieldExist(archiveDB,"t_invoice_item","ivi_total_drink")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_total_drink real ; ");
        }

        // ivi_total_flavor follows the same rule: it is always added to a freshly created
        // transaction item table and is already present in a fresh archive one.
        if (!isFieldExist(tranDB,"t_invoice_item","ivi_total_flavor")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_total_flavor real ; ");
        }

        if (!isFieldExist(archiveDB,"t_invoice_item","ivi_total_flavor")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_total_flavor real ; ");
        }

        // ivi_pinventory_batch is added without a default, so older item rows read NULL here.
        if (!isFieldExist(tranDB,"t_invoice_item","ivi_pinventory_batch")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_pinventory_batch varchar ; ");
        }

        if (!isFieldExist(archiveDB,"t_invoice_item","ivi_pinventory_batch")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_pinventory_batch varchar ; ");
        }


        // Older items get an empty product description in both files.
        if (!isFieldExist(tranDB,"t_invoice_item","ivi_product_description")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_product_description varchar default '' ; ");
        }

        if (!isFieldExist(archiveDB,"t_invoice_item","ivi_product_description")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_product_description varchar default ''; ");
        }

        // ivi_sync starts as '' on older items, matching the CREATE default.
        if (!isFieldExist(tranDB,"t_invoice_item","ivi_sync")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_sync varchar default '' ; ");
        }

        if (!isFieldExist(archiveDB,"t_invoice_item","ivi_sync")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item   ADD ivi_sync varchar default ''; ");
        }

        //Create Invoice PAYMENT
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_payment ( " +
                " ivp_id INTEGER  PRIMARY KEY ASC," +
                " ivp_doc_no VARCHAR, " +
                " ivp_ivh_id INTEGER, " +
                " ivp_payment_code VARCHAR," +
                " ivp_payment_name VARCHAR," +
                " ivp_amount REAL, " +
                " ivp_change REAL, " +
                " ivp_sync VARCHAR default ''," +
                " created_date VARCHAR," +
                " modified_date VARCHAR " +
                " );"
        );

        // Archive copy of invoice payments; ivp_ivh_id refers to an invoice header id by value,
        // with no foreign key declared.
        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_payment ( " +
                " ivp_id INTEGER  PRIMARY KEY ASC," +
                " ivp_doc_no VARCHAR, " +
                " ivp_ivh_id INTEGER, " +
                " ivp_payment_code VARCHAR," +
                " ivp_payment_name VARCHAR," +
                " ivp_amount REAL, " +
                " ivp_change REAL, " +
                " ivp_sync VARCHAR default ''," +
                " created_date VARCHAR," +
                " modified_date VARCHAR " +
                " );"
        );

        // ivp_sync is in both CREATE statements, so these checks only act on older payment tables.
        if (!isFieldExist(tranDB,"t_invoice_payment","ivp_sync")) {
            tranDB.execSQL("ALTER TABLE t_invoice_payment   ADD ivp_sync varchar default '' ; ");
        }

        if (!isFieldExist(archiveDB,"t_invoice_payment","ivp_sync")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_payment   ADD ivp_sync varchar default ''; ");
        }


        //Create t_invoice_item_addon
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item_addon (" +
                " ivd_id INTEGER  PRIMARY KEY ASC," +
                " ivd_header_id INTEGER," +
                " ivd_doc_no varchar," +
                " ivd_order_no VARCHAR," +
                " ivd_orh_id INTEGER," +
                " ivd_ivi_id INTEGER," +
                " ivd_addon_id integer," +
                " ivd_addon_code VARCHAR," +
                " ivd_addon_name VARCHAR," +
                " ivd_price REAL, " +
                " ivd_cost REAL, " +
                " ivd_quantity REAL, " +
                " ivd_uom VARCHAR, " +
                " ivd_total_amount REAL, " +
                " ivd_sync VARCHAR default ''," +
                " created_date VARCHAR," +
                " modified_date VARCHAR " +
                " );");

        // Archive copy of add-on item rows, which link to the invoice item through ivd_ivi_id and
        // to the header through ivd_header_id.
        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item_addon (" +
                " ivd_id INTEGER  PRIMARY KEY ASC," +
                " ivd_header_id INTEGER," +
                " ivd_doc_no varchar," +
                " ivd_order_no VARCHAR," +
                " ivd_orh_id INTEGER," +
                " ivd_ivi_id INTEGER," +
                " ivd_addon_id integer," +
                " ivd_addon_code VARCHAR," +
                " ivd_addon_name VARCHAR," +
                " ivd_price REAL, " +
                " ivd_cost REAL, " +
                " ivd_quantity REAL, " +
                " ivd_uom VARCHAR, " +
                " ivd_total_amount REAL, " +
                " ivd_sync VARCHAR default ''," +
                " created_date VARCHAR," +
                " modified_date VARCHAR " +
                " );");


        // Document number and sync flag for add-on item rows are added to whichever file lacks
        // them.
        if (!isFieldExist(tranDB,"t_invoice_item_addon","ivd_doc_no")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item_addon   ADD ivd_doc_no varchar ; ");
        }

        if (!isFieldExist(archiveDB,"t_invoice_item_addon","ivd_doc_no")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item_addon   ADD ivd_doc_no varchar ; ");
        }

        if (!isFieldExist(tranDB,"t_invoice_item_addon","ivd_sync")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item_addon   ADD ivd_sync varchar default ''; ");
        }

        if (!isFieldExist(archiveDB,"t_invoice_item_addon","ivd_sync")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item_addon   ADD ivd_sync varchar default ''; ");
        }

        //Create t_invoice_item_drink
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item_drink (" +
                " ivk_id INTEGER  PRIMARY KEY ASC," +
                " ivk_header_id INTEGER," +
                " ivk_doc_no varchar," +
                " ivk_order_no VARCHAR," +
                " ivk_orh_id INTEGER," +
                " ivk_ivi_id INTEGER," +
                " ivk_drink_id integer," +
                " ivk_drink_code VARCHAR," +
                " ivk_drink_name VARCHAR," +
                " ivk_price REAL, " +
                " ivk_cost REAL, " +
                " ivk_quantity REAL, " +
                " ivk_uom VARCHAR, " +
                " ivk_total_amount REAL, " +
                " created_date VARCHAR," +
                " modified_date VARCHAR " +

                " );");

        // The drink and flavor item tables have no sync column in either file, unlike the add-on
        // and instruction item tables.
        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item_drink (" +
                " ivk_id INTEGER  PRIMARY KEY ASC," +
                " ivk_header_id INTEGER," +
                " ivk_doc_no varchar," +
                " ivk_order_no VARCHAR," +
                " ivk_orh_id INTEGER," +
                " ivk_ivi_id INTEGER," +
                " ivk_drink_id integer," +
                " ivk_drink_code VARCHAR," +
                " ivk_drink_name VARCHAR," +
                " ivk_price REAL, " +
                " ivk_cost REAL, " +
                " ivk_quantity REAL, " +
                " ivk_uom VARCHAR, " +
                " ivk_total_amount REAL, " +
                " created_date VARCHAR," +
                " modified_date VARCHAR " +

                " );");





        //Create t_invoice_item_flavor
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item_flavor (" +
                " ivf_id INTEGER  PRIMARY KEY ASC," +
                " ivf_header_id INTEGER," +
                " ivf_doc_no varchar," +
                " ivf_order_no VARCHAR," +
                " ivf_orh_id INTEGER," +
                " ivf_ivi_id INTEGER," +
                " ivf_flavor_id integer," +
                " ivf_flavor_code VARCHAR," +
                " ivf_flavor_name VARCHAR," +
                " ivf_price REAL, " +
                " ivf_cost REAL, " +
                " ivf_quantity REAL, " +
                " ivf_uom VARCHAR, " +
                " ivf_total_amount REAL, " +
                " created_date VARCHAR," +
                " modified_date VARCHAR " +

                " );");

        // Archive copy of flavor item rows, with the same layout as the transaction copy.
        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item_flavor (" +
                " ivf_id INTEGER  PRIMARY KEY ASC," +
                " ivf_header_id INTEGER," +
                " ivf_doc_no varchar," +
                " ivf_order_no VARCHAR," +
                " ivf_orh_id INTEGER," +
                " ivf_ivi_id INTEGER," +
                " ivf_flavor_id integer," +
                " ivf_flavor_code VARCHAR," +
                " ivf_flavor_name VARCHAR," +
                " ivf_price REAL, " +
                " ivf_cost REAL, " +
                " ivf_quantity REAL, " +
                " ivf_uom VARCHAR, " +
                " ivf_total_amount REAL, " +
                " created_date VARCHAR," +
                " modified_date VARCHAR " +

                " );");

        //Create t_invoice_item_instruction
        tranDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item_instruction (" +
                " ivt_id INTEGER  PRIMARY KEY ASC," +
                " ivt_header_id INTEGER," +
                " ivt_doc_no varchar," +
                " ivt_order_no VARCHAR," +
                " ivt_orh_id INTEGER," +
                " ivt_ivi_id INTEGER," +
                " ivt_instruction_id integer," +
                " ivt_instruction_code VARCHAR," +
                " ivt_instruction_name VARCHAR," +
                " ivt_price REAL, " +
                " ivt_cost REAL, " +
                " ivt_quantity REAL, " +
                " ivt_uom VARCHAR, " +
                " ivt_total_amount REAL, " +
                " ivt_sync VARCHAR default ''," +
                " created_date VARCHAR," +
                " modified_date VARCHAR " +

                " );");

        archiveDB.execSQL("CREATE TABLE IF NOT EXISTS t_invoice_item_instruction (" +
                " ivt_id INTEGER  PRIMARY KEY ASC," +
                " ivt_header_id INTEGER," +
                " ivt_doc_no varchar," +
                " ivt_order_no VARCHAR," +
                " ivt_orh_id INTEGER," +
                " ivt_ivi_id INTEGER," +
                " ivt_instruction_id integer," +
                " ivt_instruction_code VARCHAR," +
                " ivt_instruction_name VARCHAR," +
                " ivt_price REAL, " +
                " ivt_cost REAL, " +
                " ivt_quantity REAL, " +
                " ivt_uom VARCHAR, " +
                " ivt_total_amount REAL, " +
                " ivt_sync VARCHAR default ''," +
                " created_date VARCHAR," +
                " modified_date VARCHAR " +

                " );");

        // ivt_sync is in both CREATE statements, so this pair of checks only affects older
        // instruction item tables.
        if (!isFieldExist(tranDB,"t_invoice_item_instruction","ivt_sync")) {
            tranDB.execSQL("ALTER TABLE t_invoice_item_instruction   ADD ivt_sync varchar default ''; ");
        }

        if (!isFieldExist(archiveDB,"t_invoice_item_instruction","ivt_sync")) {
            archiveDB.execSQL("ALTER TABLE t_invoice_item_instruction   ADD ivt_sync varchar default ''; ");
        }


        //Create t_payment_mode Table
        posDB.execSQL(
                "CREATE TABLE IF NOT EXISTS t_payment_mode (" +
                        " pym_id INTEGER  PRIMARY KEY ASC," +
                        " pym_code VARCHAR," +
                        " pym_name VARCHAR," +
                        " pym_exact_amount VARCHAR," +
                        " pym_forfeit VARCHAR," +
                        " pym_default REAL, " +
                        " created_date VARCHAR," +
                        " modified_date VARCHAR " +

                        " );"
        );

        // The CREATE for t_payment_mode omits pym_sync_batch, so on a fresh install this ALTER
        // adds it straight away and later launches skip it.
        if (!isFieldExist(posDB,"t_payment_mode","pym_sync_batch")) {
            posDB.execSQL("ALTER TABLE t_payment_mode   ADD pym_sync_batch varchar default ''; ");
        }

        //Create t_closing Table
        tranDB.execSQL(
                "CREATE TABLE IF NOT EXISTS t_closing (" +
                        " cls_id INTEGER  PRIMARY KEY ASC," +
                        " cls_batch VARCHAR," +
                        " cls_initial_cash REAL," +
                        " cls_money_cents_1 REAL," +
                        " cls_money_cents_5 REAL," +
                        " cls_money_cents_10 REAL," +
                        " cls_money_cents_20 REAL," +
                        " cls_money_cents_50 REAL," +
                        " cls_money_notes_1 REAL," +
                        " cls_money_notes_2 REAL," +
                        " cls_money_notes_5 REAL," +
                        " cls_money_notes_10 REAL," +
                        " cls_money_notes_20 REAL," +
                        " cls_money_notes_50 REAL," +
                        " cls_money_notes_100 REAL," +
                        " cls_money_notes_500 REAL," +
                        " cls_money_notes_1000 REAL," +
                        " cls_closing_cash REAL," +
                        " cls_total_sales REAL," +
                        " cls_total_different REAL," +
                        " cls_total_sales_cash REAL," +
                        " cls_total_sales_non_cash REAL," +
                        " cls_forfeit REAL," +
                        " created_date VARCHAR," +
                        " modified_date VARCHAR " +

                        " );"
        );

        // The archive file gets a t_closing identical to the transaction file's, keyed by
        // cls_batch text.
        archiveDB.execSQL(
                "CREATE TABLE IF NOT EXISTS t_closing (" +
                        " cls_id INTEGER  PRIMARY KEY ASC," +
                        " cls_batch VARCHAR," +
                        " cls_initial_cash REAL," +
                        " cls_money_cents_1 REAL," +
                        " cls_money_cents_5 REAL," +
                        " cls_money_cents_10 REAL," +
                        " cls_money_cents_20 REAL," +
                        " cls_money_cents_50 REAL," +
                        " cls_money_notes_1 REAL," +
                        " cls_money_notes_2 REAL," +
                        " cls_money_notes_5 REAL," +
                        " cls_money_notes_10 REAL," +
                        " cls_money_notes_20 REAL," +
                        " cls_money_notes_50 REAL," +
                        " cls_money_notes_100 REAL," +
                        " cls_money_notes_500 REAL," +
                        " cls_money_notes_1000 REAL," +
                        " cls_closing_cash REAL," +
                        " cls_total_sales REAL," +
                        " cls_total_different REAL," +
                        " cls_total_sales_cash REAL," +
                        " cls_total_sales_non_cash REAL," +
                        " cls_forfeit REAL," +
                        " created_date VARCHAR," +
                        " modified_date VARCHAR " +

                        " );"
        );


        // Per-batch amounts by payment mode. cpm_batch holds a batch value as text, and no foreign
        // key constraint is declared.
        tranDB.execSQL(
                "CREATE TABLE IF NOT EXISTS t_closing_payment_mode (" +
                        " cpm_id INTEGER  PRIMARY KEY ASC," +
                        " cpm_batch VARCHAR," +
                        " cpm_payment_mode VARCHAR," +
                        " cpm_amount REAL," +
                        " created_date VARCHAR," +
                        " modified_date VARCHAR " +

                        " );"
        );
        archiveDB.execSQL(
                "CREATE TABLE IF NOT EXISTS t_closing_payment_mode (" +
                        " cpm_id INTEGER  PRIMARY KEY ASC," +
                        " cpm_batch VARCHAR," +
                        " cpm_payment_mode VARCHAR," +
                        " cpm_amount REAL," +
                        " created_date VARCHAR," +
                        " modified_date VARCHAR " +

                        " );"
        );

        /*TABLE TRANSACTION END*/

        /*TABLE SETTING BEGIN*/

        //Create t_sync_delete Table
        posDB.execSQL(
                "CREATE TABLE IF NOT EXISTS t_sync_delete  (" +
                        " del_id INTEGER  PRIMARY KEY ASC," +
                        " del_module VARCHAR," +
                        " del_code1 VARCHAR," +
                        " del_code2 VARCHAR," +
                        " created_date VARCHAR," +
                        " modified_date VARCHAR " +
                        " );"
        );

        // Export layout tables live in posDB. t_export_layout holds field names with a sort number
        // and a type, and t_export_layout_blank pairs a field name with a value.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_export_layout (" +
                " exp_id INTEGER  PRIMARY KEY ASC," +
                " exp_sorting integer, " +
                " exp_field_name varchar, " +
                " exp_field_type varchar, " +

                " created_date VARCHAR," +
                " modified_date VARCHAR " +
                " );");

        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_export_layout_blank (" +
                " blk_id INTEGER  PRIMARY KEY ASC," +
                " blk_field_name varchar, " +
                " blk_field_value varchar, " +

                " created_date VARCHAR," +
                " modified_date VARCHAR " +
                " );");

        // Stock movement rows store the balance before, the plus and minus quantities and the
        // balance after. tra_sync has no default, unlike the sync columns elsewhere, so new rows
        // read NULL unless a value is given.
        tranDB.execSQL(
                "CREATE TABLE IF NOT EXISTS t_stock_transaction  (" +
                        " tra_id INTEGER  PRIMARY KEY ASC," +
                        " tra_date DATE," +
                        " tra_description VARCHAR," +
                        " tra_user VARCHAR," +
                        " tra_product_id INTEGER," +
                        " tra_product_code VARCHAR," +
                        " tra_balance_before REAL, " +
                        " tra_quantity_plus REAL, " +
                        " tra_quantity_minus REAL, " +
                        " tra_balance_after REAL, " +
                        " tra_status VARCHAR," +
                        " tra_sync VARCHAR," +
                        " created_date VARCHAR," +
                        " modified_date VARCHAR " +
                        " );"
        );

        // The archive copy of stock movements has the same columns as the transaction copy.
        archiveDB.execSQL(
                "CREATE TABLE IF NOT EXISTS t_stock_transaction  (" +
                        " tra_id INTEGER  PRIMARY KEY ASC," +
                        " tra_date DATE," +
                        " tra_description VARCHAR," +
                        " tra_user VARCHAR," +
                        " tra_product_id INTEGER," +
                        " tra_product_code VARCHAR," +
                        " tra_balance_before REAL, " +
                        " tra_quantity_plus REAL, " +
                        " tra_quantity_minus REAL, " +
                        " tra_balance_after REAL, " +
                        " tra_status VARCHAR," +
                        " tra_sync VARCHAR," +
                        " created_date VARCHAR," +
                        " modified_date VARCHAR " +
                        " );"
        );

        //Draft selections for reprint and service charge
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_draft_select_reprint_item (" +
                " dri_id INTEGER  PRIMARY KEY ASC," +
                " dri_ivi_id VARCHAR, " +

                " created_date VARCHAR," +
                " modified_date VARCHAR " +
                " );");

        // Draft selection of invoice item ids; dsci_ivi_id stores the id as VARCHAR.
        posDB.execSQL("CREATE TABLE IF NOT EXISTS t_draft_select_service_charge_item (" +
                " dsci_id INTEGER  PRIMARY KEY ASC," +
                " dsci_ivi_id VARCHAR, " +

                " created_date VARCHAR," +
                " modified_date VARCHAR " +
                " );");

        // Registration is attempted only when the connectivity service reports active network
        // info; otherwise the splash just waits for the timer. The check happens once, after all
        // schema work is done.
        if (isNetworkConnected()) {

            // ANDROID_ID is read before the task is submitted, and submitting to an executor makes
            // this write visible to the background thread that reads it.
            android_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            //Get Data From Database
            company_name = "";
            // select * returns every column, but only set_company_name of the first row is used.
            // An empty table leaves company_name as ''.
            Cursor cursor_get_setting = posDB.rawQuery("select * from t_setting ", null);
            if (cursor_get_setting != null && cursor_get_setting.moveToFirst()) {
                company_name = cursor_get_setting.getString(cursor_get_setting.getColumnIndex("set_company_name"));
            }
            // Closed before the task starts; the task reads company_name from the field, not from
            // this cursor.
            cursor_get_setting.close();
            // AsyncTask.execute runs the Runnable on AsyncTask's shared serial executor, so the
            // request never blocks the main thread. The splash timer below is scheduled regardless
            // and is not told when this task finishes.
            AsyncTask.execute(new Runnable() {
                @Override
                public void run() {

                    StringBuilder sb = new StringBuilder();
                    // The server base comes from a string resource, so changing the endpoint means
                    // editing resources, not this class.
                    String pcloud_server = getString(R.string.system_cloud_server_url);

                    // Builds a GET query with id, app and company. Uri.encode escapes reserved
                    // characters, so a company name "A & B" becomes "A%20%26%20B" and cannot break
                    // the query string. The app value is a fixed literal and is not encoded.
                    String login_link = pcloud_server + "/register.php?id=" + Uri.encode(android_id) + "&app=" + "PKOPITIAM_ANDROID" + "&company=" + Uri.encode(company_name);

                    try {

                        Log.d("PCloudRegister", "Start");
                        try {
                            // new URL throws MalformedURLException when the resource value lacks a
                            // known protocol; the matching catch below logs it.
                            final URL url = new URL(login_link);
                            Log.d("PCloudRegister", "Connect: " + login_link);
                            HttpURLConnection urlConnection = null;

                            //Make a connection and handle it
                            int TIMEOUT_VALUE = 3000;
                            // openConnection only creates the connection object. connect below
                            // opens the socket, and a refusal or timeout there raises IOException
                            // or SocketTimeoutException into the catches.
                            urlConnection = (HttpURLConnection) url.openConnection();
                            // All data travels in the query string, so the method is set to GET.
                            urlConnection.setRequestMethod("GET");
                            // Both limits are 3000 ms, so an unresponsive server costs about three
                            // seconds for the connect and three for each stalled read before an
                            // exception ends the task.
                            urlConnection.setConnectTimeout(TIMEOUT_VALUE);
                            urlConnection.setReadTimeout(TIMEOUT_VALUE);
                            urlConnection.setDoOutput(true);
                            urlConnection.connect();
                            Log.d("PCloudRegister", "Connected");

                            //Reading the returned XML
                            InputStream in = urlConnection.getInputStream();

                            // With HttpURLConnection, a status of 400 or above makes
                            // getInputStream throw IOException, so only a successful reply reaches
                            // this parser. setExpandEntityReferences(false) keeps entity
                            // references as nodes instead of replacing them with their content.
                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            dbf.setExpandEntityReferences(false);
                            DocumentBuilder db = dbf.newDocumentBuilder();
                            // parse reads the whole stream; a body that is not XML, such as an
                            // HTML page, raises SAXException and the loop never runs.
                            Document doc = db.parse(new InputSource(in));
                            // normalize merges adjacent text nodes, so getNode's first child holds
                            // the whole license text rather than a fragment.
                            doc.getDocumentElement().normalize();

                            // Every register element anywhere in the document is collected in
                            // document order. An empty list means no license check happens and
                            // nothing changes.
                            nodelist = doc.getElementsByTagName("register");
                            Log.d("PCloudRegister", "Return Result Read");
                            //Looping; a failing node is logged and the next one is read
                            for (int i = 0; i < nodelist.getLength(); i++) {

                                // Each node has its own try. An element whose license tag is
                                // missing makes getNode throw, the exception is logged below, and
                                // the loop moves on to the next element.
                                try {
                                    Node nNode = nodelist.item(i);
                                    // getElementsByTagName returns only elements, so this test
                                    // passes for each item of the list.
                                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                        Element eElement = (Element) nNode;
                                        // The license value is the text of the first license
                                        // element inside this register element, or "" when that
                                        // element is empty.
                                        final String license = getNode("license", eElement);

                                        // Only the exact text "BLOCKED" counts. Any other value,
                                        // including "" from an empty tag, is logged as registered
                                        // and changes nothing.
                                        if (license.equals("BLOCKED")) {
                                            // With no WHERE, clearing set_client_key affects every
                                            // t_setting row.
                                            posDB.execSQL(
                                                    "update t_setting  set " +
                                                            "set_client_key = ''   ;");
                                            Log.d("PCloudRegister", "Blocked");
                                            // startActivity and finish are called here from the
                                            // background thread, not from the main thread.
                                            Intent act_enter = new Intent(SplashScreen_bck.this, auth.class);
                                            startActivity(act_enter);
                                            finish();
                                        } else {
                                            Log.d("PCloudRegister", "Registered");
                                        }
                                    }
                                } catch (final Exception e) {
                                    // Logged with the stack trace; no setting is changed for the
                                    // failing element.
                                    Log.e("PCloudRegister", "XML Parsing Exception ", e);
                                    e.printStackTrace();

                                }
                            }
                        } //BEGIN CATCH
                        catch (MalformedURLException e) {
                            // Each failure type is logged under the same tag and then swallowed,
                            // so a failed registration never changes settings or navigation.
                            Log.e("PCloudRegister", "URL Malformed ", e);
                            e.printStackTrace();
                        } catch (ProtocolException e) {
                            Log.e("PCloudRegister", "Protocal Exception ", e);
                            e.printStackTrace();
                        } catch (SocketTimeoutException e) {
                            // SocketTimeoutException is a subclass of IOException and must be
                            // caught before it; in the other order the subclass catch would be
                            // unreachable and would not compile.
                            Log.e("PCloudRegister", "SocketTimeoutException ", e);
                            e.printStackTrace();
                        } catch (IOException e) {
                            Log.e("PCloudRegister", "IO Exception ", e);
                            e.printStackTrace();
                        } catch (ParserConfigurationException e) {
                            Log.e("PCloudRegister", "Configuration Exception ", e);
                            e.printStackTrace();
                        } catch (SAXException e) {
                            Log.e("PCloudRegister", "SAX Exception ", e);
                            e.printStackTrace();
                        } catch (NetworkOnMainThreadException e) {
                            Log.e("PCloudRegister", "NetworkOnMainThreadException ", e);
                            e.printStackTrace();
                        } catch (Exception e) {
                            // Takes any other exception from the connection, parse or loop setup,
                            // such as a RuntimeException from the DOM calls outside the per-node
                            // try.
                            Log.e("PCloudRegister", "Exception ", e);
                            e.printStackTrace();
                        }

                        // Logged whether the request succeeded or failed, because every inner
                        // failure is caught above.
                        Log.d("PCloudRegister", "Done");
                    } catch (Exception e) {
                        // Covers only the code outside the inner try, which is the log calls
                        // before and after it.
                        Log.e("PCloudRegister", "Connection Fail: ", e);
                    }
                } //END TASKS
            });

        }//END NETWORK CHECK

        // new Handler() binds to the main thread's Looper because onCreate runs there. This
        // runnable therefore executes on the main thread after SPLASH_TIME_OUT (3000 ms), whether
        // or not the registration task has finished.
        new Handler().postDelayed(new Runnable() {

			/*
             * Showing splash screen with a timer. This will be useful when you
			 * want to show case your app logo / company
			 */

            @Override
            public void run() {

                //If visitor mode found skip to main menu
                posDB.execSQL("update t_user_active set " +
                        "   aur_full_name = '', " +
                        "   aur_name = '', " +
                        "   aur_group = ''  ;");
                // Before routing, t_user_active is blanked in every row, since there is no WHERE,
                // so no earlier login carries over. Then any row in t_user sends the user to the
                // login screen; an empty t_user means no accounts exist yet, and MainActivity
                // opens directly.
                Cursor cursor_user = posDB.rawQuery("select * from t_user    ", null);
                if (cursor_user != null && cursor_user.moveToFirst()) {
                    Intent act_login = new Intent(SplashScreen_bck.this, login.class);
                    startActivity(act_login);
                    finish();
                } else {
                    Intent act_enter = new Intent(SplashScreen_bck.this, MainActivity.class);
                    startActivity(act_enter);
                    finish();
                }

                // finish only schedules the end of the activity, so this close still runs in both
                // branches.
                cursor_user.close();

            }
        }, SPLASH_TIME_OUT);
    }



    /**
     * Closes the three databases opened in onCreate, each only if it is still open.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();//Important: call the super implementation
        //Close the database
        if (posDB.isOpen()) {
            posDB.close();
        }
        if (tranDB.isOpen()) {
            tranDB.close();
        }
        if (archiveDB.isOpen()) {
            archiveDB.close();
        }
    } //END ON DESTROY

    /**
     * Returns the text of the first descendant element named sTag under eElement, or "" when that
     * element has no child nodes. For example, license containing BLOCKED gives "BLOCKED", while
     * an empty license tag gives "". If no sTag element exists, item(0) is null and the call
     * throws NullPointerException, which the per-node catch in onCreate logs.
     */
    private static String getNode(String sTag, Element eElement) {

        // Only the first match is used; later elements with the same tag are ignored.
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        if (nlList.item(0) == null)
            return "";
        Node nValue = (Node) nlList.item(0);

        // For a text node getNodeValue is its text; if the first child were an element, the result
        // would be null instead.
        return nValue.getNodeValue();
    }
    /**
     * Tells whether a column exists by preparing select * on the table and looking the name up in
     * the cursor's column list, which is known even when the table has no rows. It returns true
     * unless getColumnIndex gives -1. The table name is joined into the SQL text, so it must be a
     * literal table name, and a table that does not exist makes rawQuery throw SQLiteException.
     */
    public boolean isFieldExist(SQLiteDatabase dbName, String tableName, String fieldName) {
        boolean isExist = true;
        Cursor res = dbName.rawQuery("select * from " + tableName + "; ",null);
        int columnIndex = res.getColumnIndex(fieldName);
        // The cursor is closed before the index is tested; only the int is needed afterwards.
        res.close();
        if (columnIndex == -1) {
            isExist = false;
        }
        return isExist ;
    }
    /**
     * True when ConnectivityManager reports any active network info. It does not test whether that
     * network can reach the server, so the registration task still handles connection failures
     * itself.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo() != null;
    }
}
