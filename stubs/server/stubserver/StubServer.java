package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import velvetor.yemoney.mClassess.MCrypt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * StubServer: a stand-in for the shop's server, for local runs and tests. It speaks the app's
 * protocol, keeps everything in memory, seeded from a plain data file, and computes every answer
 * from that state and the request.
 *
 * <p>Start: {@code java stubserver.StubServer [port [seed.json]]} (port 8080 by default), or in
 * process {@code StubServer s = StubServer.start(0)} (0 = a free port), {@code s.port()},
 * {@code s.stop()}. The seed is read from the second argument, else the system property
 * {@code stubserver.seed}, else {@code stubs/seed.json} relative to the working directory. The
 * server binds to 127.0.0.1 unless the system property {@code stubserver.bind} names another
 * address (e.g. 0.0.0.0).
 *
 * <p>Protocol. {@code POST <anything>App/action}, multipart/form-data (or url-encoded): the field
 * {@code text} is {@code MCrypt.encrypt("method=android/<name>&&&key=value&&&...")}, files come
 * as {@code uploaded_file[]} parts. Pairs are split on "&&&" and each at its first "=". The reply
 * body is {@code MCrypt.encrypt(json)} with "success" and "error" (one of them empty) and "data"
 * where the app reads it. Every POST must carry key (= seed "key"), customer_id (a seeded shop),
 * devicenumber, session, client_id, dta, app, time and token. A non-empty client_id (except on
 * login and on a new registration) must hold the session this server issued at login and
 * token = md5(time with 1->AA, 6->SS, 4->LV + issued token + time + session). A numberversion
 * that is a positive number below seed "min_version" is answered with error "expiredversion" (the
 * app sends "0" when it could not read its own version; that is let through). Uploaded files are
 * stored in a temp folder and served back by GET at the relative paths returned in path_img /
 * opitem_path_img ('@'-joined). {@code GET .../ajax.php?n=<number>} answers plain
 * {"Name": ...} from the clients' phones, with a "!" in Name for an unknown number.
 *
 * <p>Rules the answers follow. An operation's price is the typed amount (anothersum), else the
 * chosen unit/offer (unit_id, from the list the app shows for that operation and phone prefix),
 * else the operation's fixed price; a chosen tariff adds its price; the fee is the operation's
 * fee_percent (1 % for 114 and 117) or, for operations marked fee_by_network (131), the
 * network_percent of the phone prefix (what getPercent reports). The total is charged to the
 * client's balance (refused when too small), written as a statement, refunded on delete; an edit
 * charges or refunds the difference. An edit sends back the stored price as anothersum, so the
 * item's old tariff is taken off it before the chosen one is added, and an edit that sends no
 * unit keeps the item's unit. Transfers (daily) move balance between clients. Lists page
 * by lastid (ids below it, newest first, seed "page_size"). Messages, notes and done operations
 * are reported once by notemsg / notifyNotes / checkNotifications. The phone companies' side is
 * a plain record per number in {@link #phones}.
 *
 * <p>State for tests (all public, guarded by this object's monitor; records are org.json
 * objects as in the seed): {@link #apiKey}, {@link #minVersion}, {@link #pageSize},
 * {@link #shops}, {@link #groups}, {@link #operations}, {@link #tariffs}, {@link #units} (lists
 * "mtn", "saba", "mobile", "why"), {@link #offers} ("mtn", "saba"), {@link #networkPercent},
 * {@link #ads}, {@link #clients} (client_id, login, password, name, name_f, tel, notes, path_img,
 * balance, isbagat, active, session, token, dta), {@link #items} (operations posted: opitem_*
 * fields plus client_id, deleted, notified), {@link #statements} (daily_* plus client_id),
 * {@link #messages} (msg_* plus type, isseen, reported, deleted), {@link #notes} (one per client:
 * notes_*, nc_id, client_id, read, reported, deleted), {@link #sims}, {@link #bagat} (the phone
 * companies' package catalogue), {@link #phones} (per number: kind mobile|landline|adsl, name,
 * typepaid, balance, bill, solfa, packages), {@link #webSessions}, {@link #deviceTokens},
 * {@link #files} (served path to stored file) and {@link #calls} (method names received, in
 * order). Getters: {@link #client(int)}, {@link #clientByLogin(String)}, {@link #item(int)},
 * {@link #phone(String)}.
 */
public class StubServer {
    public static final String SEED_PROPERTY = "stubserver.seed";
    public static final String DEFAULT_SEED = "stubs/seed.json";

    public String apiKey = "";
    public int minVersion;
    public int pageSize = 10;
    public final List<JSONObject> shops = new ArrayList<>();
    public final List<JSONObject> groups = new ArrayList<>();
    public final List<JSONObject> operations = new ArrayList<>();
    public final List<JSONObject> tariffs = new ArrayList<>();
    public final Map<String, List<JSONObject>> units = new LinkedHashMap<>();
    public final Map<String, List<JSONObject>> offers = new LinkedHashMap<>();
    public final Map<String, Double> networkPercent = new LinkedHashMap<>();
    public final List<JSONObject> ads = new ArrayList<>();
    public final List<JSONObject> clients = new ArrayList<>();
    public final List<JSONObject> items = new ArrayList<>();
    public final List<JSONObject> statements = new ArrayList<>();
    public final List<JSONObject> messages = new ArrayList<>();
    public final List<JSONObject> notes = new ArrayList<>();
    public final List<JSONObject> sims = new ArrayList<>();
    public final List<JSONObject> bagat = new ArrayList<>();
    public final Map<String, JSONObject> phones = new LinkedHashMap<>();
    public final List<JSONObject> webSessions = new ArrayList<>();
    public final Map<String, String> deviceTokens = new LinkedHashMap<>();
    public final Map<String, File> files = new LinkedHashMap<>();
    public final List<String> calls = new ArrayList<>();

    /** The shop side's user id that the app addresses chat messages to (msg_to "28"). */
    static final String SHOP_USER = "28";
    static final String SESSION_EXPIRED = "انتهت صلاحية الجلسة، يرجى تسجيل الدخول مرة اخرى";
    static final String LOGIN_FIRST = "يجب تسجيل الدخول اولاً";
    static final List<String> REQUIRED = Arrays.asList(
            "key", "customer_id", "devicenumber", "session", "client_id", "dta", "app", "time", "token");
    /** Methods that answer without a logged-in client. */
    static final List<String> OPEN = Arrays.asList(
            "login", "register.php", "getPlaces", "getAds", "getOpsGroup", "getOps", "regDeviceAndroid", "logout");
    static final String[] ITEM_FIELDS = {
            "opitem_id", "opitem_operation_id", "opitem_name_op", "opitem_client_id", "opitem_typeoperation",
            "opitem_typetarif", "opitem_tarif_id", "opitem_name", "opitem_number_reg", "opitem_number_sim",
            "opitem_tel", "opitem_date_issue", "opitem_date_bd", "opitem_anothersum", "opitem_price", "opitem_fee",
            "opitem_total", "opitem_notes", "opitem_path_img", "opitem_sender", "opitem_receiver", "opitem_address",
            "opitem_transno", "opitem_transname", "opitem_unit_id", "opitem_paytype", "opitem_isDone",
            "opitem_isSeen", "opitem_runningbyuser", "opitem_reason", "opitem_date_posted", "opitem_date_done"};
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter PACKAGE_STAMP = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

    private final MCrypt crypt = new MCrypt();
    private final SecureRandom random = new SecureRandom();
    private final Path uploadDir;
    private HttpServer http;
    private ExecutorService pool;
    /** The client whose session and token the request being answered carried. */
    private JSONObject current;

    /** A refused request: its message becomes the reply's "error". */
    static final class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    // ------------------------------------------------------------------ start and stop

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String seed = args.length > 1 ? args[1] : System.getProperty(SEED_PROPERTY, DEFAULT_SEED);
        StubServer server = start(port, seed);
        System.out.println("StubServer listening on http://127.0.0.1:" + server.port() + "/ (seed " + seed + ")");
    }

    public static StubServer start(int port) {
        return start(port, System.getProperty(SEED_PROPERTY, DEFAULT_SEED));
    }

    public static StubServer start(int port, String seedPath) {
        try {
            StubServer server = new StubServer(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
            String bind = System.getProperty("stubserver.bind");
            InetAddress address = bind == null ? InetAddress.getLoopbackAddress() : InetAddress.getByName(bind);
            server.http = HttpServer.create(new InetSocketAddress(address, port), 0);
            server.pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            });
            server.http.setExecutor(server.pool);
            server.http.createContext("/", server::handle);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
        try (java.util.stream.Stream<Path> walk = Files.walk(uploadDir)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignored) {
            // the temp folder is left behind
        }
    }

    StubServer(String seedText) throws IOException {
        uploadDir = Files.createTempDirectory("stubserver-uploads");
        JSONObject seed;
        try {
            seed = new JSONObject(seedText);
        } catch (JSONException e) {
            throw new IllegalArgumentException("seed is not valid JSON: " + e.getMessage(), e);
        }
        apiKey = seed.optString("key");
        minVersion = seed.optInt("min_version", 0);
        pageSize = seed.optInt("page_size", 10);
        addAll(shops, seed.optJSONArray("customers"));
        addAll(groups, seed.optJSONArray("groups"));
        addAll(operations, seed.optJSONArray("operations"));
        addAll(tariffs, seed.optJSONArray("tariffs"));
        addAll(ads, seed.optJSONArray("ads"));
        addAll(clients, seed.optJSONArray("clients"));
        addAll(items, seed.optJSONArray("items"));
        addAll(statements, seed.optJSONArray("statements"));
        addAll(messages, seed.optJSONArray("messages"));
        addAll(sims, seed.optJSONArray("sims"));
        addAll(bagat, seed.optJSONArray("bagat"));
        for (String kind : Arrays.asList("mtn", "saba", "mobile", "why")) {
            units.put(kind, new ArrayList<>());
            addAll(units.get(kind), obj(seed.optJSONObject("units")).optJSONArray(kind));
        }
        for (String kind : Arrays.asList("mtn", "saba")) {
            offers.put(kind, new ArrayList<>());
            addAll(offers.get(kind), obj(seed.optJSONObject("offers")).optJSONArray(kind));
        }
        JSONObject percents = obj(seed.optJSONObject("network_percent"));
        for (Iterator<String> it = percents.keys(); it.hasNext(); ) {
            String prefix = it.next();
            networkPercent.put(prefix, percents.optDouble(prefix, 0));
        }
        JSONObject phoneSeed = obj(seed.optJSONObject("phones"));
        for (Iterator<String> it = phoneSeed.keys(); it.hasNext(); ) {
            String number = it.next();
            phones.put(number, phoneSeed.optJSONObject(number));
        }
        // a note for client 0 goes to every client, each with its own nc_id
        List<JSONObject> noteSeed = new ArrayList<>();
        addAll(noteSeed, seed.optJSONArray("notes"));
        for (JSONObject note : noteSeed) {
            for (JSONObject c : clients) {
                int target = note.optInt("client_id");
                if (target == 0 || target == c.optInt("client_id")) {
                    JSONObject copy = copy(note);
                    put(copy, "client_id", c.optInt("client_id"));
                    put(copy, "nc_id", String.valueOf(notes.size() + 1));
                    notes.add(copy);
                }
            }
        }
        for (JSONObject item : items) {
            completeItem(item);
        }
        for (JSONObject c : clients) {
            double sum = 0;
            for (JSONObject st : statementsOf(c)) {
                sum += num(st.optString("daily_toyou")) - num(st.optString("daily_mustyou"));
            }
            if (Math.abs(sum - c.optDouble("balance", 0)) > 0.001) {
                System.err.println("StubServer: seed client " + c.optInt("client_id") + " has balance "
                        + fmt(c.optDouble("balance", 0)) + " but statements sum to " + fmt(sum));
            }
        }
    }

    // ------------------------------------------------------------------ getters for tests

    public synchronized JSONObject client(int clientId) {
        for (JSONObject c : clients) {
            if (c.optInt("client_id") == clientId) {
                return c;
            }
        }
        return null;
    }

    public synchronized JSONObject clientByLogin(String login) {
        for (JSONObject c : clients) {
            if (c.optString("login").equals(login)) {
                return c;
            }
        }
        return null;
    }

    public synchronized JSONObject item(int opitemId) {
        for (JSONObject it : items) {
            if (it.optInt("opitem_id") == opitemId) {
                return it;
            }
        }
        return null;
    }

    public synchronized JSONObject phone(String number) {
        return phones.get(number);
    }

    // ------------------------------------------------------------------ HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if ("POST".equalsIgnoreCase(ex.getRequestMethod()) && path.endsWith("App/action")) {
                FormData form = FormData.parse(readAll(ex.getRequestBody()), ex.getRequestHeaders().getFirst("Content-Type"));
                String plain = crypt.decrypt(form.fields.containsKey("text") ? form.fields.get("text") : "");
                JSONObject reply;
                synchronized (this) {
                    reply = answer(plain, form.files);
                }
                send(ex, 200, "text/plain; charset=UTF-8", crypt.encrypt(reply.toString()).getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("ajax.php")) {
                String number = query(ex.getRequestURI().getRawQuery(), "n");
                String name;
                synchronized (this) {
                    JSONObject c = clientByPhone(number);
                    name = c == null ? "!لا يوجد اسم لهذا الرقم" : c.optString("name");
                }
                send(ex, 200, "application/json; charset=UTF-8", obj("Name", name).toString().getBytes(StandardCharsets.UTF_8));
            } else {
                File file = null;
                synchronized (this) {
                    for (Map.Entry<String, File> e : files.entrySet()) {
                        if (path.equals("/" + e.getKey()) || path.endsWith("/" + e.getKey())) {
                            file = e.getValue();
                        }
                    }
                }
                if (file != null && file.isFile()) {
                    send(ex, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
                } else if (path.equals("/")) {
                    send(ex, 200, "text/plain; charset=UTF-8", "StubServer\n".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(ex, 404, "text/plain; charset=UTF-8", "not found\n".getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static String query(String rawQuery, String name) {
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0 && pair.substring(0, eq).equals(name)) {
                    try {
                        return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
                    } catch (Exception e) {
                        return pair.substring(eq + 1);
                    }
                }
            }
        }
        return "";
    }

    private static String contentType(String fileName) {
        String n = fileName.toLowerCase(Locale.ROOT);
        if (n.endsWith(".png")) {
            return "image/png";
        }
        if (n.endsWith(".gif")) {
            return "image/gif";
        }
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        return "application/octet-stream";
    }

    // ------------------------------------------------------------------ protocol

    JSONObject answer(String plain, List<FormData.FilePart> uploads) {
        Map<String, String> p = new LinkedHashMap<>();
        for (String pair : plain.split("&&&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String method = p.containsKey("method") ? p.get("method") : "";
        String name = method.startsWith("android/") ? method.substring("android/".length()) : method;
        calls.add(name);
        current = null;
        try {
            if (plain.isEmpty()) {
                throw new Fail("طلب غير صالح");
            }
            check(name, p);
            return dispatch(name, p, uploads);
        } catch (Fail f) {
            JSONObject reply = obj("success", "", "error", f.getMessage());
            if (name.equals("getSession")) {
                put(reply, "data", "no");
            }
            if (name.equals("checkSolfa")) {
                put(reply, "solfa", "0");
            }
            return reply;
        }
    }

    private void check(String name, Map<String, String> p) {
        for (String k : REQUIRED) {
            if (!p.containsKey(k)) {
                throw new Fail("طلب غير مكتمل: " + k);
            }
        }
        if (!apiKey.equals(p.get("key"))) {
            throw new Fail("مفتاح التطبيق غير صحيح");
        }
        if (find(shops, "customer_id", s(p, "customer_id")) == null) {
            throw new Fail("الوكيل غير معروف");
        }
        int version = toInt(s(p, "numberversion"));
        if (version > 0 && version < minVersion) {
            throw new Fail("expiredversion");
        }
        String cid = id(s(p, "client_id"));
        boolean newRegistration = name.equals("register.php") && id(s(p, "idget")).isEmpty();
        if (!cid.isEmpty() && !name.equals("login") && !newRegistration) {
            JSONObject c = client(toInt(cid));
            String session = s(p, "session");
            if (c == null || c.optString("session").isEmpty() || !c.optString("session").equals(session)
                    || !token(s(p, "time"), c.optString("token"), session).equalsIgnoreCase(s(p, "token"))) {
                throw new Fail(SESSION_EXPIRED);
            }
            current = c;
        }
        if (current == null && !OPEN.contains(name)) {
            throw new Fail(name.equals("getSession") ? SESSION_EXPIRED : LOGIN_FIRST);
        }
    }

    /** The token getData computes: md5(time with 1->AA, 6->SS, 4->LV + token + time + session). */
    public static String token(String time, String token, String session) {
        String mangled = time.replace("1", "AA").replace("6", "SS").replace("4", "LV");
        return md5(mangled + token + time + session);
    }

    public static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject dispatch(String name, Map<String, String> p, List<FormData.FilePart> uploads) {
        switch (name) {
            case "login": return login(p);
            case "register.php": return register(p, uploads);
            case "getDataClient": return getDataClient();
            case "updatePass": return updatePass(p);
            case "getSession": return ok("ok", "yes");
            case "logout": return logout();
            case "getAds": return ok("ok", views(ads));
            // the app is the shop's own: it is told its shop alone (getData stores each row sent)
            case "getPlaces": return ok("ok", views(Arrays.asList(find(shops, "customer_id", s(p, "customer_id")))));
            case "getOpsGroup": return ok("ok", views(groups));
            case "getOps": return getOps(p);
            case "getFields": return getFields(p);
            case "getTypesTarif": return getTypesTarif();
            case "getData": return getData(p);
            case "delete": return deleteItem(p);
            case "addEditOp": return addEditOp(p, uploads);
            case "getBalance": return ok(fmt(balance(current)), fmt(balance(current)));
            case "getMtnUnits": return ok("ok", views(units.get("mtn")));
            case "getSabaUnits": return ok("ok", views(units.get("saba")));
            case "getMobileUnits": return ok("ok", views(units.get("mobile")));
            case "getWhyUnits": return ok("ok", views(units.get("why")));
            case "getMtnOffers": return ok("ok", views(offers.get("mtn")));
            case "getSabaOffers": return ok("ok", views(offers.get("saba")));
            case "getPercent": return getPercent(p);
            case "getSimNumbers": return getSimNumbers(p);
            case "getMsgs": return getMsgs(p);
            case "addMsg": return addMsg(p);
            case "setMsgSeen": return setMsgSeen(p);
            case "delMsg": return delMsg(p);
            case "checkNotifications": return checkNotifications();
            case "notemsg": return notemsg();
            case "notifyNotes": return notifyNotes();
            case "getDataNotes": return getDataNotes(p);
            case "deleteNote": return deleteNote(p);
            case "getDataDaily": return getDataDaily(p);
            case "getReport": return getReport();
            case "daily": return transfer(p);
            case "getClient": return getClient(p);
            case "getContacts": return getContacts(p);
            case "post": return landline(p);
            case "queryBalance": return queryBalance(p);
            case "billBalance": return billBalance(p);
            case "checkSolfa": return checkSolfa(p);
            case "paidOffer": return paidOffer(p);
            case "actionBaga": return actionBaga(p);
            case "queryBagat": return queryBagat(p);
            case "getDataBagat": return getDataBagat(p);
            case "regDeviceAndroid": return regDevice(p);
            case "registerWebApp": return registerWebApp(p);
            default: throw new Fail("طلب غير معروف: " + name);
        }
    }

    // ------------------------------------------------------------------ clients

    private JSONObject login(Map<String, String> p) {
        JSONObject c = clientByLogin(s(p, "clientlogin").trim());
        if (c == null || !c.optString("password").equals(s(p, "clientpass"))) {
            throw new Fail("اسم الدخول او كلمة المرور غير صحيحة");
        }
        if (!c.optBoolean("active", true)) {
            throw new Fail("الحساب موقوف، تواصل مع الادارة");
        }
        put(c, "session", randomHex());
        put(c, "token", randomHex());
        return ok("تم تسجيل الدخول بنجاح", obj("client_id", c.optInt("client_id"), "name", c.optString("name"),
                "path_img", c.optString("path_img"), "session", c.optString("session"),
                "token", c.optString("token"), "isbagat", c.optString("isbagat", "0")));
    }

    private JSONObject register(Map<String, String> p, List<FormData.FilePart> uploads) {
        String login = s(p, "email").trim();
        String pass = s(p, "pass");
        String tel = digits(s(p, "tel"));
        if (login.isEmpty() || s(p, "name_u").trim().isEmpty() || s(p, "name_f").trim().isEmpty()) {
            throw new Fail("من فضلك اكمل البيانات المطلوبة");
        }
        if (tel.isEmpty()) {
            throw new Fail("رقم التلفون غير صحيح");
        }
        String idget = id(s(p, "idget"));
        JSONObject c;
        if (idget.isEmpty()) {
            if (pass.isEmpty()) {
                throw new Fail("من فضلك اكتب كلمة المرور");
            }
            if (clientByLogin(login) != null) {
                throw new Fail("اسم الدخول مستخدم من قبل، اختر اسماً آخر");
            }
            c = obj("client_id", nextId(clients, "client_id"), "balance", 0, "isbagat", "0", "active", true, "path_img", "");
            clients.add(c);
        } else {
            if (current == null || current.optInt("client_id") != toInt(idget)) {
                throw new Fail("لا يمكنك تعديل بيانات عميل آخر");
            }
            c = current;
            JSONObject other = clientByLogin(login);
            if (other != null && other != c) {
                throw new Fail("اسم الدخول مستخدم من قبل، اختر اسماً آخر");
            }
        }
        put(c, "login", login);
        if (!pass.isEmpty()) {
            put(c, "password", pass);
        }
        put(c, "name", s(p, "name_u").trim());
        put(c, "name_f", s(p, "name_f").trim());
        put(c, "tel", tel);
        put(c, "notes", s(p, "txt_notes"));
        put(c, "path_img", joinPaths(c.optString("path_img"), store(uploads, "clients", "c" + c.optInt("client_id"))));
        return ok(idget.isEmpty() ? "تم التسجيل بنجاح، يمكنك الدخول الآن باسم الدخول وكلمة المرور"
                : "تم تحديث البيانات بنجاح");
    }

    private JSONObject getDataClient() {
        JSONObject c = current;
        // the password is not sent back: the form leaves it empty and an empty one is kept
        return ok("ok", obj("client_id", String.valueOf(c.optInt("client_id")), "email", c.optString("login"),
                "client_pass", "", "name", c.optString("name"), "name_f", c.optString("name_f"),
                "tel", c.optString("tel"), "notes", c.optString("notes"), "path_img", c.optString("path_img"),
                "balance", fmt(balance(c)), "isbagat", c.optString("isbagat", "0")));
    }

    private JSONObject updatePass(Map<String, String> p) {
        String pass = s(p, "pass");
        if (!current.optString("password").equals(s(p, "currpass"))) {
            throw new Fail("كلمة المرور الحالية غير صحيحة");
        }
        if (pass.isEmpty() || !pass.equals(s(p, "passc"))) {
            throw new Fail("تأكيد كلمة المرور الجديدة غير متطابق");
        }
        put(current, "password", pass);
        return ok("تم تغيير كلمة المرور بنجاح");
    }

    private JSONObject logout() {
        if (current != null) {
            put(current, "session", "");
            put(current, "token", "");
        }
        return ok("تم تسجيل الخروج");
    }

    private JSONObject getClient(Map<String, String> p) {
        JSONObject c = clientByIdOrPhone(s(p, "tocid"));
        if (c == null) {
            throw new Fail("رقم العميل غير صحيح");
        }
        return ok(c.optString("name"), obj("client_id", String.valueOf(c.optInt("client_id")), "name", c.optString("name")));
    }

    private JSONObject getContacts(Map<String, String> p) {
        JSONArray data = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (String num : s(p, "nums").split("@")) {
            JSONObject c = clientByPhone(num);
            if (c != null && c != current && !seen.contains(c.optString("tel"))) {
                seen.add(c.optString("tel"));
                data.put(obj("tel", c.optString("tel"), "client_id", String.valueOf(c.optInt("client_id")),
                        "name", c.optString("name")));
            }
        }
        return ok("ok", data);
    }

    private JSONObject regDevice(Map<String, String> p) {
        String token = s(p, "deviceToken");
        if (token.isEmpty()) {
            throw new Fail("رمز الجهاز فارغ");
        }
        deviceTokens.put(s(p, "devicenumber"), token);
        if (current != null) {
            put(current, "dta", token);
        }
        return ok("ok");
    }

    private JSONObject registerWebApp(Map<String, String> p) {
        String code = s(p, "code").trim();
        if (code.isEmpty()) {
            throw new Fail("الرمز غير صحيح");
        }
        if (find(webSessions, "code", code) != null) {
            throw new Fail("تم استخدام هذا الرمز من قبل");
        }
        webSessions.add(obj("code", code, "client_id", current.optInt("client_id"), "date", now()));
        return ok("تم السماح بالدخول الى حسابك من المتصفح");
    }

    // ------------------------------------------------------------------ catalogue

    private JSONObject getOps(Map<String, String> p) {
        List<JSONObject> chosen = new ArrayList<>();
        String ids = s(p, "ids").trim();
        if (ids.isEmpty()) {
            chosen.addAll(operations);
        } else {
            for (String id : ids.split(",")) {
                JSONObject op = find(operations, "operation_id", id.trim());
                if (op != null) {
                    chosen.add(op);
                }
            }
        }
        JSONArray data = new JSONArray();
        for (JSONObject op : chosen) {
            data.put(pick(op, "operation_id", "operation_name", "operation_fields", "operation_color",
                    "operation_icon", "back_color", "typedisplay", "path_img"));
        }
        return ok("ok", data);
    }

    private JSONObject getFields(Map<String, String> p) {
        JSONObject op = find(operations, "operation_id", s(p, "operation_id"));
        if (op == null) {
            throw new Fail("نوع العملية غير معروف");
        }
        return ok("ok", pick(op, "operation_id", "operation_name", "operation_fields"));
    }

    private JSONObject getTypesTarif() {
        JSONArray data = new JSONArray();
        for (JSONObject t : tariffs) {
            data.put(pick(t, "tarif_id", "tarif_name", "tarif_price"));
        }
        return ok("ok", data);
    }

    private JSONObject getPercent(Map<String, String> p) {
        String price = s(p, "price").trim();
        if (price.isEmpty()) {
            return ok("ok", "");
        }
        double amount = positive(price);
        double total = amount + fee(amount, networkPercent(s(p, "tel")));
        return ok("ok", " سيتم خصم مبلغ " + fmt(total) + "ريــال من رصيدك.");
    }

    private JSONObject getSimNumbers(Map<String, String> p) {
        String text = s(p, "numbersim").trim();
        JSONArray data = new JSONArray();
        for (JSONObject sim : sims) {
            if (!sim.optBoolean("used") && sim.optString("simlist_number").contains(text) && data.length() < 20) {
                data.put(obj("simlist_number", sim.optString("simlist_number")));
            }
        }
        return ok("ok", data);
    }

    // ------------------------------------------------------------------ operations posted

    private JSONObject getData(Map<String, String> p) {
        String one = id(s(p, "opitem_id"));
        if (!one.isEmpty()) {
            return ok("ok", new JSONArray().put(itemView(ownItem(one))));
        }
        String isactive = s(p, "isactive");
        String isseen = s(p, "isseen");
        String operation = s(p, "operation_id");
        String type = s(p, "typeoperation");
        String from = s(p, "datefrom").trim().isEmpty() ? "" : day(s(p, "datefrom"));
        String to = s(p, "dateto").trim().isEmpty() ? "" : day(s(p, "dateto"));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject it : items) {
            String posted = it.optString("opitem_date_posted");
            String date = posted.length() >= 10 ? posted.substring(0, 10) : posted;
            if (it.optInt("client_id") == current.optInt("client_id") && !it.optBoolean("deleted")
                    && (isactive.isEmpty() || isactive.equals(it.optString("opitem_isDone")))
                    && (isseen.isEmpty() || isseen.equals(it.optString("opitem_isSeen")))
                    && (operation.isEmpty() || operation.equals("no") || operation.equals(it.optString("opitem_operation_id")))
                    && (type.isEmpty() || type.equals(it.optString("opitem_typeoperation")))
                    && (from.isEmpty() || date.compareTo(from) >= 0)
                    && (to.isEmpty() || date.compareTo(to) <= 0)) {
                found.add(it);
            }
        }
        JSONArray data = new JSONArray();
        for (JSONObject it : page(found, "opitem_id", s(p, "lastid"))) {
            data.put(itemView(it));
        }
        return ok("ok", data);
    }

    private JSONObject deleteItem(Map<String, String> p) {
        JSONObject it = ownItem(id(s(p, "opitem_id")));
        if (it.optString("opitem_isDone").equals("1")) {
            throw new Fail("لا يمكن حذف عملية تم تنفيذها");
        }
        boolean cancelled = it.optString("opitem_isSeen").equals("1");
        if (!cancelled && !it.optString("opitem_runningbyuser", "0").equals("0")) {
            throw new Fail("لا يمكن حذف عملية قيد التنفيذ");
        }
        put(it, "deleted", true);
        double refund = cancelled ? 0 : num(it.optString("opitem_total"));
        if (refund > 0) {
            credit(current, refund, "استرجاع مبلغ العملية المحذوفة رقم " + it.optString("opitem_id"));
            return ok("تم حذف العملية واسترجاع " + fmt(refund) + " ريال الى رصيدك");
        }
        return ok("تم حذف العملية");
    }

    private JSONObject addEditOp(Map<String, String> p, List<FormData.FilePart> uploads) {
        JSONObject op = find(operations, "operation_id", s(p, "operation_id"));
        if (op == null) {
            throw new Fail("من فضلك اختر نوع العملية");
        }
        List<String> fields = Arrays.asList(op.optString("operation_fields").split(","));
        String idget = id(s(p, "idget"));
        JSONObject old = idget.isEmpty() ? null : ownItem(idget);
        if (old != null && (old.optString("opitem_isDone").equals("1") || old.optString("opitem_isSeen").equals("1"))) {
            throw new Fail("لا يمكن تعديل عملية منفذة او ملغية");
        }
        String tel = digits(s(p, "tel"));
        String amount = s(p, "anothersum").trim();
        String unitId = s(p, "unit_id").trim();
        double base;
        if (!amount.isEmpty()) {
            // an edit sends back the stored price, which holds the item's tariff
            JSONObject oldTarif = old == null ? null : find(tariffs, "tarif_id", old.optString("opitem_typetarif"));
            base = positive(amount) - (oldTarif == null ? 0 : oldTarif.optDouble("tarif_price", 0));
        } else if (fields.contains("anothersum")) {
            throw new Fail("من فضلك اكتب المبلغ");
        } else if (fields.contains("radiounits")) {
            JSONObject unit = unitFor(op.optString("operation_id"), tel, unitId);
            if (unit == null) {
                throw new Fail("من فضلك اختر الوحدة او العرض المطلوب");
            }
            base = num(unit.optString(priceKey(unit)));
        } else {
            base = op.optDouble("price", 0);
        }
        String tarif = s(p, "typetarif").trim();
        if (!tarif.isEmpty() && !tarif.equals("no") && !tarif.equals("-1")) {
            JSONObject t = find(tariffs, "tarif_id", tarif);
            if (t == null) {
                throw new Fail("نوع الباقة غير معروف");
            }
            base += t.optDouble("tarif_price", 0);
        } else if (fields.contains("typetarif")) {
            throw new Fail("من فضلك اختر نوع الباقة");
        }
        double percent = op.optBoolean("fee_by_network") ? networkPercent(tel) : op.optDouble("fee_percent", 0);
        double fee = fee(base, percent);
        double total = base + fee;

        JSONObject it = old != null ? old : obj("opitem_id", String.valueOf(nextId(items, "opitem_id")),
                "client_id", current.optInt("client_id"), "opitem_date_posted", now(), "notified", false);
        String what = op.optString("operation_name") + " - عملية رقم " + it.optString("opitem_id");
        double delta = total - (old == null ? 0 : num(old.optString("opitem_total")));
        if (delta > 0.0001) {
            charge(current, delta, old == null ? what : "تعديل " + what);
        } else if (delta < -0.0001) {
            credit(current, -delta, "تعديل " + what);
        }
        put(it, "opitem_operation_id", op.optString("operation_id"));
        put(it, "opitem_name_op", op.optString("operation_name"));
        put(it, "opitem_client_id", String.valueOf(current.optInt("client_id")));
        put(it, "opitem_typeoperation", s(p, "typeoperation"));
        put(it, "opitem_typetarif", tarif.equals("no") || tarif.equals("-1") ? "" : tarif);
        // the tariff spinner's placeholder id, so fillFrmData finds a position when none was chosen
        put(it, "opitem_tarif_id", it.optString("opitem_typetarif").isEmpty() ? "no" : it.optString("opitem_typetarif"));
        put(it, "opitem_name", s(p, "name_c"));
        put(it, "opitem_number_reg", s(p, "number_reg"));
        put(it, "opitem_number_sim", s(p, "number_sim").trim());
        put(it, "opitem_tel", tel);
        put(it, "opitem_date_issue", date(s(p, "yis"), s(p, "mis"), s(p, "dis")));
        put(it, "opitem_date_bd", date(s(p, "ybd"), s(p, "mbd"), s(p, "dbd")));
        put(it, "opitem_anothersum", s(p, "solfa").equals("solfa") ? fmt(base) : "0");
        put(it, "opitem_price", fmt(base));
        put(it, "opitem_fee", fmt(fee));
        put(it, "opitem_total", fmt(total));
        put(it, "opitem_notes", s(p, "txt_notes"));
        put(it, "opitem_sender", s(p, "sender"));
        put(it, "opitem_receiver", s(p, "receiver"));
        put(it, "opitem_address", s(p, "address"));
        put(it, "opitem_transno", s(p, "transno"));
        put(it, "opitem_transname", s(p, "transname"));
        put(it, "opitem_unit_id", unitId.equals("-1") || unitId.isEmpty() ? it.optString("opitem_unit_id") : unitId);
        put(it, "opitem_paytype", s(p, "paytype"));
        put(it, "opitem_path_img", joinPaths(it.optString("opitem_path_img"),
                store(uploads, "operations", "op" + it.optString("opitem_id"))));
        completeItem(it);
        if (old == null) {
            items.add(it);
        }
        JSONObject sim = find(sims, "simlist_number", it.optString("opitem_number_sim"));
        if (sim != null) {
            put(sim, "used", true);
        }
        JSONObject data = pick(it, "opitem_id", "opitem_date_posted", "opitem_price", "opitem_fee", "opitem_total",
                "opitem_path_img");
        return ok(old == null
                ? "تم تقديم العملية بنجاح، تم خصم " + fmt(total) + " ريال من رصيدك"
                : "تم تعديل العملية رقم " + it.optString("opitem_id") + " بنجاح", data);
    }

    /** The unit or offer the app lists for this operation and phone prefix, by its id. */
    private JSONObject unitFor(String operationId, String tel, String unitId) {
        String prefix = tel.length() >= 2 ? tel.substring(0, 2) : "";
        List<List<JSONObject>> lists = new ArrayList<>();
        if (operationId.equals("126")) {
            String kind = prefix.equals("73") ? "mtn" : prefix.equals("71") ? "saba"
                    : prefix.equals("77") ? "mobile" : prefix.equals("70") ? "why" : "";
            if (kind.isEmpty()) {
                throw new Fail("رقم الهاتف لا يتبع شبكة معروفة");
            }
            lists.add(units.get(kind));
        } else if (operationId.equals("135")) {
            lists.add(offers.get("mtn"));
        } else if (operationId.equals("162")) {
            lists.add(offers.get("saba"));
        } else {
            lists.addAll(units.values());
            lists.addAll(offers.values());
        }
        for (List<JSONObject> list : lists) {
            for (JSONObject unit : list) {
                String idKey = unit.has("id") ? "id" : priceKey(unit).replace("_price", "_id");
                if (unit.optString(idKey).equals(unitId) && !unit.optString("parent_id").equals("0")) {
                    return unit;
                }
            }
        }
        return null;
    }

    private static String priceKey(JSONObject unit) {
        for (Iterator<String> it = unit.keys(); it.hasNext(); ) {
            String k = it.next();
            if (k.endsWith("_price")) {
                return k;
            }
        }
        return "price";
    }

    private double networkPercent(String tel) {
        String d = digits(tel);
        Double percent = d.length() >= 2 ? networkPercent.get(d.substring(0, 2)) : null;
        if (percent == null) {
            throw new Fail("رقم الهاتف لا يتبع شبكة معروفة");
        }
        return percent;
    }

    private static double fee(double amount, double percent) {
        return Math.round(amount * percent) / 100.0;
    }

    private JSONObject checkNotifications() {
        JSONArray data = new JSONArray();
        for (JSONObject it : itemsOf(current)) {
            if (it.optString("opitem_isDone").equals("1") && !it.optBoolean("notified")) {
                put(it, "notified", true);
                data.put(obj("opitem_id", it.optString("opitem_id"), "operation_name", operationName(it)));
            }
        }
        return ok("ok", data);
    }

    // ------------------------------------------------------------------ chat

    private JSONObject getMsgs(Map<String, String> p) {
        JSONObject it = ownItem(id(s(p, "opitem_id")));
        int after = toInt(s(p, "lastidmsg"));
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject m : messages) {
            if (m.optString("msg_post_id").equals(it.optString("opitem_id")) && !m.optBoolean("deleted")
                    && m.optInt("msg_id") > after) {
                list.add(m);
            }
        }
        list.sort(Comparator.comparingInt(m -> m.optInt("msg_id")));
        if (list.isEmpty()) {
            throw new Fail(after > 0 ? "لا توجد رسائل جديدة" : "لا توجد رسائل بعد");
        }
        if (after <= 0 && list.size() > 50) {
            list = list.subList(list.size() - 50, list.size());
        }
        JSONArray data = new JSONArray();
        for (JSONObject m : list) {
            data.put(messageView(m));
        }
        return ok("ok", data);
    }

    private JSONObject addMsg(Map<String, String> p) {
        JSONObject it = ownItem(id(s(p, "opitem_id")));
        String text = s(p, "msg_text");
        if (text.trim().isEmpty()) {
            throw new Fail("اكتب نص الرسالة");
        }
        String cid = String.valueOf(current.optInt("client_id"));
        JSONObject m = obj("msg_id", String.valueOf(nextId(messages, "msg_id")), "msg_post_id", it.optString("opitem_id"),
                "msg_from", cid, "msg_to", SHOP_USER, "type", "c_" + cid, "msg_text", text,
                "msg_date_posted", now(), "isseen", "0", "reported", true);
        messages.add(m);
        return ok("تم ارسال الرسالة", pick(m, "msg_id", "msg_date_posted", "msg_post_id"));
    }

    private JSONObject setMsgSeen(Map<String, String> p) {
        JSONObject it = ownItem(id(s(p, "opitem_id")));
        String own = "c_" + current.optInt("client_id");
        for (JSONObject m : messages) {
            if (m.optString("msg_post_id").equals(it.optString("opitem_id")) && !m.optString("type").equals(own)) {
                put(m, "isseen", "1");
                put(m, "reported", true);
            }
        }
        return ok("ok");
    }

    private JSONObject delMsg(Map<String, String> p) {
        JSONObject m = find(messages, "msg_id", s(p, "msg_id"));
        if (m == null || m.optBoolean("deleted") || ownItemOrNull(m.optString("msg_post_id")) == null) {
            throw new Fail("الرسالة غير موجودة");
        }
        if (!m.optString("type").equals("c_" + current.optInt("client_id"))) {
            throw new Fail("لا يمكنك حذف رسائل الادارة");
        }
        put(m, "deleted", true);
        return ok("تم حذف الرسالة");
    }

    private JSONObject notemsg() {
        Map<String, Integer> counts = new LinkedHashMap<>();
        String own = "c_" + current.optInt("client_id");
        for (JSONObject m : messages) {
            JSONObject it = ownItemOrNull(m.optString("msg_post_id"));
            if (it != null && !m.optBoolean("deleted") && !m.optString("type").equals(own)
                    && m.optString("isseen").equals("0") && !m.optBoolean("reported")) {
                put(m, "reported", true);
                counts.merge(it.optString("opitem_id"), 1, Integer::sum);
            }
        }
        JSONArray data = new JSONArray();
        for (Map.Entry<String, Integer> e : counts.entrySet()) {
            data.put(obj("msg_post_id", e.getKey(), "operation_name", operationName(item(toInt(e.getKey()))),
                    "nummsgs", String.valueOf(e.getValue())));
        }
        return ok("ok", data);
    }

    // ------------------------------------------------------------------ notes

    private JSONObject notifyNotes() {
        JSONArray data = new JSONArray();
        for (JSONObject n : notesOf(current)) {
            if (!n.optBoolean("read") && !n.optBoolean("reported")) {
                put(n, "reported", true);
                data.put(noteView(n));
            }
        }
        return ok("ok", data);
    }

    private JSONObject getDataNotes(Map<String, String> p) {
        JSONArray data = new JSONArray();
        for (JSONObject n : page(notesOf(current), "notes_id", s(p, "lastid"))) {
            data.put(noteView(n));
            put(n, "read", true);
            put(n, "reported", true);
        }
        return ok("ok", data);
    }

    private JSONObject deleteNote(Map<String, String> p) {
        JSONObject n = find(notesOf(current), "nc_id", s(p, "nc_id"));
        if (n == null) {
            throw new Fail("الاشعار غير موجود");
        }
        put(n, "deleted", true);
        return ok("تم حذف الاشعار");
    }

    private void addNote(JSONObject client, String text, String type, String ids) {
        int notesId = nextId(notes, "notes_id");
        notes.add(obj("notes_id", String.valueOf(notesId), "nc_id", String.valueOf(nextId(notes, "nc_id")),
                "client_id", client.optInt("client_id"), "notes_text", text, "notes_type", type, "notes_ids", ids,
                "notes_date_posted", now(), "read", false, "reported", false));
    }

    // ------------------------------------------------------------------ money

    private JSONObject getDataDaily(Map<String, String> p) {
        JSONArray data = new JSONArray();
        for (JSONObject st : page(statementsOf(current), "daily_id", s(p, "lastid"))) {
            data.put(pick(st, "daily_id", "daily_toyou", "daily_mustyou", "daily_note", "daily_date"));
        }
        return ok("ok", data);
    }

    private JSONObject getReport() {
        double must = 0;
        double paid = 0;
        for (JSONObject st : statementsOf(current)) {
            must += num(st.optString("daily_mustyou"));
            paid += num(st.optString("daily_toyou"));
        }
        return ok("ok", obj("summust", fmt(must) + " ريال", "sumpaids", fmt(paid) + " ريال",
                "balance", fmt(balance(current)) + " ريال"));
    }

    private JSONObject transfer(Map<String, String> p) {
        JSONObject to = clientByIdOrPhone(s(p, "tocid"));
        if (to == null) {
            throw new Fail("رقم العميل غير صحيح");
        }
        if (to == current) {
            throw new Fail("لا يمكنك التحويل الى حسابك");
        }
        double amount = positive(s(p, "amount"));
        charge(current, amount, "تحويل الى العميل " + to.optInt("client_id") + " " + to.optString("name"));
        credit(to, amount, "تحويل من العميل " + current.optInt("client_id") + " " + current.optString("name"));
        addNote(to, "وصلك تحويل بمبلغ " + fmt(amount) + " ريال من " + current.optString("name"), "1", "");
        return ok("تم تحويل مبلغ " + fmt(amount) + " ريال الى " + to.optString("name") + ". رصيدك الحالي: "
                + fmt(balance(current)));
    }

    private void charge(JSONObject client, double amount, String note) {
        if (amount > balance(client) + 0.0001) {
            throw new Fail("رصيدك غير كافٍ لاتمام العملية، رصيدك الحالي: " + fmt(balance(client)) + " ريال والمطلوب: "
                    + fmt(amount) + " ريال");
        }
        put(client, "balance", round(balance(client) - amount));
        statements.add(obj("daily_id", String.valueOf(nextId(statements, "daily_id")), "client_id", client.optInt("client_id"),
                "daily_toyou", "0", "daily_mustyou", fmt(amount), "daily_note", note, "daily_date", now()));
    }

    private void credit(JSONObject client, double amount, String note) {
        put(client, "balance", round(balance(client) + amount));
        statements.add(obj("daily_id", String.valueOf(nextId(statements, "daily_id")), "client_id", client.optInt("client_id"),
                "daily_toyou", fmt(amount), "daily_mustyou", "0", "daily_note", note, "daily_date", now()));
    }

    private static double balance(JSONObject client) {
        return client.optDouble("balance", 0);
    }

    // ------------------------------------------------------------------ phone companies

    private JSONObject mobile(Map<String, String> p) {
        String number = digits(s(p, "mobile"));
        JSONObject rec = phones.get(number);
        if (rec == null || !rec.optString("kind").equals("mobile")) {
            throw new Fail("الرقم " + number + " غير موجود لدى الشركة");
        }
        return rec;
    }

    private static String status(String number, JSONObject rec) {
        String money = rec.optString("typepaid").equals("postpaid")
                ? "الفاتورة: " + fmt(rec.optDouble("bill", 0)) : "الرصيد: " + fmt(rec.optDouble("balance", 0));
        return "الرقم: " + number + " - " + money + " - نوع الدفع:" + rec.optString("typepaid");
    }

    private JSONArray packagesOf(JSONObject rec) {
        JSONArray out = new JSONArray();
        JSONArray pk = rec.optJSONArray("packages");
        for (int i = 0; pk != null && i < pk.length(); i++) {
            JSONObject p = pk.optJSONObject(i);
            out.put(obj("offerId", p.optString("offerId"), "offerName", p.optString("offerName"),
                    "offerStartDate", p.optString("offerStartDate"), "offerEndDate", p.optString("offerEndDate"),
                    "baga_key", p.optString("offerId"), "baga_name", p.optString("offerName")));
        }
        return out;
    }

    private JSONObject queryBalance(Map<String, String> p) {
        JSONObject rec = mobile(p);
        JSONArray offersForLine = new JSONArray();
        for (JSONObject b : bagat) {
            if (b.optString("baga_paid").equals(rec.optString("typepaid")) && b.optString("baga_key").length() >= 3) {
                offersForLine.put(pick(b, "baga_key", "baga_arname", "baga_price"));
            }
        }
        JSONObject reply = ok(status(digits(s(p, "mobile")), rec), offersForLine);
        put(reply, "typepaid", rec.optString("typepaid"));
        put(reply, "offers", packagesOf(rec));
        return reply;
    }

    private JSONObject queryBagat(Map<String, String> p) {
        bagatAllowed();
        JSONObject rec = mobile(p);
        JSONObject reply = ok(status(digits(s(p, "mobile")), rec), packagesOf(rec));
        put(reply, "typepaid", rec.optString("typepaid"));
        return reply;
    }

    private JSONObject getDataBagat(Map<String, String> p) {
        bagatAllowed();
        JSONObject rec = mobile(p);
        String type = s(p, "typepaid").trim().isEmpty() ? rec.optString("typepaid") : s(p, "typepaid").trim();
        JSONArray data = new JSONArray();
        for (JSONObject b : bagat) {
            if (b.optString("baga_paid").equals(type)) {
                data.put(pick(b, "baga_key", "baga_arname", "baga_paid", "baga_typeline", "baga_price"));
            }
        }
        return ok("ok", data);
    }

    private JSONObject checkSolfa(Map<String, String> p) {
        JSONObject rec = mobile(p);
        boolean owes = rec.optString("solfa").equals("2");
        JSONObject reply = ok(owes ? "على الرقم سلفة بمبلغ 120 ريال" : "لا توجد سلفة على الرقم");
        put(reply, "solfa", owes ? "2" : "1");
        return reply;
    }

    private JSONObject billBalance(Map<String, String> p) {
        JSONObject rec = mobile(p);
        String number = digits(s(p, "mobile"));
        double amount = positive(s(p, "amount"));
        charge(current, amount, "تسديد رصيد للرقم " + number);
        payLine(rec, amount);
        return ok("تم تسديد مبلغ " + fmt(amount) + " ريال للرقم " + number + ". " + status(number, rec));
    }

    /** Money paid to a line: a postpaid bill goes down, a prepaid balance goes up. */
    private static void payLine(JSONObject rec, double amount) {
        if (rec.optString("typepaid").equals("postpaid")) {
            put(rec, "bill", round(rec.optDouble("bill", 0) - amount));
        } else {
            put(rec, "balance", round(rec.optDouble("balance", 0) + amount));
        }
    }

    private JSONObject paidOffer(Map<String, String> p) {
        bagatAllowed();
        JSONObject rec = mobile(p);
        String number = digits(s(p, "mobile"));
        JSONObject offer = catalogue(s(p, "offer_key"), rec);
        double amount = positive(s(p, "amount"));
        double price = num(offer.optString("baga_price"));
        boolean owes = rec.optString("solfa").equals("2");
        double needed = price + (owes ? 120 : 0);
        if (amount + 0.0001 < needed) {
            throw new Fail("المبلغ اقل من سعر الباقة" + (owes ? " مع السلفة" : "") + ": " + fmt(needed) + " ريال");
        }
        charge(current, amount, "تسديد باقة " + offer.optString("baga_arname") + " للرقم " + number);
        if (owes) {
            put(rec, "solfa", "0");
        }
        activate(rec, offer);
        if (amount - needed > 0.0001) {
            payLine(rec, amount - needed);
        }
        return ok("تم تسديد باقة " + offer.optString("baga_arname") + " للرقم " + number + " بمبلغ " + fmt(amount) + " ريال");
    }

    private JSONObject actionBaga(Map<String, String> p) {
        bagatAllowed();
        JSONObject rec = mobile(p);
        String number = digits(s(p, "mobile"));
        String key = s(p, "bagakey");
        String action = s(p, "action");
        JSONObject active = activePackage(rec, key);
        if (action.equals("Remove")) {
            if (active == null) {
                throw new Fail("الباقة غير مفعلة على الرقم");
            }
            JSONArray kept = new JSONArray();
            JSONArray pk = rec.optJSONArray("packages");
            for (int i = 0; i < pk.length(); i++) {
                if (pk.optJSONObject(i) != active) {
                    kept.put(pk.optJSONObject(i));
                }
            }
            put(rec, "packages", kept);
            return ok("تم الغاء الباقة " + active.optString("offerName") + " من الرقم " + number);
        }
        if (!action.equals("New") && !action.equals("Renew")) {
            throw new Fail("الاجراء غير معروف");
        }
        JSONObject offer = catalogue(key, rec);
        if (action.equals("New") && active != null) {
            throw new Fail("الباقة مفعلة مسبقاً على الرقم");
        }
        if (action.equals("Renew") && active == null) {
            throw new Fail("الباقة غير مفعلة على الرقم، اختر جديد");
        }
        double price = num(offer.optString("baga_price"));
        if (rec.optString("typepaid").equals("postpaid")) {
            put(rec, "bill", round(rec.optDouble("bill", 0) + price));
        } else {
            if (rec.optDouble("balance", 0) + 0.0001 < price) {
                throw new Fail("رصيد الرقم غير كافٍ: " + fmt(rec.optDouble("balance", 0)) + " وسعر الباقة " + fmt(price));
            }
            put(rec, "balance", round(rec.optDouble("balance", 0) - price));
        }
        activate(rec, offer);
        return ok((action.equals("New") ? "تم تفعيل الباقة " : "تم تجديد الباقة ") + offer.optString("baga_arname")
                + " على الرقم " + number);
    }

    private JSONObject catalogue(String key, JSONObject rec) {
        JSONObject offer = find(bagat, "baga_key", key);
        if (offer == null || key.length() < 3) {
            throw new Fail("الباقة غير موجودة");
        }
        if (!offer.optString("baga_paid").equals(rec.optString("typepaid"))) {
            throw new Fail("الباقة غير متاحة لهذا النوع من الخطوط");
        }
        return offer;
    }

    private static JSONObject activePackage(JSONObject rec, String key) {
        JSONArray pk = rec.optJSONArray("packages");
        for (int i = 0; pk != null && i < pk.length(); i++) {
            if (pk.optJSONObject(i).optString("offerId").equals(key)) {
                return pk.optJSONObject(i);
            }
        }
        return null;
    }

    /** Starts the package now, or extends an active one from its end date. */
    private static void activate(JSONObject rec, JSONObject offer) {
        LocalDateTime now = LocalDateTime.now();
        JSONObject active = activePackage(rec, offer.optString("baga_key"));
        if (active == null) {
            active = obj("offerId", offer.optString("baga_key"), "offerName", offer.optString("baga_arname"),
                    "offerStartDate", now.format(PACKAGE_STAMP));
            JSONArray pk = rec.optJSONArray("packages");
            if (pk == null) {
                pk = new JSONArray();
                put(rec, "packages", pk);
            }
            pk.put(active);
        }
        LocalDateTime from = now;
        try {
            LocalDateTime end = LocalDateTime.parse(active.optString("offerEndDate"), PACKAGE_STAMP);
            if (end.isAfter(now)) {
                from = end;
            }
        } catch (RuntimeException ignored) {
            // no end date yet
        }
        put(active, "offerEndDate", from.plusDays(Math.max(1, offer.optInt("days", 30))).format(PACKAGE_STAMP));
    }

    private void bagatAllowed() {
        if (!current.optString("isbagat", "0").equals("1")) {
            throw new Fail("خدمة الباقات غير مفعلة لحسابك");
        }
    }

    /** AdslActivity: action query|bill, numtype 4 (landline) | 5 (ADSL). */
    private JSONObject landline(Map<String, String> p) {
        String number = digits(s(p, "mobile"));
        String kind = s(p, "numtype").equals("5") ? "adsl" : s(p, "numtype").equals("4") ? "landline" : "";
        if (kind.isEmpty()) {
            throw new Fail("اختر من فضلك النوع");
        }
        JSONObject rec = phones.get(number);
        if (rec == null || !rec.optString("kind").equals(kind)) {
            throw new Fail("الرقم " + number + " غير موجود في سجلات " + (kind.equals("adsl") ? "الانترنت الارضي" : "الهاتف الثابت"));
        }
        String due = "المبلغ المستحق: " + fmt(rec.optDouble("bill", 0)) + " ريال";
        if (s(p, "action").equals("query")) {
            return ok("الرقم: " + number + " - الاسم: " + rec.optString("name") + " - " + due);
        }
        if (!s(p, "action").equals("bill")) {
            throw new Fail("الاجراء غير معروف");
        }
        double amount = positive(s(p, "amount"));
        charge(current, amount, "تسديد " + (kind.equals("adsl") ? "الانترنت الارضي" : "الهاتف الثابت") + " للرقم " + number);
        put(rec, "bill", round(rec.optDouble("bill", 0) - amount));
        return ok("تم تسديد مبلغ " + fmt(amount) + " ريال للرقم " + number + ". المبلغ المستحق: "
                + fmt(rec.optDouble("bill", 0)) + " ريال");
    }

    // ------------------------------------------------------------------ records

    private void completeItem(JSONObject it) {
        for (String f : ITEM_FIELDS) {
            if (!it.has(f)) {
                String empty = f.equals("opitem_date_issue") || f.equals("opitem_date_bd") ? "0000-00-00"
                        : f.equals("opitem_date_done") ? "00:00:00 0000:00:00"
                        : f.equals("opitem_tarif_id") ? "no"
                        : f.equals("opitem_isDone") || f.equals("opitem_isSeen") || f.equals("opitem_runningbyuser")
                        || f.equals("opitem_anothersum") ? "0" : "";
                put(it, f, empty);
            }
        }
        if (it.optString("opitem_name_op").isEmpty()) {
            put(it, "opitem_name_op", operationName(it));
        }
        if (it.optString("opitem_client_id").isEmpty()) {
            put(it, "opitem_client_id", String.valueOf(it.optInt("client_id")));
        }
    }

    private JSONObject itemView(JSONObject it) {
        JSONObject v = new JSONObject();
        for (Iterator<String> keys = it.keys(); keys.hasNext(); ) {
            String k = keys.next();
            if (k.startsWith("opitem_")) {
                put(v, k, it.optString(k));
            }
        }
        put(v, "operation_name", operationName(it));
        return v;
    }

    private static JSONObject messageView(JSONObject m) {
        return pick(m, "msg_id", "msg_post_id", "msg_from", "msg_to", "type", "msg_text", "msg_date_posted", "isseen");
    }

    private static JSONObject noteView(JSONObject n) {
        JSONObject v = pick(n, "notes_id", "nc_id", "notes_text", "notes_type", "notes_ids", "notes_date_posted");
        put(v, "nc_isreadbyclient", n.optBoolean("read") ? "1" : "0");
        return v;
    }

    private String operationName(JSONObject it) {
        JSONObject op = it == null ? null : find(operations, "operation_id", it.optString("opitem_operation_id"));
        return op == null ? "" : op.optString("operation_name");
    }

    private JSONObject ownItemOrNull(String opitemId) {
        for (JSONObject it : itemsOf(current)) {
            if (it.optString("opitem_id").equals(opitemId)) {
                return it;
            }
        }
        return null;
    }

    private JSONObject ownItem(String opitemId) {
        JSONObject it = ownItemOrNull(opitemId);
        if (it == null) {
            throw new Fail("العملية غير موجودة");
        }
        return it;
    }

    private List<JSONObject> itemsOf(JSONObject client) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject it : items) {
            if (it.optInt("client_id") == client.optInt("client_id") && !it.optBoolean("deleted")) {
                out.add(it);
            }
        }
        return out;
    }

    private List<JSONObject> notesOf(JSONObject client) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject n : notes) {
            if (n.optInt("client_id") == client.optInt("client_id") && !n.optBoolean("deleted")) {
                out.add(n);
            }
        }
        return out;
    }

    private List<JSONObject> statementsOf(JSONObject client) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject st : statements) {
            if (st.optInt("client_id") == client.optInt("client_id")) {
                out.add(st);
            }
        }
        return out;
    }

    private JSONObject clientByPhone(String number) {
        String d = localNumber(number);
        if (d.isEmpty()) {
            return null;
        }
        for (JSONObject c : clients) {
            if (localNumber(c.optString("tel")).equals(d)) {
                return c;
            }
        }
        return null;
    }

    private JSONObject clientByIdOrPhone(String text) {
        String d = digits(text);
        if (d.isEmpty()) {
            return null;
        }
        JSONObject c = d.length() < 7 ? client(toInt(d)) : null;
        return c != null ? c : clientByPhone(d);
    }

    /** Newest first, ids below lastid (all when lastid is empty), one page. */
    private List<JSONObject> page(List<JSONObject> list, String idKey, String lastid) {
        int below = toInt(lastid);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list) {
            if (below <= 0 || o.optInt(idKey) < below) {
                out.add(o);
            }
        }
        out.sort(Comparator.comparingInt((JSONObject o) -> o.optInt(idKey)).reversed());
        return out.size() > pageSize ? out.subList(0, pageSize) : out;
    }

    private String store(List<FormData.FilePart> uploads, String folder, String prefix) {
        List<String> paths = new ArrayList<>();
        for (FormData.FilePart part : uploads) {
            if (!part.name.startsWith("uploaded_file") || part.data.length == 0) {
                continue;
            }
            String name = part.fileName.toLowerCase(Locale.ROOT);
            String ext = name.matches(".*\\.(jpg|jpeg|png|gif)$") ? name.substring(name.lastIndexOf('.')) : ".jpg";
            String rel = "uploads/" + folder + "/" + prefix + "_" + (files.size() + 1) + ext;
            try {
                Path target = uploadDir.resolve(rel);
                Files.createDirectories(target.getParent());
                Files.write(target, part.data);
                files.put(rel, target.toFile());
                paths.add(rel);
            } catch (IOException e) {
                throw new Fail("تعذر حفظ الصورة");
            }
        }
        return String.join("@", paths);
    }

    private static String joinPaths(String old, String added) {
        if (old.isEmpty()) {
            return added;
        }
        return added.isEmpty() ? old : old + "@" + added;
    }

    private String randomHex() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) {
            hex.append(String.format("%02x", x & 0xff));
        }
        return hex.toString();
    }

    // ------------------------------------------------------------------ small helpers

    private static JSONObject ok(String success) {
        return obj("success", success, "error", "");
    }

    private static JSONObject ok(String success, Object data) {
        return obj("success", success, "error", "", "data", data);
    }

    /** Copies of the records with every value as a string (the app reads them as strings). */
    private static JSONArray views(List<JSONObject> list) {
        JSONArray out = new JSONArray();
        for (JSONObject o : list) {
            JSONObject v = new JSONObject();
            for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
                String k = keys.next();
                put(v, k, o.optString(k));
            }
            out.put(v);
        }
        return out;
    }

    private static JSONObject pick(JSONObject o, String... keys) {
        JSONObject v = new JSONObject();
        for (String k : keys) {
            Object value = o.opt(k);
            put(v, k, value instanceof Number ? fmt(((Number) value).doubleValue()) : o.optString(k));
        }
        return v;
    }

    static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            put(o, (String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    private static JSONObject obj(JSONObject maybe) {
        return maybe == null ? new JSONObject() : maybe;
    }

    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static JSONObject copy(JSONObject o) {
        JSONObject c = new JSONObject();
        for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
            String k = keys.next();
            put(c, k, o.opt(k));
        }
        return c;
    }

    private static void addAll(List<JSONObject> list, JSONArray array) {
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o != null) {
                list.add(o);
            }
        }
    }

    private static JSONObject find(List<JSONObject> list, String key, String value) {
        for (JSONObject o : list) {
            if (o.optString(key).equals(value)) {
                return o;
            }
        }
        return null;
    }

    private static int nextId(List<JSONObject> list, String key) {
        int max = 0;
        for (JSONObject o : list) {
            max = Math.max(max, o.optInt(key));
        }
        return max + 1;
    }

    /** A request value; "null" (a missing value the app stringified) counts as empty. */
    private static String s(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null || v.equals("null") ? "" : v;
    }

    /** An id value: empty for "", "null", "0" and anything not a positive number. */
    private static String id(String v) {
        return toInt(v) > 0 ? v.trim() : "";
    }

    private static int toInt(String v) {
        try {
            return Integer.parseInt(v.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static double num(String v) {
        try {
            return Double.parseDouble(v.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static double positive(String v) {
        double d;
        try {
            d = Double.parseDouble(v.trim());
        } catch (RuntimeException e) {
            throw new Fail("المبلغ غير صحيح");
        }
        if (!(d > 0) || Double.isInfinite(d)) {
            throw new Fail("المبلغ غير صحيح");
        }
        return d;
    }

    private static double round(double d) {
        return Math.round(d * 100) / 100.0;
    }

    /** 50000.0 -> "50000", 10.05 -> "10.05". */
    public static String fmt(double d) {
        double r = round(d);
        if (r == Math.rint(r)) {
            return String.valueOf((long) r);
        }
        return String.format(Locale.ROOT, "%.2f", r).replaceAll("0$", "");
    }

    private static String digits(String v) {
        return v.replaceAll("[^0-9]", "");
    }

    /** A phone number without the country prefix: "+967 77-123 4567" -> "771234567". */
    private static String localNumber(String v) {
        String d = digits(v);
        if (d.startsWith("00967")) {
            d = d.substring(5);
        } else if (d.startsWith("967") && d.length() > 9) {
            d = d.substring(3);
        }
        return d;
    }

    private static String now() {
        return LocalDateTime.now().format(STAMP);
    }

    /** yis/mis/dis (or ybd/mbd/dbd) as yyyy-MM-dd; an unchosen part gives "0000-00-00". */
    private static String date(String y, String m, String d) {
        int yy = toInt(y);
        int mm = toInt(m);
        int dd = toInt(d);
        if (yy <= 0 || mm <= 0 || dd <= 0) {
            return "0000-00-00";
        }
        return String.format(Locale.ROOT, "%04d-%02d-%02d", yy, mm, dd);
    }

    /** A date typed in the search dialog (y-m-d or d-m-y, with - / or .) as yyyy-MM-dd. */
    private static String day(String text) {
        String[] parts = text.trim().split("[-/.\\s]+");
        if (parts.length == 3) {
            boolean yearFirst = parts[0].length() == 4;
            int y = toInt(yearFirst ? parts[0] : parts[2]);
            int m = toInt(parts[1]);
            int d = toInt(yearFirst ? parts[2] : parts[0]);
            if (y > 0 && m >= 1 && m <= 12 && d >= 1 && d <= 31) {
                return String.format(Locale.ROOT, "%04d-%02d-%02d", y, m, d);
            }
        }
        throw new Fail("صيغة التأريخ غير صحيحة، اكتبه بالشكل 2024-01-31");
    }
}
