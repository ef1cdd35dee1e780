/*
 * Shows a sales summary for the current business day and lets the user print it or email it. The
 * business day starts at a cut-off time read from the settings table. onCreateView opens both
 * local databases, works out the period's start and end strings, and runs two queries over posted
 * invoices in that period. It fills the text views and also keeps formatted copies of each total
 * in the email_data_* fields. The send_email task later turns those cached strings into an HTML
 * table, sends it as query parameters of a GET request and shows the message from the XML reply. A
 * print helper is opened on a background thread in onCreateView and closed, along with both
 * databases, in onDestroy.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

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
import java.util.Calendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class f_today extends Fragment {

    TextView textview_total_amount_top , textview_payment_mode , textView_report_period  ;
    TextView textview_total_discount, textview_total_before_gst , textview_total_gst
            , textview_total_before_rounding, textview_total_rounding, textview_total_rounded;


    /**
     * Parts of the current time (no suffix), of the period start (suffix 2) and of the period end
     * (suffix 3). Months are zero-based as Calendar returns them, so the formatting code adds one.
     */
    private int yr, mon, dy, hr, min, sec;
    private int yr2, mon2, dy2, hr2, min2, sec2;
    private int yr3, mon3, dy3, hr3, min3, sec3;

    SQLiteDatabase posDB;
    SQLiteDatabase tranDB;

    /**
     * Date part of the period start only, as yyyy-MM-dd. It is passed to the print call and put in
     * the email title.
     */
    String report_selected_date;

    print_summary_report MyPrintReport;

    /**
     * Set by send_email.doInBackground to the email elements of the server's XML reply.
     */
    NodeList nodelist_upload;

    String URL_send_mail = "";
    String cloud_username = "";
    String cloud_password = "";
    /**
     * The plain setting value. cloud_password holds its lowercase hex MD5 digest, and only the
     * digest goes into the request.
     */
    String cloud_password_raw = "";

    ProgressDialog pDialog;

    /**
     * Must be in HH:mm form because onCreateView reads characters 0-1 as the hour and 3-4 as the
     * minute. A value such as 6:30 makes Integer.valueOf throw, because the first substring is
     * "6:".
     */
    String set_cut_off_time = "00:00";
    Integer cut_off_hour = 0 , cut_off_min = 0;

    /**
     * Formatted totals stored by onCreateView so that the background email task can read them
     * without touching any view.
     */
    String email_data_total_discount = "";
    String email_data_before_gst = "";
    String email_data_gst = "";
    String email_data_before_rounding = "";
    String email_data_rounding = "";
    String email_data_rounded = "";
    /**
     * Built by appending in onCreateView, one "(code) amount<br>" entry per payment-code row.
     */
    String email_data_payment_mode = "";

    String email_title = "";
    String email_to = "";
    String email_data = "";

    /**
     * Both bounds are written as yyyy-MM-dd HH:mm:ss plus a trailing space. The SQL compares them
     * with created_date as strings.
     */
    String report_selected_date_start = "";
    String report_selected_date_end = "";

    /**
     * The context argument is not used. Each call returns a new fragment whose fields start at
     * their default values.
     */
    public static Fragment newInstance(Context context) {
        return new f_today();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Both databases stay open for the fragment's lifetime and are closed in onDestroy.
        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);

        View view = inflater.inflate(R.layout.f_today, null);

        //--- Paramter ---
        Cursor c_setting = posDB.rawQuery("select * from t_setting ", null);
        // Only the first settings row is read. If the table has no rows, the defaults stay: a
        // 00:00 cut-off and an empty email address, which later blocks emailing.
        if ((c_setting != null) && (c_setting.moveToFirst()))
        {
            set_cut_off_time = c_setting.getString(c_setting.getColumnIndex("set_cut_off_time"));
            email_to = c_setting.getString(c_setting.getColumnIndex("set_email"));
        }
        c_setting.close();


        textview_total_amount_top = (TextView) view.findViewById(R.id.txt_total_amount);
        textview_total_discount = (TextView) view.findViewById(R.id.total_discount);
        textview_total_before_gst = (TextView) view.findViewById(R.id.total_before_gst);
        textview_total_gst = (TextView) view.findViewById(R.id.total_gst);
        textview_total_before_rounding=(TextView) view.findViewById(R.id.total_before_rounding);
        textview_total_rounding=(TextView) view.findViewById(R.id.total_rounding);
        textview_total_rounded=(TextView) view.findViewById(R.id.total_rounded);
        textview_payment_mode = (TextView) view.findViewById(R.id.total_by_payment_mode);
        textView_report_period = (TextView) view.findViewById(R.id.report_period);

        // The current moment. It decides which business day the report covers.
        Calendar c = Calendar.getInstance();
        yr = c.get(Calendar.YEAR);
        mon = c.get(Calendar.MONTH);
        dy = c.get(Calendar.DAY_OF_MONTH);
        hr = c.get(Calendar.HOUR_OF_DAY);
        min = c.get(Calendar.MINUTE);
        sec = c.get(Calendar.SECOND);

        // For a cut-off of 06:30 this gives cut_off_hour 6 and cut_off_min 30.
        cut_off_hour = Integer.valueOf(set_cut_off_time.substring(0,2)) ;
        cut_off_min = Integer.valueOf(set_cut_off_time.substring(3,5)) ;

        Calendar c_start = Calendar.getInstance();
        // The business day starts at today's date at the cut-off time. If that moment is still in
        // the future, the day began at yesterday's cut-off. For example, with a 06:30 cut-off, at
        // 03:10 the start is 06:30 of the previous day, and at 09:00 it is 06:30 of the same day.
        c_start.set(yr,mon,dy, cut_off_hour, cut_off_min, 0);
        c_start.set(Calendar.MILLISECOND, 0);
        if (c_start.after(c)) {
            c_start.add(Calendar.DAY_OF_MONTH, -1);
        }

        // These fields must be read before the end time is worked out. c_end below refers to this
        // same Calendar object, and its additions move it.
        yr2 = c_start.get(Calendar.YEAR);
        mon2 = c_start.get(Calendar.MONTH);
        dy2 = c_start.get(Calendar.DAY_OF_MONTH);
        hr2 = c_start.get(Calendar.HOUR_OF_DAY);
        min2 = c_start.get(Calendar.MINUTE);
        sec2 = c_start.get(Calendar.SECOND);

        // Month is zero-based in Calendar, hence mon2+1. Zero padding keeps every part at a fixed
        // width, so string comparison in SQL follows time order.
        report_selected_date_start = yr2 + "-" + String.format("%02d", (mon2+1)) + "-" + String.format("%02d", dy2) + " ";
        report_selected_date_start += String.format("%02d", (hr2 + 0)) + ":" + String.format("%02d", (min2+0)) + ":" + String.format("%02d", (sec2))+ " ";

        // the period ends 23:59:59 after the cut-off start
        Calendar c_end = Calendar.getInstance();
        // The assignment makes c_end the same object as c_start, so the instance created on the
        // line above is dropped. Adding 23:59:59 moves a 06:30:00 start to 06:29:59 on the
        // following day.
        c_end = c_start;
        c_end.add(Calendar.HOUR, 23);
        c_end.add(Calendar.MINUTE, 59);
        c_end.add(Calendar.SECOND, 59);

        yr3 = c_end.get(Calendar.YEAR);
        mon3 = c_end.get(Calendar.MONTH);
        dy3 = c_end.get(Calendar.DAY_OF_MONTH);
        hr3 = c_end.get(Calendar.HOUR_OF_DAY);
        min3 = c_end.get(Calendar.MINUTE);
        sec3 = c_end.get(Calendar.SECOND);

        report_selected_date_end = yr3 + "-" + String.format("%02d", (mon3+1)) + "-" + String.format("%02d", dy3) + " ";
        report_selected_date_end += String.format("%02d", (hr3 + 0)) + ":" + String.format("%02d", (min3+0)) + ":" + String.format("%02d", (sec3))+ " ";

        // The screen shows the full start and end timestamps. report_selected_date below keeps
        // only the start date.
        textView_report_period.setText(report_selected_date_start + " ~ " + report_selected_date_end);
        report_selected_date = yr2 + "-" + String.format("%02d", (mon2+1)) + "-" + String.format("%02d", dy2);

        // Totals over posted invoice headers whose created_date falls between the two bound
        // strings. An aggregate query without GROUP BY returns one row, so moveToFirst succeeds
        // even when no invoice matches.
        Cursor cursor_amount = tranDB.rawQuery("Select " +
                "sum(ivh_discount_total) as total_discount, " +
                "  sum(ivh_total_before_gst) as total_before_gst ," +
                "  sum(ivh_gst_amount) as total_gst, " +
                "  sum(ivh_total_amount) as total_amount," +
                "  sum(ivh_rounding_amount) as total_rounding," +
                "  sum(ivh_total_amount_rounded) as total_rounded " +

                "  from t_invoice_header "+
                " where created_date >= '" + report_selected_date_start  + "'" +
                " and created_date <= '" + report_selected_date_end   + "'" +
                " and ivh_status  = 'POSTED'   ; " , null);
        if ((cursor_amount != null) && (cursor_amount.moveToFirst()))
        {
            // The top label and the rounded-total label show the same sum of
            // ivh_total_amount_rounded.
            textview_total_amount_top.setText(String.valueOf(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounded")))));
            textview_total_discount.setText(String.valueOf(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_discount")))));
            textview_total_before_gst.setText(String.valueOf(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_before_gst")))));
            textview_total_gst.setText(String.valueOf(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_gst")))));
            textview_total_before_rounding.setText(String.valueOf(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_amount")))));
            textview_total_rounding.setText(String.valueOf(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounding")))));
            textview_total_rounded.setText(String.valueOf(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounded")))));

            // The same values as the labels above, kept as strings for the email body.
            email_data_total_discount  = String.valueOf(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_discount"))));
            email_data_before_gst  = String.valueOf(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_before_gst"))));
            email_data_gst  = String.valueOf(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_gst"))));
            email_data_before_rounding  = String.valueOf(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_amount"))));
            email_data_rounding  = String.valueOf(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounding"))));
            email_data_rounded  = String.valueOf(String.format("%.2f", cursor_amount.getFloat(cursor_amount.getColumnIndex("total_rounded"))));
        }
        cursor_amount.close();

        String payment_mode_text = "";
        // For each payment code, the net amount is tendered amount minus change minus forfeit,
        // summed over posted invoices in the period. For example, a 50.00 payment with 8.40 change
        // and no forfeit adds 41.60 to its code.
        String sql = "SELECT ivp_payment_code ,    sum(ivp_amount - ivp_change - ivp_forfeit ) as total   FROM t_invoice_header a , t_invoice_payment  b   where ivh_id = ivp_ivh_id    and ivh_status  = 'POSTED' " +
                " and a.created_date >= '" + report_selected_date_start  + "'" +
                " and a.created_date <= '" + report_selected_date_end   + "'" +
                "   group by ivp_payment_code  ";

        Cursor c_payment_mode = tranDB.rawQuery(sql, null);
        // A grouped query returns no rows when nothing matches. The count check skips the loop in
        // that case, and the payment label ends up empty.
        if (c_payment_mode != null && c_payment_mode.getCount() > 0) {
            c_payment_mode.moveToFirst();
            if (c_payment_mode != null) {

                do {
                    // The screen text ends each entry with a newline, while the email text ends it
                    // with an HTML line break.
                    payment_mode_text += "("+c_payment_mode.getString(c_payment_mode.getColumnIndex("ivp_payment_code"))+ ") ";
                    payment_mode_text += String.format("%.2f",c_payment_mode.getFloat(c_payment_mode.getColumnIndex("total")));
                    payment_mode_text += "\n";

                    email_data_payment_mode += "("+c_payment_mode.getString(c_payment_mode.getColumnIndex("ivp_payment_code"))+ ") ";
                    email_data_payment_mode += String.format("%.2f",c_payment_mode.getFloat(c_payment_mode.getColumnIndex("total")));
                    email_data_payment_mode += "<br>";

                } while (c_payment_mode.moveToNext());
            }
        }
        c_payment_mode.close();

        textview_payment_mode.setText(payment_mode_text);


        ImageButton btn_print = (ImageButton) view.findViewById(R.id.btn_print);
        // Printing goes through AsyncTask.execute, so the click handler returns at once. The print
        // call gets the date-only string.
        btn_print.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        MyPrintReport.print(report_selected_date);
                    }
                });
            }
        });

        // Set during onCreateView, which runs before any click can be handled on the main thread,
        // so the print listener always finds it assigned. openBT runs in the background, and an
        // IOException there is only logged.
        MyPrintReport = new print_summary_report(getContext());
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    MyPrintReport.openBT();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });


        ImageButton btn_email = (ImageButton) view.findViewById(R.id.btn_email);
        btn_email.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // An empty address from settings stops the send with a prompt. Only after that is
                // the network checked.
                if (email_to.equals("")){
                    Toast toast = Toast.makeText(getActivity(), "Please define your email at System Setting",  Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                } else {

                    if (isNetworkConnected()) {
                        // The title carries the start date of the business day, not the end date.
                        email_title = "PKopitiam: Today Sales (" + report_selected_date + ")";
                        send_email mySend_Email = new send_email();
                        mySend_Email.execute();
                    } else {
                        Toast toast = Toast.makeText(getActivity(), "No Internet Connection", Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 10);
                        toast.show();
                    }
                }
            }
        });


        return view;
    }

    /**
     * AsyncTask runs onPreExecute on the main thread to load credentials and show a dialog.
     * doInBackground builds the HTML body and calls the server. onPostExecute closes the dialog
     * and shows cloud_msg.
     */
    public class send_email extends AsyncTask<String, Integer, Void> {

        String send_result = "";
        String cloud_msg;

        protected void onPreExecute() {
            super.onPreExecute();

            // The endpoint is the sync server base URL from string resources plus a fixed path.
            URL_send_mail = getString(R.string.system_sync_server_url) + "/sendmail/sendmail.php";

            Cursor c = posDB.rawQuery("select * from t_setting ", null);
            // Credentials are read again from the first settings row on every send. If there is no
            // row, the values from any earlier send, or empty strings, are used.
            if ((c != null) && (c.moveToFirst())) {
                cloud_username = c.getString(c.getColumnIndex("set_cloud_username"));
                cloud_password_raw = c.getString(c.getColumnIndex("set_cloud_password"));
                cloud_password = md5(cloud_password_raw);
            }
            c.close();

            cloud_msg = "";

            pDialog = new ProgressDialog(getActivity());
            pDialog.setTitle("Email Reporting");
            pDialog.setMessage("Sending...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setProgress(0);
            // The maximum is 1, with progress 0 here and 1 in onPostExecute. No progress in
            // between is ever published.
            pDialog.setMax(1);
            pDialog.show();
        }

        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
        }

        protected Void doInBackground(String... Url) {


            // The body is rebuilt on every send from the cached email_data_* strings. The
            // payment-mode cell already contains <br> separators.
            email_data = "";
            email_data += "<br>";
            email_data += "<table>";
            email_data += "<tr>";
            email_data += "<td><b>Description</b></td>";
            email_data += "<td><b>Amount</b></td>";
            email_data += "</tr>";

            email_data += "<tr>";
            email_data += "<td>Discount</td>";
            email_data += "<td>"+email_data_total_discount+"</td>";
            email_data += "</tr>";

            email_data += "<tr>";
            email_data += "<td>Before GST</td>";
            email_data += "<td>"+email_data_before_gst+"</td>";
            email_data += "</tr>";

            email_data += "<tr>";
            email_data += "<td>GST Amount</td>";
            email_data += "<td>"+email_data_gst+"</td>";
            email_data += "</tr>";

            email_data += "<tr>";
            email_data += "<td>Before Rounding</td>";
            email_data += "<td>"+email_data_before_rounding+"</td>";
            email_data += "</tr>";

            email_data += "<tr>";
            email_data += "<td>Amount Rounded</td>";
            email_data += "<td>"+email_data_rounded+"</td>";
            email_data += "</tr>";

            email_data += "<tr>";
            email_data += "<td>Total by Payment Mode</td>";
            email_data += "<td>"+email_data_payment_mode+"</td>";
            email_data += "</tr>";

            email_data += "</table>";



            // Every value, the whole HTML body included, goes into the query string, each part
            // encoded with Uri.encode.
            String upload_link = URL_send_mail + "?u=" + Uri.encode(String.valueOf(cloud_username)) + "&p=" + Uri.encode(String.valueOf(cloud_password)) +
                    "&t=" + Uri.encode(String.valueOf(email_title)) + "&r=" + Uri.encode(String.valueOf(email_to)) +
                    "&c=" + Uri.encode(String.valueOf(email_data));
            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(upload_link);
                Log.d("EmailReporting", "Connect: " + URL_send_mail);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(true);
                urlConnection.connect();
                Log.d("EmailReporting", "Connected");

                InputStream inputStream = urlConnection.getInputStream();

                // The reply is parsed as XML with entity-reference expansion turned off.
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new InputSource(inputStream));
                inputStream.close();
                doc.getDocumentElement().normalize();
                // Whatever the status value, each email element's message becomes cloud_msg, so
                // with several elements the last one wins. With none, cloud_msg stays empty and
                // the toast is blank.
                nodelist_upload = doc.getElementsByTagName("email");

                Log.d("EmailReporting", "Getting Send Mail Result");

                for (int temp = 0; temp < nodelist_upload.getLength(); temp++) {
                    // getNode throws when status or message is missing. That element is logged and
                    // skipped, and the rest are still read.
                    try {
                        Node nNode = nodelist_upload.item(temp);
                        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
                            Element eElement = (Element) nNode;

                            if (getNode("status", eElement).equals("SUCCESS")) {
                                cloud_msg = getNode("message", eElement);
                            } else {
                                cloud_msg = getNode("message", eElement);
                            }
                            Log.d("EmailReporting", "Login Message: " + cloud_msg);
                        }
                    } catch (Exception e) {
                        Log.e("EmailReporting", "XML Parsing Exception ", e);
                        e.printStackTrace();
                    }
                }

            } catch (MalformedURLException e) {
                // Every connection or parsing failure gives the user the same message.
                cloud_msg = "Email sending failed";
                Log.d("EmailReporting", "URL Malformed ", e);
                e.printStackTrace();
            } catch (ProtocolException e) {
                cloud_msg = "Email sending failed";
                Log.d("EmailReporting", "Protocal Exception ", e);
                e.printStackTrace();
            } catch (IOException e) {
                cloud_msg = "Email sending failed";
                Log.d("EmailReporting", "IO Exception ", e);
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                cloud_msg = "Email sending failed";
                Log.d("EmailReporting", "Configuration Exception ", e);
                e.printStackTrace();
            } catch (SAXException e) {
                cloud_msg = "Email sending failed";
                Log.d("EmailReporting", "SAX Exception ", e);
                e.printStackTrace();
            } finally {
                // The connection is released whether the request succeeded or failed.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

            return null;
        }

        protected void onCancelled() {
            // The dialog was made cancelable. Cancelling only closes it and shows no message.
            pDialog.dismiss();
        }

        protected void onPostExecute(Void args) {

            // Runs on the main thread after doInBackground, so the dialog and toast can be touched
            // here.
            pDialog.setProgress(1);
            pDialog.dismiss();


            Toast toast = Toast.makeText(getActivity(), "" + cloud_msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();


        }

    }

    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onDestroy() {

        // Closes the two databases opened in onCreateView and then the print connection. The
        // isOpen checks mean a database that is already closed is not closed again.
        super.onDestroy();

        if (posDB.isOpen()){
            posDB.close();
        }
        if (tranDB.isOpen()){
            tranDB.close();
        }

        try {
            MyPrintReport.closeBT();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Rounds half-up to at most two decimals by formatting and then parsing back. For example,
     * 0.125 becomes 0.13, and 2.5 stays 2.5 because # drops trailing zeros.
     */
    double roundTwoDecimals(double d) {
        DecimalFormat twoDForm = new DecimalFormat("#.##");
        twoDForm.setRoundingMode(RoundingMode.HALF_UP);
        return Double.valueOf(twoDForm.format(d));
    }

    /**
     * Returns the text of the first child of the first descendant named sTag. If that element has
     * no children, it returns an empty string. If there is no such element, item(0) is null and
     * the call throws NullPointerException.
     */
    private static String getNode(String sTag, Element eElement) {
        NodeList nlList = eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        if (nlList.item(0) == null) {
            return "";
        } else {
            Node nValue = nlList.item(0);
            return nValue.getNodeValue();
        }
    }

    /**
     * Hex string of the MD5 digest of s, using the platform default charset. Each byte is masked
     * to 0..255 and padded to two lowercase digits, so 0x0A becomes 0a and the result is 32
     * characters long. An empty string comes back only if MD5 is unavailable.
     */
    public static final String md5(final String s) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * True whenever some network is active. This does not check that the network actually reaches
     * the server.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

}
