// Stand-in for PreviewSeekBar 2.x's PreviewSeekBar (served 3.1.1 lacks it): a SeekBar whose drags are passed on as preview events.
package com.github.rubensousa.previewseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;

import com.github.rubensousa.previewseekbar.base.PreviewView;

import java.util.ArrayList;
import java.util.List;

/**
 * Passes its own drag callbacks straight on to the preview listeners; unlike the library's bar, it
 * shows and moves no preview frame while dragging.
 */
public class PreviewSeekBar extends AppCompatSeekBar implements PreviewView, SeekBar.OnSeekBarChangeListener {

    private final List<OnPreviewChangeListener> listeners = new ArrayList<>();

    public PreviewSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(this);
    }

    public void addOnPreviewChangeListener(OnPreviewChangeListener listener) {
        listeners.add(listener);
    }

    public void removeOnPreviewChangeListener(OnPreviewChangeListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        for (OnPreviewChangeListener listener : listeners) {
            listener.onStartPreview(this);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        for (OnPreviewChangeListener listener : listeners) {
            listener.onPreview(this, progress, fromUser);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        for (OnPreviewChangeListener listener : listeners) {
            listener.onStopPreview(this);
        }
    }
}
