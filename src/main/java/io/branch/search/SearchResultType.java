/*
 * Result categories, each with a lowercase wire name.
 */
package io.branch.search;

public enum SearchResultType {
    QUERY_HINT_RESULTS("query_hint"),
    AUTOSUGGEST_RESULTS("autosuggest"),
    UNSPECIFIED("unspecified");

    public final String value;

    SearchResultType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        // Returns the wire name, so AUTOSUGGEST_RESULTS prints as "autosuggest".
        return this.value;
    }
}
