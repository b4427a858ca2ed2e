/*
 * Stand-in for the app-upgrade server (com.common.upgrade's whitelist, token and version
 * requests), which can't be had: answers from the apps it is told to whitelist and the versions it
 * is told to offer.
 */
package standin;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class UpgradeServer extends StandInServer {
    private final Set<String> whitelist = ConcurrentHashMap.newKeySet();
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, JSONObject> offers = new ConcurrentHashMap<>();

    public UpgradeServer() {
        route("/api/whitelist", request -> {
            String uuid = request.query.get("uuid");
            if (!whitelist.contains(uuid)) return Reply.ok(new JSONObject().put("code", 403).put("message", "not whitelisted"));
            return Reply.ok(new JSONObject().put("code", 0)
                    .put("data", new JSONObject().put("uuid", uuid).put("sessionId", UUID.randomUUID().toString())));
        });
        route("/api/token", request -> {
            if (!whitelist.contains(request.query.get("uuid"))) return Reply.ok(new JSONObject().put("code", 403).put("message", "not whitelisted"));
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return Reply.ok(new JSONObject().put("code", 0).put("data", new JSONObject().put("jwt", token)));
        });
        route("/api/version", request -> {
            String auth = request.headers.get("authorization");
            if (auth == null || !tokens.contains(auth.replace("Bearer ", ""))) return new Reply(401, "{}");
            String pkg = request.query.get("package");
            long installed = Long.parseLong(request.query.get("version"));
            JSONObject offer = offers.get(pkg);
            if (offer == null || offer.getLong("version") <= installed) return Reply.ok(new JSONObject().put("code", 0));
            JSONObject info = new JSONObject(offer.toString()).put("key", pkg).put("originVersion", installed)
                    .put("url", url() + "/apk/" + pkg + "-" + offer.getLong("version") + ".apk");
            return Reply.ok(new JSONObject().put("code", 0).put("data", info));
        });
    }

    /** Whitelists the app known by this name and key, as the client digests them. */
    public void whitelist(String application, String key) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest((application + key).getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) hex.append(String.format("%02x", b));
        whitelist.add(hex.toString());
    }

    /** Offers this version of the package; none is offered until this is called. */
    public void offer(String packageName, long version, String versionName) throws Exception {
        offers.put(packageName, new JSONObject().put("version", version).put("versionName", versionName));
    }
}
