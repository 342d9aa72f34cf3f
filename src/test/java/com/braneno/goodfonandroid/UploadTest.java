/*
 * Drives the upload path from a share through to the network: each test writes a real image into a
 * temporary folder, delivers an ACTION_SEND intent to UploadActivity, picks a site in the first
 * dialog and fills that site's form. Then it runs the ServiceUploader the form started, and checks
 * the notification history and what SiteServer recorded. form must run before upload, because it
 * sets the activity field that upload checks has finished. upload passes the intent through a
 * Parcel, waits for the service to stop itself, and then drains the main looper one task at a time
 * so each notification state is sampled.
 */
package com.braneno.goodfonandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.widget.EditText;
import android.widget.Spinner;

import com.braneno.goodfonandroid.activities.UploadActivity;
import com.braneno.goodfonandroid.services.ServiceUploader;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.threads.LoginTask;
import com.braneno.goodfonandroid.utils.LinksHolder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.http.cookie.Cookie;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.SiteServer;

/** An image shared by another app is uploaded through UploadActivity, the site's form and ServiceUploader. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class UploadTest {
    /**
     * Holds each test's images and is deleted by JUnit after the test; the wallbase test deletes
     * one file from it on purpose so that its upload fails.
     */
    @Rule public final TemporaryFolder otherApp = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by form and read by upload, which asserts that this activity is finishing once the form
     * was accepted.
     */
    private UploadActivity activity;

    @Before
    public void standIn() {
        // Every test sends its login, form and upload requests to SiteServer, so it is started
        // before each one.
        SiteServer.start();
    }

    @Test
    public void uploadsToGoodfonWithTheFormFilled() throws Exception {
        // Clears both cookie lists and logs in first; the last test shows that without a login the
        // site refuses the upload.
        login(SitesManager.Site.goodfon);
        final File image = image("sea.jpg", 1920, 1080);
        // as a gallery app shares it: a content uri of its own provider
        final Uri uri = Uri.parse("content://com.example.gallery.files/images/sea.jpg");
        // The app opens the shared content uri through the content resolver, so registering the
        // stream here hands it the file's bytes without a file path.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(image));
        // Row 0 of the site chooser gives the form that has the catalogue spinner, the car spinner
        // and the tag field.
        final AlertDialog form = form(new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri), 0);
        ((Spinner) form.findViewById(R.id.dialog_upload_goodfon_spinner_cars)).setSelection(5);
        // Catalogue 14 with three plain tags passes the form's checks; together with the car
        // spinner at 5 it is expected to send "cars" and "BMW".
        fill(form, 14, "sea, sky, sun");

        final List<String> shown = upload();
        // Progress text is "<sent> KB / <total> KB" followed by progress/max in bytes, and the
        // size is shifted right by 10 to whole KB: a 150000-byte file shows "0 KB / 146 KB
        // 0/150000".
        assertTrue(shown.toString(), shown.contains("0 KB / " + (image.length() >> 10) + " KB 0/" + image.length()));
        // The last state still has progress 0 with the file size as max, so success is recognised
        // only by the text.
        assertEquals(app.getString(R.string.uploaded_successfully) + " 0/" + image.length(), shown.get(shown.size() - 1));
        final SiteServer.Upload got = received("sea.jpg");
        assertEquals("cars", got.fields.get("catal"));
        assertEquals("BMW", got.fields.get("catal_avto"));
        // The tags typed as "sea, sky, sun" arrive joined by commas with no spaces.
        assertEquals("sea,sky,sun", got.fields.get("teg"));
        assertArrayEquals(Files.readAllBytes(image.toPath()), got.file);
    }

    @Test
    public void formRefusesASmallImageOrFewerThanThreeTags() throws Exception {
        // A 1280x720 image keeps the form open even with three valid tags, so the size alone makes
        // it refuse.
        AlertDialog form = form(share(image("small.jpg", 1280, 720)), 0);
        fill(form, 1, "sea, sky, sun");
        assertTrue(form.isShowing());
        form = form(share(image("big.jpg", 1920, 1080)), 0);
        // a tag with a digit or of one letter does not count
        fill(form, 1, "sea, sky, 2012, a");
        // Once "2012" and "a" are dropped only two tags remain, so the 1920x1080 image is refused
        // on tags alone.
        assertTrue(form.isShowing());
        // One toast is shown for each refusal, and neither refusal starts the service, as the next
        // asserts check.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.please_fill_this_form), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void uploadsToWallbase() throws Exception {
        login(SitesManager.Site.wallbase);
        final File image = image("wall.png", 1280, 720);
        // Row 1 of the chooser gives the second site's form, which accepts a 1280x720 image and
        // two tags, unlike the first site's form.
        fill(form(share(image), 1), 0, "sea, sky");

        List<String> shown = upload();
        assertEquals(app.getString(R.string.uploaded_successfully) + " 0/" + image.length(), shown.get(shown.size() - 1));
        assertArrayEquals(Files.readAllBytes(image.toPath()), received("wall.png").file);
        // the next pages give the file's type and the tags typed; the last names the upload by
        // the file's MD5 and gives its name, tags and size
        final List<SiteServer.Upload> all = SiteServer.uploads();
        // The last three recorded requests are the type page (size-3), the tags page (size-2) and
        // do_upload (last).
        assertEquals(".png", all.get(all.size() - 3).fields.get("type"));
        assertEquals("sea, sky", all.get(all.size() - 2).fields.get("tags"));
        final SiteServer.Upload last = all.get(all.size() - 1);
        assertEquals("/index.php/upload/do_upload", last.path);
        // Signum 1 keeps a first byte of 0x80 or more from making the number negative, and %032x
        // puts back the leading zeros that BigInteger drops, giving 32 hex digits.
        final String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(image.toPath()))));
        // Fields of the final page are keyed "inp[<md5>][<field>]", for example
        // inp[<md5>][filename].
        final String inp = "inp[" + md5 + "][";
        assertEquals(last.fields.toString(), md5, last.fields.get(inp + "md5]"));
        assertEquals("wall.png", last.fields.get(inp + "filename]"));
        assertEquals("sea, sky", last.fields.get(inp + "tags]"));
        assertEquals("1280x720", last.fields.get(inp + "size]"));

        // a file that is gone when the upload runs is not reported uploaded, though the later pages are answered
        final File gone = image("gone.png", 1280, 720);
        fill(form(share(gone), 1), 0, "sea, sky");
        // Deleting happens after the form has started the service but before upload() runs it, so
        // the service finds the file missing.
        assertTrue(gone.delete());
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        shown = upload();
        // Only the start of the last text is checked against could_not_upload.
        assertTrue(shown.toString(), shown.get(shown.size() - 1).startsWith(app.getString(R.string.could_not_upload)));
    }

    @Test
    public void notificationShowsProgressThenFailureWhenTheSiteRefuses() throws Exception {
        // not logged in: goodfon answers the form without its redirect
        LinksHolder.getInstance().setGoodfonCookies(new ArrayList<Cookie>());
        // 1920x1080 and three tags pass the form, so any refusal here comes from the site.
        final File image = image("refused.jpg", 1920, 1080);
        fill(form(share(image), 0), 0, "sea, sky, sun");

        final List<String> shown = upload();
        assertTrue(shown.toString(), shown.contains("0 KB / " + (image.length() >> 10) + " KB 0/" + image.length()));
        assertEquals(app.getString(R.string.could_not_upload) + " 0/" + image.length(), shown.get(shown.size() - 1));
    }

    private void login(SitesManager.Site site) {
        LinksHolder.getInstance().setGoodfonCookies(new ArrayList<Cookie>());
        LinksHolder.getInstance().setWallbaseCookies(new ArrayList<Cookie>());
        // Runs the login synchronously on this thread with the test's credentials; the null last
        // argument is passed as is.
        LoginTask.newLoginRunnable(site, "tester", "secret", null).run();
    }

    private File image(String name, int width, int height) throws Exception {
        final File file = otherApp.newFile(name);
        // An all-black RGB image of the given size, written in the format named by the extension:
        // "sea.jpg" gives "jpg" and "wall.png" gives "png".
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), name.substring(name.lastIndexOf('.') + 1), file);
        return file;
    }

    private static Intent share(File image) {
        return new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(image));
    }

    /** Starts the activity the system picks for the share, chooses the site; returns the site's form. */
    private AlertDialog form(Intent share, int site) {
        // Checks that the manifest routes an ACTION_SEND of this type to UploadActivity, as the
        // system would.
        assertEquals(UploadActivity.class.getName(), app.getPackageManager().resolveActivity(share, 0).activityInfo.name);
        activity = Robolectric.buildActivity(UploadActivity.class, share).setup().get();
        final AlertDialog sites = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog is the site chooser; clicking a row and idling shows the site's form,
        // which then becomes the latest dialog.
        shadowOf(sites).clickOnItem(site);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void fill(AlertDialog form, int catalog, String tags) {
        ((Spinner) form.findViewById(R.id.dialog_upload_goodfon_spinner)).setSelection(catalog);
        ((EditText) form.findViewById(R.id.dialog_upload_goodfon_textedit)).setText(tags);
        // The positive button validates the form; on success it starts ServiceUploader, otherwise
        // it shows a toast and leaves the form open.
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Runs the upload service the form started; returns what its notification showed, in order. */
    private List<String> upload() throws Exception {
        final Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ServiceUploader.class.getName(), started.getComponent().getClassName());
        // Lets the finish that follows an accepted form run, so isFinishing can be asserted.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // the system hands the service a copy of the intent made through a parcel
        final Parcel parcel = Parcel.obtain();
        started.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        final Intent delivered = Intent.CREATOR.createFromParcel(parcel);
        // Without the app's class loader, extras holding the app's own classes could not be read
        // back from the parcel.
        delivered.setExtrasClassLoader(app.getClassLoader());
        // Start flags 0 and start id 1; the service works in the background, so the loop waits up
        // to 1000 × 20 ms = 20 s for it to stop itself.
        final ServiceUploader service = Robolectric.buildService(ServiceUploader.class, delivered).create().startCommand(0, 1).get();
        for (int i = 0; i < 1000 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        final List<String> shown = new ArrayList<String>();
        final ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (true) {
            // Reads the first posted notification; in the last test it is the only one, because
            // all earlier ones were cancelled.
            final Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
            final String state = shadowOf(n).getContentText() + " " + shadowOf(n).getProgress() + "/" + shadowOf(n).getMax();
            // Consecutive equal states are recorded once, so repeated posts of the same progress
            // do not fill the list.
            if (shown.isEmpty() || !state.equals(shown.get(shown.size() - 1))) {
                shown.add(state);
            }
            // The check comes after sampling, so the state left by the last task is also recorded.
            if (main.isIdle()) {
                break;
            }
            // Runs one task at a time so that each intermediate notification is seen; idle() would
            // run them all and keep only the final state.
            main.runOneTask();
        }
        return shown;
    }

    private static SiteServer.Upload received(String fileName) {
        // Returns the first recorded upload whose file name matches; if none matches it throws
        // AssertionError naming the file.
        synchronized (SiteServer.uploads()) {
            for (SiteServer.Upload u : SiteServer.uploads()) {
                if (fileName.equals(u.fileName)) {
                    return u;
                }
            }
        }
        throw new AssertionError(fileName + " not received");
    }
}
