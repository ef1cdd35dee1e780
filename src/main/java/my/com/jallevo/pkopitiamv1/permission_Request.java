/*
 * Gathers the permissions the app still lacks and asks for all of them in one system request. On
 * devices above LOLLIPOP_MR1 each listed permission that checkSelfPermission reports as not
 * granted is added to a list; on older devices nothing is checked and the list stays empty. The
 * method returns true when nothing needs asking, otherwise it starts the request and returns
 * false.
 */
package my.com.jallevo.pkopitiamv1;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;

public class permission_Request {


    /**
     * LOLLIPOP_MR1 is API 22, so this is true from API 23, the level where runtime permissions and
     * Activity.checkSelfPermission start.
     */
    public  static boolean useRunTimePermissions() {
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    public static boolean getAllNeededPermission(Activity activity , int request_code)
    {
        ArrayList<String> listPermissionNeeded = new ArrayList<String>();



        if (useRunTimePermissions()) {

            if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.CAMERA);
            }

            if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.BLUETOOTH);
            }

            if (activity.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.ACCESS_NETWORK_STATE);
            }

            if (activity.checkSelfPermission(Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.INTERNET);
            }

            if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.ACCESS_COARSE_LOCATION);
            }

            if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                listPermissionNeeded.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }



        }


        // A false return only means a request was started, not that it was refused; the user's
        // answer arrives later in the activity's permission-result callback with the same
        // request_code.
        if (!listPermissionNeeded.isEmpty())
        {
            ActivityCompat.requestPermissions(activity, listPermissionNeeded.toArray(new String[listPermissionNeeded.size()]), request_code);
            return false;
        }
        return true;
    }
}
