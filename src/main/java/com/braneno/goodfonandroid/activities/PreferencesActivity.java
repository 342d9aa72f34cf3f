/*
 * A settings screen that loads the preference XML, attaches listeners to its entries and opens
 * dialogs for the save directory, the file cache size, the auto-change interval, site logins and
 * the auto wallpaper changer. Each dialog's confirm button writes its value to shared preferences
 * and then refreshes the matching preference summary by hand. Changes to the auto-change settings
 * also pass the enabled flag to AlarmScheduledReceiver.scheduleRepeat. The nested
 * ChooseValueViewMediator keeps a seek bar and a text field in step, with the text always showing
 * the bar progress plus one.
 */
package com.braneno.goodfonandroid.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.braneno.filebrowser.DirChooserDialog;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.handler.SlideShowHandler;
import com.braneno.goodfonandroid.receivers.AlarmScheduledReceiver;
import com.braneno.goodfonandroid.services.AutoChangeService;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.ChangeLog;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;
import com.braneno.goodfonandroid.widget.AutoChangerWidgetProvider;

import java.io.File;
import java.util.List;

/**
 * Serves as the single click listener for several preferences, and onPreferenceClick tells them
 * apart by key. Value-change handling is done by anonymous listeners set up in onCreate.
 */
public class PreferencesActivity extends SherlockPreferenceActivity implements
        OnPreferenceClickListener {

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a launching intent the screen finishes before any preferences are loaded.
        final Intent intent = this.getIntent();
        if (intent == null) {
            finish();
            return;
        }
        // The value of the extra is not kept here; if reading it throws, the failure is logged and
        // setup continues.
        try {
            intent.getBooleanExtra("isFull", false);
        } catch (final Exception e) {
            Utils.log("no intent extra information");
        }

        // This must run before the findPreference calls below, which look up keys defined in this
        // resource.
        addPreferencesFromResource(R.xml.preferences);

        final Preference buttonVote = findPreference("pref_button_vote");
        // Entries come from a string array and values from SlideShowHandler, and the two are
        // paired by index.
        final ListPreference listPrefAnimations = (ListPreference) findPreference("pref_slideshow_effect");
        listPrefAnimations.setEntries(R.array.slideshowAnimations);
        listPrefAnimations.setEntryValues(SlideShowHandler
                .getSlideAnimationsStrings());
        final ListPreference listPrefSourceOnStart = (ListPreference) findPreference("application_source_on_start");
        listPrefSourceOnStart.setEntries(R.array.servers);
        // The server names are loaded only to get the array length; each slot is then overwritten
        // with its own index. With three servers the stored values become "0", "1" and "2", so the
        // saved preference is an index into R.array.servers.
        final String[] serversArray = getResources().getStringArray(
                R.array.servers);
        for (int i = 0; i < serversArray.length; i++)
            serversArray[i] = Integer.toString(i);
        listPrefSourceOnStart.setEntryValues(serversArray);
        // getEntry maps the stored index string back to its display name, so the summary shows the
        // current server when the screen opens.
        listPrefSourceOnStart.setSummary(listPrefSourceOnStart.getEntry());

        // The entries are captured once here so the change listener can turn an index string into
        // a name without another lookup.
        final CharSequence[] entries = listPrefSourceOnStart.getEntries();

        listPrefSourceOnStart
                .setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(
                            @SuppressWarnings("unused") final Preference preference,
                            final Object newValue) {
                        // newValue is the index string chosen by the user, for example "2", which
                        // selects entries[2] as the summary. Returning true lets the preference
                        // store the new value.
                        listPrefSourceOnStart.setSummary(entries[Integer
                                .parseInt((String) newValue)]);
                        return true;
                    }
                });

        buttonVote.setOnPreferenceClickListener(this);
        final Preference buttonAbout = findPreference("pref_button_about");
        buttonAbout.setOnPreferenceClickListener(this);
        final Preference buttonGoodFonAcc = findPreference("pref_button_goodfon_account");
        final Preference buttonSavePath = findPreference("application_save_dir");
        final Preference buttonCacheSize = findPreference("pref_filecache_size");
        final Preference buttonAutoChange = findPreference("auto_changing_settings");
        buttonAutoChange.setOnPreferenceClickListener(this);
        final Preference buttonAutoInterval = findPreference("auto_changing_interval");
        // The interval is shown in minutes, for example 30 becomes "30 m".
        int timeInterval = PreferencesMan.getAutoInterval(this);
        buttonAutoInterval.setSummary(String.valueOf(timeInterval) + " m");
        buttonAutoInterval.setOnPreferenceClickListener(this);

        CheckBoxPreference cbAutoEnabled = (CheckBoxPreference) findPreference("auto_enabled");
        cbAutoEnabled.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The new checked state is saved through PreferencesMan and passed straight to the
                // alarm scheduler, so turning the checkbox off or on takes effect at once.
                // Returning true also lets the checkbox persist its own state.
                Boolean checked = (Boolean) newValue;
                PreferencesMan.setAutoEnabled(PreferencesActivity.this, checked);
                AlarmScheduledReceiver.scheduleRepeat(PreferencesActivity.this, checked);

                return true;
            }
        });
        buttonSavePath.setOnPreferenceClickListener(this);
        buttonSavePath.setSummary(PreferencesMan.getSavePath(this));
        buttonCacheSize.setOnPreferenceClickListener(this);
        // The cache size summary is shown in megabytes, for example 50 becomes "50 MB".
        int cacheSize = PreferencesMan.getFileCacheSize(this);
        buttonCacheSize.setSummary(String.valueOf(cacheSize) + " MB");
        buttonGoodFonAcc.setOnPreferenceClickListener(this);
        findPreference("pref_button_wallbase_account").setOnPreferenceClickListener(this);
        findPreference("pref_button_deviantart_account").setOnPreferenceClickListener(this);
    }

    @Override
    public void onBuildHeaders(final List<PreferenceActivity.Header> target) {
    }

    /**
     * Dispatches on the preference key and opens the matching dialog or activity. It returns true
     * for every key, marking each click as handled.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean onPreferenceClick(final Preference preference) {
        final String key = preference.getKey();
        if ("pref_button_about".equals(key)) {
            new ChangeLog(this).getFullLogDialog().show();
        } else if ("pref_button_vote".equals(key)) {
            // Opens this app's store page through the market scheme; if no installed app can
            // handle the intent, an alert is shown in place of a crash.
            final Uri uri = Uri.parse("market://details?id=" + getPackageName());
            final Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                this.startActivity(goToMarket);
            } catch (final ActivityNotFoundException e) {
                Utils.alert(this, R.string.pref_market_couldn_t_launch_the_market);
            }
        } else if ("pref_button_goodfon_account".equals(key)) {
            SitesManager.createLoginDialog(SitesManager.Site.goodfon, this).show();
        } else if ("pref_button_wallbase_account".equals(key)) {
            SitesManager.createLoginDialog(SitesManager.Site.wallbase, this).show();
        } else if ("pref_button_deviantart_account".equals(key)) {
            SitesManager.createLoginDialog(SitesManager.Site.deviantart, this).show();
        } else if ("application_save_dir".equals(key)) {
            // The chooser is built at the filesystem root and then moved to external storage when
            // that directory is available.
            final File file = new File("/");
            final DirChooserDialog dirChooserDialog = new DirChooserDialog(
                    this.getLayoutInflater(), file);
            final File externalStorageDirectory = Environment.getExternalStorageDirectory();
            if (externalStorageDirectory != null)
                dirChooserDialog.navigateTo(externalStorageDirectory);
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(dirChooserDialog.getView())
                    .setTitle(R.string.select_directory)
                    .setPositiveButton(R.string.changelog_ok_button, new OnClickListener() {

                        @Override
                        public void onClick(@SuppressWarnings("unused") final DialogInterface dialog,
                                @SuppressWarnings("unused") final int which) {
                            // A null directory shows an alert and returns before anything is
                            // written, so the stored path is left unchanged.
                            final String dirName = dirChooserDialog.getDirectory();
                            if (dirName == null) {
                                Utils.alert(PreferencesActivity.this,
                                        R.string.no_directory_selected);
                                return;
                            }
                            final SharedPreferences.Editor pref = PreferenceManager
                                    .getDefaultSharedPreferences(PreferencesActivity.this).edit();
                            // The same key as the preference is written, so later reads through
                            // PreferencesMan.getSavePath can see the choice; the summary is then
                            // set by hand because it does not refresh itself.
                            pref.putString("application_save_dir", dirName);
                            pref.commit();
                            PreferencesActivity.this
                                    .findPreference("application_save_dir").setSummary(dirName);
                        }
                    }).setNegativeButton(R.string.menu_exit, new OnClickListener() {

                        @Override
                        public void onClick(@SuppressWarnings("unused") final DialogInterface dialog,
                                @SuppressWarnings("unused") final int which) {
                        }
                    });
            builder.create().show();
        } else if ("pref_filecache_size".equals(key)) {
            // The same choose_size layout serves both the cache size dialog and the interval
            // dialog, each with its own mediator seeded with the current stored value.
            View chooseSizeInterface = this.getLayoutInflater().inflate(R.layout.choose_size, null);

            int cacheSize = PreferencesMan.getFileCacheSize(this);
            final ChooseValueViewMediator mediator = new ChooseValueViewMediator(
                    chooseSizeInterface, cacheSize);

            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle(R.string.enterCacheSize);
            dialog.setPositiveButton("OK", new OnClickListener() {
                @Override
                public void onClick(@SuppressWarnings("unused") DialogInterface dialog,
                        @SuppressWarnings("unused") int which) {
                    // getValue returns the bar progress plus one, which is the number shown in the
                    // text field.
                    int cacheSize = mediator.getValue();

                    SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(
                            PreferencesActivity.this).edit();
                    pref.putInt("pref_filecache_size", cacheSize);
                    pref.commit();

                    // After saving, the summary is refreshed, and the new limit goes to FileCache
                    // shifted left by ten bits, that is multiplied by 1024, so 50 becomes 51200.
                    final Preference buttonCacheSize = findPreference("pref_filecache_size");
                    buttonCacheSize.setOnPreferenceClickListener(PreferencesActivity.this);
                    buttonCacheSize.setSummary(String.valueOf(cacheSize) + " MB");
                    // Update FileCache instance
                    FileCache.getInstance().setCacheMaxSize((cacheSize) << 10);
                }
            });
            dialog.setView(chooseSizeInterface);
            AlertDialog alertDialog = dialog.create();
            // The window is taken from the created dialog so its soft input mode is set before
            // show.
            Window window = alertDialog.getWindow();
            // Keep the soft keyboard hidden when the dialog opens
            window.setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            alertDialog.show();
        } 
        else if ("auto_changing_interval".equals(key)) {
        	View chooseTimeCacheSettings = this.getLayoutInflater().inflate(R.layout.choose_size, null);
        	int timeInterval = PreferencesMan.getAutoInterval(this);
        	final ChooseValueViewMediator mediator = new ChooseValueViewMediator(chooseTimeCacheSettings, timeInterval);
        	AlertDialog.Builder dialogAutoInt = new AlertDialog.Builder(this);
        	dialogAutoInt.setTitle(R.string.auto_wallpaper_changer);
        	dialogAutoInt.setPositiveButton("OK", new OnClickListener() {
        		@Override
        		public void onClick(@SuppressWarnings("unused") DialogInterface dialog,
        				@SuppressWarnings("unused") int which) {
        			// The interval is stored first, and then the current enabled flag is read back
        			// and passed to scheduleRepeat, so the alarm is scheduled again with that flag
        			// after the interval changes.
        			int interval = mediator.getValue();

        			SharedPreferences.Editor pref = PreferenceManager.getDefaultSharedPreferences(
        					PreferencesActivity.this).edit();
        			pref.putInt("auto_changing_interval", interval);
        			pref.commit();

        			final Boolean autoEnabled = PreferencesMan.getIsAutoEnabled(getApplicationContext());
        			PreferencesMan.setAutoEnabled(PreferencesActivity.this, autoEnabled);
        			AlarmScheduledReceiver.scheduleRepeat(PreferencesActivity.this, autoEnabled);

        			final Preference buttonAutoInterval = findPreference("auto_changing_interval");
        			buttonAutoInterval.setOnPreferenceClickListener(PreferencesActivity.this);
        			buttonAutoInterval.setSummary(String.valueOf(interval) + " m");
        		}
        	});
        	dialogAutoInt.setView(chooseTimeCacheSettings);
        	AlertDialog alertDialogAutoInt = dialogAutoInt.create();

        	Window window = alertDialogAutoInt.getWindow();
        	// Keep the soft keyboard hidden when the dialog opens
        	window.setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        	alertDialogAutoInt.show();
        	
        }
        else if ("auto_changing_settings".equals(key)) {
        	// Stored options prefill the dialog; site and menu position are enums passed as their
        	// ordinals, which the dialog uses as spinner positions.
        	AutoChangeService.DownloadOptions o = PreferencesMan.readDownloadOptions(this);
        	createAutoChangerDialog(this, 
        			o.catalog, 
        			o.site.ordinal(), 
        			o.isort, 
        			o.filter, 
        			o.menuPosition.ordinal(), 
        			o.fileName);
        }

        return true;
    }

    /**
     * Static so that any activity can open it. Every field is prefilled from the arguments or from
     * PreferencesMan. Stop turns the changer off, Set stores all fields and turns it on, and
     * Cancel only closes the dialog.
     */
    public static void createAutoChangerDialog(
    		final Activity context, 
    		final int catalog,
    		final int site,
    		final int isort,
    		final String sFilter, 
    		final int position, 
    		final String folderName) {
    	
    	View autoChangerInterface = context.getLayoutInflater().inflate(R.layout.dialog_auto_changer, null);
    	final Spinner lPosition = (Spinner) autoChangerInterface.findViewById(R.id.dialog_auto_position);
    	final EditText lFolder = (EditText) autoChangerInterface.findViewById(R.id.dialog_auto_folder);
    	final Spinner lCatalog = (Spinner) autoChangerInterface.findViewById(R.id.dialog_auto_spinner_catalog);
    	final Spinner lSite = (Spinner) autoChangerInterface.findViewById(R.id.dialog_auto_spinner_site);
    	final Spinner lSort = (Spinner) autoChangerInterface.findViewById(R.id.dialog_auto_spinner_sort);
    	final EditText lFilter = (EditText) autoChangerInterface.findViewById(R.id.dialog_auto_filter);
    	final NumberPicker lBlur = (NumberPicker) autoChangerInterface.findViewById(R.id.dialog_auto_blur);
    	final NumberPicker lInterval = (NumberPicker) autoChangerInterface.findViewById(R.id.dialog_auto_interval);
    	
    	// Time frame dialog picker interface inside choose auto changer window
    	
    	lInterval.setMaxValue(24 * 60);
    	// Together with the maximum of 24 * 60 set above, the picker covers 1 to 1440, one minute
    	// to a day in the minutes used by the interval summary.
    	lInterval.setMinValue(1);
    	lInterval.setValue(PreferencesMan.getAutoInterval(context));
    	// Adapters are attached before the setSelection calls below, because a selection is a
    	// position in the adapter's list.
    	lCatalog.setAdapter(ArrayAdapter.createFromResource(context, R.array.titles, R.layout.sherlock_spinner_dropdown_item));
    	lSite.setAdapter(ArrayAdapter.createFromResource(context, R.array.servers, R.layout.sherlock_spinner_dropdown_item));
    	lSort.setAdapter(ArrayAdapter.createFromResource(context, R.array.sort, R.layout.sherlock_spinner_dropdown_item));
    	lPosition.setAdapter(ArrayAdapter.createFromResource(context, R.array.navigation, R.layout.sherlock_spinner_dropdown_item));
    	
    	lFolder.setText(folderName);
    	lPosition.setSelection(position, true);
    	lFilter.setText(sFilter);
    	// The range is set before the value because NumberPicker clamps a value to its current
    	// minimum and maximum.
    	lBlur.setMaxValue(100);
    	lBlur.setMinValue(0);
    	lBlur.setValue(PreferencesMan.getBlurRadius(context));
    	lCatalog.setSelection(catalog, true);
    	lSite.setSelection(site, true);
    	lSort.setSelection(isort, true);
    	
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
    	builder.setTitle("Set up auto wallpaper changer");
    	
    	builder.setCancelable(true);
    	
    	builder.setView(autoChangerInterface);
    	builder.setNeutralButton("Stop", new OnClickListener() {
			
			@Override
			public void onClick(
					@SuppressWarnings("unused") DialogInterface dialog, 
					@SuppressWarnings("unused") int which) {
				// Clears the enabled flag and reschedules with false; the other auto settings keep
				// their stored values.
				PreferencesMan.setAutoEnabled(context, false);
				AlarmScheduledReceiver.scheduleRepeat(context, false);
			}
		});
    	builder.setPositiveButton("Set", new OnClickListener() {
			
			@Override
			public void onClick(
					@SuppressWarnings("unused") DialogInterface dialog, 
					@SuppressWarnings("unused") int which) {
				final int interval = lInterval.getValue();				
				// The interval is saved through the PreferencesMan instance, not through the
				// editor that holds the other fields below.
				PreferencesMan.getInstance().setAutoInterval(interval);
				final int catalog = lCatalog.getSelectedItemPosition();
				final int isort = lSort.getSelectedItemPosition();
				final int site = lSite.getSelectedItemPosition();
				// The NSFW flag is not a field in this dialog; it is copied from the current
				// LinksHolder state.
				final boolean isNsfwEnabled = LinksHolder.getInstance()
																		.isNsfwEnabled();					
				final int blur = lBlur.getValue(); 
				final String filter = lFilter.getText().toString();
								
				// All dialog fields go into one editor together with auto_enabled set to true, so
				// they are stored as one batch.
				SharedPreferences.Editor edit = 
						PreferencesMan.getInstance().getPreferences().edit();
				edit.putInt("auto_catalog", catalog);
				edit.putInt("auto_isort", isort);
				edit.putInt("auto_site", site);
				edit.putString("auto_filter", filter);
				edit.putBoolean("auto_nsfw_enabled", isNsfwEnabled);
				edit.putInt("auto_menu_position", lPosition.getSelectedItemPosition());
				edit.putInt("auto_blur", blur);
				edit.putString("auto_foldername", lFolder.getText().toString());
				edit.putBoolean("auto_enabled", true);
				// apply updates the in-memory preferences at once and writes to disk later. So
				// reInit and the widget refresh below already see the new values in this
				// process.
				edit.apply();

				// The service is reinitialised before the widget refresh, and only then is the
				// enabled flag set and the repeating alarm scheduled.
				AutoChangeService.reInit(context);
			
				AutoChangerWidgetProvider.callUpdateWidget(context);
				PreferencesMan.setAutoEnabled(context, true);
				AlarmScheduledReceiver.scheduleRepeat(context, true);   					
			}
		});
    	// A null listener still dismisses the dialog, and nothing is saved.
    	builder.setNegativeButton("Cancel", null);
    	AlertDialog alertDialogAutoInt = builder.create();
    	
    	Window window = alertDialogAutoInt.getWindow();
    	// Keep the soft keyboard hidden when the dialog opens
    	window.setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    	alertDialogAutoInt.show();

    }

    
    /**
     * Links a SeekBar and an EditText so that either can set the value, with text = progress + 1,
     * so progress 0 means 1. The isSeeking flag picks which side drives the other, so an update
     * from one side does not echo back through the other.
     */
    public static final class ChooseValueViewMediator implements TextWatcher,
            OnSeekBarChangeListener {
    	
		/**
		 * max mirrors the seek bar maximum and can only grow, through the constructor or through
		 * typed values.
		 */
		private final SeekBar seekBar;
        private final EditText editText;
        private        int     max;

        public ChooseValueViewMediator(final View viewLayout,
                final int initialSize) {
            this.seekBar = ((SeekBar) viewLayout.findViewById(R.id.choose_size_seekBar));
            this.editText = ((EditText) viewLayout
                    .findViewById(R.id.choose_size_EditText));
            // Focus is moved to a stub view so the text field does not start focused.
            editText.clearFocus();
            final View requestFocusStub = viewLayout
                    .findViewById(R.id.requestFocusStub);
            requestFocusStub.requestFocus();
            // Listeners are attached before the initial setProgress and setText, so those calls
            // run the callbacks. With initialSize 50, progress is first set to 51 (ignored by
            // onProgressChanged because isSeeking is false), then setText("50") runs
            // onTextChanged, which sets progress to 49, and getValue returns 50.
            seekBar.setOnSeekBarChangeListener(this);
            editText.addTextChangedListener(this);

            this.max = seekBar.getMax();
            // The bar's maximum is raised when the starting value would not fit, for example to
            // 301 for an initial 300.
            if (initialSize + 1 > max) {
                max = initialSize + 1;
                seekBar.setMax(max);
            }
            seekBar.setProgress(initialSize + 1);

            editText.setText(String.valueOf(initialSize));
        }
        
        /**
         * Adds back the offset of one, so progress 49 returns 50 and progress 0 returns 1.
         */
        public final int getValue() {
            return seekBar.getProgress() + 1;
        }

        /**
         * True only between onStartTrackingTouch and onStopTrackingTouch, that is while the user
         * drags the bar.
         */
        private boolean isSeeking;

        @Override
        public final void onProgressChanged(
        		@SuppressWarnings("unused") final SeekBar seekBar, 
        		final int progress,
                @SuppressWarnings("unused") final boolean fromUser) {
            // While dragging, progress 9 writes "10". That setText calls onTextChanged, which
            // skips its work because isSeeking is true, so the bar is not set a second time.
            if (isSeeking)
                editText.setText(String.valueOf(progress + 1));
        }

        @Override
        public final void onStartTrackingTouch(
        		@SuppressWarnings("unused") final SeekBar seekBar) {
            isSeeking = true;
        }

        @Override
        public final void onStopTrackingTouch(
        		@SuppressWarnings("unused") final SeekBar seekBar) {
            isSeeking = false;
        }

        @Override
        public final void beforeTextChanged(
        		@SuppressWarnings("unused") final CharSequence s,
                @SuppressWarnings("unused") final int start, 
                @SuppressWarnings("unused") final int count,
                @SuppressWarnings("unused") final int after) {
            // Ignored
        }

        @Override
        public final void onTextChanged(
        		final CharSequence s, 
        		@SuppressWarnings("unused") final int start, 
        		@SuppressWarnings("unused") final int before, 
        		@SuppressWarnings("unused") final int count) {
            // The text holds the bar progress plus one, so typing 5 sets progress 4. Text that is
            // not a number, including an emptied field, is replaced with "20" (progress 19), and
            // that setText re-enters this method with "20". Values above 8193 are reset to "20" the
            // same way.
            if (!isSeeking) {
                // 19 stays as the fallback when parsing fails, matching the "20" written into the
                // field.
                int progress = 19;
                try {
                    progress = Integer.parseInt(String.valueOf(s)) - 1;
                } catch (final NumberFormatException e) {
                    editText.setText("20");
                }
                if (progress > 8192) {
                    progress = 19;
                    editText.setText("20");
                }
                // Typed values beyond the current maximum extend the bar, for example typing 500
                // with a maximum of 100 sets progress 499 and raises max to 499. Typing 0 gives
                // progress -1, which the SeekBar clamps to 0, so getValue returns 1.
                if (progress > max) {
                    seekBar.setMax(progress);
                    max = progress;
                }
                seekBar.setProgress(progress);
            }
        }

        @Override
        public final void afterTextChanged(
        		@SuppressWarnings("unused") final Editable s) {
            // Ignored
        }
    }
}
