package com.telmera.firebase;

import android.graphics.Bitmap;

import java.util.List;

/**
 * Result of loading a notification's pictures.
 */
public interface CallBackLoadImages {
    void onSuccess(List<Bitmap> bitmaps);

    void onFailed(Exception e, boolean willReschedule);
}
