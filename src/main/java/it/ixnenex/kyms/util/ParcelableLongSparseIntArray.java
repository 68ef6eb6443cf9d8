/*
 * Writes the entry count, then each key and value in index order, and reads them back in that
 * order into an array sized by the count. The put(long, int) overload boxes the value.
 */
package it.ixnenex.kyms.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.util.LongSparseArray;

/**
 * Map from long keys to int values that can be put into a Bundle.
 */
public class ParcelableLongSparseIntArray extends LongSparseArray<Integer> implements Parcelable {

	public ParcelableLongSparseIntArray() {
		super();
	}

	public ParcelableLongSparseIntArray(int capacity) {
		super(capacity);
	}

	public void put(long key, int value) {
		super.put(key, value);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		int size = size();
		dest.writeInt(size);
		for (int i = 0; i < size; i++) {
			dest.writeLong(keyAt(i));
			// Values must be non-null, because valueAt's Integer is unboxed here.
			dest.writeInt(valueAt(i));
		}
	}

	public static final Parcelable.Creator<ParcelableLongSparseIntArray> CREATOR =
			new Parcelable.Creator<ParcelableLongSparseIntArray>() {
		@Override
		public ParcelableLongSparseIntArray createFromParcel(Parcel in) {
			int size = in.readInt();
			ParcelableLongSparseIntArray array = new ParcelableLongSparseIntArray(size);
			for (int i = 0; i < size; i++) {
				long key = in.readLong();
				// Keys arrive in ascending order, the order keyAt returns them in.
				array.put(key, in.readInt());
			}
			return array;
		}

		@Override
		public ParcelableLongSparseIntArray[] newArray(int size) {
			return new ParcelableLongSparseIntArray[size];
		}
	};
}
