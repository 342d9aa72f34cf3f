/*
 * Switches the activity's main content between six navigation sections. Each section is an enum
 * constant that finds or creates its fragment using its own name as tag, and sets up the action
 * bar and search view. Entry points (list clicks, the site spinner, search requests) write the
 * target position, catalog index and reset flag into the shared NavigationContext. They then call
 * showFragment on the current item, which lets that item clean up in onLeave, replaces the content
 * and records the last and current items. Back-stack changes and back presses are also routed to
 * whichever item is current, so overrides on a constant decide what happens.
 */
package com.braneno.goodfonandroid.fragments;

import static com.braneno.goodfonandroid.activities.GoodFonActivityMain.searchView;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.app.ActionBar;
import com.braneno.goodfonandroid.R;
import com.braneno.goodfonandroid.activities.GoodFonActivityMain;
import com.braneno.goodfonandroid.sites.SitesManager;
import com.braneno.goodfonandroid.utils.LinksHolder;
import com.braneno.goodfonandroid.utils.Utils;

public final class FragmentNavigationManager
implements FragmentManager.OnBackStackChangedListener, View.OnClickListener
		, AdapterView.OnItemClickListener , AdapterView.OnItemSelectedListener {

    public boolean itWasPaused;

    public FragmentNavigationManager(GoodFonActivityMain goodFonActivityMain) {
        itWasPaused = true;
		this.activity = goodFonActivityMain;
		// Built after activity is assigned, because the context constructor reads the string
		// arrays from the activity's resources.
		this.navigationContext = new NavigationContext(this.activity);
	}

	/**
	 * Each constant returns the fragment to show; all of them look it up by tag first, so a
	 * fragment still held by the FragmentManager is reused instead of recreated.
	 */
	public interface Navigator  { 
		
		public abstract Fragment getFragment(
				final NavigationContext navigationContext,
				final FragmentManager fragmentManager);
		
	}
	
	public enum NavigationItem implements Navigator {
		ALL {
			public final void manageSearchView(final NavigationContext navigationContext) {
				Utils.log(this + " manage search query");
				// Catalog 1 is what onSearchRequested and onClick pass, so in that case the search
				// view is expanded with focus cleared; any other catalog collapses it through the
				// default.
				if (navigationContext.categoryCatalog == 1) {
					if (searchView.isIconified()) {
						searchView.setIconified(false);
					}
					searchView.clearFocus();
				} else {
					super.manageSearchView(navigationContext);
				}
			}
			
			@Override
			public final void manageActionBar(NavigationContext navigationContext) {
				Utils.log(this + " manage action bar");
				ActionBar ab = navigationContext.activity.getSupportActionBar();
				// Indexed by catalog, so the titles array needs an entry for every catalog value
				// passed to showFragment.
				String title = NavigationContext.titles[navigationContext.categoryCatalog];
				ab.setTitle(title);
				ab.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
			}


			
			@Override
			public final Fragment getFragment(
					final NavigationContext navigationContext,
					final FragmentManager fragmentManager) {
				String tag = this.name();
				Fragment fragment = fragmentManager.findFragmentByTag(tag);

				// Only a newly created MainFragment is registered as the list-navigation and query
				// listener; a reused one keeps the registrations made when it was created.
				if (fragment == null ) {
					MainFragment mainFragment = new MainFragment();
					ActionBar ab = navigationContext.activity.getSupportActionBar();
					ab.setListNavigationCallbacks(navigationContext.activity.listSortOrder, mainFragment );
					// Restores the stored sort position; MainFragment.onNavigationItemSelected
					// reloads only when the position differs from the stored one.
					ab.setSelectedNavigationItem(LinksHolder.getInstance().getIsort());
					searchView.setOnQueryTextListener(mainFragment);						
					fragment = mainFragment;
				}
				
				
				((MainFragment)fragment).setCatalog(navigationContext.categoryCatalog, navigationContext.isNeedResetItems);
				
				return fragment;
			}
		},
		CATEGORY {
			@Override
			public final void onLeave(final NavigationContext navigationContext, final FragmentTransaction ft) {
				Utils.log(this + " on leave");
				// Leaving a category for ALL with catalog above 1 adds this transaction to an
				// empty back stack, so Back can return to the category grid; catalogs 0 and 1,
				// used by the manager's own entry points, are not stacked.
				if (navigationContext.toItem == NavigationItem.ALL)  {
					if (navigationContext.categoryCatalog > 1) {
						if (NavigationItem.isBackStackEmpty(navigationContext)) {
							ft.addToBackStack(null);
						}
					}
				}
				
			}
			
			@Override
			public final Fragment getFragment(
					final NavigationContext navigationContext,
					final	FragmentManager fragmentManager) {
				String tag = this.name();
				Fragment fragment = fragmentManager.findFragmentByTag(tag);
				if (fragment == null) 
					fragment = new CategoryGridFragment();
				
				return fragment;
				
			}
			
		},
		SAVED {

			@Override
			public final Fragment getFragment(
					final NavigationContext navigationContext,
					final	FragmentManager fragmentManager) {
				String tag = this.name();
				Fragment fragment = fragmentManager.findFragmentByTag(tag);
				if (fragment == null) {
					fragment = new DownloadedFragment();
				}
				return fragment;
			}
		},
		APPLIED {

			@Override
			public final Fragment getFragment(
					final NavigationContext navigationContext,
					final	FragmentManager fragmentManager) {
				String tag = this.name();
				Fragment fragment = fragmentManager.findFragmentByTag(tag);
				if (fragment == null) 
					fragment = new ApplyHistoryFragment();

				return fragment;
			}
		},
		FAV {

			@Override
			public final Fragment getFragment(
					final NavigationContext navigationContext,
					final	FragmentManager fragmentManager) {
				String tag = this.name();
				Fragment fragment = fragmentManager.findFragmentByTag(tag);
				if (fragment == null) 
					fragment = new FavFragment();

				return fragment;
			}
		},
		SDCARD{

			@Override
			public final boolean onBackPressed(final NavigationContext navigationContext) {
		        
		        FragmentManager fragmentManager = navigationContext.activity.getSupportFragmentManager();

		        boolean ret = false;
		        // goUp is tried first; a true result consumes the press, and false falls through
		        // to the default, which shows the actions panel when the content is shown.
		        Fragment currentFragment = fragmentManager.findFragmentByTag(this.name());
		        if (currentFragment != null) {
		        	ret = ((FSBrowseFragment)currentFragment).goUp();
		        	if (!ret) {
		        		ret = super.onBackPressed(navigationContext);
		        	}
		        }
		        return ret;
		        
		    }	
			
			@Override
			public final Fragment getFragment(
					final NavigationContext navigationContext,
					final	FragmentManager fragmentManager) {
				String tag = this.name();
				Fragment fragment = fragmentManager.findFragmentByTag(tag);
				if (fragment == null) 
					fragment = new FSBrowseFragment();

				return fragment;
			}
		};
		
		private static boolean isBackStackEmpty(final NavigationContext navigationContext) {
			return navigationContext.activity.getSupportFragmentManager().getBackStackEntryCount() == 0;
		}
		
		/**
		 * Default leave pops one back-stack entry immediately, before the new transaction is
		 * committed, so a stacked category entry does not outlive navigation away.
		 */
		public void onLeave(final NavigationContext navigationContext, FragmentTransaction ft) {
            Utils.log(this + " on leave");
			if (navigationContext.activity.getSupportFragmentManager().getBackStackEntryCount() > 0) {
			navigationContext.activity.getSupportFragmentManager().popBackStackImmediate();
			}
		}
		
		public final void showFragment(final NavigationContext navigationContext) {
			
			Utils.log(this + " show fragment");
			Utils.log(this +   " changes fragment: current fragment = " + navigationContext.currentItem + " to fragment: " + navigationContext.toItem + " last fragment: " + navigationContext.lastItem);

			// Called on the target item, not this one, so the destination's overrides (ALL's list
			// mode and titles, for example) set the bar and search view.
			navigationContext.toItem.manageSearchView(navigationContext);
			navigationContext.toItem.manageActionBar(navigationContext);
	
			// Recorded before this transaction commits; onBackStackChanged reads it to skip its
			// correction when the switch began with entries on the stack.
			navigationContext.isPopBackStack = !isBackStackEmpty(navigationContext);

			FragmentManager fragmentManager = navigationContext.activity.getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			// The first switch after a pause runs without animation and clears the flag; later
			// switches slide.
			if (navigationContext.isActivityWasPaused) {
				navigationContext.isActivityWasPaused = false;	
			} else {
				ft.setCustomAnimations(android.R.anim.slide_in_left
						,android.R.anim.slide_out_right); 
			}
			
			
			String tag = navigationContext.toItem.name();

			Fragment fragment = navigationContext.toItem.getFragment(navigationContext, fragmentManager);
			
			Utils.log(this + " calls current fragment onLeave");
			// onLeave gets the same transaction, so CATEGORY can add it to the back stack and the
			// default can pop before the commit.
			navigationContext.currentItem.onLeave(navigationContext, ft);

			Utils.log(this + " calls next fragment onCome");
			// Using the item's name as tag is what lets getFragment and getFolderName find the
			// fragment again.
			ft.replace(R.id.content, fragment, tag).commit();
			navigationContext.lastItem = navigationContext.currentItem;
			navigationContext.currentItem = navigationContext.toItem;
			
			Utils.log(this +  " now current fragment = " + navigationContext.currentItem + " and last fragment = " + navigationContext.lastItem);
			
			navigationContext.activity.viewActionsContentView.showContent();
		}
			
		public final void onBackStackChanged(final NavigationContext navigationContext) {
			Utils.log(this + " on back stack changed");				    	
			Utils.log("lastItem = " + navigationContext.lastItem);				    	
			Utils.log("currentItem = " + navigationContext.currentItem);				    	
			Utils.log("toItem = " + navigationContext.toItem);
			
			// Example: a switch from CATEGORY to ALL with catalog 3 starts with an empty stack, so
			// isPopBackStack is false and lastItem becomes CATEGORY. When that entry is popped and
			// the stack is empty again, the items are swapped back to current CATEGORY and last
			// ALL, and the category's bar and search view are reapplied.
			if (navigationContext.isPopBackStack) {
				Utils.log(this + "pops backstack");	
			} else {
				if (isBackStackEmpty(navigationContext) && (navigationContext.lastItem == CATEGORY)) {
					navigationContext.lastItem = ALL;
					navigationContext.currentItem = CATEGORY;
					navigationContext.currentItem.manageActionBar(navigationContext);
					navigationContext.currentItem.manageSearchView(navigationContext);
				}
			}
		}
		
		public boolean onBackPressed(final NavigationContext navigationContext) {
			Utils.log(this + " on back pressed");
			searchView.setIconified(true);
	        searchView.setIconified(true);
	        boolean ret = false;
	        // Returns true only when it turns from content to the actions panel; otherwise false,
	        // leaving the press to the caller.
	        if (navigationContext.activity.viewActionsContentView.isContentShown()) {
	        	navigationContext.activity.viewActionsContentView.showActions();
	        	ret = true;
	        }
	        return ret;
		}
		
		
		public void manageSearchView(final NavigationContext navigationContext) {
			Utils.log(this + " manageSearchView");
			searchView.clearFocus();
			searchView.setIconified(true);
	        searchView.setIconified(true);
		}
			
			
		public void manageActionBar(final NavigationContext navigationContext) { 
			Utils.log(this + " manage action barsuper");
			ActionBar ab = navigationContext.activity.getSupportActionBar();
			ab.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			// Indexed by ordinal, so the navigation array must follow the enum order.
			String navTitle = NavigationContext.navTitles[this.ordinal()]; 
			ab.setTitle(navTitle);
		}
		
		@Override
		public String toString() {
			return "FragmentNavigationManager " + super.toString();
		}
		
	}
			

	private final GoodFonActivityMain activity;

	/**
	 * Mutable state shared by the manager and every enum constant; the three item fields all start
	 * at ALL.
	 */
	public static final class NavigationContext {
		public NavigationItem currentItem = NavigationItem.ALL;
		public NavigationItem lastItem = NavigationItem.ALL;
		public NavigationItem toItem = NavigationItem.ALL;
		public boolean isActivityWasPaused;
		public boolean isPopBackStack;
		public int categoryCatalog;
		public boolean isNeedResetItems;
		/**
		 * Static: loaded once by the first instance and reused by later ones.
		 */
		public static String[] navTitles;
		public static String[] titles;
        public final GoodFonActivityMain activity;
		
		public NavigationContext(GoodFonActivityMain activity) {
			this.activity = activity;
			if (titles == null) {
				titles = activity.getResources().getStringArray(R.array.titles);
			}
			if (navTitles == null) {
				navTitles = activity.getResources().getStringArray(R.array.navigation);
			}
		}

	}
		
	private final NavigationContext navigationContext;
	/**
	 * Last position passed to showFragment, returned by getPosition.
	 */
	private int position;

	public final boolean onSearchRequested() {
    	Utils.log("onSearchRequested");
		// Position 0 (ALL) with catalog 1 and no reset, the same as onClick.
		showFragment(0, 1, false);
		return true;
	}
	
	public final void changeSite(int itemPosition) {
		Utils.log("changing site " + itemPosition);
		activity.spinnerSiteSelect.setSelection(itemPosition);
		// itemPosition indexes Site.values(), so the spinner order must match the enum order; a
		// position out of range throws ArrayIndexOutOfBoundsException.
		SitesManager.Site newSite = SitesManager.Site.values()[itemPosition];
		
		if (activity.colorSearchMenu != null) {
			if (newSite == SitesManager.Site.goodfon || newSite == SitesManager.Site.badfon) {
				activity.colorSearchMenu.setVisible(true);
			} else {
				activity.colorSearchMenu.setVisible(false);
			}
		}
		SitesManager.setActionBarIcon(activity.getSupportActionBar(), newSite);
		LinksHolder.getInstance().setSite(newSite);
		// Pages of the old site are dropped, and showFragment with reset true makes MainFragment
		// rebuild its adapter.
		LinksHolder.getInstance().deletePages();
		showFragment(0, 0, true);
	}
	
	@Override
	public final void onItemSelected(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		// Only a site different from the current one triggers a change; selecting the current site
		// does nothing.
		if (position != LinksHolder.getInstance().getSite().ordinal()	)	{
			changeSite(position);
		} 
	}

	@Override
	public final void onNothingSelected(final AdapterView<?> parent) {
	}
	

	public final void showFragment(final int position,final int icatalog, final boolean reset) {
		Utils.log("showFragment");
		this.position = position;
		
	    navigationContext.categoryCatalog = icatalog;
	    navigationContext.isNeedResetItems = reset;
		// Position indexes NavigationItem.values(), so the list order must match the enum order.
		navigationContext.toItem = NavigationItem.values()[position];
		
		// Dispatch goes through the current item, which runs the transition; the target is read
		// from the context.
		navigationContext.currentItem.showFragment(navigationContext);
	}


	@Override
	public final void onBackStackChanged() {
		navigationContext.currentItem.onBackStackChanged(navigationContext);
	}
	
	public final void onActivityPause() {
		// Read by the next showFragment to skip the slide animation.
		navigationContext.isActivityWasPaused = true;
	}

	@Override
	public final void onClick(final View v) {
		Utils.log("on search query click");
		showFragment(0, 1, false);
	}

	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view,
			final int position, final long id) {
		// Drops the search extras from the launching intent before the section is shown.
		Intent intent = this.activity.getIntent();	
		if(intent!=null) {
			Utils.log ("removing search query");
			intent.removeExtra("tag");
			intent.removeExtra("site");
		}
		showFragment(position, 0, false);
	}

	public final boolean onBackPressed() {		
    	return navigationContext.currentItem.onBackPressed(navigationContext);
	}
	
	public final int getPosition() {
		return this.position;
	}
	
	public final String getFolderName() {
		String ret = null;
		// Returns a name only when SDCARD is current and its FSBrowseFragment is found; otherwise
		// null.
		if (navigationContext.currentItem == NavigationItem.SDCARD) {
			FragmentManager fragmentManager = navigationContext.activity.getSupportFragmentManager();
			Fragment currentFragment = fragmentManager.findFragmentByTag(NavigationItem.SDCARD.name());
			if (currentFragment != null && currentFragment instanceof FSBrowseFragment) {
				ret =((FSBrowseFragment)currentFragment).getCurrentDirName();
			}
		}
		
		return ret;
	}

}
