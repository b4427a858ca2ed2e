/*
 * Tracks how long each Android network transport (Wi-Fi, cellular, ethernet, Bluetooth) stays
 * connected and turns that into diagnostics JSON. The JSON also carries byte and packet totals
 * from NetworkStatsManager and the bytes remaining under each remote network capping rule. The
 * constructor registers a NetworkCallback whose onAvailable and onLost go through setNetworkState
 * to setNetworkAvailable, which keeps NetworkRecord objects in a concurrent map keyed by
 * Network.hashCode(). A ReentrantLock guards that map for compound updates and reads.
 * addDiagnostics reads the records at report time, resetTracking restarts the reporting window,
 * and a newly available network may expedite a scheduled bundle download.
 */
package io.branch.search;

import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;

import io.branch.search.internal.rawsqlite.BundleUpdateService;
import io.branch.search.internal.sqlite.NetworkSQLiteDB;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import kotlin.Pair;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class for tracking the state of available networks.
 * We track the following for each transport:
 * - Number of milliseconds the transport has been active.
 * - bytes received, transmitted, and number of packets of each type.
 */
public class ConnectivityMonitor {

    /* Collection of the tracked transport types. */
    public static final int[] TRANSPORT_TYPES = { NetworkCapabilities.TRANSPORT_BLUETOOTH, NetworkCapabilities.TRANSPORT_CELLULAR, NetworkCapabilities.TRANSPORT_ETHERNET, NetworkCapabilities.TRANSPORT_WIFI };

    /* Uptime record of a single network transport. */
    public static class NetworkRecord {
        public final String transportName;
        /**
         * Wall-clock time of the last state change; while connected, the open interval runs from
         * here, and accumulatedUptime holds only intervals already closed off.
         */
        public long stateSince = System.currentTimeMillis();
        public boolean connected = false;
        public long accumulatedUptime = 0;
        public final int transportType;

        /**
         * transportType is unboxed into an int field, so a null Integer throws
         * NullPointerException; setNetworkAvailable only builds a record after a non-empty name,
         * which always comes paired with a non-null type.
         */
        public NetworkRecord(String transportName, Integer transportType) {
            this.transportName = transportName;
            this.transportType = transportType;
        }

        public static boolean isActive(NetworkRecord record) {
            return record.connected;
        }

        public static int getTransportType(NetworkRecord record) {
            return record.transportType;
        }

        public static String getTransportName(NetworkRecord record) {
            return record.transportName;
        }

        /**
         * Closed time plus the still-open interval when connected; e.g. accumulatedUptime 5000,
         * connected with stateSince 1000 and currentTime 4000 gives 5000 + 3000 = 8000.
         */
        public long getUptime(long currentTime) {
            long retval = accumulatedUptime;
            if (connected) {
                retval += currentTime - stateSince;
            }
            return retval;
        }

        /**
         * Closing the open interval first means a repeated setActive(true) never counts time
         * twice: connected since 1000 and called again at 3000 adds 2000 and moves stateSince to
         * 3000. A repeated setActive(false) on a disconnected record leaves stateSince unchanged.
         */
        public void setActive(boolean active) {
            if (connected) {
                accumulatedUptime += System.currentTimeMillis() - stateSince;
            }
            if (connected || connected != active) {
                stateSince = System.currentTimeMillis();
            }
            connected = active;
        }

        /**
         * Leaves connected as it is, so a connected record starts counting again from now while a
         * disconnected one reports 0.
         */
        public void reset(long now) {
            accumulatedUptime = 0;
            stateSince = now;
        }

    }

    public final BranchSearchInternal branch;
    /**
     * The map is concurrent, but find-by-name, remove and put in setNetworkAvailable must act as
     * one step; being reentrant lets setNetworkAvailable call findEntryByType while already
     * holding it.
     */
    public final ReentrantLock lock = new ReentrantLock();

    /**
     * Start of the current reporting window, used as the start time of NetworkStats queries and to
     * compute "interval".
     */
    public long startTime;
    /**
     * Only setNetworkAvailable inserts, and it re-keys any existing record of the same transport
     * name, so each name has at most one entry.
     */
    public final ConcurrentHashMap<Integer, NetworkRecord> networks = new ConcurrentHashMap<>();
    public ConnectivityManager connectivityManager;
    public ConnectivityCallback networkCallback = null;
    public NetworkStatsManager networkStatsManager;

    public ConnectivityMonitor(BranchSearchInternal branch) {
        this.branch = branch;
        this.startTime = System.currentTimeMillis();

        // Registration happens in the constructor, after startTime is set, so callbacks can arrive
        // as soon as the object exists.
        registerCallback();
    }

    /**
     * Matches on transport name rather than on the integer type; returns the last match in
     * iteration order, or null when none matches.
     */
    public final Map.Entry<Integer, NetworkRecord> findEntryByType(String transportName) {
        Map.Entry<Integer, NetworkRecord> retval = null;
        lock.lock();

        try {
            Iterator<Map.Entry<Integer, NetworkRecord>> iter = networks.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Integer, NetworkRecord> entry = iter.next();
                if (NetworkRecord.getTransportName(entry.getValue()).equals(transportName)) {
                    retval = entry;
                }
            }
        } finally {
            lock.unlock();
        }

        return retval;
    }

    /**
     * Returns the subset of TRANSPORT_TYPES that the active network carries; the set is empty when
     * there is no active network or it has no capabilities.
     */
    public Set<Integer> getTransportTypes() {
        ConnectivityManager cm = getConnectivityManager();
        Network net = cm.getActiveNetwork();
        Set<Integer> result = new HashSet<>();

        if (net == null) {
            // no active network..
            return result;
        }

        NetworkCapabilities caps = cm.getNetworkCapabilities(net);
        if (caps == null) {
            // no caps
            return result;
        }

        for (int transport : ConnectivityMonitor.TRANSPORT_TYPES) {
            if (caps.hasTransport(transport)) {
                result.add(transport);
            }
        }

        return result;
    }

    /**
     * Checks in a fixed order, so a network with several transports takes the first match, e.g.
     * Wi-Fi plus cellular yields ("wifi", TRANSPORT_WIFI). Returns (null, null) when there are no
     * capabilities or none of the four transports.
     */
    public final Pair<String, Integer> getNetworkTypeAndTransport(Network network) {
        ConnectivityManager cm = getConnectivityManager();
        NetworkCapabilities capab = cm.getNetworkCapabilities(network);
        if (capab != null) {
            if (capab.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return new Pair<>("wifi", NetworkCapabilities.TRANSPORT_WIFI);
            } else if (capab.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return new Pair<>("cellular", NetworkCapabilities.TRANSPORT_CELLULAR);
            } else if (capab.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return new Pair<>("ethernet", NetworkCapabilities.TRANSPORT_ETHERNET);
            } else if (capab.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                return new Pair<>("bluetooth", NetworkCapabilities.TRANSPORT_BLUETOOTH);
            }
        }
        return new Pair<>(null, null);
    }

    /**
     * Holds the lock so no record changes state part-way through the reset loop.
     */
    public final void resetUptimes(long now) {
        lock.lock();
        try {
            for (NetworkRecord record : networks.values()) {
                record.reset(now);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * A record is created or moved only when a network first becomes available. An existing record
     * of the same transport name is re-keyed under the new hash, so a transport's uptime carries
     * across successive Network objects. A loss for a network never recorded ends in the "Could
     * not retrieve" log.
     */
    public final synchronized void setNetworkAvailable(Network network, boolean avail) {
        lock.lock();
        try {
            NetworkRecord netInfoPair = networks.get(network.hashCode());
            if (netInfoPair == null && avail) {
                // now available. If it wasn't available before it would be in networks
                Pair<String, Integer> transPair = getNetworkTypeAndTransport(network);
                // TextUtils.isEmpty is true for null, which covers the (null, null) result for an
                // unrecognised transport.
                if (!TextUtils.isEmpty(transPair.getFirst())) {

                    Map.Entry<Integer, NetworkRecord> existingNetEntry = findEntryByType(transPair.getFirst());
                    // Removing the old key before the put keeps one entry per transport name.
                    if (existingNetEntry != null) {
                        netInfoPair = existingNetEntry.getValue();
                        networks.remove(existingNetEntry.getKey());
                    } else {
                        netInfoPair = new NetworkRecord(transPair.getFirst(), transPair.getSecond());
                    }
                    networks.put(network.hashCode(), netInfoPair);
                } else {
                    branch.logMessage("ConnectivityMonitor.setNetworkAvailable", "getNetworkTypeAndTransport failed even though network is available");
                }
            }
            if (netInfoPair != null) {
                netInfoPair.setActive(avail);
            } else {
                branch.logMessage("ConnectivityMonitor.setNetworkAvailable", "Could not retrieve network availability.");
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Log network statistics.
     * @param networkType the type of network for the Bucket params sample data
     * @param networkSample statistical sample of the network
     * @param singleNetworkEntry entry of this network into which the values are placed
     * @param result stats container into which the entry is placed
     */
    public final void addNetworkStatsToDiagnostics(String networkType, NetworkStats.Bucket networkSample, JSONObject singleNetworkEntry, JSONObject result) {
        // With a null bucket nothing is put into result, so that transport's uptime already placed
        // in singleNetworkEntry is dropped too.
        if (networkSample == null) {
            branch.logMessage("ConnectivityMonitor.addNetworkStatsToDiagnostics", "Ignoring null Bucket for network type " + networkType);
            return;
        }
        try {

            // Short keys: received bytes, transmitted bytes, received packets, transmitted
            // packets.
            singleNetworkEntry.put("rxb", networkSample.getRxBytes());
            singleNetworkEntry.put("txb", networkSample.getTxBytes());
            singleNetworkEntry.put("rxp", networkSample.getRxPackets());
            singleNetworkEntry.put("txp", networkSample.getTxPackets());
            result.put(networkType, singleNetworkEntry);
        } catch (JSONException jsonEx) {
            branch.logError("ConnectivityMonitor.addNetworkStatsToDiagnostics", jsonEx);
        }
    }

    /**
     * Maps a transport to the ConnectivityManager TYPE_* constant that querySummaryForUser
     * expects; cellular and any unlisted transport both fall to TYPE_MOBILE.
     */
    private static int getLegacyNetworkType(int transportType) {
        switch (transportType) {
            case NetworkCapabilities.TRANSPORT_WIFI:
                return ConnectivityManager.TYPE_WIFI;
            case NetworkCapabilities.TRANSPORT_ETHERNET:
                return ConnectivityManager.TYPE_ETHERNET;
            case NetworkCapabilities.TRANSPORT_BLUETOOTH:
                return ConnectivityManager.TYPE_BLUETOOTH;
            default:
                return ConnectivityManager.TYPE_MOBILE;
        }
    }

    /**
     * Add the usage statistics to the diagnostics object.
     * @param diagnostics the diagnostics object that will eventually be sent with an API call
     */
    public final void addUsageStatistics(JSONObject diagnostics, long now) {
        lock.lock();
        try {
            for (NetworkRecord networkRecord : networks.values()) {
                // The per-record try means a failing stats query for one transport is logged and
                // skips only that transport.
                try {
                    JSONObject networkStats = new JSONObject();
                    networkStats.put("uptime", networkRecord.getUptime(now));
                    // Queries usage from startTime to now with a null subscriber id, so the
                    // figures cover the same window as "interval".
                    NetworkStats.Bucket sample = getNetworkStatsManager().querySummaryForUser(getLegacyNetworkType(NetworkRecord.getTransportType(networkRecord)), null, startTime, now);
                    addNetworkStatsToDiagnostics(NetworkRecord.getTransportName(networkRecord), sample, networkStats, diagnostics);
                } catch (Exception nsEx) {
                    branch.logError("ConnectivityMonitor.addUsageStatistics", "Error getting network stats summary for " + NetworkRecord.getTransportName(networkRecord), nsEx);
                }
            }

        } finally {
            lock.unlock();
        }
    }

    /**
     * Add diagnostic information about networks.
     *
     * @param diagnostics the diagnostics object, existing.
     */
    public synchronized void addDiagnostics(JSONObject diagnostics, DateWindow lastHalfDay) {
        try {
            // e.g. startTime 10000 and now 70000 give "interval" 60000; one now value is shared by
            // the interval and every uptime and stats query.
            long now = System.currentTimeMillis();

            diagnostics.put("interval", now - startTime);
            JSONObject networkDiagnostics = new JSONObject();

            addUsageStatistics(networkDiagnostics, now);
            // The networks object ends up holding one entry per transport name plus the
            // "network_capping_rules" array.
            addNetworkCappingRules(networkDiagnostics, lastHalfDay);
            diagnostics.put("networks", networkDiagnostics);

        } catch (JSONException jsonEx) {
            branch.logError("ConnectivityMonitor.addDiagnostics", jsonEx);
        }
    }

    public final ConnectivityManager getConnectivityManager() {
        // Fetched from the context on first use and cached in the field afterwards.
        if (connectivityManager != null) {
            return connectivityManager;
        } else {
            connectivityManager = (ConnectivityManager) branch.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            return connectivityManager;
        }
    }

    public void addNetworkCappingRules(JSONObject diagnostics, final DateWindow dateRange) {
        final List<KNetworkUsageCappingRule> rules = branch.getRemoteConfiguration().getNetworkCappingRules();
        JSONArray ruleJson = new JSONArray();
        try {
            for (final KNetworkUsageCappingRule rule : rules) {
                // Each rule is serialised to JSON and extended with bytes_remaining, computed for
                // the given date range.
                JSONObject jsonObj = new JSONObject(RequestBodyKt.stringify(rule));
                // -1L is the default value passed to safeCall alongside the "remainingBytes"
                // label.
                Long bytes_left = branch.sqliteExecutor.safeCall(
                        -1L,
                        "remainingBytes",
                        new Function1<NetworkSQLiteDB, Long>() {
                            @Override
                            public Long invoke(NetworkSQLiteDB networkSQLiteDB) {
                                return networkSQLiteDB.getNetworkDao().getRemaining(rule, dateRange);
                            }
                        }
                );
                jsonObj.put("bytes_remaining", bytes_left);
                ruleJson.put(jsonObj);
            }
            // Placed only after the loop, so a JSONException on any rule leaves the whole array
            // out of diagnostics.
            diagnostics.put("network_capping_rules", ruleJson);
        } catch (JSONException jsonEx) {
            branch.logError("ConnectivityMonitor.addNetworkCappingRules", jsonEx);
        }
    }

    public final NetworkStatsManager getNetworkStatsManager() {
        if (networkStatsManager != null) {
            return networkStatsManager;
        } else {
            networkStatsManager = (NetworkStatsManager) branch.getContext().getSystemService(Context.NETWORK_STATS_SERVICE);
            return networkStatsManager;
        }
    }

    /*
     * @return string identifying network type.
     * has ":metered" suffixed to the name for metered networks.
     */
    public String getActiveNetworkName() {
        ConnectivityManager cm = getConnectivityManager();
        Network activeNetwork = cm.getActiveNetwork();
        if (activeNetwork == null) {
            // An empty string means no active network.
            return "";
        }
        Pair<String, Integer> id = getNetworkTypeAndTransport(activeNetwork);
        String netType = id.getFirst();
        // For a transport outside the four, netType is null, so the result is null, or
        // "null:metered" on a metered network.
        if (isMetered()) {
            netType = netType + ":metered";
        }
        return netType;
    }

    public boolean isNetworkConnected() {
        Network activeNet = getConnectivityManager().getActiveNetwork();
        if (activeNet == null) {
            return false;
        } else if (Build.VERSION.SDK_INT < 29) {
            NetworkInfo netInfo = getConnectivityManager().getNetworkInfo(activeNet);
            return (netInfo != null && netInfo.isConnectedOrConnecting());
        } else {
            NetworkRecord record = networks.get(activeNet.hashCode());
            return record != null && NetworkRecord.isActive(record);
        }
    }

    public boolean isMetered() {
        ConnectivityManager cm = getConnectivityManager();
        Network activeNetwork = cm.getActiveNetwork();
        if (activeNetwork == null) {
            return false;
        }

        NetworkCapabilities caps = cm.getNetworkCapabilities(activeNetwork);
        if (caps == null) {
            return false;
        }
        // Metered means the NOT_METERED capability is absent; no active network or no capabilities
        // counts as not metered.
        return !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
    }

    public static void triggerBundleDownload(ConnectivityMonitor connectivityMonitor) {
        connectivityMonitor.maybeForceBundleDownload();
    }

    @Override
    public void finalize() throws Throwable {
        // Unregisters the callback, which also clears the tracked networks, before
        // super.finalize().
        unregisterCallback();
        super.finalize();
    }

    /**
     * If network becomes available, check in with the BundleUpdateService for possibly expediting
     * any scheduled bundle updates
     */
    public final void maybeForceBundleDownload() {
        Context context = branch.getContext();
        // Unless the bundle state says otherwise, expedite the BundleUpdateService job.
        if (!(BundlePreferences.getInstance(context).isRemoteBundle() || BundlePreferences.getInstance(context).isLoadingOffline() || branch.getConfiguration().isBundleDownloadDisabled()) && branch.localInterface != null) {
            try {
                BundleUpdateService.expediteScheduledBundleUpdate(branch);
            } catch (IllegalArgumentException iae) {
                branch.logError("maybeForceBundleDownload", iae);
            }
        }
    }

    public void resetTracking() {
        // Restarts the window for both the stats queries and uptimes while keeping the records and
        // their connected state.
        startTime = System.currentTimeMillis();
        resetUptimes(System.currentTimeMillis());
    }

    public void registerCallback() {
        // Makes registration idempotent; unregisterCallback clears the field so a later call
        // registers afresh.
        if (networkCallback != null) {
            // already registered.
            return;
        }
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        // The request lists all tracked transports, so callbacks fire for networks carrying any of
        // them.
        for (int transportType : ConnectivityMonitor.TRANSPORT_TYPES) {
            builder.addTransportType(transportType);
        }
        networkCallback = new ConnectivityCallback(branch);
        getConnectivityManager().registerNetworkCallback(builder.build(), networkCallback);
    }

    public void unregisterCallback() {
        if (networkCallback == null) {
            return;
        }
        // Clearing networks afterwards drops all uptime, so a new registration starts from empty
        // records.
        getConnectivityManager().unregisterNetworkCallback(networkCallback);
        networkCallback = null;
        lock.lock();
        try {
            networks.clear();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Callback for network changes.  This is registered against the ConnectivityManager
     * to catch network changes.
     */
    public class ConnectivityCallback extends ConnectivityManager.NetworkCallback {

        // Weak reference so that a late callback does not keep the context alive.
        public WeakReference<BranchSearchInternal> branchRef;

        public ConnectivityCallback(BranchSearchInternal ctx) {
            // Only the BranchSearchInternal is held weakly; as an inner class the callback still
            // refers to its ConnectivityMonitor.
            branchRef = new WeakReference<>(ctx);
        }

        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);
            // class might leak; ensure we can get the app context.
            BranchSearchInternal ctx = branchRef.get();
            // Once the branch instance has been collected, both the bundle check and the state
            // update are skipped.
            if (ctx == null) {
                return;
            }
            // The bundle check runs before the network is recorded as available.
            ConnectivityMonitor.triggerBundleDownload(ConnectivityMonitor.this);
            setNetworkState(ConnectivityMonitor.this, network, true);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);

            BranchSearchInternal ctx = branchRef.get();
            if (ctx == null) {
                return;
            }
            setNetworkState(ConnectivityMonitor.this, network, false);
        }

        @Override
        public void onUnavailable() {
            // Only logs; no record changes here.
            super.onUnavailable();
            SdkLog.logWithTag("ConnectivityMonitor", "No network connectivity available.");
        }
    }

    /**
     * Wrapper function for setting network state of the specified network passed in from
     * the ConnectivityCallback application.
     * @param connectivityMonitor ConnectivityMonitor
     * @param network             Network.
     * @param connected           True if connected.
     */
    public static void setNetworkState(ConnectivityMonitor connectivityMonitor, Network network, boolean connected) {
        // Static entry point used by the callback; all state handling is in setNetworkAvailable.
        connectivityMonitor.setNetworkAvailable(network, connected);
    }
}
