/*
 * Synchronises the app's local SQLite data with a remote server through GET requests. Their query
 * strings carry the credentials and each record, and the replies are small XML documents. sync_now
 * reads the server and account from t_setting, builds every endpoint from one base address and
 * starts the inner AsyncTask pCloudSync. Its doInBackground logs in and then works in a fixed
 * order: it pushes the settings tables row by row, pulls one XML document and upserts it into
 * posDB, and pushes pending sales rows from tranDB, marking each row the server accepts. Fields
 * carry state between these steps: credentials, endpoint URLs, the run time stamp that tags
 * downloaded rows, and login_status, which a failed upload clears so that the guarded steps after
 * it are skipped.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.view.Gravity;
import android.widget.Toast;
import android.app.Activity;
import android.provider.Settings;

/**
 * Runs one cloud sync and reports the result. With require_call_back true it reports through
 * pDialog and toasts; with it false it posts a system notification instead.
 */
// Background sync with the big data server: uploads local records, downloads the XML data
// into the local database, then uploads pending sales records.
public class pkopitiambigdata_sync_v2 {

    public interface JobDone {
        void call_back_sync_jobdone(String job_status);
    }

    /**
     * Endpoint for the credential check. This field and every URL_sync_ field below stay null
     * until sync_now builds them from the chosen base address, so the task must only be started
     * through sync_now.
     */
    String URL_login_check;
    /**
     * Holds the login or upload elements of the last reply. pSync_Login and pSync_upload_data both
     * overwrite it, so after any call it reflects only the most recent request.
     */
    NodeList nodelist_upload;
    /**
     * Exists only in callback mode. onPreExecute creates it when require_call_back is true, and
     * every other use sits behind that same check because otherwise it stays null.
     */
    ProgressDialog pDialog;
    /**
     * After sync_now, cloud_password holds the 32-character MD5 hex of the stored password rather
     * than the password itself. All three values go out on every request as the u, p and d query
     * parameters.
     */
    String cloud_username = "", cloud_password = "", android_id = "";
    /**
     * Set once by the constructor and never changed afterwards. True means an Activity is
     * available for the dialog and toasts; false means results go out as a notification.
     */
    Boolean require_call_back;
    /**
     * The Activity when one was given, otherwise the plain Context. It is used to open both
     * databases, read resources, and build toasts, intents and notifications.
     */
    Context this_context;
    /**
     * Two separate database files. posDB holds t_setting and the master tables that are pushed and
     * pulled; tranDB holds the sales and closing tables read in the last phase. Both are opened
     * once in the constructor and reused by every run of this object.
     */
    SQLiteDatabase  posDB; SQLiteDatabase  tranDB;
    /**
     * The time of the current run as text, written into each sync batch column that the download
     * touches. Afterwards, rows whose batch differs from it are exactly the rows the server did
     * not send this time, which is how stale rows are found.
     */
    String this_time_stamp;
    /**
     * The same moment as yyyy-MM-dd only, built next to this_time_stamp at the start of each run.
     */
    String this_time_stamp_date;
    /**
     * Calendar fields of the run start. mon is zero-based, as Calendar returns it, hence the + 1
     * when it is formatted.
     */
    private int yr, mon, dy, hr, min, sec;
    /**
     * The running task, kept here so that doInBackground can cancel itself through this field
     * after a failed login.
     */
    pCloudSync mypCloudSync;
    /**
     * Which phases the current run performs: settings upload, settings download and sales upload.
     * sync_now writes them just before the task starts, and only doInBackground reads them.
     */
    boolean sync_mode_upload=false; boolean sync_mode_download=false; boolean sync_mode_upload_sales=false;
    /**
     * pkopitiam_server_type records which kind of base address sync_now chose;
     * set_use_big_data_server is the raw t_setting value. Both stale-row deletion in the download
     * and the whole sales phase depend on these two.
     */
    String pkopitiam_server_type=""; String set_use_big_data_server="";
    /**
     * Each URL field holds a full endpoint without a query string; each request appends its own
     * parameters.
     */
    String URL_sync_download;
    String URL_sync_product, URL_sync_invoice_header; String URL_sync_invoice_item; String URL_sync_invoice_item_addon; String URL_sync_invoice_item_instruction; String URL_sync_invoice_payment;
    String URL_sync_order_header;
    String URL_sync_closing; String URL_sync_cash_transaction; String URL_sync_void_item; String URL_sync_closing_payment_mode;
    String URL_sync_deletion;
    String URL_sync_addon, URL_sync_drink; String URL_sync_flavor; String URL_sync_instruction;
    String URL_sync_addon_matrix, URL_sync_drink_matrix, URL_sync_flavor_matrix, URL_sync_instruction_matrix;
    String URL_sync_addon_matrix_clear, URL_sync_drink_matrix_clear, URL_sync_flavor_matrix_clear, URL_sync_instruction_matrix_clear;
    String URL_sync_menu_group; String URL_sync_category;
    String URL_sync_customer; String URL_sync_gst; String URL_sync_payment; String URL_sync_voucher; String URL_sync_discount; String URL_sync_user;
    /**
     * One list per element tag of the download reply. They are filled once per download, and their
     * lengths are summed up front to size the progress bar.
     */
    NodeList nodelist_product; NodeList nodelist_addon; NodeList nodelist_drink; NodeList nodelist_flavor; NodeList nodelist_instruction;
    NodeList nodelist_addon_matrix; NodeList nodelist_drink_matrix; NodeList nodelist_flavor_matrix; NodeList nodelist_instruction_matrix;
    NodeList nodelist_menu_group; NodeList nodelist_category; NodeList nodelist_customer; NodeList nodelist_gst; NodeList nodelist_payment; NodeList nodelist_voucher; NodeList nodelist_discount; NodeList nodelist_user;
    /**
     * Rows sent so far in the current sales table. It is reset to zero before each table and shown
     * as the dialog's progress.
     */
    Integer upload_counter=0;

    /**
     * Called with an Activity (the cloud sync screen), the sync shows its progress dialog and
     * toasts there; called with none (a service), it runs without dialogs and reports by
     * notification.
     */
    public pkopitiambigdata_sync_v2(Context context, Activity activity) {
        // Any non-null Activity makes require_call_back true even when a context is also passed.
        // The Activity then serves as the context for everything, since a dialog needs an Activity
        // window to attach to.
        if (activity != null) {
            this_context = activity;
            require_call_back = true;
        } else {
            this_context = context;
            require_call_back = false;
        }
        // openOrCreateDatabase opens the named database or creates an empty one. The tables
        // queried later have to exist in it already, or the first rawQuery throws.
        posDB = this_context.openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = this_context.openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);
    }

    /**
     * Runs one sync of the chosen phases against the server and account of t_setting: the sync
     * server of the app when set_cloud_server is empty, else that big data server.
     */
    public void sync_now(boolean upload, boolean download, boolean upload_sales) {
        // The modes go into fields because the task is started without parameters, and
        // doInBackground reads them from here. They must therefore be set before execute below.
        sync_mode_upload = upload;
        sync_mode_download = download;
        sync_mode_upload_sales = upload_sales;

        // ANDROID_ID identifies this device to the server. It is the d parameter of every request
        // and, in the sales phase, the device_id value on every row.
        android_id = Settings.Secure.getString(this_context.getContentResolver(), Settings.Secure.ANDROID_ID);

        String cloud_server = "";
        // Only the first t_setting row is read. With no row at all, the fields keep their earlier
        // values and cloud_server stays empty, which selects the app's own sync server below.
        Cursor cursor = posDB.rawQuery("select * from t_setting ", null);
        if (cursor.moveToFirst()) {
            set_use_big_data_server = cursor.getString(cursor.getColumnIndex("set_use_big_data_server"));
            cloud_server = cursor.getString(cursor.getColumnIndex("set_cloud_server"));
            cloud_username = cursor.getString(cursor.getColumnIndex("set_cloud_username"));
            // The stored password is hashed here once per run, so only its MD5 hex is ever placed
            // in a URL.
            cloud_password = md5(cursor.getString(cursor.getColumnIndex("set_cloud_password")));
        }
        cursor.close();

        if (cloud_server.equals("")) {
            pkopitiam_server_type = "PSYNC";
            cloud_server = this_context.getString(R.string.system_sync_server_url);
        } else {
            pkopitiam_server_type = "PKOPITIAM_BIG_DATA";
            cloud_server = "http://" + cloud_server;
        }

        // Every endpoint is the chosen base plus a fixed script path, so switching servers only
        // needs a different base, and no endpoint can point at a different server from the others.
        URL_login_check = cloud_server + "/sync/login.php";
        URL_sync_product = cloud_server + "/sync/product.php";
        URL_sync_addon = cloud_server + "/sync/addon.php";
        URL_sync_addon_matrix = cloud_server + "/sync/addon_matrix.php";
        URL_sync_addon_matrix_clear = cloud_server + "/sync/addon_matrix_clear.php";
        URL_sync_flavor = cloud_server + "/sync/flavor.php";
        URL_sync_flavor_matrix = cloud_server + "/sync/flavor_matrix.php";
        URL_sync_flavor_matrix_clear = cloud_server + "/sync/flavor_matrix_clear.php";
        URL_sync_drink = cloud_server + "/sync/drink.php";
        URL_sync_drink_matrix = cloud_server + "/sync/drink_matrix.php";
        URL_sync_drink_matrix_clear = cloud_server + "/sync/drink_matrix_clear.php";
        URL_sync_instruction = cloud_server + "/sync/instruction.php";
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

        // A fresh task is created on each call because an AsyncTask instance can execute only
        // once. execute runs it on the default serial executor, so a sync_now issued while a run
        // is in progress is queued behind it rather than run in parallel.
        mypCloudSync = new pCloudSync();
        mypCloudSync.execute();
    }

    /**
     * From Lollipop onwards the small icon is drawn as a silhouette from its alpha channel, so the
     * white drawable is used there and the other drawable on older API levels.
     */
    private int getNotificationIcon()
    {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.pkopitiam_white : R.drawable.pkopitiam_b;
    }

    /**
     * Returns true only when the reply holds at least one login element with status SUCCESS.
     * Network errors, HTTP error statuses, parse errors and non-success statuses all end as false
     * after being logged, and nothing is thrown to the caller.
     */
    public boolean pSync_Login() {
        boolean login_check = false;
        // Credentials travel in the query string. String.valueOf turns a null value into the text
        // null before Uri.encode escapes reserved characters such as ampersand and equals, so no
        // value can split the parameter list.
        String upload_link = URL_login_check + "?u=" + Uri.encode(String.valueOf(cloud_username)) + "&p=" + Uri.encode(String.valueOf(cloud_password)) + "&d=" + Uri.encode(String.valueOf(android_id));

        try {
            URL url = new URL(upload_link);
            // the full link carries the password, so only the base address is logged
            Log.d("PSync", "Connect: " + URL_login_check);

            //receive data string
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // A GET request whose only payload is the query string; no body is ever written.
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);
            // Allows five seconds to establish the connection. No read timeout is set here, so
            // reading the reply waits as long as the server takes.
            urlConnection.setConnectTimeout(5000);
            urlConnection.connect();
            Log.d("PSync", "Connected");

            // getInputStream throws IOException when the server answers with an HTTP error status,
            // and that lands in the IOException catch below.
            InputStream inputStream = urlConnection.getInputStream();

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Entity references stay as nodes in the parsed tree instead of being replaced by
            // their content.
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();

            Document doc = db.parse(new InputSource(inputStream));
            // normalize merges adjacent text nodes, so getNode's read of the first child sees the
            // whole value and not just a fragment of it.
            doc.getDocumentElement().normalize();
            this.nodelist_upload = doc.getElementsByTagName("login");
            Log.d("PSync", "Getting Login Result");

            String cloud_msg;

            // Every login element is examined. One SUCCESS is enough, and a later failing element
            // does not undo it; a reply with no login elements leaves the result false.
            for (int temp = 0; temp < this.nodelist_upload.getLength(); temp++) {
                try {
                    Node nNode = this.nodelist_upload.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        Element eElement = (Element) nNode;

                        // getNode throws when an element lacks a status or message child. The
                        // inner catch logs the exception and moves on to the next element without
                        // changing login_check.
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
            // The catch order is required: MalformedURLException, ProtocolException and
            // ConnectException are all IOException subclasses, so each must come before the
            // IOException catch or the compiler rejects it.
            Log.d("PSync", "URL Malformed ", e);
            e.printStackTrace();

        } catch (ProtocolException e) {
            Log.d("PSync", "Protocal Exception ", e);
            e.printStackTrace();
        } catch (ConnectException e) {
            Log.d("PSync", "Connection Exception ", e);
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

        // Still false unless a SUCCESS element was read, whichever exception happened along the
        // way.
        return login_check;
    }

    /**
     * Returns the value of the first child node of the first descendant element named sTag, or
     * empty text when that element has no children; for example, a status element whose text is
     * SUCCESS gives SUCCESS. If the tag is absent, item(0) is null and the call throws
     * NullPointerException, which every caller catches. If the first child is an element rather
     * than text, getNodeValue gives null.
     */
    private static String getNode(String sTag, Element eElement) {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        if (nlList.item(0) == null) {
            return "";
        }
        Node nValue = nlList.item(0);
        return nValue.getNodeValue();
    }

    /**
     * True when the system reports any default network. It does not check whether that network is
     * connected or can reach the internet.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) this_context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex characters, or empty text if the platform has no
     * MD5. getBytes uses the default charset, so the hash of a non-ASCII password depends on that
     * charset.
     */
    public static final String md5(final String s) {
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte[] messageDigest = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // 0xFF & turns the signed byte into a value from 0 to 255 first. Without it, a
                // byte of -1 would print as ffffffff instead of ff.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2) h = "0" + h;
                // toHexString drops leading zeros, so the padding loop above turns a byte of 10
                // from a into 0a. Every byte then adds exactly two characters, and sixteen bytes
                // give 32.
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Sends one record as GET query parameters after the credentials, and returns true only when
     * the reply holds an upload element with status SUCCESS. Any network, HTTP or parse failure
     * returns false, and the callers treat false as a stop for the current table.
     */
    public boolean pSync_upload_data(String data_url, Map<String,String> data_hashmap){

        boolean upload_status = false;

        // Credentials come first. The record's entries follow in HashMap iteration order, which is
        // unspecified, so parameter order can differ from one row to the next.
        String upload_link = data_url + "?u=" + Uri.encode(String.valueOf((cloud_username)))
                + "&p=" + Uri.encode(String.valueOf((cloud_password)))
                + "&d=" + Uri.encode(String.valueOf((android_id)));

        // Keys and values are escaped one by one. A NULL column value becomes the text null
        // through String.valueOf, so NULL database fields reach the server as that text.
        for (Map.Entry<String, String> entry : data_hashmap.entrySet()) {
            upload_link += "&" + Uri.encode(String.valueOf((entry.getKey()))) + "=" + Uri.encode(String.valueOf((entry.getValue())));
        }

        InputStream inputStream;
        DocumentBuilderFactory dbf;
        DocumentBuilder db;
        Document doc;
        HttpURLConnection urlConnection = null;

        try {
            // The whole record is encoded in the URL. Only data_url is logged, which keeps
            // credentials and row data out of the log.
            URL url = new URL(upload_link);
            Log.d("PSync", "Connect: " + data_url);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput(true);
            // No connect or read timeout is set on this connection, so a slow server holds the
            // whole sync at this row.
            urlConnection.connect();
            Log.d("PSync", "Connected");
            // An HTTP error status makes getInputStream throw IOException, so that row counts as
            // failed.
            inputStream = urlConnection.getInputStream();

            // Logs the identity of the stream object, not the content of the reply.
            Log.d("ParseXML", String.valueOf(inputStream));

            dbf = DocumentBuilderFactory.newInstance();
            dbf.setExpandEntityReferences(false);
            db = dbf.newDocumentBuilder();
            doc = db.parse(new InputSource(inputStream));
            doc.getDocumentElement().normalize();
            nodelist_upload = doc.getElementsByTagName("upload");
            Element eElement;
            Log.d("PSync", "Getting Upload Result");
            // Same rule as the login check. Any element with status SUCCESS makes the upload
            // count, and a malformed element is skipped by the inner catch.
            for (int temp = 0; temp < nodelist_upload.getLength(); temp++) {
                try {
                    Node nNode = nodelist_upload.item(temp);
                    if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                        eElement = (Element) nNode;
                        String cloud_msg;
                        if (getNode("status", eElement).equals("SUCCESS")) {
                            upload_status = true;
                            cloud_msg = getNode("message", eElement);
                        } else {
                            cloud_msg = getNode("message", eElement);
                        }
                        Log.d("PSync", "Success Upload: " + cloud_msg);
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
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }


        // Still false unless a SUCCESS element was read.
        return upload_status;
    }


    /**
     * The worker for one run. onPreExecute, onProgressUpdate and the result methods run on the UI
     * thread, and doInBackground runs on a background thread; they share state through the outer
     * fields and the flags declared here.
     */
    private class pCloudSync extends AsyncTask<String, Integer, Void> {
        /**
         * login_status starts as the login result and is cleared by any failed settings upload or
         * sales upload, so it doubles as the flag that lets the guarded later steps run.
         * sync_complete becomes true only when doInBackground reaches its end without an
         * exception.
         */
        boolean login_status, sync_complete;
        /**
         * Failure text for the user. Settings-upload failures replace it, while sales failures
         * each append a line starting with a newline. It stays empty when nothing failed, and
         * onPostExecute reads that as success.
         */
        String upload_status_message = "";

        /**
         * Runs on the UI thread before the background work, which is why the dialog is built and
         * shown here. It cannot be cancelled, so the user cannot dismiss it while the sync runs.
         */
        protected void onPreExecute() {

            super.onPreExecute();
            Log.d("PSync", "PreExecute Start");
            if (require_call_back) {
                pDialog = new ProgressDialog(this_context);
                pDialog.setTitle("Cloud Sync");
                pDialog.setMessage("Loading...");
                pDialog.setIndeterminate(false);
                pDialog.setCancelable(false);
                pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pDialog.setProgress(0);
                // The maximum stays 0 until the login step sets the first real range.
                pDialog.setMax(0);
                pDialog.show();
            }
            Log.d("PSync", "PreExecute Completed");

            // Both flags start false for each run; sync_complete only becomes true at the very end
            // of doInBackground.
            login_status = false;
            sync_complete = false;
        }

        @Override
        protected Void doInBackground(String... Url) {
            try {
                // The time is read once per run, so every row stamped during this run carries
                // exactly the same value, and the stale-row deletes later compare against that
                // value.
                Calendar c = Calendar.getInstance(); yr = c.get(Calendar.YEAR); mon = c.get(Calendar.MONTH); dy = c.get(Calendar.DAY_OF_MONTH); hr = c.get(Calendar.HOUR_OF_DAY); min = c.get(Calendar.MINUTE); sec = c.get(Calendar.SECOND);
                // Builds yyyy-MM-dd HH:mm:ss plus a trailing space. Calendar months run from 0 to
                // 11, so a MONTH of 0 prints as 01, and %02d pads, so 7 seconds prints 07. The + 0
                // terms leave hours and minutes unchanged. The trailing space becomes part of
                // every stored batch value and of every comparison, so the two still match.
                this_time_stamp =  String.valueOf(yr) + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy) + " "; this_time_stamp = this_time_stamp + String.format("%02d", (hr + 0)) + ":" + String.format("%02d", (min + 0)) + ":" + String.format("%02d", sec) + " ";
                this_time_stamp_date =  String.valueOf(yr) + "-" + String.format("%02d", mon + 1) + "-" + String.format("%02d", dy);
                Log.d("PSync", "S1: Login");
                // The dialog gets 18 steps here, and publishProgress(0) switches its text to the
                // login message.
                if (require_call_back) {publishProgress(0); pDialog.setMax(18); pDialog.setProgress(0);}
                // Blocks on the network. A false result covers wrong credentials and an
                // unreachable server alike.
                login_status = pSync_Login();
                if (require_call_back) { pDialog.setProgress(1); }
                // On failure the task cancels itself, so the framework calls onCancelled instead
                // of onPostExecute. The code below still runs to the end, but every later phase
                // tests login_status and is skipped.
                if (login_status == false) { Log.d("PSync", "Login Fail: Kick Out"); mypCloudSync.cancel(true); if (require_call_back) { pDialog.dismiss(); } upload_status_message= "Fail connect/login to PKopitiam Big Data Server"; }

                // Settings upload. Tables go out in a fixed order, one request per row. Each table
                // is guarded by login_status, so the first failed row stops its own table and
                // every table after it in this phase.
                if (login_status == true && sync_mode_upload == true) {
                    Log.d("PSync", "S2: Start Uploading");

                    // The dialog range is reset for this phase, and its text switches to the
                    // settings-upload message.
                    if (require_call_back) {pDialog.setMax(14); pDialog.setProgress(0); publishProgress(1);}

                    //- Product Library
                    if (login_status == true) {
                        if (require_call_back) { pDialog.setProgress(1); }
                        // Every product row is sent, changed or not, so a table of 200 products
                        // costs 200 requests.
                        Cursor c_device_product = posDB.rawQuery("SELECT * FROM t_product;", null);
                        // The count check skips empty tables. The do-while below needs at least
                        // one row, which moveToFirst positions on.
                        if (c_device_product != null && c_device_product.getCount()>0) {
                            c_device_product.moveToFirst();
                            if (c_device_product != null) {
                                do {
                                    Map<String, String> data_hashmap;
                                    data_hashmap = new HashMap<String, String>();
                                    // Query keys are the column names without the pdt_ prefix;
                                    // created_date and modified_date go out under their own names.
                                    data_hashmap.put("code", c_device_product.getString(c_device_product.getColumnIndex("pdt_code")));
                                    data_hashmap.put("name", c_device_product.getString(c_device_product.getColumnIndex("pdt_name")));
                                    data_hashmap.put("barcode", c_device_product.getString(c_device_product.getColumnIndex("pdt_barcode")));
                                    data_hashmap.put("menu_group_code", c_device_product.getString(c_device_product.getColumnIndex("pdt_menu_group_code")));
                                    data_hashmap.put("category_code", c_device_product.getString(c_device_product.getColumnIndex("pdt_category_code")));
                                    data_hashmap.put("uom", c_device_product.getString(c_device_product.getColumnIndex("pdt_uom")));
                                    data_hashmap.put("price", c_device_product.getString(c_device_product.getColumnIndex("pdt_price")));
                                    data_hashmap.put("price_2", c_device_product.getString(c_device_product.getColumnIndex("pdt_price_2")));
                                    data_hashmap.put("price_3", c_device_product.getString(c_device_product.getColumnIndex("pdt_price_3")));
                                    data_hashmap.put("price_4", c_device_product.getString(c_device_product.getColumnIndex("pdt_price_4")));
                                    data_hashmap.put("price_5", c_device_product.getString(c_device_product.getColumnIndex("pdt_price_5")));
                                    data_hashmap.put("cost", c_device_product.getString(c_device_product.getColumnIndex("pdt_cost")));
                                    data_hashmap.put("gst_code", c_device_product.getString(c_device_product.getColumnIndex("pdt_gst_code")));
                                    data_hashmap.put("gst_mode", c_device_product.getString(c_device_product.getColumnIndex("pdt_gst_mode")));
                                    data_hashmap.put("inventory_tracking", c_device_product.getString(c_device_product.getColumnIndex("pdt_inventory_tracking")));
                                    data_hashmap.put("balance", c_device_product.getString(c_device_product.getColumnIndex("pdt_balance")));
                                    data_hashmap.put("supplier", c_device_product.getString(c_device_product.getColumnIndex("pdt_supplier")));
                                    data_hashmap.put("category_1", c_device_product.getString(c_device_product.getColumnIndex("pdt_category_1")));
                                    data_hashmap.put("category_2", c_device_product.getString(c_device_product.getColumnIndex("pdt_category_2")));
                                    data_hashmap.put("category_3", c_device_product.getString(c_device_product.getColumnIndex("pdt_category_3")));
                                    data_hashmap.put("status", c_device_product.getString(c_device_product.getColumnIndex("pdt_status")));
                                    data_hashmap.put("button_color", c_device_product.getString(c_device_product.getColumnIndex("pdt_button_color")));
                                    data_hashmap.put("created_date", c_device_product.getString(c_device_product.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date", c_device_product.getString(c_device_product.getColumnIndex("modified_date")));
                                    // On failure the message names the table, login_status is
                                    // cleared and break leaves the row loop. No further product
                                    // and no later table in this phase is then sent.
                                    boolean upload_status = pSync_upload_data(URL_sync_product, data_hashmap); if (upload_status == false) { upload_status_message= "Fail at Product Upload"; login_status = false; break;}
                                } while (c_device_product.moveToNext());
                            }
                        }
                        // Closed whether or not the table had rows.
                        c_device_product.close();
                    }


                    //- Addon Library
                    if (login_status == true) {
                        if (require_call_back) { pDialog.setProgress(2); }
                        // Addons follow the same pattern with add_ columns. They carry prices,
                        // cost, tax code, balance and status, but no barcode, category or
                        // supplier.
                        Cursor c_device_addon = posDB.rawQuery("SELECT * FROM t_addon;", null);
                        if (c_device_addon != null && c_device_addon.getCount()>0) {
                            c_device_addon.moveToFirst();
                            if (c_device_addon != null) {
                                do {
                                    Map<String, String> data_hashmap;
                                    data_hashmap = new HashMap<String, String>();
                                    data_hashmap.put("code", c_device_addon.getString(c_device_addon.getColumnIndex("add_code")));
                                    data_hashmap.put("name", c_device_addon.getString(c_device_addon.getColumnIndex("add_name")));
                                    data_hashmap.put("uom", c_device_addon.getString(c_device_addon.getColumnIndex("add_uom")));
                                    data_hashmap.put("price", c_device_addon.getString(c_device_addon.getColumnIndex("add_price")));
                                    data_hashmap.put("price_2", c_device_addon.getString(c_device_addon.getColumnIndex("add_price_2")));
                                    data_hashmap.put("price_3", c_device_addon.getString(c_device_addon.getColumnIndex("add_price_3")));
                                    data_hashmap.put("price_4", c_device_addon.getString(c_device_addon.getColumnIndex("add_price_4")));
                                    data_hashmap.put("price_5", c_device_addon.getString(c_device_addon.getColumnIndex("add_price_5")));
                                    data_hashmap.put("cost", c_device_addon.getString(c_device_addon.getColumnIndex("add_cost")));
                                    data_hashmap.put("gst_code", c_device_addon.getString(c_device_addon.getColumnIndex("add_gst_code")));
                                    data_hashmap.put("balance", c_device_addon.getString(c_device_addon.getColumnIndex("add_balance")));
                                    data_hashmap.put("status", c_device_addon.getString(c_device_addon.getColumnIndex("add_status")));
                                    data_hashmap.put("created_date", c_device_addon.getString(c_device_addon.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date", c_device_addon.getString(c_device_addon.getColumnIndex("modified_date")));
                                    // A failed addon row stops the rest of the phase in the same
                                    // way as a failed product row.
                                    boolean upload_status = pSync_upload_data(URL_sync_addon, data_hashmap); if (upload_status == false) { upload_status_message= "Fail at Addon Upload"; login_status = false; break;}
                                } while (c_device_addon.moveToNext());
                            }
                        }
                        c_device_addon.close();
                    }

                    //--- Product Library
                    String lib_pdt_code; String lib_pdt_id;
                    // Maps local id to code and is built from t_product whatever login_status is.
                    // The assignment tables store local ids, and this map turns them into the
                    // product codes the server receives. Ids are read as text, so the keys are the
                    // ids' string forms.
                    Map<String, String> product_map2 = new HashMap<String, String>();
                    Cursor c_pdt_lib2 = posDB.rawQuery("SELECT pdt_id,pdt_code  FROM t_product;", null);
                    if (c_pdt_lib2 != null && c_pdt_lib2.getCount()>0) {
                        c_pdt_lib2.moveToFirst();
                        if (c_pdt_lib2 != null) {
                            do {
                                lib_pdt_code = c_pdt_lib2.getString(c_pdt_lib2.getColumnIndex("pdt_code"));
                                lib_pdt_id = c_pdt_lib2.getString(c_pdt_lib2.getColumnIndex("pdt_id"));
                                // A later row with the same id would overwrite the earlier entry.
                                product_map2.put(lib_pdt_id, lib_pdt_code);
                            } while (c_pdt_lib2.moveToNext());
                        }
                    }
                    c_pdt_lib2.close();

                    //--- Addon Library
                    String lib_add_code; String lib_add_id;
                    // The same id-to-code map for addons, read from t_addon.
                    Map<String, String> addon_map2 = new HashMap<String, String>();
                    Cursor c_add_lib2 = posDB.rawQuery("SELECT add_id,add_code  FROM t_addon;", null);
                    if (c_add_lib2 != null && c_add_lib2.getCount()>0) {
                        c_add_lib2.moveToFirst();
                        if (c_add_lib2 != null) {
                            do {
                                lib_add_code = c_add_lib2.getString(c_add_lib2.getColumnIndex("add_code"));
                                lib_add_id = c_add_lib2.getString(c_add_lib2.getColumnIndex("add_id"));
                                addon_map2.put(lib_add_id, lib_add_code);
                            } while (c_add_lib2.moveToNext());
                        }
                    }
                    c_add_lib2.close();

                    if (login_status == true) {
                        // Before any addon assignment is sent, one request with action=clear goes
                        // to the matching clear endpoint. If it fails, login_status is cleared,
                        // and neither the assignments nor any later table in this phase are sent.
                        Map<String, String> data_hashmap; data_hashmap = new HashMap<String, String>(); data_hashmap.put("action", "clear");
                        boolean upload_status = pSync_upload_data(URL_sync_addon_matrix_clear,data_hashmap); if (upload_status == false) { login_status = false; }
                    }
                    if (login_status == true) {
                        // Dialog step 3 of the phase.
                        if (require_call_back) { pDialog.setProgress(3); }
                        // Every local assignment row is sent after the clear request, whether or
                        // not it changed.
                        Cursor c_device_addon_matrix = posDB.rawQuery("SELECT * FROM t_addon_assignment;", null);
                        if (c_device_addon_matrix != null && c_device_addon_matrix.getCount()>0) {
                            c_device_addon_matrix.moveToFirst();
                            if (c_device_addon_matrix != null) {
                                do {
                                    Map<String, String> data_hashmap;
                                    data_hashmap = new HashMap<String, String>();
                                    // Ids become codes through the maps. For example, asg_addon_id
                                    // 4 and asg_product_id 9 go out as the add_code of addon 4 and
                                    // the pdt_code of product 9. An id not found in a map gives
                                    // null, which is sent as the text null.
                                    data_hashmap.put("addon_code", addon_map2.get(c_device_addon_matrix.getString(c_device_addon_matrix.getColumnIndex("asg_addon_id"))));
                                    data_hashmap.put("product_code", product_map2.get(c_device_addon_matrix.getString(c_device_addon_matrix.getColumnIndex("asg_product_id"))));
                                    data_hashmap.put("created_date", c_device_addon_matrix.getString(c_device_addon_matrix.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date", c_device_addon_matrix.getString(c_device_addon_matrix.getColumnIndex("modified_date")));
                                    boolean upload_status = pSync_upload_data(URL_sync_addon_matrix, data_hashmap); if (upload_status == false) { upload_status_message= "Fail at Addon Assignment Upload"; login_status = false; break;}
                                } while (c_device_addon_matrix.moveToNext());
                            }
                        }
                        c_device_addon_matrix.close();
                    }

                    //- Flavor Library
                    if (login_status == true) {
                        // Flavors, drinks and their assignments set no dialog step, so the bar
                        // stays at 3 from the addon assignments until instructions set it to 8.
                        Cursor c_device_flavor = posDB.rawQuery("SELECT * FROM t_flavor;", null);
                        if (c_device_flavor != null && c_device_flavor.getCount()>0) {
                            c_device_flavor.moveToFirst();
                            if (c_device_flavor != null) {
                                do {
                                    Map<String, String> data_hashmap;
                                    data_hashmap = new HashMap<String, String>();
                                    // fav_ columns map to the same key names as addons: code,
                                    // name, uom, five prices, cost, gst_code, balance, status and
                                    // both dates.
                                    data_hashmap.put("code", c_device_flavor.getString(c_device_flavor.getColumnIndex("fav_code")));
                                    data_hashmap.put("name", c_device_flavor.getString(c_device_flavor.getColumnIndex("fav_name")));
                                    data_hashmap.put("uom", c_device_flavor.getString(c_device_flavor.getColumnIndex("fav_uom")));
                                    data_hashmap.put("price", c_device_flavor.getString(c_device_flavor.getColumnIndex("fav_price")));
                                    data_hashmap.put("price_2", c_device_flavor.getString(c_device_flavor.getColumnIndex("fav_price_2")));
                                    data_hashmap.put("price_3", c_device_flavor.getString(c_device_flavor.getColumnIndex("fav_price_3")));
                                    data_hashmap.put("price_4", c_device_flavor.getString(c_device_flavor.getColumnIndex("fav_price_4")));
                                    data_hashmap.put("price_5", c_device_flavor.getString(c_device_flavor.getColumnIndex("fav_price_5")));
                                    data_hashmap.put("cost", c_device_flavor.getString(c_device_flavor.getColumnIndex("fav_cost")));
                                    data_hashmap.put("gst_code", c_device_flavor.getString(c_device_flavor.getColumnIndex("fav_gst_code")));
                                    data_hashmap.put("balance", c_device_flavor.getString(c_device_flavor.getColumnIndex("fav_balance")));
                                    data_hashmap.put("status", c_device_flavor.getString(c_device_flavor.getColumnIndex("fav_status")));
                                    data_hashmap.put("created_date", c_device_flavor.getString(c_device_flavor.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date", c_device_flavor.getString(c_device_flavor.getColumnIndex("modified_date")));
                                    // A failed flavor row stops this phase in the same way as the
                                    // tables before it.
                                    boolean upload_status = pSync_upload_data(URL_sync_flavor, data_hashmap); if (upload_status == false) { upload_status_message= "Fail at Flavor Upload"; login_status = false; break;}
                                } while (c_device_flavor.moveToNext());
                            }
                        }
                        c_device_flavor.close();
                    }

                    //--- Flavor Library
                    String lib_fav_code; String lib_fav_id;
                    // Id-to-code map for flavors, needed for the flavor assignment rows below.
                    Map<String, String> flavor_map2 = new HashMap<String, String>();
                    Cursor c_fav_lib2 = posDB.rawQuery("SELECT fav_id,fav_code  FROM t_flavor;", null);
                    if (c_fav_lib2 != null && c_fav_lib2.getCount()>0) {
                        c_fav_lib2.moveToFirst();
                        if (c_fav_lib2 != null) {
                            do {
                                lib_fav_code = c_fav_lib2.getString(c_fav_lib2.getColumnIndex("fav_code"));
                                lib_fav_id = c_fav_lib2.getString(c_fav_lib2.getColumnIndex("fav_id"));
                                flavor_map2.put(lib_fav_id, lib_fav_code);
                            } while (c_fav_lib2.moveToNext());
                        }
                    }
                    c_fav_lib2.close();


                    if (login_status == true) {
                        // A clear request for flavor assignments goes out before their rows, under
                        // the same stop rule as the addon clear.
                        Map<String, String> data_hashmap; data_hashmap = new HashMap<String, String>(); data_hashmap.put("action", "clear");
                        boolean upload_status = pSync_upload_data(URL_sync_flavor_matrix_clear,data_hashmap); if (upload_status == false) { login_status = false; }
                    }
                    if (login_status == true) {
                        Cursor c_device_flavor_matrix = posDB.rawQuery("SELECT * FROM t_flavor_assignment;", null);
                        if (c_device_flavor_matrix != null && c_device_flavor_matrix.getCount()>0) {
                            c_device_flavor_matrix.moveToFirst();
                            if (c_device_flavor_matrix != null) {
                                do {
                                    Map<String, String> data_hashmap;
                                    data_hashmap = new HashMap<String, String>();
                                    // asgf_flavor_id and asgf_product_id are translated to codes;
                                    // an unknown id is sent as the text null.
                                    data_hashmap.put("flavor_code", flavor_map2.get(c_device_flavor_matrix.getString(c_device_flavor_matrix.getColumnIndex("asgf_flavor_id"))));
                                    data_hashmap.put("product_code", product_map2.get(c_device_flavor_matrix.getString(c_device_flavor_matrix.getColumnIndex("asgf_product_id"))));
                                    data_hashmap.put("created_date", c_device_flavor_matrix.getString(c_device_flavor_matrix.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date", c_device_flavor_matrix.getString(c_device_flavor_matrix.getColumnIndex("modified_date")));
                                    boolean upload_status = pSync_upload_data(URL_sync_flavor_matrix, data_hashmap); if (upload_status == false) { upload_status_message= "Fail at Flavor Assignment Upload"; login_status = false; break;}
                                } while (c_device_flavor_matrix.moveToNext());
                            }
                        }
                        c_device_flavor_matrix.close();
                    }


                    //- Drink Library
                    if (login_status == true) {
                        // Drinks use the drk_ columns with the same key names as flavors.
                        Cursor c_device_drink = posDB.rawQuery("SELECT * FROM t_drink;", null);
                        if (c_device_drink != null && c_device_drink.getCount()>0) {
                            c_device_drink.moveToFirst();
                            if (c_device_drink != null) {
                                do {
                                    Map<String, String> data_hashmap;
                                    data_hashmap = new HashMap<String, String>();
                                    data_hashmap.put("code", c_device_drink.getString(c_device_drink.getColumnIndex("drk_code")));
                                    data_hashmap.put("name", c_device_drink.getString(c_device_drink.getColumnIndex("drk_name")));
                                    data_hashmap.put("uom", c_device_drink.getString(c_device_drink.getColumnIndex("drk_uom")));
                                    data_hashmap.put("price", c_device_drink.getString(c_device_drink.getColumnIndex("drk_price")));
                                    data_hashmap.put("price_2", c_device_drink.getString(c_device_drink.getColumnIndex("drk_price_2")));
                                    data_hashmap.put("price_3", c_device_drink.getString(c_device_drink.getColumnIndex("drk_price_3")));
                                    data_hashmap.put("price_4", c_device_drink.getString(c_device_drink.getColumnIndex("drk_price_4")));
                                    data_hashmap.put("price_5", c_device_drink.getString(c_device_drink.getColumnIndex("drk_price_5")));
                                    data_hashmap.put("cost", c_device_drink.getString(c_device_drink.getColumnIndex("drk_cost")));
                                    data_hashmap.put("gst_code", c_device_drink.getString(c_device_drink.getColumnIndex("drk_gst_code")));
                                    data_hashmap.put("balance", c_device_drink.getString(c_device_drink.getColumnIndex("drk_balance")));
                                    data_hashmap.put("status", c_device_drink.getString(c_device_drink.getColumnIndex("drk_status")));
                                    data_hashmap.put("created_date", c_device_drink.getString(c_device_drink.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date", c_device_drink.getString(c_device_drink.getColumnIndex("modified_date")));
                                    boolean upload_status = pSync_upload_data(URL_sync_drink, data_hashmap); if (upload_status == false) { upload_status_message= "Fail at Drink Upload"; login_status = false; break;}
                                } while (c_device_drink.moveToNext());
                            }
                        }
                        c_device_drink.close();
                    }

                    //--- Drink Library
                    String lib_drk_code; String lib_drk_id;
                    // Id-to-code map for drinks, needed for the drink assignment rows.
                    Map<String, String> drink_map2 = new HashMap<String, String>();
                    Cursor c_drk_lib2 = posDB.rawQuery("SELECT drk_id,drk_code  FROM t_drink;", null);
                    if (c_drk_lib2 != null && c_drk_lib2.getCount()>0) {
                        c_drk_lib2.moveToFirst();
                        if (c_drk_lib2 != null) {
                            do {
                                lib_drk_code = c_drk_lib2.getString(c_drk_lib2.getColumnIndex("drk_code"));
                                lib_drk_id = c_drk_lib2.getString(c_drk_lib2.getColumnIndex("drk_id"));
                                drink_map2.put(lib_drk_id, lib_drk_code);
                            } while (c_drk_lib2.moveToNext());
                        }
                    }
                    c_drk_lib2.close();


                    if (login_status == true) {
                        Map<String, String> data_hashmap; data_hashmap = new HashMap<String, String>(); data_hashmap.put("action", "clear");
                        // Clear request for drink assignments before their rows are sent.
                        boolean upload_status = pSync_upload_data(URL_sync_drink_matrix_clear,data_hashmap); if (upload_status == false) { login_status = false; }
                    }
                    if (login_status == true) {
                        Cursor c_device_drink_matrix = posDB.rawQuery("SELECT * FROM t_drink_assignment;", null);
                        if (c_device_drink_matrix != null && c_device_drink_matrix.getCount()>0) {
                            c_device_drink_matrix.moveToFirst();
                            if (c_device_drink_matrix != null) {
                                do {
                                    Map<String, String> data_hashmap;
                                    data_hashmap = new HashMap<String, String>();
                                    // asgd_drink_id and asgd_product_id become drink_code and
                                    // product_code through the maps.
                                    data_hashmap.put("drink_code", drink_map2.get(c_device_drink_matrix.getString(c_device_drink_matrix.getColumnIndex("asgd_drink_id"))));
                                    data_hashmap.put("product_code", product_map2.get(c_device_drink_matrix.getString(c_device_drink_matrix.getColumnIndex("asgd_product_id"))));
                                    data_hashmap.put("created_date", c_device_drink_matrix.getString(c_device_drink_matrix.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date", c_device_drink_matrix.getString(c_device_drink_matrix.getColumnIndex("modified_date")));
                                    boolean upload_status = pSync_upload_data(URL_sync_drink_matrix, data_hashmap); if (upload_status == false) { upload_status_message= "Fail at Drink Assignment Upload"; login_status = false; break;}
                                } while (c_device_drink_matrix.moveToNext());
                            }
                        }
                        c_device_drink_matrix.close();
                    }

                    //- Instruction Library
                    if (login_status == true) {
                        // Dialog step 8 for instructions.
                        if (require_call_back) { pDialog.setProgress(8); }
                        // Instructions use the ins_ columns with the same key names as the other
                        // option tables.
                        Cursor c_device_instruction = posDB.rawQuery("SELECT * FROM t_instruction;", null);
                        if (c_device_instruction != null && c_device_instruction.getCount()>0) {
                            c_device_instruction.moveToFirst();
                            if (c_device_instruction != null) {
                                do {
                                    Map<String, String> data_hashmap;
                                    data_hashmap = new HashMap<String, String>();
                                    data_hashmap.put("code", c_device_instruction.getString(c_device_instruction.getColumnIndex("ins_code")));
                                    data_hashmap.put("name", c_device_instruction.getString(c_device_instruction.getColumnIndex("ins_name")));
                                    data_hashmap.put("uom", c_device_instruction.getString(c_device_instruction.getColumnIndex("ins_uom")));
                                    data_hashmap.put("price", c_device_instruction.getString(c_device_instruction.getColumnIndex("ins_price")));
                                    data_hashmap.put("price_2", c_device_instruction.getString(c_device_instruction.getColumnIndex("ins_price_2")));
                                    data_hashmap.put("price_3", c_device_instruction.getString(c_device_instruction.getColumnIndex("ins_price_3")));
                                    data_hashmap.put("price_4", c_device_instruction.getString(c_device_instruction.getColumnIndex("ins_price_4")));
                                    data_hashmap.put("price_5", c_device_instruction.getString(c_device_instruction.getColumnIndex("ins_price_5")));
                                    data_hashmap.put("cost", c_device_instruction.getString(c_device_instruction.getColumnIndex("ins_cost")));
                                    data_hashmap.put("gst_code", c_device_instruction.getString(c_device_instruction.getColumnIndex("ins_gst_code")));
                                    data_hashmap.put("balance", c_device_instruction.getString(c_device_instruction.getColumnIndex("ins_balance")));
                                    data_hashmap.put("status", c_device_instruction.getString(c_device_instruction.getColumnIndex("ins_status")));
                                    data_hashmap.put("created_date", c_device_instruction.getString(c_device_instruction.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date", c_device_instruction.getString(c_device_instruction.getColumnIndex("modified_date")));
                                    boolean upload_status = pSync_upload_data(URL_sync_instruction, data_hashmap); if (upload_status == false) { upload_status_message= "Fail at Instruction  Upload"; login_status = false; break;}
                                } while (c_device_instruction.moveToNext());
                            }
                        }
                        c_device_instruction.close();
                    }

                    //--- Instruction Library
                    String lib_ins_code; String lib_ins_id;
                    // Id-to-code map for instructions, needed for the instruction assignment rows.
                    Map<String, String> instruction_map2 = new HashMap<String, String>();
                    Cursor c_ins_lib2 = posDB.rawQuery("SELECT ins_id,ins_code  FROM t_instruction;", null);
                    if (c_ins_lib2 != null && c_ins_lib2.getCount()>0) {
                        c_ins_lib2.moveToFirst();
                        if (c_ins_lib2 != null) {
                            do {
                                lib_ins_code = c_ins_lib2.getString(c_ins_lib2.getColumnIndex("ins_code"));
                                lib_ins_id = c_ins_lib2.getString(c_ins_lib2.getColumnIndex("ins_id"));
                                instruction_map2.put(lib_ins_id, lib_ins_code);
                            } while (c_ins_lib2.moveToNext());
                        }
                    }
                    c_ins_lib2.close();

                    if (login_status == true) {
                        Map<String, String> data_hashmap; data_hashmap = new HashMap<String, String>(); data_hashmap.put("action", "clear");
                        // Clear request for instruction assignments before their rows are sent.
                        boolean upload_status = pSync_upload_data(URL_sync_instruction_matrix_clear,data_hashmap); if (upload_status == false) { login_status = false; }
                    }
                    if (login_status == true) {
                        // Dialog step 9.
                        if (require_call_back) { pDialog.setProgress(9); }
                        Cursor c_device_instruction_matrix = posDB.rawQuery("SELECT * FROM t_instruction_assignment;", null);
                        if (c_device_instruction_matrix != null && c_device_instruction_matrix.getCount()>0) {
                            c_device_instruction_matrix.moveToFirst();
                            if (c_device_instruction_matrix != null) {
                                do {
                                    Map<String, String> data_hashmap;
                                    data_hashmap = new HashMap<String, String>();
                                    // asgi_instruction_id and asgi_product_id become
                                    // instruction_code and product_code.
                                    data_hashmap.put("instruction_code", instruction_map2.get(c_device_instruction_matrix.getString(c_device_instruction_matrix.getColumnIndex("asgi_instruction_id"))));
                                    data_hashmap.put("product_code", product_map2.get(c_device_instruction_matrix.getString(c_device_instruction_matrix.getColumnIndex("asgi_product_id"))));
                                    data_hashmap.put("created_date", c_device_instruction_matrix.getString(c_device_instruction_matrix.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date", c_device_instruction_matrix.getString(c_device_instruction_matrix.getColumnIndex("modified_date")));
                                    boolean upload_status = pSync_upload_data(URL_sync_instruction_matrix, data_hashmap); if (upload_status == false) { upload_status_message= "Fail at Instruction Assignment Upload"; login_status = false; break;}
                                } while (c_device_instruction_matrix.moveToNext());
                            }
                        }
                        c_device_instruction_matrix.close();
                    }

                    // Menu groups, dialog step 10: only code, name and status, plus the two dates.
                    if (login_status == true) { if (require_call_back) { pDialog.setProgress(10); }
                        Cursor c_device_menu_group = posDB.rawQuery("SELECT * FROM t_menu_group;", null);
                        if (c_device_menu_group != null && c_device_menu_group.getCount()>0) {
                            c_device_menu_group.moveToFirst();
                            if (c_device_menu_group != null) {
                                do {
                                    Map<String, String> data_hashmap;
                                    data_hashmap = new HashMap<String, String>();
                                    data_hashmap.put("code", c_device_menu_group.getString(c_device_menu_group.getColumnIndex("mng_code")));
                                    data_hashmap.put("name", c_device_menu_group.getString(c_device_menu_group.getColumnIndex("mng_name")));
                                    data_hashmap.put("status", c_device_menu_group.getString(c_device_menu_group.getColumnIndex("mng_status")));
                                    data_hashmap.put("created_date", c_device_menu_group.getString(c_device_menu_group.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date", c_device_menu_group.getString(c_device_menu_group.getColumnIndex("modified_date")));
                                    boolean upload_status = pSync_upload_data(URL_sync_menu_group,data_hashmap); if (upload_status == false) { upload_status_message= "Fail at Menu Group Upload"; login_status = false; break;}
                                } while (c_device_menu_group.moveToNext());
                            }
                        }
                        c_device_menu_group.close();
                    }

                    // Categories, dialog step 11. A category points to its menu group by code
                    // through cat_menu_group_code, so no id translation is needed; sorting and
                    // item_sorting go out as stored.
                    if (login_status == true) { if (require_call_back) { pDialog.setProgress(11); }
                        Cursor c_device_category = posDB.rawQuery("SELECT * FROM t_category;", null);
                        if (c_device_category != null && c_device_category.getCount()>0) {
                            c_device_category.moveToFirst();
                            if (c_device_category != null) {
                                do {
                                    Map<String, String> data_hashmap;
                                    data_hashmap = new HashMap<String, String>();
                                    data_hashmap.put("code", c_device_category.getString(c_device_category.getColumnIndex("cat_code")));
                                    data_hashmap.put("name", c_device_category.getString(c_device_category.getColumnIndex("cat_name")));
                                    data_hashmap.put("menu_group_code", c_device_category.getString(c_device_category.getColumnIndex("cat_menu_group_code")));
                                    data_hashmap.put("sorting", c_device_category.getString(c_device_category.getColumnIndex("cat_sorting")));
                                    data_hashmap.put("item_sorting", c_device_category.getString(c_device_category.getColumnIndex("cat_item_sorting")));
                                    data_hashmap.put("status", c_device_category.getString(c_device_category.getColumnIndex("cat_status")));
                                    data_hashmap.put("button_color", c_device_category.getString(c_device_category.getColumnIndex("cat_button_color")));
                                    data_hashmap.put("created_date", c_device_category.getString(c_device_category.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date", c_device_category.getString(c_device_category.getColumnIndex("modified_date")));
                                    boolean upload_status = pSync_upload_data(URL_sync_category,data_hashmap); if (upload_status == false) { upload_status_message= "Fail at Category Upload"; login_status = false; break;}
                                } while (c_device_category.moveToNext());
                            }
                        }
                        c_device_category.close();
                    }

                    // Customers, dialog step 12, including tax number, discount percentage and
                    // both addresses.
                    if (login_status == true) { if (require_call_back) { pDialog.setProgress(12); }
                        Cursor c_device_customer = posDB.rawQuery("SELECT * FROM t_customer; ", null);
                        if (c_device_customer != null && c_device_customer.getCount()>0) {
                            c_device_customer.moveToFirst();
                            if (c_device_customer != null) {
                                do {
                                    Map<String, String> data_hashmap;
                                    data_hashmap = new HashMap<String, String>();
                                    data_hashmap.put("code", c_device_customer.getString(c_device_customer.getColumnIndex("cus_code")));
                                    data_hashmap.put("name", c_device_customer.getString(c_device_customer.getColumnIndex("cus_name")));
                                    data_hashmap.put("gst_no", c_device_customer.getString(c_device_customer.getColumnIndex("cus_gst_no")));
                                    data_hashmap.put("discount_percentage", c_device_customer.getString(c_device_customer.getColumnIndex("cus_discount_percentage")));
                                    data_hashmap.put("address_billing", c_device_customer.getString(c_device_customer.getColumnIndex("cus_address_billing")));
                                    data_hashmap.put("address_delivery", c_device_customer.getString(c_device_customer.getColumnIndex("cus_address_delivery")));
                                    data_hashmap.put("status", c_device_customer.getString(c_device_customer.getColumnIndex("cus_status")));
                                    data_hashmap.put("created_date", c_device_customer.getString(c_device_customer.getColumnIndex("created_date")));
                                    data_hashmap.put("modified_date", c_device_customer.getString(c_device_customer.getColumnIndex("modified_date")));
                                    boolean upload_status = pSync_upload_data(URL_sync_customer,data_hashmap); if (upload_status == false) { upload_status_message= "Fail at Customer Upload"; login_status = false; break;}
                                } while (c_device_customer.moveToNext());
                            }
                        }
                        c_device_customer.close();
                    }

                    if (login_status == true) { if (require_call_back) { pDialog.setProgress(13); }
                        // Tax codes, dialog step 13: only code, name and percentage, without the
                        // dates.
                        Cursor c_device_gst = posDB.rawQuery("SELECT * FROM t_gst; ", null);
                        if (c_device_gst != null && c_device_gst.getCount()>0) {
                            c_device_gst.moveToFirst();
                            if (c_device_gst != null) {
                                do {
                                    Map<String, String> data_hashmap;
                                    data_hashmap = new HashMap<String, String>();
                                    data_hashmap.put("code", c_device_gst.getString(c_device_gst.getColumnIndex("gst_code")));
                                    data_hashmap.put("name", c_device_gst.getString(c_device_gst.getColumnIndex("gst_name")));
                                    data_hashmap.put("percentage", c_device_gst.getString(c_device_gst.getColumnIndex("gst_percentage")));
                                    boolean upload_status = pSync_upload_data(URL_sync_gst,data_hashmap); if (upload_status == false) { upload_status_message= "Fail at Tax Code Upload"; login_status = false; break;}
                                } while (c_device_gst.moveToNext());
                            }
                        }
                        c_device_gst.close();
                    }

                    if (login_status == true) { if (require_call_back) { pDialog.setProgress(14); }
                        // Payment modes, dialog step 14: only code and name.
                        Cursor c_device_payment = posDB.rawQuery("SELECT * FROM t_payment_mode; ", null);
                        if (c_device_payment != null && c_device_payment.getCount()>0) {
                            c_device_payment.moveToFirst();
                            if (c_device_payment != null) {
                                do {
                                    Map<String, String> data_hashmap;
                                    data_hashmap = new HashMap<String, String>();
                                    data_hashmap.put("code", c_device_payment.getString(c_device_payment.getColumnIndex("pym_code")));
                                    data_hashmap.put("name", c_device_payment.getString(c_device_payment.getColumnIndex("pym_name")));
                                    boolean upload_status = pSync_upload_data(URL_sync_payment,data_hashmap); if (upload_status == false) { upload_status_message= "Fail at Payment Mode Upload"; login_status = false; break;}
                                } while (c_device_payment.moveToNext());
                            }
                        }
                        c_device_payment.close();
                    }

                    if (login_status == true) { if (require_call_back) { pDialog.setProgress(15); }
                        // Vouchers, dialog step 15: code, name, amount and info_capture.
                        Cursor c_device_voucher = posDB.rawQuery("SELECT * FROM t_voucher; ", null);
                        if (c_device_voucher != null && c_device_voucher.getCount()>0) {
                            c_device_voucher.moveToFirst();
                            if (c_device_voucher != null) {
                                do {
                                    Map<String, String> data_hashmap;
                                    data_hashmap = new HashMap<String, String>();
                                    data_hashmap.put("code", c_device_voucher.getString(c_device_voucher.getColumnIndex("vou_code")));
                                    data_hashmap.put("name", c_device_voucher.getString(c_device_voucher.getColumnIndex("vou_name")));
                                    data_hashmap.put("amount", c_device_voucher.getString(c_device_voucher.getColumnIndex("vou_amount")));
                                    data_hashmap.put("info_capture", c_device_voucher.getString(c_device_voucher.getColumnIndex("vou_info_capture")));
                                    boolean upload_status = pSync_upload_data(URL_sync_voucher,data_hashmap); if (upload_status == false) { upload_status_message= "Fail at Voucher Setting Upload"; login_status = false; break;}
                                } while (c_device_voucher.moveToNext());
                            }
                        }
                        c_device_voucher.close();
                    }

                    if (login_status == true) { if (require_call_back) { pDialog.setProgress(16); }
                        // Discount settings, dialog step 16: code, name and percentage.
                        Cursor c_device_discount = posDB.rawQuery("SELECT * FROM t_discount; ", null);
                        if (c_device_discount != null && c_device_discount.getCount()>0) {
                            c_device_discount.moveToFirst();
                            if (c_device_discount != null) {
                                do {
                                    Map<String, String> data_hashmap;
                                    data_hashmap = new HashMap<String, String>();
                                    data_hashmap.put("code", c_device_discount.getString(c_device_discount.getColumnIndex("dis_code")));
                                    data_hashmap.put("name", c_device_discount.getString(c_device_discount.getColumnIndex("dis_name")));
                                    data_hashmap.put("percentage", c_device_discount.getString(c_device_discount.getColumnIndex("dis_percentage")));
                                    boolean upload_status = pSync_upload_data(URL_sync_discount,data_hashmap); if (upload_status == false) { upload_status_message= "Fail at Discount Setting Upload"; login_status = false; break;}
                                } while (c_device_discount.moveToNext());
                            }
                        }
                        c_device_discount.close();
                    }

                    if (login_status == true) { if (require_call_back) { pDialog.setProgress(17); }
                        // Users, dialog step 17. Users are identified by usr_name. The password
                        // column goes out under the key pswd exactly as stored, and each usr_view_
                        // or usr_orderapp_ flag goes out under a shorter key.
                        Cursor c_device_user = posDB.rawQuery("SELECT * FROM t_user; ", null);
                        if (c_device_user != null && c_device_user.getCount()>0) {
                            c_device_user.moveToFirst();
                            if (c_device_user != null) {
                                do {
                                    Map<String, String> data_hashmap;
                                    data_hashmap = new HashMap<String, String>();
                                    data_hashmap.put("full_name", c_device_user.getString(c_device_user.getColumnIndex("usr_full_name")));
                                    data_hashmap.put("name", c_device_user.getString(c_device_user.getColumnIndex("usr_name")));
                                    data_hashmap.put("pswd", c_device_user.getString(c_device_user.getColumnIndex("usr_password")));
                                    data_hashmap.put("group", c_device_user.getString(c_device_user.getColumnIndex("usr_group")));
                                    data_hashmap.put("today_sales", c_device_user.getString(c_device_user.getColumnIndex("usr_view_today_sales")));
                                    data_hashmap.put("daily_sales", c_device_user.getString(c_device_user.getColumnIndex("usr_view_daily_sales")));
                                    data_hashmap.put("monthly_sales", c_device_user.getString(c_device_user.getColumnIndex("usr_view_monthly_sales")));
                                    data_hashmap.put("gst_document", c_device_user.getString(c_device_user.getColumnIndex("usr_view_gst_document")));
                                    data_hashmap.put("product_analysis", c_device_user.getString(c_device_user.getColumnIndex("usr_view_product_analysis")));
                                    data_hashmap.put("order_history", c_device_user.getString(c_device_user.getColumnIndex("usr_view_order_history")));
                                    data_hashmap.put("sales_transaction", c_device_user.getString(c_device_user.getColumnIndex("usr_view_sales_transaction")));
                                    data_hashmap.put("closing_transaction", c_device_user.getString(c_device_user.getColumnIndex("usr_view_closing_transaction")));
                                    data_hashmap.put("inventory_balance", c_device_user.getString(c_device_user.getColumnIndex("usr_view_inventory_balance")));
                                    data_hashmap.put("stock_count", c_device_user.getString(c_device_user.getColumnIndex("usr_view_stock_count")));
                                    data_hashmap.put("stock_transaction", c_device_user.getString(c_device_user.getColumnIndex("usr_view_stock_transaction")));
                                    data_hashmap.put("order_ordering", c_device_user.getString(c_device_user.getColumnIndex("usr_orderapp_order")));
                                    data_hashmap.put("order_inventory", c_device_user.getString(c_device_user.getColumnIndex("usr_orderapp_inventory")));
                                    boolean upload_status = pSync_upload_data(URL_sync_user,data_hashmap); if (upload_status == false) { upload_status_message= "Fail at User Setting Upload"; login_status = false; break;}
                                } while (c_device_user.moveToNext());
                            }
                        }
                        c_device_user.close();
                    }

                    // Deletions, dialog step 18. t_sync_delete queues local deletions, and each
                    // queued row is sent with its module and up to two codes.
                    if (login_status == true) { if (require_call_back) { pDialog.setProgress(18); }
                        Cursor c_device_delete = posDB.rawQuery("SELECT * FROM t_sync_delete ; ", null);
                        if (c_device_delete != null && c_device_delete.getCount()>0) {
                            c_device_delete.moveToFirst();
                            if (c_device_delete != null) {
                                do {
                                    Map<String, String> data_hashmap;
                                    data_hashmap = new HashMap<String, String>();
                                    data_hashmap.put("module", c_device_delete.getString(c_device_delete.getColumnIndex("del_module")));
                                    data_hashmap.put("code1", c_device_delete.getString(c_device_delete.getColumnIndex("del_code1")));
                                    data_hashmap.put("code2", c_device_delete.getString(c_device_delete.getColumnIndex("del_code2")));
                                    boolean upload_status = pSync_upload_data(URL_sync_deletion,data_hashmap); if (upload_status == false) { upload_status_message= "Fail at Deletion Sync Upload"; login_status = false; break;}
                                    // The queued row is removed only after its upload succeeded,
                                    // because a failure breaks out before this line. Rows that
                                    // were not sent stay queued for the next run.
                                    posDB.execSQL("delete from t_sync_delete  where del_id = '" + c_device_delete.getString(c_device_delete.getColumnIndex("del_id")) + "' ;");
                                } while (c_device_delete.moveToNext());
                            }
                        }
                        c_device_delete.close();
                    }

                }

                // Settings download. One request returns every table at once. Each table's
                // elements are then upserted into posDB by code, in an order that puts each
                // library before its assignments, so the code-to-id maps already include the new
                // rows.
                if (login_status == true && sync_mode_download == true) {
                    // The credentials are copied into locals and escaped here, because this
                    // request is built inline rather than through pSync_upload_data.
                    String parm_username = cloud_username; String parm_password = cloud_password; String parm_device = android_id;
                    // Four fixed extra parameters that go out with the download request as v1 to
                    // v4.
                    String parm_v1 = "eCoupon"; String parm_v2 = "1"; String parm_v3 = "EC"; String parm_v4 = "AREA";
                    parm_username = Uri.encode(String.valueOf(parm_username)); parm_password = Uri.encode(String.valueOf(parm_password)); parm_device = Uri.encode(String.valueOf(parm_device));
                    parm_v1 = Uri.encode(String.valueOf(parm_v1)); parm_v2 = Uri.encode(String.valueOf(parm_v2)); parm_v3 = Uri.encode(String.valueOf(parm_v3)); parm_v4 = Uri.encode(String.valueOf(parm_v4));
                    String get_url_download = URL_sync_download + "?u=" + parm_username + "&p=" + parm_password + "&d=" + parm_device + "&v1=" + parm_v1 + "&v2=" + parm_v2 + "&v3=" + parm_v3 + "&v4=" + parm_v4;
                    // A malformed URL, or any I/O failure after it, throws out of doInBackground
                    // into its catch and ends the run as incomplete.
                    URL url = new URL(get_url_download);

                    Log.d("PSync", "S3: Start Downloading from: " + URL_sync_download);

                    // A separate parser for the download, independent of the ones in pSync_Login
                    // and pSync_upload_data.
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    // openStream uses the default connection settings, without the five-second
                    // connect timeout of the login request.
                    InputStream download_stream = url.openStream();
                    Document doc;
                    try {
                        // The whole reply is parsed into memory before any row is written, so an
                        // unreachable server or malformed XML leaves every local table as it was.
                        doc = db.parse(new InputSource(download_stream));
                    } finally {
                        // The stream is closed whether parsing succeeds or throws.
                        download_stream.close();
                    }
                    // normalize merges adjacent text nodes so that getNode reads whole values.
                    doc.getDocumentElement().normalize();

                    // getElementsByTagName searches the whole tree by exact name, so product does
                    // not match product_code children. An absent tag gives an empty list rather
                    // than null.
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
                    // Discounts and users arrive under the tags discount_setting and user_setting,
                    // not under their table names.
                    nodelist_discount = doc.getElementsByTagName("discount_setting");
                    nodelist_user = doc.getElementsByTagName("user_setting");

                    //- Items
                    Integer total_count=0;
                    Integer total_processed=0;
                    // The dialog maximum is the sum of all seventeen list lengths, and each
                    // processed element adds one to total_processed. For example, 40 products and
                    // 10 addons bring the bar to 50 before the addon matrix starts.
                    total_count = total_count + nodelist_product.getLength();
                    total_count = total_count + nodelist_addon.getLength(); total_count = total_count + nodelist_addon_matrix.getLength();
                    total_count = total_count + nodelist_flavor.getLength(); total_count = total_count + nodelist_flavor_matrix.getLength();
                    total_count = total_count + nodelist_drink.getLength(); total_count = total_count + nodelist_drink_matrix.getLength();
                    total_count = total_count + nodelist_instruction.getLength(); total_count = total_count + nodelist_instruction_matrix.getLength();
                    total_count = total_count + nodelist_menu_group.getLength(); total_count = total_count + nodelist_category.getLength();
                    total_count = total_count + nodelist_customer.getLength(); total_count = total_count + nodelist_gst.getLength(); total_count = total_count + nodelist_payment.getLength();
                    total_count = total_count + nodelist_voucher.getLength(); total_count = total_count + nodelist_discount.getLength(); total_count = total_count + nodelist_user.getLength();
                    if (require_call_back) { pDialog.setMax(total_count); }
                    Log.d("PSync", "Total All: " + total_count);

                    // Switches the dialog text to the download message.
                    if (require_call_back) { publishProgress(2);}

                    // Always true, since an absent tag gives an empty list; a reply without
                    // products simply runs the loop zero times.
                    if (nodelist_product != null) {
                        Log.d("PSync", "NodeList Product Obtained");
                        for (int temp = 0; temp < nodelist_product.getLength(); temp++) {
                            // Counted before the element is written, so the bar includes the
                            // element being worked on.
                            total_processed=total_processed+1;
                            Log.d("PSync", "Product Count: " + String.valueOf(temp));
                            if (require_call_back) { pDialog.setProgress(total_processed); }
                            try {
                                Node nNode = nodelist_product.item(temp);
                                // Only element nodes are processed. These lists hold only
                                // elements, so every entry passes the check.
                                if (nNode.getNodeType() == Node.ELEMENT_NODE) { Element eElement = (Element) nNode;
                                    Log.d("PSync", "[Product] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement));
                                    // The code decides between update and insert. Local pdt_id
                                    // values are never taken from the reply.
                                    Cursor field_cursor = posDB.rawQuery("select * from t_product  where  pdt_code = ? ", new String[] { String.valueOf(getNode("code", eElement)) });
                                    if (field_cursor != null && field_cursor.moveToFirst()) {
                                        // Updates every field except created_date and the code
                                        // itself. modified_date is taken from the reply, and
                                        // pdt_sync_batch is stamped with this run's time.
                                        posDB.execSQL("update  t_product  set  pdt_barcode = ?,  pdt_menu_group_code= ?,  pdt_category_code= ?,  pdt_name = ?,  pdt_description = ?,  pdt_uom = ?,  pdt_price = ?,  pdt_price_2 = ?,  pdt_price_3 = ?,  pdt_price_4 = ?,  pdt_price_5 = ?,  pdt_cost = ?,  pdt_gst_code = ?,  pdt_gst_mode = ?,  pdt_inventory_tracking = ?,  pdt_balance = ?,  pdt_supplier = ?,  pdt_category_1 = ?,  pdt_category_2 = ?,  pdt_category_3 = ?,  pdt_status = ?,  pdt_button_color = ?,  pdt_sync_batch = ?,  modified_date = ?  where pdt_code = ? ;",
                                                new Object[] { String.valueOf(getNode("barcode", eElement)), String.valueOf(getNode("menu_group_code", eElement)), String.valueOf(getNode("category_code", eElement)), String.valueOf(getNode("name", eElement)), String.valueOf(getNode("description", eElement)), String.valueOf(getNode("uom", eElement)), String.valueOf(getNode("price", eElement)), String.valueOf(getNode("price_2", eElement)), String.valueOf(getNode("price_3", eElement)), String.valueOf(getNode("price_4", eElement)), String.valueOf(getNode("price_5", eElement)), String.valueOf(getNode("cost", eElement)), String.valueOf(getNode("gst_code", eElement)), String.valueOf(getNode("gst_mode", eElement)), String.valueOf(getNode("inventory_tracking", eElement)), String.valueOf(getNode("balance", eElement)), String.valueOf(getNode("supplier", eElement)), String.valueOf(getNode("category_1", eElement)), String.valueOf(getNode("category_2", eElement)), String.valueOf(getNode("category_3", eElement)), String.valueOf(getNode("status", eElement)), String.valueOf(getNode("button_color", eElement)), String.valueOf(this_time_stamp), String.valueOf(getNode("modified_date", eElement)), String.valueOf(getNode("code", eElement)) });
                                        Log.d("PSync", "- Update");
                                    } else {
                                        // A new row takes both dates from the reply plus the run
                                        // stamp; pdt_id is not supplied here.
                                        posDB.execSQL("INSERT INTO t_product (  pdt_code, pdt_barcode, pdt_menu_group_code, pdt_category_code, pdt_name, pdt_description, pdt_uom, pdt_price, pdt_price_2, pdt_price_3, pdt_price_4, pdt_price_5, pdt_cost, pdt_gst_code, pdt_gst_mode, pdt_inventory_tracking, pdt_balance, pdt_supplier, pdt_category_1, pdt_category_2, pdt_category_3, pdt_status,  pdt_button_color,  pdt_sync_batch,  created_date,  modified_date  )  VALUES  (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?);",
                                                new Object[] { String.valueOf(getNode("code", eElement)), String.valueOf(getNode("barcode", eElement)), String.valueOf(getNode("menu_group_code", eElement)), String.valueOf(getNode("category_code", eElement)), String.valueOf(getNode("name", eElement)), String.valueOf(getNode("description", eElement)), String.valueOf(getNode("uom", eElement)), String.valueOf(getNode("price", eElement)), String.valueOf(getNode("price_2", eElement)), String.valueOf(getNode("price_3", eElement)), String.valueOf(getNode("price_4", eElement)), String.valueOf(getNode("price_5", eElement)), String.valueOf(getNode("cost", eElement)), String.valueOf(getNode("gst_code", eElement)), String.valueOf(getNode("gst_mode", eElement)), String.valueOf(getNode("inventory_tracking", eElement)), String.valueOf(getNode("balance", eElement)), String.valueOf(getNode("supplier", eElement)), String.valueOf(getNode("category_1", eElement)), String.valueOf(getNode("category_2", eElement)), String.valueOf(getNode("category_3", eElement)), String.valueOf(getNode("status", eElement)), String.valueOf(getNode("button_color", eElement)), String.valueOf(this_time_stamp), String.valueOf(getNode("created_date", eElement)), String.valueOf(getNode("modified_date", eElement)) });
                                        Log.d("PSync", "- Create");
                                    }
                                    // Closed on both the update and the insert path.
                                    field_cursor.close();
                                }
                            } catch (Exception error) {
                                // Any failure on one element, including a missing child tag in
                                // getNode, dismisses the dialog and is rethrown, which ends the
                                // whole download at the outer catch. Rows already written stay,
                                // since no transaction wraps the loop.
                                Log.d("PSync", "Exception Error 1", error);
                                if (require_call_back) { pDialog.dismiss(); }
                                error.printStackTrace();
                                throw error;
                            }
                        }
                        // Stale products are deleted only when the big data server type was chosen
                        // and set_use_big_data_server is YES. Otherwise local products missing
                        // from the reply are kept.
                        Boolean allow_sync_delete=false;
                        if (pkopitiam_server_type.equals("PKOPITIAM_BIG_DATA")) {
                            if (set_use_big_data_server.equals("YES")) {
                                allow_sync_delete=true;
                            }
                        }
                        if (allow_sync_delete) {
                            // Deletes every product that was not stamped in this run, that is,
                            // every product the reply left out. For example, local P1, P2 and P3
                            // with a reply holding P1 and P3 deletes P2. A reply with no product
                            // elements deletes every stamped product. Rows with a NULL batch
                            // compare as unknown and are kept.
                            posDB.execSQL("delete from t_product   where not pdt_sync_batch = '" + this_time_stamp + "' ;");
                        }
                    } else {
                        Log.d("PSync", "NodeList Product Null");
                    }

                    // Addons follow the product pattern with add_ columns, including the batch
                    // stamp and the stale-row delete.
                    if (nodelist_addon != null) {
                        Log.d("PSync", "NodeList Addon Obtained");
                        for (int temp = 0; temp < nodelist_addon.getLength(); temp++) {
                            total_processed=total_processed+1;
                            Log.d("PSync", "Addon Count: " + String.valueOf(temp));
                            if (require_call_back) { pDialog.setProgress(total_processed); }
                            try {
                                Node nNode = nodelist_addon.item(temp);
                                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element eElement = (Element) nNode;
                                    Log.d("PSync", "Processing XML Node");
                                    Log.d("PSync", "[Addon] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement));
                                    Cursor field_cursor = posDB.rawQuery("select * from t_addon  where  add_code = ? ", new String[] { String.valueOf(getNode("code", eElement)) });
                                    if (field_cursor != null && field_cursor.moveToFirst()) {
                                        // Updates all fields except created_date and stamps
                                        // add_sync_batch with this run's time.
                                        posDB.execSQL("update  t_addon  set  add_name = ?,  add_uom = ?,  add_price = ?,  add_price_2 = ?,  add_price_3 = ?,  add_price_4 = ?,  add_price_5 = ?,  add_cost = ?,  add_gst_code = ?,  add_balance = ?,  add_status = ?,  add_sync_batch = ?,  modified_date = ?  where add_code = ? ;",
                                                new Object[] { String.valueOf(getNode("name", eElement)), String.valueOf(getNode("uom", eElement)), String.valueOf(getNode("price", eElement)), String.valueOf(getNode("price_2", eElement)), String.valueOf(getNode("price_3", eElement)), String.valueOf(getNode("price_4", eElement)), String.valueOf(getNode("price_5", eElement)), String.valueOf(getNode("cost", eElement)), String.valueOf(getNode("gst_code", eElement)), String.valueOf(getNode("balance", eElement)), String.valueOf(getNode("status", eElement)), String.valueOf(this_time_stamp), String.valueOf(getNode("modified_date", eElement)), String.valueOf(getNode("code", eElement)) });
                                        Log.d("PSync", "- Update");
                                    } else {
                                        posDB.execSQL("INSERT INTO t_addon (  add_code, add_name, add_uom, add_price, add_price_2, add_price_3, add_price_4, add_price_5, add_cost, add_gst_code, add_balance, add_status,  add_sync_batch,  created_date,  modified_date  )  VALUES  (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?);",
                                                new Object[] { String.valueOf(getNode("code", eElement)), String.valueOf(getNode("name", eElement)), String.valueOf(getNode("uom", eElement)), String.valueOf(getNode("price", eElement)), String.valueOf(getNode("price_2", eElement)), String.valueOf(getNode("price_3", eElement)), String.valueOf(getNode("price_4", eElement)), String.valueOf(getNode("price_5", eElement)), String.valueOf(getNode("cost", eElement)), String.valueOf(getNode("gst_code", eElement)), String.valueOf(getNode("balance", eElement)), String.valueOf(getNode("status", eElement)), String.valueOf(this_time_stamp), String.valueOf(getNode("created_date", eElement)), String.valueOf(getNode("modified_date", eElement)) });
                                        Log.d("PSync", "- Create");
                                    }
                                    field_cursor.close();
                                }
                            } catch (Exception error) {
                                Log.d("PSync", "Exception Error 1", error);
                                if (require_call_back) { pDialog.dismiss(); }
                                error.printStackTrace();
                                throw error;
                            }
                        }
                        Boolean allow_sync_delete=false;
                        if (pkopitiam_server_type.equals("PKOPITIAM_BIG_DATA")) {
                            if (set_use_big_data_server.equals("YES")) {
                                allow_sync_delete=true;
                            }
                        }
                        if (allow_sync_delete) {
                            // Same two conditions as for products; addons the reply left out are
                            // deleted.
                            posDB.execSQL("delete from t_addon   where not add_sync_batch = '" + this_time_stamp + "' ;");
                        }
                    } else {
                        Log.d("PSync", "NodeList Addon Null");
                    }

                    // Local ids by code; the product lookup is shared by all matrix sections
                    String lib_pdt_code; String lib_pdt_id;
                    Map<String, String> product_map = new HashMap<String, String>();
                    // Read after the product and addon upserts and deletes, so codes inserted in
                    // this run already have ids and deleted products are gone.
                    Cursor c_pdt_lib = posDB.rawQuery("SELECT pdt_id,pdt_code  FROM t_product;", null);
                    if (c_pdt_lib != null && c_pdt_lib.getCount()>0) {
                        c_pdt_lib.moveToFirst();
                        if (c_pdt_lib != null) {
                            do {
                                lib_pdt_code = c_pdt_lib.getString(c_pdt_lib.getColumnIndex("pdt_code"));
                                lib_pdt_id = c_pdt_lib.getString(c_pdt_lib.getColumnIndex("pdt_id"));
                                // Maps code to id, the reverse direction of the upload maps,
                                // because here the reply names codes and the assignment tables
                                // need local ids.
                                product_map.put(lib_pdt_code, lib_pdt_id);
                            } while (c_pdt_lib.moveToNext());
                        }
                    }
                    c_pdt_lib.close();

                    Map<String, String> addon_map = new HashMap<String, String>();
                    String lib_add_code; String lib_add_id;
                    // Code-to-id map for addons, read after their upsert for the same reason.
                    Cursor c_add_lib = posDB.rawQuery("SELECT add_id,add_code  FROM t_addon;", null);
                    if (c_add_lib != null && c_add_lib.getCount()>0) {
                        c_add_lib.moveToFirst();
                        if (c_add_lib != null) {
                            do {
                                lib_add_code = c_add_lib.getString(c_add_lib.getColumnIndex("add_code"));
                                lib_add_id = c_add_lib.getString(c_add_lib.getColumnIndex("add_id"));
                                addon_map.put(lib_add_code, lib_add_id);
                            } while (c_add_lib.moveToNext());
                        }
                    }
                    c_add_lib.close();

                    if (nodelist_addon_matrix != null) {
                        Log.d("PSync", "NodeList Addon Matrix Obtained");
                        // Every local addon assignment is deleted before the reply's rows go in,
                        // so the table ends up as an exact copy of the reply. This also runs when
                        // the reply holds no addon_matrix elements, which leaves the table empty.
                        posDB.execSQL("delete from t_addon_assignment ;");
                        for (int temp = 0; temp < nodelist_addon_matrix.getLength(); temp++) {
                            total_processed=total_processed+1;
                            Log.d("PSync", "Addon Matrix Count: " + String.valueOf(temp));
                            if (require_call_back) { pDialog.setProgress(total_processed); }
                            try {
                                Node nNode = nodelist_addon_matrix.item(temp);
                                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element eElement = (Element) nNode;
                                    Log.d("PSync", "Processing XML Node");
                                    Log.d("PSync", "[AddonMatrix] Addon: " + getNode("addon_code", eElement) + ", Product: " + getNode("product_code", eElement));
                                    // Reply codes become local ids. A code with no local row gives
                                    // null, which String.valueOf stores as the text null.
                                    String addon_id = addon_map.get(getNode("addon_code", eElement));
                                    String product_id = product_map.get(getNode("product_code", eElement));
                                    // Plain inserts with no lookup, since the table was emptied
                                    // just above.
                                    posDB.execSQL("INSERT INTO t_addon_assignment  (  asg_addon_id, asg_product_id, created_date,  modified_date  )  VALUES  (?,?,?,?);",
                                            new Object[] { String.valueOf(addon_id), String.valueOf(product_id), String.valueOf(getNode("created_date", eElement)), String.valueOf(getNode("modified_date", eElement)) });
                                    Log.d("PSync", "- Create");
                                }
                            } catch (Exception error) {
                                Log.d("PSync", "Exception Error 1", error);
                                if (require_call_back) { pDialog.dismiss(); }
                                error.printStackTrace();
                                throw error;
                            }
                        }
                    } else {
                        Log.d("PSync", "NodeList Addon Matrix Null");
                    }

                    // Flavors are upserted by fav_code but carry no sync batch and have no
                    // stale-row delete, so flavors the reply leaves out stay in t_flavor.
                    if (nodelist_flavor != null) {
                        Log.d("PSync", "NodeList Flavor Obtained");
                        for (int temp = 0; temp < nodelist_flavor.getLength(); temp++) {
                            total_processed=total_processed+1;
                            Log.d("PSync", "Flavor Count: " + String.valueOf(temp));
                            if (require_call_back) { pDialog.setProgress(total_processed); }
                            try {
                                Node nNode = nodelist_flavor.item(temp);
                                if (nNode.getNodeType() == Node.ELEMENT_NODE) { Element eElement = (Element) nNode;
                                    Log.d("PSync", "Processing XML Node");
                                    Log.d("PSync", "[Flavor] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement));
                                    Cursor field_cursor = posDB.rawQuery("select * from t_flavor  where  fav_code = ? ", new String[] { String.valueOf(getNode("code", eElement)) });
                                    if (field_cursor != null && field_cursor.moveToFirst()) {
                                        // Updates all fields except created_date; modified_date
                                        // comes from the reply.
                                        posDB.execSQL("update  t_flavor  set  fav_name = ?,  fav_uom = ?,  fav_price = ?,  fav_price_2 = ?,  fav_price_3 = ?,  fav_price_4 = ?,  fav_price_5 = ?,  fav_cost = ?,  fav_gst_code = ?,  fav_balance = ?,  fav_status = ?,  modified_date = ?  where fav_code = ? ;",
                                                new Object[] { String.valueOf(getNode("name", eElement)), String.valueOf(getNode("uom", eElement)), String.valueOf(getNode("price", eElement)), String.valueOf(getNode("price_2", eElement)), String.valueOf(getNode("price_3", eElement)), String.valueOf(getNode("price_4", eElement)), String.valueOf(getNode("price_5", eElement)), String.valueOf(getNode("cost", eElement)), String.valueOf(getNode("gst_code", eElement)), String.valueOf(getNode("balance", eElement)), String.valueOf(getNode("status", eElement)), String.valueOf(getNode("modified_date", eElement)), String.valueOf(getNode("code", eElement)) });
                                        Log.d("PSync", "- Update");
                                    } else {
                                        posDB.execSQL("INSERT INTO t_flavor (  fav_code, fav_name, fav_uom, fav_price, fav_price_2, fav_price_3, fav_price_4, fav_price_5, fav_cost, fav_gst_code, fav_balance, fav_status,  created_date,  modified_date  )  VALUES  (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?);",
                                                new Object[] { String.valueOf(getNode("code", eElement)), String.valueOf(getNode("name", eElement)), String.valueOf(getNode("uom", eElement)), String.valueOf(getNode("price", eElement)), String.valueOf(getNode("price_2", eElement)), String.valueOf(getNode("price_3", eElement)), String.valueOf(getNode("price_4", eElement)), String.valueOf(getNode("price_5", eElement)), String.valueOf(getNode("cost", eElement)), String.valueOf(getNode("gst_code", eElement)), String.valueOf(getNode("balance", eElement)), String.valueOf(getNode("status", eElement)), String.valueOf(getNode("created_date", eElement)), String.valueOf(getNode("modified_date", eElement)) });
                                        Log.d("PSync", "- Create");
                                    }
                                    field_cursor.close();
                                }
                            } catch (Exception error) {
                                Log.d("PSync", "Exception Error 1", error);
                                if (require_call_back) { pDialog.dismiss(); }
                                error.printStackTrace();
                                throw error;
                            }
                        }
                    } else {
                        Log.d("PSync", "NodeList Flavor Null");
                    }

                    Map<String, String> flavor_map = new HashMap<String, String>();
                    String lib_fav_code; String lib_fav_id;
                    // Code-to-id map for flavors, read after their upsert so that new flavors
                    // resolve.
                    Cursor c_fav_lib = posDB.rawQuery("SELECT fav_id,fav_code  FROM t_flavor;", null);
                    if (c_fav_lib != null && c_fav_lib.getCount()>0) { c_fav_lib.moveToFirst();
                        if (c_fav_lib != null) {
                            do {
                                lib_fav_code = c_fav_lib.getString(c_fav_lib.getColumnIndex("fav_code"));
                                lib_fav_id = c_fav_lib.getString(c_fav_lib.getColumnIndex("fav_id"));
                                flavor_map.put(lib_fav_code, lib_fav_id);
                            } while (c_fav_lib.moveToNext());
                        }
                    }
                    c_fav_lib.close();

                    if (nodelist_flavor_matrix != null) {
                        Log.d("PSync", "NodeList Flavor Matrix Obtained");
                        // Flavor assignments are replaced as a whole, like the addon assignments.
                        posDB.execSQL("delete from t_flavor_assignment ;");
                        for (int temp = 0; temp < nodelist_flavor_matrix.getLength(); temp++) {
                            total_processed=total_processed+1;
                            Log.d("PSync", "Flavor Matrix Count: " + String.valueOf(temp));
                            if (require_call_back) { pDialog.setProgress(total_processed); }
                            try {
                                Node nNode = nodelist_flavor_matrix.item(temp);
                                if (nNode.getNodeType() == Node.ELEMENT_NODE) { Element eElement = (Element) nNode;
                                    Log.d("PSync", "Processing XML Node");
                                    Log.d("PSync", "[FlavorMatrix] Addon: " + getNode("flavor_code", eElement) + ", Product: " + getNode("product_code", eElement));
                                    // An unknown flavor or product code is stored as the text
                                    // null.
                                    String flavor_id = flavor_map.get(getNode("flavor_code", eElement));
                                    String product_id = product_map.get(getNode("product_code", eElement));
                                    posDB.execSQL("INSERT INTO t_flavor_assignment  (  asgf_flavor_id, asgf_product_id, created_date,  modified_date  )  VALUES  (?,?,?,?);",
                                            new Object[] { String.valueOf(flavor_id), String.valueOf(product_id), String.valueOf(getNode("created_date", eElement)), String.valueOf(getNode("modified_date", eElement)) });
                                    Log.d("PSync", "- Create");
                                }
                            } catch (Exception error) {
                                Log.d("PSync", "Exception Error 1", error);
                                if (require_call_back) { pDialog.dismiss(); }
                                error.printStackTrace();
                                throw error;
                            }
                        }
                    } else {
                        Log.d("PSync", "NodeList Flavor Matrix Null");
                    }

                    // Drinks behave like flavors: they are upserted by drk_code with no batch
                    // stamp, and none are deleted.
                    if (nodelist_drink != null) {
                        Log.d("PSync", "NodeList Drink Obtained");
                        for (int temp = 0; temp < nodelist_drink.getLength(); temp++) {
                            total_processed=total_processed+1;
                            Log.d("PSync", "Drink Count: " + String.valueOf(temp));
                            if (require_call_back) { pDialog.setProgress(total_processed); }
                            try {
                                Node nNode = nodelist_drink.item(temp);
                                if (nNode.getNodeType() == Node.ELEMENT_NODE) { Element eElement = (Element) nNode;
                                    Log.d("PSync", "Processing XML Node");
                                    Log.d("PSync", "[Drink] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement));
                                    Cursor field_cursor = posDB.rawQuery("select * from t_drink  where  drk_code = ? ", new String[] { String.valueOf(getNode("code", eElement)) });
                                    if (field_cursor != null && field_cursor.moveToFirst()) {
                                        posDB.execSQL("update  t_drink  set  drk_name = ?,  drk_uom = ?,  drk_price = ?,  drk_price_2 = ?,  drk_price_3 = ?,  drk_price_4 = ?,  drk_price_5 = ?,  drk_cost = ?,  drk_gst_code = ?,  drk_balance = ?,  drk_status = ?,  modified_date = ?  where drk_code = ? ;",
                                                new Object[] { String.valueOf(getNode("name", eElement)), String.valueOf(getNode("uom", eElement)), String.valueOf(getNode("price", eElement)), String.valueOf(getNode("price_2", eElement)), String.valueOf(getNode("price_3", eElement)), String.valueOf(getNode("price_4", eElement)), String.valueOf(getNode("price_5", eElement)), String.valueOf(getNode("cost", eElement)), String.valueOf(getNode("gst_code", eElement)), String.valueOf(getNode("balance", eElement)), String.valueOf(getNode("status", eElement)), String.valueOf(getNode("modified_date", eElement)), String.valueOf(getNode("code", eElement)) });
                                        Log.d("PSync", "- Update");
                                    } else {
                                        posDB.execSQL("INSERT INTO t_drink (  drk_code, drk_name, drk_uom, drk_price, drk_price_2, drk_price_3, drk_price_4, drk_price_5, drk_cost, drk_gst_code, drk_balance, drk_status,  created_date,  modified_date  )  VALUES  (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?);",
                                                new Object[] { String.valueOf(getNode("code", eElement)), String.valueOf(getNode("name", eElement)), String.valueOf(getNode("uom", eElement)), String.valueOf(getNode("price", eElement)), String.valueOf(getNode("price_2", eElement)), String.valueOf(getNode("price_3", eElement)), String.valueOf(getNode("price_4", eElement)), String.valueOf(getNode("price_5", eElement)), String.valueOf(getNode("cost", eElement)), String.valueOf(getNode("gst_code", eElement)), String.valueOf(getNode("balance", eElement)), String.valueOf(getNode("status", eElement)), String.valueOf(getNode("created_date", eElement)), String.valueOf(getNode("modified_date", eElement)) });
                                        Log.d("PSync", "- Create");
                                    }
                                    field_cursor.close();
                                }
                            } catch (Exception error) {
                                Log.d("PSync", "Exception Error 1", error);
                                if (require_call_back) { pDialog.dismiss(); }
                                error.printStackTrace();
                                throw error;
                            }
                        }
                    } else {
                        Log.d("PSync", "NodeList Drink Null");
                    }

                    Map<String, String> drink_map = new HashMap<String, String>();
                    String lib_drk_code; String lib_drk_id;
                    // Code-to-id map for drinks, read after their upsert.
                    Cursor c_drk_lib = posDB.rawQuery("SELECT drk_id,drk_code  FROM t_drink;", null);
                    if (c_drk_lib != null && c_drk_lib.getCount()>0) { c_drk_lib.moveToFirst();
                        if (c_drk_lib != null) {
                            do {
                                lib_drk_code = c_drk_lib.getString(c_drk_lib.getColumnIndex("drk_code"));
                                lib_drk_id = c_drk_lib.getString(c_drk_lib.getColumnIndex("drk_id"));
                                drink_map.put(lib_drk_code, lib_drk_id);
                            } while (c_drk_lib.moveToNext());
                        }
                    }
                    c_drk_lib.close();

                    if (nodelist_drink_matrix != null) {
                        Log.d("PSync", "NodeList Drink Matrix Obtained");
                        // Drink assignments are replaced as a whole.
                        posDB.execSQL("delete from t_drink_assignment ;");
                        for (int temp = 0; temp < nodelist_drink_matrix.getLength(); temp++) {
                            total_processed=total_processed+1;
                            Log.d("PSync", "Drink Matrix Count: " + String.valueOf(temp));
                            if (require_call_back) { pDialog.setProgress(total_processed); }
                            try {
                                Node nNode = nodelist_drink_matrix.item(temp);
                                if (nNode.getNodeType() == Node.ELEMENT_NODE) { Element eElement = (Element) nNode;
                                    Log.d("PSync", "Processing XML Node");
                                    Log.d("PSync", "[DrinkMatrix] Addon: " + getNode("drink_code", eElement) + ", Product: " + getNode("product_code", eElement));
                                    // An unknown drink or product code is stored as the text null.
                                    String drink_id = drink_map.get(getNode("drink_code", eElement));
                                    String product_id = product_map.get(getNode("product_code", eElement));
                                    posDB.execSQL("INSERT INTO t_drink_assignment  (  asgd_drink_id, asgd_product_id, created_date,  modified_date  )  VALUES  (?,?,?,?);",
                                            new Object[] { String.valueOf(drink_id), String.valueOf(product_id), String.valueOf(getNode("created_date", eElement)), String.valueOf(getNode("modified_date", eElement)) });
                                    Log.d("PSync", "- Create");
                                }
                            } catch (Exception error) {
                                Log.d("PSync", "Exception Error 1", error);
                                if (require_call_back) { pDialog.dismiss(); }
                                error.printStackTrace();
                                throw error;
                            }
                        }
                    } else {
                        Log.d("PSync", "NodeList Drink Matrix Null");
                    }

                    // Instructions follow the product pattern: upsert by ins_code, batch stamp and
                    // stale-row delete.
                    if (nodelist_instruction != null) {
                        Log.d("PSync", "NodeList Instruction Obtained");
                        for (int temp = 0; temp < nodelist_instruction.getLength(); temp++) {
                            total_processed=total_processed+1;
                            Log.d("PSync", "Instruction Count: " + String.valueOf(temp));
                            if (require_call_back) { pDialog.setProgress(total_processed); }
                            try {
                                Node nNode = nodelist_instruction.item(temp);
                                if (nNode.getNodeType() == Node.ELEMENT_NODE) { Element eElement = (Element) nNode;
                                    Log.d("PSync", "Processing XML Node");
                                    Log.d("PSync", "[Instruction] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement));
                                    Cursor field_cursor = posDB.rawQuery("select * from t_instruction  where  ins_code = ? ", new String[] { String.valueOf(getNode("code", eElement)) });
                                    if (field_cursor != null && field_cursor.moveToFirst()) {
                                        // Stamps ins_sync_batch so that the delete below can find
                                        // instructions the reply left out.
                                        posDB.execSQL("update  t_instruction  set  ins_name = ?,  ins_uom = ?,  ins_price = ?,  ins_price_2 = ?,  ins_price_3 = ?,  ins_price_4 = ?,  ins_price_5 = ?,  ins_cost = ?,  ins_gst_code = ?,  ins_balance = ?,  ins_status = ?,  ins_sync_batch = ?,  modified_date = ?  where ins_code = ? ;",
                                                new Object[] { String.valueOf(getNode("name", eElement)), String.valueOf(getNode("uom", eElement)), String.valueOf(getNode("price", eElement)), String.valueOf(getNode("price_2", eElement)), String.valueOf(getNode("price_3", eElement)), String.valueOf(getNode("price_4", eElement)), String.valueOf(getNode("price_5", eElement)), String.valueOf(getNode("cost", eElement)), String.valueOf(getNode("gst_code", eElement)), String.valueOf(getNode("balance", eElement)), String.valueOf(getNode("status", eElement)), String.valueOf(this_time_stamp), String.valueOf(getNode("modified_date", eElement)), String.valueOf(getNode("code", eElement)) });
                                        Log.d("PSync", "- Update");
                                    } else {
                                        posDB.execSQL("INSERT INTO t_instruction (  ins_code, ins_name, ins_uom, ins_price, ins_price_2, ins_price_3, ins_price_4, ins_price_5, ins_cost, ins_gst_code, ins_balance, ins_status,  ins_sync_batch,  created_date,  modified_date  )  VALUES  (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?);",
                                                new Object[] { String.valueOf(getNode("code", eElement)), String.valueOf(getNode("name", eElement)), String.valueOf(getNode("uom", eElement)), String.valueOf(getNode("price", eElement)), String.valueOf(getNode("price_2", eElement)), String.valueOf(getNode("price_3", eElement)), String.valueOf(getNode("price_4", eElement)), String.valueOf(getNode("price_5", eElement)), String.valueOf(getNode("cost", eElement)), String.valueOf(getNode("gst_code", eElement)), String.valueOf(getNode("balance", eElement)), String.valueOf(getNode("status", eElement)), String.valueOf(this_time_stamp), String.valueOf(getNode("created_date", eElement)), String.valueOf(getNode("modified_date", eElement)) });
                                        Log.d("PSync", "- Create");
                                    }
                                    field_cursor.close();
                                }
                            } catch (Exception error) {
                                Log.d("PSync", "Exception Error 1", error);
                                if (require_call_back) { pDialog.dismiss(); }
                                error.printStackTrace();
                                throw error;
                            }
                        }
                        Boolean allow_sync_delete=false;
                        if (pkopitiam_server_type.equals("PKOPITIAM_BIG_DATA")) {
                            if (set_use_big_data_server.equals("YES")) {
                                allow_sync_delete=true;
                            }
                        }
                        if (allow_sync_delete) {
                            // Same conditions and the same NULL rule as the product delete.
                            posDB.execSQL("delete from t_instruction   where not ins_sync_batch = '" + this_time_stamp + "' ;");
                        }
                    } else {
                        Log.d("PSync", "NodeList Instruction Null");
                    }

                    Map<String, String> instruction_map = new HashMap<String, String>();
                    String lib_ins_code; String lib_ins_id;
                    // Code-to-id map for instructions, read after their upsert and delete.
                    Cursor c_ins_lib = posDB.rawQuery("SELECT ins_id,ins_code  FROM t_instruction ;", null);
                    if (c_ins_lib != null && c_ins_lib.getCount()>0) { c_ins_lib.moveToFirst();
                        if (c_ins_lib != null) {
                            do {
                                lib_ins_code = c_ins_lib.getString(c_ins_lib.getColumnIndex("ins_code"));
                                lib_ins_id = c_ins_lib.getString(c_ins_lib.getColumnIndex("ins_id"));
                                instruction_map.put(lib_ins_code, lib_ins_id);
                            } while (c_ins_lib.moveToNext());
                        }
                    }
                    c_ins_lib.close();

                    if (nodelist_instruction_matrix != null) {
                        Log.d("PSync", "NodeList Instruction Matrix Obtained");
                        // Instruction assignments are replaced as a whole.
                        posDB.execSQL("delete from t_instruction_assignment ;");
                        for (int temp = 0; temp < nodelist_instruction_matrix.getLength(); temp++) {
                            total_processed=total_processed+1;
                            Log.d("PSync", "Drink Matrix Count: " + String.valueOf(temp));
                            if (require_call_back) { pDialog.setProgress(total_processed); }
                            try {
                                Node nNode = nodelist_instruction_matrix.item(temp);
                                if (nNode.getNodeType() == Node.ELEMENT_NODE) { Element eElement = (Element) nNode;
                                    Log.d("PSync", "Processing XML Node");
                                    Log.d("PSync", "[InstructionMatrix] Instruction: " + getNode("instruction_code", eElement) + ", Product: " + getNode("product_code", eElement));
                                    // An unknown instruction or product code is stored as the text
                                    // null.
                                    String instruction_id = instruction_map.get(getNode("instruction_code", eElement));
                                    String product_id = product_map.get(getNode("product_code", eElement));
                                    posDB.execSQL("INSERT INTO t_instruction_assignment  (  asgi_instruction_id, asgi_product_id, created_date,  modified_date  )  VALUES  (?,?,?,?);",
                                            new Object[] { String.valueOf(instruction_id), String.valueOf(product_id), String.valueOf(getNode("created_date", eElement)), String.valueOf(getNode("modified_date", eElement)) });
                                    Log.d("PSync", "- Create");
                                }
                            } catch (Exception error) {
                                Log.d("PSync", "Exception Error 1", error);
                                if (require_call_back) { pDialog.dismiss(); }
                                error.printStackTrace();
                                throw error;
                            }
                        }
                    } else {
                        Log.d("PSync", "NodeList Instruction Matrix Null");
                    }

                    // Menu groups are upserted by mng_code with a batch stamp.
                    if (nodelist_menu_group != null) {
                        Log.d("PSync", "NodeList Menu Group Obtained");
                        Boolean allow_sync_delete=false;
                        // With the setting YES, the table is emptied before the loop, whatever the
                        // server type. Each downloaded group is then inserted fresh, and the batch
                        // delete after the loop finds nothing older. With any other value, groups
                        // are upserted and kept.
                        if (set_use_big_data_server.equals("YES")) {
                            posDB.execSQL("delete from t_menu_group ;");
                        }
                        for (int temp = 0; temp < nodelist_menu_group.getLength(); temp++) {
                            total_processed=total_processed+1;
                            Log.d("PSync", "Menu Group Count: " + String.valueOf(temp));
                            if (require_call_back) { pDialog.setProgress(total_processed); }
                            try {
                                Node nNode = nodelist_menu_group.item(temp);
                                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element eElement = (Element) nNode;
                                    Log.d("PSync", "Processing XML Node");
                                    Log.d("PSync", "[Menu Group] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement));
                                    Cursor field_cursor = posDB.rawQuery("select * from t_menu_group  where  mng_code = ? ", new String[] { String.valueOf(getNode("code", eElement)) });
                                    if (field_cursor != null && field_cursor.moveToFirst()) {
                                        posDB.execSQL("update  t_menu_group  set  mng_name = ?,  mng_status = ?,  mng_sync_batch = ?,  modified_date = ?  where mng_code = ? ;",
                                                new Object[] { String.valueOf(getNode("name", eElement)), String.valueOf(getNode("status", eElement)), String.valueOf(this_time_stamp), String.valueOf(getNode("modified_date", eElement)), String.valueOf(getNode("code", eElement)) });
                                        Log.d("PSync", "- Update");
                                    } else {
                                        posDB.execSQL("INSERT INTO t_menu_group (  mng_code, mng_name, mng_status,  mng_sync_batch,  created_date,  modified_date  )  VALUES  (?,?,?,?,?,?);",
                                                new Object[] { String.valueOf(getNode("code", eElement)), String.valueOf(getNode("name", eElement)), String.valueOf(getNode("status", eElement)), String.valueOf(this_time_stamp), String.valueOf(getNode("created_date", eElement)), String.valueOf(getNode("modified_date", eElement)) });
                                        Log.d("PSync", "- Create");
                                    }
                                    field_cursor.close();
                                }
                            } catch (Exception error) {
                                Log.d("PSync", "Exception Error 1", error);
                                if (require_call_back) { pDialog.dismiss(); }
                                error.printStackTrace();
                                throw error;
                            }
                        }
                        // The stale-row delete needs both the big data server type and the YES
                        // setting.
                        if (pkopitiam_server_type.equals("PKOPITIAM_BIG_DATA")) {
                            if (set_use_big_data_server.equals("YES")) {
                                allow_sync_delete=true;
                            }
                        }
                        if (allow_sync_delete) {
                            posDB.execSQL("delete from t_menu_group   where not mng_sync_batch = '" + this_time_stamp + "' ;");
                        }
                    } else {
                        Log.d("PSync", "NodeList Menu Group Null");
                    }

                    // Categories are upserted by cat_code with a batch stamp. The menu group link
                    // stays a code, so no map is needed.
                    if (nodelist_category != null) {
                        Log.d("PSync", "NodeList Category Obtained");
                        Boolean allow_sync_delete=false;
                        for (int temp = 0; temp < nodelist_category.getLength(); temp++) {
                            total_processed=total_processed+1;
                            Log.d("PSync", "Category Count: " + String.valueOf(temp));
                            if (require_call_back) { pDialog.setProgress(total_processed); }
                            try {
                                Node nNode = nodelist_category.item(temp);
                                if (nNode.getNodeType() == Node.ELEMENT_NODE) { Element eElement = (Element) nNode;
                                    Log.d("PSync", "Processing XML Node");
                                    Log.d("PSync", "[Category] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement));
                                    Cursor field_cursor = posDB.rawQuery("select * from t_category  where  cat_code = ? ", new String[] { String.valueOf(getNode("code", eElement)) });
                                    if (field_cursor != null && field_cursor.moveToFirst()) {
                                        posDB.execSQL("update  t_category  set  cat_name = ?,  cat_menu_group_code = ?,  cat_sorting = ?,  cat_item_sorting = ?,  cat_status = ?,  cat_button_color = ?,  cat_sync_batch = ?,  modified_date = ?  where cat_code = ? ;",
                                                new Object[] { String.valueOf(getNode("name", eElement)), String.valueOf(getNode("menu_group_code", eElement)), String.valueOf(getNode("sorting", eElement)), String.valueOf(getNode("item_sorting", eElement)), String.valueOf(getNode("status", eElement)), String.valueOf(getNode("button_color", eElement)), String.valueOf(this_time_stamp), String.valueOf(getNode("modified_date", eElement)), String.valueOf(getNode("code", eElement)) });
                                        Log.d("PSync", "- Update");
                                    } else {
                                        // The insert lists cat_menu_group_code before cat_name,
                                        // and the argument array follows that same order.
                                        posDB.execSQL("INSERT INTO t_category (  cat_code, cat_menu_group_code, cat_name, cat_sorting, cat_item_sorting, cat_status,  cat_button_color,  cat_sync_batch,  created_date,  modified_date  )  VALUES  (?,?,?,?,?, ?,?,?,?,?);",
                                                new Object[] { String.valueOf(getNode("code", eElement)), String.valueOf(getNode("menu_group_code", eElement)), String.valueOf(getNode("name", eElement)), String.valueOf(getNode("sorting", eElement)), String.valueOf(getNode("item_sorting", eElement)), String.valueOf(getNode("status", eElement)), String.valueOf(getNode("button_color", eElement)), String.valueOf(this_time_stamp), String.valueOf(getNode("created_date", eElement)), String.valueOf(getNode("modified_date", eElement)) });
                                        Log.d("PSync", "- Create");
                                    }
                                    field_cursor.close();
                                }
                            } catch (Exception error) {
                                Log.d("PSync", "Exception Error 1", error);
                                if (require_call_back) { pDialog.dismiss(); }
                                error.printStackTrace();
                                throw error;
                            }
                        }
                        if (pkopitiam_server_type.equals("PKOPITIAM_BIG_DATA")) {
                            if (set_use_big_data_server.equals("YES")) {
                                allow_sync_delete=true;
                            }
                        }
                        if (allow_sync_delete) {
                            // Categories the reply left out are deleted under the usual two
                            // conditions.
                            posDB.execSQL("delete from t_category   where not cat_sync_batch = '" + this_time_stamp + "' ;");
                        }
                    } else {
                        Log.d("PSync", "NodeList Category Null");
                    }

                    // Customers are upserted by cus_code with no batch stamp and no delete, so a
                    // download never removes a local customer.
                    if (nodelist_customer != null) {
                        Log.d("PSync", "NodeList Customer Obtained");
                        for (int temp = 0; temp < nodelist_customer.getLength(); temp++) {
                            total_processed=total_processed+1;
                            Log.d("PSync", "Customer Count: " + String.valueOf(temp));
                            if (require_call_back) { pDialog.setProgress(total_processed); }
                            try {
                                Node nNode = nodelist_customer.item(temp);
                                if (nNode.getNodeType() == Node.ELEMENT_NODE) { Element eElement = (Element) nNode;
                                    Log.d("PSync", "Processing XML Node");
                                    Log.d("PSync", "[Customer] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement));
                                    Cursor field_cursor = posDB.rawQuery("select * from t_customer  where  cus_code = ? ", new String[] { String.valueOf(getNode("code", eElement)) });
                                    if (field_cursor != null && field_cursor.moveToFirst()) {
                                        // Updates all fields except created_date; modified_date
                                        // comes from the reply.
                                        posDB.execSQL("update  t_customer  set  cus_name = ?,  cus_gst_no = ?,  cus_discount_percentage = ?,  cus_address_billing = ?,  cus_address_delivery = ?,  cus_status = ?,  modified_date = ?  where cus_code = ? ;",
                                                new Object[] { String.valueOf(getNode("name", eElement)), String.valueOf(getNode("gst_no", eElement)), String.valueOf(getNode("discount_percentage", eElement)), String.valueOf(getNode("address_billing", eElement)), String.valueOf(getNode("address_delivery", eElement)), String.valueOf(getNode("status", eElement)), String.valueOf(getNode("modified_date", eElement)), String.valueOf(getNode("code", eElement)) });
                                        Log.d("PSync", "- Update");
                                    } else {
                                        posDB.execSQL("INSERT INTO t_customer (  cus_code, cus_name, cus_gst_no, cus_discount_percentage, cus_address_billing, cus_address_delivery, cus_status,  created_date,  modified_date  )  VALUES  (?,?,?,?,?, ?,?,?,?);",
                                                new Object[] { String.valueOf(getNode("code", eElement)), String.valueOf(getNode("name", eElement)), String.valueOf(getNode("gst_no", eElement)), String.valueOf(getNode("discount_percentage", eElement)), String.valueOf(getNode("address_billing", eElement)), String.valueOf(getNode("address_delivery", eElement)), String.valueOf(getNode("status", eElement)), String.valueOf(getNode("created_date", eElement)), String.valueOf(getNode("modified_date", eElement)) });
                                        Log.d("PSync", "- Create");
                                    }
                                    field_cursor.close();
                                }
                            } catch (Exception error) {
                                Log.d("PSync", "Exception Error 1", error);
                                if (require_call_back) { pDialog.dismiss(); }
                                error.printStackTrace();
                                throw error;
                            }
                        }
                    } else {
                        Log.d("PSync", "NodeList Customer Null");
                    }

                    // Tax codes are upserted by gst_code with a batch stamp.
                    if (nodelist_gst != null) {
                        Log.d("PSync", "NodeList GST Obtained");
                        for (int temp = 0; temp < nodelist_gst.getLength(); temp++) {
                            total_processed=total_processed+1;
                            Log.d("PSync", "GST Profile Count: " + String.valueOf(temp));
                            if (require_call_back) { pDialog.setProgress(total_processed); }
                            try {
                                Node nNode = nodelist_gst.item(temp);
                                if (nNode.getNodeType() == Node.ELEMENT_NODE) { Element eElement = (Element) nNode;
                                    Log.d("PSync", "Processing XML Node");
                                    Log.d("PSync", "[GST] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement));
                                    Cursor field_cursor = posDB.rawQuery("select * from t_gst  where  gst_code = ? ", new String[] { String.valueOf(getNode("code", eElement)) });
                                    if (field_cursor != null && field_cursor.moveToFirst()) {
                                        posDB.execSQL("update  t_gst  set  gst_name = ?,  gst_percentage = ?,  gst_sync_batch = ?,  modified_date = ?  where gst_code = ? ;",
                                                new Object[] { String.valueOf(getNode("name", eElement)), String.valueOf(getNode("percentage", eElement)), String.valueOf(this_time_stamp), String.valueOf(getNode("modified_date", eElement)), String.valueOf(getNode("code", eElement)) });
                                        Log.d("PSync", "- Update");
                                    } else {
                                        posDB.execSQL("INSERT INTO t_gst (  gst_code, gst_name, gst_percentage, gst_sync_batch, created_date,  modified_date  )  VALUES  (?,?,?,?,?,?);",
                                                new Object[] { String.valueOf(getNode("code", eElement)), String.valueOf(getNode("name", eElement)), String.valueOf(getNode("percentage", eElement)), String.valueOf(this_time_stamp), String.valueOf(getNode("created_date", eElement)), String.valueOf(getNode("modified_date", eElement)) });
                                        Log.d("PSync", "- Create");
                                    }
                                    field_cursor.close();
                                }
                            } catch (Exception error) {
                                Log.d("PSync", "Exception Error 1", error);
                                if (require_call_back) { pDialog.dismiss(); }
                                error.printStackTrace();
                                throw error;
                            }
                        }
                        // Stale tax codes are deleted here directly, under the same two
                        // conditions.
                        if (pkopitiam_server_type.equals("PKOPITIAM_BIG_DATA")) {
                            if (set_use_big_data_server.equals("YES")) {
                                posDB.execSQL("delete from t_gst   where not gst_sync_batch = '" + this_time_stamp + "' ;");
                            }
                        }
                    } else {
                        Log.d("PSync", "NodeList GST Null");
                    }

                    // Payment modes are upserted by pym_code. The names stored here are what
                    // payment_tab_content shows for a non-cash code.
                    if (nodelist_payment != null) {
                        Log.d("PSync", "NodeList Payment Mode Obtained");
                        for (int temp = 0; temp < nodelist_payment.getLength(); temp++) {
                            total_processed=total_processed+1;
                            Log.d("PSync", "Payment Mode Count: " + String.valueOf(temp));
                            if (require_call_back) { pDialog.setProgress(total_processed); }
                            try {
                                Node nNode = nodelist_payment.item(temp);
                                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element eElement = (Element) nNode;
                                    Log.d("PSync", "Processing XML Node");
                                    Log.d("PSync", "[Payment Mode] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement));
                                    Cursor field_cursor = posDB.rawQuery("select * from t_payment_mode  where  pym_code = ? ", new String[] { String.valueOf(getNode("code", eElement)) });
                                    if (field_cursor != null && field_cursor.moveToFirst()) {
                                        // Updates the name and stamps pym_sync_batch with this
                                        // run's time.
                                        posDB.execSQL("update  t_payment_mode  set  pym_name = ?,  pym_sync_batch = ?,  modified_date = ?  where pym_code = ? ;",
                                                new Object[] { String.valueOf(getNode("name", eElement)), String.valueOf(this_time_stamp), String.valueOf(getNode("modified_date", eElement)), String.valueOf(getNode("code", eElement)) });
                                        Log.d("PSync", "- Update");
                                    } else {
                                        posDB.execSQL("INSERT INTO t_payment_mode (  pym_code, pym_name, pym_sync_batch, created_date,  modified_date  )  VALUES  (?,?,?,?,?);",
                                                new Object[] { String.valueOf(getNode("code", eElement)), String.valueOf(getNode("name", eElement)), String.valueOf(this_time_stamp), String.valueOf(getNode("created_date", eElement)), String.valueOf(getNode("modified_date", eElement)) });
                                        Log.d("PSync", "- Create");
                                    }
                                    field_cursor.close();
                                }
                            } catch (Exception error) {
                                Log.d("PSync", "Exception Error 1", error);
                                if (require_call_back) { pDialog.dismiss(); }
                                error.printStackTrace();
                                throw error;
                            }
                        }
                        // Payment modes the reply left out are deleted under the usual two
                        // conditions.
                        if (pkopitiam_server_type.equals("PKOPITIAM_BIG_DATA")) {
                            if (set_use_big_data_server.equals("YES")) {
                                posDB.execSQL("delete from t_payment_mode   where not pym_sync_batch = '" + this_time_stamp + "' ;");
                            }
                        }
                    } else {
                        Log.d("PSync", "NodeList Payment Mode Null");
                    }

                    // Vouchers are upserted by vou_code, with amount, info_capture and a batch
                    // stamp.
                    if (nodelist_voucher != null) {
                        Log.d("PSync", "NodeList Voucher Obtained");
                        for (int temp = 0; temp < nodelist_voucher.getLength(); temp++) {
                            total_processed=total_processed+1;
                            Log.d("PSync", "Voucher Count: " + String.valueOf(temp));
                            if (require_call_back) { pDialog.setProgress(total_processed); }
                            try {
                                Node nNode = nodelist_voucher.item(temp);
                                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element eElement = (Element) nNode;
                                    Log.d("PSync", "Processing XML Node");
                                    Log.d("PSync", "[Voucher] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement));
                                    Cursor field_cursor = posDB.rawQuery("select * from t_voucher  where  vou_code = ? ", new String[] { String.valueOf(getNode("code", eElement)) });
                                    if (field_cursor != null && field_cursor.moveToFirst()) {
                                        posDB.execSQL("update  t_voucher  set  vou_name = ?,  vou_amount = ?,  vou_info_capture = ?,  vou_sync_batch = ?,  modified_date = ?  where vou_code = ? ;",
                                                new Object[] { String.valueOf(getNode("name", eElement)), String.valueOf(getNode("amount", eElement)), String.valueOf(getNode("info_capture", eElement)), String.valueOf(this_time_stamp), String.valueOf(getNode("modified_date", eElement)), String.valueOf(getNode("code", eElement)) });
                                        Log.d("PSync", "- Update");
                                    } else {
                                        posDB.execSQL("INSERT INTO t_voucher (  vou_code, vou_name, vou_amount, vou_info_capture, vou_sync_batch, created_date,  modified_date  )  VALUES  (?,?,?,?,?,?,?);",
                                                new Object[] { String.valueOf(getNode("code", eElement)), String.valueOf(getNode("name", eElement)), String.valueOf(getNode("amount", eElement)), String.valueOf(getNode("info_capture", eElement)), String.valueOf(this_time_stamp), String.valueOf(getNode("created_date", eElement)), String.valueOf(getNode("modified_date", eElement)) });
                                        Log.d("PSync", "- Create");
                                    }
                                    field_cursor.close();
                                }
                            } catch (Exception error) {
                                Log.d("PSync", "Exception Error 1", error);
                                if (require_call_back) { pDialog.dismiss(); }
                                error.printStackTrace();
                                throw error;
                            }
                        }
                        // Vouchers the reply left out are deleted under the usual two conditions.
                        if (pkopitiam_server_type.equals("PKOPITIAM_BIG_DATA")) {
                            if (set_use_big_data_server.equals("YES")) {
                                posDB.execSQL("delete from t_voucher   where not vou_sync_batch = '" + this_time_stamp + "' ;");
                            }
                        }
                    } else {
                        Log.d("PSync", "NodeList Voucher Null");
                    }

                    // Discount settings, read from discount_setting elements, are upserted by
                    // dis_code with a batch stamp.
                    if (nodelist_discount != null) {
                        Log.d("PSync", "NodeList Discount Obtained");
                        for (int temp = 0; temp < nodelist_discount.getLength(); temp++) {
                            total_processed=total_processed+1;
                            Log.d("PSync", "Discount Count: " + String.valueOf(temp));
                            if (require_call_back) { pDialog.setProgress(total_processed); }
                            try {
                                Node nNode = nodelist_discount.item(temp);
                                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element eElement = (Element) nNode;
                                    Log.d("PSync", "Processing XML Node");
                                    Log.d("PSync", "[Discount] Code: " + getNode("code", eElement) + ", Name: " + getNode("name", eElement));
                                    Cursor field_cursor = posDB.rawQuery("select * from t_discount  where  dis_code = ? ", new String[] { String.valueOf(getNode("code", eElement)) });
                                    if (field_cursor != null && field_cursor.moveToFirst()) {
                                        posDB.execSQL("update  t_discount  set  dis_name = ?,  dis_percentage = ?,  dis_sync_batch = ?,  modified_date = ?  where dis_code = ? ;",
                                                new Object[] { String.valueOf(getNode("name", eElement)), String.valueOf(getNode("percentage", eElement)), String.valueOf(this_time_stamp), String.valueOf(getNode("modified_date", eElement)), String.valueOf(getNode("code", eElement)) });
                                        Log.d("PSync", "- Update");
                                    } else {
                                        posDB.execSQL("INSERT INTO t_discount (  dis_code, dis_name, dis_percentage, dis_sync_batch, created_date,  modified_date  )  VALUES  (?,?,?,?,?,?);",
                                                new Object[] { String.valueOf(getNode("code", eElement)), String.valueOf(getNode("name", eElement)), String.valueOf(getNode("percentage", eElement)), String.valueOf(this_time_stamp), String.valueOf(getNode("created_date", eElement)), String.valueOf(getNode("modified_date", eElement)) });
                                        Log.d("PSync", "- Create");
                                    }
                                    field_cursor.close();
                                }
                            } catch (Exception error) {
                                Log.d("PSync", "Exception Error 1", error);
                                if (require_call_back) { pDialog.dismiss(); }
                                error.printStackTrace();
                                throw error;
                            }
                        }
                        // Discounts the reply left out are deleted under the usual two conditions.
                        if (pkopitiam_server_type.equals("PKOPITIAM_BIG_DATA")) {
                            if (set_use_big_data_server.equals("YES")) {
                                posDB.execSQL("delete from t_discount   where not dis_sync_batch = '" + this_time_stamp + "' ;");
                            }
                        }
                    } else {
                        Log.d("PSync", "NodeList Discount Null");
                    }

                    // Users, read from user_setting elements, are matched by usr_name rather than
                    // by a code.
                    if (nodelist_user != null) {
                        Log.d("PSync", "NodeList User Obtained");
                        for (int temp = 0; temp < nodelist_user.getLength(); temp++) {
                            total_processed=total_processed+1;
                            Log.d("PSync", "User Count: " + String.valueOf(temp));
                            if (require_call_back) { pDialog.setProgress(total_processed); }
                            try {
                                Node nNode = nodelist_user.item(temp);
                                if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                                    Element eElement = (Element) nNode;
                                    Log.d("PSync", "Processing XML Node");
                                    Log.d("PSync", "[User] name: " + getNode("name", eElement) + ", Full Name: " + getNode("full_name", eElement));
                                    Cursor field_cursor = posDB.rawQuery("select * from t_user  where  usr_name = ? ", new String[] { String.valueOf(getNode("name", eElement)) });
                                    if (field_cursor != null && field_cursor.moveToFirst()) {
                                        // The reply's pswd element is stored into usr_password as
                                        // received, and each permission flag comes from its own
                                        // element.
                                        posDB.execSQL("update  t_user  set  usr_full_name = ?,  usr_password = ?,  usr_group = ?,  usr_view_today_sales = ?,  usr_view_daily_sales = ?,  usr_view_monthly_sales = ?,  usr_view_gst_document = ?,  usr_view_product_analysis = ?,  usr_view_order_history = ?,  usr_view_sales_transaction = ?,  usr_view_closing_transaction = ?,  usr_view_inventory_balance = ?,  usr_view_stock_count = ?,  usr_view_stock_transaction = ?,  usr_orderapp_order = ?,  usr_orderapp_inventory = ?,  usr_sync_batch = ?,  modified_date = ?  where usr_name = ? ;",
                                                new Object[] { String.valueOf(getNode("full_name", eElement)), String.valueOf(getNode("pswd", eElement)), String.valueOf(getNode("group", eElement)), String.valueOf(getNode("today_sales", eElement)), String.valueOf(getNode("daily_sales", eElement)), String.valueOf(getNode("monthly_sales", eElement)), String.valueOf(getNode("gst_document", eElement)), String.valueOf(getNode("product_analysis", eElement)), String.valueOf(getNode("order_history", eElement)), String.valueOf(getNode("sales_transaction", eElement)), String.valueOf(getNode("closing_transaction", eElement)), String.valueOf(getNode("stock_balance", eElement)), String.valueOf(getNode("stock_count", eElement)), String.valueOf(getNode("stock_transaction", eElement)), String.valueOf(getNode("order_ordering", eElement)), String.valueOf(getNode("order_inventory", eElement)), String.valueOf(this_time_stamp), String.valueOf(getNode("modified_date", eElement)), String.valueOf(getNode("name", eElement)) });
                                        Log.d("PSync", "- Update");
                                    } else {
                                        posDB.execSQL("INSERT INTO t_user (  usr_name ,  usr_full_name,  usr_password ,  usr_group,  usr_view_today_sales,  usr_view_daily_sales,  usr_view_monthly_sales,  usr_view_gst_document,  usr_view_product_analysis,  usr_view_order_history,  usr_view_sales_transaction,  usr_view_closing_transaction,  usr_view_inventory_balance,  usr_view_stock_count,  usr_view_stock_transaction,  usr_orderapp_order,  usr_orderapp_inventory,  usr_sync_batch, created_date,  modified_date  )  VALUES  (?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?);",
                                                new Object[] { String.valueOf(getNode("name", eElement)), String.valueOf(getNode("full_name", eElement)), String.valueOf(getNode("pswd", eElement)), String.valueOf(getNode("group", eElement)), String.valueOf(getNode("today_sales", eElement)), String.valueOf(getNode("daily_sales", eElement)), String.valueOf(getNode("monthly_sales", eElement)), String.valueOf(getNode("gst_document", eElement)), String.valueOf(getNode("product_analysis", eElement)), String.valueOf(getNode("order_history", eElement)), String.valueOf(getNode("sales_transaction", eElement)), String.valueOf(getNode("closing_transaction", eElement)), String.valueOf(getNode("stock_balance", eElement)), String.valueOf(getNode("stock_count", eElement)), String.valueOf(getNode("stock_transaction", eElement)), String.valueOf(getNode("order_ordering", eElement)), String.valueOf(getNode("order_inventory", eElement)), String.valueOf(this_time_stamp), String.valueOf(getNode("created_date", eElement)), String.valueOf(getNode("modified_date", eElement)) });
                                        Log.d("PSync", "- Create");
                                    }
                                    field_cursor.close();
                                }
                            } catch (Exception error) {
                                Log.d("PSync", "Exception Error 1", error);
                                if (require_call_back) { pDialog.dismiss(); }
                                error.printStackTrace();
                                throw error;
                            }
                        }
                        // Users the reply left out are deleted under the usual two conditions.
                        if (pkopitiam_server_type.equals("PKOPITIAM_BIG_DATA")) {
                            if (set_use_big_data_server.equals("YES")) {
                                posDB.execSQL("delete from t_user   where not usr_sync_batch = '" + this_time_stamp + "' ;");
                            }
                        }
                    } else {
                        Log.d("PSync", "NodeList User Null");
                    }
                }

                // Sales upload. It runs only against the big data server type and only when
                // requested, and it reads tranDB. Unlike the settings phase, each sales table is
                // still tried after an earlier one failed, and the failures accumulate in the
                // message.
                if (login_status == true) {
                    if (pkopitiam_server_type.equals("PKOPITIAM_BIG_DATA") && sync_mode_upload_sales == true) {
                        Log.d("PSync", "Uploading Invoice Header");
                        if (require_call_back) { publishProgress(3);}
                        upload_counter=0;
                        // Only headers flagged PENDING go out. ifnull makes a NULL flag compare as
                        // empty text, so such rows are not picked up.
                        Cursor c_device_ivh = tranDB.rawQuery("SELECT * FROM t_invoice_header where ifnull(ivh_sync,'') ='PENDING' ;", null);
                        // The bar is resized to this table's row count, and upload_counter then
                        // advances by one per row.
                        if (c_device_ivh != null && c_device_ivh.getCount()>0) { if (require_call_back) { pDialog.setMax(c_device_ivh.getCount()); }
                            upload_counter=0;
                            c_device_ivh.moveToFirst();
                            if (c_device_ivh != null) {
                                do {
                                    // Every header column becomes a parameter under its own name,
                                    // plus device_id from ANDROID_ID. The counter moves before the
                                    // request, so the bar includes the row being sent.
                                    Log.d("PSync", "Uploading Invoice: " + c_device_ivh.getString(c_device_ivh.getColumnIndex("ivh_doc_no"))); Map<String, String> data_hashmap; data_hashmap = new HashMap<String, String>(); data_hashmap.put("ivh_id", c_device_ivh.getString(c_device_ivh.getColumnIndex("ivh_id"))); data_hashmap.put("ivh_doc_no", c_device_ivh.getString(c_device_ivh.getColumnIndex("ivh_doc_no"))); data_hashmap.put("ivh_order_no", c_device_ivh.getString(c_device_ivh.getColumnIndex("ivh_order_no"))); data_hashmap.put("ivh_user_name", c_device_ivh.getString(c_device_ivh.getColumnIndex("ivh_user_name"))); data_hashmap.put("ivh_table", c_device_ivh.getString(c_device_ivh.getColumnIndex("ivh_table"))); data_hashmap.put("ivh_pax", c_device_ivh.getString(c_device_ivh.getColumnIndex("ivh_pax"))); data_hashmap.put("ivh_customer_code", c_device_ivh.getString(c_device_ivh.getColumnIndex("ivh_customer_code"))); data_hashmap.put("ivh_customer_name", c_device_ivh.getString(c_device_ivh.getColumnIndex("ivh_customer_name"))); data_hashmap.put("ivh_customer_address_billing", c_device_ivh.getString(c_device_ivh.getColumnIndex("ivh_customer_address_billing"))); data_hashmap.put("ivh_customer_address_delivery", c_device_ivh.getString(c_device_ivh.getColumnIndex("ivh_customer_address_delivery"))); data_hashmap.put("ivh_customer_gst_no", c_device_ivh.getString(c_device_ivh.getColumnIndex("ivh_customer_gst_no"))); data_hashmap.put("ivh_customer_discount", c_device_ivh.getString(c_device_ivh.getColumnIndex("ivh_customer_discount"))); data_hashmap.put("ivh_date", c_device_ivh.getString(c_device_ivh.getColumnIndex("ivh_date"))); data_hashmap.put("ivh_discount_total", c_device_ivh.getString(c_device_ivh.getColumnIndex("ivh_discount_total"))); data_hashmap.put("ivh_service_charge_total", c_device_ivh.getString(c_device_ivh.getColumnIndex("ivh_service_charge_total"))); data_hashmap.put("ivh_total_before_gst", c_device_ivh.getString(c_device_ivh.getColumnIndex("ivh_total_before_gst"))); data_hashmap.put("ivh_gst_amount", c_device_ivh.getString(c_device_ivh.getColumnIndex("ivh_gst_amount"))); data_hashmap.put("ivh_total_amount", c_device_ivh.getString(c_device_ivh.getColumnIndex("ivh_total_amount"))); data_hashmap.put("ivh_rounding_amount", c_device_ivh.getString(c_device_ivh.getColumnIndex("ivh_rounding_amount"))); data_hashmap.put("ivh_total_amount_rounded", c_device_ivh.getString(c_device_ivh.getColumnIndex("ivh_total_amount_rounded"))); data_hashmap.put("ivh_payment_amount", c_device_ivh.getString(c_device_ivh.getColumnIndex("ivh_payment_amount"))); data_hashmap.put("ivh_change_amount", c_device_ivh.getString(c_device_ivh.getColumnIndex("ivh_change_amount"))); data_hashmap.put("ivh_closing_batch", c_device_ivh.getString(c_device_ivh.getColumnIndex("ivh_closing_batch"))); data_hashmap.put("ivh_status", c_device_ivh.getString(c_device_ivh.getColumnIndex("ivh_status"))); data_hashmap.put("ivh_total_forfeit", c_device_ivh.getString(c_device_ivh.getColumnIndex("ivh_total_forfeit"))); data_hashmap.put("device_id", android_id); data_hashmap.put("created_date", c_device_ivh.getString(c_device_ivh.getColumnIndex("created_date"))); data_hashmap.put("modified_date", c_device_ivh.getString(c_device_ivh.getColumnIndex("modified_date"))); upload_counter = upload_counter +1; if (require_call_back) { pDialog.setProgress(upload_counter); }
                                    // Success flips ivh_sync to YES, so the row is not sent again.
                                    // A failure appends a line and breaks, leaving this header and
                                    // the later ones PENDING. For example, with five pending
                                    // headers and a failure on the third, two become YES and three
                                    // wait for the next run.
                                    boolean upload_status = pSync_upload_data(URL_sync_invoice_header, data_hashmap); if (upload_status == false) { upload_status_message= upload_status_message + "\nFail at Sales Header Upload"; login_status = false; break;} else { tranDB.execSQL("update t_invoice_header " + "   set ivh_sync ='YES'  where ivh_id = '" + c_device_ivh.getString(c_device_ivh.getColumnIndex("ivh_id")) + "'  ; "); }
                                } while (c_device_ivh.moveToNext());
                            }
                        }
                        c_device_ivh.close();
                        // Switches the dialog text for the next table.
                        if (require_call_back) { publishProgress(4);}

                        // Invoice items, also selected by PENDING, are tried even if a header
                        // failed just above.
                        Cursor c_device_ivi = tranDB.rawQuery("SELECT * FROM t_invoice_item where ifnull(ivi_sync,'') ='PENDING' ;", null);
                        if (c_device_ivi != null && c_device_ivi.getCount()>0) { if (require_call_back) { pDialog.setMax(c_device_ivi.getCount()); }
                            upload_counter=0;
                            c_device_ivi.moveToFirst();
                            if (c_device_ivi != null) {
                                do {
                                    // Item columns go out under their own names, plus device_id.
                                    Map<String, String> data_hashmap; data_hashmap = new HashMap<String, String>(); data_hashmap.put("ivi_id", c_device_ivi.getString(c_device_ivi.getColumnIndex("ivi_id"))); data_hashmap.put("ivi_doc_no", c_device_ivi.getString(c_device_ivi.getColumnIndex("ivi_doc_no"))); data_hashmap.put("ivi_product_code", c_device_ivi.getString(c_device_ivi.getColumnIndex("ivi_product_code"))); data_hashmap.put("ivi_product_barcode", c_device_ivi.getString(c_device_ivi.getColumnIndex("ivi_product_barcode"))); data_hashmap.put("ivi_product_name", c_device_ivi.getString(c_device_ivi.getColumnIndex("ivi_product_name"))); data_hashmap.put("ivi_price", c_device_ivi.getString(c_device_ivi.getColumnIndex("ivi_price"))); data_hashmap.put("ivi_cost", c_device_ivi.getString(c_device_ivi.getColumnIndex("ivi_cost"))); data_hashmap.put("ivi_quantity", c_device_ivi.getString(c_device_ivi.getColumnIndex("ivi_quantity"))); data_hashmap.put("ivi_uom", c_device_ivi.getString(c_device_ivi.getColumnIndex("ivi_uom"))); data_hashmap.put("ivi_category_code", c_device_ivi.getString(c_device_ivi.getColumnIndex("ivi_category_code"))); data_hashmap.put("ivi_category_name", c_device_ivi.getString(c_device_ivi.getColumnIndex("ivi_category_name"))); data_hashmap.put("ivi_total_addon", c_device_ivi.getString(c_device_ivi.getColumnIndex("ivi_total_addon"))); data_hashmap.put("ivi_discount_percentage", c_device_ivi.getString(c_device_ivi.getColumnIndex("ivi_discount_percentage"))); data_hashmap.put("ivi_discount_value", c_device_ivi.getString(c_device_ivi.getColumnIndex("ivi_discount_value"))); data_hashmap.put("ivi_discount_total", c_device_ivi.getString(c_device_ivi.getColumnIndex("ivi_discount_total"))); data_hashmap.put("ivi_total_service_charge_percentage", c_device_ivi.getString(c_device_ivi.getColumnIndex("ivi_total_service_charge_percentage"))); data_hashmap.put("ivi_total_service_charge", c_device_ivi.getString(c_device_ivi.getColumnIndex("ivi_total_service_charge"))); data_hashmap.put("ivi_total_before_gst", c_device_ivi.getString(c_device_ivi.getColumnIndex("ivi_total_before_gst"))); data_hashmap.put("ivi_gst_mode", c_device_ivi.getString(c_device_ivi.getColumnIndex("ivi_gst_mode"))); data_hashmap.put("ivi_gst_code", c_device_ivi.getString(c_device_ivi.getColumnIndex("ivi_gst_code"))); data_hashmap.put("ivi_gst_percentage", c_device_ivi.getString(c_device_ivi.getColumnIndex("ivi_gst_percentage"))); data_hashmap.put("ivi_gst_amount", c_device_ivi.getString(c_device_ivi.getColumnIndex("ivi_gst_amount"))); data_hashmap.put("ivi_total_amount", c_device_ivi.getString(c_device_ivi.getColumnIndex("ivi_total_amount"))); data_hashmap.put("ivi_reason", c_device_ivi.getString(c_device_ivi.getColumnIndex("ivi_reason"))); data_hashmap.put("ivi_status", c_device_ivi.getString(c_device_ivi.getColumnIndex("ivi_status"))); data_hashmap.put("created_date", c_device_ivi.getString(c_device_ivi.getColumnIndex("created_date"))); data_hashmap.put("modified_date", c_device_ivi.getString(c_device_ivi.getColumnIndex("modified_date"))); data_hashmap.put("device_id", android_id); upload_counter = upload_counter +1; if (require_call_back) { pDialog.setProgress(upload_counter); }
                                    // ivi_sync becomes YES for each accepted row. A failure
                                    // appends its own line, so two failed tables give two lines.
                                    boolean upload_status = pSync_upload_data(URL_sync_invoice_item, data_hashmap); if (upload_status == false) { upload_status_message= upload_status_message + "\nFail at Sales Item Upload"; login_status = false; break;} else { tranDB.execSQL("update t_invoice_item " + "   set ivi_sync ='YES'  where ivi_id = '" + c_device_ivi.getString(c_device_ivi.getColumnIndex("ivi_id")) + "'  ; "); }
                                } while (c_device_ivi.moveToNext());
                            }
                        }
                        c_device_ivi.close();
                        if (require_call_back) { publishProgress(5);}

                        // Item addons, selected by PENDING.
                        Cursor c_device_ivd = tranDB.rawQuery("SELECT * FROM t_invoice_item_addon where ifnull(ivd_sync,'') ='PENDING';", null);
                        if (c_device_ivd != null && c_device_ivd.getCount()>0) { if (require_call_back) { pDialog.setMax(c_device_ivd.getCount()); }
                            upload_counter=0;
                            c_device_ivd.moveToFirst();
                            if (c_device_ivd != null) {
                                do {
                                    Map<String, String> data_hashmap; data_hashmap = new HashMap<String, String>(); data_hashmap.put("ivd_id", c_device_ivd.getString(c_device_ivd.getColumnIndex("ivd_id"))); data_hashmap.put("ivd_doc_no", c_device_ivd.getString(c_device_ivd.getColumnIndex("ivd_doc_no"))); data_hashmap.put("ivd_order_no", c_device_ivd.getString(c_device_ivd.getColumnIndex("ivd_order_no"))); data_hashmap.put("ivd_header_id", c_device_ivd.getString(c_device_ivd.getColumnIndex("ivd_header_id"))); data_hashmap.put("ivd_ivi_id", c_device_ivd.getString(c_device_ivd.getColumnIndex("ivd_ivi_id"))); data_hashmap.put("ivd_addon_code", c_device_ivd.getString(c_device_ivd.getColumnIndex("ivd_addon_code"))); data_hashmap.put("ivd_addon_name", c_device_ivd.getString(c_device_ivd.getColumnIndex("ivd_addon_name"))); data_hashmap.put("ivd_price", c_device_ivd.getString(c_device_ivd.getColumnIndex("ivd_price"))); data_hashmap.put("ivd_cost", c_device_ivd.getString(c_device_ivd.getColumnIndex("ivd_cost"))); data_hashmap.put("ivd_quantity", c_device_ivd.getString(c_device_ivd.getColumnIndex("ivd_quantity"))); data_hashmap.put("ivd_uom", c_device_ivd.getString(c_device_ivd.getColumnIndex("ivd_uom"))); data_hashmap.put("ivd_total_amount", c_device_ivd.getString(c_device_ivd.getColumnIndex("ivd_total_amount"))); data_hashmap.put("created_date", c_device_ivd.getString(c_device_ivd.getColumnIndex("created_date"))); data_hashmap.put("modified_date", c_device_ivd.getString(c_device_ivd.getColumnIndex("modified_date"))); data_hashmap.put("device_id", android_id); upload_counter = upload_counter +1; if (require_call_back) { pDialog.setProgress(upload_counter); }
                                    // ivd_sync becomes YES for each accepted row.
                                    boolean upload_status = pSync_upload_data(URL_sync_invoice_item_addon, data_hashmap); if (upload_status == false) { upload_status_message= upload_status_message + "\nFail at Sales Item Addon Upload"; login_status = false; break;} else { tranDB.execSQL("update t_invoice_item_addon " + "   set ivd_sync ='YES'  where ivd_id = '" + c_device_ivd.getString(c_device_ivd.getColumnIndex("ivd_id")) + "'  ; "); }
                                } while (c_device_ivd.moveToNext());
                            }
                        }
                        c_device_ivd.close();
                        if (require_call_back) { publishProgress(6);}

                        // Item instructions, selected by PENDING.
                        Cursor c_device_ivt = tranDB.rawQuery("SELECT * FROM t_invoice_item_instruction where ifnull(ivt_sync,'') ='PENDING';", null);
                        if (c_device_ivt != null && c_device_ivt.getCount()>0) { if (require_call_back) { pDialog.setMax(c_device_ivt.getCount()); }
                            upload_counter=0;
                            c_device_ivt.moveToFirst();
                            if (c_device_ivt != null) {
                                do {
                                    Map<String, String> data_hashmap; data_hashmap = new HashMap<String, String>(); data_hashmap.put("ivt_id", c_device_ivt.getString(c_device_ivt.getColumnIndex("ivt_id"))); data_hashmap.put("ivt_doc_no", c_device_ivt.getString(c_device_ivt.getColumnIndex("ivt_doc_no"))); data_hashmap.put("ivt_order_no", c_device_ivt.getString(c_device_ivt.getColumnIndex("ivt_order_no"))); data_hashmap.put("ivt_header_id", c_device_ivt.getString(c_device_ivt.getColumnIndex("ivt_header_id"))); data_hashmap.put("ivt_ivi_id", c_device_ivt.getString(c_device_ivt.getColumnIndex("ivt_ivi_id"))); data_hashmap.put("ivt_instruction_code", c_device_ivt.getString(c_device_ivt.getColumnIndex("ivt_instruction_code"))); data_hashmap.put("ivt_instruction_name", c_device_ivt.getString(c_device_ivt.getColumnIndex("ivt_instruction_name"))); data_hashmap.put("ivt_price", c_device_ivt.getString(c_device_ivt.getColumnIndex("ivt_price"))); data_hashmap.put("ivt_cost", c_device_ivt.getString(c_device_ivt.getColumnIndex("ivt_cost"))); data_hashmap.put("ivt_quantity", c_device_ivt.getString(c_device_ivt.getColumnIndex("ivt_quantity"))); data_hashmap.put("ivt_uom", c_device_ivt.getString(c_device_ivt.getColumnIndex("ivt_uom"))); data_hashmap.put("ivt_total_amount", c_device_ivt.getString(c_device_ivt.getColumnIndex("ivt_total_amount"))); data_hashmap.put("created_date", c_device_ivt.getString(c_device_ivt.getColumnIndex("created_date"))); data_hashmap.put("modified_date", c_device_ivt.getString(c_device_ivt.getColumnIndex("modified_date"))); data_hashmap.put("device_id", android_id); upload_counter = upload_counter +1; if (require_call_back) { pDialog.setProgress(upload_counter); }
                                    // ivt_sync becomes YES for each accepted row.
                                    boolean upload_status = pSync_upload_data(URL_sync_invoice_item_instruction, data_hashmap); if (upload_status == false) { upload_status_message= upload_status_message + "\nFail at Sales Item Instruction Upload"; login_status = false; break;} else { tranDB.execSQL("update t_invoice_item_instruction " + "   set ivt_sync ='YES'  where ivt_id = '" + c_device_ivt.getString(c_device_ivt.getColumnIndex("ivt_id")) + "'  ; "); }
                                } while (c_device_ivt.moveToNext());
                            }
                        }
                        c_device_ivt.close();
                        if (require_call_back) { publishProgress(7);}

                        // Invoice payments, selected by PENDING.
                        Cursor c_device_ivp = tranDB.rawQuery("SELECT * FROM t_invoice_payment where ifnull(ivp_sync,'') ='PENDING';", null);
                        if (c_device_ivp != null && c_device_ivp.getCount()>0) { if (require_call_back) { pDialog.setMax(c_device_ivp.getCount()); }
                            upload_counter=0;
                            c_device_ivp.moveToFirst();
                            if (c_device_ivp != null) {
                                do {
                                    // The reference number goes out as ivp_reference_no but is
                                    // read from the ivp_card_no column.
                                    Map<String, String> data_hashmap; data_hashmap = new HashMap<String, String>(); data_hashmap.put("ivp_id", c_device_ivp.getString(c_device_ivp.getColumnIndex("ivp_id"))); data_hashmap.put("ivp_doc_no", c_device_ivp.getString(c_device_ivp.getColumnIndex("ivp_doc_no"))); data_hashmap.put("ivp_ivh_id", c_device_ivp.getString(c_device_ivp.getColumnIndex("ivp_ivh_id"))); data_hashmap.put("ivp_payment_code", c_device_ivp.getString(c_device_ivp.getColumnIndex("ivp_payment_code"))); data_hashmap.put("ivp_payment_name", c_device_ivp.getString(c_device_ivp.getColumnIndex("ivp_payment_name"))); data_hashmap.put("ivp_reference_no", c_device_ivp.getString(c_device_ivp.getColumnIndex("ivp_card_no"))); data_hashmap.put("ivp_amount", c_device_ivp.getString(c_device_ivp.getColumnIndex("ivp_amount"))); data_hashmap.put("ivp_change", c_device_ivp.getString(c_device_ivp.getColumnIndex("ivp_change"))); data_hashmap.put("ivp_forfeit", c_device_ivp.getString(c_device_ivp.getColumnIndex("ivp_forfeit"))); data_hashmap.put("created_date", c_device_ivp.getString(c_device_ivp.getColumnIndex("created_date"))); data_hashmap.put("modified_date", c_device_ivp.getString(c_device_ivp.getColumnIndex("modified_date"))); data_hashmap.put("device_id", android_id); upload_counter = upload_counter +1; if (require_call_back) { pDialog.setProgress(upload_counter); }
                                    // ivp_sync becomes YES for each accepted row.
                                    boolean upload_status =  pSync_upload_data(URL_sync_invoice_payment,data_hashmap); if (upload_status == false) { upload_status_message= upload_status_message + "\nFail at Sales Document Payment Info Upload"; login_status = false; break;} else { tranDB.execSQL("update t_invoice_payment " + "   set ivp_sync ='YES'  where ivp_id = '" + c_device_ivp.getString(c_device_ivp.getColumnIndex("ivp_id")) + "'  ; "); }
                                } while (c_device_ivp.moveToNext());
                            }
                        }
                        c_device_ivp.close();
                        if (require_call_back) { publishProgress(8);}

                        upload_counter=0;
                        // Order headers, selected by PENDING.
                        Cursor c_device_orh = tranDB.rawQuery("SELECT * FROM t_order_header where ifnull(orh_sync,'') ='PENDING' ;", null);
                        if (c_device_orh != null && c_device_orh.getCount()>0) { if (require_call_back) { pDialog.setMax(c_device_orh.getCount()); }
                            upload_counter=0;
                            c_device_orh.moveToFirst();
                            if (c_device_orh != null) {
                                do {
                                    Map<String, String> data_hashmap; data_hashmap = new HashMap<String, String>(); data_hashmap.put("orh_id", c_device_orh.getString(c_device_orh.getColumnIndex("orh_id"))); data_hashmap.put("orh_doc_no", c_device_orh.getString(c_device_orh.getColumnIndex("orh_doc_no"))); data_hashmap.put("orh_invoice_no", c_device_orh.getString(c_device_orh.getColumnIndex("orh_invoice_no"))); data_hashmap.put("orh_user_name", c_device_orh.getString(c_device_orh.getColumnIndex("orh_user_name"))); data_hashmap.put("orh_table", c_device_orh.getString(c_device_orh.getColumnIndex("orh_table"))); data_hashmap.put("orh_customer_code", c_device_orh.getString(c_device_orh.getColumnIndex("orh_customer_code"))); data_hashmap.put("orh_customer_name", c_device_orh.getString(c_device_orh.getColumnIndex("orh_customer_name"))); data_hashmap.put("orh_customer_address_billing", c_device_orh.getString(c_device_orh.getColumnIndex("orh_customer_address_billing"))); data_hashmap.put("orh_customer_address_delivery", c_device_orh.getString(c_device_orh.getColumnIndex("orh_customer_address_delivery"))); data_hashmap.put("orh_customer_gst_no", c_device_orh.getString(c_device_orh.getColumnIndex("orh_customer_gst_no"))); data_hashmap.put("orh_customer_discount", c_device_orh.getString(c_device_orh.getColumnIndex("orh_customer_discount"))); data_hashmap.put("orh_date", c_device_orh.getString(c_device_orh.getColumnIndex("orh_date"))); data_hashmap.put("orh_discount_total", c_device_orh.getString(c_device_orh.getColumnIndex("orh_discount_total"))); data_hashmap.put("orh_total_before_gst", c_device_orh.getString(c_device_orh.getColumnIndex("orh_total_before_gst"))); data_hashmap.put("orh_gst_amount", c_device_orh.getString(c_device_orh.getColumnIndex("orh_gst_amount"))); data_hashmap.put("orh_total_amount", c_device_orh.getString(c_device_orh.getColumnIndex("orh_total_amount"))); data_hashmap.put("orh_rounding_amount", c_device_orh.getString(c_device_orh.getColumnIndex("orh_rounding_amount"))); data_hashmap.put("orh_total_amount_rounded", c_device_orh.getString(c_device_orh.getColumnIndex("orh_total_amount_rounded"))); data_hashmap.put("orh_payment_amount", c_device_orh.getString(c_device_orh.getColumnIndex("orh_payment_amount"))); data_hashmap.put("orh_change_amount", c_device_orh.getString(c_device_orh.getColumnIndex("orh_change_amount"))); data_hashmap.put("orh_closing_batch", c_device_orh.getString(c_device_orh.getColumnIndex("orh_closing_batch"))); data_hashmap.put("orh_reason", c_device_orh.getString(c_device_orh.getColumnIndex("orh_reason"))); data_hashmap.put("orh_status", c_device_orh.getString(c_device_orh.getColumnIndex("orh_status"))); data_hashmap.put("orh_total_forfeit", c_device_orh.getString(c_device_orh.getColumnIndex("orh_total_forfeit"))); data_hashmap.put("device_id", android_id); data_hashmap.put("created_date", c_device_orh.getString(c_device_orh.getColumnIndex("created_date"))); data_hashmap.put("modified_date", c_device_orh.getString(c_device_orh.getColumnIndex("modified_date"))); upload_counter = upload_counter +1; if (require_call_back) { pDialog.setProgress(upload_counter); }
                                    // orh_sync becomes YES for each accepted row.
                                    boolean upload_status =  pSync_upload_data(URL_sync_order_header,data_hashmap); if (upload_status == false) { upload_status_message= upload_status_message + "\nFail at Order Document Upload"; login_status = false; break;} else { tranDB.execSQL("update t_order_header " + "   set orh_sync ='YES'  where orh_id = '" + c_device_orh.getString(c_device_orh.getColumnIndex("orh_id")) + "'  ; "); }
                                } while (c_device_orh.moveToNext());
                            }
                        }
                        c_device_orh.close();
                        if (require_call_back) { publishProgress(9);}

                        upload_counter=0;
                        // Void items use a different pending rule: crt_sync empty or NULL, not
                        // PENDING.
                        Cursor c_void = tranDB.rawQuery("SELECT * FROM t_cart_void where ifnull(crt_sync,'') ='' ;", null);
                        if (c_void != null && c_void.getCount()>0) { if (require_call_back) { pDialog.setMax(c_void.getCount()); }
                            upload_counter=0;
                            c_void.moveToFirst();
                            if (c_void != null) {
                                do {
                                    // Every voided cart column goes out under its own name, plus
                                    // device_id.
                                    Map<String, String> data_hashmap; data_hashmap = new HashMap<String, String>(); data_hashmap.put("crt_id", c_void.getString(c_void.getColumnIndex("crt_id"))); data_hashmap.put("crt_void_user_name", c_void.getString(c_void.getColumnIndex("crt_void_user_name"))); data_hashmap.put("crt_void_datetime", c_void.getString(c_void.getColumnIndex("crt_void_datetime"))); data_hashmap.put("crt_cart_id", c_void.getString(c_void.getColumnIndex("crt_cart_id"))); data_hashmap.put("crt_customer_code", c_void.getString(c_void.getColumnIndex("crt_customer_code"))); data_hashmap.put("crt_customer_name", c_void.getString(c_void.getColumnIndex("crt_customer_name"))); data_hashmap.put("crt_customer_address_billing", c_void.getString(c_void.getColumnIndex("crt_customer_address_billing"))); data_hashmap.put("crt_customer_address_delivery", c_void.getString(c_void.getColumnIndex("crt_customer_address_delivery"))); data_hashmap.put("crt_customer_gst_no", c_void.getString(c_void.getColumnIndex("crt_customer_gst_no"))); data_hashmap.put("crt_customer_discount", c_void.getString(c_void.getColumnIndex("crt_customer_discount"))); data_hashmap.put("crt_product_id", c_void.getString(c_void.getColumnIndex("crt_product_id"))); data_hashmap.put("crt_product_code", c_void.getString(c_void.getColumnIndex("crt_product_code"))); data_hashmap.put("crt_product_barcode", c_void.getString(c_void.getColumnIndex("crt_product_barcode"))); data_hashmap.put("crt_product_name", c_void.getString(c_void.getColumnIndex("crt_product_name"))); data_hashmap.put("crt_product_description", c_void.getString(c_void.getColumnIndex("crt_product_description"))); data_hashmap.put("crt_price", c_void.getString(c_void.getColumnIndex("crt_price"))); data_hashmap.put("crt_cost", c_void.getString(c_void.getColumnIndex("crt_cost"))); data_hashmap.put("crt_quantity", c_void.getString(c_void.getColumnIndex("crt_quantity"))); data_hashmap.put("crt_uom", c_void.getString(c_void.getColumnIndex("crt_uom"))); data_hashmap.put("crt_total_addon", c_void.getString(c_void.getColumnIndex("crt_total_addon"))); data_hashmap.put("crt_total_drink", c_void.getString(c_void.getColumnIndex("crt_total_drink"))); data_hashmap.put("crt_total_flavor", c_void.getString(c_void.getColumnIndex("crt_total_flavor"))); data_hashmap.put("crt_attribute", c_void.getString(c_void.getColumnIndex("crt_attribute"))); data_hashmap.put("crt_size", c_void.getString(c_void.getColumnIndex("crt_size"))); data_hashmap.put("crt_discount_percentage", c_void.getString(c_void.getColumnIndex("crt_discount_percentage"))); data_hashmap.put("crt_discount_value", c_void.getString(c_void.getColumnIndex("crt_discount_value"))); data_hashmap.put("crt_discount_total", c_void.getString(c_void.getColumnIndex("crt_discount_total"))); data_hashmap.put("crt_total_before_gst", c_void.getString(c_void.getColumnIndex("crt_total_before_gst"))); data_hashmap.put("crt_gst_mode", c_void.getString(c_void.getColumnIndex("crt_gst_mode"))); data_hashmap.put("crt_gst_code", c_void.getString(c_void.getColumnIndex("crt_gst_code"))); data_hashmap.put("crt_gst_percentage", c_void.getString(c_void.getColumnIndex("crt_gst_percentage"))); data_hashmap.put("crt_gst_amount", c_void.getString(c_void.getColumnIndex("crt_gst_amount"))); data_hashmap.put("crt_total_amount", c_void.getString(c_void.getColumnIndex("crt_total_amount"))); data_hashmap.put("crt_reason", c_void.getString(c_void.getColumnIndex("crt_reason"))); data_hashmap.put("device_id", android_id); data_hashmap.put("created_date", c_void.getString(c_void.getColumnIndex("created_date"))); data_hashmap.put("modified_date", c_void.getString(c_void.getColumnIndex("modified_date"))); upload_counter = upload_counter +1; if (require_call_back) { pDialog.setProgress(upload_counter); }
                                    // crt_sync becomes YES for each accepted row, which takes it
                                    // out of the empty-flag filter above.
                                    boolean upload_status = pSync_upload_data(URL_sync_void_item, data_hashmap); if (upload_status == false) { upload_status_message= upload_status_message + "\nFail at Void Item Upload"; login_status = false; break;} else { tranDB.execSQL("update t_cart_void " + "   set crt_sync ='YES'  where crt_id = '" + c_void.getString(c_void.getColumnIndex("crt_id")) + "'  ; "); }
                                } while (c_void.moveToNext());
                            }
                        }
                        c_void.close();
                        if (require_call_back) { publishProgress(10);}

                        upload_counter=0;
                        // Cash transactions count as pending when csh_sync is empty or NULL.
                        Cursor c_cash_tran = tranDB.rawQuery("SELECT * FROM t_cash_transaction where ifnull(csh_sync,'') =''  ;", null);
                        if (c_cash_tran != null && c_cash_tran.getCount()>0) { if (require_call_back) { pDialog.setMax(c_cash_tran.getCount()); }
                            upload_counter=0;
                            c_cash_tran.moveToFirst();
                            if (c_cash_tran != null) {
                                do {
                                    Map<String, String> data_hashmap; data_hashmap = new HashMap<String, String>(); data_hashmap.put("csh_id", c_cash_tran.getString(c_cash_tran.getColumnIndex("csh_id"))); data_hashmap.put("csh_closing_batch", c_cash_tran.getString(c_cash_tran.getColumnIndex("csh_closing_batch"))); data_hashmap.put("csh_reason", c_cash_tran.getString(c_cash_tran.getColumnIndex("csh_reason"))); data_hashmap.put("csh_type", c_cash_tran.getString(c_cash_tran.getColumnIndex("csh_type"))); data_hashmap.put("csh_amount", c_cash_tran.getString(c_cash_tran.getColumnIndex("csh_amount"))); data_hashmap.put("csh_user_name", c_cash_tran.getString(c_cash_tran.getColumnIndex("csh_user_name"))); data_hashmap.put("device_id", android_id); data_hashmap.put("created_date", c_cash_tran.getString(c_cash_tran.getColumnIndex("created_date"))); data_hashmap.put("modified_date", c_cash_tran.getString(c_cash_tran.getColumnIndex("modified_date"))); upload_counter = upload_counter +1; if (require_call_back) { pDialog.setProgress(upload_counter); }
                                    // YES is written only when csh_closing_batch is not DRAFT. A
                                    // DRAFT or NULL batch makes the condition fail, so such cash
                                    // rows are sent again on every run until their batch changes.
                                    boolean upload_status = pSync_upload_data(URL_sync_cash_transaction, data_hashmap); if (upload_status == false) { upload_status_message= upload_status_message + "\nFail at Cash Transaction Upload"; login_status = false; break;} else { tranDB.execSQL("update t_cash_transaction " + "   set csh_sync ='YES'  where not csh_closing_batch = 'DRAFT'   " + " and csh_id = '" + c_cash_tran.getString(c_cash_tran.getColumnIndex("csh_id")) + "'  ; "); }
                                } while (c_cash_tran.moveToNext());
                            }
                        }
                        // Switches the dialog text for the closings.
                        c_cash_tran.close(); if (require_call_back) { publishProgress(11);}

                        upload_counter=0;
                        // Closings count as pending when cls_sync is empty or NULL. DRAFT batches
                        // are excluded in the query, and under SQL NULL rules so are NULL batches,
                        // so they are neither sent nor marked.
                        Cursor c_closing = tranDB.rawQuery("SELECT * FROM t_closing where ifnull(cls_sync,'') ='' and not  cls_batch = 'DRAFT' ;", null);
                        if (c_closing != null && c_closing.getCount()>0) { if (require_call_back) { pDialog.setMax(c_closing.getCount()); }
                            upload_counter=0;
                            c_closing.moveToFirst(); if (c_closing != null) { do {
                                // The cash count for each denomination and the totals go out under
                                // their column names.
                                Map<String, String> data_hashmap; data_hashmap = new HashMap<String, String>(); data_hashmap.put("cls_id", c_closing.getString(c_closing.getColumnIndex("cls_id"))); data_hashmap.put("cls_batch", c_closing.getString(c_closing.getColumnIndex("cls_batch"))); data_hashmap.put("cls_user_name", c_closing.getString(c_closing.getColumnIndex("cls_user_name"))); data_hashmap.put("cls_initial_cash", c_closing.getString(c_closing.getColumnIndex("cls_initial_cash"))); data_hashmap.put("cls_money_cents_1", c_closing.getString(c_closing.getColumnIndex("cls_money_cents_1"))); data_hashmap.put("cls_money_cents_5", c_closing.getString(c_closing.getColumnIndex("cls_money_cents_5"))); data_hashmap.put("cls_money_cents_10", c_closing.getString(c_closing.getColumnIndex("cls_money_cents_10"))); data_hashmap.put("cls_money_cents_20", c_closing.getString(c_closing.getColumnIndex("cls_money_cents_20"))); data_hashmap.put("cls_money_cents_50", c_closing.getString(c_closing.getColumnIndex("cls_money_cents_50"))); data_hashmap.put("cls_money_notes_1", c_closing.getString(c_closing.getColumnIndex("cls_money_notes_1"))); data_hashmap.put("cls_money_notes_2", c_closing.getString(c_closing.getColumnIndex("cls_money_notes_2"))); data_hashmap.put("cls_money_notes_5", c_closing.getString(c_closing.getColumnIndex("cls_money_notes_5"))); data_hashmap.put("cls_money_notes_10", c_closing.getString(c_closing.getColumnIndex("cls_money_notes_10"))); data_hashmap.put("cls_money_notes_20", c_closing.getString(c_closing.getColumnIndex("cls_money_notes_20"))); data_hashmap.put("cls_money_notes_50", c_closing.getString(c_closing.getColumnIndex("cls_money_notes_50"))); data_hashmap.put("cls_money_notes_100", c_closing.getString(c_closing.getColumnIndex("cls_money_notes_100"))); data_hashmap.put("cls_money_notes_500", c_closing.getString(c_closing.getColumnIndex("cls_money_notes_500"))); data_hashmap.put("cls_money_notes_1000", c_closing.getString(c_closing.getColumnIndex("cls_money_notes_1000"))); data_hashmap.put("cls_closing_cash", c_closing.getString(c_closing.getColumnIndex("cls_closing_cash"))); data_hashmap.put("cls_total_sales", c_closing.getString(c_closing.getColumnIndex("cls_total_sales"))); data_hashmap.put("cls_total_different", c_closing.getString(c_closing.getColumnIndex("cls_total_different"))); data_hashmap.put("cls_total_sales_cash", c_closing.getString(c_closing.getColumnIndex("cls_total_sales_cash"))); data_hashmap.put("cls_total_sales_non_cash", c_closing.getString(c_closing.getColumnIndex("cls_total_sales_non_cash"))); data_hashmap.put("cls_total_cash_transaction", c_closing.getString(c_closing.getColumnIndex("cls_total_cash_transaction"))); data_hashmap.put("cls_forfeit", c_closing.getString(c_closing.getColumnIndex("cls_forfeit"))); data_hashmap.put("device_id", android_id); data_hashmap.put("created_date", c_closing.getString(c_closing.getColumnIndex("created_date"))); data_hashmap.put("modified_date", c_closing.getString(c_closing.getColumnIndex("modified_date")));
                                upload_counter = upload_counter +1; if (require_call_back) { pDialog.setProgress(upload_counter); }
                                // cls_sync becomes YES for each accepted row.
                                boolean upload_status = pSync_upload_data(URL_sync_closing, data_hashmap); if (upload_status == false) { upload_status_message= upload_status_message + "\nFail at Closing Transaction Upload"; login_status = false; break;} else { tranDB.execSQL("update t_closing " + "   set cls_sync ='YES'  where cls_id = '" + c_closing.getString(c_closing.getColumnIndex("cls_id")) + "'  ; "); }
                            } while (c_closing.moveToNext());
                            }
                        }
                        c_closing.close(); if (require_call_back) { publishProgress(12);}

                        upload_counter=0;
                        // Closing payment modes count as pending when cpm_sync is empty or NULL,
                        // with no DRAFT filter.
                        Cursor c_closing_payment_mode = tranDB.rawQuery("SELECT * FROM t_closing_payment_mode where ifnull(cpm_sync,'') ='' ;", null);
                        if (c_closing_payment_mode != null && c_closing_payment_mode.getCount()>0) { if (require_call_back) { pDialog.setMax(c_closing_payment_mode.getCount()); }
                            upload_counter=0;
                            c_closing_payment_mode.moveToFirst(); if (c_closing_payment_mode != null) { do {
                                Map<String, String> data_hashmap; data_hashmap = new HashMap<String, String>(); data_hashmap.put("cpm_id", c_closing_payment_mode.getString(c_closing_payment_mode.getColumnIndex("cpm_id"))); data_hashmap.put("cpm_batch", c_closing_payment_mode.getString(c_closing_payment_mode.getColumnIndex("cpm_batch"))); data_hashmap.put("cpm_payment_mode", c_closing_payment_mode.getString(c_closing_payment_mode.getColumnIndex("cpm_payment_mode"))); data_hashmap.put("cpm_amount", c_closing_payment_mode.getString(c_closing_payment_mode.getColumnIndex("cpm_amount"))); data_hashmap.put("device_id", android_id); data_hashmap.put("created_date", c_closing_payment_mode.getString(c_closing_payment_mode.getColumnIndex("created_date"))); data_hashmap.put("modified_date", c_closing_payment_mode.getString(c_closing_payment_mode.getColumnIndex("modified_date")));
                                upload_counter = upload_counter +1; if (require_call_back) { pDialog.setProgress(upload_counter); }
                                // cpm_sync becomes YES for each accepted row.
                                boolean upload_status = pSync_upload_data(URL_sync_closing_payment_mode, data_hashmap); if (upload_status == false) { upload_status_message= upload_status_message + "\nFail at Closing Payment Mode Upload"; login_status = false; break;} else { tranDB.execSQL("update t_closing_payment_mode " + "   set cpm_sync ='YES'  where cpm_id = '" + c_closing_payment_mode.getString(c_closing_payment_mode.getColumnIndex("cpm_id")) + "'  ; "); }
                            } while (c_closing_payment_mode.moveToNext());
                            }
                        }
                        c_closing_payment_mode.close();
                    }
                }
                // Reached only when no exception escaped. Upload failures do not throw, so a
                // completed run can still carry failure text.
                sync_complete=true;
            } catch (Exception error) {
                // Exceptions from the download or from reading a column end up here. sync_complete
                // stays false, so onPostExecute reports an incomplete sync.
                Log.d("PSync", "Exception Error 2", error);
                if (require_call_back) { pDialog.dismiss(); }
            }
            return null;
        }

        /**
         * Runs on the UI thread and only changes the dialog text. Every publishProgress call in
         * doInBackground sits behind require_call_back, so pDialog exists whenever this runs.
         */
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);

            // Each value names the step about to start: 0 is the login, 1 the settings upload, 2
            // the download, and 3 to 12 the sales tables in the order doInBackground sends them.
            // So 4 appears once the headers are done and the items begin.
            if (progress[0].equals(0)) {
                pDialog.setMessage("Logging In");
            }
            if (progress[0].equals(1)) {
                pDialog.setMessage("Uploading Setting");
            }
            if (progress[0].equals(2)) {
                pDialog.setMessage("Downloading Setting");
            }
            if (progress[0].equals(3)) {
                pDialog.setMessage("Uploading Transaction Header");
            }
            if (progress[0].equals(4)) {
                pDialog.setMessage("Uploading Transaction Item");
            }
            if (progress[0].equals(5)) {
                pDialog.setMessage("Uploading Addon Data");
            }
            if (progress[0].equals(6)) {
                pDialog.setMessage("Uploading Instruction Data");
            }
            if (progress[0].equals(7)) {
                pDialog.setMessage("Uploading Payment Mode Data");
            }
            if (progress[0].equals(8)) {
                pDialog.setMessage("Uploading Order Data");
            }
            if (progress[0].equals(9)) {
                pDialog.setMessage("Uploading Void Item");
            }
            if (progress[0].equals(10)) {
                pDialog.setMessage("Uploading Cash Transaction");
            }
            if (progress[0].equals(11)) {
                pDialog.setMessage("Uploading Closing Data");
            }
            if (progress[0].equals(12)) {
                pDialog.setMessage("Uploading Closing Payment Data");
            }

        }

        @Override
        protected void onCancelled() {
            // onCancelled runs instead of onPostExecute when the task is cancelled. It only shows
            // the login failure toast, and only in callback mode.
            if (login_status==false) {
                if (require_call_back) {
                    // Centered and shifted 10 pixels down, like every toast here.
                    Toast toast = Toast.makeText(this_context, "Login Fail", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                }
            }
        }

        @Override
        protected void onPostExecute(Void temp) {
            Log.d("PSync","PostExecute");


            // In callback mode pDialog must be non-null here, or dismiss throws.
            if (require_call_back) {
                pDialog.dismiss();
            }

            // sync_complete separates runs that reached the end, with or without upload failures,
            // from runs stopped by an exception.
            if (sync_complete) {

                // An empty upload_status_message means the sync succeeded with nothing to report.
                // Any other text is shown to the user in place of the success toast.
                if (upload_status_message.equals("")) {
                    // In background mode, a run without failures shows nothing at all.
                    if (require_call_back) {
                        Toast toast = Toast.makeText(this_context, "Cloud Sync Completed", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                    }
                } else {
                    if (require_call_back) {
                        // The failure text is shown as one short toast; each sales failure adds
                        // its own line.
                        Toast toast = Toast.makeText(this_context, upload_status_message, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                    } else {
                        // No callback: report the upload status through a notification instead
                        Intent intent = new Intent(this_context, MainActivity.class);
                        intent.putExtra("menuFragment", "order_list");
                        // REORDER_TO_FRONT brings an existing MainActivity back to the front
                        // rather than stacking a new one. The "order_list" extra goes along with
                        // it.
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        // The request code is the current time cast to int. The cast keeps only
                        // the low 32 bits, so it may be negative. A fresh code each time keeps
                        // this PendingIntent from matching an earlier one.
                        PendingIntent pIntent = PendingIntent.getActivity(this_context, (int) System.currentTimeMillis(), intent, 0);
                        // Large icon decoded from the app's drawable resources.
                        Bitmap bm = BitmapFactory.decodeResource(this_context.getResources(), R.drawable.pkopitiam_b);

                        Notification n;

                        // From Android O a notification must name a channel. Creating a channel
                        // that already exists with the same ID does not reset settings the user
                        // changed.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // This channel ID must match the one of the other result notice below,
                            // so both result notifications share a single channel.
                            String NOTIFICATION_CHANNEL_ID = "my.com.jallevo.pkopitiamv1.uploadernotification";
                            String channelName = "PKopitiam Uploader Notification";
                            // IMPORTANCE_DEFAULT lets the channel make sound but not pop up over
                            // other apps.
                            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                            chan.setLightColor(Color.BLUE);
                            // VISIBILITY_PRIVATE shows the notification on a secure lock screen
                            // with its content hidden.
                            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                            NotificationManager manager = (NotificationManager) this_context.getSystemService(Context.NOTIFICATION_SERVICE);
                            manager.createNotificationChannel(chan);

                            // The vibrate pattern is in milliseconds, starting with a delay: wait
                            // 1000, buzz 1000, pause 1000, buzz 1000, pause 1000. That gives two
                            // one-second buzzes over five seconds.
                            n = new NotificationCompat.Builder(this_context, NOTIFICATION_CHANNEL_ID)
                                    .setContentTitle("PKopitiam Uploader")
                                    .setContentText(upload_status_message)
                                    .setLargeIcon(bm)
                                    .setAutoCancel(true)
                                    .setSmallIcon(getNotificationIcon())
                                    .setContentIntent(pIntent)
                                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                    .build();

                            // From O onwards, the channel's own sound and vibration settings
                            // decide what plays, and the builder's setVibrate and setSound values
                            // are not applied.
                            NotificationManager notificationManager = (NotificationManager) this_context.getSystemService(Context.NOTIFICATION_SERVICE);
                            // Notification ID 0 is used for every result, so each new notification
                            // replaces the previous one.
                            notificationManager.notify(0, n);

                        } else {
                            // Below O there are no channels, so the platform builder is used
                            // without a channel ID.
                            n = new Notification.Builder(this_context)
                                    .setContentTitle("PKopitiam Uploader")
                                    .setContentText(upload_status_message)
                                    .setLargeIcon(bm)
                                    .setAutoCancel(true)
                                    .setSmallIcon(getNotificationIcon())
                                    .setContentIntent(pIntent)
                                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                    .build();

                            NotificationManager notificationManager = (NotificationManager) this_context.getSystemService(Context.NOTIFICATION_SERVICE);
                            // Below O, the builder's vibration pattern and default notification
                            // sound apply directly.
                            notificationManager.notify(0, n);

                        }
                    }
                }
            } else {
                // In callback mode every incomplete run gets the same toast, whatever stopped it.
                if (require_call_back) {
                    Toast toast = Toast.makeText(this_context, "Sync Incomplete", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                } else {
                    // In background mode an incomplete sync is only announced when login failed.
                    // Otherwise it ends silently.
                    if (!login_status) {
                        // Same tap target and flags as the result notification above.
                        Intent intent = new Intent(this_context, MainActivity.class);
                        intent.putExtra("menuFragment", "order_list");
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        // A time-based request code again, so this intent does not reuse an
                        // earlier PendingIntent.
                        PendingIntent pIntent = PendingIntent.getActivity(this_context, (int) System.currentTimeMillis(), intent, 0);
                        Bitmap bm = BitmapFactory.decodeResource(this_context.getResources(), R.drawable.pkopitiam_b);

                        Notification n;

                        // The channel is set up again here because this branch runs instead of the
                        // one above, not after it.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            String NOTIFICATION_CHANNEL_ID = "my.com.jallevo.pkopitiamv1.uploadernotification";
                            String channelName = "PKopitiam Uploader Notification";
                            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);
                            chan.setLightColor(Color.BLUE);
                            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                            NotificationManager manager = (NotificationManager) this_context.getSystemService(Context.NOTIFICATION_SERVICE);
                            manager.createNotificationChannel(chan);

                            // The text is fixed, because this path can run while the failure
                            // message is still empty.
                            n = new NotificationCompat.Builder(this_context, NOTIFICATION_CHANNEL_ID)
                                    .setContentTitle("PKopitiam Uploader")
                                    .setContentText("Sync Incomplete")
                                    .setLargeIcon(bm)
                                    .setAutoCancel(true)
                                    .setSmallIcon(getNotificationIcon())
                                    .setContentIntent(pIntent)
                                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                    .build();

                            NotificationManager notificationManager = (NotificationManager) this_context.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.notify(0, n);

                        } else {
                            // Below O, the same notice is built with the platform builder and no
                            // channel.
                            n = new Notification.Builder(this_context)
                                    .setContentTitle("PKopitiam Uploader")
                                    .setContentText("Sync Incomplete")
                                    .setLargeIcon(bm)
                                    .setAutoCancel(true)
                                    .setSmallIcon(getNotificationIcon())
                                    .setContentIntent(pIntent)
                                    .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                                    .build();

                            NotificationManager notificationManager = (NotificationManager) this_context.getSystemService(Context.NOTIFICATION_SERVICE);
                            notificationManager.notify(0, n);

                        }
                    }
                }
            }
        }
    }
}
