package my.com.jallevo.pkopitiamv1;

import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Opened by SplashScreen when the cloud server answers that this device's licence is BLOCKED.
 * It tells the user so and shows the device id to quote to the vendor; it grants nothing.
 */
public class auth extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auth);

        String device_id = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

        TextView textView_device_id = (TextView) findViewById(R.id.textView_device_id);
        textView_device_id.setText(device_id);
    }
}
