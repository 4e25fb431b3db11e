// Stand-in for the app's own book server (which can't be had): see BookServer's class comment.
package bookserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The book server stand-in's pages and files: the share page, the discover page, the TXT download
 * site with its search, whole books as TXT, the update package, the TTS package and placeholder
 * cover images (a solid PNG whose colour comes from the name).
 */
class WebPages {

    static Object handle(BookStore store, BookServer.Request r) {
        String path = r.path;
        if (path.equals("/web/share")) {
            return BookServer.Raw.html(page(BookStore.s(store.share, "indexTitle"),
                    "<p>" + esc(BookStore.s(store.share, "bookTitle").replace("$BookName$", r.get("tag"))) + "</p>"
                            + "<p><a href=\"" + BookStore.s(store.update.getAsJsonArray("newAndroid").get(0).getAsJsonObject(), "file")
                            + "\">Download the app</a></p>"));
        }
        if (path.equals("/web/discover")) {
            StringBuilder sb = new StringBuilder("<ul>");
            for (JsonObject b : store.sorted(store.books, "updateTime")) {
                sb.append("<li>").append(esc(BookStore.s(b, "name"))).append(" by ").append(esc(BookStore.s(b, "author")))
                        .append(": ").append(esc(BookStore.s(b, "desc"))).append("</li>");
            }
            return BookServer.Raw.html(page("New this week", sb.append("</ul>").toString()));
        }
        if (path.equals("/web/comments")) {
            String id = r.any("id", "bookid");
            String note = "";
            if ("POST".equals(r.method)) {
                note = "<p>" + esc(BookStore.s(store.addComment(r), "info")) + "</p>";
            }
            JsonObject book = store.bookById.get(id);
            JsonObject list = id.startsWith("**") ? store.list(id.substring(2)) : null;
            String title = book != null ? BookStore.s(book, "name") : list != null ? BookStore.s(list, "title") : id;
            StringBuilder sb = new StringBuilder(note).append("<form method=\"post\"><input type=\"hidden\" name=\"id\" value=\"")
                    .append(esc(id)).append("\"><textarea name=\"content\"></textarea><button>Post</button></form><ul>");
            for (JsonObject c : store.newestComments(id)) {
                sb.append("<li><b>").append(esc(BookStore.s(c, "userName"))).append("</b> ").append(esc(BookStore.s(c, "time")))
                        .append("<br>").append(esc(BookStore.s(c, "content"))).append("</li>");
            }
            return BookServer.Raw.html(page("Comments: " + title, sb.append("</ul>").toString()));
        }
        if (path.equals("/web/txt/") || path.equals("/web/txt") || path.equals("/web/txt/index.html")) {
            return BookServer.Raw.html(page("TXT downloads", form("") + links(store, store.books)));
        }
        if (path.equals("/web/txt/search")) {
            String q = r.any("q", "keyword");
            List<JsonObject> found = store.find(q);
            return BookServer.Raw.html(page("Search: " + q, form(q)
                    + (found.isEmpty() ? "<p>Nothing found.</p>" : links(store, found))));
        }
        if (path.startsWith("/web/txt/") && path.endsWith(".html")) {
            String id = path.substring("/web/txt/".length(), path.length() - 5);
            JsonObject b = store.bookById.get(id);
            if (b == null) return BookServer.Raw.notFound();
            return BookServer.Raw.html(page(BookStore.s(b, "name"), "<p>" + esc(BookStore.s(b, "desc")) + "</p><p><a href=\"/files/txt/"
                    + id + ".txt\">" + esc(BookStore.s(b, "name")) + ".txt</a> (" + store.chapters.get(id).size() + " chapters)</p>"));
        }
        if (path.startsWith("/img/") && path.endsWith(".png")) {
            return new BookServer.Raw(200, "image/png", png(path.hashCode()));
        }
        byte[] bytes = file(store, path);
        if (bytes == null) return BookServer.Raw.notFound();
        String type = path.endsWith(".txt") ? "text/plain; charset=utf-8"
                : path.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/zip";
        return new BookServer.Raw(200, type, bytes);
    }

    /** The bytes of a file under /files/, or null. */
    static byte[] file(BookStore store, String path) {
        if (path.startsWith("/files/txt/") && path.endsWith(".txt")) {
            String text = store.bookText.get(path.substring("/files/txt/".length(), path.length() - 4));
            return text == null ? null : text.getBytes(StandardCharsets.UTF_8);
        }
        for (JsonElement e : store.update.getAsJsonArray("newAndroid")) {
            JsonObject app = e.getAsJsonObject();
            if (BookStore.s(app, "file").endsWith(path) && path.startsWith("/files/")) {
                return zip("README.txt", "Update package " + BookStore.s(app, "new") + " of " + BookStore.s(app, "appid")
                        + " from the book server stand-in.\n" + BookStore.s(app, "info") + "\n");
            }
        }
        if (BookStore.s(store.share, "bdaivoice").endsWith(path) && path.startsWith("/files/")) {
            return zip("README.txt", "Speech package placeholder from the book server stand-in.\n");
        }
        return null;
    }

    private static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String form(String q) {
        return "<form action=\"/web/txt/search\"><input name=\"q\" value=\"" + esc(q) + "\"><button>Search</button></form>";
    }

    private static String links(BookStore store, List<JsonObject> books) {
        StringBuilder sb = new StringBuilder("<ul>");
        for (JsonObject b : books) {
            String id = BookStore.s(b, "id");
            sb.append("<li><a href=\"/files/txt/").append(id).append(".txt\">").append(esc(BookStore.s(b, "name")))
                    .append(".txt</a> ").append(esc(BookStore.s(b, "author"))).append(", ")
                    .append(store.chapters.get(id).size()).append(" chapters</li>");
        }
        return sb.append("</ul>").toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] zip(String name, String text) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(out);
            ZipEntry entry = new ZipEntry(name);
            entry.setTime(0);
            zip.putNextEntry(entry);
            zip.write(text.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
            zip.close();
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A 120x160 PNG in one colour picked by the seed: a placeholder cover. */
    static byte[] png(int seed) {
        int w = 120, h = 160;
        int[][] colours = {{0x3F, 0x51, 0xB5}, {0x00, 0x96, 0x88}, {0xE9, 0x1E, 0x63}, {0xFF, 0x98, 0x00}, {0x60, 0x7D, 0x8B}, {0x79, 0x55, 0x48}};
        int[] c = colours[Math.abs(seed % colours.length)];
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            DeflaterOutputStream deflate = new DeflaterOutputStream(raw, new Deflater(9));
            byte[] row = new byte[1 + w * 3];
            for (int x = 0; x < w; x++) {
                row[1 + x * 3] = (byte) c[0];
                row[2 + x * 3] = (byte) c[1];
                row[3 + x * 3] = (byte) c[2];
            }
            for (int y = 0; y < h; y++) deflate.write(row);
            deflate.close();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
            byte[] header = {0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0};
            chunk(out, "IHDR", header);
            chunk(out, "IDAT", raw.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        int len = data.length;
        out.write(new byte[]{(byte) (len >>> 24), (byte) (len >>> 16), (byte) (len >>> 8), (byte) len});
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long v = crc.getValue();
        out.write(new byte[]{(byte) (v >>> 24), (byte) (v >>> 16), (byte) (v >>> 8), (byte) v});
    }
}
