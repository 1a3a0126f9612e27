// Stand-in for CustomExpandableTextView (com.ms.square.android.expandabletextview, not in the served 0.1.4): a LinearLayout whose text collapses to maxLines and expands on tap.
package com.ms.square.android.expandabletextview;

import android.content.Context;
import android.text.method.MovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomExpandableTextView extends LinearLayout implements View.OnClickListener {

    public interface OnExpandStateChangeListener {

        void onExpandStateChanged(TextView textView, boolean isExpanded);
    }

    private final TextView textView;
    private final int collapsedLines;
    private boolean expanded;
    private OnExpandStateChangeListener listener;

    public CustomExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        collapsedLines = attrs == null ? 8
                : attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "maxLines", 8);
        textView = new TextView(context);
        textView.setMaxLines(collapsedLines);
        addView(textView, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        textView.setOnClickListener(this);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        expanded = !expanded;
        textView.setMaxLines(expanded ? Integer.MAX_VALUE : collapsedLines);
        if (listener != null) {
            listener.onExpandStateChanged(textView, expanded);
        }
    }

    public CharSequence getText() {
        return textView.getText();
    }

    public void setText(CharSequence text) {
        textView.setText(text);
    }

    public MovementMethod getMovementMethod() {
        return textView.getMovementMethod();
    }

    public void setMovementMethod(MovementMethod movementMethod) {
        textView.setMovementMethod(movementMethod);
    }

    public void setOnExpandStateChangeListener(OnExpandStateChangeListener listener) {
        this.listener = listener;
    }
}
