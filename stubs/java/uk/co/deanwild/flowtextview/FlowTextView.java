/*
 * Stand-in for uk.co.deanwild.flowtextview.FlowTextView (a text view that flows text around images,
 * not served in a form that fits): a plain TextView, inflated from XML, that shows the (styled) text
 * it is given; nothing is flowed around.
 */
package uk.co.deanwild.flowtextview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows text, spans included.
 */
public class FlowTextView extends TextView {

    public FlowTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
