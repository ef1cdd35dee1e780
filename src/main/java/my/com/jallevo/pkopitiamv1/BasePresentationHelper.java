package my.com.jallevo.pkopitiamv1;

import android.app.Presentation;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Keeps every presentation made for the customer screen, so that only the one last shown stays
 * on it: each screen makes its own CustomerDisplay on the same display.
 */
public class BasePresentationHelper {

    private static BasePresentationHelper instance = new BasePresentationHelper();

    private ArrayList<WeakReference<Presentation>> presentations = new ArrayList<>();

    // Index of the presentation on the screen, -1 when none is.
    private int shown = -1;

    public static BasePresentationHelper getInstance() {
        return instance;
    }

    public int add(Presentation presentation) {
        presentations.add(new WeakReference<>(presentation));
        return presentations.size() - 1;
    }

    /**
     * Hides the one shown before. Its hide() calls hide(Presentation) below, which by then no
     * longer finds it shown.
     */
    public void show(int index) {
        Presentation previous = get(shown);
        shown = index;
        if (previous != null && previous != get(index) && previous.isShowing()) {
            previous.hide();
        }
    }

    public void hide(Presentation presentation) {
        if (presentation == get(shown)) {
            shown = -1;
        }
    }

    private Presentation get(int index) {
        if (index < 0 || index >= presentations.size()) {
            return null;
        }
        return presentations.get(index).get();
    }
}
