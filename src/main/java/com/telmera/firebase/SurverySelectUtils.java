/*
 * Keeps checkbox state for each question in a process-wide singleton. Each integer id maps to a
 * SparseBooleanArray from item position to a selected flag, and the init and add methods create
 * that array when it is first needed.
 */
package com.telmera.firebase;

import android.util.ArrayMap;
import android.util.SparseBooleanArray;

public class SurverySelectUtils {
    private static SurverySelectUtils surverySelectUtils;

    private ArrayMap<Integer, SparseBooleanArray> sparseBooleanArrays;

    private SurverySelectUtils() {
        sparseBooleanArrays = new ArrayMap<>();
    }

    public static synchronized SurverySelectUtils getInstance() {
        if (surverySelectUtils == null) {
            surverySelectUtils = new SurverySelectUtils();
        }
        return surverySelectUtils;
    }

    /**
     * Sets positions 0 to arraySize-1 to false and reuses any existing array, so keys at or above
     * arraySize keep their old values.
     */
    public final void initSeletedItem(int id, int arraySize) {
        SparseBooleanArray array = sparseBooleanArrays.get(id);
        if (array == null) {
            array = new SparseBooleanArray();
            sparseBooleanArrays.put(id, array);
        }
        for (int i = 0; i < arraySize; i++) {
            array.put(i, false);
        }
    }

    public final void addSelectedItem(int id, int item, boolean seleted) {
        SparseBooleanArray array = sparseBooleanArrays.get(id);
        if (array == null) {
            array = new SparseBooleanArray();
            sparseBooleanArrays.put(id, array);
        }
        array.put(item, seleted);
    }

    /**
     * Returns the live stored array, not a copy, or null when the id was never initialised or
     * added.
     */
    public final SparseBooleanArray getSelectedItem(int id) {
        return sparseBooleanArrays.get(id);
    }

    /**
     * Does nothing for an id that has no array.
     */
    public final void resetAllSelectedItem(int id) {
        SparseBooleanArray array = sparseBooleanArrays.get(id);
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                array.put(i, false);
            }
        }
    }
}
