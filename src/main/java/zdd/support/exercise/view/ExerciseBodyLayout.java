/*
 * Wraps a MagicTextView and a MagicFlowView inflated from one of two layouts, and hooks the flow
 * view up to receive the text view's media rects after it draws. Content goes in through setText,
 * which passes the list to the text view. requestLayoutOL and invalidateOL act on the text view
 * directly, resetting its cached lines or its once-per-draw report.
 */
package zdd.support.exercise.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import java.util.List;

import zdd.support.exercise.R;
import zdd.support.exercise.model.Element;

public class ExerciseBodyLayout extends RelativeLayout {
    private MagicTextView mMagicView;
    private MagicFlowView mMagicFlowView;

    public ExerciseBodyLayout(@NonNull Context context) {
        this(context, null);
    }

    public ExerciseBodyLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ExerciseBodyLayout(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ExerciseBodyLayout);
        //宽度模式(-1: 宽度充满 其他: 宽度自适应)
        int widthMode = typedArray.getInt(R.styleable.ExerciseBodyLayout_exercise_width_mode, -1);
        typedArray.recycle();
        // Without the attribute, the default -1 picks the full-width layout.
        if (widthMode == -1) {
            LayoutInflater.from(context).inflate(R.layout.exercise_body_match, this);
        } else {
            LayoutInflater.from(context).inflate(R.layout.exercise_body_wrap, this);
        }
        mMagicView = findViewById(R.id.view_magic);
        mMagicFlowView = findViewById(R.id.view_magic_flow);
        // Both layouts must hold view_magic and view_magic_flow, or this call fails on a null
        // view.
        mMagicView.setCompletedListener(mMagicFlowView);
    }

    public void setText(List<Element> elements) {
        mMagicView.setText(elements);
    }

    /**
     * Passes straight to RelativeLayout. requestLayout travels up the tree, so the text view keeps
     * its wrapped lines unless requestLayoutOL is called.
     */
    @Deprecated
    @Override
    public void requestLayout() {
        super.requestLayout();
    }

    @Override
    public void invalidate() {
        super.invalidate();
    }

    public void requestLayoutOL(){
        // Clears the text view's hasMeasured and hasDraw, so the next measure re-wraps its lines.
        if (mMagicView != null){
            mMagicView.requestLayout();
        }
    }

    public void invalidateOL(){
        // Clears only hasDraw there, so the next draw reports rects to the flow view again without
        // re-wrapping.
        if (mMagicView != null){
            mMagicView.invalidate();
        }
    }

    public MagicFlowView getMagicFlowView(){
        return mMagicFlowView;
    }
}
