/*
 * Serves as the SDK's image cache on top of Glide: it loads ImageFetchModel images into views or
 * callbacks, fetches them as cached files, clears the disk cache and reports cache statistics. The
 * constructor registers ImageModelLoader.FACTORY with Glide's shared registry, so every
 * ImageFetchModel load below goes through that loader. preloadImages does not load images; it adds
 * the photo cache's file count and byte size to a JSON object, keeping the last count and size in
 * SharedPreferences so the directory is rescanned only after the count drifts by 10 or more.
 * loadInto tags each view with the key of the image it last loaded successfully and skips a repeat
 * load of that key.
 */
package io.branch.search;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;
import java.io.InputStream;

import org.json.JSONObject;

/**
 * Internal wrap for the Glide image loader.
 */
public class GlideImageLoader extends ImageCache {

    /**
     * Context the loader was built with; used for the cache directory, the disk cache and the
     * shared Glide instance.
     */
    public final Context context;
    /**
     * Request manager bound to the constructor's context; used for file downloads and callback
     * loads, while view loads use the view's own context.
     */
    public final RequestManager glideManager;
    /**
     * Holds "count" and "size", the file count and total bytes from the last full scan of the
     * photo cache.
     */
    public final SharedPreferences prefs;

    /**
     * The registry replacement changes the process-wide Glide instance, so it holds for every
     * later ImageFetchModel load, not only those made through this object.
     */
    public GlideImageLoader(Context context) {
        // Route ImageFetchModel loads through the SDK's own model loader.
        Glide.get(context).getRegistry().replace(
                ImageFetchModel.class, InputStream.class, ImageModelLoader.FACTORY
        );
        this.context = context;
        this.glideManager = Glide.with(context);
        this.prefs = BranchSharedPrefs.getPrefs(context, BranchSharedPrefs.PrefsFile.glide);
    }

    @WorkerThread
    @Override
    public void preloadImages(@NonNull JSONObject response) {
        // Read before the try block; it is 0 until a first full scan has stored a count.
        int existingFiles = prefs.getInt("count", 0);
        try {
            File cacheDir = Glide.getPhotoCacheDir(context);
            // When the cache directory or its listing is unavailable, the method returns without
            // adding a "glide" entry to the response.
            if (cacheDir == null) return;
            File[] files = cacheDir.listFiles();
            if (files == null) return;

            long totalSize = 0;
            // Example: with a stored count of 100, a current count of 105 reuses the stored size,
            // while 110 falls outside the tolerance (100 + 10 is not greater than 110) and forces
            // a rescan.
            if (isWithinTolerance(files.length, existingFiles)) {
                totalSize = prefs.getLong("size", 0);
            } else {
                // Sums File.length() over the entries listed directly in the cache directory;
                // subdirectories are not walked.
                for (File f : files) totalSize += f.length(); // Do the work
                // apply() saves asynchronously, so the new count and size are kept for the next
                // call without blocking this worker thread.
                prefs.edit().putInt("count", files.length)
                        .putLong("size", totalSize).apply(); // Cache it
            }

            // Save data
            JSONObject data = new JSONObject();
            data.put("files", files.length);
            data.put("total_size", totalSize);
            // The "glide" object is attached only after both values are set, so a failure earlier
            // leaves the response without it.
            response.put("glide", data);

        } catch (Exception e) {
            // Any exception, including JSONException from put, is logged and swallowed, so
            // diagnostics never fail the caller.
            SdkLog.logException("GlideDrawableLoader.loadDiagnostics", e);
        }
    }

    /**
     * Used in {@link #preloadImages(JSONObject)} to avoid recomputing the size of the
     * cache folder, which can be expensive for large folders.
     * A new size is computed only if the number of files differs from the cached
     * count by 10 or more.
     *
     * @param files the current number of files.
     * @param filesExpectedRange the cached number of files.
     * @return whether the difference between these numbers is tolerable or not.
     */
    public static boolean isWithinTolerance(int files, int filesExpectedRange) {
        // Tolerable while the difference is less than 10 in either direction.
        return filesExpectedRange + 10 > files && files > filesExpectedRange - 10;
    }

    @NonNull
    @Override
    public FutureTarget<File> prefetchFile(@NonNull ImageFetchModel model) {
        // Starts an asynchronous download into Glide's disk cache through the registered loader;
        // the caller obtains the File by waiting on the returned FutureTarget.
        return glideManager.downloadOnly()
                .load(model)
                .submit();
    }

    /**
     * Pairs with prefetchFile: a model prefetched there can later be read here without a network
     * request.
     */
    @NonNull
    @Override
    public FutureTarget<File> downloadFile(@NonNull ImageFetchModel model) {
        // Only retrieves from cache, so this fails if the file is not cached yet.
        return glideManager.downloadOnly()
                .onlyRetrieveFromCache(true)
                .load(model)
                .submit();
    }

    @Override
    public void clearCache() {
        // Glide requires clearDiskCache to be called off the main thread, so callers must invoke
        // this from a background thread.
        Glide.get(context).clearDiskCache();
    }

    @Override
    public void loadInto(@NonNull final ImageFetchModel model,
                  @NonNull final ImageView view,
                  @Nullable Drawable imagePlaceholder,
                  @Nullable final String fallbackUrl) {

        // The view's tag holds the key of the last model loaded into it.
        // If it matches this model, there is nothing to load.
        Key existingKey = (Key) view.getTag(R.id.branch_url_id);
        // Requires model.getKey() to give equal keys for the same image; otherwise every call
        // reloads.
        if (existingKey != null && existingKey.equals(model.getKey())) return;

        // Remember the loaded key once the resource is ready.
        RequestListener<Drawable> listener = new RequestListener<Drawable>() {

            @Override
            public boolean onLoadFailed(
                    @Nullable GlideException e,
                    Object model,
                    Target<Drawable> target,
                    boolean isFirstRes) {
                // Returning false lets Glide handle the failure itself, showing the error drawable
                // or running the error request.
                return false;
            }

            @Override
            public boolean onResourceReady(
                    Drawable resource,
                    Object resourceModel,
                    Target<Drawable> target,
                    DataSource dataSource,
                    boolean isFirstRes) {
                // The tag is set only on success, so a view whose load failed is loaded again on
                // the next call with the same model.
                view.setTag(R.id.branch_url_id, model.getKey());
                // Returning false lets Glide still set the drawable on the view.
                return false;
            }
        };

        // Precedence: a non-empty fallback URL wins over the placeholder drawable, which wins over
        // loading with no fallback at all.
        if (!TextUtils.isEmpty(fallbackUrl)) {
            loadUrl(model, view, fallbackUrl, listener);
        } else if (imagePlaceholder != null) {
            loadImageWithError(model, view, imagePlaceholder, listener);
        } else {
            loadPlaceholder(model, view, listener);
        }
    }

    public final void loadPlaceholder(@NonNull ImageFetchModel model,
                                 @NonNull ImageView view,
                                 RequestListener<Drawable> listener) {
        // Using the view's context ties the request to the lifecycle of the screen that holds the
        // view.
        Glide.with(view.getContext())
                .asDrawable()
                .load(model)
                .listener(listener)
                .placeholder(null)
                .into(view);
    }

    public final void loadImageWithError(@NonNull ImageFetchModel model,
                                    @NonNull ImageView view,
                                    @NonNull Drawable imagePlaceholder,
                                    RequestListener<Drawable> listener) {
        // The drawable is shown only when the model fails to load; while loading, the view shows
        // no placeholder.
        Glide.with(view.getContext())
                .asDrawable()
                .placeholder(null)
                .error(imagePlaceholder)
                .load(model)
                .listener(listener)
                .into(view);
    }

    /**
     * On failure Glide runs a second request for the fallback URL, built as a new ImageFetchModel
     * with the original model's type so it passes through the same loader.
     */
    public final void loadUrl(@NonNull ImageFetchModel model,
                         @NonNull ImageView view,
                         @NonNull String url,
                         RequestListener<Drawable> listener) {

        // The given URL is loaded if the model fails.

        Glide.with(view.getContext())
                .asDrawable()
                .placeholder(null)
                .error(Glide.with(view.getContext()).load(
                        new ImageFetchModel(url, model.type)
                ))
                .load(model)
                .listener(listener)
                .into(view);
    }

    @Override
    public void loadDrawable(@NonNull final ImageFetchModel model,
                      @NonNull final DrawableCallback callback) {
        // With a null fallback, a failed load gives the callback null.
        loadImageWithFallback(model, callback, null);
    }

    public void loadImageWithFallback(@NonNull final ImageFetchModel model,
                               @NonNull final DrawableCallback callback,
                               @Nullable final Drawable fallback) {
        // The custom target is not tied to a view, so the request follows the lifecycle of the
        // constructor's context rather than a screen.
        glideManager.asDrawable()
                .placeholder(null)
                .load(model)
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        callback.onDrawableLoaded(resource);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // Delivers the caller's fallback, which may be null, so callbacks must
                        // handle a missing drawable.
                        callback.onDrawableLoaded(fallback);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                        // Glide clears the target when its request is released, so a callback can
                        // receive null after already receiving a loaded drawable.
                        callback.onDrawableLoaded(null);
                    }
                });
    }
}
