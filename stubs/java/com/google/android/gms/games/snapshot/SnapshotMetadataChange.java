package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

/**
 * Stand-in for Google Play Games (not rebuilt): the metadata a commit stores with a saved game.
 */
public class SnapshotMetadataChange
{
	private final String description_;
	private final long played_ms_;
	private final Bitmap cover_;

	SnapshotMetadataChange(String description, long played_ms, Bitmap cover)
	{
		description_ = description;
		played_ms_ = played_ms;
		cover_ = cover;
	}

	/**
	 * Builder fields left unset are stored as empty text, zero and no cover here, while the
	 * library keeps the snapshot's current values for them.
	 */
	SnapshotMetadata applyTo(String unique_name)
	{
		return new SnapshotMetadata(unique_name, description_, played_ms_, cover_);
	}

	public static class Builder
	{
		private String description_ = "";
		private long played_ms_ = 0;
		private Bitmap cover_ = null;

		public Builder fromMetadata(SnapshotMetadata metadata)
		{
			description_ = metadata.description_;
			played_ms_ = metadata.played_ms_;
			cover_ = metadata.cover_;
			return this;
		}

		public Builder setDescription(String description)
		{
			description_ = description;
			return this;
		}

		public Builder setPlayedTimeMillis(long played_ms)
		{
			played_ms_ = played_ms;
			return this;
		}

		public Builder setCoverImage(Bitmap cover)
		{
			cover_ = cover;
			return this;
		}

		public SnapshotMetadataChange build()
		{
			return new SnapshotMetadataChange(description_, played_ms_, cover_);
		}
	}
}
