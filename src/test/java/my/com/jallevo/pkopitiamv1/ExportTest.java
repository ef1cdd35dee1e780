/*
 * Drives the export screen end to end: it makes a shop with two sales, ticks four columns on the
 * column picker, labels the blank column with text that holds a comma, reorders the layout list
 * with two drags and saves it, then exports the transaction CSV into a temporary folder and reads
 * it back whole. The row and codes helpers find rows by the code each row shows, so the assertions
 * compare visible codes joined with '|'. The expected file shows the captions in the header line
 * and the label quoted in every data line.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.woxthebox.draglistview.DragListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The sales of a date range to CSV, in the columns added and the order dragged. */
@RunWith(RobolectricTestRunner.class)
public class ExportTest {

    /**
     * Each run gets its own root, which choose_folder makes the export folder, so the path shown
     * on screen points inside it and is removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void the_csv_holds_the_added_columns_in_the_dragged_order() throws Exception {
        MainActivity main = Program.main(null, null);
        BackupTest.choose_folder(main, folder.getRoot());
        ArchiveTest.shop(main);
        // The two sales come out as documents 10000 and 10001 in the expected CSV, one line each.
        ArchiveTest.sell(main, "Fried Mee", "10");
        ArchiveTest.sell(main, "Teh O", "5");

        Program.open(main, "Export");
        Program.click(main, R.id.btn_export_edit);
        Activity layout = Program.follow(main);
        Program.click(layout, R.id.btn_layout_add);
        Activity columns = Program.follow(layout);
        ListView list = (ListView) columns.findViewById(R.id.columnList);
        // The order of ticking sets the starting order of the layout list, which the assertion
        // after returning checks.
        for (String code : new String[]{"ivh_doc_no", "ivi_product_name", "ivi_quantity", "blank_01"}) {
            row(list, code).findViewById(R.id.row_checkbox).performClick();
        }
        // The edit button of blank_01 opens a dialog whose text becomes that column's value in
        // every data line.
        row(list, "blank_01").findViewById(R.id.button_edit).performClick();
        AlertDialog label = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) label.findViewById(R.id.column_value)).setText("Shop A, KL");
        label.findViewById(R.id.button_add).performClick();
        Program.idle();
        Program.back();

        DragListView drag_list = (DragListView) layout.findViewById(R.id.drag_list_view);
        assertEquals("ivh_doc_no|ivi_product_name|ivi_quantity|blank_01|", codes(layout, drag_list));
        // Trace from doc, name, qty, blank: moving position 3 to 0 gives blank, doc, name, qty;
        // moving position 3 to 2 then gives blank, doc, qty, name.
        MasterDataTest.drag(layout, drag_list, 3, 0);
        MasterDataTest.drag(layout, drag_list, 3, 2);
        assertEquals("blank_01|ivh_doc_no|ivi_quantity|ivi_product_name|", codes(layout, drag_list));
        Program.click(layout, R.id.btn_layout_save);
        assertEquals("Columns Sorting Saved", ShadowToast.getTextOfLatestToast());
        Program.back();

        // The path is read before exporting because the toast must name that same path.
        String path = ((TextView) main.findViewById(R.id.textview_export_path)).getText().toString();
        Program.click(main, R.id.btn_export_transaction_csv);
        Program.tasks();
        assertEquals("Data Exported to " + path, ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Every line ends with a comma after its last column, and only the label is quoted,
        // because it holds a comma.
        assertEquals("\"Shop A, KL\",Header: Document No.,Detail: Quantity,Detail: Product Name,\n"
                        + "\"Shop A, KL\",10000,1,Fried Mee,\n"
                        + "\"Shop A, KL\",10001,1,Teh O,\n",
                new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
    }

    // The row of export_layout_add that lists a column code.
    private static android.view.View row(ListView list, String code) {
        // getView with no recycled view inflates a fresh row for each position just to read its
        // code; the first row whose code matches is returned.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            android.view.View row = list.getAdapter().getView(i, null, list);
            if (code.equals(((TextView) row.findViewById(R.id.list_code)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no column " + code);
    }

    // The column codes as the drag list shows them, top to bottom.
    private static String codes(Activity screen, DragListView list) {
        // Rows are read only after animating, because findViewHolderForAdapterPosition returns
        // null for a position that is not laid out, and the read would then throw.
        Program.animate(screen);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getRecyclerView().getAdapter().getItemCount(); i++) {
            // Each code is followed by '|', so four codes give a string that ends with '|'.
            text.append(((TextView) list.getRecyclerView().findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.text)).getText()).append('|');
        }
        return text.toString();
    }
}
