package my.com.jallevo.pkopitiamv1;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.BindException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import cloudserver.CloudServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app under Robolectric as its user does: from SplashScreen, through the screens it
 * opens, by clicks and typed text.
 */
public final class Program {

    private Program() {
    }

    // The screens open, the one on top last.
    private static final ArrayList<ActivityController<? extends Activity>> screens = new ArrayList<>();

    // The screens started for a result, which the screen below gets when they close.
    private static final ArrayList<Activity> started_for_result = new ArrayList<>();

    /** Starts SplashScreen, lets its timer run and returns the screen it opens. */
    public static Activity start() {
        screens.clear();
        started_for_result.clear();
        ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
        screens.add(splash);
        // Its licence registration runs in the background: it ends before the timer routes on.
        tasks();
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        return follow(splash.get());
    }

    /** Starts SplashScreen and logs in with the given user, or returns MainActivity when no user exists. */
    public static MainActivity main(String user, String password) {
        Activity first = start();
        if (first instanceof login) {
            type(first, R.id.fld_login_name, user);
            type(first, R.id.fld_login_password, password);
            click(first, R.id.btn_login);
            first = follow(first);
        }
        return (MainActivity) first;
    }

    /** Builds the activity started last, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(Activity from) {
        // The queue of started activities is the application's: the last one is the screen shown.
        // (getNextStartedActivity takes them from the last; the others are dropped.)
        Intent next = shadowOf(from).getNextStartedActivity();
        while (shadowOf(from).getNextStartedActivity() != null) {
        }
        if (next == null) {
            throw new AssertionError("no activity was started by " + from.getClass().getSimpleName());
        }
        // The same goes for the queue of those started for a result (every start is in it).
        ShadowActivity.IntentForResult last = shadowOf(from).getNextStartedActivityForResult();
        while (shadowOf(from).getNextStartedActivityForResult() != null) {
        }
        boolean for_result = last != null && last.intent.filterEquals(next) && last.requestCode >= 0;
        if (!screens.isEmpty()) {
            leave(screens.get(screens.size() - 1));
        }
        try {
            Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
            ActivityController<T> screen = Robolectric.buildActivity(type, next).setup();
            screens.add(screen);
            if (for_result) {
                started_for_result.add(screen.get());
            }
            idle();
            return screen.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Closes the screen on top, as its own finish() or Back does, and returns to the one below,
     * with the result the top one set when the one below asked for it.
     */
    public static Activity back() {
        ActivityController<? extends Activity> top = screens.remove(screens.size() - 1);
        top.get().finish();
        // The result is the one set when the screen finished, as Android hands it over then.
        int result_code = shadowOf(top.get()).getResultCode();
        Intent result_data = shadowOf(top.get()).getResultIntent();
        leave(top);
        ActivityController<? extends Activity> below = screens.get(screens.size() - 1);
        below.restart();
        if (started_for_result.remove(top.get())) {
            shadowOf(below.get()).receiveResult(top.get().getIntent(), result_code, result_data);
        }
        below.resume();
        idle();
        return below.get();
    }

    /** Turns the device: Android builds the screen on top again from its saved state. */
    public static Activity rotate() {
        ActivityController<? extends Activity> top = screens.get(screens.size() - 1);
        top.recreate();
        idle();
        return top.get();
    }

    private static void leave(ActivityController<? extends Activity> screen) {
        screen.pause().stop();
        if (screen.get().isFinishing()) {
            screen.destroy();
            screens.remove(screen);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the AsyncTasks started so far (they run one after another in the background,
     * or side by side on AsyncTask's pool, as the order screen loads its product pages) are done,
     * then runs what they posted: their onPostExecute, toasts and dialogs.
     */
    public static void tasks() {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        try {
            if (!done.await(60, TimeUnit.SECONDS)) {
                throw new AssertionError("the background work did not end within 60 s");
            }
            for (long end = System.currentTimeMillis() + 60000; pool.getActiveCount() > 0; Thread.sleep(10)) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("the background work did not end within 60 s");
                }
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /**
     * Starts the cloud server stand-in (stubs/cloud-server) where the app's string resources
     * point, 127.0.0.1:8765, with one account; the caller stops it. Waits while another run
     * holds the port.
     */
    public static CloudServer cloud_server(String user, String password) {
        for (int attempt = 0; ; attempt++) {
            try {
                CloudServer server = new CloudServer(8765, user, password, null);
                server.start();
                return server;
            } catch (BindException e) {
                if (attempt == 120) {
                    throw new AssertionError("port 8765 stays in use", e);
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException interrupted) {
                    throw new AssertionError(interrupted);
                }
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets animations run for a second: scrolls and drawers move only as the window draws. */
    public static void animate(Activity activity) {
        View window = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            window.draw(canvas);
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /** Opens a drawer item by its title and returns the fragment it shows. */
    public static Fragment open(MainActivity main, String title) {
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (title.equals(drawer.getItemAtPosition(i))) {
                shadowOf(drawer).performItemClick(i);
                idle();
                return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
            }
        }
        throw new AssertionError("no drawer item " + title);
    }

    public static SQLiteDatabase database(String name) {
        return RuntimeEnvironment.getApplication().openOrCreateDatabase(name, Context.MODE_PRIVATE, null);
    }

    /** The texts of the visible views under root, one per line, as the user reads them. */
    public static String screen(View root) {
        StringBuilder text = new StringBuilder();
        collect(root, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            String shown = textView.getText().length() > 0 ? textView.getText().toString()
                    : textView.getHint() != null ? "[" + textView.getHint() + "]" : "";
            if (!shown.isEmpty()) {
                text.append(shown).append('\n');
            }
        }
        if (view instanceof AdapterView) {
            // Every row the adapter has, not only those laid out on the screen.
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                StringBuilder row = new StringBuilder();
                collect(list.getAdapter().getView(i, null, list), row);
                text.append("  - ").append(row.toString().trim().replace('\n', '|')).append('\n');
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), text);
            }
        }
    }
}
