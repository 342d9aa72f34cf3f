/*
 * Uploads a wallpaper file to goodfon.ru as a multipart form carrying a catalog, an optional car
 * model and tags. getUploaderRunnable copies the user's choices from Mediator into
 * MyParcelableRunnable. That runnable can be passed through a Parcel, and its run method does the
 * upload while reporting progress through messenger. isNotReady gates the upload on the tag rule
 * in Mediator and on the image being at least 1920x1080.
 */
package com.braneno.goodfonandroid.sites.imgur;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.sites.Uploader;
import com.braneno.goodfonandroid.utils.MultiPartFormData;
import com.braneno.goodfonandroid.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public final class UploaderImgur extends Uploader {

    private Mediator mediator;
    private View view;

    @Override
    protected final SitesManager.Site getSite() {
        return SitesManager.Site.goodfon;
    }

    @Override
    public final Uploader.ParcelableRunnable getUploaderRunnable() {
        // Values are read from the form at this moment, so later edits to the form do not change a
        // runnable already built.
        String tags = mediator.getTags();
        String catalog = mediator.getCatalog();
        boolean isCar = mediator.isCars();
        String car = mediator.getCar();
        return new MyParcelableRunnable(file, catalog, isCar, car, tags);
    }

    private static class MyParcelableRunnable extends Uploader.ParcelableRunnable {
        private final String catalog;
        private final boolean car;
        private final String selectedCar;
        private final String tags;
        private final File file;

        public MyParcelableRunnable(File file, String catalog, boolean car, String selectedCar, String tags) {
            this.catalog = catalog;
            this.car = car;
            this.selectedCar = selectedCar;
            this.tags = tags;
            this.file = file;
        }

        public static final Parcelable.Creator<MyParcelableRunnable> CREATOR = new Parcelable.Creator<MyParcelableRunnable>() {
            public final MyParcelableRunnable createFromParcel(Parcel in) {
                return new MyParcelableRunnable(in);
            }

            public final MyParcelableRunnable[] newArray(int size) {
                return new MyParcelableRunnable[size];
            }
        };

        /**
         * Reads fields in exactly the order writeToParcel writes them; changing one order without
         * the other mixes up the fields.
         */
        private MyParcelableRunnable(Parcel in) {
            catalog = in.readString();
            car = in.readByte() > 0;
            selectedCar = in.readString();
            tags = in.readString();
            // The file travels as its absolute path and is rebuilt as a File when read back.
            file = new File(in.readString());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(catalog);
            dest.writeByte((byte) (car ? 1 : 0));
            dest.writeString(selectedCar);
            dest.writeString(tags);
            dest.writeString(file.getAbsolutePath());
        }

        @Override
        public void run() {
            boolean isUploaded = false;
            HttpURLConnection con = null;
            try {
                messenger.sendConnecting();
                final URL url = new URL("https://www.goodfon.ru/add.php");
                con = (HttpURLConnection) url.openConnection();
                SitesManager.setCookies(SitesManager.Site.goodfon, con);
                MultiPartFormData mpfd = new MultiPartFormData(MultiPartFormData.Method.POST, con, "utf-8");
                mpfd.setProperty("Accept-Encoding", "utf-8");
                mpfd.setFile(file, URLEncoder.encode(file.getName(), "utf-8"), "u_file", "image/jpeg");
                // 25165824 bytes is 24 × 1024 × 1024.
                mpfd.setMaxFileSize("MAX_FILE_SIZE", "25165824");
                mpfd.addData("catal", catalog);
                if (car) mpfd.addData("catal_avto", selectedCar);
                mpfd.addData("teg", tags);
                isUploaded = mpfd.doUpload(messenger);
                if (isUploaded) {
                    int serverResponseCode = con.getResponseCode();
                    Utils.log("server response code: " + serverResponseCode);
                    // Once the body is sent, only a 302 redirect or -1 (no valid HTTP status)
                    // counts as success; any other code marks the upload as failed.
                    if (HttpURLConnection.HTTP_MOVED_TEMP != serverResponseCode && -1 != serverResponseCode) isUploaded = false;
                    else isUploaded = true;
                }
            } catch (MalformedURLException e) {
            } catch (IOException e) {
                Utils.log("cant create connection " + e.getMessage());
            } finally {
                if (con != null) con.disconnect();
                // sendFinish goes out on every path, and sendError follows it when the upload did
                // not succeed.
                messenger.sendFinish();
            }
            if (!isUploaded) messenger.sendError();
        }
    }

    @Override
    public final boolean isFileValid() {
        // Both sides must reach the minimum: 2560x1440 passes, while 1920x1000 fails on height.
        int[] sizes = getSizes(file);
        int width = sizes[0];
        int height = sizes[1];
        if (width < 1920 || height < 1080) return false;
        return true;
    }

    @Override
    public final boolean isNotReady() {
        return mediator.isNotReady() || !isFileValid();
    }

    @Override
    public final View getView() {
        return view;
    }

    static private final class Mediator {
        private EditText editText;
        private Spinner spinner;
        private String[] arrayCatalogs;
        private String[] arrayCars;
        private Spinner spinnerCars;
        private final static Pattern COMMA = Pattern.compile(",");
        private final static Pattern NUMBERS = Pattern.compile(".*[0-9].*");

        /**
         * Ready means at least three tags after spaces are removed and the text is split on
         * commas, where a tag counts only if it is longer than one character and has no digit.
         * Example: sea, sunset, sky2, a, beach counts sea, sunset and beach, so this returns
         * false.
         */
        public final boolean isNotReady() {
            String tags = editText.getText().toString().replace(" ", "");
            String[] tags_array = COMMA.split(tags);
            int cnt = 0;
            for (String tag : tags_array) {
                if (!NUMBERS.matcher(tag).matches() && tag.length() > 1) ++cnt;
            }
            if (cnt > 2) return false;
            else return true;
        }

        public final boolean isCars() {
            // When the catalog spinner is at position 14, run also sends the chosen car as
            // catal_avto.
            return 14 == spinner.getSelectedItemPosition();
        }

        public final String getCar() {
            // Indexes by spinner position, so each array must line up with its spinner's entries.
            return arrayCars[spinnerCars.getSelectedItemPosition()];
        }

        public final String getCatalog() {
            return arrayCatalogs[spinner.getSelectedItemPosition()];
        }

        public final String getTags() {
            return editText.getText().toString();
        }
    }

    /**
     * create empty uploader
     */
    protected UploaderImgur() {
        super(null, null);
    }
}
