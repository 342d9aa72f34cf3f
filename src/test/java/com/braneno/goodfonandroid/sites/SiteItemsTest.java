/*
 * Opens single items: UrlParser fills in an item's details on a background task, and NetworkUtils
 * downloads the original whose size and colour are compared with the Catalogue entry. Comments are
 * checked both through a parcel and through the depth rule Comments uses to find each comment's
 * parent. ItemLoadState values and goodfon's sized and missing originals are checked at the end.
 */
package com.braneno.goodfonandroid.sites;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.widget.TextView;

import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.sites.SitesManager.Site;
import com.braneno.goodfonandroid.threads.UrlParser;
import com.braneno.goodfonandroid.utils.Comments;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;
import com.braneno.goodfonandroid.utils.NetworkUtils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;

import standin.Catalogue;

/** One item's details (UrlParser with each site's ImageParser) and its original image (NetworkUtils). */
public class SiteItemsTest extends SiteTestBase {

    /**
     * execute() starts the task, get() waits up to 30 seconds for the background part, and idling
     * the main looper then delivers onTaskEnd. Exactly one callback is required.
     */
    private static ItemInfo parse(ItemInfo ii) throws Exception {
        final List<ItemInfo> ended = new ArrayList<>();
        UrlParser parser = new UrlParser(ii, new UrlParser.OnTaskEndListener() {
            @Override
            public void onTaskEnd(ItemInfo parsed) {
                ended.add(parsed);
            }
        });
        parser.execute();
        parser.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ended.size());
        return ended.get(0);
    }

    @Test
    public void openItemDetailsAndOriginal() throws Exception {
        // deviantart's items go to the flickr parser (ImageParser), so they are not opened here
        for (Site site : new Site[] {Site.goodfon, Site.wallbase, Site.badfon, Site.S00px, Site.flickr, Site.imgur}) {
            ItemInfo ii = null;
            // Picks the first listed item whose Catalogue entry has exactly two comments, so there
            // is a reply to check in the comments test.
            for (ItemInfo listed : load(site, 0, 1)) if (ii == null && item(listed).comments.size() == 2) ii = listed;
            Catalogue.Item it = item(ii);
            ItemInfo parsed = parse(ii);
            // The parser fills in the item it was given rather than returning a new one.
            assertSame(ii, parsed);
            // sizes is width x height, for example "1920x1080" for a 1920 by 1080 original.
            assertEquals(site.name(), it.w + "x" + it.h, parsed.sizes);
            // Tags are not checked for wallbase and imgur; elsewhere the first tag must match once
            // its spaces are trimmed.
            if (site != Site.wallbase && site != Site.imgur) {
                assertNotNull(site.name(), parsed.tags);
                assertEquals(site.name(), it.tags[0], parsed.tags[0].tagName.trim());
            }
            if (site == Site.S00px || site == Site.flickr || site == Site.imgur) assertNotNull(site.name(), parsed.comments);
            File file = File.createTempFile("original", ".jpg");
            assertTrue(site + " " + parsed.url_original, NetworkUtils.downloadToFile(file, parsed.url_original, parsed));
            // The downloaded file is decoded with ImageIO; its size must match the Catalogue, and
            // pixel (0, 0) must match the item's colour in blue, green and red within 8.
            BufferedImage image = ImageIO.read(file);
            assertEquals(site.name(), it.w, image.getWidth());
            assertEquals(site.name(), it.h, image.getHeight());
            int rgb = image.getRGB(0, 0);
            for (int shift = 0; shift < 24; shift += 8)
                assertEquals(site.name(), it.rgb >> shift & 255, rgb >> shift & 255, 8);
        }
    }

    @Test
    public void threadedCommentsKeepTheirTreeThroughAParcel() throws Exception {
        // 500px names a reply's parent; the item travels to the full-image screen in a parcel
        ItemInfo ii = null;
        // The same two-comment rule as above picks a 500px item whose second comment is a reply.
        for (ItemInfo listed : load(Site.S00px, 0, 1)) if (ii == null && item(listed).comments.size() == 2) ii = listed;
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(parse(ii), 0);
        parcel.setDataPosition(0);
        ItemInfo back = parcel.readParcelable(ItemInfo.class.getClassLoader());
        // The adapter only needs a plain Activity as its context.
        Comments.CommentsAdapter adapter = back.comments.newCommentsAdapter(Robolectric.buildActivity(Activity.class).get());
        assertEquals(2, adapter.getCount());
        View reply = adapter.getView(1, null, null);
        assertEquals(item(ii).comments.get(1).text, ((TextView) reply.findViewById(R.id.comment_text)).getText().toString());
        // The reply one level down is indented by 8 pixels of left padding.
        assertEquals(8, reply.getPaddingLeft());
        parcel.recycle();

        // by depth alone: a reply after a deeper one goes to the comment one level up, a top-level one to none
        Comments tree = new Comments();
        Comments.Comment[] c = new Comments.Comment[5];
        // Levels 0, 1, 2, 1, 0: c[2] follows c[1] one level down, so its parent is c[1]; c[3] at
        // level 1 follows the deeper c[2] and goes to c[0]; c[4] at level 0 gets no parent.
        int[] levels = {0, 1, 2, 1, 0};
        for (int i = 0; i < c.length; i++) {
            c[i] = new Comments.Comment();
            c[i].level = levels[i];
            tree.add(c[i]);
        }
        assertSame(c[1], c[2].parent);
        assertSame(c[0], c[3].parent);
        assertNull(c[4].parent);

        parcel = Parcel.obtain();
        // Every ItemLoadState value must come back through a typed array read with its CREATOR, in
        // the same order.
        parcel.writeTypedArray(ItemLoadState.values(), 0);
        parcel.setDataPosition(0);
        assertArrayEquals(ItemLoadState.values(), parcel.createTypedArray(ItemLoadState.CREATOR));
        parcel.recycle();
    }

    @Test
    public void goodfonOriginalAtAChosenSizeAndMissingImage() throws Exception {
        ItemInfo ii = load(Site.goodfon, 0, 1).get(0);
        File file = File.createTempFile("sized", ".jpg");
        // Asking for the 800x600 size must give an image 800 wide; swapping the sid for 99 in the
        // original's URL must make the download fail.
        assertTrue(NetworkUtils.downloadToFile(file, SitesManager.getUrlForSizes(ii, "800x600"), ii));
        assertEquals(800, ImageIO.read(file).getWidth());
        assertFalse(NetworkUtils.downloadToFile(file, ii.url_original.replace(ii.sid, "99"), ii));
    }
}
