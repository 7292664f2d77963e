package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for Google Play Games (not rebuilt): a saved game's name, description, played time and
 * cover image. A test may make one for a name (a picked snapshot that is not stored).
 */
public class SnapshotMetadata implements Parcelable
{
	final String name_;
	final String description_;
	final long played_ms_;
	final Bitmap cover_;

	public SnapshotMetadata(String unique_name)
	{
		this(unique_name, "", 0, null);
	}

	SnapshotMetadata(String unique_name, String description, long played_ms, Bitmap cover)
	{
		name_ = unique_name;
		description_ = description;
		played_ms_ = played_ms;
		cover_ = cover;
	}

	public String getUniqueName()
	{
		return name_;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		out.writeString(name_);
		out.writeString(description_);
		out.writeLong(played_ms_);
		out.writeParcelable(cover_, flags);
	}

	public static final Parcelable.Creator<SnapshotMetadata> CREATOR = new Parcelable.Creator<SnapshotMetadata>()
	{
		public SnapshotMetadata createFromParcel(Parcel in)
		{
			return new SnapshotMetadata(in.readString(), in.readString(), in.readLong(), in.readParcelable(Bitmap.class.getClassLoader(), Bitmap.class));
		}

		public SnapshotMetadata[] newArray(int size)
		{
			return new SnapshotMetadata[size];
		}
	};
}
