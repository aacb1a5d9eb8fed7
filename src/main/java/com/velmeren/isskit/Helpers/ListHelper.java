/*
 * Gives collection helpers for filtering, projecting, grouping, ordering, summing and joining,
 * each driven by a small delegate interface. Most methods treat a null collection as empty and
 * build a new list, leaving the input untouched. orderBy instead sorts the given list in place.
 * processCursor maps every remaining row of a cursor into a new instance and closes the cursor.
 */
package com.velmeren.isskit.Helpers;

import android.database.Cursor;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class ListHelper {
    private static final String DEFAULT_SEPARATOR = ", ";

    /**
     * Serves as predicate when R is Boolean, and as projection or key selector otherwise.
     */
    public interface ItemDelegate<T, R> {
        R getItem(T item);
    }

    public interface ItemCompareDelegate<T> {
        /**
         * A null result is treated by orderBy like 0, passing the decision to the next comparator.
         */
        Integer compare(T item1, T item2);
    }

    public interface ICursorMapper<T> {
        void mapEntity(T entity, Cursor cursor);
    }

    private ListHelper() { }

    public static <T> List<T> filter(Collection<T> items, ItemDelegate<T, Boolean> predicate) {
        List<T> result = new ArrayList<>();
        if (items == null) {
            return result;
        }
        for (T item : items) {
            // A null from the predicate counts as false rather than failing on unboxing.
            if (Boolean.TRUE.equals(predicate.getItem(item))) {
                result.add(item);
            }
        }
        return result;
    }

    public static <T> T firstOrDefault(Collection<T> items, ItemDelegate<T, Boolean> predicate) {
        if (items == null) {
            return null;
        }
        for (T item : items) {
            if (Boolean.TRUE.equals(predicate.getItem(item))) {
                return item;
            }
        }
        return null;
    }

    public static <T> boolean contains(Collection<T> items, ItemDelegate<T, Boolean> predicate) {
        // A match that is itself a null item looks absent, so a collection whose only match is
        // null gives false.
        return firstOrDefault(items, predicate) != null;
    }

    public static <T> boolean containsInt(Integer value, Collection<T> items, ItemDelegate<T, Integer> selector) {
        // Compares boxed values with equals, so a null value finds items whose selector returns
        // null.
        return select(items, selector).contains(value);
    }

    public static <T> boolean containsLong(Long value, Collection<T> items, ItemDelegate<T, Long> selector) {
        return select(items, selector).contains(value);
    }

    public static boolean containsKeywordFromList(String text, List<String> keywords) {
        if (text == null || keywords == null) {
            return false;
        }
        String lowerText = text.toLowerCase();
        for (String keyword : keywords) {
            // Case-insensitive substring match in the default locale; null and empty keywords are
            // skipped, since an empty one would match any text.
            if (keyword != null && !keyword.isEmpty() && lowerText.contains(keyword.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    public static <T, R> List<R> select(Collection<T> items, ItemDelegate<T, R> selector) {
        List<R> result = new ArrayList<>();
        if (items == null) {
            return result;
        }
        for (T item : items) {
            result.add(selector.getItem(item));
        }
        return result;
    }

    public static <R> List<R> select(JSONArray array, ItemDelegate<JSONObject, R> selector) {
        List<R> result = new ArrayList<>();
        if (array == null) {
            return result;
        }
        for (int i = 0; i < array.length(); i++) {
            // Elements that are not JSON objects are skipped, so the result can be shorter than
            // the array.
            JSONObject item = array.optJSONObject(i);
            if (item != null) {
                result.add(selector.getItem(item));
            }
        }
        return result;
    }

    public static <T, K> Map<K, List<T>> groupBy(Collection<T> items, ItemDelegate<T, K> keySelector) {
        // LinkedHashMap keeps groups in order of each key's first appearance, items keep input
        // order within a group, and null is allowed as a key.
        Map<K, List<T>> result = new LinkedHashMap<>();
        if (items == null) {
            return result;
        }
        for (T item : items) {
            K key = keySelector.getItem(item);
            List<T> group = result.get(key);
            if (group == null) {
                group = new ArrayList<>();
                result.put(key, group);
            }
            group.add(item);
        }
        return result;
    }

    public static <T> List<T> distinct(Collection<T> items) {
        if (items == null) {
            return new ArrayList<>();
        }
        // Keeps the first occurrence of each element by equals, in input order.
        return new ArrayList<>(new LinkedHashSet<>(items));
    }

    @SafeVarargs
    public static <T> void orderBy(List<T> items, final ItemCompareDelegate<T>... comparators) {
        if (items == null) {
            return;
        }
        Collections.sort(items, new Comparator<T>() {
            @Override
            public int compare(T item1, T item2) {
                for (ItemCompareDelegate<T> comparator : comparators) {
                    Integer result = comparator.compare(item1, item2);
                    // The first comparator with a non-zero answer decides; when all report equal,
                    // the stable sort keeps the items' previous relative order.
                    if (result != null && result != 0) {
                        return result;
                    }
                }
                return 0;
            }
        });
    }

    public static <T> int maxInt(Collection<T> items, ItemDelegate<T, Integer> selector) {
        int max = 0;
        boolean found = false;
        for (Integer value : select(items, selector)) {
            // found lets negative values win: -3 and -5 give -3, while an empty, null or all-null
            // input gives 0.
            if (value != null && (!found || value > max)) {
                max = value;
                found = true;
            }
        }
        return max;
    }

    public static <T> double sumDouble(Collection<T> items, ItemDelegate<T, Double> selector) {
        double sum = 0;
        for (Double value : select(items, selector)) {
            if (value != null) {
                sum += value;
            }
        }
        return sum;
    }

    public static <T> int sumInt(Collection<T> items, ItemDelegate<T, Integer> selector) {
        int sum = 0;
        for (Integer value : select(items, selector)) {
            if (value != null) {
                // Null values are skipped, and the int total wraps on overflow.
                sum += value;
            }
        }
        return sum;
    }

    public static <T> long sumLong(Collection<T> items, ItemDelegate<T, Long> selector) {
        long sum = 0;
        for (Long value : select(items, selector)) {
            if (value != null) {
                sum += value;
            }
        }
        return sum;
    }

    public static <T> String join(Collection<T> items) {
        return join(items, DEFAULT_SEPARATOR);
    }

    public static <T> String join(Collection<T> items, String separator) {
        StringBuilder builder = new StringBuilder();
        // A null collection gives an empty string; null items print as "null" through
        // Objects.toString.
        if (items == null) {
            return "";
        }
        boolean first = true;
        for (T item : items) {
            if (!first) {
                builder.append(separator);
            }
            first = false;
            builder.append(Objects.toString(item));
        }
        return builder.toString();
    }

    public static <T> String join(Collection<T> items, ItemDelegate<T, Object> selector) {
        return join(items, DEFAULT_SEPARATOR, selector);
    }

    public static <T> String join(Collection<T> items, String separator, ItemDelegate<T, Object> selector) {
        // Projects first, so a null from the selector is joined as "null".
        return join(select(items, selector), separator);
    }

    public static <T> List<T> processCursor(Class<T> type, Cursor cursor, ICursorMapper<T> mapper) {
        List<T> result = new ArrayList<>();
        if (cursor == null) {
            return result;
        }
        try {
            while (cursor.moveToNext()) {
                // T needs an accessible no-argument constructor, or the failure is rethrown as
                // IllegalStateException; rows are read from the cursor's current position onward.
                T entity = type.newInstance();
                mapper.mapEntity(entity, cursor);
                result.add(entity);
            }
        } catch (InstantiationException | IllegalAccessException e) {
            throw new IllegalStateException("Cannot create " + type.getName(), e);
        } finally {
            // Closed whether mapping succeeds or throws, so callers cannot reuse the cursor
            // afterwards.
            cursor.close();
        }
        return result;
    }
}
