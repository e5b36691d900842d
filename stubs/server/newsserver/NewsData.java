// Data set of the stand-in for the news site, blog and YouTube data API servers (tests and the start
// command): authors, categories, 40 posts, comments and videos. NewsServer computes every answer from it.
package newsserver;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class NewsData {
    record Author(long id, String name) {}
    record Category(long id, String slug, String title, long parent) {}
    record Post(long id, String slug, String cat, String title, String excerpt, String date, long author, long[] cats,
                String... pages) {}
    record Comment(long id, long post, long parent, String name, String email, String url, String date, String content) {}

    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final String IMG = "http://news.example/wp-content/uploads/2013/04/";

    final List<Author> authors = List.of(new Author(1, "ana"), new Author(2, "rui"), new Author(3, "marta"),
            new Author(4, "joao"), new Author(5, "sofia"));
    final List<Category> categories = List.of(new Category(11, "noticias", "Not\u00edcias", 0),
            new Category(12, "cultura", "Cultura", 0), new Category(13, "ciencia", "Ci\u00eancia", 0),
            new Category(14, "desporto", "Desporto", 0), new Category(15, "futebol", "Futebol", 14));
    final Map<String, String> videos = Map.of("AbC123xyz_-", "Eclipse visto de Lisboa", "Qx7LmN2pRsT", "Entrevista completa");
    final List<Post> posts = new ArrayList<>();
    final List<Comment> comments = new ArrayList<>();

    NewsData() {
        String[] topics = {"mercado", "cinema", "golo", "eclipse", "teatro", "vinho", "musica", "praia"};
        for (int i = 1; i <= 40; i++) {
            long id = 100 + i;
            String topic = topics[i % 8], slug = topic + "-" + id, title = "Artigo " + id + " sobre " + topic;
            Category cat = categories.get(1 + i % 4);
            String l1 = "<p>Texto do artigo " + id + " sobre " + topic + " " + img("foto" + id) + "</p>\n";
            String l2 = "<p>Mais texto" + (id % 4 == 0 ? " com lua cheia" : "") + " e fim.</p>\n";
            String[] pages = {l1 + l2};
            switch ((int) id) {
                case 139 -> {
                    slug = "guia-do-eclipse";
                    title = "Guia do eclipse &#8211; tr\u00eas p\u00e1ginas";
                    pages = new String[] {l1 + l2, "<p>Segunda parte " + img("foto139-2") + "</p>\n",
                        "<p>Terceira parte " + img("foto139-3") + "</p>\n<p>Fim do guia.</p>\n"};
                }
                case 138 -> {
                    slug = "galeria-de-fotos";
                    title = "Galeria de fotos";
                    pages[0] = l1
                        + "<p>Smiley <img src=\"http://news.example/wp-includes/images/smilies/icon_smile.gif\" /> ok</p>\n"
                        + "<p>Galeria: <a href=\"" + IMG + "g1.jpg\" rel=\"lightbox[138]\" title=\"1\">" + img("g1-150x150")
                        + "</a></p>\n<p>Mais: <a href=\"" + IMG + "g2.jpg\" rel=\"lightbox[138]\" title=\"2\">" + img("g2-150x150")
                        + "</a></p>\n<p>Imagem <a href=\"" + IMG + "g3.jpg\">3</a></p>\n<p>Imagem <a href=\"" + IMG + "g4.jpg\">4</a></p>\n"
                        + l2;
                }
                case 137 -> {
                    slug = "videos-da-semana";
                    title = "V\u00eddeos da semana";
                    pages[0] = l1 + video("AbC123xyz_-") + video("Qx7LmN2pRsT") + video("NoSuchVid00") + l2;
                }
                case 136 -> {
                    slug = "entrevista-longa";
                    title = "Entrevista longa sobre ci\u00eancia";
                    pages = new String[] {l1 + l2, "<p>Segunda parte da entrevista " + img("foto136-2") + "</p>\n"};
                }
                case 130 -> {
                    slug = "miniatura-timthumb";
                    title = "Miniatura do dia";
                    pages[0] = "<p>Texto da miniatura <img src=\"http://news.example/timthumb.php?src=" + IMG + "t1.jpg\" /></p>\n"
                        + l2;
                }
                default -> { }
            }
            String excerpt = "<p>Resumo sobre " + topic + (id % 2 == 0 ? " e astronomia" : "") + " [...]</p>\n";
            String date = LocalDateTime.of(2013, 3, 1, 8, 0).plusHours(18L * i).plusMinutes(i).format(DATE);
            long[] cats = id <= 132 ? new long[] {cat.id(), 11} : new long[] {cat.id()};
            posts.add(new Post(id, slug, cat.slug(), title, excerpt, date, 1 + i % 5, cats, pages));
        }
        comment(1001, 140, 0, "rui", "", "", "2013-04-01 10:00:00", "Muito bom artigo!");
        comment(1002, 140, 1001, "ana", "", "", "2013-04-01 10:30:00", "Concordo contigo, Rui.");
        comment(1003, 140, 0, "marta", "", "", "2013-04-01 11:00:00", "Obrigada pela partilha.");
        comment(1004, 140, 1002, "joao", "", "", "2013-04-01 12:00:00", "Eu tamb\u00e9m.");
        comment(1005, 139, 0, "sofia", "", "", "2013-04-02 09:00:00", "Quando sai o pr\u00f3ximo guia?");
        comment(1006, 122, 0, "sofia", "", "", "2013-04-02 10:00:00", "H\u00e1 mais m\u00fasicas destas?");
    }

    private static String img(String name) {
        return "<img class=\"alignnone\" src=\"" + IMG + name + ".jpg\" width=\"600\" height=\"400\" />";
    }

    private static String video(String id) {
        return "<p>V\u00eddeo: <iframe width=\"560\" height=\"315\" src=\"http://www.youtube.com/embed/" + id
            + "\" frameborder=\"0\" allowfullscreen></iframe></p>\n";
    }

    Comment comment(long id, long post, long parent, String name, String email, String url, String date, String text) {
        // Every character of the comment is escaped, so no markup survives. WordPress differs: it
        // keeps a small set of allowed tags in comments, such as links and emphasis.
        String html = text.replace("\r\n", "\n").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
            .replace("\"", "&quot;");
        Comment c = new Comment(id, post, parent, name, email, url, date, "<p>" + html.replace("\n", "<br />\n") + "</p>\n");
        comments.add(c);
        return c;
    }

    Post post(long id) {
        return posts.stream().filter(p -> p.id() == id).findFirst().orElse(null);
    }

    Author author(long id) {
        return authors.stream().filter(a -> a.id() == id).findFirst().orElse(null);
    }

    Category category(long id) {
        return categories.stream().filter(c -> c.id() == id).findFirst().orElse(null);
    }

    static String url(Post p) {
        return "http://news.example/" + p.cat() + "/" + p.slug() + "/";
    }
}
