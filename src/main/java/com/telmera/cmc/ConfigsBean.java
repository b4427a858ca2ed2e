/*
 * Holds the launcher's remote settings, one field per entry, named after the entry's JSON key.
 * Each entry is a wrapper object, so a missing entry is a null wrapper and a present one carries
 * its value.
 */
package com.telmera.cmc;

/**
 * The launcher's remote configuration. Each entry is an object holding its value, e.g.
 * {"web_search_engine": {"value": "google"}}; an entry the server leaves out is null.
 */
public class ConfigsBean {
    /**
     * Null when the server leaves the entry out; callers test the wrapper before reading its
     * value.
     */
    private StringValue web_search_engine;
    private BooleanValue search_branch_sdk;
    private BooleanValue allapp_show_keyboard;
    private IntValue report_probability;

    public StringValue getWeb_search_engine() {
        return web_search_engine;
    }

    public void setWeb_search_engine(StringValue value) {
        this.web_search_engine = value;
    }

    public BooleanValue getSearch_branch_sdk() {
        return search_branch_sdk;
    }

    public void setSearch_branch_sdk(BooleanValue value) {
        this.search_branch_sdk = value;
    }

    public BooleanValue getAllapp_show_keyboard() {
        return allapp_show_keyboard;
    }

    public void setAllapp_show_keyboard(BooleanValue value) {
        this.allapp_show_keyboard = value;
    }

    public IntValue getReport_probability() {
        return report_probability;
    }

    public void setReport_probability(IntValue value) {
        this.report_probability = value;
    }

    /**
     * {"value": "google"} gives getValue() "google"; an entry with no value gives null.
     */
    public static class StringValue {
        private String value;

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }
    }

    public static class BooleanValue {
        /**
         * A present entry without a value reads false, which differs from a missing entry, whose
         * wrapper is null.
         */
        private boolean value;

        public boolean getValue() {
            return value;
        }

        public void setValue(boolean value) {
            this.value = value;
        }
    }

    public static class IntValue {
        /**
         * A present entry without a value reads 0.
         */
        private int value;

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = value;
        }
    }
}
