/*
 * Checks three settings screens opened from the drawer. Values are read back from the t_setting
 * row of pkopitiam_db after clicks, and a screen is reopened via About to prove the saved value is
 * loaded again. The charge card test also plays the card service side by sending the reply
 * broadcast itself.
 */
package my.com.jallevo.pkopitiamv1;

import android.content.Intent;
import android.database.Cursor;
import android.provider.Settings;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Charge card, GHL payment settings and about. */
@RunWith(RobolectricTestRunner.class)
public class SystemScreensTest {

    /**
     * Only the first row is read; with no row, getString throws.
     */
    private static String setting(String column) {
        Cursor c = Program.database("pkopitiam_db").rawQuery("select " + column + " from t_setting", null);
        c.moveToFirst();
        String value = c.getString(0);
        c.close();
        return value;
    }

    @Test
    public void the_charge_card_switch_is_saved_and_the_card_balance_asked_of_the_card_service() {
        MainActivity main = Program.main(null, null);
        Program.open(main, "Charge Card");
        assertFalse(((Switch) main.findViewById(R.id.switch_set_use_charge_card_feature)).isChecked());

        Program.click(main, R.id.switch_set_use_charge_card_feature);
        assertEquals("Charge Card Feature turned ON", ShadowToast.getTextOfLatestToast());
        assertEquals("YES", setting("set_use_charge_card_feature"));

        // Opening About and then Charge Card again rebuilds the screen, so the checked switch must
        // come from the saved YES.
        Program.open(main, "About");
        Program.open(main, "Charge Card");
        assertTrue(((Switch) main.findViewById(R.id.switch_set_use_charge_card_feature)).isChecked());

        // Get Balance asks the card service app by broadcast; its reply comes back by broadcast.
        Program.click(main, R.id.btn_get_balance);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent ask = sent.get(sent.size() - 1);
        assertEquals("my.com.jallevo.receiver", ask.getAction());
        assertEquals("auth", ask.getStringExtra("method"));
        // The reply carries the same method, auth, as the request; the toast shows its balance
        // extra after "Current Balance: ".
        Intent reply = new Intent("service.to.activity.transfer");
        reply.putExtra("status", "OK");
        reply.putExtra("method", "auth");
        reply.putExtra("balance", "12.50");
        main.sendBroadcast(reply);
        // Idling lets the app's receiver handle the broadcast before the toast is read.
        Program.idle();
        assertEquals("Current Balance: 12.50", ShadowToast.getTextOfLatestToast());

        Program.click(main, R.id.switch_set_use_charge_card_feature);
        // A second click turns the feature off and must store NO.
        assertEquals("NO", setting("set_use_charge_card_feature"));
    }

    @Test
    public void the_ghl_payment_settings_are_saved_and_shown_again() {
        MainActivity main = Program.main(null, null);
        Program.open(main, "GHL Payment");
        Program.type(main, R.id.set_ghl_merchant_id, "M100");
        Program.type(main, R.id.set_ghl_termninal_id, "T200");
        Program.type(main, R.id.set_ghl_operator_id, "OP3");
        Program.type(main, R.id.set_ghl_product_code, "P4");
        Program.click(main, R.id.btn_save_setting);
        assertEquals("Setting Saved", ShadowToast.getTextOfLatestToast());
        Program.click(main, R.id.switch_set_use_ghl_payment);
        assertEquals("GHL Payment Feature turned ON", ShadowToast.getTextOfLatestToast());

        Program.open(main, "About");
        Program.open(main, "GHL Payment");
        // The four saved values must show first, one per line, in the order merchant, terminal,
        // operator, product.
        assertTrue(Program.screen(main.findViewById(R.id.content_frame)).startsWith("M100\nT200\nOP3\nP4\n"));
        assertTrue(((Switch) main.findViewById(R.id.switch_set_use_ghl_payment)).isChecked());
        assertEquals("YES", setting("set_use_ghl_payment"));
    }

    @Test
    public void about_shows_the_device_id() {
        // Whatever id is set here must be the only text About shows, followed by a newline.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "8f2a6c01d4e5b7a9");
        MainActivity main = Program.main(null, null);
        Program.open(main, "About");
        assertEquals("8f2a6c01d4e5b7a9\n", Program.screen(main.findViewById(R.id.content_frame)));
    }
}
