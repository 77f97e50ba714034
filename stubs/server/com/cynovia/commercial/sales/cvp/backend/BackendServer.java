/*
 * Stands in for the app's backend server (AppConfig.apiUrl), which can't be had: a plain JDK HTTP
 * server on 127.0.0.1 answering the calls the app makes (notes/server-api.md) under /api/ from a
 * Store seeded from seed.json, keeping what the app sends. Files the store names ("{files}..." URLs)
 * and uploads are served under /files/ without auth; any other path there is 404. Test code only;
 * the app does not ship it.
 */
package com.cynovia.commercial.sales.cvp.backend;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {
    private static final List<String> SYNCED = List.of("category", "challenge", "document", "material", "clientfolder", "tag", "block");
    private static final List<String> FIXED_USER_KEYS = List.of("id", "type", "branch_name", "alias_urban_airship", "date_expiration_token", "timestamp");
    private static final String JSON = "application/json; charset=utf-8";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Store store;
    private final HttpServer http;
    private final ExecutorService pool;
    private final List<Object[]> failures = new ArrayList<>();

    public static BackendServer start(Path seedFile) throws IOException {
        return start(seedFile, 0);
    }

    public static BackendServer start(Path seedFile, int port) throws IOException {
        try {
            return start(new JSONObject(new String(Files.readAllBytes(seedFile), UTF_8)), port);
        } catch (JSONException e) {
            throw new IOException(seedFile + ": " + e.getMessage(), e);
        }
    }

    public static BackendServer start(JSONObject seed) throws IOException {
        return start(seed, 0);
    }

    /** Starts on 127.0.0.1:port (0 = any free port). */
    public static BackendServer start(JSONObject seed, int port) throws IOException {
        return new BackendServer(new Store(seed), port);
    }

    private BackendServer(Store store, int port) throws IOException {
        this.store = store;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        pool = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "backend-stand-in");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(pool);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    /** What AppConfig.apiUrl is set to. */
    public String apiUrl() {
        return baseUrl() + "api/";
    }

    public String filesUrl() {
        return baseUrl() + "files/";
    }

    public Store store() {
        return store;
    }

    /** The next request (any path) is answered with this status and {"message": message}. */
    public void failNext(int status, String message) {
        failNext(null, status, message);
    }

    /** The next request whose path (after /api/, or "files/...") starts with pathPrefix fails so. */
    public void failNext(String pathPrefix, int status, String message) {
        synchronized (failures) {
            failures.add(new Object[] {pathPrefix, status, message, null, false});
        }
    }

    /** As failNext, with this HTML page as the body, once a request whose path starts with seenPrefix has come in. */
    public void failNextAfter(String seenPrefix, String pathPrefix, int status, String page) {
        synchronized (failures) {
            failures.add(new Object[] {pathPrefix, status, page, seenPrefix, true});
        }
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    /** Args: [port (0 = any)] [seed file (stubs/server/seed.json)]; prints the API URL and keeps serving. */
    public static void main(String[] args) throws IOException {
        BackendServer server = start(Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json"), args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(server.apiUrl());
    }

    // ---------------------------------------------------------------- transport

    private static final class Reply {
        final int status;
        final String type;
        final byte[] bytes;

        Reply(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }
    }

    private static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            URI uri = ex.getRequestURI();
            String path = uri.getPath(), query = uri.getRawQuery(), method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            store.requests.add(method + " " + path + (query != null ? "?" + query : ""));
            boolean api = path.startsWith("/api/");
            String rel = api ? path.substring(5) : path.substring(1);
            Object[] fail = takeFailure(rel);
            if (fail != null) {
                r = (Boolean) fail[4] ? new Reply((Integer) fail[1], "text/html", ((String) fail[2]).getBytes(UTF_8))
                        : error((Integer) fail[1], (String) fail[2]);
            } else {
                synchronized (store) {
                    if (api) r = api(method, rel, query, body, ex.getRequestHeaders());
                    else if (rel.startsWith("files/")) r = file(rel.substring(6));
                    else r = error(404, "Not found");
                }
            }
        } catch (HttpError e) {
            r = error(e.status, e.getMessage());
        } catch (Exception e) {
            r = error(500, String.valueOf(e));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(r.status, head || r.bytes.length == 0 ? -1 : r.bytes.length);
        if (!head) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(r.bytes);
            }
        }
        ex.close();
    }

    private Object[] takeFailure(String rel) {
        synchronized (failures) {
            for (Iterator<Object[]> it = failures.iterator(); it.hasNext(); ) {
                Object[] f = it.next();
                if (f[3] != null) {
                    if (rel.startsWith((String) f[3])) f[3] = null;
                    continue;
                }
                if (f[0] == null || rel.startsWith((String) f[0])) {
                    it.remove();
                    return f;
                }
            }
        }
        return null;
    }

    private Reply json(Object value) throws JSONException {
        return new Reply(200, JSON, Store.out(value, filesUrl()).toString().getBytes(UTF_8));
    }

    private static Reply error(int status, String message) {
        try {
            return new Reply(status, JSON, new JSONObject().put("message", message).toString().getBytes(UTF_8));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** DELETE answers: 200 with a non-JSON body (the app only handles that form). */
    private static Reply ok() {
        return new Reply(200, "text/plain; charset=utf-8", "OK".getBytes(UTF_8));
    }

    private static Reply pdf(List<String> lines) {
        return new Reply(200, "application/pdf", Blobs.pdf(lines));
    }

    private Reply file(String path) {
        byte[] b = store.files.get(path);
        if (b != null) return new Reply(200, store.fileTypes.getOrDefault(path, Blobs.type(path)), b);
        if (!store.names("{files}" + path)) throw new HttpError(404, "No file " + path);
        return new Reply(200, Blobs.generatedType(path), Blobs.generate(path));
    }

    private static JSONObject obj(byte[] body) {
        try {
            return body.length == 0 ? new JSONObject() : new JSONObject(new String(body, UTF_8));
        } catch (JSONException e) {
            throw new HttpError(400, "Body is not a JSON object");
        }
    }

    private static String param(String rawQuery, String name) {
        if (rawQuery != null) {
            for (String p : rawQuery.split("&")) {
                int eq = p.indexOf('=');
                if (eq > 0 && p.substring(0, eq).equals(name)) return URLDecoder.decode(p.substring(eq + 1), UTF_8);
            }
        }
        return "";
    }

    // ---------------------------------------------------------------- API

    private Reply api(String method, String rel, String query, byte[] body, Headers h) throws Exception {
        String[] s = rel.split("/");
        if (s[0].equals("requestToken") && s.length > 1) return requestToken(s[1]);
        String email = h.getFirst("X-MGRestUsername");
        JSONObject u = store.user(email);
        if (u == null || u.optString("_token").isEmpty() || !u.optString("_token").equals(h.getFirst("X-MGRestToken")))
            throw new HttpError(401, "Invalid e-mail or token");
        if (store.now() > u.optLong("date_expiration_token")) throw new HttpError(401, "Token expired");
        String route = method + " " + s[0] + (s.length > 1 ? "/*" : "") + (s.length > 2 ? "/*" : "");
        int id = s.length > 1 && s[1].matches("-?\\d{1,9}") ? Integer.parseInt(s[1]) : -1;
        int id2 = s.length > 2 && s[2].matches("-?\\d{1,9}") ? Integer.parseInt(s[2]) : -1;
        switch (route) {
            case "GET login":
            case "GET user/*":
                return json(u);
            case "PUT user/*":
                return json(putUser(u, obj(body)));
            case "GET renewToken":
                return json(new JSONObject().put("date_expiration_token", issueToken(email, u)));
            case "GET version/*/*": {
                JSONObject v = store.db.getJSONObject("versions").optJSONObject(s[1]);
                if (v == null || !v.has(s[2])) throw new HttpError(404, "No " + s[2] + " for version " + s[1]);
                return json(v.get(s[2]));
            }
            case "POST material":
                return json(postMaterial(email, h.getFirst("Content-Type"), body));
            case "DELETE material/*": {
                JSONObject m = owned("material", id, email);
                store.tombstone(m);
                m.put("operation", 3);
                JSONArray folders = store.rows("clientfolder");
                for (int i = 0; i < folders.length(); i++) {
                    JSONArray docs = folders.getJSONObject(i).optJSONArray("privatedocuments");
                    int at = docs == null ? -1 : Store.indexOf(docs, "privatedocument_id", id);
                    if (at < 0) continue;
                    docs.remove(at);
                    store.touch(folders.getJSONObject(i));
                }
                return ok();
            }
            case "POST clientFolder": {
                JSONObject f = new JSONObject().put("id", store.nextId()).put("_owner", email).put("name", "").put("type", 5)
                        .put("tags", new JSONArray()).put("client", new JSONObject());
                store.created(f);
                store.rows("clientfolder").put(f);
                return json(saveFolder(f, obj(body)));
            }
            case "PUT clientFolder/*":
                return json(saveFolder(owned("clientfolder", id, email), obj(body)));
            case "DELETE clientFolder/*":
                store.tombstone(owned("clientfolder", id, email));
                return ok();
            case "GET getPdfFromDataset/*/*":
                return datasetPdf(owned("clientfolder", id, email), id2);
            case "PUT block/*":
                return json(like(email, id, obj(body).optInt("i_like")));
            case "POST mysurvey":
            case "PUT mysurvey/*":
                return json(saveSurvey(email, s.length > 1 ? owned("mysurvey", id, email) : null, obj(body)));
            case "POST myOpt":
            case "PUT myOpt/*":
                return json(saveOpt(email, s.length > 1 ? owned("myOpt", id, email) : null, obj(body)));
            case "DELETE mysurvey/*": {
                JSONObject m = owned("mysurvey", id, email);
                JSONArray all = store.list("mysurvey");
                all.remove(Store.indexOf(all, "id", id));
                store.touch(store.row("block", m.optInt("block_id")));
                return ok();
            }
            case "GET getFileForDacademy/*/*":
                return academyPdf(email, id, id2);
            case "GET salestage":
                return json(saleStages(email, u));
            case "GET hsse":
                return json(hsse(h.getFirst("Accept-Language")));
            default:
                break;
        }
        if (method.equals("GET") && s.length == 1 && SYNCED.contains(s[0]) && param(query, "method").equals("sync")) {
            String ts = param(query, "timestamp");
            return json(sync(s[0], ts.matches("\\d+") ? Long.parseLong(ts) : 0, email, u));
        }
        if (method.equals("GET") && s.length == 1 && store.data().has(s[0])) return json(forBranch(store.data().get(s[0]), u));
        throw new HttpError(404, "Not found: " + method + " " + rel);
    }

    /** A live row of the user's own (or shared) rows, else 404. */
    private JSONObject owned(String resource, int id, String email) throws JSONException {
        JSONObject row = store.row(resource, id);
        if (row == null || !Store.live(row) || (row.has("_owner") && !row.optString("_owner").equals(email)))
            throw new HttpError(404, "No " + resource + " " + id);
        return row;
    }

    private Reply requestToken(String email) throws JSONException {
        JSONObject u = store.user(email);
        if (u == null) u = store.user(email = email.replace(' ', '+'));
        if (u == null) throw new HttpError(404, "Unknown e-mail address");
        issueToken(email, u);
        return json(new JSONObject().put("message", "A token was sent to " + email));
    }

    /** New token valid 30 days, "mailed" to the outbox; returns its expiry (epoch s). */
    private long issueToken(String email, JSONObject u) throws JSONException {
        StringBuilder t = new StringBuilder();
        for (int i = 0; i < 8; i++) t.append("ABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(RANDOM.nextInt(32)));
        long exp = store.now() + 30 * 86400L;
        u.put("_token", t.toString()).put("date_expiration_token", exp);
        store.outbox.add(new JSONObject().put("email", email).put("token", t.toString()).put("date", store.now()));
        return exp;
    }

    /** Merges a partial user: tags, default_ou, flags, favourite lists; returns the full user. */
    private JSONObject putUser(JSONObject u, JSONObject body) throws JSONException {
        for (Iterator<String> it = body.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.startsWith("_") && !FIXED_USER_KEYS.contains(k)) u.put(k, body.get(k));
        }
        store.touch(u);
        return u;
    }

    /** Endpoint 6: created/updated/deleted since ts (ts 0 = everything live, as created). */
    private JSONObject sync(String resource, long ts, String email, JSONObject u) throws JSONException {
        JSONArray created = new JSONArray(), updated = new JSONArray(), deleted = new JSONArray();
        JSONArray rows = store.rows(resource);
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (!Store.visible(row, email, u)) continue;
            if (!Store.live(row)) {
                if (ts > 0 && row.optLong("_deleted") >= ts) deleted.put(row.getInt("id"));
                continue;
            }
            Object o = resource.equals("block") ? blockFor(row, email) : row;
            if (ts == 0 || row.optLong("_created") >= ts) created.put(o);
            else if (row.optLong("_updated") >= ts) updated.put(o);
        }
        return new JSONObject().put("created", created).put("updated", updated).put("deleted", deleted).put("timestamp", store.now());
    }

    /** Array data with branch_id entries is limited to the user's _branch_id when that is set. */
    private static Object forBranch(Object v, JSONObject u) throws JSONException {
        if (!(v instanceof JSONArray) || !u.has("_branch_id")) return v;
        JSONArray in = (JSONArray) v, out = new JSONArray();
        for (int i = 0; i < in.length(); i++) {
            JSONObject o = in.optJSONObject(i);
            if (o == null || !o.has("branch_id") || o.optInt("branch_id") == u.optInt("_branch_id")) out.put(in.get(i));
        }
        return out;
    }

    /** The HSSE sets of the request's language (Accept-Language ll-CC against locale ll_CC), else the first. */
    private JSONArray hsse(String lang) throws JSONException {
        JSONArray all = store.data().optJSONArray("hsse"), out = new JSONArray();
        if (all == null || all.length() == 0) return out;
        String want = lang == null ? "" : lang.split(",")[0].trim().replace('-', '_');
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).optString("locale").equalsIgnoreCase(want)) out.put(all.get(i));
        return out.length() > 0 ? out : out.put(all.get(0));
    }

    private JSONObject postMaterial(String email, String contentType, byte[] body) throws JSONException {
        int id = store.nextId();
        JSONObject m = new JSONObject().put("id", id).put("_owner", email).put("operation", 1).put("date_created", store.now());
        if (contentType != null && contentType.startsWith("multipart/")) {
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
            String all = new String(body, ISO_8859_1), boundary = b.find() ? "--" + b.group(1) : "\u0000";
            int start = all.indexOf(boundary), data = start < 0 ? -1 : all.indexOf("\r\n\r\n", start);
            if (data < 0) throw new HttpError(400, "No file part");
            Matcher fn = Pattern.compile("filename=\"([^\"]*)\"").matcher(all.substring(start, data));
            String name = fn.find() ? new String(fn.group(1).getBytes(ISO_8859_1), UTF_8) : "upload";
            int end = all.indexOf("\r\n" + boundary, data + 4);
            byte[] bytes = Arrays.copyOfRange(body, data + 4, end < 0 ? body.length : end);
            String path = "materials/" + id + "/" + name;
            store.files.put(path, bytes);
            store.fileTypes.put(path, Blobs.type(name));
            int dot = name.lastIndexOf('.');
            m.put("title", dot > 0 ? name.substring(0, dot) : name).put("original_filename", name).put("filesize", bytes.length)
                    .put("url", "{files}materials/" + id + "/" + URLEncoder.encode(name, UTF_8).replace("+", "%20"));
        } else {
            JSONObject o = obj(body);
            if (o.optString("external_link").isEmpty()) throw new HttpError(400, "external_link missing");
            m.put("title", o.optString("title", o.getString("external_link"))).put("external_link", o.getString("external_link"));
        }
        store.created(m);
        store.rows("material").put(m);
        return m;
    }

    private JSONObject saveFolder(JSONObject f, JSONObject body) throws JSONException {
        for (String k : new String[] {"name", "type", "description", "tags", "client"})
            if (body.has(k) && !body.isNull(k)) f.put(k, body.get(k));
        if (body.has("cat_tags") && !body.isNull("cat_tags")) {
            Object v = body.get("cat_tags");
            JSONArray ids = v instanceof JSONArray ? (JSONArray) v : new JSONArray();
            if (!(v instanceof JSONArray)) for (String p : String.valueOf(v).split(",")) if (!p.trim().isEmpty()) ids.put(Integer.parseInt(p.trim()));
            f.put("cat_tags", ids);
        }
        links(f, "versions", "version_id", body.optJSONArray("versions"));
        links(f, "privatedocuments", "privatedocument_id", body.optJSONArray("privatedocuments"));
        store.touch(f);
        return f;
    }

    /** Operation 3 removes the link; 1/2 upsert it (0 keeps the stored operation, 1 when new). */
    private void links(JSONObject f, String key, String idKey, JSONArray in) throws JSONException {
        if (in == null) return;
        JSONArray cur = f.optJSONArray(key);
        if (cur == null) f.put(key, cur = new JSONArray());
        for (int i = 0; i < in.length(); i++) {
            JSONObject e = in.getJSONObject(i);
            int linkId = e.getInt(idKey), op = e.optInt("operation"), at = Store.indexOf(cur, idKey, linkId);
            if (op == 3) {
                if (at >= 0) cur.remove(at);
                continue;
            }
            JSONObject link = at >= 0 ? cur.getJSONObject(at) : new JSONObject().put(idKey, linkId).put("operation", 1);
            if (at < 0) cur.put(link);
            if (op == 1 || op == 2) link.put("operation", op);
            link.put("timestamp", e.optInt("timestamp", (int) store.now()));
            if (e.has("dataset") && !e.isNull("dataset")) link.put("dataset", e.getString("dataset"));
        }
    }

    private String versionTitle(int versionId) throws JSONException {
        JSONArray docs = store.rows("document");
        for (int i = 0; i < docs.length(); i++) {
            JSONArray vs = docs.getJSONObject(i).optJSONArray("versions");
            JSONObject v = vs == null ? null : Store.find(vs, "id", versionId);
            if (v != null) return v.optString("title");
        }
        return "Document " + versionId;
    }

    /** The folder's stored answers (dataset) for one discovery-sheet / value-calculator version. */
    private Reply datasetPdf(JSONObject folder, int versionId) throws JSONException {
        JSONArray links = folder.optJSONArray("versions");
        JSONObject link = links == null ? null : Store.find(links, "version_id", versionId);
        if (link == null) throw new HttpError(404, "Document " + versionId + " is not in folder " + folder.optInt("id"));
        List<String> lines = new ArrayList<>(List.of("Folder: " + folder.optString("name"), "Document: " + versionTitle(versionId), ""));
        String dataset = link.optString("dataset");
        try {
            JSONObject d = new JSONObject(dataset);
            for (Iterator<String> it = d.keys(); it.hasNext(); ) {
                String k = it.next();
                lines.add(k + ": " + d.get(k));
            }
        } catch (JSONException e) {
            lines.add(dataset);
        }
        return pdf(lines);
    }

    /** A block as this user sees it: like count, own like, own surveys and offer planning tool. */
    private JSONObject blockFor(JSONObject block, String email) throws JSONException {
        JSONObject o = new JSONObject(block.toString());
        JSONArray likes = block.optJSONArray("_likes");
        boolean mineLiked = false;
        for (int i = 0; likes != null && i < likes.length(); i++) mineLiked |= email.equals(likes.optString(i));
        o.put("like_counter", likes == null ? 0 : likes.length()).put("i_like", mineLiked ? 1 : 0);
        JSONArray mine = new JSONArray(), surveys = store.list("mysurvey"), opts = store.list("myOpt");
        for (int i = 0; i < surveys.length(); i++) {
            JSONObject sv = surveys.getJSONObject(i);
            if (email.equals(sv.optString("_owner")) && sv.optInt("block_id") == block.optInt("id")) mine.put(sv);
        }
        if (mine.length() > 0) o.put("myContentSurvey", mine);
        for (int i = 0; i < opts.length(); i++) {
            JSONObject op = opts.getJSONObject(i);
            if (email.equals(op.optString("_owner")) && op.optInt("block_id") == block.optInt("id")) o.put("myOpt", op);
        }
        return o;
    }

    private JSONObject liveBlock(int id) throws JSONException {
        JSONObject b = store.row("block", id);
        if (b == null || !Store.live(b)) throw new HttpError(404, "No block " + id);
        return b;
    }

    private JSONObject like(String email, int id, int iLike) throws JSONException {
        JSONObject b = liveBlock(id);
        JSONArray likes = b.optJSONArray("_likes"), kept = new JSONArray();
        for (int i = 0; likes != null && i < likes.length(); i++) if (!likes.getString(i).equals(email)) kept.put(likes.get(i));
        if (iLike == 1) kept.put(email);
        b.put("_likes", kept);
        store.touch(b);
        return blockFor(b, email);
    }

    /** Stages of data.salestage, each with its live blocks as blocksPublished. */
    private JSONArray saleStages(String email, JSONObject u) throws JSONException {
        JSONArray stages = store.data().optJSONArray("salestage"), blocks = store.rows("block"), out = new JSONArray();
        for (int i = 0; stages != null && i < stages.length(); i++) {
            JSONObject st = new JSONObject(stages.getJSONObject(i).toString());
            JSONArray published = new JSONArray();
            for (int j = 0; j < blocks.length(); j++) {
                JSONObject b = blocks.getJSONObject(j);
                if (Store.live(b) && Store.visible(b, email, u) && b.optInt("id_sale_stage") == st.optInt("id")) published.put(blockFor(b, email));
            }
            out.put(st.put("blocksPublished", published));
        }
        return out;
    }

    private JSONObject saveSurvey(String email, JSONObject row, JSONObject body) throws JSONException {
        if (row == null) {
            liveBlock(body.optInt("block_id"));
            row = new JSONObject().put("id", store.nextId()).put("_owner", email).put("block_id", body.getInt("block_id")).put("name", "").put("content", new JSONArray());
            store.list("mysurvey").put(row);
        }
        if (body.has("name")) row.put("name", body.getString("name"));
        JSONArray in = body.optJSONArray("content");
        if (in != null) {
            JSONArray content = new JSONArray();
            for (int i = 0; i < in.length(); i++) {
                JSONObject item = new JSONObject(in.getJSONObject(i).toString()).put("survey_block_user_id", row.getInt("id"));
                content.put(item.put("question", item.optString("question")));
            }
            row.put("content", content);
        }
        store.touch(store.row("block", row.optInt("block_id")));
        return row;
    }

    /** Offer planning tool: attr and value arrive as JSON text and are kept (and sent) as object / array. */
    private JSONObject saveOpt(String email, JSONObject row, JSONObject body) throws JSONException {
        if (row == null) {
            liveBlock(body.optInt("block_id"));
            row = new JSONObject().put("id", store.nextId()).put("_owner", email).put("block_id", body.getInt("block_id")).put("content", new JSONArray());
            store.list("myOpt").put(row);
        }
        JSONArray in = body.optJSONArray("content");
        if (in != null) {
            JSONArray content = new JSONArray();
            for (int i = 0; i < in.length(); i++) {
                JSONObject item = new JSONObject(in.getJSONObject(i).toString());
                Object attr = item.opt("attr"), value = item.opt("value");
                item.put("attr", attr instanceof String ? new JSONObject((String) attr) : attr instanceof JSONObject ? attr : new JSONObject());
                if (value instanceof String) item.put("value", new JSONArray((String) value));
                content.put(item);
            }
            row.put("content", content);
        }
        store.touch(store.row("block", row.optInt("block_id")));
        return row;
    }

    /** PDF of an information block (4/{contentMedia.id}), a survey or checklist (5|6/{mysurvey id}) or an offer tool (7/{myOpt id}). */
    private Reply academyPdf(String email, int type, int id) throws JSONException {
        List<String> lines = new ArrayList<>();
        if (type == 4) {
            JSONArray blocks = store.rows("block");
            for (int i = 0; i < blocks.length() && lines.isEmpty(); i++) {
                JSONObject b = blocks.getJSONObject(i), media = b.optJSONObject("contentMedia");
                if (Store.live(b) && media != null && media.optInt("id") == id)
                    lines.addAll(List.of(b.optString("name"), b.optString("tagline"), media.optString("text").replaceAll("<[^>]*>", " ")));
            }
            if (lines.isEmpty()) throw new HttpError(404, "No information block " + id);
        } else if (type == 5 || type == 6) {
            JSONObject sv = owned("mysurvey", id, email);
            lines.add(sv.optString("name"));
            JSONArray c = sv.optJSONArray("content");
            for (int i = 0; c != null && i < c.length(); i++) {
                JSONObject it = c.getJSONObject(i);
                lines.add((it.optInt("check") != 0 ? "[x] " : "[ ] ") + it.optString("question") + (it.optString("answer").isEmpty() ? "" : ": " + it.optString("answer")));
            }
        } else if (type == 7) {
            JSONObject op = owned("myOpt", id, email);
            JSONObject b = store.row("block", op.optInt("block_id"));
            lines.add(b == null ? "Offer planning tool" : b.optString("name"));
            JSONArray c = op.optJSONArray("content");
            for (int i = 0; c != null && i < c.length(); i++) {
                JSONObject it = c.getJSONObject(i), attr = it.optJSONObject("attr");
                lines.add(attr == null ? "" : (attr.optString("label") + " " + attr.optString("text")).trim());
                JSONArray v = it.optJSONArray("value");
                for (int j = 0; v != null && j < v.length(); j++) lines.add("- " + v.getJSONObject(j).optString("placeholder"));
            }
        } else {
            throw new HttpError(404, "No academy file of type " + type);
        }
        return pdf(lines);
    }
}
