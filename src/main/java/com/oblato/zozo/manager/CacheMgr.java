/*
 * Keeps each gk's draft with Java serialization under the app's files directory; saving logs
 * failures only, and loading falls back to an empty TweetDraft.
 */
package com.oblato.zozo.manager;

import android.content.Context;
import android.util.Log;

import com.oblato.zozo.activity.E1_1_TweetSendActivity.TweetDraft;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Small per-user caches kept as serialized files, e.g. the unsent tweet of gk 42 in
 * "<files>/tweetdraft_42.cache".
 */
public class CacheMgr
{
	private static File draftFile(Context ctx, long gk)
	{
		return new File(ctx.getFilesDir(), String.format("tweetdraft_%d.cache", gk));
	}

	public static void saveTweetDraft(Context ctx, TweetDraft draft, long gk)
	{
		try
		{
			// Overwrites any earlier draft of this gk; the caller never learns of a failure.
			ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(draftFile(ctx, gk)));
			out.writeObject(draft);
			out.close();
		}
		catch (Exception e)
		{
			Log.e("[ZOZO]", "saveTweetDraft fail:" + e.toString());
		}
	}

	/**
	 * Never null: a missing or unreadable draft gives an empty one.
	 */
	public static TweetDraft loadTweetDraft(Context ctx, long gk)
	{
		File f = draftFile(ctx, gk);
		if (f.exists())
		{
			try
			{
				ObjectInputStream in = new ObjectInputStream(new FileInputStream(f));
				Object o;
				try
				{
					o = in.readObject();
				}
				finally
				{
					// Closed in finally, so a failed read still releases the file.
					in.close();
				}
				// A file holding some other type of object gives an empty draft.
				if (o instanceof TweetDraft)
				{
					return (TweetDraft) o;
				}
			}
			catch (Exception e)
			{
				Log.e("[ZOZO]", "loadTweetDraft fail:" + e.toString());
			}
		}
		return new TweetDraft();
	}
}
