// Stand-in for RxImagePicker 2.x (com.mlsdev.rximagepicker, not served): a headless fragment runs the camera or gallery intent and emits the picked Uri.
package com.mlsdev.rximagepicker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import io.reactivex.Observable;
import io.reactivex.subjects.PublishSubject;

public final class RxImagePicker {

    private final FragmentManager fragmentManager;

    private RxImagePicker(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public static RxImagePicker with(FragmentManager fragmentManager) {
        return new RxImagePicker(fragmentManager);
    }

    public Observable<Uri> requestImage(final Sources source, final String chooserTitle) {
        return Observable.defer(() -> {
            // Unlike RxImagePicker, which adds an EXTRA_OUTPUT Uri to the camera intent and emits
            // the full-size photo, this stub sends none, so a camera pick yields only the camera's
            // small thumbnail written to a cache JPEG.
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            if (source == Sources.GALLERY) {
                intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
                if (chooserTitle != null && !chooserTitle.isEmpty()) {
                    intent = Intent.createChooser(intent, chooserTitle);
                }
            }
            PickerFragment fragment = new PickerFragment();
            fragment.intent = intent;
            fragmentManager.beginTransaction().add(fragment, PickerFragment.class.getName()).commitNow();
            return fragment.result;
        });
    }

    public static class PickerFragment extends Fragment {

        private static final int REQUEST_CODE = 0x7a1;
        final PublishSubject<Uri> result = PublishSubject.create();
        Intent intent;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            if (intent != null) {
                startActivityForResult(intent, REQUEST_CODE);
            }
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Uri uri = data.getData();
                // Without EXTRA_OUTPUT the camera returns only a thumbnail Bitmap, saved here to a cache file.
                Bitmap thumbnail = data.getParcelableExtra("data");
                if (uri == null && thumbnail != null) {
                    File file = new File(requireContext().getCacheDir(), "rximagepicker_" + System.currentTimeMillis() + ".jpg");
                    try (OutputStream out = new FileOutputStream(file)) {
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        uri = Uri.fromFile(file);
                    } catch (IOException e) {
                        result.onError(e);
                    }
                }
                if (uri != null) {
                    result.onNext(uri);
                }
            }
            result.onComplete();
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
