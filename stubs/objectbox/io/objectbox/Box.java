// Small replacement of the ObjectBox 2.9.1 API used on aarch64, where no native library is served: only the members this app calls.
package io.objectbox;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.objectbox.annotation.apihint.Internal;
import io.objectbox.converter.PropertyConverter;
import io.objectbox.query.QueryBuilder;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The objects of one entity class. They are kept as records of database values (converted properties in their
 * database form) by property db name, in "<entity name>.json" of the store's directory: read on first use and
 * rewritten on each change. Ids are assigned from 1 upward and never reused.
 */
public class Box<T> {

    private static final Gson GSON = new Gson();
    private static final AtomicLong HANDLES = new AtomicLong();
    // Boxes by the cursor handle the generated cursors pass to collect400000.
    private static final Map<Long, Box<?>> BY_HANDLE = new ConcurrentHashMap<>();

    private final BoxStore store;
    private final EntityInfo<T> info;
    private final File file;
    private final long handle = HANDLES.incrementAndGet();
    private final Map<Integer, PropertyConverter<Object, Object>> converters = new HashMap<>();
    private TreeMap<Long, JsonObject> records;
    private long lastId;
    private JsonObject pending;

    Box(BoxStore store, EntityInfo<T> info) {
        this.store = store;
        this.info = info;
        this.file = new File(store.directory, info.getEntityName() + ".json");
        BY_HANDLE.put(handle, this);
    }

    /** Stores the entity through its generated cursor; a new entity (id 0) gets the next id in its id field. */
    public synchronized long put(T entity) {
        load();
        return info.getCursorFactory().createCursor(new Transaction(store), handle, store).put(entity);
    }

    /** The stored entity with this id, or null. */
    public synchronized T get(long id) {
        load();
        JsonObject record = records.get(id);
        return record == null ? null : read(record);
    }

    /** Removes the entity with this id; false if there was none. */
    public synchronized boolean remove(long id) {
        load();
        if (records.remove(id) == null) {
            return false;
        }
        save();
        return true;
    }

    public QueryBuilder<T> query() {
        return new QueryBuilder<>(this);
    }

    /**
     * Ids of the records whose properties equal the values, in id order. Like ObjectBox 2.9.1's
     * equal(Property, String), strings are compared ignoring case; a null value matches nothing.
     */
    @Internal
    public synchronized List<Long> findIds(List<Property<T>> properties, List<String> values) {
        load();
        List<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, JsonObject> entry : records.entrySet()) {
            boolean matches = true;
            for (int i = 0; i < properties.size() && matches; i++) {
                JsonElement stored = entry.getValue().get(properties.get(i).dbName);
                matches = values.get(i) != null && stored != null && !stored.isJsonNull()
                        && values.get(i).equalsIgnoreCase(stored.getAsString());
            }
            if (matches) {
                ids.add(entry.getKey());
            }
        }
        return ids;
    }

    /** Receives the (property id, value) pairs of collect400000 for the box of this cursor handle. */
    static long collect(long handle, long keyIfComplete, int flags, Object... idsAndValues) {
        return BY_HANDLE.get(handle).collect(keyIfComplete, flags, idsAndValues);
    }

    private synchronized long collect(long keyIfComplete, int flags, Object[] idsAndValues) {
        load();
        if ((flags & Cursor.PUT_FLAG_FIRST) != 0 || pending == null) {
            pending = new JsonObject();
        }
        for (int i = 0; i < idsAndValues.length; i += 2) {
            int propertyId = (Integer) idsAndValues[i];
            if (propertyId != 0) {
                pending.add(property(propertyId).dbName, GSON.toJsonTree(idsAndValues[i + 1]));
            }
        }
        if ((flags & Cursor.PUT_FLAG_COMPLETE) == 0) {
            return 0;
        }
        // A put replaces the whole record of an existing id.
        long id = keyIfComplete != 0 ? keyIfComplete : lastId + 1;
        lastId = Math.max(lastId, id);
        pending.addProperty(info.getIdProperty().dbName, id);
        records.put(id, pending);
        pending = null;
        save();
        return id;
    }

    private Property<T> property(int propertyId) {
        for (Property<T> property : info.getAllProperties()) {
            if (property.id == propertyId) {
                return property;
            }
        }
        throw new IllegalArgumentException("No property with id " + propertyId + " in " + info.getEntityName());
    }

    /** Makes an entity from a record: each field set by reflection, converted properties through their converter. */
    private T read(JsonObject record) {
        try {
            Constructor<T> constructor = info.getEntityClass().getDeclaredConstructor();
            constructor.setAccessible(true);
            T entity = constructor.newInstance();
            for (Property<T> property : info.getAllProperties()) {
                JsonElement stored = record.get(property.dbName);
                Object value = stored == null || stored.isJsonNull() ? null : GSON.fromJson(stored, property.type);
                if (property.converterClass != null) {
                    value = converter(property).convertToEntityProperty(value);
                }
                Field field = info.getEntityClass().getDeclaredField(property.name);
                field.setAccessible(true);
                if (value != null || !field.getType().isPrimitive()) {
                    field.set(entity, value);
                }
            }
            return entity;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot read " + info.getEntityName(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private PropertyConverter<Object, Object> converter(Property<T> property) throws ReflectiveOperationException {
        PropertyConverter<Object, Object> converter = converters.get(property.id);
        if (converter == null) {
            Constructor<?> constructor = property.converterClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            converter = (PropertyConverter<Object, Object>) constructor.newInstance();
            converters.put(property.id, converter);
        }
        return converter;
    }

    private void load() {
        if (records != null) {
            return;
        }
        records = new TreeMap<>();
        if (!file.exists()) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
            lastId = root.get("lastId").getAsLong();
            for (JsonElement element : root.getAsJsonArray("objects")) {
                JsonObject record = element.getAsJsonObject();
                records.put(record.get(info.getIdProperty().dbName).getAsLong(), record);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    private void save() {
        JsonObject root = new JsonObject();
        root.addProperty("lastId", lastId);
        JsonArray objects = new JsonArray();
        records.values().forEach(objects::add);
        root.add("objects", objects);
        file.getParentFile().mkdirs();
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            GSON.toJson(root, writer);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file, e);
        }
    }
}
