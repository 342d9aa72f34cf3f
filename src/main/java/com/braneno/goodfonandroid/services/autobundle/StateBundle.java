/*
 * Keeps the page and position of the wallpaper auto-change cycle. create picks how the next image
 * file is found for the chosen menu source: a folder on storage, a list read from the database, or
 * online pages. Callers alternate nextPosition and getItem, and save writes the counters out
 * through PreferencesMan. The folder and database variants wrap position back to 0 at the end of
 * their list; in this file page is never changed outside reInit and setLastPage.
 */
package com.braneno.goodfonandroid.services.autobundle;

import android.content.Context;

import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.services.AutoChangeService;
import com.braneno.goodfonandroid.sites.ImageParser;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.utils.ItemInfo;
import com.braneno.goodfonandroid.utils.ItemLoadState;

import java.io.File;
import java.io.FilenameFilter;
import java.util.List;

public abstract class StateBundle {
	final Context context;
	final AutoChangeService.DownloadOptions dopts;

	int page;
	int position;


	StateBundle(Context context, AutoChangeService.DownloadOptions dopts) {
		this.context = context;
		this.dopts = dopts;

		// Runs before any subclass constructor body, so subclasses can call
		// DataBaseSqlite.getInstance() straight after super. Subclass fields are still unassigned
		// while readAutoOptions sees this object.
		DataBaseSqlite.init(this.context);
		PreferencesMan.readAutoOptions(this, this.context);
	}


	public void reInit() {
		// InternetLoadStateBundle overrides this and calls super first, so these values are set
		// before its own reset.
		page = 1;
		position = 0;
	}


	public final void setLastPage(int page) {
		this.page = page;
	}


	public final void setLastPosition(int position) {
		this.position = position;
	}


	public final void save() {
		PreferencesMan.writeAutoOptions(this, context);
	}


	public abstract void nextPosition();


	public abstract File getItem();


	public final int getPage() {
		return page;
	}


	public final int getPosition() {
		return position;
	}


	public abstract String printFields();

	public static StateBundle create(Context context, AutoChangeService.DownloadOptions dopts) {
		// Any menu position other than the four listed falls through to the online loader.
		switch (dopts.menuPosition) {
		case APPLIED:
			return new AppliedStateBundle(context, dopts);
		case SAVED:
			return new SavedStateBundle(context, dopts);
		case SDCARD:
			return new SdcardStateBundle(context, dopts);
		case FAV:
			return new FavStateBundle(context, dopts);
		default:
			return new InternetLoadStateBundle(context, dopts);
		}
	}

	private static final class SdcardStateBundle extends StateBundle {

		private final File[] listFiles;

		public SdcardStateBundle(Context context, AutoChangeService.DownloadOptions dopts) {
			super(context, dopts);

			File file = null;
			// A null or empty fileName means the app's own save directory is listed.
			if(dopts.fileName != null && !dopts.fileName.isEmpty()) {
				file = new File(dopts.fileName);
			} else {
				file = FileCache.getInstance().getSaveDir();
			}

			// File.listFiles returns null when the path is not a readable directory, and the
			// methods below treat that as an empty list. The array order is not fixed by the
			// platform.
			listFiles = file.listFiles(new FilenameFilter() {

				@Override
				public boolean accept(File dir, String filename) {
					// Matches the extension anywhere in the name and case-sensitively, so
					// photo.JPG is skipped while a.jpg.bak is kept.
					return filename.contains(".jpg") || filename.contains(".png")
							|| filename.contains(".jpeg");
				}
			});
		}

		@Override
		public final void nextPosition() {
			if(listFiles == null || listFiles.length == 0) {
				return;
			}

			position++;

			if(position >= listFiles.length) {
				position = 0;
			}
		}

		@Override
		public final File getItem() {
			if(listFiles == null || listFiles.length == 0) {
				return null;
			}

			// Guards a position, set through setLastPosition, that lies past the current list.
			if (position >= listFiles.length) {
				return null;
			}

			return listFiles[position];
		}

		@Override
		public final String printFields() {
			return String.valueOf(position);
		}

	}

	private static final class AppliedStateBundle extends DatabaseStateBundle {

		public AppliedStateBundle(Context context, AutoChangeService.DownloadOptions dopts) {
			super(context, dopts);
		}

		@Override
		protected final List<ItemInfo> getItemsFromDb() {
			return DataBaseSqlite.getInstance().getFromApply();
		}
	}

	private static final class SavedStateBundle extends DatabaseStateBundle {

		public SavedStateBundle(Context context, AutoChangeService.DownloadOptions dopts) {
			super(context, dopts);
		}

		@Override
		protected final List<ItemInfo> getItemsFromDb() {
			return DataBaseSqlite.getInstance().getFromIndex(666);
		}
	}

	private static final class FavStateBundle extends DatabaseStateBundle {

		public FavStateBundle(Context context, AutoChangeService.DownloadOptions dopts) {
			super(context, dopts);
		}

		@Override
		protected final List<ItemInfo> getItemsFromDb() {
			return DataBaseSqlite.getInstance().getFromFav();
		}
	}

	private static abstract class DatabaseStateBundle extends StateBundle {
		private final List<ItemInfo> items;

		public DatabaseStateBundle(Context context, AutoChangeService.DownloadOptions dopts) {
			super(context, dopts);

			// Loaded once per bundle from the subclass's table. getItemsFromDb runs during
			// construction, before any subclass field could be set.
			items = getItemsFromDb();
		}

		@Override
		public final void nextPosition() {
			position++;

			// On an empty list, position goes back to 0 on every call.
			if(position >= items.size()) {
				position = 0;
			}
		}

		@Override
		public final File getItem() {
			if(items.isEmpty() || position >= items.size()) {
				return null;
			}

			ItemInfo ii = items.get(position);

			if (ii == null) {
				return null;
			}

			ImageParser imageParser = ImageParser.createImageParser(dopts.site, ii);
			imageParser.parse();

			// Unlike the online variant, this never downloads; the caller gets the cache path
			// whether or not a file exists there.
			return FileCache.getInstance().get(ii, ItemLoadState.original_size);
		}

		@Override
		public final String printFields() {
			return String.valueOf(position);
		}

		protected abstract List<ItemInfo> getItemsFromDb();
	}

}
