package my.com.jallevo.pkopitiamv1;

import android.app.Activity;

import java.io.OutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the program as a user does and prints what its screens show (README: "Start the
 * program"). -Dopen names drawer items to open, separated by commas.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

    // What the screens show goes here; the logs of the app and of Robolectric go nowhere.
    private static final PrintStream screen = System.out;

    @Test
    public void start() {
        PrintStream quiet = new PrintStream(OutputStream.nullOutputStream());
        System.setOut(quiet);
        System.setErr(quiet);
        Activity first = Program.start();
        print(first);
        if (first instanceof MainActivity && System.getProperty("open") != null) {
            MainActivity main = (MainActivity) first;
            for (String title : System.getProperty("open").split(",")) {
                Program.open(main, title.trim());
                print(main);
            }
        }
    }

    private static void print(Activity activity) {
        screen.println("==== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
        screen.print(Program.screen(activity.getWindow().getDecorView()));
    }
}
