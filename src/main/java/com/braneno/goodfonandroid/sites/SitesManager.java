/*
 * Maps each Site to its site-specific pieces: login dialogs, icons, add-to-favourites tasks, file
 * names, size lists, download URLs, cookies and the colour dialog. Items identify their site by
 * site_id, an index into Site.values() cached in SITES_ARRAY, so the enum's declaration order must
 * match the ids that items carry. goodfon and badfon share one code path throughout. Sites without
 * support throw, log a notice or fall back to a default, depending on the method.
 */
package com.braneno.goodfonandroid.sites;

import android.app.Activity;

import com.actionbarsherlock.app.ActionBar;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.dialogs.LoginDialog;
import com.braneno.goodfonandroid.sites.deviantart.AddFavDeviantart;
import com.braneno.goodfonandroid.sites.deviantart.LoginDialogDeviantart;
import com.braneno.goodfonandroid.sites.goodfon.AddFavGoodfon;
import com.braneno.goodfonandroid.sites.goodfon.GoodfonColorSelectionDialog;
import com.braneno.goodfonandroid.sites.goodfon.LoginDialogGoodfon;
import com.braneno.goodfonandroid.sites.wallbase.AddFavWallbase;
import com.braneno.goodfonandroid.sites.wallbase.LoginDialogWallbase;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.NetworkUtils;
import com.braneno.goodfonandroid.utils.Utils;

import java.net.URLConnection;
import java.util.regex.Pattern;

import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.AbstractHttpClient;

public final class SitesManager {

    /**
     * Order matters: ordinals serve as site_id values and as the stored auto_site preference.
     */
    public enum Site {
        goodfon,
        wallbase,
        badfon,
        S00px,
        deviantart,
        flickr,
        imgur,
    }

    /**
     * Splits a WIDTHxHEIGHT string into its two numbers.
     */
    private final static Pattern X = Pattern.compile("x");
    /**
     * Matches size tokens such as 1920x1080 inside a download URL.
     */
    private final static Pattern PATTERN_SIZES = Pattern.compile("\\d+x\\d+");

    /**
     * Cached copy of Site.values(), so lookups by site_id do not clone the array each time.
     */
    private final static Site[] SITES_ARRAY = Site.values();

    /**
     * goodfon and badfon share one dialog; sites without a case throw IllegalArgumentException.
     */
    public final static LoginDialog createLoginDialog(final Site site, Activity activity) {

        switch (site) {
            case wallbase:
                return new LoginDialogWallbase(activity);
            case badfon:
            case goodfon:
                return new LoginDialogGoodfon(activity);
            case deviantart:
                return new LoginDialogDeviantart(activity);
            default:
                throw new IllegalArgumentException("LoginDialog not implemented "+site.toString());
        }
    }

    /**
     * Falls back to the goodfon drawable for goodfon and for any site without its own case.
     */
    public final static int getIconForSite(final Site site) {
        int icon = R.drawable.goodfon;
        switch (site) {
            case badfon: icon = R.drawable.badfon; break;
            case wallbase: icon = R.drawable.wallbase; break;
            case deviantart: icon = R.drawable.deviantart; break;
            case flickr: icon = R.drawable.flickr; break;
            case imgur: icon = R.drawable.imgur; break;
            case S00px: icon = R.drawable.s00px; break;
            case goodfon:
            default: break;
        }
        return icon;
    }

    /**
     * Starts the site's add-favourite task with the item's sid; unsupported sites are only logged.
     */
    public static void addFavStartTask(final ItemInfo itemInfo) {
        final Site site = getSite(itemInfo);
        switch (site) {
            case badfon:
            case goodfon:
                new AddFavGoodfon(itemInfo.sid).start();
                break;
            case wallbase:
                new AddFavWallbase(itemInfo.sid).start();
                break;
            case deviantart:
                new AddFavDeviantart(itemInfo.sid).start();
                break;
            default:
                Utils.log("SitesManager addFavStartTask for this item is not realized yet: " + site.toString());
                break;
        }
    }

    public final static String getFileNameForSize(final ItemInfo item, final String sizes) {
        return getFileNameForSize(sizes, item.imageType, item.site_id, item.sid);
    }
    /**
     * Both branches build SITE_SID-SIZES.EXT. The extension is .gif only when the image type's
     * name is exactly gif, and .jpg otherwise. Example: goodfon, sid 123, sizes 1920x1080 and a
     * non-gif type give goodfon_123-1920x1080.jpg. A site_id outside the enum range throws
     * ArrayIndexOutOfBoundsException.
     */
    public final static String getFileNameForSize(final String sizes, final ItemInfo.ImageType imageType, final int site_id, final String sid) {
        final Site site = SitesManager.SITES_ARRAY[site_id];
        String ext = ".jpg";
        if ("gif".equals(imageType.name())) ext = ".gif";

        String filename;

        switch (site) {
            case badfon:
            case goodfon:
                filename = site.toString() +'_'+ sid +'-'+ sizes + ext;
                break;
            case wallbase:
            case deviantart:
            case flickr:
            case imgur:
            case S00px:
                filename = site.toString() +'_'+ sid +'-'+ sizes +  ext;
                break;
            default:
                throw new IllegalArgumentException("SitesManager getFileNameForSize for this item is not realized yet: " + site.toString());
        }
        return filename;
    }

    /**
     * For sites that list their own sizes, the item's sizes replace the argument and fall through
     * to the break. goodfon and badfon return the caller's sizes unchanged.
     */
    public static String getPossibleSizes(final ItemInfo itemInfo, String sizes) {
        final Site site = getSite(itemInfo);
        switch (site) {
            case wallbase:
            case deviantart:
            case flickr:
            case imgur:
            case S00px:
                sizes = itemInfo.sizes;
            case badfon:
            case goodfon:
                break;
            default:
                throw new UnsupportedOperationException("SitesManager getPossibleSizes for site " + site + " does not exist");
        }
        return sizes;
    }

    static public Site getSite(final ItemInfo itemInfo) {
        return SITES_ARRAY[itemInfo.site_id];
    }

    /**
     * Other sites always download the original URL. For goodfon and badfon, an exact size match
     * also returns the original. Any other request is capped per dimension and written into the
     * URL in place of its first size token.
     */
    static public String getUrlForSizes(final ItemInfo item, final String sizes) {
        final Site site = SITES_ARRAY[item.site_id];
        final String url;
        switch (site) {
            case wallbase:
            case deviantart:
            case flickr:
            case imgur:
            case S00px:
                url = item.url_original;
                break;
            case badfon:
            case goodfon: {
                if (item.sizes.equals(sizes)) return item.url_original;
                // clamp the requested size to the original size and put it into the url
                String[] ss = X.split(item.sizes);
                int woriginal = Integer.parseInt(ss[0]);
                int horiginal = Integer.parseInt(ss[1]);
                ss = X.split(sizes);
                int w = Integer.parseInt(ss[0]);
                int h = Integer.parseInt(ss[1]);
                // Example: an original of 1920x1080 and a request of 2560x1024 give 1920x1024,
                // since only the width exceeds the original.
                h = h <= horiginal ? h : horiginal;
                w = w <= woriginal ? w : woriginal;
                String nsizes = w+"x"+h;
                // Splitting on size tokens leaves the text before the first token in surl[0] and
                // the text after it, up to any second token, in surl[1]. Example:
                // a/1920x1080/b.jpg with nsizes 1280x1024 becomes a/1280x1024/b.jpg.
                String[] surl = PATTERN_SIZES.split(item.url_original);
                url = surl[0] + nsizes + surl[1];
                break;
            }
            default:
                throw new IllegalArgumentException("SitesManager getUrlForSizes for this item is not realized yet: "+site.toString());
        }
        return url;
    }

    public static void setActionBarIcon(ActionBar ab, Site site) {
        ab.setIcon(getIconForSite(site));
    }

    /**
     * Resolves the id to a Site and uses the URLConnection overload, which also sets the request
     * headers.
     */
    public static void setCookies(final int siteId, URLConnection connection) {
        setCookies(SITES_ARRAY[siteId], connection);
    }

    /**
     * The client must be an AbstractHttpClient, because its cookie store is reached by a cast.
     * Cookies come from the per-site stores in LinksHolder, and goodfon and badfon share one
     * store.
     */
    public static void setCookies(final Site site, final HttpClient client) {
        final  CookieStore cs = ((AbstractHttpClient)client).getCookieStore();
        switch (site) {
            case badfon:
            case goodfon:
                NetworkUtils.addCookiesToCookieStore(cs, LinksHolder.getInstance().getGoodfonCookies());
                break;
            case wallbase:
                NetworkUtils.addCookiesToCookieStore(cs, LinksHolder.getInstance().getWallbaseCookies());
                break;
            case deviantart:
                NetworkUtils.addCookiesToCookieStore(cs, LinksHolder.getInstance().getDeviantArtCookies());
                break;
            case S00px:
            case flickr:
            case imgur:
            default:
                Utils.log("Notice: Set cookies is not realized for " + site);
        }
    }

    public static void setCookies(final Site site, URLConnection connection) {
        // These headers are set for every site, whether or not cookies are added afterwards.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.2.3) Gecko/20100401");
        connection.setRequestProperty("Accept", "*/*");
        switch (site) {
            case badfon:
            case goodfon:
                NetworkUtils.addCookiesToConnection(connection, LinksHolder.getInstance().getGoodfonCookies());
                break;
            case wallbase:
                NetworkUtils.addCookiesToConnection(connection, LinksHolder.getInstance().getWallbaseCookies());
                break;
            case deviantart:
                NetworkUtils.addCookiesToConnection(connection, LinksHolder.getInstance().getDeviantArtCookies());
                break;
            default:
                Utils.log("set cookies not realized for "+site);
        }
    }

    /**
     * Only goodfon and badfon have a colour dialog; other sites log a notice.
     */
    public static void showColorSelectionDialog(final GoodFonActivityMain goodFonActivityMain, final Site site) {
        switch (site) {
            case badfon:
            case goodfon:
                new GoodfonColorSelectionDialog(goodFonActivityMain).show();
                break;
            default:
                Utils.log("Notice: not realized for "+site);
        }
    }
}
