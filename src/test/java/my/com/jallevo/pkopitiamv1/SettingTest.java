/*
 * Robolectric tests of the Setting screen. One fills every field, checks that the running number
 * must be greater than 0, saves, reopens the screen and checks the fields, the spinners and the
 * t_setting row. The other turns on the big-data switch and checks what stays stored after the
 * save goes through the licence-key prompt.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static my.com.jallevo.pkopitiamv1.MasterDataTest.add;
import static my.com.jallevo.pkopitiamv1.MasterDataTest.rows;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings are saved and read back; the big-data switch asks for the licence key. */
@RunWith(RobolectricTestRunner.class)
public class SettingTest {

    MainActivity main;

    @Before
    public void start() {
        main = Program.main(null, null);
    }

    @Test
    public void settings_saved_are_shown_again_after_reopening() {
        // The printer R1 is added first so the printer spinner has a Receipt entry to choose.
        add(Program.open(main, "Printer"), R.id.btn_printer_add, R.id.btn_printer_save, R.id.prt_code, "R1", R.id.prt_name, "Receipt", R.id.prt_ip, "127.0.0.1");
        Program.open(main, "Setting");
        Program.type(main, R.id.set_company_name, "Kopitiam Ali");
        Program.type(main, R.id.set_company_address, "1 Jalan Besar");
        Program.type(main, R.id.set_email, "ali@example.com");
        MasterDataTest.choose(main, R.id.set_operation_mode, "TABLE_SERVICE");
        MasterDataTest.choose(main, R.id.set_network_printer_code, "Receipt");
        MasterDataTest.choose(main, R.id.set_printer_size, "58MM");
        MasterDataTest.choose(main, R.id.set_auto_archive_day, "30");
        Program.click(main, R.id.btn_pick_time);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(4, 30);
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // An empty next number and 0 get the same refusal; 20001 is the first value accepted.
        Program.type(main, R.id.set_next_no, "");
        Program.click(main, R.id.btn_save_setting);
        assertEquals("Your next Running No. (Invoice Document) must be greater than 0", ShadowToast.getTextOfLatestToast());
        Program.type(main, R.id.set_next_no, "0");
        Program.click(main, R.id.btn_save_setting);
        assertEquals("Your next Running No. (Invoice Document) must be greater than 0", ShadowToast.getTextOfLatestToast());
        Program.type(main, R.id.set_next_no, "20001");
        Program.click(main, R.id.btn_save_setting);
        assertEquals("Setting Saved", ShadowToast.getTextOfLatestToast());

        // Going to Dashboard and back builds the Setting screen anew, so the values shown come
        // from storage, not from the fields just typed.
        Program.open(main, "Dashboard");
        Fragment setting = Program.open(main, "Setting");
        String shown = Program.screen(setting.getView());
        for (String saved : new String[]{"Kopitiam Ali", "1 Jalan Besar", "ali@example.com", "04:30", "20001"}) {
            // The newline after each value makes it match a whole field, since Program.screen
            // lists one view's text per line.
            assertTrue(saved + " in\n" + shown, shown.contains(saved + "\n"));
        }
        // The time picked as 4:30 is stored as 04:30 in set_cut_off_time, and the printer is
        // stored by its code R1, not its name.
        assertEquals("TABLE_SERVICE|R1|58MM|04:30|20001\n",
                rows("select set_operation_mode, set_network_printer_code, set_printer_size, set_cut_off_time, set_next_no from t_setting"));
        assertEquals("TABLE_SERVICE", selected(R.id.set_operation_mode));
        // The printer spinner's items are map entries whose key is the printer code.
        assertEquals("R1", ((Map.Entry<?, ?>) selected(R.id.set_network_printer_code)).getKey());
        assertEquals("58MM", selected(R.id.set_printer_size));
        assertEquals("30", selected(R.id.set_auto_archive_day));
    }

    @Test
    public void the_big_data_switch_is_saved_only_with_the_licence_key() {
        Program.open(main, "Setting");
        Program.type(main, R.id.set_company_name, "Kopitiam Ali");
        ((Switch) main.findViewById(R.id.switch_use_cloud_setting)).setChecked(true);
        Program.click(main, R.id.btn_save_setting);

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("PKopitiam Big Data Server Setting Changed", String.valueOf(shadowOf(prompt).getTitle()));
        ((EditText) prompt.findViewById(R.id.special_password)).setText("12345678");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Program.idle();

        // Neither the switch nor the typed company name was stored: set_use_big_data_server stays
        // empty and the name stays COMPANY NAME.
        assertEquals("|COMPANY NAME\n", rows("select set_use_big_data_server, set_company_name from t_setting"));
        assertFalse("Setting Saved".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(prompt.isShowing());
    }

    private Object selected(int spinner) {
        // Returns the selected item as the spinner's adapter holds it: a String for the operation
        // mode, printer size and archive-day spinners, and a Map.Entry for the printer.
        return ((Spinner) main.findViewById(spinner)).getSelectedItem();
    }
}
