/*
 * Makes a clipboard of nodes parcelable: CREATOR rebuilds an instance from a Parcel through the
 * private constructor, and the public constructors pass entries, a fully-populated flag and an
 * optional key, null in the shorter form, straight to Clipboard.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import node.BaseNode;

import app.clipboard.Clipboard;

import java.util.Collection;

public class ParcelableEntryList extends Clipboard<BaseNode> {
	public static final Parcelable.Creator<ParcelableEntryList> CREATOR = new Parcelable.Creator<ParcelableEntryList>() {
		@Override
		public ParcelableEntryList createFromParcel(Parcel in) {
			return new ParcelableEntryList(in);
		}

		@Override
		public ParcelableEntryList[] newArray(int size) {
			return new ParcelableEntryList[size];
		}
	};

	
	private ParcelableEntryList(Parcel parcel) {
		super(parcel);
	}
	
	public ParcelableEntryList(String joblessKey, Collection<BaseNode> entries, boolean fullyPopulated) {
		super(joblessKey, entries, fullyPopulated);
	}

	public ParcelableEntryList(Collection<BaseNode> entries, boolean fullyPopulated) {
		this(null, entries, fullyPopulated);
	}
}
