/*
 * Maps rows of setup and teardown query templates. After all rows are read, it splits them by
 * phase, orders each group by position and binds each template through the BindingResolver,
 * returning the setup list first and the teardown list second.
 */
package io.branch.search

import android.database.Cursor

internal class PhaseStatementMapper(
    private val binder: BindingResolver
) : ResultMapper<QueryTemplate, Pair<List<SetupTeardownStatement>, List<SetupTeardownStatement>>> {

    override fun mapCursor(cur: Cursor): QueryTemplate {
        val phase = CursorReader.readString(cur, "phase")
        val index = CursorReader.readInt(cur, "position")
        val query = CursorReader.readString(cur, "query")
        val binds = CursorReader.readString(cur, "binds")
        val repeat = CursorReader.readInt(cur, "repeat_binds")

        return QueryTemplate(
            phase = QueryPhase.parse(phase),
            index = index,
            query = query,
            binds = binds,
            multiBind = if (repeat == 1) true else false
        )
    }

    override fun postProcess(results: List<QueryTemplate>): Pair<List<SetupTeardownStatement>, List<SetupTeardownStatement>> {
        // Templates of any other phase are left out of both lists.
        val setup = results.filter { it.phase == QueryPhase.SETUP }
            .sortedBy { it.index }
        val teardown = results.filter { it.phase == QueryPhase.TEARDOWN }
            .sortedBy { it.index }
        val finalSetup = setup.map { it.bind(binder) }
        val finalTeardown = teardown.map { it.bind(binder) }

        return Pair(finalSetup, finalTeardown)
    }
}
