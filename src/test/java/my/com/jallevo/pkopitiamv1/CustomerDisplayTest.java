/*
 * Sets up a one-product shop with the second-screen option on, adds a second display and starts
 * the app again. It then reads the text of the customer display dialog after each step: the empty
 * cart, two items added, the order sent and picked again from the order list, checkout with a QR
 * image, and a cash payment. display() finds that dialog among those Robolectric has shown, so
 * every assertion reads the same dialog as the sale moves on.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The Sunmi T2's second screen shows the customer the cart, the orders picked, the QR to pay by and the payment. */
@RunWith(RobolectricTestRunner.class)
public class CustomerDisplayTest {

    @Test
    public void the_second_screen_follows_the_cart_the_orders_the_checkout_and_the_payment() {
        MainActivity main = Program.main(null, null);
        Shop.category(main, "C1", "Noodles");
        Shop.product(main, "Noodles", "P1", "Fried Mee", "6.50");
        Shop.settings(main, R.id.set_company_name, "Kopitiam Ali", R.id.set_operation_mode, "ORDER_PROCESSING",
                R.id.set_sunmi_t2_vice_screen, "YES", R.id.set_sunmi_t2_vice_screen_static_qr_code, "PAY-KOPITIAM-ALI");
        // The T2's second screen, and the app started again to find it.
        ShadowDisplayManager.addDisplay("w800dp-h480dp");
        // main is replaced, so every later step and the display() lookup use the activity started
        // after the display was added.
        main = Program.main(null, null);
        Dialog display = display(main);
        assertEquals("Kopitiam Ali\n", Program.screen(display.getWindow().getDecorView()));

        Fragment pos = Program.open(main, "New Order");
        // Tapping Fried Mee with button_2 puts two pieces in the cart: 6.50 × 2 = 13.00, which is
        // the item line and then the first and last of the totals lines.
        Shop.order(pos.getView(), "Fried Mee", R.id.button_2);
        assertEquals("Kopitiam Ali\n  - Fried Mee|6.50|2 PC|13.00\n13.00\n0.00\n0.00\n13.00\n", Program.screen(display.getWindow().getDecorView()));

        Program.click(main, R.id.btn_select_table);
        Shop.click(Shop.dialog(), R.id.button_7);
        Shop.click(Shop.dialog(), R.id.button_confirm);
        Program.click(main, R.id.btn_send);
        Shop.click(Shop.dialog(), R.id.button_send);
        Shop.settle();
        Program.open(main, "Order List");
        // The order sent to table 7 is the row showing 10000, the first order number of the fresh
        // database.
        Shop.row((AdapterView<?>) main.findViewById(R.id.orderList), "10000").findViewById(R.id.LinearLayout_item).performClick();
        Program.idle();
        // Picking the sent order from the list puts its items back on the screen, just as they
        // were in the cart.
        assertEquals("Kopitiam Ali\n  - Fried Mee|6.50|2 PC|13.00\n13.00\n0.00\n0.00\n13.00\n", Program.screen(display.getWindow().getDecorView()));

        Program.click(main, R.id.fab_pay);
        Activity checkout = Program.follow(main);
        ImageView qr = (ImageView) display.findViewById(R.id.qr_code_imageView);
        assertEquals(View.VISIBLE, qr.getVisibility());
        assertNotNull(qr.getDrawable());
        // At checkout the item lines leave the screen, while the totals stay and the QR image is
        // shown.
        assertEquals("Kopitiam Ali\n13.00\n0.00\n0.00\n13.00\n", Program.screen(display.getWindow().getDecorView()));

        Shop.pay(checkout, "Cash", "20");
        Program.click(checkout, R.id.btn_payment);
        Program.tasks();
        // 20.00 paid on 13.00 leaves 7.00 change, and the closing line replaces the last total.
        assertEquals("Kopitiam Ali\n13.00\n20.00\n7.00\nThank You!\n", Program.screen(display.getWindow().getDecorView()));
    }

    // The customer display MainActivity shows on the second screen.
    private static Dialog display(MainActivity main) {
        // Matching this_context to main skips any display left showing by the activity started
        // before the display was added.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof CustomerDisplay && ((CustomerDisplay) dialog).this_context == main && dialog.isShowing()) {
                return dialog;
            }
        }
        throw new AssertionError("no customer display on the second screen");
    }
}
