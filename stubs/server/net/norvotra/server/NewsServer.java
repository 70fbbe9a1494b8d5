/*
 * Stand-in for the news server the app calls (its API, its web pages and its thumbnails), for the
 * tests and the start only; it is not built into the app. It serves on the loopback address and
 * port of the app's api_url, checks the Basic credentials, and keeps members, sessions, my lists,
 * follow-up requests, purchases, devices and push settings in memory. Its content (categories,
 * articles, static pages, one member) comes from stubs/server/news-data.json.
 *
 * Billing is a plain stand-in: purchases and paid registrations answer unpaid, and no member gets
 * a card or paid status, unless a test calls acceptPayments, giveCard or makePaid. The card token
 * host stand-in (TokenHost) starts and stops with this server.
 */
package net.norvotra.server;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsServer extends NanoHTTPD {

    public static final int PORT = 18080;
    public static final Path DATA = Paths.get("stubs", "server", "news-data.json");
    private static final String API = "/api/v1";
    private static final int PAGE = 8;
    private static final int HISTORY_PAGE = 5;
    private static final String UNPAID = "決済サービスに接続できません（スタンドイン）";
    private static final Pattern SESSION = Pattern.compile("(?:^|[;=\\s])sid=([0-9a-f-]+)");

    /** A member and what the server keeps for them. */
    public static class Member {
        final String id;
        final String password;
        boolean paid;
        final Map<Integer, Date> myList = new LinkedHashMap<>();
        final List<JSONObject> purchases = new ArrayList<>();
        final List<String[]> cards = new ArrayList<>(); // {last4, brand}
        int cardInUse = -1;
        int pendingPurchase;
        String checkKey = "";
        String deleteKey = "";
        String resignKey = "";

        Member(String id, String password) {
            this.id = id;
            this.password = password;
        }
    }

    private final JSONObject data;
    private final List<JSONObject> articles = new ArrayList<>();
    private final Map<String, Member> members = new HashMap<>();
    private final Map<String, Member> sessions = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<String, String> pushFlags = new HashMap<>();
    private final List<String> devices = new ArrayList<>();
    private final List<Map<String, String>> requests = new ArrayList<>();
    private String latestVersion;
    private String notice;
    private boolean pushFlagFails;
    private boolean acceptPayments;
    private final TokenHost tokenHost = new TokenHost();

    public NewsServer(Path dataFile) throws IOException, JSONException {
        super("127.0.0.1", PORT);
        data = new JSONObject(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8));
        JSONArray list = data.getJSONArray("articles");
        for (int i = 0; i < list.length(); i++) {
            articles.add(list.getJSONObject(i));
        }
        articles.sort(Comparator.comparingInt(a -> a.optInt("hours_ago")));
        JSONArray people = data.getJSONArray("members");
        for (int i = 0; i < people.length(); i++) {
            addMember(people.getJSONObject(i).getString("id"), people.getJSONObject(i).getString("password"));
        }
        latestVersion = data.getString("latest_version");
        notice = data.getString("notice");
    }

    /** Starts a server on the data file of stubs/server. */
    public static NewsServer launch() throws IOException, JSONException {
        NewsServer server = new NewsServer(DATA);
        server.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        return server;
    }

    @Override
    public void start(int timeout, boolean daemon) throws IOException {
        tokenHost.start(timeout, daemon);
        super.start(timeout, daemon);
    }

    @Override
    public void stop() {
        super.stop();
        tokenHost.stop();
    }

    // ---- what a test may set or read -------------------------------------------------------

    /** A newly published article, in the form of news-data.json's articles. */
    public synchronized void addArticle(JSONObject article) {
        articles.add(article);
        articles.sort(Comparator.comparingInt(a -> a.optInt("hours_ago")));
    }

    public synchronized void addMember(String id, String password) {
        members.put(id, new Member(id, password));
    }

    public synchronized void setLatestVersion(String version) {
        latestVersion = version;
    }

    /** The notice page's url on this server, or "" for no notice. */
    public synchronized void setNotice(boolean shown) {
        notice = shown ? "http://127.0.0.1:" + PORT + "/page/notice" : "";
    }

    public synchronized void failPushFlag(boolean fails) {
        pushFlagFails = fails;
    }

    public synchronized void acceptPayments() {
        acceptPayments = true;
    }

    public synchronized void giveCard(String memberId, String last4, String brand) {
        Member m = members.get(memberId);
        m.cards.add(new String[] {last4, brand});
        if (m.cardInUse < 0) {
            m.cardInUse = 0;
        }
    }

    public synchronized void makePaid(String memberId) {
        members.get(memberId).paid = true;
    }

    /** A purchase made outside the app (billing is a stand-in). */
    public synchronized void addPurchase(String memberId, int articleId) throws JSONException {
        buy(members.get(memberId), articleId);
    }

    public synchronized boolean isPaid(String memberId) {
        return members.get(memberId).paid;
    }

    /** Ends a member's sessions, as when they expire on the server. */
    public synchronized void endSessions(String memberId) {
        sessions.values().remove(members.get(memberId));
    }

    public synchronized boolean isLoggedIn(String memberId) {
        return sessions.containsValue(members.get(memberId));
    }

    public synchronized List<Integer> myList(String memberId) {
        return new ArrayList<>(members.get(memberId).myList.keySet());
    }

    public synchronized List<Integer> purchases(String memberId) {
        List<Integer> ids = new ArrayList<>();
        for (JSONObject p : members.get(memberId).purchases) {
            ids.add(p.optInt("post_id"));
        }
        return ids;
    }

    public synchronized List<String> cards(String memberId) {
        List<String> last4s = new ArrayList<>();
        for (String[] card : members.get(memberId).cards) {
            last4s.add(card[0]);
        }
        return last4s;
    }

    public synchronized int cardInUse(String memberId) {
        return members.get(memberId).cardInUse;
    }

    public synchronized List<String> devices() {
        return new ArrayList<>(devices);
    }

    public synchronized String token(String uuid) {
        return tokens.get(uuid);
    }

    public synchronized String pushFlag(String uuid) {
        return pushFlags.get(uuid);
    }

    /** Follow-up requests received, each with ID, uuid and comment. */
    public synchronized List<Map<String, String>> requests() {
        return new ArrayList<>(requests);
    }

    // ---- HTTP -------------------------------------------------------------------------------

    @Override
    public Response serve(IHTTPSession http) {
        try {
            Map<String, String> params = new HashMap<>();
            if (http.getMethod() == Method.POST) {
                http.parseBody(new HashMap<String, String>());
            }
            for (Map.Entry<String, List<String>> e : http.getParameters().entrySet()) {
                params.put(e.getKey(), e.getValue().isEmpty() ? "" : e.getValue().get(0));
            }
            String path = http.getUri();
            String cookie = http.getHeaders().get("cookie");
            synchronized (this) {
                if (path.startsWith(API + "/")) {
                    if (!basicAuth().equals(http.getHeaders().get("authorization"))) {
                        return json(Response.Status.UNAUTHORIZED, new JSONObject().put("status", "401"));
                    }
                    return api(path.substring(API.length()), params, cookie);
                }
                if (path.startsWith("/thumb/")) {
                    return newFixedLengthResponse(Response.Status.OK, "image/png",
                            new ByteArrayInputStream(png(path.hashCode())), -1);
                }
                if (path.startsWith("/page/")) {
                    return page(path.substring("/page/".length()), session(cookie));
                }
                if (path.equals("/wp-login.php") && "logout".equals(params.get("action"))) {
                    sessions.values().remove(session(cookie));
                    return html("ログアウト", "<p>ログアウトしました。</p>");
                }
            }
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found");
        } catch (IOException | ResponseException | JSONException | RuntimeException e) {
            e.printStackTrace();
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", String.valueOf(e));
        }
    }

    private String basicAuth() throws JSONException {
        JSONObject basic = data.getJSONObject("basic");
        String creds = basic.getString("user") + ":" + basic.getString("password");
        return "Basic " + Base64.getEncoder().encodeToString(creds.getBytes(StandardCharsets.UTF_8));
    }

    private Member session(String cookie) {
        Matcher m = SESSION.matcher(cookie == null ? "" : cookie);
        return m.find() ? sessions.get(m.group(1)) : null;
    }

    private Response api(String path, Map<String, String> p, String cookie) throws JSONException {
        Member member = session(cookie);
        JSONObject ok = new JSONObject().put("status", "200");
        switch (path) {
            case "/register_uuid":
                if (!devices.contains(p.get("uuid"))) {
                    devices.add(p.get("uuid"));
                }
                return json(ok);
            case "/get_information":
                return json(new JSONObject().put("url", notice));
            case "/getversion":
                return json(ok.put("version", latestVersion));
            case "/categories":
                return json(new JSONObject().put("list", data.getJSONArray("categories")));
            case "/getcolor/":
                return json(data.getJSONObject("color"));
            case "/getmemberinfo":
                String state = member == null ? "0" : member.paid ? "2" : "1";
                return json(new JSONObject().put("members", state)
                        .put("detail_status", member == null ? "0" : member.paid ? "5" : "1"));
            case "/staticpageurls":
                JSONObject pages = new JSONObject();
                JSONArray list = data.getJSONArray("static_pages");
                for (int i = 0; i < list.length(); i++) {
                    JSONObject page = list.getJSONObject(i);
                    pages.put(page.getString("name"), new JSONObject().put("id", page.getInt("id"))
                            .put("label", page.getString("label")).put("url", pageUrl(page.getString("name"))));
                }
                return json(pages);
            case "/articlelist":
                return json(new JSONObject().put("list", headlines(p)));
            case "/pagecontents":
                return pageContents(p.get("ID"), member);
            case "/login":
                Member known = members.get(p.get("id"));
                if (known == null) {
                    return json(Response.Status.BAD_REQUEST, new JSONObject().put("status", "400"));
                }
                if (!known.password.equals(p.get("pass"))) {
                    return json(Response.Status.UNAUTHORIZED, new JSONObject().put("status", "401"));
                }
                return loggedIn(known, ok);
            case "/signup":
                String id = p.get("id");
                if (id == null || members.containsKey(id) || !id.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
                        || p.get("pass") == null || p.get("pass").isEmpty()) {
                    return json(Response.Status.UNAUTHORIZED, new JSONObject().put("status", "401"));
                }
                addMember(id, p.get("pass"));
                return loggedIn(members.get(id), ok);
            case "/addmotto":
                requests.add(p);
                return json(ok);
            case "/register_token":
                tokens.put(p.get("uuid"), p.get("token"));
                return json(ok);
            case "/set_push_notification_flag":
                if (pushFlagFails) {
                    return json(Response.Status.INTERNAL_ERROR, new JSONObject().put("status", "500"));
                }
                pushFlags.put(p.get("uuid"), p.get("flag"));
                return json(ok);
            default:
                break;
        }
        if (member == null) {
            return json(Response.Status.BAD_REQUEST, new JSONObject().put("status", "400"));
        }
        return memberApi(path, p, member, ok);
    }

    /** The calls that need a logged-in member. */
    private Response memberApi(String path, Map<String, String> p, Member member, JSONObject ok) throws JSONException {
        switch (path) {
            case "/addmylist":
                int id = Integer.parseInt(p.get("ID"));
                boolean added = !member.myList.containsKey(id);
                if (added) {
                    member.myList.put(id, new Date());
                }
                return json(ok.put("result", String.valueOf(added)));
            case "/get_mylist":
                JSONArray entries = new JSONArray();
                for (Map.Entry<Integer, Date> e : member.myList.entrySet()) {
                    JSONObject a = article(e.getKey());
                    entries.put(new JSONObject().put("created_at", date(e.getValue())).put("post_id", String.valueOf(e.getKey()))
                            .put("post_title", a.getString("title")).put("url", a.getString("url")));
                }
                return json(new JSONObject().put("mylists", entries));
            case "/get_payment_history":
                int page = Integer.parseInt(p.getOrDefault("page", "0"));
                JSONArray history = new JSONArray();
                for (int i = page * HISTORY_PAGE; i < Math.min(member.purchases.size(), (page + 1) * HISTORY_PAGE); i++) {
                    history.put(member.purchases.get(i));
                }
                return json(new JSONObject().put("data", history));
            case "/preparepurchase":
                int item = Integer.parseInt(p.get("ID"));
                if (bought(member, item)) {
                    return json(ok.put("code", "0").put("article", detail(article(item))));
                }
                member.pendingPurchase = item;
                return json(ok.put("code", "0").put("data", new JSONObject().put("client_key", "ck-" + UUID.randomUUID())
                        .put("cards", cards(member))));
            case "/purchase":
                String refused = refusePayment(member, p);
                if (refused != null) {
                    return json(new JSONObject().put("result", "0").put("message", refused));
                }
                buy(member, member.pendingPurchase);
                return json(new JSONObject().put("result", "1"));
            case "/prepare_card":
                member.checkKey = UUID.randomUUID().toString();
                member.deleteKey = UUID.randomUUID().toString();
                member.resignKey = member.paid ? UUID.randomUUID().toString() : "";
                return json(ok.put("resign_key", member.resignKey).put("delete_key", member.deleteKey)
                        .put("client_key", "ck-" + member.checkKey).put("check_key", member.checkKey).put("cards", cards(member)));
            case "/register_card_payment":
                if (member.paid) {
                    return json(Response.Status.BAD_REQUEST, new JSONObject().put("status", "400"));
                }
                String notRegistered = checkKey(member, p) ? refusePayment(member, p) : "確認キーが一致しません。";
                if (notRegistered != null) {
                    return json(new JSONObject().put("result", "0").put("message", notRegistered));
                }
                member.paid = true;
                return json(new JSONObject().put("result", "1"));
            case "/resign_card_payment":
                if (!member.paid || !checkKey(member, p) || !member.resignKey.equals(p.get("resign_key"))) {
                    return json(new JSONObject().put("result", "0").put("message", "退会できる会員ではありません。"));
                }
                member.paid = false;
                return json(new JSONObject().put("result", "1"));
            case "/add_card":
                String notAdded = checkKey(member, p) ? (acceptPayments ? null : UNPAID) : "確認キーが一致しません。";
                if (notAdded != null || p.get("token") == null) {
                    return json(new JSONObject().put("result", "0").put("message", notAdded == null ? "カード情報がありません。" : notAdded));
                }
                String token = p.get("token");
                member.cards.add(new String[] {token.substring(Math.max(0, token.length() - 4)), "VISA"});
                return json(new JSONObject().put("result", "1"));
            case "/select_card":
                int select = Integer.parseInt(p.getOrDefault("index", "-1"));
                if (!checkKey(member, p) || select < 0 || select >= member.cards.size()) {
                    return json(new JSONObject().put("result", "0").put("message", "カードが見つかりません。"));
                }
                member.cardInUse = select;
                return json(new JSONObject().put("result", "1"));
            case "/delete_card":
                int delete = Integer.parseInt(p.getOrDefault("index", "-1"));
                if (!checkKey(member, p) || !member.deleteKey.equals(p.get("delete_key"))
                        || delete < 0 || delete >= member.cards.size() || delete == member.cardInUse) {
                    return json(new JSONObject().put("result", "0").put("message", "削除できるカードではありません。"));
                }
                member.cards.remove(delete);
                if (member.cardInUse > delete) {
                    member.cardInUse--;
                }
                return json(new JSONObject().put("result", "1"));
            default:
                return json(Response.Status.NOT_FOUND, new JSONObject().put("status", "404"));
        }
    }

    private boolean checkKey(Member member, Map<String, String> p) {
        return !member.checkKey.isEmpty() && member.checkKey.equals(p.get("check_key"));
    }

    /** Why a payment is refused, or null when it goes through (only after acceptPayments). */
    private String refusePayment(Member member, Map<String, String> p) {
        if (p.get("index") != null) {
            int index = Integer.parseInt(p.get("index"));
            if (index < 0 || index >= member.cards.size()) {
                return "カードが見つかりません。";
            }
        } else if (p.get("token") == null) {
            return "カード情報がありません。";
        }
        return acceptPayments ? null : UNPAID;
    }

    private Response loggedIn(Member member, JSONObject ok) {
        String sid = UUID.randomUUID().toString();
        sessions.put(sid, member);
        Response response = json(ok);
        response.addHeader("Set-Cookie", "sid=" + sid + "; Path=/");
        return response;
    }

    private void buy(Member member, int id) throws JSONException {
        JSONObject a = article(id);
        member.purchases.add(new JSONObject().put("created_at", date(new Date())).put("price", String.valueOf(a.getInt("price")))
                .put("post_id", String.valueOf(id)).put("post_title", a.getString("title")).put("url", a.getString("url")));
    }

    private boolean bought(Member member, int id) {
        for (JSONObject p : member.purchases) {
            if (p.optInt("post_id") == id) {
                return true;
            }
        }
        return false;
    }

    private JSONArray cards(Member member) throws JSONException {
        JSONArray cards = new JSONArray();
        for (int i = 0; i < member.cards.size(); i++) {
            cards.put(new JSONObject().put("index", String.valueOf(i)).put("last4", member.cards.get(i)[0])
                    .put("brand", member.cards.get(i)[1]).put("using", i == member.cardInUse ? "1" : "0"));
        }
        return cards;
    }

    // ---- content ----------------------------------------------------------------------------

    private JSONArray headlines(Map<String, String> p) throws JSONException {
        String cat = p.getOrDefault("cat", "top");
        String word = p.get("s");
        int page = Integer.parseInt(p.getOrDefault("page", "1"));
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject a : articles) {
            boolean inCategory = cat.equals("top") || a.getJSONArray("cat").toString().contains("\"" + cat + "\"");
            if (word != null ? a.getString("title").contains(word) : inCategory) {
                matches.add(a);
            }
        }
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * PAGE; i < Math.min(matches.size(), page * PAGE); i++) {
            JSONObject a = matches.get(i);
            String rubric = a.getString("rubric");
            list.put(new JSONObject().put("ID", a.getInt("ID")).put("cat", a.getJSONArray("cat"))
                    .put("date", date(a)).put("price", a.getInt("price"))
                    .put("rubric", new JSONObject().put("r", rubric.isEmpty() ? "0" : "1").put("rubric", rubric).put("uuid", ""))
                    .put("source", a.getString("source"))
                    .put("thumbnail", a.getBoolean("thumbnail") ? thumbnail(a) : "").put("hide_thumbnail", "false")
                    .put("title", a.getString("title")).put("url", a.getString("url"))
                    .put("comment", a.getString("comment")).put("hide_app_comment", !a.getString("comment").isEmpty())
                    .put("aggregation", String.valueOf(!a.has("content"))));
        }
        return list;
    }

    private Response pageContents(String idParam, Member member) throws JSONException {
        int id = idParam == null ? 0 : Integer.parseInt(idParam.trim());
        String members = member == null ? "0" : member.paid ? "2" : "1";
        JSONObject a = article(id);
        if (a != null) {
            return json(new JSONObject().put("status", "200").put("article", detail(a))
                    .put("purchased", String.valueOf(member != null && bought(member, id)))
                    .put("price", String.valueOf(a.getInt("price"))).put("members", members));
        }
        JSONArray statics = data.getJSONArray("static_pages");
        for (int i = 0; i < statics.length(); i++) {
            JSONObject page = statics.getJSONObject(i);
            if (page.getInt("id") == id) {
                JSONObject article = new JSONObject().put("ID", id).put("title", page.getString("label"))
                        .put("content", "<p class=\"entry-content\">" + page.getString("label") + "のページです。</p>");
                return json(new JSONObject().put("status", "200").put("article", article)
                        .put("purchased", "false").put("price", "0").put("members", members));
            }
        }
        return json(Response.Status.NOT_FOUND, new JSONObject().put("status", "404"));
    }

    private JSONObject detail(JSONObject a) throws JSONException {
        JSONArray related = new JSONArray();
        JSONArray ids = a.optJSONArray("related");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject r = article(ids.getInt(i));
            related.put(new JSONObject().put("post_id", String.valueOf(r.getInt("ID")))
                    .put("url", r.getString("url")).put("title", r.getString("title")));
        }
        return new JSONObject().put("ID", a.getInt("ID")).put("title", a.getString("title"))
                .put("rubric", a.getString("rubric")).put("date", date(a)).put("cat", a.getJSONArray("cat"))
                .put("photo", a.optBoolean("photo") ? thumbnail(a) : JSONObject.NULL)
                .put("content", a.optString("content")).put("source", a.getString("source"))
                .put("relationship", related);
    }

    private JSONObject article(int id) throws JSONException {
        for (JSONObject a : articles) {
            if (a.getInt("ID") == id) {
                return a;
            }
        }
        return null;
    }

    private Response page(String name, Member member) throws JSONException {
        if (name.equals("notice")) {
            return html("お知らせ", "<p>システムメンテナンスのお知らせ</p>");
        }
        JSONArray statics = data.getJSONArray("static_pages");
        for (int i = 0; i < statics.length(); i++) {
            JSONObject page = statics.getJSONObject(i);
            if (page.getString("name").equals(name)) {
                StringBuilder body = new StringBuilder();
                if (name.equals("mypage")) {
                    body.append(member == null ? "<p>ログインしていません。</p>"
                            : "<p>" + member.id + " さんのマイページ</p><p><a href=\"/wp-login.php?action=logout\">ログアウト</a></p>");
                } else if (name.equals("mylist") && member != null) {
                    for (Integer id : member.myList.keySet()) {
                        body.append("<p>").append(article(id).getString("title")).append("</p>");
                    }
                } else {
                    body.append("<p>").append(page.getString("label")).append("のページです。</p>");
                }
                return html(page.getString("label"), body.toString());
            }
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found");
    }

    private Response html(String title, String body) {
        return newFixedLengthResponse(Response.Status.OK, "text/html; charset=UTF-8",
                "<html><head><title>" + title + "</title></head><body>"
                        + "<div id=\"header\">サイトのヘッダー</div><div id=\"newsCategory\">カテゴリ一覧</div>"
                        + "<div id=\"main\"><h1>" + title + "</h1>" + body + "</div>"
                        + "<div id=\"web_only\">ウェブ版だけの案内</div>"
                        + "<div id=\"footerPC\"><div class=\"menuAll clearfix\">サイトのメニュー</div></div>"
                        + "<div id=\"footer\">サイトのフッター</div></body></html>");
    }

    private String pageUrl(String name) {
        return "http://127.0.0.1:" + PORT + "/page/" + name;
    }

    private String thumbnail(JSONObject a) throws JSONException {
        return "http://127.0.0.1:" + PORT + "/thumb/" + a.getInt("ID") + ".png";
    }

    private static String date(JSONObject a) {
        return date(new Date(System.currentTimeMillis() - a.optInt("hours_ago") * 3600_000L));
    }

    private static String date(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
    }

    private Response json(JSONObject body) {
        return json(Response.Status.OK, body);
    }

    private Response json(Response.Status status, JSONObject body) {
        return newFixedLengthResponse(status, "application/json; charset=UTF-8", body.toString());
    }

    /** A small solid PNG whose colour follows the seed. */
    private static byte[] png(int seed) throws IOException {
        int size = 16;
        byte[] raw = new byte[size * (1 + 3 * size)];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int at = y * (1 + 3 * size) + 1 + 3 * x;
                raw[at] = (byte) (seed >> 16);
                raw[at + 1] = (byte) (seed >> 8);
                raw[at + 2] = (byte) seed;
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] buffer = new byte[raw.length + 64];
        byte[] idat = java.util.Arrays.copyOf(buffer, deflater.deflate(buffer));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", new byte[] {0, 0, 0, (byte) size, 0, 0, 0, (byte) size, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", idat);
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(new byte[] {(byte) (body.length >> 24), (byte) (body.length >> 16), (byte) (body.length >> 8), (byte) body.length});
        out.write(t);
        out.write(body);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        long c = crc.getValue();
        out.write(new byte[] {(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
