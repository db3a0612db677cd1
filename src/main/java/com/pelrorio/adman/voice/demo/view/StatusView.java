/*
 * Draws a circular status light whose colour comes from a Status value. Each Status carries a
 * colour resource. setStatus tints the circle background with that colour through a MULTIPLY
 * filter, so the drawable's own shading is multiplied by it.
 */
package com.pelrorio.adman.voice.demo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.AttributeSet;
import android.view.View;

import com.pelrorio.adman.voice.demo.R;

public class StatusView extends View {
    public enum Status {
        NONE(R.color.gray),
        BUSY(R.color.yellow),
        OK(R.color.green),
        ERROR(R.color.red);

        public final int resourceId;

        Status(int resourceId) {
            this.resourceId = resourceId;
        }
    }

    /**
     * Starts as NONE, is overwritten by the XML status attribute in the inflating constructors,
     * and is read only by init.
     */
    private Status status = Status.NONE;

    public StatusView(Context context) {
        super(context);
        init(context);
    }

    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read before init so that the first setStatus call applies the XML value
        // rather than NONE.
        applyAttributes(context, attrs);
        init(context);
    }

    public StatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        applyAttributes(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setBackgroundResource(R.drawable.circle);
        setStatus(status);
    }

    public void setStatus(final Status status) {
        // Posted to the view's message queue, so the tint changes on the UI thread whichever
        // thread asks for it.
        post(new Runnable() {
            @Override
            public void run() {
                getBackground().setColorFilter(new PorterDuffColorFilter(getResources().getColor(status.resourceId), PorterDuff.Mode.MULTIPLY));
            }
        });
    }

    private void applyAttributes(Context context, AttributeSet attributeSet) {
        TypedArray a = context.getTheme().obtainStyledAttributes(attributeSet,
                R.styleable.StatusView, 0, 0);

        try {
            int status = a.getInt(R.styleable.StatusView_status, 0);
            // The attribute is an index into Status in declaration order: 0 NONE, 1 BUSY, 2 OK, 3
            // ERROR. A missing attribute gives 0.
            this.status = Status.values()[status];
        } finally {
            a.recycle();
        }
    }
}
