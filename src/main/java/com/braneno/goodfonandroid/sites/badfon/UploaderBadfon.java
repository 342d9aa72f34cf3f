/*
 * Uploads a local JPEG to goodfon's add form as a multipart POST carrying a catalog, an optional
 * car catalog and tags, sent with the goodfon cookies. Mediator reads these values from the form
 * widgets. getUploaderRunnable copies them into a Parcelable runnable, so the upload can be passed
 * through a Parcel and run elsewhere. An upload is ready only with at least three usable tags and
 * an image of at least 1920x1080.
 */
package com.braneno.goodfonandroid.sites.badfon;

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

public final class UploaderBadfon extends Uploader {
	private Mediator mediator;
	private View view;

	@Override
	protected final SitesManager.Site getSite() {
		return SitesManager.Site.goodfon;
	}

	@Override
	public final ParcelableRunnable getUploaderRunnable() {
		// The values are copied now, so later edits to the form do not change an upload already
		// built.
		String tags = mediator.getTags();
		String catalog = mediator.getCatalog();
		boolean isCar = mediator.isCars();
		String carCatalog = mediator.getCar();
		return new MyParcelableRunnable(file, catalog, isCar, carCatalog, tags);
	}

	@Override
	public final boolean isFileValid() {
		int[] sizes = getSizes(file);
		int width = sizes[0];
		int height = sizes[1];
		// Both sides must reach the minimum: 1920x1080 passes, while 2560x1000 fails on height.
		return width >= 1920 && height >= 1080;
	}

	@Override
	public final boolean isNotReady() {
		return mediator.isNotReady() || !isFileValid();
	}

	@Override
	public final View getView() {
		return view;
	}

	private static class MyParcelableRunnable extends ParcelableRunnable {
		/**
		 * Rebuilds the runnable through the private Parcel constructor.
		 */
		public static final Parcelable.Creator<MyParcelableRunnable> CREATOR = new Parcelable.Creator() {
			@Override
			public MyParcelableRunnable createFromParcel(Parcel source) {
				return new MyParcelableRunnable(source);
			}

			@Override
			public MyParcelableRunnable[] newArray(int size) {
				return new MyParcelableRunnable[size];
			}
		};
		private final String catalog;
		private final boolean car;
		private final String selectedCar;
		private final String tags;
		private final File file;

		public MyParcelableRunnable(File file, String catalog, boolean car,
				String selectedCar, String tags) {
			this.catalog = catalog;
			this.car = car;
			this.selectedCar = selectedCar;
			this.tags = tags;
			this.file = file;
		}

		/**
		 * Fields must be read in exactly the order writeToParcel writes them: catalog, car flag,
		 * car, tags, file path.
		 */
		private MyParcelableRunnable(Parcel source) {
			catalog = source.readString();
			// The flag travels as a byte, 1 for true and 0 for false.
			car = source.readByte() > 0;
			selectedCar = source.readString();
			tags = source.readString();
			file = new File(source.readString());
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
			boolean success = false;
			HttpURLConnection con = null;
			try {
				messenger.sendConnecting();
				URL url = new URL("https://www.goodfon.ru/add.php");
				con = (HttpURLConnection) url.openConnection();
				SitesManager.setCookies(SitesManager.Site.goodfon, con);

				MultiPartFormData multiPartFormData = new MultiPartFormData(
						MultiPartFormData.Method.POST, con, "utf-8");
				multiPartFormData.setProperty("Accept-Encoding", "utf-8");

				multiPartFormData.setFile(file,
						URLEncoder.encode(file.getName(), "utf-8"), "u_file",
						"image/jpeg");

				// The size limit sent is 24 * 1024 * 1024 = 25165824 bytes.
				multiPartFormData.setMaxFileSize("MAX_FILE_SIZE",
						String.valueOf(24 * 1024 * 1024));
				multiPartFormData.addData("catal", catalog);
				// The car catalog field is sent only when the car catalog was chosen.
				if (car) {
					multiPartFormData.addData("catal_avto", selectedCar);
				}

				multiPartFormData.addData("teg", tags);
				success = multiPartFormData.doUpload(messenger);
				if (success) {
					int responseCode = con.getResponseCode();
					Utils.log("server response code: " + responseCode);
					// The upload counts only if the body was sent and the server answered 302, or
					// -1, which getResponseCode returns when the reply is not valid HTTP.
					success = HttpURLConnection.HTTP_MOVED_TEMP == responseCode || -1 == responseCode;
				}

			} catch (MalformedURLException e) {

			} catch (IOException e) {
				Utils.log("cant create connection " + e.getMessage());
			} finally {
				if (con != null) {
					con.disconnect();
				}
				// Finish is always sent; on failure an error message follows it, including after a
				// MalformedURLException, which is otherwise dropped silently.
				messenger.sendFinish();
			}
			if (!success) {
				messenger.sendError();
			}

		}
	}

	private static final class Mediator {
		private static final Pattern COMMA = Pattern.compile(",");
		private static final Pattern NUMBERS = Pattern.compile(".*[0-9].*");
		private EditText editText;
		private Spinner spinner;
		private Spinner spinnerCars;
		private String[] arrayCars;
		private String[] arrayCatalogs;

		/**
		 * Spaces are removed and the text is split on commas; only tags longer than one character
		 * and without digits count. Example: "sea, sunset, 4k, a" counts 2 and is not ready, while
		 * a third plain word makes it ready.
		 */
		public boolean isNotReady() {
			String tagsText = editText.getText().toString().replace(" ", "");
			String[] tags = COMMA.split(tagsText);
			int count = 0;
			for (String tag : tags) {
				if (!NUMBERS.matcher(tag).matches() && tag.length() > 1) {
					count++;
				}
			}
			return count <= 2;
		}

		public boolean isCars() {
			// List position 14 is taken as the car catalog, which makes the car spinner value part
			// of the upload.
			return 14 == spinner.getSelectedItemPosition();
		}

		public String getCar() {
			// Both arrays are indexed by spinner position, so they must follow the spinner item
			// order.
			return arrayCars[spinnerCars.getSelectedItemPosition()];
		}

		public String getCatalog() {
			return arrayCatalogs[spinner.getSelectedItemPosition()];
		}

		public String getTags() {
			return editText.getText().toString();
		}
	}

	protected UploaderBadfon() {
		super(null, null);
	}

}
