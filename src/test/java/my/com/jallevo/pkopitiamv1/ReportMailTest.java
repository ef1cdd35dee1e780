/*
 * Robolectric tests that mail each sales report to a local CloudServer and inspect the mail it
 * stores. The setup types the cloud account and the recipient into Setting and rings up one sale
 * of two Kopi O, so every report carries the same 10.00 sale. The mail helper opens a report, taps
 * its e-mail button, runs Program.tasks(), then checks the toast and that exactly one new mail was
 * kept.
 */
package my.com.jallevo.pkopitiamv1;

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
 * Each report's e-mail reaches the mail service of the cloud server with its subject,
 * the recipient set_email and the report; the reply's message shows. The account and set_email
 * are typed in at the Setting screen, and the day's one sale is made through New Order and the
 * checkout.
 */
@RunWith(RobolectricTestRunner.class)
public class ReportMailTest {

    MainActivity main;
    CloudServer server;
    /**
     * Uses the yyyy-MM-dd form that the report titles and rows use, so expected strings can be
     * built from it; substring(0, 8) followed by 01 gives the first of the month.
     */
    String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    @Before
    public void start() {
        main = Program.main(null, null);
        server = Program.cloud_server("kopi", "secret");
        Shop.settings(main, R.id.set_cloud_username, "kopi", R.id.set_cloud_password, "secret", R.id.set_email, "boss@kopi.example");
        // Two Kopi O at 5.00, 6 % tax included, paid 20.00 cash.
        SalesTest.shop(main);
        SalesTest.ring(main, "Kopi O", "2");
        SalesTest.pay_cart(main, "20");
    }

    @After
    public void stop() {
        // Runs after every test, since each setup starts its own server.
        server.stop();
    }

    @Test
    public void today_sales_by_mail() {
        Map<String, String> mail = mail("Today Sales");
        assertEquals("PKopitiam: Today Sales (" + today + ")", mail.get("t"));
        // 2 x 5.00 = 10.00 with 6 % tax included: 10.00 / 1.06 = 9.434, which rounds to 9.43
        // before tax, and 10.00 - 9.43 = 0.57 tax. The 20.00 paid is not the sale amount; 10.00
        // is.
        assertTrue(mail.get("c"), mail.get("c").contains("<tr><td>Before GST</td><td>9.43</td></tr><tr><td>GST Amount</td><td>0.57</td></tr>"
                + "<tr><td>Before Rounding</td><td>10.00</td></tr><tr><td>Amount Rounded</td><td>10.00</td></tr><tr><td>Total by Payment Mode</td><td>(CASH) 10.00<br></td></tr>"));
    }

    @Test
    public void sales_summary_by_mail() {
        Map<String, String> mail = mail("Sales Summary");
        assertEquals("PKopitiam: Monthly Sales Summary (" + today.substring(0, 8) + "01 to " + today + ")", mail.get("t"));
        // The day's single document gives a count of 1 and 10.00, both for the day row and for the
        // Total row.
        assertTrue(mail.get("c"), mail.get("c").contains("<tr><td>" + today + "</td><td>1</td><td>10.00</td></tr><tr><td>Total</td><td>1</td><td>10.00</td></tr>"));
    }

    @Test
    public void product_analysis_by_mail() {
        Map<String, String> mail = mail("Product Analysis");
        assertEquals("PKopitiam: Product Analysis Report (" + today + " to " + today + ")", mail.get("t"));
        // Quantity shows as 2.0 in the product and Sub-Total lines but as 2 in Total, and every
        // amount is net of tax, 9.43.
        assertTrue(mail.get("c"), mail.get("c").contains("<tr><td>Drinks</td><td></td><td></td></tr><tr><td>Kopi O</td><td>2.0</td><td>9.43</td></tr>"
                + "<tr><td>Sub-Total</td><td>2.0</td><td>9.43</td></tr><tr><td>Total</td><td>2</td><td>9.43</td></tr>"));

        // The screen by category mails the rows of the page on show.
        mail = mail("Product Analysis by Category");
        assertEquals("PKiosk: Product Analysis Report (" + today.substring(0, 8) + "01 to " + today + ")", mail.get("t"));
        // The title here spans from the first of the month to today, while the plain product
        // analysis spans today alone.
        assertTrue(mail.get("c"), mail.get("c").contains("<tr><td>Kopi O</td><td>2</td><td>9.43</td></tr><tr><td>Total</td><td>2</td><td>9.43</td></tr>"));
    }

    @Test
    public void gst_by_document_by_mail() {
        Map<String, String> mail = mail("GST by Document");
        assertEquals("PKopitiam: GST by Document Report (" + today + " to " + today + ")", mail.get("t"));
        // The Total row leaves its percentage cell empty and its document number cell blank.
        assertTrue(mail.get("c"), mail.get("c").contains("<tr><td>10000</td><td>" + today + "</td><td>9.43</td><td>6.00</td><td>0.57</td><td>10.00</td></tr>"
                + "<tr><td></td><td>Total</td><td>9.43</td><td></td><td>0.57</td><td>10.00</td></tr>"));
    }

    @Test
    public void without_an_email_set_each_report_screen_says_so() {
        Shop.settings(main, R.id.set_email, "");
        for (String report : new String[]{"Today Sales", "Sales Summary", "Product Analysis", "Product Analysis by Category", "GST by Document"}) {
            Program.open(main, report);
            // Cleared before each click so the assert reads this report's toast, not one left over
            // from the report before.
            ShadowToast.reset();
            Program.click(main, R.id.btn_email);
            Program.tasks();
            assertEquals(report, "Please define your email at System Setting", ShadowToast.getTextOfLatestToast());
        }
        assertTrue(server.mails().isEmpty());
    }

    // Opens a report and mails it: the reply's message shows. Returns the mail the server kept.
    private Map<String, String> mail(String report) {
        // Counting before the click lets the helper run several times in one test, as
        // product_analysis_by_mail does, and still pick out the new mail at index before.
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
