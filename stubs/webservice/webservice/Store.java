// Stands in for the app's web service: its database, kept in memory and seeded from seed.json.
package webservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Collections of entities (JSON objects) named by the resource path that gets them. Every change
 * takes the next store version, kept with the entity under "_v" and never sent.
 */
class Store {
    static final String VERSION = "_v";

    private final Map<String, List<JsonObject>> mCollections = new HashMap<>();
    private final Map<String, Integer> mLastIds = new HashMap<>();
    private long mVersion;
    final JsonObject settings;

    Store(Path seedFile) throws IOException {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject settingsSeed = seed.has("settings") ? seed.remove("settings").getAsJsonObject() : new JsonObject();
        settings = settingsSeed;
        for (Map.Entry<String, JsonElement> entry : seed.entrySet()) {
            for (JsonElement element : entry.getValue().getAsJsonArray()) {
                insert(entry.getKey(), element.getAsJsonObject());
            }
        }
    }

    synchronized long version() {
        return mVersion;
    }

    synchronized List<JsonObject> all(String collection) {
        List<JsonObject> list = mCollections.get(collection);
        return list == null ? new ArrayList<JsonObject>() : new ArrayList<>(list);
    }

    synchronized JsonObject find(String collection, String field, JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return null;
        }
        for (JsonObject entity : all(collection)) {
            if (value.equals(entity.get(field))) {
                return entity;
            }
        }
        return null;
    }

    synchronized JsonObject findById(String collection, int id) {
        for (JsonObject entity : all(collection)) {
            if (entity.has("id") && !entity.get("id").isJsonNull() && entity.get("id").getAsInt() == id) {
                return entity;
            }
        }
        return null;
    }

    /** Adds an entity, giving it the collection's next server id when it has none. */
    synchronized JsonObject insert(String collection, JsonObject entity) {
        int lastId = mLastIds.containsKey(collection) ? mLastIds.get(collection) : 0;
        if (!entity.has("id") || entity.get("id").isJsonNull() || entity.get("id").getAsInt() <= 0) {
            entity.addProperty("id", ++lastId);
        }
        mLastIds.put(collection, Math.max(lastId, entity.get("id").getAsInt()));
        entity.addProperty(VERSION, ++mVersion);
        List<JsonObject> list = mCollections.get(collection);
        if (list == null) {
            list = new ArrayList<>();
            mCollections.put(collection, list);
        }
        list.add(entity);
        return entity;
    }

    /** Stores what a device sent: updates the entity with its id (or mobile id), else adds it. */
    synchronized JsonObject upsert(String collection, JsonObject sent) {
        JsonObject entity = null;
        JsonElement id = sent.get("id");
        if (id != null && !id.isJsonNull() && id.getAsInt() > 0) {
            entity = findById(collection, id.getAsInt());
        }
        if (entity == null) {
            entity = find(collection, "mobileId", sent.get("mobileId"));
        }
        sent.remove("isInserted");
        sent.remove("isUpdated");
        if (entity == null) {
            sent.remove("id");
            return insert(collection, sent);
        }
        for (Map.Entry<String, JsonElement> field : sent.entrySet()) {
            if (!field.getKey().equals("id")) {
                entity.add(field.getKey(), field.getValue());
            }
        }
        touch(entity);
        return entity;
    }

    synchronized void touch(JsonObject entity) {
        entity.addProperty(VERSION, ++mVersion);
    }

    synchronized void remove(String collection, JsonObject entity) {
        List<JsonObject> list = mCollections.get(collection);
        if (list != null) {
            list.remove(entity);
        }
    }

    /** A copy of the entity as it is sent: without the store's own fields. */
    static JsonObject visible(JsonObject entity) {
        JsonObject copy = entity.deepCopy();
        copy.remove(VERSION);
        copy.remove("password");
        return copy;
    }

    static JsonArray visible(List<JsonObject> entities) {
        JsonArray array = new JsonArray();
        for (JsonObject entity : entities) {
            array.add(visible(entity));
        }
        return array;
    }
}
