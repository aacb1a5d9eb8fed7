/*
 * Base for ActiveAndroid models that sync with a server. Each row carries a server id, a mobileId
 * that is unique within the process, and flags for pending inserts, updates and deletes. Finds go
 * through an LRU cache keyed by table and row id, so repeated finds return one shared object.
 * Incoming JSON is written through replaceFromJSON or replaceFromArray, which map @Column fields
 * by reflection and clear the pending flags. Outgoing values come from toMapRepresentation, and
 * markAsSynced then takes the server's id map and settles the flags.
 */
package com.velmeren.isskit.DB;

import android.util.LruCache;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.From;
import com.activeandroid.query.Select;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;

public class SyncableEntity extends Model {
    /**
     * SimpleDateFormat is not thread-safe, so toMapRepresentation formats under a lock on this
     * field; other users of the public field must lock it too.
     */
    public static final SimpleDateFormat sSendDateFormatter = createDateFormatter("yyyy-MM-dd'T'HH:mm:ss");

    /**
     * parse reads only a prefix of the text and ignores the rest, so the longer patterns with
     * offsets come first. Otherwise a shorter pattern would accept a zoned string and drop its
     * offset and milliseconds.
     */
    private static final String[] RECEIVED_DATE_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mm:ss.SSS",
            "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"
    };
    private static final String DATA_DID_CHANGE_EVENT_FORMAT = "%s_DATA_DID_CHANGE";
    private static final int CACHE_SIZE = 2000;

    /**
     * Holds the last id handed out, so ids rise strictly even within one millisecond.
     */
    private static final AtomicLong sLastMobileId = new AtomicLong();
    private static final LruCache<String, SyncableEntity> sCache = new LruCache<>(CACHE_SIZE);
    private static final Map<Class<?>, List<Field>> sColumnFields = new LinkedHashMap<>();

    @Column
    public Integer id;

    /**
     * Each new instance draws an id at construction, even when the value is later replaced.
     */
    @Column(index = true)
    public Long mobileId = nextMobileId();

    @Column
    public boolean isInserted;

    @Column
    public boolean isUpdated;

    @Column
    public boolean isDeleted;

    private static SimpleDateFormat createDateFormatter(String pattern) {
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.US);
        formatter.setTimeZone(TimeZone.getDefault());
        return formatter;
    }

    public static boolean isValidEntityId(Number entityId) {
        return entityId != null && entityId.longValue() > 0;
    }

    public static String getDataDidChangeEventName(Class<?> entityClass) {
        return String.format(DATA_DID_CHANGE_EVENT_FORMAT, entityClass.getSimpleName());
    }

    private static long nextMobileId() {
        // Multiplying the milliseconds by 1000 leaves room for 1000 ids per millisecond before the
        // ids run ahead of the clock.
        long candidate = System.currentTimeMillis() * 1000;
        while (true) {
            long last = sLastMobileId.get();
            long next = Math.max(candidate, last + 1);
            // The compare-and-set retries if another thread moved the counter in between, so no
            // two callers get the same id. For example, at 5 ms the candidate is 5000; with a last
            // id of 5001, the result is 5002.
            if (sLastMobileId.compareAndSet(last, next)) {
                return next;
            }
        }
    }

    // region Cache

    private static String cacheKey(Class<?> type, Long rowId) {
        // Uses the @Table name when there is one, otherwise the class name; for example,
        // "Items:7".
        Table table = type.getAnnotation(Table.class);
        return (table != null ? table.name() : type.getName()) + ":" + rowId;
    }

    @SuppressWarnings("unchecked")
    private static <T extends SyncableEntity> T cached(Class<T> type, T entity) {
        // An unsaved entity has no row id to key on and is returned without caching.
        if (entity == null || entity.getId() == null) {
            return entity;
        }
        String key = cacheKey(entity.getClass(), entity.getId());
        SyncableEntity cachedEntity = sCache.get(key);
        // An entry that is already cached wins, so every find of one row yields the same object.
        // isInstance fails on a miss, which is null, and on another class under the same table
        // name; in those cases the fresh entity replaces the entry.
        if (type.isInstance(cachedEntity)) {
            return (T) cachedEntity;
        }
        sCache.put(key, entity);
        return entity;
    }

    public void removeFromCache() {
        if (getId() != null) {
            sCache.remove(cacheKey(getClass(), getId()));
        }
    }

    public void removeFromCacheWithRelations() {
        removeFromCache();
    }

    // endregion

    // region Queries

    public static <T extends SyncableEntity> T findByField(Class<T> type, String fieldName, Object value) {
        // A null value returns null without a query.
        if (value == null) {
            return null;
        }
        // fieldName goes into the SQL text as it is, so it must be a column name from code; value
        // is bound as a parameter.
        T entity = new Select().from(type).where(fieldName + " = ?", value).executeSingle();
        return cached(type, entity);
    }

    public static <T extends SyncableEntity> T findById(Class<T> type, Integer id) {
        return findByField(type, "id", id);
    }

    public static <T extends SyncableEntity> T findByMobileId(Class<T> type, Long mobileId) {
        return findByField(type, "mobileId", mobileId);
    }

    public static <T extends SyncableEntity> T findByIdOrMobileId(Class<T> type, Integer id, Long mobileId) {
        // A null, zero or negative id skips the id lookup, and the entity is then found by
        // mobileId alone.
        T entity = isValidEntityId(id) ? findById(type, id) : null;
        return entity != null ? entity : findByMobileId(type, mobileId);
    }

    public static <T extends SyncableEntity> From queryForAllWithFieldIn(Class<T> type, String fieldName, Object[] values) {
        if (values == null || values.length == 0) {
            // Empty input gives a query that matches no rows.
            return new Select().from(type).where("1 = 0");
        }
        StringBuilder placeholders = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            // For example, three values give "IN (?, ?, ?)", bound in order.
            placeholders.append(i == 0 ? "?" : ", ?");
        }
        return new Select().from(type).where(fieldName + " IN (" + placeholders + ")", values);
    }

    // endregion

    // region JSON

    public static <T extends SyncableEntity> T replaceFromJSON(Class<T> type, JSONObject json)
            throws InstantiationException, IllegalAccessException, ParseException {
        return replaceFromJSON(type, json, false);
    }

    public static <T extends SyncableEntity> T replaceFromJSON(Class<T> type, JSONObject json, boolean skipIfExists)
            throws InstantiationException, IllegalAccessException, ParseException {
        return replaceFromJSON(type, json, skipIfExists, false);
    }

    protected static <T extends SyncableEntity> T replaceFromJSON(Class<T> type, JSONObject json, boolean skipIfExists,
                                                                  boolean keepLocalChanges)
            throws InstantiationException, IllegalAccessException, ParseException {
        T entity = null;
        // isNull is true both for a missing key and for JSON null, so the id is tried only when
        // mobileId finds nothing.
        if (!json.isNull("mobileId")) {
            entity = findByMobileId(type, json.optLong("mobileId"));
        }
        if (entity == null && !json.isNull("id")) {
            entity = findById(type, json.optInt("id"));
        }
        // && binds tighter than ||, so skipIfExists returns any entity found. keepLocalChanges
        // returns only one that has a pending insert or update, so unsent local edits are not
        // overwritten.
        if (entity != null && (skipIfExists || keepLocalChanges && (entity.isInserted || entity.isUpdated))) {
            return entity;
        }
        if (entity == null) {
            // newInstance needs an accessible no-argument constructor, or it throws the reflection
            // exceptions declared above.
            entity = type.newInstance();
        }

        // Only keys present in the JSON change, so fields the JSON leaves out keep their stored
        // values.
        entity.mapPropertyValuesFromJSON(json);
        // The row now matches the server's copy, so both pending flags are cleared; isDeleted
        // stays as the JSON set it.
        entity.isInserted = false;
        entity.isUpdated = false;
        entity.saveWithoutRelations();
        return entity;
    }

    /** The entities a download brings; one changed here and not yet put to the server keeps its change. */
    public static <T extends SyncableEntity> List<T> replaceFromArray(Class<T> type, JSONArray array)
            throws JSONException, IllegalAccessException, ParseException, InstantiationException {
        List<T> entities = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject json = array.getJSONObject(i);
            // Empty objects are skipped, so the result can be shorter than the array.
            if (json.length() != 0) {
                entities.add(replaceFromJSON(type, json, false, true));
            }
        }
        return entities;
    }

    private static List<Field> getColumnFields(Class<?> type) {
        synchronized (sColumnFields) {
            List<Field> fields = sColumnFields.get(type);
            if (fields == null) {
                fields = new ArrayList<>();
                for (Class<?> current = type; current != null && current != Model.class; current = current.getSuperclass()) {
                    for (Field field : current.getDeclaredFields()) {
                        if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                            field.setAccessible(true);
                            fields.add(field);
                        }
                    }
                }
                sColumnFields.put(type, fields);
            }
            return fields;
        }
    }

    private static Date parseDate(Object value) throws ParseException {
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString();
        for (String pattern : RECEIVED_DATE_PATTERNS) {
            try {
                // Each attempt uses a new formatter, so parsing shares no state between threads.
                return createDateFormatter(pattern).parse(text);
            } catch (ParseException e) {
                // Try the next known format
            }
        }
        throw new ParseException("Unparseable date: " + text, 0);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convertJsonValue(Object value, Class<?> type) throws ParseException {
        // The field's declared type chooses the conversion. Numbers come from JSON numbers or from
        // numeric strings, and a bad string throws NumberFormatException, which
        // mapPropertyValuesFromJSON turns into a ParseException.
        if (type == String.class) {
            return value.toString();
        }
        if (type == Integer.class || type == int.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(value.toString());
        }
        if (type == Long.class || type == long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
        }
        if (type == Double.class || type == double.class) {
            return value instanceof Number ? ((Number) value).doubleValue() : Double.valueOf(value.toString());
        }
        if (type == Float.class || type == float.class) {
            return value instanceof Number ? ((Number) value).floatValue() : Float.valueOf(value.toString());
        }
        if (type == Boolean.class || type == boolean.class) {
            // A number is true when it is non-zero after truncation, so 0.5 reads as false. A
            // string is true only for "true", in any case.
            if (value instanceof Number) {
                return ((Number) value).intValue() != 0;
            }
            return Boolean.valueOf(value.toString());
        }
        // The java.sql types are tested before the general Date check, because they extend Date
        // and would otherwise receive a plain Date that their fields cannot hold.
        if (type == java.sql.Date.class) {
            return new java.sql.Date(parseDate(value).getTime());
        }
        if (type == java.sql.Timestamp.class) {
            return new java.sql.Timestamp(parseDate(value).getTime());
        }
        if (Date.class.isAssignableFrom(type)) {
            return parseDate(value);
        }
        if (type.isEnum()) {
            Object[] constants = type.getEnumConstants();
            if (value instanceof Number) {
                int ordinal = ((Number) value).intValue();
                // An ordinal out of range becomes null. A string must match a constant's name
                // exactly, or valueOf throws IllegalArgumentException.
                return ordinal >= 0 && ordinal < constants.length ? constants[ordinal] : null;
            }
            return Enum.valueOf((Class<? extends Enum>) type, value.toString());
        }
        return value;
    }

    public void mapPropertyValuesFromJSON(JSONObject json) throws ParseException, IllegalAccessException {
        for (Field field : getColumnFields(getClass())) {
            String key = field.getName();
            if (!json.has(key)) {
                continue;
            }
            Object value = json.opt(key);
            Class<?> fieldType = field.getType();
            if (value == null || value == JSONObject.NULL) {
                // A primitive field cannot hold null, so on JSON null it keeps its current value.
                if (!fieldType.isPrimitive()) {
                    field.set(this, null);
                }
                continue;
            }
            try {
                field.set(this, convertJsonValue(value, fieldType));
            } catch (NumberFormatException e) {
                throw new ParseException(String.format("Bad value for %s.%s: %s", getClass().getSimpleName(), key, value), 0);
            }
        }
    }

    /**
     * Keys are field names in the getColumnFields order. Dates become text in local time with no
     * zone, and enums become their names.
     */
    public Map<String, Object> toMapRepresentation() {
        Map<String, Object> map = new LinkedHashMap<>();
        for (Field field : getColumnFields(getClass())) {
            try {
                Object value = field.get(this);
                if (value instanceof Date) {
                    synchronized (sSendDateFormatter) {
                        value = sSendDateFormatter.format((Date) value);
                    }
                } else if (value instanceof Enum) {
                    value = ((Enum<?>) value).name();
                }
                map.put(field.getName(), value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return map;
    }

    // endregion

    // region State

    public boolean isSaved() {
        // getId is the local row id, which ActiveAndroid sets on save; the id field is the
        // server's id.
        return getId() != null;
    }

    public boolean isSynced() {
        return isValidEntityId(id);
    }

    public void markAsInserted() {
        if (mobileId == null) {
            mobileId = nextMobileId();
        }
        isInserted = true;
        isUpdated = false;
    }

    public void markAsUpdated() {
        // An entity with a pending insert stays an insert, since the insert carries its full
        // values.
        if (!isInserted) {
            isUpdated = true;
        }
    }

    public void markAsDeleted() {
        // The row is kept; the deletion is recorded as a pending change with isDeleted set.
        isDeleted = true;
        markAsUpdated();
    }

    protected void onPermanentIdAssigned(Integer permanentId) {
        id = permanentId;
    }

    public static void markAsSynced(Class<? extends SyncableEntity> type, List<? extends SyncableEntity> sentEntities,
                                    JSONArray permanentIdsMap) throws JSONException {
        // Each pair maps a mobileId under "key" to a server id under "value"; pairs whose row is
        // not found are skipped.
        if (permanentIdsMap != null) {
            for (int i = 0; i < permanentIdsMap.length(); i++) {
                JSONObject pair = permanentIdsMap.getJSONObject(i);
                SyncableEntity entity = findByMobileId(type, pair.getLong("key"));
                if (entity != null) {
                    entity.onPermanentIdAssigned(pair.getInt("value"));
                    entity.saveWithoutRelations();
                }
            }
        }
        for (SyncableEntity sentEntity : sentEntities) {
            SyncableEntity entity = findByMobileId(type, sentEntity.mobileId);
            if (entity != null) {
                // The server has the sent record now; an edit made meanwhile goes up as an update
                entity.isUpdated = !hasSameValues(entity, sentEntity);
                entity.isInserted = false;
                entity.saveWithoutRelations();
            }
        }
    }

    /**
     * Compares every column value except id, which the id map may have just changed. Dates compare
     * as formatted text, so changes below one second go unseen.
     */
    private static boolean hasSameValues(SyncableEntity current, SyncableEntity sent) {
        Map<String, Object> currentValues = current.toMapRepresentation();
        Map<String, Object> sentValues = sent.toMapRepresentation();
        currentValues.remove("id");
        sentValues.remove("id");
        return currentValues.equals(sentValues);
    }

    public boolean saveWithoutRelations() {
        // A row that was loaded with a null mobileId gets one before it is saved.
        if (mobileId == null) {
            mobileId = nextMobileId();
        }
        save();
        // The cache put comes after save because getId is null until the first save; it replaces
        // any cached object for this row.
        sCache.put(cacheKey(getClass(), getId()), this);
        return true;
    }

    public boolean saveWithRelations() {
        return saveWithoutRelations();
    }

    public boolean deleteWithRelations() {
        // The entity leaves the cache first, so later finds do not return this deleted object.
        removeFromCache();
        delete();
        return true;
    }

    // endregion
}
