/*
 * Turns matched local packages and their stored entities into app results for a search request.
 * Entities are first grouped by package name and user id. Each package then becomes one app
 * result, and while fewer than three app results exist its entities become link results, at most
 * three validated links per app. Every link and app result takes the next index from the virtual
 * request and is registered on it.
 */
package io.branch.search;

import android.content.Context;
import android.os.UserManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalSearchResultFactory {

    public static List<BranchLocalAppResult> createResults(
            Context context,
            List<LocalPackage> localPackageList,
            List<LocalEntity> localEntities,
            final VirtualRequest virtualRequest
    ) {
        UserManager userManager = context.getSystemService(UserManager.class);
        List<BranchLocalAppResult> branchLocalAppResultList = new ArrayList<>();
        // Grouping once lets each package find its entities with one map lookup on (package name,
        // user id) instead of a scan of the list.
        Map<Pair<String, Long>, List<LocalEntity>> entityMap = groupByPackage(localEntities);

        for (LocalPackage localPackage : localPackageList) {
            List<BranchBaseLinkResult> linkResultList = new ArrayList<>();
            List<LocalEntity> entityList = entityMap.get(new Pair<>(localPackage.packageName, localPackage.userId));
            // The check uses the count before this package is added, so with five packages only
            // the first three can carry links and the last two get empty link lists.
            if (branchLocalAppResultList.size() < 3 && entityList != null) {
                for (LocalEntity entity : entityList) {
                    // Only validated links count toward the limit of three. A link that fails
                    // validation has still consumed an index and been registered on the request.
                    if (linkResultList.size() >= 3) {
                        break;
                    }
                    try {
                        JSONObject object = new JSONObject();
                        object.put("entity_id", entity.getEntityId());
                        object.put("name", entity.name);
                        object.put("linking", entity.getLinking());

                        BranchBaseLinkResult result = new BranchLocalLinkResult(
                                object,
                                "local_search",
                                virtualRequest.requestId,
                                virtualRequest.nextIndex(),
                                localPackage.originalName,
                                localPackage.packageName,
                                userManager.getUserForSerialNumber(localPackage.userId),
                                SearchScope.LOCAL_SEARCH_LINK,
                                ""
                        );
                        virtualRequest.addResultWithoutExtras(result);
                        if (result.validate(virtualRequest)) {
                            linkResultList.add(result);
                        }

                    } catch (JSONException e) {
                        SdkLog.logException("RoomLocalSearchResultFactory.createResults", e);
                    }
                }
            }

            BranchLocalAppResult branchLocalAppResult = new BranchLocalAppResult(
                    virtualRequest.sessionTag,
                    virtualRequest.requestId,
                    virtualRequest.nextIndex(),
                    localPackage.packageName,
                    userManager.getUserForSerialNumber(localPackage.userId),
                    localPackage.relabeledName != null ? localPackage.relabeledName : localPackage.originalName,
                    null,
                    null,
                    null,
                    null,
                    linkResultList,
                    SearchScope.LOCAL_SEARCH_LINK,
                    "room"
            );
            // A relabeled name is also the result's display name above, and such results carry an
            // is_renamed extra.
            if (localPackage.relabeledName != null) {
                virtualRequest.addResult(branchLocalAppResult, new HashMap<String, String>() {{
                    put("is_renamed", "true");
                }});
            } else {
                virtualRequest.addResultWithoutExtras(branchLocalAppResult);
            }
            branchLocalAppResultList.add(branchLocalAppResult);
        }

        return branchLocalAppResultList;
    }

    /**
     * Lists keep the input order, so entities already ordered by rank stay ordered within each
     * package. For example, entities keyed (a,1), (b,1), (a,1) give key (a,1) with two entities
     * and key (b,1) with one.
     */
    public static Map<Pair<String, Long>, List<LocalEntity>> groupByPackage(List<LocalEntity> localEntities) {
        Map<Pair<String, Long>, List<LocalEntity>> map = new HashMap<>();
        for (LocalEntity entity : localEntities) {
            Pair<String, Long> key = new Pair<>(entity.packageName, entity.userId);
            if (!map.containsKey(key)) {
                map.put(key, new ArrayList<>());
            }
            map.get(key).add(entity);
        }
        return map;
    }

}
