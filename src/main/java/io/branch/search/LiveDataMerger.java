package io.branch.search;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;

import java.util.ArrayList;
import java.util.List;

/**
 * Combine two {@link LiveData} of lists into one.
 */
public class LiveDataMerger {

    /**
     * Merge two {@link LiveData} and return a new {@link LiveData}. The first one only delivers
     * its first value; the second one then delivers the items that were not in its previous value.
     *
     * @param first The first {@link LiveData}
     * @param second The second{@link LiveData}
     * @param <T> The common type between these two live datas.
     * @return The merged live datas.
     */
    public static <T> LiveData<List<T>> merge(final LiveData<List<T>> first, final LiveData<List<T>> second) {
        // Not thread safe.
        final MediatorLiveData<List<T>> result = new MediatorLiveData<>();
        // Only the first value of this source is posted. Its next change removes the source, so
        // later changes never re-post the full list.
        result.addSource(first, new Observer<List<T>>() {

            boolean firstEmission = true;

            @Override
            public void onChanged(List<T> out) {
                if (firstEmission) {
                    result.postValue(out);
                    firstEmission = false;
                } else {
                    result.removeSource(first);
                }
            }
        });

        // The first value is dropped and not stored as previous, so the next value is posted
        // whole. After that, only items missing from the prior value are posted.
        result.addSource(second, new Observer<List<T>>() {
            boolean firstEmission = true;
            List<T> previous;

            @Override
            public void onChanged(List<T> objs) {
                if (!firstEmission) {
                    // The copy is taken before removeAll so previous keeps the full list. For
                    // example, previous [a,b] and new [b,c] posts [c] and stores [b,c].
                    List<T> next = objs == null ? null : new ArrayList<>(objs);
                    List<T> posted = next == null ? null : new ArrayList<>(next);
                    if (posted != null && previous != null) {
                        posted.removeAll(previous);
                    }

                    // postValue hands the value to the main thread. When several posts land before
                    // it runs, only the last one is delivered.
                    result.postValue(posted);
                    previous = next;
                } else {
                    firstEmission = false;
                }
            }
        });

        return result;
    }
}
