// Stand-in for PreviewSeekBar 2.x's PreviewView (served 3.1.1 lacks it): a seek bar that reports preview drags.
package com.github.rubensousa.previewseekbar.base;

public interface PreviewView {

    int getMax();

    interface OnPreviewChangeListener {

        void onStartPreview(PreviewView previewView);

        void onStopPreview(PreviewView previewView);

        void onPreview(PreviewView previewView, int progress, boolean fromUser);
    }
}
