package io.branch.search;

import android.net.Uri;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class to package up the download and deserialization of a bundle response.
 */
public class BundleLoader {
    /**
     * Default configuration represents our version of an empty bundle response.
     */
    public static final BundleConfig DEFAULT = new BundleConfig();

    /**
     * Convert a JSONObject into a java style map
     *
     * @param jsonObject json to be converted
     * @return a map of string to string
     */
    @NonNull
    public static Map<String, String> jsonObjectToMap(@Nullable JSONObject jsonObject) {
        // A null input yields an empty, mutable map; the result is never null.
        Map<String, String> map = new HashMap<>();
        if (jsonObject == null) {
            return map;
        }
        Iterator<?> keys = jsonObject.keys();

        while (keys.hasNext()) {
            // JSONObject keys are always strings, so this cast holds.
            final String key = (String)keys.next();
            try {
                // A value that cannot be read as a string is logged and its key left out; other
                // keys are still copied.
                String value = jsonObject.getString(key);
                map.put(key, value);
            } catch (JSONException e) {
                SdkLog.logException("BRANCH_BundlerLoader.jsonObjectToMap", e);
            }
        }
        return map;
    }

    /**
     * Alias for jsonObjectToMap.
     * @param jsonObject - A JSONObject to parse
     * @return A map that parsed json object keys to string values in the object
     */
    @NonNull
    public static Map toMap(JSONObject jsonObject) {
        return jsonObjectToMap(jsonObject);
    }

    /**
     * Parse a bundle response that has already been fetched.
     * @param payload - The json response from the bundle api endpoint
     */
    @Keep
    public BundleConfig loadFromJson(JSONObject payload) {
        // DEFAULT is one shared instance returned on every failure, so mutating a returned config
        // would affect later failures too.
        BundleConfig config = DEFAULT;
        // An error response arrives as a BranchSearchError and is logged, never parsed as a
        // bundle.
        if (payload instanceof BranchSearchError) {
            SdkLog.logWithTag("BRANCH_BundlerLoader", "(bundle) load: got BranchSearchError. " + ((BranchSearchError) payload).getErrorMsg());
        } else {
            try {
                // If parsing throws, config stays DEFAULT.
                config = new BundleConfig(payload);
                SdkLog.logWithTag("BRANCH_BundlerLoader", "(bundle) load: SUCCESS - got " + config.actions.size() + " items.");
            } catch (JSONException e) {
                SdkLog.logException("BRANCH_BundlerLoader.loadFromJson", e);
            }
        }
        return config;
    }

    /**
     * The top level method to make the bundle request synchronously, process the response,
     * and return the results of the parsed bundle response.
     *
     * @param config - The configuration object for our state and calling info
     * @param body - The request body input json data to make the bundle request.
     *
     * @return The bundle config object representing the post changes required to update the local database.
     *         The default empty config if the request failed or the response could not be parsed.
     */
    @NonNull
    @WorkerThread @Keep
    public BundleConfig load(BranchSearchInternal config, JSONObject body) throws InterruptedException {
        // The base URL is used as is, with no path or query added.
        String url = Uri.parse(config.getConfiguration().getBaseUrl())
                .buildUpon().build().toString();

        // always augment the data here with the location info to make it easier to consume.
        config.getLocationState().addLocationData(body);
        // body is mutated in place: location, configuration and then database diagnostics are
        // added before sending, so the caller's object gains these keys.
        config.getConfiguration().addConfiguration(body, config.getContext(),
                config.getRemoteConfiguration());

        JSONObject response;

        // always put the database diagnostics on the request
        BlueGreen.loadDatabaseDiagnostics(body, true);

        // make the network call.
        response = ClickTracker.sendSync(url, body, RequestChannel.LOCAL_CONTENT, BranchSearchInternal.getInstance());

        // for now, require at a minimum the actions array to be parsed properly.
        if (response instanceof BranchSearchError) {
            // The error path falls through to the final DEFAULT return.
            BranchSearchError error = (BranchSearchError)response;
            SdkLog.logWithTag("BRANCH_BundlerLoader", "(bundle) load: got BranchSearchError. " +
                    error.getErrorMsg());
        } else {
            try {
                // An IllegalStateException from an unknown action type is not caught here and
                // reaches the caller.
                BundleConfig bundleResp = new BundleConfig(response);
                SdkLog.logWithTag("BRANCH_BundlerLoader", "(bundle) load: SUCCESS - got " +
                        bundleResp.actions.size() + " items.");
                return bundleResp;
            } catch (JSONException e) {
                SdkLog.logException("BRANCH_BundlerLoader.load", e);
                return DEFAULT;
            }
        }

        // fallback, no data means no bundle.
        return DEFAULT;
    }

    /**
     * Marker for an action parsed from the bundle response
     */
    public interface BundleAction { }

    /**
     * Statement parameters represent a string to be executed, along with the string parameters to be converted
     */
    public static class SqlStatement {
        /**
         * values holds one argument list per execution of stmt.
         */
        public String stmt;
        public List<List<Object>> values = new ArrayList<>();

        /**
         * Construct a sql statement from the json object held in the edge response
         *
         * @param json json to deserialize into this object structure representing sql
         * @throws JSONException Specifically, if the fields we are looking for are missing
         */
        public SqlStatement(JSONObject json) throws JSONException {
            stmt = json.getString("stmt");
            JSONArray valueArray;

            // A missing "values" key gives one empty argument list, so the statement runs once
            // with no binds. An explicit empty array gives none. For example, {"stmt":"DELETE FROM
            // t"} yields [[]], and {"values":[]} yields [].
            if (!json.has("values")) {
                valueArray = new JSONArray();
                valueArray.put(new JSONArray());
            } else {
                valueArray = json.getJSONArray("values");
            }

            for (int i = 0; i < valueArray.length(); ++i) {
                JSONArray value = valueArray.getJSONArray(i);
                List<Object> args = new ArrayList<>();
                // An empty inner array still adds an empty list, so that execution runs with no
                // binds.
                if (value.length() == 0) {
                    values.add(args);
                } else {
                    for (int j = 0; j < value.length(); ++j) {
                        // JSON null becomes Java null so it can be bound as SQL NULL rather than
                        // as JSONObject.NULL.
                        args.add(value.isNull(j) ? null : value.get(j));
                    }
                    values.add(args);
                }
            }
        }
    }

    /**
     * A class that represents all the statements required to change database versions for sets, as parsed
     * from the body request
     */
    public static class UpdateAction implements BundleAction {
        // the string that identifies this database
        public String db;
        // all statement updates required to execute to perform the database changes on the user's device
        public List<SqlStatement> statements = new ArrayList<>();
        // all set queries, the image ids defined by queries that should be cached locally
        public List<ImageQuery> setQueries = new ArrayList<>();
        public List<SetupTeardownQueries> setupTeardown = new ArrayList<>();
        // map of sets names to their version numbers
        public Map<String, String> setVersions = new HashMap<>();

        public UpdateAction() { }

        /**
         * Internal constructor to construct an update query data object from a json response
         *
         * @param json - The json data returned via http request corresponding to an update action
         */
        public UpdateAction(JSONObject json) throws JSONException {
            // "db" and "stmts" are required; a missing key throws JSONException and fails the
            // whole bundle.
            db = json.getString("db");
            JSONArray statementsArray = json.getJSONArray("stmts");

            for (int i = 0; i < statementsArray.length(); ++i) {
                JSONObject stmtJson = statementsArray.getJSONObject(i);
                statements.add(new SqlStatement(stmtJson));
            }

            // A missing set_versions gives an empty map through the null handling in
            // jsonObjectToMap.
            JSONObject versionsJson = json.optJSONObject("set_versions");
            setVersions = toMap(versionsJson);

            JSONObject setupTeardownJson = json.optJSONObject("set_setup_teardown_queries");
            if (setupTeardownJson != null) {
                for (Iterator<String> it = setupTeardownJson.keys(); it.hasNext(); ) {
                    String k = it.next();
                    setupTeardown.add(new SetupTeardownQueries(k, setupTeardownJson.getJSONObject(k)));
                }
            }

            // Setup and teardown queries are parsed before this early return, so a missing
            // set_queries leaves only setQueries empty.
            JSONObject setQueriesJson = json.optJSONObject("set_queries");
            if (setQueriesJson == null) {
                return;
            }

            for (Iterator<String> it = setQueriesJson.keys(); it.hasNext(); ) {
                String k = it.next();
                setQueries.add(new ImageQuery(k, setQueriesJson.getJSONObject(k)));
            }
        }
    }

    /**
     * Reads only db, delete_db, the whitelist and set versions; statements, setQueries and
     * setupTeardown stay empty.
     */
    public static class CreateAction extends UpdateAction {
        // a field to indicate a database should be deleted.
        public String deleteDb;

        // a set that indicates which tables are applicable to apply the local replica to. This is the opposite of a blacklist
        public Set<DatabaseTable> localReplicasWhitelist = new HashSet<>();

        public CreateAction(JSONObject json) throws JSONException {
            super();
            db = json.getString("db");
            deleteDb = Util.getOptionalString(json, "delete_db");
            JSONArray localReplicas = json.getJSONArray("local_replicas_whitelist");
            for (int i = 0; i < localReplicas.length(); ++i) {
                String tableName = localReplicas.getString(i);
                // valueOf throws IllegalArgumentException for a name that is not a DatabaseTable
                // constant. It is not a JSONException, so it escapes the JSONException handlers in
                // load.
                localReplicasWhitelist.add(DatabaseTable.valueOf(tableName));
            }
            setVersions = toMap(json.optJSONObject("set_versions"));
        }
    }

    public static class DeleteAction implements BundleAction {
        public String db;

        public DeleteAction(JSONObject json) throws JSONException {
            db = json.getString("db");
        }
    }

    /**
     * Carries no data; it is created from CLEAR_IMAGES without reading the JSON.
     */
    public static class ClearImagesAction implements BundleAction {
    }

    public static class ImagePreloadAction implements BundleAction {
        public String db;
        public Integer bucketSize;
        public List<ImageQuery> imageQueries = new ArrayList<>();

        public ImagePreloadAction(JSONObject json) throws JSONException {
            db = json.getString("db");
            // bucket_size defaults to 10 when absent or not numeric.
            bucketSize = json.optInt("bucket_size", 10);
            // image_queries is required, unlike set_queries in UpdateAction.
            JSONObject queries = json.getJSONObject("image_queries");
            for (Iterator<String> it = queries.keys(); it.hasNext(); ) {
                final String key = it.next();
                JSONObject queryObj = queries.getJSONObject(key);
                imageQueries.add(new ImageQuery(key, queryObj));
            }
        }
    }

    /**
     * A named query with its binds, as parsed from the bundle response.
     */
    public static class ImageQuery {
        public String name;
        public String query;
        public String binds;

        /**
         * Initialize an image query from the json response string
         *
         * @param name - The name of the resulting bucket
         * @param json - The json body to parse into an Image Query
         *
         * @throws JSONException - In the case json structure does not match the above schema
         */
        @Keep
        public ImageQuery(String name, JSONObject json) throws JSONException {
            this.name = name;
            this.query = json.getString("query");
            // isNull is true for both an absent key and an explicit null; either gives "".
            this.binds = json.isNull("binds") ? "" : json.getString("binds");
        }
    }

    /**
     * A class that defines or holds all the state and configuration for a given update to a sqlite
     * database. Once composed, an instance of this class can be used to update the back-end of a
     * sqlite database for some set of content that is used in the Branch SDK.
     */
    public static class BundleConfig {
        // the minimum time to wait before a refresh.
        public int minRefreshWaitMillis = (int) TimeUnit.DAYS.toMillis(3);

        // the maximum time to wait before a refresh.
        public int maxRefreshWaitMillis = (int) TimeUnit.DAYS.toMillis(3);

        /**
         * All of the actions that define the needed updates to construct the bundle. These contain all the updates
         * in the right sequence to execute locally.
         */
        public List<BundleAction> actions = new ArrayList<>();

        /**
         * Initialize an empty bundle response
         */
        public BundleConfig() { }

        /**
         * Parse all data from a successful http response.
         *
         * @param json A json response with the expected schema associated with the request
         *
         * @throws JSONException if the schema for the response is not as expected.
         */
        @Keep
        public BundleConfig(JSONObject json) throws JSONException, IllegalStateException {
            // "actions" is required; if it is missing, JSONException is thrown before any other
            // field is read.
            JSONArray actionsArray = json.getJSONArray("actions");
            // The default is 3 days, 259200000 ms. An int field holds at most about 24.8 days.
            minRefreshWaitMillis = json.optInt("min_refresh_wait_millis", (int) TimeUnit.DAYS.toMillis(3));
            maxRefreshWaitMillis = json.optInt("max_refresh_wait_millis", (int) TimeUnit.DAYS.toMillis(3));
            for (int i = 0; i < actionsArray.length(); ++i) {
                JSONObject action = actionsArray.getJSONObject(i);
                // Matching is case-sensitive; a missing "action" reads as "" and reaches the
                // default branch.
                switch (action.optString("action")) {
                case "UPDATE":
                    actions.add(new UpdateAction(action)); break;
                case "CREATE":
                    actions.add(new CreateAction(action)); break;
                case "DELETE":
                    actions.add(new DeleteAction(action)); break;
                case "CLEAR_IMAGES":
                    actions.add(new ClearImagesAction()); break;
                case "IMAGE_PRELOAD":
                    actions.add(new ImagePreloadAction(action)); break;
                default:
                    // One unknown action aborts parsing of the whole bundle, not just that entry.
                    throw new IllegalStateException(
                            "Unexpected value: " + action.optString("action")
                    );
                }
            }
        }
    }

    /**
     * A class to represent a collection of queries from a parsed json data structure
     */
    public static class SetupTeardownQueries {
        /**
         * query, phase and order are required; repeat_binds defaults to false and binds to "".
         */
        public static class SetupStatement {
            public final String query;
            public final String phase;
            public final int order;
            public final String binds;
            public final Boolean repeatBinds;

            @Keep
            public SetupStatement(JSONObject json) throws JSONException {
                query = json.getString("query");
                phase = json.getString("phase");
                order = json.getInt("order");
                binds = json.isNull("binds") ? "" : json.getString("binds");
                repeatBinds = json.optBoolean("repeat_binds", false);
            }
        }

        // the name of the set these queries belong to.
        public String name;

        // ordered list of statements to use
        public List<SetupStatement> statements;

        /**
         * Initialize the setup teardown container from the json data, iterating though and parsing
         * every setup statement in the json array field
         *
         * @param name - The name of the query
         * @param json - The json data corresponding to the setup and teardown queries
         *
         * @throws JSONException if the structure of the data is not as expected
         */
        public SetupTeardownQueries(String name, JSONObject json) throws JSONException {
            this.name = name;
            JSONArray statementArray = json.getJSONArray("statements");
            List<SetupStatement> statements = new ArrayList<>();
            // Statements keep array order; the order field is stored but not applied here.
            for (int i = 0; i < statementArray.length(); ++i) {
                JSONObject statementJson = statementArray.getJSONObject(i);
                SetupStatement statement = new SetupStatement(statementJson);
                statements.add(statement);
            }
            this.statements = statements;
        }
    }
}
