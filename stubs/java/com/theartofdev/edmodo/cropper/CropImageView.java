// Stand-in for android-image-cropper's CropImageView (not served): only the option enums the app passes.
package com.theartofdev.edmodo.cropper;

public final class CropImageView {

    public enum Guidelines {
        ON
    }

    public enum RequestSizeOptions {
        RESIZE_INSIDE
    }
}
