/*
 * Main screen that hosts a slide-out actions panel, a site spinner, a search view and the options
 * menu, and hands their selections, clicks, searches and back-stack changes to one
 * FragmentNavigationManager. onCreate sets up the shared caches, database, links, preferences and
 * tracker before any view uses them, then decides whether to show the rating dialog. Each onResume
 * reloads preferences, and only the first resume after creation chooses a site, either from the
 * launching intent's "tag" and "site" extras or from the saved server. onDestroy closes the
 * database.
 */
package com.braneno.goodfonandroid.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.cache.DataBaseSqlite;
import com.braneno.goodfonandroid.cache.FileCache;
import com.braneno.goodfonandroid.cache.MemoryCache;
import com.braneno.goodfonandroid.fragments.FragmentNavigationManager;
import com.braneno.goodfonandroid.receivers.AlarmScheduledReceiver;
import com.braneno.goodfonandroid.sites.PreferencesMan;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.AppRater;
import com.braneno.goodfonandroid.utils.AppUtils;
import com.braneno.bigimageview.BlurImage;
import com.braneno.goodfonandroid.utils.ChangeLog;
import com.braneno.goodfonandroid.utils.GoogleTracker;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import shared.ui.actionscontentview.ActionsContentView;

public class GoodFonActivityMain extends SherlockFragmentActivity {
 
    public ActionsContentView viewActionsContentView;    
    
    public FragmentNavigationManager fragmentNavigationManager;
    
    public MenuItem colorSearchMenu;
    
    public ArrayAdapter<CharSequence> listSortOrder;
    public Spinner spinnerSiteSelect;
    
    
    /**
     * Static, so all instances share it; each onCreate replaces it with a new view built on the
     * action bar's themed context, and onCreateOptionsMenu attaches it as the search item's action
     * view.
     */
    public static SearchView searchView;
    
    /**
     * Static cached pool shared by every instance of this activity; it is passed to
     * PreferencesMan.readPreferences on each resume.
     */
    private static final Executor loginTaskExecutor = Executors.newCachedThreadPool();
      
    /**
     * Returns false until onCreate has found the panel view, so callers need not check the field
     * themselves.
     */
    public final boolean isActionsShown() {
    	return this.viewActionsContentView!=null &&  this.viewActionsContentView.isActionsShown();
    }
    
    public boolean isFull(){
    	return PreferencesMan.isFull(this);
    }
 
    /**
     * Set true in onCreate and cleared on the first onResume, so intent handling and the change
     * log run once per creation, not on every return to the screen.
     */
    private boolean isFirstStart;
    
    @Override
    public void onCreate(Bundle savedInstState) {
        super.onCreate(savedInstState);        
        
        Utils.log("onCreate");
        
        isFirstStart = true;
        
        setContentView(R.layout.activity_main);
        
        // Only the memory cache gets the activity itself; the other initialisers below get the
        // application context.
        MemoryCache.init(this);
        
        Context appContext = getApplicationContext();
        
        LinksHolder.getInstance().readResources(appContext);        
        
        PreferencesMan.init(appContext);
        
        DataBaseSqlite.init(appContext);
        
        FileCache.init(appContext);
        
        BlurImage.initInstance(appContext);
        
        GoogleTracker.initInstance(this, R.xml.analytics);
    	// The tracker must be initialised on the line above before getInstance can record this
    	// event.
    	GoogleTracker.getInstance().trackEvent("application", "started", "");
        
        viewActionsContentView = (ActionsContentView)findViewById(R.id.actionsContentView1);
        
        final ActionBar ab = getSupportActionBar(); 
        
        SitesManager.setActionBarIcon(ab,SitesManager.Site.goodfon);
        
        // The SearchView is built on this themed context so it matches the action bar's styling,
        // not the activity's.
        Context themedContext = ab.getThemedContext();
        
        listSortOrder = ArrayAdapter.createFromResource(this,
                R.array.sort,
                R.layout.sherlock_spinner_dropdown_item);
        
        listSortOrder.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
                 
        fragmentNavigationManager =  new FragmentNavigationManager(this);
        
        // The same manager also listens for back-stack changes, so fragment pushes and pops reach
        // it.
        getSupportFragmentManager().addOnBackStackChangedListener(fragmentNavigationManager);
                      
        spinnerSiteSelect = (Spinner)findViewById(R.id.spinner_site);
        
        ArrayAdapter<CharSequence> list = ArrayAdapter.createFromResource(this,  R.array.servers,
                R.layout.sherlock_spinner_dropdown_item);
        
        spinnerSiteSelect.setAdapter(list);
        // The spinner selection, the actions list clicks and the search click below all go to the
        // one navigation manager.
        spinnerSiteSelect.setOnItemSelectedListener(fragmentNavigationManager);
        ((ListView)findViewById(R.id.actions)).setOnItemClickListener(fragmentNavigationManager);
        
        searchView = new SearchView(themedContext);
        
        searchView.setQueryHint("flowers…");
        searchView.setIconifiedByDefault(true);
        searchView.setSubmitButtonEnabled(true);
                
        searchView.setOnSearchClickListener(fragmentNavigationManager);
        
        // Re-checks the next scheduled alarm on every creation, passing whether the auto option is
        // enabled.
        AlarmScheduledReceiver.checkScheduleNext(this,PreferencesMan.getIsAutoEnabled(this));
        
        AppUtils.setStyledActionBarTheme(this);
        
        SharedPreferences mPrefs = getSharedPreferences("apprater", Context.MODE_PRIVATE);
		
		boolean isNeedShow = false;
		
		// Once "dont_show_again" is set, launches are no longer counted and the dialog can never
		// appear.
		if (!mPrefs.getBoolean("dont_show_again", false)) {
			final SharedPreferences.Editor editor = mPrefs.edit();
			
			// Increment launch counter
			long launch_count = mPrefs.getLong("launch_count", 0) + 1;
			
			// The launch counter is stored even when no dialog follows; for example, the fifth
			// launch writes 5.
			editor.putLong("launch_count", launch_count);
			// Get date of first launch
			long date_firstLaunch = mPrefs.getLong("date_first_launch", 0);
			long curDate = System.currentTimeMillis();
			
			// A stored value of 0 marks the first launch, so the current time is recorded once and
			// kept.
			if (date_firstLaunch == 0) {
				date_firstLaunch = curDate;
				editor.putLong("date_first_launch", curDate);
			}

			// Saves the count and date before the check, so they are kept even if the dialog is
			// never shown.
			editor.apply();

			// Wait at least 5 launches and 5 days before opening
			if (launch_count >= 5
					&& curDate >= (date_firstLaunch + (5L * 24 * 60 * 60 * 1000))) {
				// Both conditions must hold; 5 days is 432,000,000 ms, so a fifth launch one day
				// after the first still shows nothing.
				isNeedShow = true;
			}
			
		} // End if
		
		if (isNeedShow){
			AppRater.showRateDialog(this, R.drawable.ic_launcher,
					R.string.please_rate_app,
					R.string.suport_text,
					R.string.button_rate,
					R.string.button_not_now,
					R.string.button_never_ask, 
					"com.goodfonandroidproads");
		}
      
    }

   
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
		
		Utils.log("onCreateOptionsMenu");
		
	    MenuInflater inflater = getSupportMenuInflater();
	    inflater.inflate(R.menu.activity_good_fon, menu);
	    
	    // The search item is added in code so its action view can be the shared searchView built
	    // in onCreate.
	    MenuItem search = menu.add("Search");
	    
	    search
            .setIcon(R.drawable.abs__ic_search)
            .setActionView(searchView)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	    
	    colorSearchMenu = menu.findItem(R.id.menu_color);
	    
    	SitesManager.Site site = LinksHolder.getInstance().getSite();
    	// The color item is shown only for the goodfon and badfon sites; the null check covers a
    	// menu without that item.
    	if (colorSearchMenu != null){
    		if (site == SitesManager.Site.goodfon || site == SitesManager.Site.badfon){
    			colorSearchMenu.setVisible(true);
    		} else 
    			colorSearchMenu.setVisible(false);
    	}
	   
	    return true;
	}
	
	@Override
	protected void onDestroy() {
		// Closes the shared database before the framework tears the activity down.
		DataBaseSqlite.getInstance().close();
		super.onDestroy();
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	
    	Utils.log("onOptionsItemSelected");
    	
        // Every branch ends in returning true, so each selection counts as handled, even ids not
        // listed here.
        switch (item.getItemId()){
        
        	case android.R.id.home:
        		// The home button opens or closes the actions panel instead of navigating up.
        		viewActionsContentView.toggleActions();
        		return true;
        
            case R.id.menu_settings:            
                
                Intent settingsActivity = new Intent(this, PreferencesActivity.class);
                settingsActivity.putExtra("isFull", isFull());
                startActivity(settingsActivity);

                break;
            
            case R.id.menu_slideshow:
                Intent slideshowIntent = new Intent(this, SlideShowActivity.class);
                startActivity(slideshowIntent);
                break;
            case R.id.menu_clearcache:
                FileCache.getInstance().clear(null);
                break;
            case R.id.menu_exit:
            	AppUtils.showCloseDialog(this);
            	break;
            case R.id.menu_color:
            	SitesManager.showColorSelectionDialog(this, LinksHolder.getInstance().getSite());
            	break;
            case R.id.set_auto_change:

            	int catalog = LinksHolder.getInstance().getCatalog();
            	int index = LinksHolder.getInstance().getSite().ordinal();
            	int order = LinksHolder.getInstance().getIsort();
            	String filter = LinksHolder.getInstance().getFilter();
            	// The filter is passed only for catalog 1; any other catalog gets an empty string,
            	// so catalog 0 with filter "red" sends "".
            	String catalogFilter = (catalog == 1) ? filter : "";

            	Utils.log(String.format("catalog %d site %d isort %d filter %s", catalog,index,order,filter));
            	
                // The manager's current position and folder name go into the dialog along with the
                // catalog, site index and sort order.
                PreferencesActivity.createAutoChangerDialog(this,catalog,index,order,catalogFilter,
                		this.fragmentNavigationManager.getPosition(),
                		this.fragmentNavigationManager.getFolderName());
                break;
        }
        return true;
    }
    
    @Override
	public boolean onSearchRequested() {
		  
		return fragmentNavigationManager.onSearchRequested();
		  
	}
    
    @Override
    protected void onPause() {    
    	
    	Utils.log("onPause");
    	
        fragmentNavigationManager.onActivityPause();
    
        super.onPause();
    }
       
    @Override
    public void onConfigurationChanged(final Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onBackPressed() {
    	// With fragments on the back stack the default pops one; only when it is empty does the
    	// manager get a turn, and the default runs only if the manager returns false.
    	if ((getSupportFragmentManager().getBackStackEntryCount() > 0) || !fragmentNavigationManager.onBackPressed()) {
    		super.onBackPressed();
        }
    }
    
    @Override
    protected void onResume() {    	
    	Utils.log("onResume");        
        
        Utils.log("init static");
        
        // Turns off HTTP keep-alive for the whole process before any network use that follows.
        System.setProperty("http.keepAlive", "false");
    	
    	// Returns the saved server index, which is used as the site when the intent carries no
    	// tag.
    	int server = PreferencesMan.readPreferences(this, loginTaskExecutor);
        
		if (isFirstStart){
			isFirstStart = false;
			Intent intent = this.getIntent();
			
			
			if (intent!=null){
				
				Utils.log("was intent");
				
				String search = intent.getStringExtra("tag");
				
				// A non-empty "tag" extra starts a search: the tag becomes the filter and the
				// hint, the site comes from the "site" extra (default 0), and a search is
				// triggered.
				if (search!=null && !search.isEmpty()){
					Utils.log("search by tag");
					// make search
					LinksHolder.getInstance().setFilter(search);
                    int site = intent.getIntExtra("site", 0);
                    searchView.setQueryHint(search);
					fragmentNavigationManager.changeSite(site);
					
					this.onSearchRequested();
				
					// This path returns early, so super.onResume must be called here, and the
					// change log is skipped.
					super.onResume();
	            	
	            	return ;
				}
				else
					fragmentNavigationManager.changeSite(server);
				
			}
			
				
			// The change log dialog appears only when ChangeLog reports a first run, and only on
			// the first resume.
			ChangeLog cl = new ChangeLog(this);        
	        if (cl.firstRun()) cl.getLogDialog().show();
		}
    	
        super.onResume();
        
    }
    
}
