/*
 * The answers of each stand-in site (test code, not part of the app), in the shapes the app's parsers read
 * from the sites; every answer is computed from Catalogue. Images are served by SiteServer.image.
 */
package standin;

import java.util.*;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import standin.Catalogue.Comment;
import standin.Catalogue.Item;
import standin.SiteServer.Req;

/**
 * Builds every site's list, detail, login, favourite and upload answers from Catalogue's 70 fixed
 * items, filtering with Catalogue.select and cutting pages with Catalogue.page, so all seven sites
 * here show one shared set of wallpapers and one shared favourites store, unlike the real sites,
 * each of which has its own content.
 */
final class Sites {
    private static final Pattern BADFON_LIST = Pattern.compile("/(?:catalog/([^/]+)/)?(?:(vote|down|rand)/)?index-(\\d+)\\.html");
    private static final Pattern ID = Pattern.compile("(\\d{4,})");

    // ---- JSON (ASCII only, so any reader charset works) ----

    static String q(String s) {
        if (s == null) return "null";
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 32 || c > 126) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }

    /** {"k1":v1,...}, values already JSON (non-strings are written as they are). */
    static String obj(Object... kv) {
        StringBuilder b = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2)
            b.append(i == 0 ? "" : ",").append(q((String) kv[i])).append(':').append(kv[i + 1]);
        return b.append('}').toString();
    }

    static String arr(List<String> l) { return "[" + String.join(",", l) + "]"; }

    static String sortOf(String s) {
        switch (s == null ? "" : s) {
            case "vote": case "rating": case "votes_count": case "favorites": case "11": case "hot":
            case "interestingness-desc": case "relevance": return "votes";
            case "down": case "times_viewed": case "views": case "9": case "top": return "downs";
            case "coment": case "comments_count": case "15": case "memes": return "comments";
            case "random": case "rand": return "random";
            default: return "date";
        }
    }

    static Item item(String path) {
        Matcher m = ID.matcher(path);
        return m.find() ? Catalogue.byId(m.group(1)) : null;
    }

    static String notFound(Req r) { r.code = 404; return "not found"; }

    static int favCount(Item it) {
        int n = 0;
        for (String[] a : Catalogue.ACCOUNTS) if (SiteServer.favourites(a[0], a[1]).contains(it.id)) n++;
        return n;
    }

    // ---- goodfon ----

    static String goodfonApi(Req r) throws Exception {
        r.type = "application/json";
        if (r.path.startsWith("/Base/Get/")) return obj("token", q(SiteServer.issueToken()));
        if (!SiteServer.validSession(r.ex.getRequestHeaders().getFirst("Session-Id"))) {
            r.code = 403;
            return obj("error", q("wrong session"));
        }
        if (!r.path.matches("/Base/(GetList|Search|GetWallByColor)/")) return notFound(r);
        String catal = r.p("catal", null), text = r.p("q", null), colour = r.p("color", null);
        boolean family = "1".equals(r.p("family", "0"));
        List<Item> l = Catalogue.select(i -> (catal == null || Catalogue.inCategory(i, catal))
                && (text == null || Catalogue.matches(i, text)) && (colour == null || Catalogue.near(i, colour))
                && !(family && i.nsfw), sortOf(r.p("sort", "dat")));
        List<String> out = new ArrayList<>();
        // the app sends start=(page-1)*20&limit=page*20: limit is where the page ends
        for (Item i : Catalogue.page(l, r.pi("start", 0), r.pi("limit", 20)))
            out.add(obj("id", q(i.id), "catalog", q(i.category(1)), "x", i.w, "y", i.h,
                    "url", q("http://www.goodfon.ru/wallpaper/" + i.id + ".html"),
                    "img", q("http://st.goodfon.ru/wallpaper/previews/" + i.id + "-n.jpg"),
                    "original_img", q("http://st.goodfon.ru/image/" + i.id + "-" + i.w + "x" + i.h + ".jpg"),
                    "tag", q(String.join(",", i.tags)), "user", q(i.user), "create_date", q(i.date), "vote", i.votes,
                    "best_count", favCount(i), "down_count", i.downs, "comment_count", i.comments.size()));
        return arr(out);
    }

    /** goodfon's HTML list: a line with div#result, then per item a link line and a size line. */
    static String goodfonHtml(List<Item> items) {
        StringBuilder b = new StringBuilder("<html><body>\n<div id='result'>\n");
        for (Item i : items)
            b.append("<a class=\"img\" href=\"http://www.goodfon.ru/wallpaper/").append(i.id).append(".html\" title=\"")
                    .append(String.join(", ", i.tags)).append("\"><img src=\"http://st.goodfon.ru/wallpaper/previews/")
                    .append(i.id).append("-n.jpg\" alt=\"\"></a>\n<small>").append(i.w).append('x').append(i.h).append("</small>\n");
        return b.append("</div>\n</body></html>\n").toString();
    }

    static String goodfonWww(Req r) {
        String account = r.account();
        Matcher best = Pattern.compile("/user/([^/]+)/best/").matcher(r.path);
        if (r.path.equals("/user/enter.php")) {
            String user = r.p("login", "");
            if (Catalogue.checkLogin("goodfon", user, r.p("pas", ""))) r.login("goodfon", "gf_sid", user);
            return "<html>wrong login or password</html>";
        } else if (best.matches()) {
            List<Item> l = new ArrayList<>();
            for (String id : SiteServer.favourites("goodfon", best.group(1)).toArray(new String[0])) l.add(Catalogue.byId(id));
            int p = r.pi("p", 1);
            return goodfonHtml(Catalogue.page(l, (p - 1) * 12, p * 12));
        } else if (r.path.equals("/json/best/add/")) {
            if (account == null || !account.startsWith("goodfon:") || Catalogue.byId(r.p("id", "")) == null) {
                r.code = 403;
                return "{\"status\":0}";
            }
            SiteServer.favourites("goodfon", account.substring(8)).add(r.p("id", ""));
            return "{\"status\":1}";
        } else if (r.path.equals("/add.php")) {
            if (account == null || !account.startsWith("goodfon:")) return "<html>log in first</html>";
            SiteServer.storeUpload(r);
            r.code = 302;
            r.location = "/";
            return "";
        }
        if (!r.path.equals("/index.php")) return notFound(r);
        // the HTML list, by catal, q or color, with sort, family and page p
        String catal = r.p("catal", null), text = r.p("q", ""), colour = r.p("color", null);
        boolean family = "1".equals(r.p("family", "0"));
        int p = r.pi("p", 1);
        List<Item> l = Catalogue.select(i -> !(family && i.nsfw) && (catal == null || Catalogue.inCategory(i, catal))
                && Catalogue.matches(i, text) && (colour == null || Catalogue.near(i, colour)), sortOf(r.p("sort", "dat")));
        return goodfonHtml(Catalogue.page(l, (p - 1) * 20, p * 20));
    }

    // ---- badfon ----

    static String badfon(Req r) {
        Item detail = r.path.startsWith("/wallpaper/") ? item(r.path) : null;
        if (detail != null)
            return "<html><head><script>\nfunction fit(width, height) {\nif (width>" + detail.w + " || height>" + detail.h
                    + ") { return false; }\n}\n</script></head><body>" + detail.title + "</body></html>\n";
        Matcher m = BADFON_LIST.matcher(r.path);
        if (!m.matches()) return notFound(r);
        String cat = m.group(1);
        int page = Integer.parseInt(m.group(3));
        List<Item> l = Catalogue.page(Catalogue.select(i -> cat == null ? !i.nsfw : Catalogue.inCategory(i, cat),
                sortOf(m.group(2))), (page - 1) * 20, page * 20);
        StringBuilder b = new StringBuilder("<html><body>\n<div class=\"content\">");
        for (Item i : l)
            b.append("<div class=\"wallpaper\"><div class=\"w\"> <a href=\"wallpaper/").append(i.id).append(".html\" title=\"Wallpaper ")
                    .append(String.join(", ", i.tags)).append("\"> <img src=\"http://st.badfon.ru/wallpaper/previews/").append(i.id)
                    .append("-n.jpg\" width=\"280\" height=\"175\" alt=\"").append(i.title).append("\" border=\"0\"> </a></div></div>");
        return b.append("</div>\n</body></html>\n").toString();
    }

    // ---- wallhaven (lists, pages) and wallbase (login, favourites, uploads) ----

    /** wallhaven keeps an original in the type it was uploaded in: png for items of an even id, jpg for the others. */
    static String wallhavenExt(Item i) {
        return i != null && Integer.parseInt(i.id) % 2 == 0 ? ".png" : ".jpg";
    }

    static String wallhaven(Req r) {
        Item detail = r.path.startsWith("/wallpaper/") ? item(r.path) : null;
        if (detail != null)
            return "<html><body>\n<img id=\"wallpaper\" src=\"http://alpha.wallhaven.cc/wallpapers/full/wallhaven-" + detail.id
                    + wallhavenExt(detail) + "\" width=\"" + detail.w + "\" height=\"" + detail.h + "\">\n</body></html>\n";
        boolean random = r.path.equals("/random");
        if (!random && !r.path.equals("/search")) return notFound(r);
        String text = r.p("q", "");
        boolean all = r.p("purity", "110").endsWith("1");
        int page = r.pi("page", 1);
        List<Item> l = Catalogue.page(Catalogue.select(i -> (all || !i.nsfw) && Catalogue.matches(i, text),
                random ? "random" : sortOf(r.p("sorting", ""))), random ? 0 : (page - 1) * 24, random ? 24 : page * 24);
        StringBuilder b = new StringBuilder("<html><body>\n<section class=\"thumb-listing-page\">\n");
        for (Item i : l)
            b.append("<figure class=\"thumb\"><img alt=\"loading\" class=\"lazyload\" data-src=\"http://alpha.wallhaven.cc/wallpapers/thumb/small/th-")
                    .append(i.id).append(".jpg\">\n<div class=\"thumb-info\"><span class=\"wall-res\">").append(i.w).append(" x ")
                    .append(i.h).append("</span></div></figure>\n");
        return b.append("</section>\n</body></html>\n").toString();
    }

    static String wallbase(Req r) {
        String account = r.account();
        switch (r.path) {
            case "/user/login": {
                String csrf = UUID.randomUUID().toString().replace("-", "");
                SiteServer.state("csrf", new HashSet<String>()).add(csrf);
                return "<html><body><form action=\"/user/do_login\" method=\"post\">\n<input type=\"hidden\" name=\"csrf\" value=\""
                        + csrf + "\">\n<input type=\"hidden\" name=\"ref\" value=\"/\">\n</form></body></html>\n";
            }
            case "/user/do_login": {
                String user = r.p("username", "");
                if (SiteServer.state("csrf", new HashSet<String>()).remove(r.p("csrf", ""))
                        && Catalogue.checkLogin("wallbase", user, r.p("password", ""))) r.login("wallbase", "wb_session", user);
                return "<html>wrong login</html>";
            }
            case "/upload2.php": case "/index.php/upload/upload_oncomplete/": case "/tags/id2info/": case "/index.php/upload/do_upload":
                if (account == null || !account.startsWith("wallbase:")) { r.code = 403; return "log in first"; }
                SiteServer.storeUpload(r);
                return "1";
        }
        Item fav = r.path.startsWith("/wallpaper/add2favorites/") ? item(r.path) : null;
        if (fav == null) return notFound(r);
        if (account == null || !account.startsWith("wallbase:")) { r.code = 403; return "{\"status\":0}"; }
        SiteServer.favourites("wallbase", account.substring(9)).add(fav.id);
        return "{\"status\":1}";
    }

    // ---- deviantart ----

    static String field(String payload, String name, String def) {
        Matcher m = Pattern.compile("\"" + name + "\":\"(.*?)\"").matcher(payload);
        return m.find() ? m.group(1) : def;
    }

    static String deviantart(Req r) {
        r.type = "application/json; charset=utf-8";
        if (r.host.startsWith("www.") && r.path.equals("/users/login")) {
            r.type = "text/html";
            String user = r.p("username", "");
            if (Catalogue.checkLogin("deviantart", user, r.p("password", ""))) r.login("deviantart", "userinfo", user);
            return "<html>wrong login</html>";
        }
        if (!r.path.equals("/global/difi/")) return notFound(r);
        String c = r.p("c[]", "");
        if (r.host.startsWith("www.")) {
            String account = SiteServer.sessions().get(r.p("ui", ""));
            Matcher m = Pattern.compile("\"Deviation\",\"Favourite\",\\[\"(\\d+)\"\\]").matcher(c);
            if (account == null || !account.startsWith("deviantart:") || !m.find()) { r.code = 403; return "{\"DiFi\":{\"status\":\"FAIL\"}}"; }
            SiteServer.favourites("deviantart", account.substring(11)).add(m.group(1));
            return "{\"DiFi\":{\"status\":\"SUCCESS\"}}";
        }
        String text = field(c, "freeform_user_input", "");
        boolean mature = "0".equals(field(c, "mature_filter", "1"));
        int offset = Integer.parseInt(field(c, "offset", "0")), length = Integer.parseInt(field(c, "length", "24"));
        List<String> res = new ArrayList<>();
        for (Item i : Catalogue.page(Catalogue.select(i -> (mature || !i.nsfw) && Catalogue.matches(i, text),
                sortOf(field(c, "order", "5"))), offset, offset + length))
            res.add("[\"thumb\"," + i.id + "," + q("<span class=\"thumb\" data-super-full-img=\"http://fc00.deviantart.net/fs70/i/" + i.id
                    + ".jpg\" data-super-full-width=\"" + i.w + "\" data-super-full-height=\"" + i.h + "\"><a href=\"http://www.deviantart.com/art/"
                    + i.id + "\"><img width=\"300\" height=\"" + i.h * 300 / i.w + "\" src=\"http://fc00.deviantart.net/fs70/200H/" + i.id
                    + "-150.jpg\"></a></span>") + "]");
        return "{\"DiFi\":{\"status\":\"SUCCESS\",\"response\":{\"calls\":[{\"response\":{\"status\":\"SUCCESS\",\"content\":{\"resources\":"
                + arr(res) + "}}}]}}}\n";
    }

    // ---- flickr ----

    static String flickrUrl(Item i, char size) {
        return "http://farm1.staticflickr.com/8/" + i.id + "_ab12_" + size + ".jpg";
    }

    static String flickr(Req r) {
        r.type = "application/json";
        if (!r.path.equals("/services/rest")) return notFound(r);
        String method = r.p("method", "");
        Item it = Catalogue.byId(r.p("photo_id", ""));
        switch (method) {
            case "flickr.photos.getRecent": case "flickr.photos.search": {
                String text = r.p("text", ""), sort = r.p("sort", "date-posted-desc");
                boolean safe = method.endsWith("getRecent") || "1".equals(r.p("safe_search", "0"));
                List<Item> l = Catalogue.select(i -> !(safe && i.nsfw) && Catalogue.matches(i, text), sortOf(sort));
                if (sort.endsWith("-asc")) Collections.reverse(l);
                int page = r.pi("page", 1), per = r.pi("per_page", 100);
                List<String> out = new ArrayList<>();
                for (Item i : Catalogue.page(l, (page - 1) * per, page * per))
                    out.add(obj("id", q(i.id), "owner", q(i.user), "secret", q("ab12"), "server", q("8"), "farm", 1, "title", q(i.title)));
                return obj("photos", obj("page", page, "perpage", per, "total", l.size(), "photo", arr(out)), "stat", q("ok"));
            }
            case "flickr.photos.getInfo":
                if (it == null) break;
                return obj("photo", obj("id", q(it.id), "title", obj("_content", q(it.title)), "description", obj("_content", q(it.category(0))),
                        "dates", obj("taken", q(it.date + " 12:00:00")), "owner", obj("username", q(it.user)),
                        "tags", obj("tag", arr(Arrays.stream(it.tags).map(t -> obj("raw", q(t), "machine_tag", 0)).collect(Collectors.toList()))))
                        , "stat", q("ok"));
            case "flickr.photos.getSizes":
                if (it == null) break;
                // Only two sizes, Small and Original, are listed here, while Flickr's
                // flickr.photos.getSizes lists a longer ladder of labels (Square, Thumbnail,
                // Medium, Large and others) for a photo.
                return obj("sizes", obj("size", arr(Arrays.asList(
                        obj("label", q("Small"), "width", 240, "height", it.h * 240 / it.w, "source", q(flickrUrl(it, 'm'))),
                        obj("label", q("Original"), "width", it.w, "height", it.h, "source", q(flickrUrl(it, 'o')))))), "stat", q("ok"));
            case "flickr.photos.comments.getList":
                if (it == null) break;
                return obj("comments", obj("photo_id", q(it.id), "comment", arr(it.comments.stream()
                        .map(c -> obj("id", q(c.id), "authorname", q(c.user), "_content", q(c.text))).collect(Collectors.toList()))), "stat", q("ok"));
        }
        // The failure answer carries only stat and message, while Flickr's error answers also hold
        // a numeric code field.
        return obj("stat", q("fail"), "message", q("not found"));
    }

    // ---- 500px ----

    static String s500px(Req r) {
        r.type = "application/json";
        Item it = r.path.matches("/v1/photos/\\d+") ? item(r.path) : null;
        if (it != null)
            return obj("photo", obj("id", it.id, "name", q(it.title), "images", arr(Collections.singletonList(
                    obj("size", 4, "url", q("http://pcdn.500px.net/" + it.id + "/4.jpg"))))),
                    "comments", arr(it.comments.stream().map(c -> obj("id", c.id, "user_id", q(c.user), "created_at", q(it.date),
                            "body", q(c.text), "parent_id", c.parent == null ? "null" : c.parent)).collect(Collectors.toList())),
                    "tags", arr(Arrays.stream(it.tags).map(Sites::q).collect(Collectors.toList())));
        if (!r.path.equals("/v1/photos") && !r.path.equals("/v1/photos/search")) return notFound(r);
        String term = r.p("term", ""), only = r.p("only", null);
        int page = r.pi("page", 1), rpp = r.pi("rpp", 20);
        List<String> out = new ArrayList<>();
        for (Item i : Catalogue.page(Catalogue.select(i -> Catalogue.matches(i, term) && (only == null || Catalogue.inCategory(i, only)),
                sortOf(r.p("sort", ""))), (page - 1) * rpp, page * rpp))
            out.add(obj("id", i.id, "name", q(i.title), "description", q(i.category(0)), "rating", i.votes + ".0",
                    "created_at", q(i.date + "T12:00:00-05:00"), "user", obj("username", q(i.user)),
                    "image_url", q("http://pcdn.500px.net/" + i.id + "/3.jpg"), "width", i.w, "height", i.h, "nsfw", i.nsfw));
        return obj("current_page", page, "photos", arr(out));
    }

    // ---- imgur ----

    static String imgur(Req r) {
        Matcher gallery = Pattern.compile("/(?:gallery/(new|hot)/time|gallery/(top)/viral|g/(memes)/top/viral)/all/page/(\\d+)/hit").matcher(r.path);
        Matcher sub = Pattern.compile("/r/[^/]+/new/all/page/(\\d+)/hit").matcher(r.path);
        Item it = r.path.endsWith("/comment/best/miss.json") ? item(r.path) : null;
        if (it != null) {
            r.type = "application/json";
            return obj("data", obj("image", obj("hash", q(it.id), "ext", q(".jpg")), "captions", arr(it.comments.stream()
                    .map(c -> obj("id", c.id, "caption", q(c.text), "points", it.votes, "datetime", q(it.date), "author", q(c.user),
                            "parent_id", c.parent == null ? "null" : c.parent)).collect(Collectors.toList()))), "success", true) + "\n";
        } else if (sub.matches()) {
            int page = Integer.parseInt(sub.group(1));
            StringBuilder b = new StringBuilder("<html><body>\n");
            for (Item i : Catalogue.page(Catalogue.select(i -> i.nsfw, "date"), (page - 1) * 20, page * 20))
                b.append("<div id=\"").append(i.id).append("\" class=\"post\">\n<img alt=\"").append(i.title)
                        .append("\" src=\"//i.imgur.com/").append(i.id).append("b.jpg\" />\n</div>\n");
            return b.append("</body></html>\n").toString();
        } else if (gallery.matches()) {
            String kind = gallery.group(1) != null ? gallery.group(1) : gallery.group(2) != null ? gallery.group(2) : gallery.group(3);
            int page = Integer.parseInt(gallery.group(4));
            String text = r.p("q", "");
            List<String> out = new ArrayList<>();
            for (Item i : Catalogue.page(Catalogue.select(i -> !i.nsfw && Catalogue.matches(i, text), sortOf(kind)), (page - 1) * 20, page * 20))
                out.add(obj("hash", q(i.id), "album_cover", "null", "width", i.w, "height", i.h, "title", q(i.title),
                        "description", "null", "score", i.votes, "bandwidth", q(i.downs + " MB"), "timestamp", q(i.date),
                        "account_url", q(i.user)));
            return "<html><body>\n<script type=\"text/javascript\">\nvar gallery = \n>" + arr(out) + "</script>\n</body></html>\n";
        }
        return notFound(r);
    }
}
