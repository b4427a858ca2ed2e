package io.branch.search;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blue/green wrappers used to name Branch databases, along with helpers to parse database names
 * and to list database files.
 */
public enum BlueGreen {
    /**
     * BLUE and GREEN appear verbatim in raw database names through toString, so renaming a
     * constant changes every generated name and stops existing files from parsing.
     */
    BLUE,
    GREEN;

    /**
     * A pattern to match Blue Green branch database names.
     */
    public static final Pattern bncrawPattern = Pattern.compile(
            "^" + String.format("BNCRAW_(%s|%s)_(.*)$", BLUE, GREEN)
    );

    /**
     * A pattern to match the standard Room databases.
     */
    public static final Pattern roomDatabasePattern = Pattern.compile("^BranchSdkRoomDatabase.*$");

    /**
     * A pattern to match work manager databases
     */
    public static final Pattern workDatabasePattern = Pattern.compile("^androidx.work.workdb.*$");

    /**
     * A class representing the data from parsing a database file name
     */
    public static class ParsedName {
        /**
         * The full database file name
         */
        public final String fullName;

        /**
         * The suffix part of the database file name
         */
        public final String suffix;

        /**
         * Initialize a ParsedName
         * @param fullName - The full name of the database file
         * @param blueGreen - The wrapper that the database is stored in
         * @param suffix - The suffix used when naming the database file
         */
        public ParsedName(String fullName, BlueGreen blueGreen, String suffix) {
            this.fullName = fullName;
            this.suffix = suffix;
        }
    }

    /**
     * Function to take a list of file names and map them to a list of ParsedName objects.
     * @param names - The list of file names.
     * @return A list of ParsedName, the file name and its suffix, for every name matching the Blue Green pattern.
     */
    public static List<ParsedName> parseNames(Collection<String> names) {
        List<ParsedName> parsed = new ArrayList<>();
        for (String name : names) {
            Matcher matcher = bncrawPattern.matcher(name);
            // The pattern is anchored at both ends, so find succeeds only when the whole name
            // matches.
            if (matcher.find()) {
                // valueOf cannot fail here because group 1 only ever matches BLUE or GREEN.
                BlueGreen blueGreen = valueOf(matcher.group(1));
                String suffix = matcher.group(2);
                parsed.add(new ParsedName(name, blueGreen, suffix));
            }
        }
        return parsed;
    }

    /**
     * Access the Branch Blue Green database file pattern
     * @return pattern for matching Branch BNCRAW database file names
     */
    public static Pattern getBncrawPattern() {
        return bncrawPattern;
    }

    /**
     * Function to load some diagnostics about the databases for logging / analytics / debugging.
     * @param out - A JSON object to store the database information into.
     */
    public static void loadDatabaseDiagnostics(@NonNull JSONObject out, boolean onlyBncraw) {
        final BranchSearchInternal config = BranchSearchInternal.getInstance();
        // Without an SDK context, out is left untouched, so "databases" is absent rather than an
        // empty array.
        if (config == null) return;

        // load database diagnostics.
        JSONArray databases = new JSONArray();
        File[] sources = BlueGreen.listDatabaseFiles(config.getContext(), onlyBncraw);
        for (File source : sources != null ? sources : new File[0]) {
            // A failure on one file is logged and that file skipped; the remaining files are still
            // reported.
            try {
                JSONObject dbDiagnostics = new JSONObject();
                dbDiagnostics.putOpt("name", source.getName());
                dbDiagnostics.putOpt("full_name", source.getAbsolutePath());
                dbDiagnostics.putOpt("bytes", source.length());
                databases.put(dbDiagnostics);
            } catch (JSONException | SecurityException e) {
                SdkLog.logException("BRANCH_BlueGreen.loadDatabaseDiagnostics", e);
            }
        }
        try {
            out.putOpt("databases", databases);
        } catch (JSONException e) {
            SdkLog.logError("BRANCH_BlueGreen.loadDatabaseDiagnostics", "exception parsing \"databases\".", e);
        }
    }

    /**
     * Function to convert a BlueGreen enum into a raw name for a database.
     * @param suffix - A string suffix to uniquely identify databases
     * @return A string to be used as a unique name for a SQLite database matching the given suffix.
     */
    public String toRawName(String suffix) {
        // The result always matches bncrawPattern. For example, GREEN.toRawName("abc") gives
        // "BNCRAW_GREEN_abc", which parses back to GREEN and "abc".
        return "BNCRAW_" + toString() + "_" + suffix;
    }

    /**
     * Function to list all database files and optionally filter them with a pattern
     * @param context - The base Android context, used to fetch the database files
     * @param onlyBranch - If true, only list files that Branch database files (ie they match the Blue Green pattern)
     * @return An array of Files representing paths to sqlite database files.
     */
    public static File[] listDatabaseFiles(final Context context, final boolean onlyBranch) {
        // The name passed is irrelevant; only the parent of the returned path, the app's database
        // directory, is used.
        File dummyPath = context.getDatabasePath("anything"); // get parent directory
        return dummyPath.getParentFile().listFiles(new FilenameFilter() {
            // In Branch-only mode, SQLite side files are excluded explicitly because the open
            // suffix group would otherwise accept them.
            @Override
            public boolean accept(File dir, String name) {
                // outside of Branch-only mode, wal, shm and journal files are listed too.
                return onlyBranch ? (
                            getBncrawPattern().matcher(name).matches() &&
                            !name.endsWith("-wal") &&
                            !name.endsWith("-shm") &&
                            !name.endsWith("-journal")
                        ) : (
                                getBncrawPattern().matcher(name).matches() ||
                                        getRoomDatabasePattern().matcher(name).matches() ||
                                        getWorkDatabasePattern().matcher(name).matches()
                        );
            }
        });
    }

    /**
     * Access the Room database file pattern
     * @return The pattern of files managed by Room
     */
    public static Pattern getRoomDatabasePattern() {
        return roomDatabasePattern;
    }

    /**
     * Access the Work database file pattern
     * @return The pattern of files managed by WorkManager
     */
    public static Pattern getWorkDatabasePattern() {
        return workDatabasePattern;
    }
}
