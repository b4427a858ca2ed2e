package io.branch.search;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.FutureTarget;

import java.io.File;

import org.json.JSONObject;

/**
 * Wrapper for Glide that provides easier use of Glide specifically in the Branch REST use cases.
 */
public abstract class ImageCache {
    /**
     * Callback that receives a loaded drawable.
     */
    public interface DrawableCallback {
        void onDrawableLoaded(@NonNull Drawable drawable);
    }

    /**
     * Store an instance of the image cache
     */
    @Nullable public static ImageCache instance;

    /**
     * Initialize an ImageCache
     */
    public ImageCache() { }

    /**
     * Getter for the shared image cache.
     *
     * @return An ImageCache instance.
     */
    @NonNull
    public static ImageCache getInstance() {
        // lazily create the Glide-backed loader with the SDK context.
        if (instance == null) {
            // Requires BranchSearchInternal to be initialized, since its instance is dereferenced
            // directly. An instance assigned beforehand is returned unchanged.
            instance = new GlideImageLoader(BranchSearchInternal.getInstance().getContext());
        }
        return instance;
    }

    /**
     * Given a JSON object containing references to images (that have been properly references
     * in the "refs" array), this function will fetch the image data and store in the local cached.
     *
     * @param json - A json object returned from the API.
     */
    public abstract void preloadImages(JSONObject json);

    /**
     * Returns a Glide future for the image data as a file, so a caller can block on it or cancel
     * it.
     */
    public abstract FutureTarget<File> downloadFile(ImageFetchModel modelInfo);

    /**
     * Given an image model and a callback, load the image and pass the resulting drawable
     * to the callback.
     *
     * @param modelInfo Include information containing the relative image url and scope type.
     * @param callback Called with the resulting drawable.
     */
    public abstract void loadDrawable(ImageFetchModel modelInfo, @NonNull DrawableCallback callback);

    /**
     * Given an image model, an image view, and a placeholder drawable, configure Glide
     * with the desired placeholder and a contract to fetch the model appropriately. Based on image
     * cache configuration, display the image.
     *
     * @param modelInfo - Include information containing the relative image url and scope type.
     * @param view - The image view into which to load the model.
     * @param placeholder - A placeholder drawable that should be used while operation is loading.
     * @param imageEmitterTag - A tag describing the logic calling the image emitter, for logging.
     */
    public abstract void loadInto(ImageFetchModel modelInfo, ImageView view, Drawable placeholder, String imageEmitterTag);

    /**
     * Same return shape as downloadFile: a Glide future resolving to a file for the model's image.
     */
    public abstract FutureTarget<File> prefetchFile(ImageFetchModel modelInfo);

    /**
     * Clear any storage used to cache images in use with Glide.
     */
    public abstract void clearCache();
}
