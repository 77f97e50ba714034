/*
 * Stands in for the app's backend server: the in-memory store behind BackendServer, seeded from
 * seed.json. Tests in the same JVM read and change it directly (lock on the store while doing so).
 * Keys starting with "_" are server-only (tokens, owners, timestamps, tombstones) and are never sent.
 */
package com.cynovia.commercial.sales.cvp.backend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Store {
    /** The whole state: users, sync rows, data, mysurvey, myOpt, versions, media (AppConfig.mediaUrl files) (see seed.json). */
    public final JSONObject db;
    /** Tokens "mailed" by requestToken/renewToken: {email, token, date}. */
    public final List<JSONObject> outbox = Collections.synchronizedList(new ArrayList<>());
    /** Every request seen, as "METHOD path[?query]"; tests read it while the server adds to it. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** The requests seen from the from-th on, as a copy that later requests do not change. */
    public List<String> requestsSince(int from) {
        List<String> all = new ArrayList<>(requests);
        return all.subList(from, all.size());
    }
    /** Uploaded file bytes and types by path under files/ (files generated for the store's "{files}" URLs are not stored). */
    public final Map<String, byte[]> files = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, String> fileTypes = Collections.synchronizedMap(new HashMap<>());
    private Long clock;

    public Store(JSONObject seed) {
        try {
            db = new JSONObject(seed.toString());
            for (String k : new String[] {"users", "sync", "data", "versions"}) if (!db.has(k)) db.put(k, new JSONObject());
            for (String k : new String[] {"mysurvey", "myOpt"}) if (!db.has(k)) db.put(k, new JSONArray());
            if (!db.has("nextId")) db.put("nextId", 5000);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Server time in epoch seconds; fixed when a clock is set. */
    public synchronized long now() {
        return clock != null ? clock : System.currentTimeMillis() / 1000;
    }

    /** Fixes the server clock (epoch seconds), or back to real time with null. */
    public synchronized void setClock(Long epochSeconds) {
        clock = epochSeconds;
    }

    public synchronized int nextId() throws JSONException {
        int id = db.getInt("nextId");
        db.put("nextId", id + 1);
        return id;
    }

    /** The raw user record (with _token) for an e-mail, or null. */
    public synchronized JSONObject user(String email) {
        return email == null ? null : db.optJSONObject("users").optJSONObject(email);
    }

    /** Sync rows of one resource (category, challenge, document, material, clientfolder, tag, block), tombstones included. */
    public synchronized JSONArray rows(String resource) throws JSONException {
        JSONObject sync = db.getJSONObject("sync");
        if (!sync.has(resource)) sync.put(resource, new JSONArray());
        return sync.getJSONArray(resource);
    }

    /** mysurvey or myOpt rows. */
    public synchronized JSONArray list(String name) throws JSONException {
        return db.getJSONArray(name);
    }

    /** Served as they are: categoryI18n, tagI18n, challengeI18n, filecategoryI18n, wizard, wizardCat, getVCUnits, clientFolderStructure, hsse, salestage. */
    public synchronized JSONObject data() throws JSONException {
        return db.getJSONObject("data");
    }

    /** The row with this id in a sync resource or list, or null. */
    public synchronized JSONObject row(String resource, int id) throws JSONException {
        return find(resource.equals("mysurvey") || resource.equals("myOpt") ? list(resource) : rows(resource), "id", id);
    }

    /** The last token mailed to this e-mail, or null. */
    public String lastToken(String email) {
        synchronized (outbox) {
            for (int i = outbox.size() - 1; i >= 0; i--)
                if (email.equals(outbox.get(i).optString("email"))) return outbox.get(i).optString("token");
        }
        return null;
    }

    /** Whether this string ("{files}" URL) is a value anywhere in the store (server-only keys too). */
    synchronized boolean names(String url) {
        return holds(db, url);
    }

    private static boolean holds(Object v, String s) {
        if (v instanceof JSONObject) {
            for (Iterator<String> it = ((JSONObject) v).keys(); it.hasNext(); ) if (holds(((JSONObject) v).opt(it.next()), s)) return true;
        } else if (v instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) v).length(); i++) if (holds(((JSONArray) v).opt(i), s)) return true;
        }
        return s.equals(v);
    }

    static JSONObject find(JSONArray a, String key, int id) {
        for (int i = 0; i < a.length(); i++) {
            JSONObject o = a.optJSONObject(i);
            if (o != null && o.optInt(key, Integer.MIN_VALUE) == id) return o;
        }
        return null;
    }

    static int indexOf(JSONArray a, String key, int id) {
        for (int i = 0; i < a.length(); i++) if (a.optJSONObject(i).optInt(key, Integer.MIN_VALUE) == id) return i;
        return -1;
    }

    /** Marks a row created now. */
    void created(JSONObject row) throws JSONException {
        row.put("_created", now()).put("_updated", now());
    }

    /** Marks a row changed now, so delta syncs list it under "updated". */
    void touch(JSONObject row) throws JSONException {
        if (row != null) row.put("_updated", now());
    }

    /** Tombstone: the row stays, delta syncs list its id under "deleted". */
    void tombstone(JSONObject row) throws JSONException {
        row.put("_deleted", now());
    }

    static boolean live(JSONObject row) {
        return row.optLong("_deleted") == 0;
    }

    /** Whether the user may see a row: _owner (e-mail) and _branches (branch names) limit it when present. */
    static boolean visible(JSONObject row, String email, JSONObject user) {
        if (row.has("_owner") && !row.optString("_owner").equals(email)) return false;
        JSONArray br = row.optJSONArray("_branches");
        if (br == null) return true;
        for (int i = 0; i < br.length(); i++) if (br.optString(i).equals(user.optString("branch_name"))) return true;
        return false;
    }

    /** Copy for the wire: drops "_" keys, puts the files base URL in place of "{files}". */
    static Object out(Object v, String filesBase) throws JSONException {
        if (v instanceof JSONObject) {
            JSONObject in = (JSONObject) v, o = new JSONObject();
            for (Iterator<String> it = in.keys(); it.hasNext(); ) {
                String k = it.next();
                if (!k.startsWith("_")) o.put(k, out(in.get(k), filesBase));
            }
            return o;
        }
        if (v instanceof JSONArray) {
            JSONArray in = (JSONArray) v, o = new JSONArray();
            for (int i = 0; i < in.length(); i++) o.put(out(in.get(i), filesBase));
            return o;
        }
        if (v instanceof String) return ((String) v).replace("{files}", filesBase);
        return v;
    }
}
