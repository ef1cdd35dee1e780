package my.com.jallevo.pkopitiamv1;

import android.database.sqlite.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import cloudserver.CloudServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * J39-J42: each report's e-mail reaches the mail service of the cloud server with its subject,
 * the recipient set_email and the report; the reply's message shows. The account and set_email
 * are set in t_setting by SQL, and the day's one sale is put in by SQL, as the Setting and
 * product screens that would type them in are not in the build.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportMailTest {

    MainActivity main;
    CloudServer server;
    String today;

    @Before
    public void start() {
        main = Program.main(null, null);
        server = Program.cloud_server("kopi", "secret");
        Program.database("pkopitiam_db").execSQL("update t_setting set set_cloud_username = 'kopi', set_cloud_password = 'secret', set_email = 'boss@kopi.example'");

        // Two Kopi O at 5.00, 6 % tax, paid 20.00 cash.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        today = now.substring(0, 10);
        SQLiteDatabase tranDB = Program.database("pkopitiam_transaction_db");
        tranDB.execSQL("insert into t_invoice_header (ivh_id, ivh_doc_no, ivh_date, ivh_discount_total, ivh_total_before_gst, ivh_gst_amount, ivh_total_amount, ivh_rounding_amount,"
                + " ivh_total_amount_rounded, ivh_payment_amount, ivh_change_amount, ivh_total_forfeit, ivh_status, created_date, modified_date)"
                + " values (1, '1001', ?, 0, 10, 0.6, 10.6, 0, 10.6, 20, 9.4, 0, 'POSTED', ?, ?)", new Object[]{today, now, now});
        tranDB.execSQL("insert into t_invoice_item (ivi_header_id, ivi_doc_no, ivi_product_code, ivi_product_name, ivi_category_code, ivi_category_name, ivi_quantity, ivi_price,"
                + " ivi_total_before_gst, ivi_gst_code, ivi_gst_percentage, ivi_gst_amount, ivi_total_amount, ivi_status, created_date, modified_date)"
                + " values (1, '1001', 'P1', 'Kopi O', 'C1', 'Drinks', 2, 5, 10, 'SR', 6, 0.6, 10.6, 'POSTED', ?, ?)", new Object[]{now, now});
        tranDB.execSQL("insert into t_invoice_payment (ivp_ivh_id, ivp_doc_no, ivp_payment_code, ivp_payment_name, ivp_amount, ivp_change, ivp_forfeit, created_date, modified_date)"
                + " values (1, '1001', 'CASH', 'Cash', 20, 9.4, 0, ?, ?)", new Object[]{now, now});
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void today_sales_by_mail() {
        Map<String, String> mail = mail("Today Sales");
        assertEquals("PKopitiam: Today Sales (" + today + ")", mail.get("t"));
        assertTrue(mail.get("c"), mail.get("c").contains("<tr><td>Before GST</td><td>10.00</td></tr><tr><td>GST Amount</td><td>0.60</td></tr>")
                && mail.get("c").contains("<td>Total by Payment Mode</td><td>(CASH) 10.60<br></td>"));
    }

    @Test
    public void sales_summary_by_mail() {
        Map<String, String> mail = mail("Sales Summary");
        assertEquals("PKopitiam: Monthly Sales Summary (" + today.substring(0, 8) + "01 to " + today + ")", mail.get("t"));
        assertTrue(mail.get("c"), mail.get("c").contains("<tr><td>" + today + "</td><td>1</td><td>10.60</td></tr><tr><td>Total</td><td>1</td><td>10.60</td></tr>"));
    }

    @Test
    public void product_analysis_by_mail() {
        Map<String, String> mail = mail("Product Analysis");
        assertEquals("PKopitiam: Product Analysis Report (" + today + " to " + today + ")", mail.get("t"));
        assertTrue(mail.get("c"), mail.get("c").contains("<tr><td>Drinks</td><td></td><td></td></tr><tr><td>Kopi O</td><td>2.0</td><td>10.00</td></tr>"));

        // The screen by category mails the rows of the page on show.
        mail = mail("Product Analysis by Category");
        assertEquals("PKiosk: Product Analysis Report (" + today.substring(0, 8) + "01 to " + today + ")", mail.get("t"));
        assertTrue(mail.get("c"), mail.get("c").contains("<tr><td>Kopi O</td><td>2</td><td>10.00</td></tr><tr><td>Total</td><td>2</td><td>10.00</td></tr>"));
    }

    @Test
    public void gst_by_document_by_mail() {
        Map<String, String> mail = mail("GST by Document");
        assertEquals("PKopitiam: GST by Document Report (" + today + " to " + today + ")", mail.get("t"));
        assertTrue(mail.get("c"), mail.get("c").contains("<tr><td>1001</td><td>" + today + "</td><td>10.00</td><td>6.00</td><td>0.60</td><td>10.60</td></tr>"));
    }

    @Test
    public void without_an_email_set_each_report_screen_says_so() {
        Program.database("pkopitiam_db").execSQL("update t_setting set set_email = ''");
        for (String report : new String[]{"Today Sales", "Sales Summary", "Product Analysis", "Product Analysis by Category", "GST by Document"}) {
            Program.open(main, report);
            ShadowToast.reset();
            Program.click(main, R.id.btn_email);
            Program.tasks();
            assertEquals(report, "Please define your email at System Setting", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(server.mails().isEmpty());
    }

    // Opens a report and mails it: the reply's message shows. Returns the mail the server kept.
    private Map<String, String> mail(String report) {
        int before = server.mails().size();
        Program.open(main, report);
        Program.click(main, R.id.btn_email);
        Program.tasks();
        assertEquals("Email sent to boss@kopi.example", ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, server.mails().size());
        Map<String, String> mail = server.mails().get(before);
        assertEquals("boss@kopi.example", mail.get("r"));
        return mail;
    }
}
