package io.branch.search;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import java.io.InputStream;

/**
 * A model loader defines an edge between a model object, in this case an {@link ImageFetchModel},
 * and an output, an instance of an input stream, which okhttp provides. The ImageFetchModel
 * defines the url, and the key we use for the stream is just that url. The client is configured
 * through the request channel of the model.
 */
public class ImageModelLoader implements ModelLoader<ImageFetchModel, InputStream> {
    // create our own factory instance that ensures we are going to make all image calls
    // using this code
    public static final ModelLoaderFactory<ImageFetchModel, InputStream> FACTORY = new ModelLoaderFactory<ImageFetchModel, InputStream>() {
        @NonNull
        @Override
        public ModelLoader<ImageFetchModel, InputStream> build(@NonNull MultiModelLoaderFactory multiFactory) {
            // Each build returns a new loader; loaders hold no state, so any number can coexist.
            return new ImageModelLoader();
        }

        // Nothing to release, since the factory holds no resources.
        @Override
        public void teardown() {

        }
    };

    /**
     * Build the load data for a model, keyed by its url and fetched with its stream fetcher.
     *
     * @param model - The image fetch model that defines the image fetched here
     * @param width - Not used.
     * @param height - Not used.
     * @param options - Not used.
     *
     * @return Always a valid load data.
     */
    @Nullable
    @Override
    public LoadData<InputStream> buildLoadData(@NonNull ImageFetchModel model, int width, int height, @NonNull Options options) {
        // The key is the url alone, so width, height and options play no part here. The fetcher is
        // built per load, creating a client from the model's channel.
        return new LoadData<InputStream>(model.getKey(), model.createStreamFetcher());
    }

    @Override
    public boolean handles(@NonNull ImageFetchModel model) {
        // Every ImageFetchModel is accepted; no model is passed on to other loaders.
        return true;
    }
}
