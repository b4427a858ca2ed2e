/*
 * Lists the SQLite tables. Each constant's name is the table name and its string is the column
 * list placed inside CREATE TABLE. createSql and dropSql build statements that can be run
 * repeatedly because of IF NOT EXISTS and IF EXISTS, with the name in backticks.
 */
package io.branch.search;

public enum DatabaseTable {

    local_packages("`package_name` TEXT NOT NULL, `user_id` INTEGER NOT NULL, `original_name` TEXT NOT NULL, `normalized_name` TEXT NOT NULL, `case_sensitive_normalized_name` TEXT NOT NULL, `relabeled_name` TEXT, `normalized_relabeled_name` TEXT, `case_sensitive_normalized_relabeled_name` TEXT, `is_installed` BOOLEAN NOT NULL, `first_installed_date` INTEGER, `installed_date` INTEGER, `uninstalled_date` INTEGER, `uninstall_count` INTEGER, PRIMARY KEY(`package_name`, `user_id`)", true),
    local_entities(LocalEntity.SCHEMA),
    search_clicks("`session_id` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `request_id` TEXT NOT NULL, `result_id` INTEGER NOT NULL, `package_name` TEXT NOT NULL, `entity_id` TEXT," +
                        "PRIMARY KEY(`timestamp`)"),
    app_clicks("`session_id` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `request_id` TEXT NOT NULL, `package_name` TEXT NOT NULL," +
                    "PRIMARY KEY(`timestamp`)"),
    /**
     * The primary key spans four columns, so one package can log several events at one timestamp
     * as long as the type or class differs.
     */
    app_usage_events("`package_name` TEXT NOT NULL, `timestamp` INTEGER NOT NULL, `event_type` INTEGER NOT NULL, `class_name` TEXT, " +
                    "PRIMARY KEY(`package_name`, `timestamp`, `event_type`, `class_name`)"),
    app_usage_stats("`package_name` TEXT NOT NULL, `screen_uptime` INTEGER NOT NULL, `last_usage_timestamp` INTEGER NOT NULL, " +
                    "PRIMARY KEY(`package_name`)", true),
    unified_virtual_requests(VirtualRequestEntity.SCHEMA),
    unified_impressions(UnifiedImpressionRow.SCHEMA),
    unified_entities(UnifiedEntityRow.SCHEMA),
    tracking_status_history("`status` INTEGER NOT NULL, `timestamp` INTEGER NOT NULL," +
                    "PRIMARY KEY(`timestamp`)");

    public final String schema;
    /**
     * True only for local_packages and app_usage_stats, which use the two-argument constructor;
     * other tables still declare PRIMARY KEY in their schema text, so this flag does not say
     * whether a key exists.
     */
    public final boolean primaryKey;

    DatabaseTable(String schema) {
        this.schema = schema;
        this.primaryKey = false;
    }

    DatabaseTable(String s, boolean primaryKey) {
        this.schema = s;
        this.primaryKey = primaryKey;
    }

    /**
     * For local_entities this yields CREATE TABLE IF NOT EXISTS `local_entities` ( followed by
     * LocalEntity.SCHEMA and a closing parenthesis.
     */
    public String createSql() {
        return "CREATE TABLE IF NOT EXISTS `" + toString() + "` ("
                + schema +
                ")";
    }

    public String dropSql() {
        return "DROP TABLE IF EXISTS `" + toString() + "`";
    }

    /**
     * The enum constant name is used as is, so renaming a constant renames its table.
     */
    public String getTableName() { return toString(); }
}
