package io.branch.search;

import android.text.TextUtils;

import com.bumptech.glide.request.FutureTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * Wraps an ad result together with the settings that decide how it is shown.
 */
public class AdsWrapper {

    // The ad itself.
    public final BranchLocalAppResult appResult;
    // The position where the ad is to be inserted in the result list.
    public final int position;
    // The flag determining whether or not the ad can be the only thing shown in the result list.
    public final boolean allowAlone;
    // The flag determining whether or not to skip the image cache check.
    public final boolean skipCacheCheck;
    // The text of the ad label meant to notify users about the sponsored content.
    public final String label;

    /**
     * Combines an ad with the configuration in which it is to be shown.
     *
     * @param appResult      - {@link BranchLocalAppResult}
     * @param position       - {@link Integer}
     * @param allowAlone     - {@link Boolean}
     * @param skipCacheCheck - {@link Boolean}
     * @param label          - {@link String}
     * @param labelConfigs   - {@link BranchSearchInternal}, unused
     */
    public AdsWrapper(BranchLocalAppResult appResult, int position, boolean allowAlone, boolean skipCacheCheck, String label, BranchSearchInternal labelConfigs) {
        this.appResult = appResult;
        this.position = position;
        this.allowAlone = allowAlone;
        this.skipCacheCheck = skipCacheCheck;
        this.label = label;
    }

    /**
     * Retrieves the BranchLocalAppResult that represents the ad.
     *
     * @return {@link BranchLocalAppResult}
     */
    public BranchLocalAppResult getAppResult() {
        return appResult;
    }

    /**
     * Decide if and at which position the ad should preferably be inserted in the result list.
     */
    public boolean insertInto(List<BranchLocalAppResult> localSearchResults, VirtualRequest request) {
        // If the list of results is empty (i.e. no apps have matched query term) only show the ad
        // if the user has set it to be ok for ad to be shown alone.
        if (localSearchResults.size() == 0) {
            // The list is changed in place. An empty list takes the ad only when allowAlone is
            // set; otherwise the ad is reported as removed and false is returned.
            if (allowAlone) {
                localSearchResults.add(appResult);
            } else {
                // if we can't insert into the list, report the ad as removed
                request.addRemoval(appResult.getLinks().get(0), "Ad couldn't be shown alone");
                // The removal report takes the first link, so an ad reaching this branch must have
                // at least one link.
                return false;
            }
        } else {
            // Insert ad in the specified position or at the end of the results list if the position
            // is larger than result list size.
            localSearchResults.add(Math.min(position, localSearchResults.size()), appResult);
        }
        // Reached once the ad is in the list. For a non-empty list the index is clamped: position
        // 5 with 3 results inserts at index 3, the end.
        return true;
    }

    /**
     * Checks whether the visual aids (icon and image) that accompany the result are cached.
     *
     * @param imageCache - {@link Map}
     * @return boolean
     */
    public boolean isImageCached(Map<String, FutureTarget<File>> imageCache) {
        // disables the image cache check if user has set it
        if (skipCacheCheck) return true;

        // A URL that is null or has no entry in imageCache is not checked and counts as cached.
        // With no targets at all the method returns true.
        List<FutureTarget<File>> targets = new ArrayList<>();

        // Add the icon cache target, if there is one
        String appIconUrl = appResult.getAppIconUrl();
        if (appIconUrl != null) {
            FutureTarget<File> target = imageCache.get(appIconUrl);
            if (target != null) targets.add(target);
        }

        // Add the image cache target, if there is one in the first link
        if (appResult.getLinks().size() > 0) {
            BranchLocalLinkResult linkResult = appResult.getLinks().get(0);
            String imageUrl = linkResult.getImageUrl();
            if (imageUrl != null) {
                FutureTarget<File> target = imageCache.get(imageUrl);
                if (target != null) targets.add(target);
            }
        }

        // Check if all targets of interest are cached
        for (FutureTarget<File> target : targets) {
            try {
                // get() blocks until the load finishes. A failed or interrupted load, or a missing
                // file, means the ad is not treated as cached.
                File file = target.get();
                if (!file.exists()) {
                    return false;
                }
            } catch (ExecutionException | InterruptedException e) {
                SdkLog.logError("BRANCH_AdsWrapper.showBasedOnImageCacheState", "cache lookup failed for url", e);
                return false;
            }
        }

        return true;
    }

    /**
     * Whether the ad has a {@link #label} (text accompanying the ad, used to notify users about
     * sponsored content).
     *
     * @return boolean
     */
    public boolean hasLabel() {
        // Both null and the empty string count as having no label.
        return !TextUtils.isEmpty(this.label);
    }
}
