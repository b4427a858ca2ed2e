/*
 * Stand-in for the push API (findApps, findMessage, findUserJourneyMessage, recordSurvey), the
 * server-time service and the device maker's configuration server, which can't be had: answers
 * from the apps, messages and configurations it is given and from the request.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PushServer extends StandInServer {
    private final List<JSONObject> apps = new CopyOnWriteArrayList<>();
    private final Map<Integer, JSONObject> messages = new ConcurrentHashMap<>();
    private final List<JSONObject> journeyMessages = new CopyOnWriteArrayList<>();
    private final Map<String, JSONObject> configs = new ConcurrentHashMap<>();
    /** The form of every survey answer received, in order. */
    public final List<Map<String, String>> surveys = Collections.synchronizedList(new ArrayList<>());

    public PushServer() {
        route("/push/findApps", request -> {
            String after = request.query.get("id");
            JSONArray data = new JSONArray();
            for (JSONObject app : apps) {
                if (after == null || after.isEmpty() || app.getInt("id") > Integer.parseInt(after)) data.put(app);
            }
            return Reply.ok(new JSONObject().put("code", 0).put("data", data));
        });
        route("/push/findMessage", request -> {
            JSONObject message = messages.get(Integer.parseInt(request.form().get("id")));
            if (message == null) return new Reply(404, "{\"code\":404}");
            return Reply.ok(new JSONObject().put("code", 0).put("data", message));
        });
        route("/push/findUserJourneyMessage", request -> {
            Map<String, String> form = request.form();
            JSONArray data = new JSONArray();
            for (JSONObject message : journeyMessages) {
                String country = message.optString("country", "");
                if (country.isEmpty() || country.equalsIgnoreCase(form.get("country"))) data.put(message);
            }
            return Reply.ok(new JSONObject().put("code", 0).put("data", data));
        });
        route("/push/recordSurvey", request -> {
            surveys.add(request.form());
            return Reply.ok(new JSONObject().put("code", 0).put("data", "ok"));
        });
        route("/getSysTime.do", request -> {
            Date now = new Date();
            return Reply.ok(new JSONObject()
                    .put("sysTime1", new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(now))
                    .put("sysTime2", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(now)));
        });
        route("/nwconfigs", request -> {
            JSONObject config = configs.get(request.query.get("package"));
            return config == null ? new Reply(404, "{}") : Reply.ok(config);
        });
    }

    /** An app of the app list; its "id" orders the list. */
    public void addApp(JSONObject app) {
        apps.add(app);
    }

    /** The full message that findMessage answers for this notification id. */
    public void putMessage(int id, JSONObject message) {
        messages.put(id, message);
    }

    /** A journey message; one with a "country" goes only to that country. */
    public void addJourneyMessage(JSONObject message) {
        journeyMessages.add(message);
    }

    /** The configuration of the package. */
    public void putConfig(String packageName, JSONObject config) {
        configs.put(packageName, config);
    }

    /** Forgets the apps, messages and configurations it was given. */
    public void clear() {
        apps.clear();
        messages.clear();
        journeyMessages.clear();
        configs.clear();
    }
}
