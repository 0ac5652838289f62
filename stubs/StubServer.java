// Stand-in for the outside HTTP servers QuateRel talks to, for tests and runs on this machine only (loopback, in memory):
// social API (socialBase), moderation api.example (/bans /usage /report), updates.example (/latest), ntfy.sh,
// Open-Meteo (/v1/forecast) and Esri World Imagery tiles. Run: java stubs/StubServer.java [port]  (default 18080)
//   /social/v1/...            social API; point pref "socialBase" at http://127.0.0.1:PORT/social
//   /api/bans  GET | PUT/POST (set doc) | DELETE     /api/usage, /api/report  POST (app) | GET | DELETE (read/clear)
//   /updates/latest  GET | PUT/POST {version,url} | DELETE      /ntfy/<topic>  POST/PUT (app) | GET /ntfy[/<topic>] | DELETE /ntfy
//   /weather/v1/forecast  GET (app) ; /weather/set  POST/PUT (merge) | GET | DELETE ; /weather/requests  GET
//   /tiles/<z>/<y>/<x>  PNG ; /health ; POST /reset clears everything
import com.sun.net.httpserver.*;
import java.io.*;
import java.net.*;
import java.time.*;
import java.util.*;
import java.util.stream.*;
import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    static final Object L = new Object();
    static final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    static final Map<String, String> tokens = new HashMap<>();
    static final Map<String, byte[]> avatars = new HashMap<>();
    static final Set<String> follows = new LinkedHashSet<>(), blocks = new LinkedHashSet<>(); // "a b": a follows/blocks b
    static final Map<String, Map<String, Object>> rides = new LinkedHashMap<>(); // "owner/id"
    static Map<String, Object> bans = new LinkedHashMap<>(), latest, wx = new LinkedHashMap<>();
    static final List<Object> usage = new ArrayList<>(), reports = new ArrayList<>(), ntfy = new ArrayList<>(), wxReqs = new ArrayList<>();
    static final Map<Integer, byte[]> tiles = new HashMap<>();
    static final List<String> FIELDS = List.of("name", "bio", "bike", "number", "location", "color");

    static class Bad extends RuntimeException { final int code; Bad(int c, String m) { super(m); code = c; } }
    record Res(int code, String type, byte[] body) {}

    public static void main(String[] a) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = a.length > 0 ? Integer.parseInt(a[0]) : 18080;
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", ex -> {
            Res r;
            try {
                String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
                synchronized (L) { r = route(ex.getRequestMethod(), ex.getRequestURI(), ex.getRequestHeaders(), body); }
            } catch (Bad b) { r = err(b.code, b.getMessage()); } catch (Exception e) { r = err(500, String.valueOf(e)); }
            ex.getResponseHeaders().set("Content-Type", r.type);
            ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
            if (r.body.length > 0) ex.getResponseBody().write(r.body);
            ex.close();
        });
        s.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        s.start();
        System.out.println("StubServer on http://127.0.0.1:" + port);
    }

    static Res route(String m, URI u, Headers h, String body) {
        List<String> s = Arrays.stream(u.getRawPath().split("/")).filter(x -> !x.isEmpty())
            .map(x -> URLDecoder.decode(x, UTF_8)).collect(Collectors.toList());
        Map<String, String> q = new LinkedHashMap<>();
        if (u.getRawQuery() != null) for (String kv : u.getRawQuery().split("&")) {
            int i = kv.indexOf('='); if (i > 0) q.put(URLDecoder.decode(kv.substring(0, i), UTF_8), URLDecoder.decode(kv.substring(i + 1), UTF_8));
        }
        String top = s.isEmpty() ? "" : s.remove(0), k = m + " " + String.join(" ", s);
        switch (top) {
            case "social": return social(m, s, q, h, body);
            case "health": return json(200, map("ok", true));
            case "reset": if (!m.equals("POST")) break;
                users.clear(); tokens.clear(); avatars.clear(); follows.clear(); blocks.clear(); rides.clear();
                bans = new LinkedHashMap<>(); latest = null; wx.clear(); usage.clear(); reports.clear(); ntfy.clear(); wxReqs.clear();
                return json(200, map("ok", true));
            case "api": switch (k) {
                case "GET bans": { Map<String, Object> o = new LinkedHashMap<>(bans); o.putIfAbsent("now", System.currentTimeMillis()); return json(200, o); }
                case "PUT bans", "POST bans": bans = obj(body); return json(200, map("ok", true));
                case "DELETE bans": bans = new LinkedHashMap<>(); return json(200, map("ok", true));
                case "POST usage": { Map<String, Object> o = obj(body); o.put("at", System.currentTimeMillis()); usage.add(o); return json(200, map("ok", true)); }
                case "POST report": { Object c = obj(body).get("content");
                    if (!(c instanceof String t) || t.isBlank()) throw new Bad(400, "content is required");
                    reports.add(map("content", c, "at", System.currentTimeMillis())); return json(200, map("ok", true)); }
                case "GET usage": return json(200, map("usage", usage));
                case "GET report": return json(200, map("reports", reports));
                case "DELETE usage": usage.clear(); return json(200, map("ok", true));
                case "DELETE report": reports.clear(); return json(200, map("ok", true));
            } break;
            case "updates": switch (k) {
                case "GET latest": return latest == null ? err(404, "No release published") : json(200, latest);
                case "PUT latest", "POST latest": { Map<String, Object> o = obj(body);
                    if (!(o.get("version") instanceof String) || !(o.get("url") instanceof String)) throw new Bad(400, "version and url are required");
                    latest = map("version", o.get("version"), "url", o.get("url")); return json(200, latest); }
                case "DELETE latest": latest = null; return json(200, map("ok", true));
            } break;
            case "ntfy": return ntfy(m, s, h, body);
            case "weather": switch (k) {
                case "GET v1 forecast": return forecast(q, u.getRawQuery());
                case "POST set", "PUT set": wx.putAll(obj(body)); return json(200, wx);
                case "GET set": return json(200, wx);
                case "DELETE set": wx.clear(); return json(200, map("ok", true));
                case "GET requests": return json(200, map("requests", wxReqs));
            } break;
            case "tiles": if (m.equals("GET") && s.size() == 3) return tile(s);
        }
        throw new Bad(404, "Not found");
    }

    // ---- social ----
    static Res social(String m, List<String> s, Map<String, String> q, Headers h, String body) {
        if (s.size() < 2 || !s.get(0).equals("v1")) throw new Bad(404, "Not found");
        String me = null, auth = h.getFirst("Authorization");
        if (auth != null && auth.startsWith("Bearer ")) { me = tokens.get(auth.substring(7).trim()); if (me == null) throw new Bad(401, "Your session has expired."); }
        String a = s.size() > 2 ? s.get(2).toLowerCase() : null;
        String k = m + " " + s.get(1) + (a == null ? "" : " _") + (s.size() > 3 ? " " + s.get(3) : "");
        switch (k) {
            case "GET handle _": return json(200, map("valid", a.matches("[a-z0-9_]{3,20}"), "taken", users.containsKey(a)));
            case "POST profile": {
                Map<String, Object> j = obj(body);
                String n = String.valueOf(j.get("handle")).toLowerCase();
                if (!n.matches("[a-z0-9_]{3,20}")) throw new Bad(400, "Handles are 3-20 letters, numbers or _.");
                if (users.containsKey(n)) throw new Bad(409, "That handle is taken.");
                users.put(n, map("joined", System.currentTimeMillis(), "deviceId", j.get("deviceId"), "stats", map()));
                edit(n, j);
                String t = UUID.randomUUID().toString().replace("-", "");
                tokens.put(t, n);
                return json(200, map("token", t, "profile", full(n, n)));
            }
            case "GET me": return json(200, map("profile", full(need(me), me)));
            case "PUT profile": edit(need(me), obj(body)); return json(200, map("profile", full(me, me)));
            case "DELETE profile": {
                String n = need(me);
                users.remove(n); avatars.remove(n); tokens.values().removeIf(n::equals);
                follows.removeIf(x -> has(x, n)); blocks.removeIf(x -> has(x, n)); rides.keySet().removeIf(x -> x.startsWith(n + "/"));
                return json(200, map("ok", true));
            }
            case "GET profiles _": return json(200, map("profile", full(seen(a, me), me)));
            case "GET profiles _ followers": { String n = seen(a, me); return riders(follows.stream().filter(x -> x.endsWith(" " + n)).map(x -> x.split(" ")[0])); }
            case "GET profiles _ following": { String n = seen(a, me); return riders(follows.stream().filter(x -> x.startsWith(n + " ")).map(x -> x.split(" ")[1])); }
            case "GET search": {
                String t = q.getOrDefault("q", "").trim().toLowerCase().replaceFirst("^@", ""); String v = me;
                if (t.isEmpty()) return riders(Stream.empty());
                return riders(users.keySet().stream().filter(n -> !apart(n, v) &&
                    (n.contains(t) || String.valueOf(users.get(n).getOrDefault("name", "")).toLowerCase().contains(t))).limit(30));
            }
            case "POST follow _", "DELETE follow _": {
                String n = seen(a, need(me));
                if (n.equals(me)) throw new Bad(400, "You can't follow yourself.");
                if (m.equals("POST")) { if (apart(n, me)) throw new Bad(403, "You can't follow this rider."); follows.add(me + " " + n); }
                else follows.remove(me + " " + n);
                return json(200, map("following", follows.contains(me + " " + n), "followers", follows.stream().filter(x -> x.endsWith(" " + n)).count()));
            }
            case "POST block _", "DELETE block _": {
                need(me);
                if (!users.containsKey(a)) throw new Bad(404, "No rider with that handle.");
                if (a.equals(me)) throw new Bad(400, "You can't block yourself.");
                if (m.equals("POST")) { blocks.add(me + " " + a); follows.remove(me + " " + a); follows.remove(a + " " + me); }
                else blocks.remove(me + " " + a);
                return json(200, map("ok", true, "blocked", blocks.contains(me + " " + a)));
            }
            case "GET blocks": { String n = need(me); return riders(blocks.stream().filter(x -> x.startsWith(n + " ")).map(x -> x.split(" ")[1])); }
            case "GET feed": {
                String n = need(me); long before = q.containsKey("before") ? Long.parseLong(q.get("before")) : Long.MAX_VALUE;
                Set<String> who = follows.stream().filter(x -> x.startsWith(n + " ")).map(x -> x.split(" ")[1]).collect(Collectors.toSet());
                who.add(n);
                return json(200, map("rides", rides.entrySet().stream()
                    .filter(e -> who.contains(owner(e.getKey())) && lng(e.getValue().get("created")) < before)
                    .sorted(Comparator.comparingLong(e -> -lng(e.getValue().get("created")))).limit(30)
                    .map(e -> withRider(e)).collect(Collectors.toList())));
            }
            case "POST rides": {
                String n = need(me); Map<String, Object> j = obj(body);
                if (!(j.get("id") instanceof String id) || id.isEmpty()) throw new Bad(400, "id is required");
                Map<String, Object> r = map("id", id, "created", lng(j.get("created")), "kind", "ride".equals(j.get("kind")) ? "ride" : "laps",
                    "track", String.valueOf(j.getOrDefault("track", "")), "laps", lng(j.get("laps")), "distanceM", dbl(j.get("distanceM")),
                    "topKmh", dbl(j.get("topKmh")), "seconds", dbl(j.get("seconds")));
                for (String f : List.of("bestLap", "maxAir")) if (j.get(f) instanceof Number x) r.put(f, x.doubleValue());
                rides.put(n + "/" + id, r);
                return json(200, map("ok", true, "ride", r));
            }
            case "GET avatar _": { byte[] b = avatars.get(a); if (b == null) throw new Bad(404, "No avatar"); return new Res(200, "image/jpeg", b); }
        }
        throw new Bad(404, "Not found");
    }

    static String need(String me) { if (me == null) throw new Bad(401, "Sign in first."); return me; }
    static boolean has(String pair, String n) { String[] p = pair.split(" "); return p[0].equals(n) || p[1].equals(n); }
    static boolean apart(String a, String b) { return b != null && (blocks.contains(a + " " + b) || blocks.contains(b + " " + a)); }
    static String owner(String key) { return key.substring(0, key.indexOf('/')); }
    static String seen(String a, String me) {
        if (a == null || !users.containsKey(a) || (me != null && blocks.contains(a + " " + me))) throw new Bad(404, "No rider with that handle.");
        return a;
    }
    static void edit(String n, Map<String, Object> j) {
        Map<String, Object> u = users.get(n);
        for (String f : FIELDS) if (j.containsKey(f)) u.put(f, j.get(f) == null ? "" : String.valueOf(j.get(f)));
        if (j.containsKey("stats")) u.put("stats", j.get("stats") instanceof Map ? j.get("stats") : map());
        if (j.containsKey("avatar")) {
            if (j.get("avatar") == null) avatars.remove(n);
            else try { avatars.put(n, Base64.getDecoder().decode(String.valueOf(j.get("avatar")))); }
            catch (IllegalArgumentException e) { throw new Bad(400, "avatar is not base64"); }
        }
    }
    static Map<String, Object> mini(String n) {
        Map<String, Object> u = users.get(n);
        return map("handle", n, "name", u.getOrDefault("name", ""), "color", u.getOrDefault("color", "FF6A00"),
            "number", u.getOrDefault("number", ""), "hasAvatar", avatars.containsKey(n));
    }
    static Map<String, Object> full(String n, String v) {
        Map<String, Object> p = mini(n), u = users.get(n);
        for (String f : List.of("bio", "bike", "location")) p.put(f, u.getOrDefault(f, ""));
        p.put("stats", u.get("stats")); p.put("joined", u.get("joined"));
        p.put("followers", follows.stream().filter(x -> x.endsWith(" " + n)).count());
        p.put("following", follows.stream().filter(x -> x.startsWith(n + " ")).count());
        p.put("isFollowing", follows.contains(v + " " + n)); p.put("followsYou", follows.contains(n + " " + v)); p.put("isMe", n.equals(v));
        p.put("rides", rides.entrySet().stream().filter(e -> owner(e.getKey()).equals(n))
            .sorted(Comparator.comparingLong(e -> -lng(e.getValue().get("created")))).limit(20).map(e -> withRider(e)).collect(Collectors.toList()));
        return p;
    }
    static Map<String, Object> withRider(Map.Entry<String, Map<String, Object>> e) {
        Map<String, Object> r = new LinkedHashMap<>(e.getValue()); r.put("rider", mini(owner(e.getKey()))); return r;
    }
    static Res riders(Stream<String> hs) { return json(200, map("riders", hs.filter(users::containsKey).map(StubServer::mini).collect(Collectors.toList()))); }

    // ---- ntfy ----
    static Res ntfy(String m, List<String> s, Headers h, String body) {
        // In this stub a GET on /ntfy lists every stored message, or one topic's messages, inside
        // a single JSON object, and the messages stay until DELETE or /reset. ntfy.sh instead
        // delivers a topic's messages through subscribe endpoints such as /<topic>/json, one JSON
        // object per line.
        if (m.equals("GET")) return json(200, map("messages", ntfy.stream().filter(x -> s.isEmpty() || s.get(0).equals(((Map<?, ?>) x).get("topic"))).collect(Collectors.toList())));
        if (m.equals("DELETE") && s.isEmpty()) { ntfy.clear(); return json(200, map("ok", true)); }
        if (!(m.equals("POST") || m.equals("PUT")) || s.size() != 1) throw new Bad(404, "Not found");
        String topic = s.get(0);
        if (!topic.matches("[-_A-Za-z0-9]{1,64}")) throw new Bad(400, "invalid topic");
        String pr = Optional.ofNullable(hdr(h, "Priority", "X-Priority", "p")).orElse("3").trim().toLowerCase();
        int p = List.of("", "min", "low", "default", "high", "urgent").indexOf(pr);
        if (pr.equals("max")) p = 5; else if (pr.matches("[1-5]")) p = Integer.parseInt(pr);
        if (p < 1) throw new Bad(400, "invalid priority");
        String tags = hdr(h, "Tags", "X-Tags", "ta");
        Map<String, Object> o = map("id", UUID.randomUUID().toString().substring(0, 12), "time", System.currentTimeMillis() / 1000, "event", "message",
            "topic", topic, "title", hdr(h, "Title", "X-Title", "t"), "message", body.isEmpty() ? "triggered" : body, "priority", p,
            "tags", tags == null ? List.of() : Arrays.stream(tags.split(",")).map(String::trim).collect(Collectors.toList()));
        ntfy.add(o);
        return json(200, o);
    }
    static String hdr(Headers h, String... names) { for (String n : names) if (h.getFirst(n) != null) return h.getFirst(n); return null; }

    // ---- weather (Open-Meteo shape). State: variable -> value, "hourly": {var: {"<hours from now>": value}},
    // "sunset": "HH:mm" or minutes from now, "utc_offset_seconds". Values are metric (°C, km/h, %).
    static Res forecast(Map<String, String> q, String raw) {
        Double la = num(q.get("latitude")), lo = num(q.get("longitude"));
        if (la == null || lo == null || Math.abs(la) > 90 || Math.abs(lo) > 180) return json(400, map("error", true, "reason", "Invalid latitude or longitude"));
        wxReqs.add(map("latitude", la, "longitude", lo, "query", raw, "at", System.currentTimeMillis()));
        // This stub answers 503 until conditions are posted to /weather/set. From then on every
        // reply is built from those posted values, whereas Open-Meteo models a forecast for the
        // requested point; here the coordinates only need to be in range, and they are echoed and
        // logged in wxReqs.
        if (wx.isEmpty()) return json(503, map("error", true, "reason", "No conditions set: POST /weather/set first"));
        // The offset comes from the posted utc_offset_seconds, and the timezone parameter is only
        // echoed back. Open-Meteo instead works out utc_offset_seconds from the requested
        // timezone.
        int off = (int) lng(wx.get("utc_offset_seconds")), days = Math.max(1, Math.min(16, (int) dbl(num(q.getOrDefault("forecast_days", "7")))));
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC).plusSeconds(off).withSecond(0).withNano(0);
        LocalDate d0 = now.toLocalDate();
        // Only wind speed and gust values (ms, mph, kn) and temperatures (fahrenheit) are
        // converted here. Other unit parameters that Open-Meteo honours, such as
        // precipitation_unit, leave the values unchanged.
        double wind = Map.of("ms", 1 / 3.6, "mph", 0.621371, "kn", 0.539957).getOrDefault(q.getOrDefault("wind_speed_unit", "kmh"), 1.0);
        boolean fahr = "fahrenheit".equals(q.get("temperature_unit"));
        java.util.function.BiFunction<String, Object, Object> unit = (n, v) -> !(v instanceof Number x) ? v
            : n.startsWith("wind_speed") || n.startsWith("wind_gusts") ? x.doubleValue() * wind : n.startsWith("temperature") && fahr ? x.doubleValue() * 9 / 5 + 32 : v;
        Map<String, Object> r = map("latitude", la, "longitude", lo, "utc_offset_seconds", off, "timezone", q.getOrDefault("timezone", "GMT"));
        if (q.containsKey("current")) {
            Map<String, Object> c = map("time", now.withMinute(now.getMinute() / 15 * 15).toString(), "interval", 900);
            for (String n : q.get("current").split(",")) c.put(n, unit.apply(n, wx.get(n)));
            r.put("current", c);
        }
        if (q.containsKey("hourly")) {
            Map<String, Object> hr = map("time", IntStream.range(0, days * 24).mapToObj(i -> d0.atStartOfDay().plusHours(i).toString()).collect(Collectors.toList()));
            Map<?, ?> over = wx.get("hourly") instanceof Map<?, ?> x ? x : Map.of();
            // Every hour repeats the posted flat value unless the hourly overrides hold one keyed
            // by hours from now. At 14:00 local time, array index 17 reads key "3" and index 0
            // reads "-14". Open-Meteo returns separately modelled values for each hour.
            for (String n : q.get("hourly").split(",")) hr.put(n, IntStream.range(0, days * 24).mapToObj(i -> {
                Object o = over.get(n) instanceof Map<?, ?> x ? x.get(String.valueOf(i - now.getHour())) : null;
                return unit.apply(n, o != null ? o : wx.get(n));
            }).collect(Collectors.toList()));
            r.put("hourly", hr);
        }
        if (q.containsKey("daily")) {
            Map<String, Object> d = map("time", IntStream.range(0, days).mapToObj(i -> d0.plusDays(i).toString()).collect(Collectors.toList()));
            Object ss = wx.get("sunset");
            LocalTime st = ss instanceof Number x ? now.plusMinutes(x.longValue()).toLocalTime() : ss instanceof String x ? LocalTime.parse(x) : null;
            LocalDate sd = ss instanceof Number x ? now.plusMinutes(x.longValue()).toLocalDate() : d0;
            // Each day repeats the same posted value, and sunset comes from one posted time, not
            // from the location. A number such as 90 posted at 23:00 gives 00:30 tomorrow, so
            // today's entry is null and later days show 00:30. A string such as "19:45" gives that
            // time on every day.
            for (String n : q.get("daily").split(",")) d.put(n, IntStream.range(0, days).mapToObj(i -> !n.equals("sunset") ? wx.get(n)
                : st == null || d0.plusDays(i).isBefore(sd) ? null : d0.plusDays(i).atTime(st).toString()).collect(Collectors.toList()));
            r.put("daily", d);
        }
        return json(200, r);
    }

    // ---- tiles: solid 256x256 PNG, two shades in a checkerboard so tile edges show ----
    static Res tile(List<String> s) {
        int z, y, x;
        try { z = Integer.parseInt(s.get(0)); y = Integer.parseInt(s.get(1)); x = Integer.parseInt(s.get(2)); }
        catch (NumberFormatException e) { throw new Bad(404, "Not found"); }
        if (z < 0 || z > 23 || x < 0 || y < 0 || x >= 1 << z || y >= 1 << z) throw new Bad(404, "Tile out of range");
        // Every tile here is one flat colour picked by whether x + y is even, so z=3, y=2, x=5
        // gets the second shade. The real imagery service returns aerial photographs.
        int rgb = (x + y) % 2 == 0 ? 0x3A5F3A : 0x4E7A4E;
        return new Res(200, "image/png", tiles.computeIfAbsent(rgb, c -> {
            var img = new java.awt.image.BufferedImage(256, 256, java.awt.image.BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 256; i++) for (int j = 0; j < 256; j++) img.setRGB(i, j, c);
            var out = new ByteArrayOutputStream();
            try { javax.imageio.ImageIO.write(img, "png", out); } catch (IOException e) { throw new UncheckedIOException(e); }
            return out.toByteArray();
        }));
    }

    // ---- JSON ----
    static Res json(int c, Object o) { return new Res(c, "application/json; charset=utf-8", write(o).getBytes(UTF_8)); }
    static Res err(int c, String m) { return json(c, map("error", m)); }
    static Map<String, Object> map(Object... kv) { Map<String, Object> m = new LinkedHashMap<>(); for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]); return m; }
    static long lng(Object o) { return o instanceof Number n ? n.longValue() : 0; }
    static double dbl(Object o) { return o instanceof Number n ? n.doubleValue() : 0; }
    static Double num(String s) { try { return s == null ? null : Double.valueOf(s); } catch (NumberFormatException e) { return null; } }
    @SuppressWarnings("unchecked")
    static Map<String, Object> obj(String s) {
        Object o; int[] i = {0};
        try { o = val(s, i); ws(s, i); } catch (RuntimeException e) { throw new Bad(400, "Bad JSON"); }
        if (!(o instanceof Map) || i[0] != s.length()) throw new Bad(400, "Expected a JSON object");
        return (Map<String, Object>) o;
    }
    static void ws(String s, int[] i) { while (i[0] < s.length() && Character.isWhitespace(s.charAt(i[0]))) i[0]++; }
    static Object val(String s, int[] i) {
        ws(s, i);
        char c = s.charAt(i[0]);
        if (c == '{' || c == '[') {
            Map<String, Object> m = new LinkedHashMap<>(); List<Object> l = new ArrayList<>(); char end = c == '{' ? '}' : ']';
            i[0]++; ws(s, i);
            if (s.charAt(i[0]) == end) { i[0]++; return c == '{' ? m : l; }
            while (true) {
                if (c == '{') { String k = (String) val(s, i); ws(s, i); if (s.charAt(i[0]++) != ':') throw new Bad(400, ":"); m.put(k, val(s, i)); }
                else l.add(val(s, i));
                ws(s, i); char d = s.charAt(i[0]++);
                if (d == end) return c == '{' ? m : l;
                if (d != ',') throw new Bad(400, ",");
            }
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder(); i[0]++;
            for (char ch; (ch = s.charAt(i[0]++)) != '"'; ) {
                if (ch != '\\') { b.append(ch); continue; }
                char e = s.charAt(i[0]++);
                switch (e) {
                    case 'n' -> b.append('\n'); case 't' -> b.append('\t'); case 'r' -> b.append('\r'); case 'b' -> b.append('\b'); case 'f' -> b.append('\f');
                    case 'u' -> { b.append((char) Integer.parseInt(s.substring(i[0], i[0] + 4), 16)); i[0] += 4; }
                    default -> b.append(e);
                }
            }
            return b.toString();
        }
        for (Object[] w : new Object[][]{{"true", true}, {"false", false}, {"null", null}})
            if (s.startsWith((String) w[0], i[0])) { i[0] += ((String) w[0]).length(); return w[1]; }
        int st = i[0];
        while (i[0] < s.length() && "+-0123456789.eE".indexOf(s.charAt(i[0])) >= 0) i[0]++;
        String t = s.substring(st, i[0]);
        return t.matches("-?\\d+") ? (Object) Long.parseLong(t) : (Object) Double.parseDouble(t);
    }
    static String write(Object o) {
        if (o instanceof String s) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : s.toCharArray()) b.append(c == '"' ? "\\\"" : c == '\\' ? "\\\\" : c == '\n' ? "\\n" : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return b.append('"').toString();
        }
        if (o instanceof Map<?, ?> m) return m.entrySet().stream().map(e -> write(String.valueOf(e.getKey())) + ":" + write(e.getValue())).collect(Collectors.joining(",", "{", "}"));
        if (o instanceof Collection<?> c) return c.stream().map(StubServer::write).collect(Collectors.joining(",", "[", "]"));
        if (o instanceof Double d && (d.isNaN() || d.isInfinite())) return "null";
        return String.valueOf(o);
    }
}
