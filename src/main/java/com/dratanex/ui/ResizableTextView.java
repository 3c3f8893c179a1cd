/*
 * A TextView that calls UIUtil.refitText with a copy of its paint when it is measured, when its
 * text changes and when its width changes. Measuring and width changes pass the text size captured
 * at construction, while text edits pass the current size.
 */
package com.dratanex.ui;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dratanex.util.UIUtil;

public class ResizableTextView extends TextView {

    private Paint paintToRefit;
    private float initialFontSize;

    public ResizableTextView(Context context) {
        super(context);
        initialise();
    }

    public ResizableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialise();
    }

    public ResizableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initialise();
    }

    private void initialise(){
        paintToRefit = new Paint();
        // Copying the paint gives refitText its own Paint, separate from the one the view draws
        // with.
        paintToRefit.set(this.getPaint());
        initialFontSize = paintToRefit.getTextSize();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        UIUtil.refitText(this.getText().toString(), paintToRefit, this, initialFontSize);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int parentWidth = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();
        // Sets again the same dimensions that super.onMeasure just computed.
        this.setMeasuredDimension(parentWidth, height);
    }

    @Override
    protected void onTextChanged(final CharSequence text, final int start,
                                 final int before, final int after) {
        // Passes the current size rather than the initial one, so a refit after an edit starts
        // from the size currently applied.
        UIUtil.refitText(text.toString(), paintToRefit, this, this.getTextSize());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only width changes trigger a refit; changes to height alone are ignored.
        if(w != oldw) {
            UIUtil.refitText(this.getText().toString(), paintToRefit, this, initialFontSize);
        }
    }
}
