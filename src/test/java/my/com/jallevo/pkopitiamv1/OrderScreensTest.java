package my.com.jallevo.pkopitiamv1;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** The ordering screens in MainActivity's drawer, and the notifications' way to the order list. */
@RunWith(RobolectricTestRunner.class)
public class OrderScreensTest {

    @Test
    public void the_drawer_and_a_notification_open_the_ordering_screens() {
        MainActivity main = Program.main(null, null);

        assertTrue(Program.open(main, "New Order") instanceof f_pos);
        assertTrue(Program.open(main, "Table Plan") instanceof f_plan);

        main.onNewIntent(new Intent(main, MainActivity.class).putExtra("menuFragment", "order_list"));
        Program.idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof f_order_list);
    }
}
