/*
 * Holds SQL statements that bring tables up to later schema versions, grouped either by table or
 * by a fixed name, and hands back those newer than a given version. Named groups are always
 * considered, while table groups are considered only for the tables the caller asks for.
 * Statements come out as one flat list: every named group first, then the table groups in the
 * caller's order, each in the order listed.
 */
package io.branch.search

internal object SqlMigrations {

    /**
     * Most entries rebuild a table: create a copy with the new schema, copy the rows, drop the old
     * table and rename the copy. These must run in that order, since the rename needs the old name
     * to be free. The version 2 copy uses SELECT *, so the new table's column order must match the
     * old one. The version 6 copies use INSERT OR IGNORE, which keeps the first row for each key
     * and drops later duplicates; for example, two clicks with the same timestamp leave one row,
     * since timestamp alone is the key. The version 4 entry only adds nullable text columns, which
     * are NULL in existing rows.
     */
    private val migrationsByTable: Map<DatabaseTable, List<Migration>> = mapOf(
        DatabaseTable.app_usage_events to listOf(
            Migration(
                version = 2,
                statements = listOf("""CREATE TABLE `app_usage_events_new` (
                    `package_name` TEXT NOT NULL,
                    `timestamp` INTEGER NOT NULL,
                    `event_type` INTEGER NOT NULL,
                    `class_name` TEXT,
                    PRIMARY KEY(`package_name`, `timestamp`, `event_type`, `class_name`)
            )""", "INSERT INTO app_usage_events_new SELECT * FROM app_usage_events",
                    "DROP TABLE app_usage_events",
                    "ALTER TABLE app_usage_events_new RENAME TO app_usage_events")
            )
        ),
        DatabaseTable.local_packages to listOf(
            Migration(
                version = 4,
                statements = listOf(
                    "ALTER TABLE local_packages ADD COLUMN `relabeled_name` TEXT",
                    "ALTER TABLE local_packages ADD COLUMN `normalized_relabeled_name` TEXT",
                    "ALTER TABLE local_packages ADD COLUMN `case_sensitive_normalized_relabeled_name` TEXT"
                )
            )
        ),
        DatabaseTable.unified_impressions to listOf(
            Migration(
                version = 6,
                statements = listOf(
                    """CREATE TABLE `new_unified_impressions`(
                    `request_id` TEXT NOT NULL,
                    `result_id` INTEGER NOT NULL,
                    `entity_id` TEXT,
                    `area` FLOAT NOT NULL,
                    `start_time` INTEGER NOT NULL,
                    `duration` INTEGER NOT NULL,
                    PRIMARY KEY(`request_id`, `result_id`, `start_time`, `duration`)
                    )""",
                    """INSERT OR IGNORE INTO new_unified_impressions(
                    request_id,
                    result_id,
                    entity_id,
                    area,
                    start_time,
                    duration)
                    SELECT request_id, result_id, entity_id, area, start_time, duration FROM unified_impressions""",
                    "DROP TABLE unified_impressions",
                    "ALTER TABLE new_unified_impressions RENAME TO unified_impressions"
                )
            )
        ),
        DatabaseTable.app_clicks to listOf(
            Migration(
                version = 6,
                statements = listOf(
                    """CREATE TABLE `new_app_clicks`(
                    `session_id` TEXT NOT NULL,
                    `timestamp` INTEGER NOT NULL,
                    `request_id` TEXT NOT NULL,
                    `package_name` TEXT NOT NULL,
                    PRIMARY KEY(`timestamp`)
                    )""",
                    """INSERT OR IGNORE INTO new_app_clicks(
                    session_id,
                    timestamp,
                    request_id,
                    package_name)
                    SELECT session_id, timestamp, request_id, package_name FROM app_clicks""",
                    "DROP TABLE app_clicks",
                    "ALTER TABLE new_app_clicks RENAME TO app_clicks"
                )
            )
        ),
        DatabaseTable.search_clicks to listOf(
            Migration(
                version = 6,
                statements = listOf(
                    """CREATE TABLE `new_search_clicks`(
                    `session_id` TEXT NOT NULL,
                    `timestamp` INTEGER NOT NULL,
                    `request_id` TEXT NOT NULL,
                    `result_id` INTEGER NOT NULL,
                    `package_name` TEXT NOT NULL,
                    `entity_id` TEXT,
                    PRIMARY KEY(`timestamp`)
                    )""",
                    """INSERT OR IGNORE INTO new_search_clicks(
                    session_id,
                    timestamp,
                    request_id,
                    result_id,
                    package_name,
                    entity_id)
                    SELECT session_id, timestamp, request_id, result_id, package_name, entity_id FROM search_clicks""",
                    "DROP TABLE search_clicks",
                    "ALTER TABLE new_search_clicks RENAME TO search_clicks"
                )
            )
        ),
        DatabaseTable.tracking_status_history to listOf(
            Migration(
                version = 6,
                statements = listOf(
                    """CREATE TABLE `new_tracking_status_history`(
                    `status` INTEGER NOT NULL,
                    `timestamp` INTEGER NOT NULL,
                    PRIMARY KEY(`timestamp`)
                    )""",
                    """INSERT OR IGNORE INTO new_tracking_status_history(
                    status,
                    timestamp)
                    SELECT status, timestamp FROM tracking_status_history""",
                    "DROP TABLE tracking_status_history",
                    "ALTER TABLE new_tracking_status_history RENAME TO tracking_status_history"
                )
            )
        )
    )

    /**
     * Named migrations do not depend on which tables are requested. They use CREATE TABLE IF NOT
     * EXISTS, so running them again leaves existing tables as they are. SCHEDULED_QUERIES at
     * version 5 creates tracking_status_history, which the version 6 table entry rebuilds with the
     * same columns and key when that table is requested.
     */
    private val migrationsByName: Map<String, List<Migration>> = mapOf(
        "SETUP_TEARDOWN_MIGRATION" to listOf(
            Migration(
                version = 3,
                statements = listOf("""CREATE TABLE IF NOT EXISTS `internal_setup_teardown` (
                    `id` TEXT,
                    `phase` TEXT,
                    `position` INTEGER,
                    `query` TEXT,
                    `binds` TEXT,
                    `repeat_binds` INTEGER)"""
                )
            )
        ),

        "SCHEDULED_QUERIES" to listOf(
            Migration(
                version =  5,
                statements = listOf(
                    """CREATE TABLE IF NOT EXISTS `tracking_status_history` (
                    `status` INTEGER NOT NULL,
                    `timestamp` INTEGER NOT NULL,
                    PRIMARY KEY (timestamp))""",
                    """CREATE TABLE IF NOT EXISTS `scheduled_query_execution_history` (
                    `query_id` INTEGER NOT NULL,
                    `timestamp` INTEGER NOT NULL,
                    `error` TEXT,
                    PRIMARY KEY (query_id, timestamp))""",
                    """CREATE TABLE IF NOT EXISTS `scheduled_queries` (
                    `query_id` INTEGER NOT NULL,
                    `query` TEXT NOT NULL,
                    `bindings` TEXT,
                    `should_execute_now_query` TEXT NOT NULL,
                    `should_execute_now_query_bindings` TEXT,
                    `weight` INTEGER NOT NULL,
                    `transaction_group_id` INTEGER,
                    `uses_cursor` INTEGER NOT NULL,
                    PRIMARY KEY (query_id))"""
                )
            )
        )
    )

    /**
     * The version bound is exclusive: from version 5 only the version 6 entries are returned, and
     * from 6 or higher nothing is. Output is not sorted by version. For example, from version 1
     * with app_usage_events requested, the version 3 and version 5 named statements come before
     * the version 2 rebuild. A table listed twice gets its statements added twice.
     */
    fun migrationsAbove(tables: Collection<DatabaseTable>,
                        version: Int): List<String> {
        val result = arrayListOf<String>()

        migrationsByName.forEach { migrations ->
            migrations.value.forEach {
                if (it.version > version) {
                    result.addAll(it.statements)
                }
            }
        }

        tables.forEach { dbTable ->
            (migrationsByTable[dbTable] ?: return@forEach).forEach {
                if (it.version > version) {
                    result.addAll(it.statements)
                }
            }
        }
        return result
    }
}
