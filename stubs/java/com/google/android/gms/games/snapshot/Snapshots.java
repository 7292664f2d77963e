package com.google.android.gms.games.snapshot;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for Google Play Games saved games (not rebuilt): stored snapshots by name, per
 * application. A snapshot stays open from open until commitAndClose or discardAndClose; opening
 * it again meanwhile is a conflict (4004). Needs the client's Drive appfolder scope, as the
 * service does.
 */
public class Snapshots
{
	private static final int STATUS_SNAPSHOT_NOT_FOUND = 4000;
	private static final int STATUS_SNAPSHOT_CONFLICT = 4004;
	private static final Scope kAppFolder = new Scope("https://www.googleapis.com/auth/drive.appdata");

	public static class OpenSnapshotResult implements Result
	{
		private final Status status_;
		private final Snapshot snapshot_;

		OpenSnapshotResult(Status status, Snapshot snapshot)
		{
			status_ = status;
			snapshot_ = snapshot;
		}

		public Status getStatus()
		{
			return status_;
		}

		public Snapshot getSnapshot()
		{
			return snapshot_;
		}
	}

	private static class Server
	{
		final Map<String, Snapshot> stored = new LinkedHashMap<String, Snapshot>();
		final Set<String> open = new HashSet<String>();
	}

	private static final WeakHashMap<Context, Server> servers_ = new WeakHashMap<Context, Server>();

	private static Server server(GoogleApiClient client)
	{
		Games.player(client);
		if (!client.has(kAppFolder))
		{
			throw new IllegalStateException("saved games need the Drive appfolder scope");
		}
		return servers_.computeIfAbsent(client.getContext().getApplicationContext(), k -> new Server());
	}

	/**
	 * Answers the stored snapshot, or a new empty one when create is set (stored on commit).
	 */
	public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean create)
	{
		Server s = server(client);
		Snapshot stored = s.stored.get(name);
		OpenSnapshotResult result;
		if (s.open.contains(name))
		{
			// Unlike the library's conflict result, this one offers no conflicting snapshot or
			// conflict id for resolveConflict.
			result = new OpenSnapshotResult(new Status(STATUS_SNAPSHOT_CONFLICT, "snapshot " + name + " is open"), null);
		}
		else if (stored == null && !create)
		{
			result = new OpenSnapshotResult(new Status(STATUS_SNAPSHOT_NOT_FOUND, "no snapshot " + name), null);
		}
		else
		{
			s.open.add(name);
			result = new OpenSnapshotResult(Status.SUCCESS, stored == null ? new Snapshot(new SnapshotMetadata(name), new byte[0])
				: new Snapshot(stored.getMetadata(), stored.data_));
		}
		return new PendingResult<OpenSnapshotResult>(result);
	}

	/**
	 * Stores the snapshot's contents with the changed metadata and closes it.
	 */
	public void commitAndClose(GoogleApiClient client, Snapshot snapshot, SnapshotMetadataChange change)
	{
		// The library's commitAndClose answers a PendingResult with the commit's status; here
		// nothing is answered and the commit always succeeds.
		Server s = server(client);
		String name = snapshot.getMetadata().getUniqueName();
		s.stored.put(name, new Snapshot(change.applyTo(name), snapshot.data_));
		s.open.remove(name);
	}

	/**
	 * Closes the snapshot without storing its contents.
	 */
	public void discardAndClose(GoogleApiClient client, Snapshot snapshot)
	{
		server(client).open.remove(snapshot.getMetadata().getUniqueName());
	}

	/**
	 * The saved-games picker with its arguments (extras "title", "allow_add", "allow_delete",
	 * "max_snapshots") and the snapshots it lists ("snapshots"); the picked one comes back in
	 * "com.google.android.gms.games.SNAPSHOT_METADATA", the add button's answer holds
	 * "com.google.android.gms.games.SNAPSHOT_NEW" instead.
	 */
	public Intent getSelectSnapshotIntent(GoogleApiClient client, String title, boolean allow_add, boolean allow_delete, int max_snapshots)
	{
		ArrayList<SnapshotMetadata> listed = new ArrayList<SnapshotMetadata>();
		for (Snapshot stored : server(client).stored.values())
		{
			listed.add(stored.getMetadata());
		}
		return new Intent("com.google.android.gms.games.SHOW_SELECT_SNAPSHOT").putExtra("title", title).putExtra("allow_add", allow_add)
			.putExtra("allow_delete", allow_delete).putExtra("max_snapshots", max_snapshots).putParcelableArrayListExtra("snapshots", listed);
	}
}
