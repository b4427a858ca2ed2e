/*
 * Pairs a local app search result with a flag that says whether its images may be skipped. It
 * decides whether the result is ready to show by waiting on Glide download futures looked up by
 * URL.
 */
package io.branch.search;

import com.bumptech.glide.request.FutureTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class LocalAppWrapper {

    public final BranchLocalAppResult result;
    public final boolean imagesOptional;

    public LocalAppWrapper(BranchLocalAppResult result, boolean imagesOptional) {
        this.result = result;
        this.imagesOptional = imagesOptional;
    }

    public BranchLocalAppResult getResult() {
        return result;
    }

    /**
     * Checks at most two images: the app icon and the image of the first link. A URL that is
     * absent from the map is not waited on and does not fail the check. When imagesOptional is
     * true, the method returns at once without looking at the map.
     */
    public boolean hasCachedImages(Map<String, FutureTarget<File>> cachedURLs) {

        if (imagesOptional) return true;

        final List<FutureTarget<File>> futureTargets = new ArrayList<>();
        String appIconUrl = result.getAppIconUrl();
        if (appIconUrl != null) {
            FutureTarget<File> iconTarget = cachedURLs.get(appIconUrl);
            if (iconTarget != null) {
                futureTargets.add(iconTarget);
            }
        }

        if (result.getLinks().size() > 0) {
            String linkImageURL = result.getLinks().get(0).getImageUrl();
            if (linkImageURL != null) {
                FutureTarget<File> imageTarget = cachedURLs.get(linkImageURL);
                if (imageTarget != null) {
                    futureTargets.add(imageTarget);
                }
            }
        }

        try {
            for (FutureTarget<File> iconTarget : futureTargets) {
                // get blocks the calling thread until the download finishes. A file that has since
                // been removed from disk counts as not cached.
                File icon = iconTarget.get();
                if (!icon.exists()) {
                    return false;
                }
            }
        } catch (ExecutionException | InterruptedException e) {
            SdkLog.logError("BRANCH_LocalAppWrapper.showBasedOnImageCacheState",
                    "cache lookup failed for url", e);
            return false;
        }
        return true;
    }
}
