/*
 * Robolectric tests of the report screens against a fixed day's trade. Invoice 10000 is two Kopi O
 * for 10.00 cash, 10001 is a Teh with one Milk add-on for 5.00 by card, and 10002 is one Kopi O
 * for 5.00 cash that is then rejected. Each test opens a report with Program.open and compares the
 * text that Program.screen reads from the content frame or a report table, so the expected strings
 * list the cells one per line.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.support.v4.app.Fragment;
import android.widget.AdapterView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The sales reports, on the day's sales made through the app, one of them rejected. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    MainActivity main;
    String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    @Before
    public void the_days_sales() {
        main = Program.main(null, null);
        SalesTest.shop(main);
        SalesTest.ring(main, "Kopi O", "2");
        SalesTest.pay_cart(main, "20");
        // Teh with the add-on Milk.
        Shop.addon(main, "MILK", "Milk", "1.00", "Teh");
        Shop.tap(Shop.products(Program.open(main, "New Order").getView()).get(0), "Teh");
        // One press of the add-on's plus button adds one Milk to the Teh.
        Shop.row((AdapterView<?>) Shop.dialog().findViewById(R.id.listView_addon), "Milk").findViewById(R.id.button_plus).performClick();
        Shop.click(Shop.dialog(), R.id.button_add);
        SalesTest.pay_cart(main, "5", "Card");
        SalesTest.ring(main, "Kopi O", "1");
        SalesTest.pay_cart(main, "5");
        // Rejecting the third sale takes its 5.00 out of every report, which is why the totals
        // below are 15.00 and not 20.00.
        SalesTest.reject(main, "10002", "wrong order");
    }

    @Test
    public void today_sales_sums_the_days_posted_invoices_by_payment_mode() {
        Program.open(main, "Today Sales");
        // 15.00 = 10.00 + 5.00 from the two posted invoices. 14.43 = 9.43 + 5.00 before tax, since
        // only Kopi O carries SST6, and 0.57 is its tax. The period line covers today from
        // 00:00:00 to 23:59:59.
        assertTrue(shown(), shown().startsWith("15.00\n0.00\n14.43\n0.57\n15.00\n0.00\n15.00\n(CARD) 5.00\n(CASH) 10.00\n\n"
                + today + " 00:00:00  ~ " + today + " 23:59:59 \n"));

        // Before the cut-off time the day's sales belong to the business day begun yesterday.
        Program.open(main, "Setting");
        Program.click(main, R.id.btn_pick_time);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(23, 59);
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Program.click(main, R.id.btn_save_setting);
        Program.open(main, "Today Sales");
        // With the cut-off at 23:59, the day's sales are still counted, 15.00, under the business
        // day that setting places them in.
        assertTrue(shown(), shown().startsWith("15.00\n"));
    }

    @Test
    public void sales_summary_sums_the_period_and_each_day() {
        Program.open(main, "Sales Summary");
        String month = today.substring(0, 8) + "01";
        assertTrue(shown(), shown().startsWith("15.00\n" + month + "\n" + today + "\n0.00\n14.43\n0.57\n15.00\n0.00\n15.00\n(CARD) 5.00\n(CASH) 10.00\n"));
        // Both posted invoices fall on today, giving 2 transactions and 15.00; the rejected one is
        // not counted.
        assertEquals("Date\nTransaction\nAmount\n" + today + "\n2\n15.00\nTotal\n2\n15.00\n", table());

        // Moving the start of the period to tomorrow leaves it empty: the amounts show 0.00 and
        // the Total row shows 0.
        SalesTest.pick_date(main, R.id.btn_choose_date_start, 1);
        assertTrue(shown(), shown().startsWith("0.00\n"));
        assertEquals("Date\nTransaction\nAmount\nTotal\n0\n0.00\n", table());
    }

    @Test
    public void product_analysis_sums_each_product_by_category_and_each_add_on() {
        Program.open(main, "Product Analysis");
        // Kopi O's 9.43 is net of tax. Teh's 4.00 leaves out its Milk, which shows under it as 1
        // and 1.0 and is added to neither the Sub-Total amount, 13.43 = 9.43 + 4.00, nor its
        // quantity, 3.0 = 2 + 1.
        String products = "Product\nQuantity\nAmount\nC1 Drinks\nKopi O\n2\n9.43\nTeh\n1\n4.00\n> Milk\n1\n1.0\nSub-Total\n3.0\n13.43\nTotal\n3\n13.43\n";
        assertEquals(products, table());
        assertEquals("Addon\nQuantity\nAmount\nMilk\n1\n1.00\nTotal\n1\n1.00\n", Program.screen(main.findViewById(R.id.report_table2)));
        // Its setting leaves the add-ons out of the product lines.
        Program.click(main, R.id.btn_setting);
        Shop.pick((Spinner) Shop.dialog().findViewById(R.id.set_product_report_show_addon_with_product), "NO");
        Shop.click(Shop.dialog(), R.id.button_save);
        // With NO, only the add-on line disappears; the sums stay the same.
        assertEquals(products.replace("> Milk\n1\n1.0\n", ""), table());

        // Each category's page lists its own products alone, All lists every one.
        Shop.category(main, "C2", "Food");
        Shop.product(main, "Food", "P3", "Roti", "3.00");
        SalesTest.ring(main, "Roti", "1");
        SalesTest.pay_cart(main, "3");
        Fragment by_category = Program.open(main, "Product Analysis by Category");
        String page = Program.screen(ProductTest.page(by_category, "Drinks").getView());
        assertTrue(page, page.startsWith("Product\nQuantity\nAmount\nC1\nKopi O\n2\n9.43\nTeh\n1\n4.00\nTotal\n3\n13.43\n"));
        page = Program.screen(ProductTest.page(by_category, "Food").getView());
        assertTrue(page, page.startsWith("Product\nQuantity\nAmount\nC2\nRoti\n1\n3.00\nTotal\n1\n3.00\n"));
        page = Program.screen(ProductTest.page(by_category, "All").getView());
        // All lists both category codes and then every product. Its totals are 4 = 2 + 1 + 1 and
        // 16.43 = 13.43 + 3.00; Roti has no tax code, so its 3.00 counts in full.
        assertTrue(page, page.startsWith("Product\nQuantity\nAmount\nC1\nC2\nKopi O\n2\n9.43\nTeh\n1\n4.00\nRoti\n1\n3.00\nTotal\n4\n16.43\n"));
    }

    @Test
    public void gst_by_document_lists_each_documents_tax_and_exports_it() throws Exception {
        Program.open(main, "GST by Document");
        // 10001 has no tax code, so its whole 5.00 is taxable at 0.00 %; the Total row has no date
        // or percentage cell.
        assertEquals(header + "10000\n" + today + "\n9.43\n6.00\n0.57\n10.00\n10001\n" + today + "\n5.00\n0.00\n0.00\n5.00\nTotal\n14.43\n0.57\n15.00\n", table());
        Shop.pick((Spinner) main.findViewById(R.id.category_selection), "SST6 : Service Tax");
        // Picking SST6 keeps only the documents under that tax code.
        assertEquals(header + "10000\n" + today + "\n9.43\n6.00\n0.57\n10.00\nTotal\n9.43\n0.57\n10.00\n", table());

        BackupTest.choose_folder(main, folder.getRoot());
        // The report is opened again after the folder is chosen, and the export lands in that
        // folder, as the toast and the file read below show.
        Program.open(main, "GST by Document");
        Program.click(main, R.id.btn_export);
        // The file name joins both dates without dashes, in yyyyMMdd to yyyyMMdd form, and ends in
        // _ALL.
        File csv = new File(folder.getRoot(), "pkopitiam_" + today.replace("-", "") + "to" + today.replace("-", "") + "_ALL.csv");
        assertEquals("Data Exported to " + csv.getPath(), ShadowToast.getTextOfLatestToast());
        // The export holds both documents, not just the SST6 ones picked on the earlier screen. It
        // writes numbers without trailing zeros (6, 10, 5) and ends each row with a comma.
        assertEquals("Doc No.,Date,Taxable Amount,Percentage,Tax Amount,Doc Amount\n10000," + today + ",9.43,6,0.57,10,\n10001," + today + ",5,0,0,5,\n",
                new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8));
    }

    private static final String header = "Doc No.\nDate\nTaxable Amount\nPercentage\nTax Amount\nDoc Amount\n";

    private String shown() {
        // The whole report screen, header figures included, whereas table() reads only the report
        // table.
        return Program.screen(main.findViewById(R.id.content_frame));
    }

    private String table() {
        return Program.screen(main.findViewById(R.id.report_table));
    }
}
