/*
 * Loader of seed data into the stand-in store (EntityStore), for the host example and tests.
 * The JSON file maps entity names to arrays of records: { "<entity>": [ {record}, ... ], ... }.
 * Record values: integer -> Long, decimal -> BigDecimal, string -> String, boolean -> Boolean,
 * {"@int": 3} -> Integer, {"@date": "2024-01-01"} or {"@date": "2024-01-01 08:00:00"} -> Date,
 * {"@ref": "<entity>", "id": 1001} -> reference to that stored record (an object with only the id
 * when no such record is loaded), {"@mul": "<entity>", "ids": [...]} -> multi-select rows with
 * "fbasedataid" (the reference) and "fbasedataid_id", an array of objects -> entry rows (which may
 * hold sub-entries), another object -> an inline object without type. Records and entry rows
 * without "id" get one. References are resolved after all records of the file are read.
 */
package kd.bos.orm.impl;

import java.io.IOException;
import java.io.Reader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;

public class DataLoader {

    /** A reference waiting for all records to be stored. */
    private static class PendingRef {
        final DynamicObject holder;
        final String property;
        final String entity;
        final Object id;

        PendingRef(DynamicObject holder, String property, String entity, Object id) {
            this.holder = holder;
            this.property = property;
            this.entity = entity;
            this.id = id;
        }
    }

    private final List<PendingRef> pending = new ArrayList<>();

    public static void load(String path) throws IOException {
        loadText(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    public static void load(Reader json) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        int n;
        while ((n = json.read(buf)) > 0) {
            sb.append(buf, 0, n);
        }
        loadText(sb.toString());
    }

    private static void loadText(String text) {
        DataLoader loader = new DataLoader();
        JSONObject root = JSON.parseObject(text, Feature.OrderedField);
        for (Map.Entry<String, Object> e : root.entrySet()) {
            MainEntityType type = MainEntityType.get(e.getKey());
            JSONArray records = (JSONArray) e.getValue();
            for (int i = 0; i < records.size(); i++) {
                EntityStore.put(loader.record(type, records.getJSONObject(i)));
            }
        }
        for (PendingRef ref : loader.pending) {
            DynamicObject target = EntityStore.live(ref.entity, ref.id);
            if (target != null) {
                ref.holder.set(ref.property, target);
            }
        }
    }

    private DynamicObject record(MainEntityType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        for (Map.Entry<String, Object> e : json.entrySet()) {
            obj.set(e.getKey(), value(obj, e.getKey(), e.getValue()));
        }
        if (obj.getPkValue() == null) {
            obj.set("id", ID.genLongId());
        }
        return obj;
    }

    private Object value(DynamicObject holder, String property, Object v) {
        if (v instanceof Integer || v instanceof Long || v instanceof BigInteger || v instanceof Short) {
            return ((Number) v).longValue();
        }
        if (v instanceof Float || v instanceof Double) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof JSONArray) {
            JSONArray list = (JSONArray) v;
            boolean rows = true;
            for (Object item : list) {
                rows = rows && item instanceof JSONObject;
            }
            if (!rows) {
                List<Object> values = new ArrayList<>();
                for (Object item : list) {
                    values.add(value(holder, property, item));
                }
                return values;
            }
            MainEntityType rowType = entryType(holder, property);
            DynamicObjectCollection entry = new DynamicObjectCollection(rowType, holder);
            for (int i = 0; i < list.size(); i++) {
                DynamicObject row = record(rowType, list.getJSONObject(i));
                row.setParent(holder);
                entry.add(row);
            }
            return entry;
        }
        if (!(v instanceof JSONObject)) {
            return v;
        }
        JSONObject json = (JSONObject) v;
        if (json.containsKey("@int")) {
            return json.getInteger("@int");
        }
        if (json.containsKey("@date")) {
            String s = json.getString("@date").trim();
            try {
                return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            } catch (ParseException e) {
                throw new IllegalArgumentException("Not a date: " + s, e);
            }
        }
        if (json.containsKey("@ref")) {
            return reference(holder, property, json.getString("@ref"), json.get("id"));
        }
        if (json.containsKey("@mul")) {
            MainEntityType rowType = entryType(holder, property);
            DynamicObjectCollection rows = new MulBasedataDynamicObjectCollection(rowType, holder);
            for (Object id : json.getJSONArray("ids")) {
                DynamicObject row = new DynamicObject(rowType);
                row.set("id", ID.genLongId());
                row.set("fbasedataid", reference(row, "fbasedataid", json.getString("@mul"), id));
                row.set("fbasedataid_id", EntityStore.key(id));
                row.setParent(holder);
                rows.add(row);
            }
            return rows;
        }
        DynamicObject inline = new DynamicObject();
        for (Map.Entry<String, Object> e : json.entrySet()) {
            inline.set(e.getKey(), value(inline, e.getKey(), e.getValue()));
        }
        return inline;
    }

    private static MainEntityType entryType(DynamicObject holder, String property) {
        MainEntityType type = (MainEntityType) holder.getDataEntityType();
        return type == null ? null : type.getEntryType(property);
    }

    /** An object of the entity with only the id, replaced by the stored record once all are read. */
    private DynamicObject reference(DynamicObject holder, String property, String entity, Object id) {
        Object pk = EntityStore.key(id);
        pending.add(new PendingRef(holder, property, entity, pk));
        DynamicObject ref = new DynamicObject(MainEntityType.get(entity));
        ref.set("id", pk);
        return ref;
    }
}
