package my.com.jallevo.pkopitiamv1;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

/**
 * Finds the displays of the device for the screens that put a CustomerDisplay on the second one.
 * getDisplays() lists every display, the built-in one first, so displays[1] is the customer
 * screen of a Sunmi T2 when it has one.
 */
public class ScreenManager {

    private static ScreenManager instance = new ScreenManager();

    private Display[] displays = new Display[0];

    public static ScreenManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        displays = displayManager.getDisplays();
    }

    public Display[] getDisplays() {
        return displays;
    }
}
