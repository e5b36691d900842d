// Stand-in for the news site, blog and YouTube data API servers (tests and the start command): one
// in-process server on 127.0.0.1:80 (HTTP, every news/blog host) and :443 (TLS, gdata.youtube.com)
// that computes the WordPress JSON API, comment POST, video metadata and image answers from NewsData.
package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class NewsServer {
    private static final String RUNNING = "newsserver.running";
    private static final NewsData DATA = new NewsData();

    private record Reply(int code, String type, byte[] body, String location) {}

    private NewsServer() {
    }

    /** Starts the stand-in once per JVM (also when this class is loaded again by another class loader). */
    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperty(RUNNING) != null) {
                return;
            }
            int httpPort = Integer.getInteger("stub.http.port", 80), httpsPort = Integer.getInteger("stub.https.port", 443);
            try {
                char[] pw = "changeit".toCharArray();
                KeyStore ks = KeyStore.getInstance("PKCS12");
                try (InputStream in = new FileInputStream("stubs/server.p12")) {
                    ks.load(in, pw);
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(ks, pw);
                SSLContext tls = SSLContext.getInstance("TLS"); // default provider: Robolectric's Conscrypt (SunJSSE fails there)
                tls.init(kmf.getKeyManagers(), null, null);
                HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 50);
                https.setHttpsConfigurator(new HttpsConfigurator(tls));
                HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
                ExecutorService pool = Executors.newFixedThreadPool(8, r -> {
                    Thread t = new Thread(r, "newsserver");
                    t.setDaemon(true);
                    return t;
                });
                for (HttpServer s : new HttpServer[] {http, https}) {
                    s.createContext("/", NewsServer::handle);
                    s.setExecutor(pool);
                    s.start();
                }
            } catch (IOException | java.security.GeneralSecurityException e) {
                throw new IllegalStateException("news stand-in server cannot start", e);
            }
            System.setProperty(RUNNING, httpPort + "," + httpsPort);
        }
    }

    private static void handle(HttpExchange x) throws IOException {
        try (x) {
            URI u = x.getRequestURI();
            String host = u.getHost() != null ? u.getHost() : String.valueOf(x.getRequestHeaders().getFirst("Host"));
            host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            byte[] body = x.getRequestBody().readAllBytes();
            Reply r;
            try {
                synchronized (DATA) {
                    r = route(host, x.getRequestMethod(), u.getRawPath(), u.getRawQuery(), body);
                }
            } catch (RuntimeException e) {
                r = new Reply(500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(UTF_8), null);
            }
            if (r.location() != null) {
                x.getResponseHeaders().set("Location", r.location());
            }
            x.getResponseHeaders().set("Content-Type", r.type());
            boolean head = x.getRequestMethod().equals("HEAD");
            x.sendResponseHeaders(r.code(), head || r.body().length == 0 ? -1 : r.body().length);
            if (!head) {
                x.getResponseBody().write(r.body());
            }
        }
    }

    private static Reply route(String host, String method, String path, String query, byte[] body) throws IOException {
        String p = path.toLowerCase(Locale.ROOT);
        if (p.matches(".*\\.(jpe?g|png|gif)") || p.equals("/timthumb.php")) {
            // Any image path, and the thumbnail script, answers with a generated 48x48 PNG typed
            // application/octet-stream, its colour taken from the path and query. A real site
            // differs: it serves the stored file under that file's own type.
            return new Reply(200, "application/octet-stream", png((path + "?" + query).hashCode()), null);
        }
        if (host.equals("gdata.youtube.com")) {
            return p.startsWith("/feeds/api/videos/") ? json(video(path.substring(18).replace("/", ""))) : notFound();
        }
        if (method.equals("POST") && p.equals("/wp-comments-post.php")) {
            return comment(form(new String(body, ISO_8859_1)));
        }
        // Every host other than the YouTube one gets the same data and API. Real sites differ:
        // each serves its own content.
        return p.startsWith("/api/") ? json(api(path.substring(5).replace("/", ""), form(query))) : notFound();
    }

    // ---- WordPress JSON API -------------------------------------------------------------------

    private static Map<String, Object> api(String method, Map<String, String> q) {
        Set<String> exclude = Set.of(q.getOrDefault("exclude", "").split(","));
        // Methods listed in the property newsserver.off answer as the JSON API does once their controller is switched off.
        if (List.of(System.getProperty("newsserver.off", "").split(",")).contains(method)) {
            return error("Unknown method '" + method + "'.");
        }
        switch (method) {
            case "get_recent_posts":
                return list(p -> true, q, exclude);
            case "get_category_posts": {
                NewsData.Category c = DATA.category(num(q.get("category_id")));
                return c == null ? error("Not found.")
                    : with(list(p -> contains(p.cats(), c.id()), q, exclude), "category", category(c));
            }
            case "get_author_posts": {
                NewsData.Author a = DATA.author(num(q.get("author_id")));
                return a == null ? error("Not found.") : with(list(p -> p.author() == a.id(), q, exclude), "author", author(a));
            }
            case "get_search_results": {
                String s = q.getOrDefault("search", "").trim().replaceAll("^['\"]+|['\"]+$", "").toLowerCase(Locale.ROOT);
                List<String> words = List.of(s.trim().split("\\s+"));
                return list(p -> words.stream().allMatch(w -> (p.title() + " " + p.excerpt() + " " + String.join(" ", p.pages()))
                    .toLowerCase(Locale.ROOT).contains(w)), q, exclude);
            }
            case "get_post": {
                NewsData.Post p = DATA.posts.stream().filter(k -> k.slug().equals(q.get("slug"))).findFirst().orElse(null);
                return p == null ? error("Not found.") : obj("status", "ok", "post", post(p, (int) num(q.get("page")), exclude));
            }
            case "get_category_index":
                return obj("status", "ok", "count", DATA.categories.size(), "categories",
                    DATA.categories.stream().map(NewsServer::category).toList());
            case "get_author_index":
                return obj("status", "ok", "count", DATA.authors.size(), "authors",
                    DATA.authors.stream().map(NewsServer::author).toList());
            default:
                return error("Unknown method '" + method + "'.");
        }
    }

    private static Map<String, Object> list(Predicate<NewsData.Post> filter, Map<String, String> q, Set<String> exclude) {
        List<NewsData.Post> all = DATA.posts.stream().filter(filter)
            .sorted(Comparator.comparing(NewsData.Post::date).thenComparingLong(NewsData.Post::id).reversed()).toList();
        long count = num(q.get("count")) > 0 ? num(q.get("count")) : 10, page = Math.max(1, num(q.get("page")));
        List<Object> posts = new ArrayList<>();
        for (long i = (page - 1) * count; i < Math.min(all.size(), page * count); i++) {
            posts.add(post(all.get((int) i), 1, exclude));
        }
        return obj("status", "ok", "count", posts.size(), "count_total", all.size(), "pages", (all.size() + count - 1) / count,
            "posts", posts);
    }

    private static Map<String, Object> post(NewsData.Post p, int page, Set<String> exclude) {
        String url = NewsData.url(p);
        int n = p.pages().length, k = Math.min(Math.max(page, 1), n);
        String content = p.pages()[k - 1];
        if (n > 1) {
            content += "<p style=\"text-align: center;\"><span style=\"font-size: large;\">"
                + (k == 1 ? "<span style=\"color: #cccccc;\">\u00ab p\u00e1gina anterior</span>"
                    : "<a href=\"" + url + (k == 2 ? "" : (k - 1) + "/") + "\">\u00ab p\u00e1gina anterior</a>")
                + " <strong>p\u00e1g. " + k + "<span style=\"font-size: small;\">/" + n + "</span></strong> "
                + (k == n ? "<span style=\"color: #cccccc;\">p\u00e1gina seguinte \u00bb</span>"
                    : "<a href=\"" + url + (k + 1) + "/\">p\u00e1gina seguinte \u00bb</a>")
                + "</span></p>\n";
        }
        List<Object> comments = DATA.comments.stream().filter(c -> c.post() == p.id()).map(c -> (Object) obj("id", c.id(),
            "name", c.name(), "url", c.url(), "date", c.date(), "content", c.content(), "parent", c.parent())).toList();
        List<Object> cats = new ArrayList<>();
        for (long id : p.cats()) {
            cats.add(category(DATA.category(id)));
        }
        Map<String, Object> m = obj("id", p.id(), "type", "post", "slug", p.slug(), "url", url, "status", "publish",
            "title", p.title(), "title_plain", p.title(), "content", content, "excerpt", p.excerpt(), "date", p.date(),
            "modified", p.date(), "categories", cats, "tags", List.of(), "author", author(DATA.author(p.author())),
            "comments", comments, "attachments", List.of(), "comment_count", comments.size(), "comment_status", "open");
        m.keySet().removeAll(exclude);
        return m;
    }

    private static Map<String, Object> category(NewsData.Category c) {
        return obj("id", c.id(), "slug", c.slug(), "title", c.title(), "description", "", "parent", c.parent(),
            "post_count", DATA.posts.stream().filter(p -> contains(p.cats(), c.id())).count());
    }

    private static Map<String, Object> author(NewsData.Author a) {
        return obj("id", a.id(), "slug", a.name(), "name", a.name(), "first_name", a.name(), "last_name", "",
            "nickname", a.name(), "url", "", "description", "");
    }

    private static Map<String, Object> video(String id) {
        String title = DATA.videos.get(id), thumb = "http://news.example/wp-content/uploads/yt/" + id;
        return title == null ? obj("apiVersion", "2.1", "error", obj("code", 404, "message", "Video not found"))
            : obj("apiVersion", "2.1", "data", obj("id", id, "title", title,
                "thumbnail", obj("sqDefault", thumb + "-sq.jpg", "hqDefault", thumb + "-hq.jpg")));
    }

    // ---- comment form (wp-comments-post.php) --------------------------------------------------

    private static Reply comment(Map<String, String> f) {
        NewsData.Post p = DATA.post(num(f.get("comment_post_ID")));
        String text = f.getOrDefault("comment", "").trim(), name = f.getOrDefault("author", "").trim();
        long parent = num(f.get("comment_parent"));
        if (p == null || parent != 0 && DATA.comments.stream().noneMatch(c -> c.id() == parent && c.post() == p.id())) {
            return page(404, "Invalid comment post or parent.");
        }
        if (text.isEmpty()) {
            return page(200, "<strong>ERROR</strong>: please type a comment.");
        }
        long id = DATA.comments.stream().mapToLong(NewsData.Comment::id).max().orElse(1000) + 1;
        DATA.comment(id, p.id(), parent, name.isEmpty() ? "An\u00f3nimo" : name, f.getOrDefault("email", ""),
            f.getOrDefault("url", ""), LocalDateTime.now().format(NewsData.DATE), text);
        return new Reply(302, "text/html; charset=UTF-8", new byte[0], NewsData.url(p) + "#comment-" + id);
    }

    private static Reply page(int code, String message) {
        String html = "<!DOCTYPE html><html><head><title>WordPress &rsaquo; Error</title></head><body><p>" + message
            + "</p></body></html>";
        return new Reply(code, "text/html; charset=UTF-8", html.getBytes(UTF_8), null);
    }

    private static Reply notFound() {
        return page(404, "Not found.");
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static Map<String, Object> error(String message) {
        return obj("status", "error", "error", message);
    }

    private static Map<String, Object> with(Map<String, Object> m, String key, Object value) {
        m.put(key, value);
        return m;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    private static boolean contains(long[] a, long v) {
        for (long x : a) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }

    private static long num(String s) {
        try {
            return Long.parseLong(s == null ? "" : s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Parses a query string or form body; '+' is a space, %XX bytes and raw bytes are read as UTF-8. */
    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String pair : (s == null ? "" : s).split("&")) {
            int eq = pair.indexOf('=');
            if (!pair.isEmpty()) {
                m.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return m;
    }

    private static String decode(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0
                    && Character.digit(s.charAt(i + 2), 16) >= 0) {
                b.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else if (c < 256) {
                b.write(c == '+' ? ' ' : c);
            } else {
                b.writeBytes(String.valueOf(c).getBytes(UTF_8));
            }
        }
        return b.toString(UTF_8);
    }

    private static Reply json(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return new Reply(200, "application/json; charset=UTF-8", b.toString().getBytes(UTF_8), null);
    }

    private static void write(StringBuilder b, Object o) {
        if (o instanceof Map<?, ?> m) {
            String sep = "{";
            for (Map.Entry<?, ?> e : m.entrySet()) {
                b.append(sep);
                write(b, e.getKey());
                b.append(':');
                write(b, e.getValue());
                sep = ",";
            }
            b.append(m.isEmpty() ? "{}" : "}");
        } else if (o instanceof List<?> l) {
            b.append('[');
            for (int i = 0; i < l.size(); i++) {
                b.append(i == 0 ? "" : ",");
                write(b, l.get(i));
            }
            b.append(']');
        } else if (o instanceof Number) {
            b.append(o);
        } else {
            b.append('"');
            for (char c : String.valueOf(o).toCharArray()) {
                b.append(c == '"' || c == '\\' ? "\\" + c : c == '\n' ? "\\n"
                    : c < 0x20 || c > 0x7e ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
            b.append('"');
        }
    }

    /** A 48x48 solid-colour PNG (8-bit RGB), colour taken from the given number. */
    private static byte[] png(int rgb) throws IOException {
        byte[] raw = new byte[48 * (1 + 48 * 3)];
        for (int i = 0; i < raw.length; i++) {
            int x = i % (1 + 48 * 3);
            raw[i] = x == 0 ? 0 : (byte) (rgb >> (8 * (2 - (x - 1) % 3)));
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream(), out = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw);
        }
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(48).putInt(48).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(type.getBytes(ISO_8859_1));
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(type.getBytes(ISO_8859_1));
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
