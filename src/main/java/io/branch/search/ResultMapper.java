/*
 * Turns rows from RawSQLiteDb.query into result objects in two steps: mapCursor builds one value
 * per row, then postProcess combines the non-null values into the final result. The shared base
 * class builds a local app result, plus at most one attached link result, from a row and registers
 * each with the VirtualRequest. It also starts image downloads and keeps their futures by URL. The
 * ad mapper picks a single winning ad, the app mapper drops unusable apps and merges adjacent
 * duplicates, and the constant mappers handle plain string and key/value queries.
 */
package io.branch.search;

import android.database.Cursor;
import android.os.Process;
import android.os.UserHandle;
import android.os.UserManager;

import com.bumptech.glide.request.FutureTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// A utility class to map the Rows returned by
// SQL queries to some other template class.
// For example, the app database query returns a Cursor
// but we actually want a list of app results.
// Using the ResultMapper as part of the query methods
// solves for this transform.
public interface ResultMapper<T, R> {
    /**
     * Called once per cursor row, with the cursor already positioned; returning null drops the
     * row.
     */
    T mapCursor(Cursor c);
    /**
     * Receives the non-null mapped values in cursor order, possibly an empty list.
     */
    R postProcess(List<T> results);

    abstract class ResultMapperBase {
        /**
         * Filled by prefetchImages with one download per URL; the subclasses' postProcess hands
         * this map to the wrappers to check whether the images arrived.
         */
        public final Map<String, FutureTarget<File>> imageFutures = new HashMap<>();
        /**
         * Its reading of the row is passed to config.addResult together with the app result, while
         * linkStore's reading goes with the link result.
         */
        public final PrefixedCursorReader analyticsStore = new PrefixedCursorReader("ANA_");
        public final PrefixedCursorReader linkStore = new PrefixedCursorReader("ANL_");
        public final VirtualRequest config;
        public final SearchScope sessionInfo;
        public final BranchSearchInternal branch;

        public ResultMapperBase(BranchSearchInternal branch, VirtualRequest config, SearchScope sessionInfo) {
            this.config = config;
            this.sessionInfo = sessionInfo;
            this.branch = branch;
        }

        public BranchLocalAppResult cursorToAppResult(Cursor c, BranchSearchInternal branch) {
            // Required columns are looked up directly, while optional ones such as ranking_hint
            // are first checked against -1 and become null when the query did not select them.
            String packageName = c.getString(c.getColumnIndex("app_name"));
            String appStoreId = c.getString(c.getColumnIndex("app_store_id"));
            UserHandle userHandle;
            // A NULL user_id means the current process's user; any other value is a user serial
            // number resolved through UserManager.
            if (c.isNull(c.getColumnIndex("user_id"))) {
                userHandle = Process.myUserHandle();
            } else {
                int user_id = c.getInt(c.getColumnIndex("user_id"));
                UserManager um = branch.getContext().getSystemService(UserManager.class);
                userHandle = um.getUserForSerialNumber(user_id);
            }
            String iconUrl = c.getString(c.getColumnIndex("app_icon_url"));
            String rankingHint = c.getColumnIndex("ranking_hint") != -1 ? c.getString(c.getColumnIndex("ranking_hint")) : null;
            // The app takes its index before the link does, so an app given 4 has its link given
            // 5.
            int resultId = config.nextIndex();

            String entityId = c.getString(c.getColumnIndex("entity_id"));
            String entityName = c.getString(c.getColumnIndex("name"));
            List<BranchBaseLinkResult> links = new ArrayList<>();

            String bundleSourceId = c.getColumnIndex("bundle_source_id") != -1
                    ? c.getString(c.getColumnIndex("bundle_source_id"))
                    : null;

            String implicitLinking = c.getColumnIndex("app_linking") != -1
                    ? c.getString(c.getColumnIndex("app_linking"))
                    : null;
            String defaultClickTrackingUrl = c.getColumnIndex("app_click_tracking_url") != -1
                    ? c.getString(c.getColumnIndex("app_click_tracking_url"))
                    : null;
            BranchLocalAppResult resultInfo = new BranchLocalAppResult(
                    config.sessionTag,
                    config.requestId,
                    resultId,
                    appStoreId,
                    userHandle,
                    packageName,
                    iconUrl,
                    rankingHint,
                    implicitLinking,
                    defaultClickTrackingUrl,
                    links,
                    sessionInfo,
                    bundleSourceId
            );

            // The app is registered before the entity check, so it is recorded even when the row
            // has no entity or the entity data fails to parse.
            config.addResult(resultInfo, analyticsStore.readPrefixed(c));
            // Both entity_id and name being NULL marks a plain app row, which is returned with an
            // empty link list.
            if (entityId == null && entityName == null) return resultInfo;

            JSONObject data = new JSONObject();
            try {
                data.put("entity_id", entityId);
                data.put("name", entityName);
                data.put("description", c.getString(c.getColumnIndex("description")));
                data.put("image_url", c.getString(c.getColumnIndex("image_url")));
                // The linking column must hold a JSON array; a parse failure or any other error
                // here is logged and the app is returned without a link.
                data.put("linking", new JSONArray(c.getString(c.getColumnIndex("linking"))));
                if (rankingHint != null) {
                    data.put("ranking_hint", rankingHint);
                }
                if (c.getColumnIndex("click_tracking_url") != -1) {
                    data.put("click_tracking_link", c.getString(c.getColumnIndex("click_tracking_url")));
                }
                if (c.getColumnIndex("bundle_source_id") != -1) {
                    data.put("bundle_source_id", bundleSourceId);
                }
            } catch (Exception e) {
                branch.logError("BaseLocal.cursorToAppResult", e);
                return resultInfo;
            }
            String impressionUrl = null;
            if (c.getColumnIndex("impression_url") != -1) {
                impressionUrl = c.getString(c.getColumnIndex("impression_url"));
            }
            // Link results use config.tag, whereas the app result used config.sessionTag.
            BranchBaseLinkResult linkResultInfo = new BranchLocalLinkResult(
                    data,
                    config.tag,
                    config.requestId,
                    config.nextIndex(),
                    packageName,
                    appStoreId,
                    userHandle,
                    sessionInfo,
                    impressionUrl
            );
            // Every built link is registered with the request, but only one that passes validate
            // is attached to the app and given it as parent.
            config.addResult(linkResultInfo, linkStore.readPrefixed(c));
            if (linkResultInfo.validate(config)) {
                links.add(linkResultInfo);
                linkResultInfo.setParent(resultInfo);
            }
            return resultInfo;
        }

        public boolean prefetchImages(Cursor c) {
            // A missing can_use_uncached_images column counts as allowed, and only a present value
            // other than 1 disallows it. For example, a value of 0 starts downloads for the icon
            // and image URLs and returns false, while a missing column starts nothing and returns
            // true.
            boolean canUseUncachedImages = c.getColumnIndex("can_use_uncached_images") == -1 || c.getInt(c.getColumnIndex("can_use_uncached_images")) == 1;
            if (!canUseUncachedImages) {
                String iconUrl = c.getString(c.getColumnIndex("app_icon_url"));
                String imageUrl = c.getString(c.getColumnIndex("image_url"));
                // A URL already in the map is not downloaded again, so an image repeated across
                // rows shares one future.
                if (iconUrl != null && imageFutures.get(iconUrl) == null) {
                    imageFutures.put(iconUrl, ImageCache.getInstance().downloadFile(new ImageFetchModel(iconUrl, sessionInfo)));
                }
                if (imageUrl != null && imageFutures.get(imageUrl) == null) {
                    imageFutures.put(imageUrl, ImageCache.getInstance().downloadFile(new ImageFetchModel(imageUrl, sessionInfo)));
                }
            }
            // The wrappers store this flag as their images-cached value.
            return canUseUncachedImages;
        }
    }

    // A ResultMapper is a representation of a general query result from our sdk database,
    // represented as a list of the target class instances which meet the
    // criteria in the query.
    ResultMapper<String, List<String>> STRING_MAPPER = new ResultMapper<String, List<String>>() {
        @Override
        public String mapCursor(Cursor c) {
            // A NULL first column yields null, which query drops, so the list holds only non-null
            // strings.
            return c.getString(0);
        }

        @Override
        public List<String> postProcess(List<String> results) {
            return results;
        }
    };

    // Maps the first row of the query result to a pair of its first two columns,
    // or a pair of nulls if there is no row.
    ResultMapper<Pair<String, String>, Pair<String, String>> PAIR_MAPPER = new ResultMapper<Pair<String, String>, Pair<String, String>>() {
        @Override
        public Pair<String, String> mapCursor(Cursor c) {
            // The pair itself is never null, so every row is kept even when its columns are NULL.
            return new Pair<>(c.getString(0), c.getString(1));
        }

        @Override
        public Pair<String, String> postProcess(List<Pair<String, String>> results) {
            // Only the first row counts; later rows are mapped but ignored.
            if (results.size() == 0) return new Pair<>(null, null);
            return results.get(0);
        }
    };

    // A ResultMapper is a representation of a general query result from our sdk database,
    // represented as a JSON object containing the returned key/val pairs of the
    // row in the query result.
    ResultMapper<Pair<String, String>, JSONObject> PAIR_JSON_MAPPER = new ResultMapper<Pair<String, String>, JSONObject>() {
        @Override
        public Pair<String, String> mapCursor(Cursor c) {
            return new Pair<>(c.getString(0), c.getString(1));
        }

        @Override
        public JSONObject postProcess(List<Pair<String, String>> results) {
            JSONObject out = new JSONObject();
            for (Pair<String, String> p : results) {
                try {
                    // A later row whose key is already present overwrites the earlier value; a
                    // pair that fails to insert is logged and skipped.
                    out.put(p.getFirst(), p.getSecond());
                } catch (JSONException e) {
                    SdkLog.logError("QueryAccum.postProcess", "exception in \"TO_JSON_OBJECT\".", e);
                }
            }
            return out;
        }
    };

    class AdAuctionMapper extends ResultMapperBase implements ResultMapper<AdsWrapper, AdsWrapper> {

        public AdAuctionMapper(BranchSearchInternal branch, VirtualRequest config, SearchScope sessionInfo) {
            super(branch, config, sessionInfo);
        }

        @Override
        public AdsWrapper postProcess(List<AdsWrapper> wrappers) {
            AdsWrapper maxAuction = null;

            // The auction is decided by row order: the first ad with links, no label and cached
            // images wins, and each later eligible ad loses. For example, rows A (image not
            // cached), B and C give A "failed image validation", B as winner and C "lost on device
            // auction".
            for (AdsWrapper wrapper : wrappers) {
                BranchBaseAppResult ad = wrapper.getAppResult();
                if (ad.getLinks().size() == 0) {
                    config.addRemoval(ad, "ad has no links");
                    continue;
                }
                // Only the first link is inspected, and it is cast to BranchLocalLinkResult, the
                // type cursorToAppResult builds.
                BranchLocalLinkResult adLink = (BranchLocalLinkResult) ad.getLinks().get(0);
                // A labelled wrapper is removed with its label as the reason, before the winner
                // check.
                if (wrapper.hasLabel()) {
                    config.markSkipped(ad);
                    config.addRemoval(adLink, wrapper.label);
                    continue;
                }
                if (maxAuction != null) {
                    config.markSkipped(ad);
                    config.addRemoval(adLink, "lost on device auction");
                } else if (wrapper.isImageCached(imageFutures)) {
                    maxAuction = wrapper;
                } else {
                    config.markSkipped(ad);
                    config.addRemoval(adLink, "failed image validation");
                }
            }

            // Null when no row qualifies, including when the list is empty.
            return maxAuction;
        }

        @Override
        public AdsWrapper mapCursor(Cursor c) {
            BranchLocalAppResult result = cursorToAppResult(c, branch);
            // Missing optional columns default to position 0, showing alone allowed, and no
            // always_remove_with value.
            int position = c.getColumnIndex("ad_position") == -1 ? 0 : c.getInt(c.getColumnIndex("ad_position"));
            boolean canShowAlone = c.getColumnIndex("can_show_alone") == -1 || c.getInt(c.getColumnIndex("can_show_alone")) == 1;
            String alwaysRemoveWith = c.getColumnIndex("always_remove_with") == -1 ? null : c.getString(c.getColumnIndex("always_remove_with"));
            boolean areImagesCached = prefetchImages(c);
            return new AdsWrapper(result, position, canShowAlone, areImagesCached, alwaysRemoveWith, branch);
        }
    }

    class AppResultMapper extends ResultMapperBase implements ResultMapper<LocalAppWrapper, List<BranchLocalAppResult>> {

        public AppResultMapper(BranchSearchInternal branch, VirtualRequest config, SearchScope sessionInfo) {
            super(branch, config, sessionInfo);
        }

        @Override
        public List<BranchLocalAppResult> postProcess(List<LocalAppWrapper> wrappers) {
            List<BranchLocalAppResult> results = new ArrayList<>();
            // Give special treatment to cases where we get two app results marked as dups
            for (LocalAppWrapper wrapper : wrappers) {
                // Apps whose images are not cached are dropped without any removal reason being
                // recorded.
                if (!wrapper.hasCachedImages(imageFutures)) continue;
                BranchBaseAppResult resultInfo = wrapper.getResult();
                String packageName = resultInfo.getPackageName();
                // An app with no links survives only if it is launchable; otherwise the reason
                // says whether it is not installed or installed but not launchable.
                if (resultInfo.getLinks().size() == 0 && !Util.isAppLaunchable(branch, resultInfo.getPackageName())) {
                    boolean isInstalled = Util.isAppInstalled(branch.getContext(), packageName);
                    String reason = "no links & ";
                    if (!isInstalled) {
                        reason += "not installed";
                    } else {
                        reason += "not launchable";
                    }
                    config.addRemoval(resultInfo, reason);
                    continue;
                }
                // Only the last kept result is compared, so duplicates merge only when they are
                // adjacent in row order. For example, rows maps, maps, mail, maps for one user
                // give maps with both rows' links, then mail, then a separate maps.
                if (results.size() != 0) {
                    BranchLocalAppResult lastResult = results.get(results.size() - 1);
                    // The same package under a different user handle is kept as a separate result.
                    if (lastResult.getPackageName().equals(packageName) && lastResult.getUserHandle().equals(resultInfo.getUserHandle())) {
                        // This is a duplicate, squash with the last result
                        config.markSkipped(resultInfo);
                        lastResult.getLinks().addAll(resultInfo.getLinks());
                        continue;
                    }
                }
                results.add((BranchLocalAppResult) resultInfo);
            }
            return results;
        }

        @Override
        public LocalAppWrapper mapCursor(Cursor c) {
            BranchLocalAppResult result = cursorToAppResult(c, branch);
            boolean areImagesCached = prefetchImages(c);
            return new LocalAppWrapper(result, areImagesCached);
        }
    }
}
