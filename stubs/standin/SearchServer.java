/*
 * Stand-in for the remote search-and-ads service of the bundled search SDK, which can't be had:
 * answers search, auto-suggest, query hints, zero state, app store, bundle and service-enabled
 * requests from the entries, hints and service switch it is given and the request's query, and
 * accepts and counts analytics, pings and click or impression hits. Request bodies come compressed
 * and encrypted with the key this machine's configuration shares with it (StandIns.ENC_KEY).
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.imageio.ImageIO;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class SearchServer extends StandInServer {
    /** The bundle database's name and the version of its one set. */
    public static final String BUNDLE_DB = "standin";
    public static final String BUNDLE_VERSION = "1";

    private final String encKey;
    private final List<JSONObject> entries = new CopyOnWriteArrayList<>();
    private final List<String> hints = new CopyOnWriteArrayList<>();
    /** The decrypted body of every analytics upload, in order. */
    public final List<JSONObject> analytics = new CopyOnWriteArrayList<>();
    /** How many of the next analytics uploads fail with 503. */
    public final AtomicInteger analyticsFailures = new AtomicInteger();
    /** Whether the service is on for this app. */
    private volatile boolean enabled;

    public SearchServer(String encKey) {
        this.encKey = encKey;
        route("/v1/search", request -> searchReply(query(request), "links"));
        route("/v2/zero-state-links", request -> searchReply("", "links"));
        route("/v1/autosuggest", request -> {
            String query = query(request);
            JSONArray results = new JSONArray();
            // names() keeps each app or link name once, in the order the entries list them, so a
            // name shared by several entries is suggested once; result_id counts the suggestions
            // from 0.
            for (String name : names()) {
                if (name.toLowerCase(Locale.ROOT).startsWith(query)) results.put(new JSONObject().put("suggestion", name).put("result_id", results.length()));
            }
            return Reply.ok(withConfig(new JSONObject().put("results", results)));
        });
        route("/v1/queryhint", request -> {
            body(request);
            JSONArray results = new JSONArray();
            for (String hint : hints) results.put(new JSONObject().put("query", hint).put("result_id", results.length()));
            return Reply.ok(withConfig(new JSONObject().put("results", results)));
        });
        route("/v1/appstore/search", request -> {
            String query = request.query.getOrDefault("user_query", "").toLowerCase(Locale.ROOT);
            JSONArray values = new JSONArray();
            for (JSONObject app : entries) {
                if (app.getString("app_name").toLowerCase(Locale.ROOT).contains(query)) {
                    values.put(new JSONObject().put("package_name", app.getString("package_name")).put("name", app.getString("app_name")));
                }
            }
            return Reply.ok(withConfig(new JSONObject().put("values", values)));
        });
        route("/v1/enabled", request -> Reply.ok(new JSONObject().put("enabled", enabled)));
        route("/v1/analytics", request -> {
            // The counter is decremented on every upload and can go below zero, so setting it to N
            // makes exactly the next N uploads get 503 without being recorded, and later uploads
            // succeed.
            if (analyticsFailures.getAndDecrement() > 0) return new Reply(503, "{}");
            analytics.add(body(request));
            return Reply.ok(withConfig(new JSONObject()));
        });
        route("/v1/ping", request -> Reply.ok(new JSONObject()));
        route("/track", request -> Reply.ok(new JSONObject()));
        route("/v1/bundle", request -> Reply.ok(bundle(body(request))));
        route("/image", request -> new Reply(200, image(request.query.getOrDefault("color", "3366cc")), "image/png"));
    }

    /**
     * An app the service knows: {"package_name", "app_name", "links": [{"entity_id", "name",
     * "description", "url"}]}.
     */
    public void addEntry(JSONObject app) {
        entries.add(app);
    }

    public void clear() {
        entries.clear();
        hints.clear();
        enabled = false;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void addHint(String hint) {
        hints.add(hint);
    }

    /** Where a hit on the path counts as a click or impression of the stand-in. */
    public String trackUrl(String what) {
        return url() + "/track?" + what;
    }

    /** An image of a link: a 16-pixel square of one colour, drawn here. */
    public String imageUrl(String color) {
        return url() + "/image?color=" + color;
    }

    private static byte[] image(String color) throws Exception {
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(Integer.parseInt(color, 16)));
        graphics.fillRect(0, 0, 16, 16);
        graphics.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private JSONObject body(Request request) throws Exception {
        byte[] bytes = request.body;
        String iv = request.headers.get("x-branch-iv");
        // Only a body sent with the IV header is decrypted and then gunzipped; a body without it
        // is parsed as plain JSON, and an empty body gives an empty object.
        if (iv != null) {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(encKey.getBytes(StandardCharsets.UTF_8), "AES"),
                    new IvParameterSpec(iv.getBytes(StandardCharsets.UTF_8)));
            bytes = readAll(new GZIPInputStream(new ByteArrayInputStream(cipher.doFinal(bytes))));
        }
        return bytes.length == 0 ? new JSONObject() : new JSONObject(new String(bytes, StandardCharsets.UTF_8));
    }

    private String query(Request request) throws Exception {
        return body(request).optString("user_query", "").toLowerCase(Locale.ROOT);
    }

    private Set<String> names() throws Exception {
        Set<String> names = new LinkedHashSet<>();
        for (JSONObject app : entries) {
            names.add(app.getString("app_name"));
            JSONArray links = app.optJSONArray("links");
            for (int i = 0; links != null && i < links.length(); i++) names.add(links.getJSONObject(i).getString("name"));
        }
        return names;
    }

    /** The shared key goes with every search answer, as the service hands out its keys. */
    private JSONObject withConfig(JSONObject reply) throws Exception {
        return reply.put("api_remote_configuration", new JSONObject().put("enc_key", encKey).put("enc_key_id", "standin"));
    }

    /** The apps whose name or a link name holds the query, each with those of its links. */
    private Reply searchReply(String query, String linksKey) throws Exception {
        JSONArray results = new JSONArray();
        for (JSONObject app : entries) {
            boolean appMatches = app.getString("app_name").toLowerCase(Locale.ROOT).contains(query);
            JSONArray links = new JSONArray();
            JSONArray all = app.optJSONArray("links");
            for (int i = 0; all != null && i < all.length(); i++) {
                JSONObject link = all.getJSONObject(i);
                if (!appMatches && !link.getString("name").toLowerCase(Locale.ROOT).contains(query)) continue;
                links.put(new JSONObject().put("entity_id", link.getString("entity_id")).put("name", link.getString("name"))
                        .put("description", link.optString("description")).put("image_url", link.optString("image_url", null))
                        .put("click_tracking_link", trackUrl("click=" + link.getString("entity_id")))
                        .put("impression_url", trackUrl("impression=" + link.getString("entity_id")))
                        .put("linking", webLinking(link.getString("url"))));
            }
            if (!appMatches && links.length() == 0) continue;
            results.put(new JSONObject().put("package_name", app.getString("package_name"))
                    .put("app_name", app.getString("app_name")).put(linksKey, links));
        }
        return Reply.ok(withConfig(new JSONObject().put("results", results)));
    }

    private static JSONArray webLinking(String url) throws Exception {
        return new JSONArray().put(new JSONObject().put("type", "web").put("url", url));
    }

    /**
     * A bundle that creates the database "standin" with the entries' links in a table and the
     * local search, zero state and query hint queries over it; nothing when the device already
     * holds this version.
     */
    private JSONObject bundle(JSONObject state) throws Exception {
        JSONObject versions = state.optJSONObject("db_versions");
        JSONObject held = versions == null ? null : versions.optJSONObject(BUNDLE_DB);
        JSONObject bundle = new JSONObject().put("min_refresh_wait_millis", 3600000).put("max_refresh_wait_millis", 7200000);
        JSONArray actions = new JSONArray();
        bundle.put("actions", actions);
        // A device that reports this version of the "entries" set gets an empty action list. A
        // device that has no record of the database gets CREATE before UPDATE.
        if (held != null && BUNDLE_VERSION.equals(held.optString("entries"))) return bundle;
        JSONObject setVersions = new JSONObject().put("entries", BUNDLE_VERSION);
        if (held == null) {
            actions.put(new JSONObject().put("action", "CREATE").put("db", BUNDLE_DB)
                    .put("local_replicas_whitelist", new JSONArray().put("local_packages")).put("set_versions", setVersions));
        }
        JSONArray rows = new JSONArray();
        for (JSONObject app : entries) {
            JSONArray links = app.optJSONArray("links");
            for (int i = 0; links != null && i < links.length(); i++) {
                JSONObject link = links.getJSONObject(i);
                rows.put(new JSONArray().put(app.getString("package_name")).put(app.getString("app_name"))
                        .put(link.getString("entity_id")).put(link.getString("name")).put(link.optString("description"))
                        .put(webLinking(link.getString("url")).toString()));
            }
        }
        JSONArray hintRows = new JSONArray();
        for (String hint : hints) hintRows.put(new JSONArray().put(hint));
        JSONArray stmts = new JSONArray()
                .put(new JSONObject().put("stmt", "CREATE TABLE IF NOT EXISTS links (package_name TEXT, app_name TEXT, entity_id TEXT, name TEXT, description TEXT, linking TEXT)"))
                .put(new JSONObject().put("stmt", "CREATE TABLE IF NOT EXISTS hints (hint TEXT)"))
                .put(new JSONObject().put("stmt", "DELETE FROM links"))
                .put(new JSONObject().put("stmt", "DELETE FROM hints"));
        // The insert statements are added only when there are rows, so with no entries or hints
        // the update still empties both tables.
        if (rows.length() > 0) stmts.put(new JSONObject().put("stmt", "INSERT INTO links VALUES (?,?,?,?,?,?)").put("values", rows));
        if (hintRows.length() > 0) stmts.put(new JSONObject().put("stmt", "INSERT INTO hints VALUES (?)").put("values", hintRows));
        String select = "SELECT app_name, package_name AS app_store_id, NULL AS user_id, NULL AS app_icon_url, entity_id, name, "
                + "description, NULL AS image_url, linking FROM links";
        actions.put(new JSONObject().put("action", "UPDATE").put("db", BUNDLE_DB).put("stmts", stmts).put("set_versions", setVersions)
                .put("set_queries", new JSONObject()
                        .put("local_search", new JSONObject().put("query", select + " WHERE lower(name) LIKE '%' || ? || '%' OR lower(app_name) LIKE '%' || ? || '%'")
                                .put("binds", "user_query,user_query"))
                        .put("zero_state", new JSONObject().put("query", select))
                        .put("query_hint", new JSONObject().put("query", "SELECT hint FROM hints"))));
        return bundle;
    }
}
