package com.bralazo.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.bralazo.util.DensityUtils;

/**
 * The framed spot of a guide overlay. It is moved over the view the guide points at, and a tap on
 * it is reported to the OnTargetClickListener.
 */
public class GuideTargetView extends FrameLayout implements View.OnClickListener {

    public interface OnTargetClickListener {
        void onTargetClick();
    }

    private OnTargetClickListener listener;

    public GuideTargetView(Context context) {
        this(context, null);
    }

    public GuideTargetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable frame = new GradientDrawable();
        frame.setColor(Color.TRANSPARENT);
        frame.setStroke(DensityUtils.dpToPx(2), Color.WHITE);
        setBackgroundDrawable(frame);
        setOnClickListener(this);
    }

    public void setOnTargetClickListener(OnTargetClickListener listener) {
        this.listener = listener;
    }

    /**
     * rect is relative to root. This view takes its size and is moved to its place.
     */
    public void updateTargetViewRelativeRect(ViewGroup root, Rect rect) {
        ViewGroup.LayoutParams params = getLayoutParams();
        params.width = rect.width();
        params.height = rect.height();
        setLayoutParams(params);
        int[] rootLocation = new int[2];
        int[] parentLocation = new int[2];
        root.getLocationInWindow(rootLocation);
        ((View) getParent()).getLocationInWindow(parentLocation);
        setX(rect.left - (parentLocation[0] - rootLocation[0]));
        setY(rect.top - (parentLocation[1] - rootLocation[1]));
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onTargetClick();
        }
    }
}
