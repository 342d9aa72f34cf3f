/*
 * The site stand-in's data (test code, not part of the app): the categories of the app's catalogs 2..36
 * with each site's names for them, the accounts, and 70 items made from a compact rule (id, title, tags,
 * category, WxH, colour, date, votes, downloads, nsfw, author, comments), with the selection, sort and
 * paging every site's answer is computed from.
 */
package standin;

import java.time.LocalDate;
import java.util.*;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class Catalogue {
    /** Catalog 2 + index: the names the sites use for it, '|'-separated (first: English). */
    static final String[] CATEGORIES = {
        "Computer|Hi-Tech|hi-tech|tech", "Abstract|Абстракции|abstraction", "Aviation|Авиация", "Anime|Аниме",
        "City|Город|City & Architecture", "woman|Девушки|girls|People", "Food|Еда", "Painting|Живопись|Fine Art",
        "Animals|Животные", "Games|Игры", "Interior|Интерьер|Urban Exploration", "Space|Космос", "Cats|Кошки",
        "Macro|Макро", "Cars|Машины", "Minimalism|Минимализм", "Men|Мужчины", "Music|Музыка", "Mood|Настроения",
        "New Year|Новый год", "Weapons|Оружие|weapon", "Landscapes|Пейзажи", "Holidays|Праздники|Celebrities",
        "Nature|Природа", "Miscellaneous|Разное|miscellanea|Uncategorized", "Rendering|Рендеринг",
        "Situations|Ситуации|Street", "Dogs|Собаки|dog", "Sports|Спорт|Sport", "Style|Стиль|Fashion",
        "Textures|Текстуры|Black and White", "Fiction|Фантастика|fantasy|Performing Arts", "Movies|Фильмы|films|Film",
        "Flowers|Цветы|Wedding", "erotic|Эротика|Nude"};
    static final String[] COLOURS = {"FF0000 red", "00CC00 green", "0000FF blue", "FFFF00 yellow", "FF9900 orange",
        "990099 purple", "FFFFFF white", "000000 black"};
    static final String[] WORDS = {"sunset", "bokeh", "river", "storm", "light"};
    static final String[] SIZES = {"1920x1080", "2560x1600", "1280x800", "1024x768"};
    static final String[] USERS = {"tester", "anna", "boris"};
    /** site, user, password */
    static final String[][] ACCOUNTS = {{"goodfon", "tester", "secret"}, {"wallbase", "tester", "secret"},
        {"deviantart", "tester", "secret"}};

    public static final class Comment {
        public final String id, user, text, parent;

        Comment(String id, String user, String text, String parent) {
            this.id = id; this.user = user; this.text = text; this.parent = parent;
        }
    }

    public static final class Item {
        public String id, title, colour, date, user, favOf;
        public String[] tags;
        public int cat, w, h, rgb, votes, downs;
        public boolean nsfw;
        public final List<Comment> comments = new ArrayList<>();

        String category(int site) {
            String[] names = CATEGORIES[cat - 2].split("\\|");
            return names[Math.min(site, names.length - 1)];
        }

        String text() { return title + ' ' + String.join(" ", tags) + ' ' + CATEGORIES[cat - 2]; }
    }

    public static final List<Item> ITEMS = new ArrayList<>();

    static {
        for (int i = 0; i < 70; i++) {
            Item it = new Item();
            it.id = Integer.toString(1001 + i);
            it.cat = 2 + i % 35;
            String[] c = COLOURS[i % COLOURS.length].split(" ");
            it.rgb = Integer.parseInt(c[0], 16);
            it.colour = c[0];
            String[] wh = SIZES[i % SIZES.length].split("x");
            it.w = Integer.parseInt(wh[0]);
            it.h = Integer.parseInt(wh[1]);
            String catTag = it.category(0).toLowerCase().replace(' ', '-');
            it.tags = new String[] {c[1], catTag, WORDS[i % WORDS.length]};
            it.title = Character.toUpperCase(c[1].charAt(0)) + c[1].substring(1) + ' ' + catTag + ' ' + WORDS[i % WORDS.length];
            it.date = LocalDate.of(2014, 1, 1).plusDays(i * 29 % 70).toString();
            it.votes = i * 37 % 101;
            it.downs = i * 53 % 97;
            it.user = USERS[i % USERS.length];
            it.nsfw = it.cat == 36;
            it.favOf = i % 5 == 0 ? "goodfon:tester" : "";
            for (int k = 0; k < i % 3; k++)
                it.comments.add(new Comment(it.id + k, USERS[(i + k + 1) % 3], "Nice " + WORDS[(i + k) % 5],
                        k == 0 ? null : it.id + '0'));
            ITEMS.add(it);
        }
    }

    public static Item byId(String id) {
        for (Item i : ITEMS) if (i.id.equals(id)) return i;
        return null;
    }

    /** Lower case, '+' and '-' as spaces, %-escapes decoded (500px sends some names escaped twice). */
    static String norm(String s) {
        try {
            s = SiteServer.decode(s);
        } catch (IllegalArgumentException notEscaped) {
            s = s.replace('+', ' ');
        }
        return s.toLowerCase(Locale.ROOT).replace('-', ' ').trim();
    }

    /** The item is in the category a site names (any of its names). */
    static boolean inCategory(Item it, String name) {
        for (String n : CATEGORIES[it.cat - 2].split("\\|")) if (norm(n).equals(norm(name))) return true;
        return false;
    }

    /** Every word of the query is a word of the item's title, tags or category names. */
    static boolean matches(Item it, String query) {
        Set<String> words = new HashSet<>(Arrays.asList(norm(it.text()).split("[\\s|,&]+")));
        for (String w : norm(query).split("\\s+")) if (!w.isEmpty() && !words.contains(w)) return false;
        return true;
    }

    /** The item's colour is near RRGGBB. */
    static boolean near(Item it, String hex) {
        int q = Integer.parseInt(hex, 16);
        int dr = (q >> 16 & 255) - (it.rgb >> 16 & 255), dg = (q >> 8 & 255) - (it.rgb >> 8 & 255), db = (q & 255) - (it.rgb & 255);
        return dr * dr + dg * dg + db * db <= 110 * 110;
    }

    /** Items passing the filter in an order: "date", "votes", "downs", "comments" (most first) or "random". */
    static List<Item> select(Predicate<Item> filter, String order) {
        List<Item> l = ITEMS.stream().filter(filter).collect(Collectors.toList());
        Comparator<Item> byDate = Comparator.comparing(i -> i.date);
        switch (order) {
            case "votes": l.sort(Comparator.<Item>comparingInt(i -> i.votes).reversed()); break;
            case "downs": l.sort(Comparator.<Item>comparingInt(i -> i.downs).reversed()); break;
            case "comments": l.sort(Comparator.<Item>comparingInt(i -> i.comments.size()).reversed().thenComparing(byDate.reversed())); break;
            case "random": Collections.shuffle(l); break;
            default: l.sort(byDate.reversed());
        }
        return l;
    }

    /** Items [from, to) of the list, empty past its end. */
    static List<Item> page(List<Item> l, int from, int to) {
        from = Math.max(0, from);
        return from >= l.size() ? Collections.emptyList() : l.subList(from, Math.min(Math.max(from, to), l.size()));
    }

    static boolean checkLogin(String site, String user, String password) {
        for (String[] a : ACCOUNTS) if (a[0].equals(site) && a[1].equals(user) && a[2].equals(password)) return true;
        return false;
    }
}
