package io.branch.search

/**
 * A query with its bound arguments.
 */
class SqlStatement(val query: String, val params: Array<String>? = null)
