package com.google.android.gms.games.snapshot;

/**
 * Stand-in for Google Play Games (not rebuilt): an open saved game: its metadata and contents.
 */
public class Snapshot
{
	private final SnapshotMetadata metadata_;
	byte[] data_;

	Snapshot(SnapshotMetadata metadata, byte[] data)
	{
		metadata_ = metadata;
		data_ = data;
	}

	public SnapshotMetadata getMetadata()
	{
		return metadata_;
	}

	public byte[] readFully()
	{
		return data_.clone();
	}

	public void writeBytes(byte[] data)
	{
		data_ = data.clone();
	}
}
