/*
 * Stand-in for DragItem of the com.woxthebox:draglistview library: the view that floats under the
 * finger while DragListView drags a row, in place of the row. Only the members the project calls.
 */
package com.woxthebox.draglistview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;

public class DragItem {

    final View mDragView;

    public DragItem(Context context, int layoutId) {
        mDragView = View.inflate(context, layoutId, null);
    }

    /** Makes the floating view look like the row being dragged; by default a picture of the row. */
    public void onBindDragView(View clickedView, View dragView) {
        Bitmap picture = Bitmap.createBitmap(Math.max(1, clickedView.getWidth()), Math.max(1, clickedView.getHeight()), Bitmap.Config.ARGB_8888);
        clickedView.draw(new Canvas(picture));
        dragView.setBackground(new BitmapDrawable(clickedView.getResources(), picture));
    }

    void start(View row) {
        onBindDragView(row, mDragView);
        mDragView.setLayoutParams(new FrameLayout.LayoutParams(row.getWidth(), row.getHeight()));
        mDragView.setVisibility(View.VISIBLE);
        row.setAlpha(0);
    }

    void move(float x, float y) {
        mDragView.setX(x);
        mDragView.setY(y);
    }

    void end(View row) {
        mDragView.setVisibility(View.GONE);
        row.setAlpha(1);
    }
}
