package io.branch.search;

import androidx.annotation.NonNull;

import com.bumptech.glide.integration.okhttp3.OkHttpStreamFetcher;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GlideUrl;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import okhttp3.OkHttpClient;

/**
 * A class that defines the matching scope for images to be fetched, along with ownership and context
 * required downstream to fetch the image. The model here follows the model pattern from the Glide
 * library.
 *
 * Enforce allowed mapping from image type to request channel here
 */
public class ImageFetchModel {
    // store key for image data
    public final SearchScope type;
    // keep reference to request channel for bandwidth tracking
    public final RequestChannel channel;
    // keep reference for url to retrieve image
    public final GlideUrl url;

    // map from search scope to the request channel used for its images
    public static Map<SearchScope, RequestChannel> channelByType;

    // Go through all the defined search scopes for now and add the required channel mapping here
    static {
        // Scopes missing from this map get NOT_A_CHANNEL from channelFor, so a new SearchScope
        // needs an entry here for its images to use a real channel.
        channelByType = new HashMap<>();
        channelByType.put(SearchScope.REMOTE_SEARCH, RequestChannel.REMOTE_SEARCH_IMAGE);
        channelByType.put(SearchScope.LOCAL_SEARCH_AD, RequestChannel.LOCAL_SEARCH_AD_IMAGE);
        channelByType.put(SearchScope.LOCAL_SEARCH_LINK, RequestChannel.LOCAL_SEARCH_LINK_IMAGE);
        channelByType.put(SearchScope.LOCAL_ZERO_STATE_AD, RequestChannel.LOCAL_ZERO_STATE_AD_IMAGE);
        channelByType.put(SearchScope.LOCAL_ZERO_STATE_LINK, RequestChannel.LOCAL_ZERO_STATE_LINK_IMAGE);
        channelByType.put(SearchScope.APP_STORE_SEARCH, RequestChannel.APP_STORE_SEARCH_IMAGE);
        // Preload scopes map to separate preload channels, keeping preload traffic apart from
        // on-screen image loads.
        channelByType.put(SearchScope.LOCAL_SEARCH_AD_PRELOAD, RequestChannel.LOCAL_SEARCH_AD_IMAGE_PRELOAD);
        channelByType.put(SearchScope.LOCAL_SEARCH_LINK_PRELOAD, RequestChannel.LOCAL_SEARCH_LINK_IMAGE_PRELOAD);
        channelByType.put(SearchScope.LOCAL_ZERO_STATE_AD_PRELOAD, RequestChannel.LOCAL_ZERO_STATE_AD_IMAGE_PRELOAD);
        channelByType.put(SearchScope.LOCAL_ZERO_STATE_LINK_PRELOAD, RequestChannel.LOCAL_ZERO_STATE_LINK_IMAGE_PRELOAD);
    }

    /**
     * Construct an image fetch model that tracks the url required for fetching image data along
     * with the type, from which the request channel is derived.
     *
     * @param url - The url of the image data to fetch.
     * @param type - The search scope of the default channel to be applied for early attribution.
     */
    public ImageFetchModel(String url, SearchScope type) {
        this.type = type;
        // The channel is fixed at construction; later changes to channelByType do not affect
        // existing models.
        this.channel = channelFor(type);
        this.url = new GlideUrl(url);
    }

    /**
     * Helper method to get a default channel by using the static map of typed channels.
     *
     * @param type - The type to retrieve a channel for on default.
     * @return The mapped channel, or NOT_A_CHANNEL if the type has no mapping.
     */
    @NonNull
    public static RequestChannel channelFor(SearchScope type) {
        // A null type finds no entry, since HashMap allows null lookups, and falls back like any
        // unmapped scope.
        RequestChannel channel = channelByType.get(type);
        if (channel == null) {
            channel = RequestChannel.NOT_A_CHANNEL;
        }
        return channel;
    }

    /**
     * Helper to build a fetcher that includes the creation of the underlying client for the stream,
     * using the client built for this model's channel.
     *
     * @return A stream fetcher with an okHttp fetcher that is specific to this glide model object.
     */
    public DataFetcher<InputStream> createStreamFetcher() {
        BranchSearchInternal config = BranchSearchInternal.getInstance();
        // A client is built on every call from this model's channel; this requires
        // BranchSearchInternal to be set up.
        OkHttpClient client = channel.buildClient(config);
        return new OkHttpStreamFetcher(client, url);
    }

    /**
     * Default key method, pass back glide url, so that glide caches each image by its url.
     *
     * @return This method should return a key that uniquely identifies the image, which in this
     *         case is entirely based off the url which uniquely identifies the image.
     */
    public Key getKey() {
        // Two models with the same url share one cache entry even when their type and channel
        // differ.
        return this.url;
    }
}
