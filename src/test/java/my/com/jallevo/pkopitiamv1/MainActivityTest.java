package my.com.jallevo.pkopitiamv1;

import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/** MainActivity: the drawer, and the dashboard's button that opens it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void the_dashboard_menu_button_opens_the_drawer() {
        MainActivity main = Program.main(null, null);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);

        Program.click(main, R.id.MenuButton);
        Program.animate(main);

        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(Program.open(main, "Dashboard") instanceof f_dashboard);
    }
}
