/*
 * Lists the load states of an item and parcels each one as its ordinal, reading it back by
 * indexing values().
 */
package com.braneno.goodfonandroid.utils;

import android.os.Parcel;
import android.os.Parcelable;

public enum ItemLoadState implements Parcelable {
	small_thumb,
	big_thumb,
	wall_size,
	original_size,
	save_wall,
	save_original;

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(ordinal());
	}

	public final static Creator<ItemLoadState> CREATOR = new Creator<ItemLoadState>() {
		public final ItemLoadState createFromParcel(final Parcel source) {
		// Inserting or reordering constants changes which state an ordinal that was already
		// written maps back to.
		return ItemLoadState.values()[source.readInt()];
		}

		public final ItemLoadState[] newArray(int size) {
			return new ItemLoadState[size];
		}
	};
}
