// Stand-in for RxImagePicker's Sources (com.mlsdev.rximagepicker, not served).
package com.mlsdev.rximagepicker;

public enum Sources {
    CAMERA, GALLERY
}
