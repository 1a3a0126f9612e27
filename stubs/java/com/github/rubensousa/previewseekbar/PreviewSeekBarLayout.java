// Stand-in for PreviewSeekBar 2.x's PreviewSeekBarLayout (served 3.1.1 lacks it): a RelativeLayout holding the PreviewSeekBar.
package com.github.rubensousa.previewseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PreviewSeekBarLayout extends RelativeLayout {

    public PreviewSeekBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        setupMargins();
    }

    /**
     * The 2.x layout lined its preview frame up with the thumb here; this stand-in has no frame of its own.
     */
    protected void setupMargins() {
    }
}
