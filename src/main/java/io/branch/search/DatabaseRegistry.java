package io.branch.search;

import android.content.ContentValues;
import android.content.Context;

import io.requery.android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The bundle databases, keyed by their bundle name. Each holds its own queries in internal_queries
 * and internal_setup_teardown, and its set versions in internal_versions.
 */
public class DatabaseRegistry {
    public final Map<String, RawSQLiteDb> databases = new LinkedHashMap<>();

    /**
     * Reopens the bundle databases already on disk, with the tables the resolver gives them.
     */
    public DatabaseRegistry(RawSQLiteManager.TableResolver resolver, Context context) {
        File[] files = BlueGreen.listDatabaseFiles(context, true);
        List<String> names = new ArrayList<>();
        if (files != null) {
            for (File file : files) names.add(file.getName());
        }
        for (BlueGreen.ParsedName name : BlueGreen.parseNames(names)) {
            databases.put(name.suffix, new RawSQLiteDb(name.fullName, name.suffix, context, resolver.resolve(name.suffix)));
        }
    }

    public synchronized List<RawSQLiteDb> getDatabases() {
        return new ArrayList<>(databases.values());
    }

    public synchronized void attach(RawSQLiteDb db) {
        databases.put(db.dbTag, db);
    }

    /** Detaches the database and deletes its file. */
    public synchronized void remove(String name) {
        RawSQLiteDb db = databases.remove(name);
        if (db != null) db.deleteDatabase();
    }

    public synchronized boolean needsBundleUpdate() {
        return databases.isEmpty();
    }

    /** The set versions of every database, the state a bundle request starts from. */
    public JSONObject getBundleState() {
        JSONObject state = new JSONObject();
        JSONObject versions = new JSONObject();
        try {
            for (RawSQLiteDb db : getDatabases()) {
                versions.put(db.dbTag, db.query("SELECT id, version FROM internal_versions", null, ResultMapper.PAIR_JSON_MAPPER));
            }
            state.put("db_versions", versions);
        } catch (JSONException e) {
            SdkLog.logException("DatabaseRegistry.getBundleState", e);
        }
        return state;
    }

    /**
     * Runs the statements of an update on its database, then stores its queries, setup and
     * teardown statements and set versions, all in one transaction.
     */
    public RawSQLiteDb applyUpdate(final BundleLoader.UpdateAction action) {
        RawSQLiteDb db = find(action.db);
        Exception error = db.runTransaction(new DatabaseAction() {
            @Override
            public void apply(SQLiteDatabase sql) {
                for (BundleLoader.SqlStatement statement : action.statements) {
                    for (List<Object> args : statement.values) {
                        sql.execSQL(statement.stmt, args.toArray());
                    }
                }
                for (BundleLoader.ImageQuery query : action.setQueries) {
                    ContentValues cv = new ContentValues();
                    cv.put("id", query.name);
                    cv.put("query", query.query);
                    cv.put("binds", query.binds);
                    sql.insertWithOnConflict("internal_queries", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                }
                for (BundleLoader.SetupTeardownQueries queries : action.setupTeardown) {
                    sql.execSQL("DELETE FROM internal_setup_teardown WHERE id = ?", new Object[]{queries.name});
                    for (BundleLoader.SetupTeardownQueries.SetupStatement statement : queries.statements) {
                        ContentValues cv = new ContentValues();
                        cv.put("id", queries.name);
                        cv.put("phase", statement.phase);
                        cv.put("position", statement.order);
                        cv.put("query", statement.query);
                        cv.put("binds", statement.binds);
                        cv.put("repeat_binds", statement.repeatBinds ? 1 : 0);
                        sql.insertWithOnConflict("internal_setup_teardown", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                    }
                }
                ApplyCreateAction.writeVersions(sql, action.setVersions);
            }
        });
        if (error != null) throw new IllegalStateException("Update of " + action.db + " failed", error);
        return db;
    }

    /**
     * Runs the query of the given type in the first database that holds it, between that
     * database's setup and teardown statements for the type.
     */
    @SuppressWarnings("unchecked")
    public <T, R> R query(RawSQLiteManager.QueryType type, BindingResolver binding, ResultMapper<T, R> mapper) {
        for (RawSQLiteDb db : getDatabases()) {
            Pair<String, String> main = db.query("SELECT query, binds FROM internal_queries WHERE id = ?",
                    new String[]{type.toString()}, ResultMapper.PAIR_MAPPER);
            if (main.getFirst() == null) continue;
            Pair<? extends List<? extends SetupTeardownStatement>, ? extends List<? extends SetupTeardownStatement>> phases = db.query(
                    "SELECT phase, position, query, binds, repeat_binds FROM internal_setup_teardown WHERE id = ?",
                    new String[]{type.getSetupTeardownKey()}, new PhaseStatementMapper(binding));
            return RawSqliteDbKtKt.doSetupTeardownQuery(db, (List<SetupTeardownStatement>) phases.getFirst(),
                    new SqlStatement(main.getFirst(), binding.resolveList(main.getSecond())), (List<SetupTeardownStatement>) phases.getSecond(), mapper);
        }
        throw new BranchLocalError.InvalidDB("No bundle database holds the " + type + " query");
    }

    /** Runs a query of the bundle's own on the named database. */
    public <T, R> R queryDatabase(String name, String sql, String binds, BindingResolver binding, ResultMapper<T, R> mapper) {
        return find(name).query(sql, binding.resolveList(binds), mapper);
    }

    /** Runs the block in a transaction on the named database; returns what it threw, or null. */
    public Exception withDatabase(String name, final Function1<SQLiteDatabase, Unit> block) {
        return find(name).runTransaction(new DatabaseAction() {
            @Override
            public void apply(SQLiteDatabase db) {
                block.invoke(db);
            }
        });
    }

    synchronized RawSQLiteDb find(String name) {
        RawSQLiteDb db = databases.get(name);
        if (db == null) throw new BranchLocalError.InvalidDB("No bundle database named " + name);
        return db;
    }
}
