/*
 * Shows a product sales report over a date range, with one tab per category from t_category plus a
 * leading "All" tab. Each tab is a report_product_tab_content page built with the tab's category
 * code and the current range. The date pickers rewrite the range strings and ask the page on show
 * to redraw. Print sends the range to print_product_report on a worker thread; the printer link
 * opens when the view is built and closes in onDestroy. Email takes the HTML rows of the page on
 * show, wraps them in two tables, and sends them as GET query parameters to the sync server
 * script. The XML reply supplies a message for a toast.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class f_report_product_tabs extends Fragment {

    /**
     * Both databases are opened in onCreateView and closed in onDestroy.
     */
    SQLiteDatabase posDB, tranDB;

    /**
     * Number of tabs, shared by every instance because it is static; it is set from mytablist
     * before the adapter is attached, since getCount reads it.
     */
    public static int int_items = 0;
    ListView transactionList;
    private int hr, min, sec;
    String entered_search_word;
    /**
     * Start date parts; the month is zero-based, as Calendar and DatePicker use it, and these
     * values seed the start picker.
     */
    private int yr, mon, dy;
    /**
     * End date parts, zero-based month, seeding the end picker.
     */
    private int yr2, mon2, dy2;
    Calendar selectedDate;
    CalendarView cal;
    SwipeRefreshLayout TransactionSwipeRefreshLayout;

    String URL_send_mail = "";
    String cloud_username = "";
    String cloud_password = "";
    String cloud_password_raw = "";
    String email_data_product_sales = "";
    String email_data_addon_sales = "";
    String email_title = "";
    String email_to = "";
    String email_data = "";

    TableLayout report_table;
    TableLayout report_table2;
    TextView textview_selected_date_start;
    TextView textview_selected_date_end;
    TextView textview_total_amount_top;

    print_product_report MyPrintReport;

    /**
     * Range bounds as yyyy-MM-dd text; a month index of 0 becomes "01" and day 5 becomes "05". New
     * pages, refreshes, print and email all read these.
     */
    String report_selected_date_start;
    String report_selected_date_end;

    NodeList nodelist_upload;
    ProgressDialog pDialog;

    /**
     * Static, so onDestroyView clears them; the posted tab setup checks them for null in case the
     * view is gone before it runs.
     */
    public static TabLayout tabLayout;
    public static ViewPager viewPager;

    MyAdapter this_tab_adapter;

    /**
     * One map per tab holding "code" and "name"; list index equals pager position, with "ALL" at
     * 0.
     */
    ArrayList<HashMap<String, String>> mytablist = new ArrayList<HashMap<String, String>>();
    HashMap<String, String> map = new HashMap<String, String>();

    /**
     * Page on show for each position, keyed by the position as a string and kept current by the
     * adapter; refresh and email read it.
     */
    Map<String, report_product_tab_content> mMyFragList = new HashMap<String, report_product_tab_content>();

    /**
     * The context argument is not used; a new, empty fragment is returned.
     */
    public static Fragment newInstance(Context context) {
        return new f_report_product_tabs();
    }

    /**
     Inflate the layout for this fragment
     **/
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.f_report_product, null);

        posDB = getActivity().openOrCreateDatabase("pkopitiam_db", Context.MODE_PRIVATE, null);
        tranDB = getActivity().openOrCreateDatabase("pkopitiam_transaction_db", Context.MODE_PRIVATE, null);

        /** Get Email to */
        Cursor c_setting = posDB.rawQuery("select * from t_setting ", null );
        // Only the first t_setting row is read; with no row email_to stays "", and the email
        // button stops at that check.
        if (c_setting != null && c_setting.moveToFirst()){
            email_to = c_setting.getString(c_setting.getColumnIndex("set_email"));
        }
        c_setting.close();
        /** Get Email to */

        Calendar cal = Calendar.getInstance();
        yr = cal.get(Calendar.YEAR);
        mon = cal.get(Calendar.MONTH);
        // The range defaults to the first day of the current month through today.
        dy = 1;
        hr = cal.get(Calendar.HOUR_OF_DAY);
        min = cal.get(Calendar.MINUTE);
        sec = cal.get(Calendar.SECOND);
        yr2 = cal.get(Calendar.YEAR);
        mon2 = cal.get(Calendar.MONTH);
        dy2 = cal.get(Calendar.DATE);
        textview_selected_date_start = (TextView)view.findViewById(R.id.txt_selected_date_start);
        textview_selected_date_end = (TextView)view.findViewById(R.id.txt_selected_date_end);

        report_selected_date_start = yr + "-" + String.format("%02d", (mon+1)) + "-" + String.format("%02d", dy);
        report_selected_date_end = yr2 + "-" + String.format("%02d", (mon2+1)) + "-" + String.format("%02d", dy2);
        textview_selected_date_start.setText(report_selected_date_start);
        textview_selected_date_end.setText(report_selected_date_end);

        // Starts the page map afresh for this view; the adapter fills it as pages are created or
        // reattached.
        mMyFragList = new HashMap<String, report_product_tab_content>();

        // Get all category details
        Cursor c = posDB.rawQuery("SELECT * FROM t_category    order by cat_sorting  ", null );
        // The "All" entry goes first, so the category in cursor row i sits at pager position i+1.
        map = new HashMap<String, String>();
        map.put("code", "ALL");
        map.put("name", "All");
        mytablist.add(map);
        if (c != null && c.getCount() > 0){
            int c_cat_code_col = c.getColumnIndex("cat_code");
            int c_cat_name_col = c.getColumnIndex("cat_name");
            c.moveToFirst();
            if (c != null) {
                do {
                        map = new HashMap<String, String>();
                        map.put("code", c.getString(c_cat_code_col));
                        map.put("name", c.getString(c_cat_name_col));
                        mytablist.add(map);
                } while (c.moveToNext());
            }
        }
        c.close();


        tabLayout = (TabLayout)view.findViewById(R.id.tabs);
        viewPager = (ViewPager) view.findViewById(R.id.viewpager);

        // Must precede setAdapter, because the adapter sizes itself from int_items.
        int_items = mytablist.size();
        this_tab_adapter = new MyAdapter(getChildFragmentManager());
        viewPager.setAdapter(this_tab_adapter);

        // Pages up to two positions either side of the current one are kept alive, so their
        // mMyFragList entries still point at live fragments.
        viewPager.setOffscreenPageLimit(2);

        // Tab setup is posted so it runs after layout.
        tabLayout.post(new Runnable() {
            @Override
            public void run() {
                if (tabLayout != null && viewPager != null) {
                    tabLayout.setupWithViewPager(viewPager);
                }
            }
        });

        ImageButton btn_choose_date_start = (ImageButton) view.findViewById(R.id.btn_choose_date_start);
        btn_choose_date_start.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The picker opens on the current start date, and dateListener receives the
                // choice.
                DatePickerDialog dpDialog = new DatePickerDialog(getActivity(), R.style.datepicker,dateListener, yr, mon, dy);
                dpDialog.show();
            }
        });

        ImageButton btn_choose_date_end = (ImageButton) view.findViewById(R.id.btn_choose_date_end);
        btn_choose_date_end.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DatePickerDialog dpDialog = new DatePickerDialog(getActivity(), R.style.datepicker,dateListener2, yr2, mon2, dy2);
                dpDialog.show();
            }
        });

        ImageButton button_print = (ImageButton) view.findViewById(R.id.btn_print);
        button_print.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Printing runs off the UI thread and always uses category "ALL" and "AMOUNT",
                // whichever tab is shown; the range is read when the task runs.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        MyPrintReport.print(report_selected_date_start, report_selected_date_end, "ALL", "AMOUNT");
                    }
                });
            }
        });
        // Created here, before any click can arrive, because clicks are only delivered after
        // onCreateView returns; the printer link opens on a worker thread, and an IOException is
        // only printed.
        MyPrintReport= new print_product_report(getContext());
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

        ImageButton button_email = (ImageButton)view.findViewById(R.id.btn_email);
        button_email.setOnClickListener(new View.OnClickListener() {
            public void onClick(android.view.View v) {
                /** Check Email To */
                if(email_to.equals("")){
                    Toast toast = Toast.makeText(getActivity(), "Please define your email at System Setting", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                    return;
                }
                /** Check Email To */

                /** Check network */
                if(!isNetworkConnected()){
                    Toast toast = Toast.makeText(getActivity(), "No Internet Connection", Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 10);
                    toast.show();
                    return;
                }
                /** Check network */

                email_title = "PKiosk: Product Analysis Report (" + report_selected_date_start + " to " + report_selected_date_end + ")";
                // The rows are those of the page on show, which builds them with its tables.
                report_product_tab_content page = mMyFragList.get(String.valueOf(viewPager.getCurrentItem()));
                // Copies the page's prepared rows into fields that send_email reads on its worker
                // thread.
                email_data_product_sales = page.email_data_product_sales;
                email_data_addon_sales = page.email_data_addon_sales;

                // A fresh task is built for each click, because an AsyncTask instance can run only
                // once.
                send_email mySend_Email = new send_email();
                mySend_Email.execute();
            }
        });

        return view;
    }

    public String get_start_date(){
        return report_selected_date_start;
    }

    public String get_end_date(){
        return report_selected_date_end;
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onDestroyView(){
        // Clears the static views after the view hierarchy is destroyed, so they no longer refer
        // to destroyed widgets.
        super.onDestroyView();
        tabLayout = null;
        viewPager = null;
    }

    @Override
    public  void onDestroy(){
        super.onDestroy();

        // Each database is closed only if it is still open.
        if (posDB.isOpen()) {
            posDB.close();
        }
        if (tranDB.isOpen()) {
            tranDB.close();
        }
        try {
            // Closes the printer link; an IOException is only printed.
            MyPrintReport.closeBT();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Finds the category code for the current position (position 0 gives "ALL") and the page at
     * that position, then has that page redraw for the current range. It relies on the adapter
     * having registered that page.
     */
    public void refresh_fragment_report(){
        int pos = viewPager.getCurrentItem();
        HashMap<String, String> tmpData = mytablist.get(pos);
        mMyFragList.get(String.valueOf(pos)).display_report(report_selected_date_start, report_selected_date_end, tmpData.get("code"));
    }


    /**
     * FragmentPagerAdapter calls getItem only when no fragment exists for a position.
     * instantiateItem also records fragments that the child fragment manager reuses, so
     * mMyFragList tracks the live page either way.
     */
    public class MyAdapter extends FragmentPagerAdapter {

        public MyAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            HashMap<String, String> tmpData = mytablist.get(position);
            // A new page takes the tab's code and the range as it stands at creation time.
            report_product_tab_content this_fragment = new report_product_tab_content(getContext(), tmpData.get("code"), report_selected_date_start, report_selected_date_end);
            mMyFragList.put(String.valueOf(position), this_fragment);

            return this_fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The superclass returns either the existing fragment for this position or the one
            // getItem made.
            Object this_item = super.instantiateItem(container, position);
            mMyFragList.put(String.valueOf(position), (report_product_tab_content) this_item);
            return this_item;
        }

        @Override
        public int getCount() {
            return int_items;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mytablist.get(position).get("name");
        }

    }

    /**
     * Stores the chosen start parts, rebuilds the start string with the month shifted from
     * zero-based (monthOfYear 2 gives "03"), shows it, and redraws the current page.
     */
    private DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(
                DatePicker view,
                int year, int monthOfYear,int dayOfMonth) {
            yr = year;
            mon = monthOfYear;
            dy = dayOfMonth;

            report_selected_date_start = yr + "-" + String.format("%02d", (mon+1)) + "-" + String.format("%02d", dy);
            textview_selected_date_start.setText(report_selected_date_start);
            // Change Date
            refresh_fragment_report();
        }
    };

    /**
     * Same as dateListener, for the end of the range.
     */
    private DatePickerDialog.OnDateSetListener dateListener2 = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(
                DatePicker view,
                int year, int monthOfYear,int dayOfMonth) {
            yr2 = year;
            mon2 = monthOfYear;
            dy2 = dayOfMonth;

            report_selected_date_end = yr2 + "-" + String.format("%02d", (mon2+1)) + "-" + String.format("%02d", dy2);
            textview_selected_date_end.setText(report_selected_date_end);
            // Change Date
            refresh_fragment_report();
        }
    };

    /**
     * Returns the text of the first child of the first sTag element under eElement, or "" when
     * that element is empty. If the tag is absent, item(0) is null and the call throws; the
     * per-element catch in doInBackground logs that.
     */
    private static String getNode(String sTag, Element eElement) {
        NodeList nlList= eElement.getElementsByTagName(sTag).item(0).getChildNodes();
        if(nlList.item(0) == null){
            return "";
        }else {
            Node nValue = nlList.item(0);
            return nValue.getNodeValue();
        }
    }

    /**
     * Hex MD5 of the string's default-charset bytes. Each byte is printed as two uppercase hex
     * digits, so -1 gives "FF", and the whole string is then lowercased. Sixteen bytes give 32
     * characters, and "" is returned if the algorithm is unavailable.
     */
    public static final String md5(final String toEncrypt) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("md5");
            digest.update(toEncrypt.getBytes());
            final byte[] bytes = digest.digest();
            final StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bytes.length; i++) {
                sb.append(String.format("%02X", bytes[i]));
            }
            return sb.toString().toLowerCase();
        } catch (NoSuchAlgorithmException exc) {
            exc.printStackTrace();
            return "";
        }
    }

    /**
     * onPreExecute runs on the UI thread to read credentials and show the dialog, doInBackground
     * builds the body and makes the request, and onPostExecute dismisses the dialog and reports
     * the result.
     */
    public class send_email extends AsyncTask<String, Integer, Void> {
        String cloud_msg;
        String send_result = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The endpoint is the sync server base URL from resources with the script path
            // appended.
            URL_send_mail = getString(R.string.system_sync_server_url) + "/sendmail/sendmail.php";

            Cursor cursor = posDB.rawQuery("select * from t_setting ", null );
            if (cursor != null && cursor.moveToFirst()){
                // Credentials come from the first t_setting row, and the password is sent as its
                // md5 hex form.
                cloud_username = cursor.getString(cursor.getColumnIndex("set_cloud_username"));
                cloud_password_raw = cursor.getString(cursor.getColumnIndex("set_cloud_password"));
                cloud_password = md5(cloud_password_raw);
            }
            cursor.close();

            // Reset so that an empty value at the end means no reply message was read, which shows
            // the failure toast.
            cloud_msg = "";
            pDialog = new ProgressDialog(getActivity());
            pDialog.setTitle("Email Reporting");
            pDialog.setMessage("Sending...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.setProgressStyle(pDialog.STYLE_HORIZONTAL);
            pDialog.setProgress(0);
            // A max of 1 lets onPostExecute mark the bar complete with setProgress(1).
            pDialog.setMax(1);
            // show it
            pDialog.show();
        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected Void doInBackground(String... Url) {

            // Builds two HTML tables, products then add-ons, each with a bold header row; the
            // page's row strings are inserted as they are.
            email_data = "";
            email_data = email_data + "<br>";
            email_data = email_data + "<table>";
            email_data = email_data + "<tr>";
            email_data = email_data + "<td><b>"+"Product"+"</b></td>";
            email_data = email_data + "<td><b>"+"Quantity"+"</b></td>";
            email_data = email_data + "<td><b>"+"Amount"+"</b></td>";
            email_data = email_data + "</tr>";
            email_data = email_data + email_data_product_sales;
            email_data = email_data + "</table>";
            email_data = email_data + "<br>";
            email_data = email_data + "<table>";
            email_data = email_data + "<tr>";
            email_data = email_data + "<td><b>"+"Addon"+"</b></td>";
            email_data = email_data + "<td><b>"+"Quantity"+"</b></td>";
            email_data = email_data + "<td><b>"+"Amount"+"</b></td>";
            email_data = email_data + "</tr>";
            email_data = email_data + email_data_addon_sales;
            email_data = email_data + "</table>";

            // Send mail request
            String upload_link = URL_send_mail + "?u=" + Uri.encode(String.valueOf(cloud_username)) + "&p=" + Uri.encode(String.valueOf(cloud_password)) + "&t=" + Uri.encode(String.valueOf(email_title))  + "&r=" + Uri.encode(String.valueOf(email_to)) + "&c=" + Uri.encode(String.valueOf(email_data));

            HttpURLConnection urlConnection = null;
            try {
                URL url = new URL(upload_link);
                Log.d("EmailReporting","Connect: " + URL_send_mail);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoOutput(true);

                // Connect
                urlConnection.connect();
                Log.d("EmailReporting","Connected");

                // Get Response
                InputStream inputStream = urlConnection.getInputStream();
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                // Entity references in the reply are not expanded during parsing.
                dbf.setExpandEntityReferences(false);
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(new InputSource(inputStream));
                inputStream.close();
                doc.getDocumentElement().normalize();
                // The reply is read as a list of email elements; cloud_msg ends up as the message
                // of the last one, and both status branches read the same field.
                nodelist_upload = doc.getElementsByTagName("email");
                Log.d("EmailReporting","Getting Send Mail Result");
                for (int temp = 0; temp < nodelist_upload.getLength(); temp++){
                    try{
                        Node nNode = nodelist_upload.item(temp);
                        if(nNode.getNodeType() == Node.ELEMENT_NODE){
                            Element eElement = (Element) nNode;
                            if(getNode("status", eElement).equals("SUCCESS")){
                                cloud_msg = getNode("message", eElement);
                            }else{
                                cloud_msg = getNode("message", eElement);
                            }
                            Log.d("EmailReporting","Login Message: " + cloud_msg);
                        }
                    } catch (Exception e) {
                        Log.e("EmailReporting","XML Parsing Exception ", e);
                        e.printStackTrace();
                    }
                }
            } catch (MalformedURLException e) {
                // On any of these failures cloud_msg stays "", so the toast reports that sending
                // failed.
                Log.d("EmailReporting","URL Malformed ", e);
                e.printStackTrace();
            } catch (ProtocolException e) {
                Log.d("EmailReporting","Protocal Exception ", e);
                e.printStackTrace();
            } catch (IOException e) {
                Log.d("EmailReporting", "IO Exception ", e);
                e.printStackTrace();
            } catch (ParserConfigurationException e) {
                Log.d("EmailReporting", "Configuration Exception ", e);
                e.printStackTrace();
            } catch (SAXException e) {
                Log.d("EmailReporting", "SAX Exception ", e);
                e.printStackTrace();
            } finally {
                // The connection is released whether or not the request succeeded.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            // The dialog is cancelable, so cancelling the task also dismisses it here.
            pDialog.dismiss();
        }

        @Override
        protected void onPostExecute(Void args) {
            pDialog.setProgress(1);
            pDialog.dismiss();

            // Show Message
            Toast toast = Toast.makeText(getActivity(), cloud_msg.equals("") ? "Email sending failed" : cloud_msg, Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 10);
            toast.show();
        }

    }

    private boolean isNetworkConnected() {
        // Returns true whenever the system reports an active network; it does not check that the
        // server can be reached.
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo() != null;
    }

}
