/*
 * Receives the media rects that MagicTextView collects while drawing, and only logs how many there
 * are.
 */
package zdd.support.exercise.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

import java.util.LinkedHashMap;

import zdd.support.exercise.model.Element;

public class MagicFlowView extends RelativeLayout implements MagicTextView.onCompletedListener {
    public MagicFlowView(Context context) {
        this(context,null);
    }

    public MagicFlowView(Context context, AttributeSet attrs) {
        this(context, attrs,0);
    }

    public MagicFlowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * maps is MagicTextView's own field, not a copy. It is called from that view's onDraw, and its
     * contents can change after this returns.
     */
    @Override
    public void onCompleted(LinkedHashMap<Element, Rect> maps) {
        Log.i("MagicFlowView", "onCompleted: " + maps.size());
    }
}
