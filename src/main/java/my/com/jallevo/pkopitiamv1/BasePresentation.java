/*
 * A Presentation on the given Display that registers with the shared BasePresentationHelper when
 * constructed, keeps the index it returns, and tracks its own visibility in isShow.
 */
package my.com.jallevo.pkopitiamv1;

import android.app.Presentation;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;

public class BasePresentation extends Presentation {
	  public boolean isShow;

	    public BasePresentationHelper helper;
	    private static final String TAG = "BasePresentation";

	    public BasePresentation(Context outerContext, Display display) {
	        super(outerContext, display);
	        helper = BasePresentationHelper.getInstance();
	        // show reports this index back to the helper, while hide passes the object itself.
	        index = helper.add(this);
	    }


	    @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	    }

	    @Override
	    public void hide() {
	        super.hide();
	        helper.hide(this);
	        isShow = false;
	        Log.i(TAG, "hide");
	    }

	    @Override
	    public void show() {
	        // Exceptions from super.show are swallowed, so the helper is still told and isShow
	        // still set even if the window did not appear.
	        try {
	            super.show();
	        } catch (Exception e) {
	        }
	        try {
	            Log.i(TAG, "show");
	            helper.show(index);
	            isShow = true;
	        } catch (Exception e) {
	        }

	    }

	    int index;

	    @Override
	    public void dismiss() {
	        try {
	            // dismiss clears isShow but, unlike hide, never calls the helper.
	            isShow = false;
	            Log.i(TAG, "dismiss");
	            super.dismiss();
	        } catch (Exception e) {
	        }

	    }

}
