package com.braneno.goodfonandroid.threads;

/**
 * Add to fav in a separate thread
 * 
 */
public abstract class AddFavAsyncTask implements Runnable {

	@Override
	public void run() {
		addToFav();
	}

	/**
	 * Each call starts a new named thread, so calling it twice runs addToFav twice.
	 */
	public final void start(){
		new Thread(this,"AddFavAsyncTask").start();
	}
	/**
	 * exec it if add to fav
	 */
	protected abstract void addToFav();

}
