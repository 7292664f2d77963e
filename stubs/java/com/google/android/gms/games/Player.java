package com.google.android.gms.games;

/**
 * Stand-in for Google Play Games (not rebuilt): a player, made from a Google account name. The
 * id is "g:" and the account name; the display name is the part before '@'.
 */
public class Player
{
	private final String id_;
	private final String name_;

	public Player(String account_name)
	{
		// Play services gives opaque ids, not built from accounts.
		id_ = "g:" + account_name;
		int at = account_name.indexOf('@');
		name_ = at < 0 ? account_name : account_name.substring(0, at);
	}

	public String getPlayerId()
	{
		return id_;
	}

	public String getDisplayName()
	{
		return name_;
	}
}
