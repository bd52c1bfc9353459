/*
 * Reads per-channel device-name lists from a companion app's content provider and returns them as
 * six lists, where index 0 means channel 1. load builds a fresh instance, and its constructor
 * replaces the static channelLists with six empty lists. If loadEnabled is set, loadChannelOrder
 * then queries the provider and fills each list from the cursor row at the same position.
 * parseChannelNames splits each row's column 1 and sets TubeConnectionManager.hasForcedChannels
 * once any name is non-blank.
 */
package com.SolmeLor.ForceTubeVRInterface;

import android.app.Activity;
import android.content.ContentProviderClient;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 *
 * Helper class for extracting the saved channel order from the companion settings application.
 */
public class CompanionApplicationLoader {

	/**
	 * When false, load skips the provider query and returns six empty lists.
	 */
	private static boolean loadEnabled = true;
	
	/** 
	 * This list will contain the lists of channels :
	 * 
	 * - 0 : Channel 1
     * - 1 : Channel 2
     * - 2 : Channel 3
     * - 3 : Channel 4
     * - 4 : Channel 5
     * - 5 : Channel 6
	 */
    private static List<List<String>> channelLists;

	public CompanionApplicationLoader() {}
	
	private CompanionApplicationLoader(Activity activity) {
		initChannelLists();
	}
	
	private void initChannelLists() {
		// Replaced on every load, so lists returned by an earlier call are not refilled by a later
		// one.
		channelLists = new LinkedList<List<String>>();
		for(int cnt = 0; cnt < 6; ++cnt) {
			channelLists.add(new LinkedList<String>());
		}
	}
	
	private void loadChannelOrder(Activity activity) {
		Uri contentUri = Uri.parse("content://com.SolmeLor.ForceTubeVRChannels");
		// The provider is addressed with id 0 appended to the base URI.
		contentUri = ContentUris.withAppendedId(contentUri, 0);
		ContentProviderClient contentProvider = activity.getContentResolver().acquireContentProviderClient(contentUri);

		//Companion application not available -> return
		if(contentProvider == null) {
			Log.e("ForceTubeVR", "Companion application not found : no channel order loaded");
			return;
		}
		
		try {
			Cursor resultCursor = contentProvider.query(contentUri, null, null, null, null);
			resultCursor.moveToFirst();
			while(!resultCursor.isAfterLast()) {
				Log.v("ForceTubeVR","Channel order loaded column : " + resultCursor.getString(1));
				// The row position picks the channel: row 0 fills index 0 (channel 1), row 1 fills
				// index 1, and so on.
				channelLists.get(resultCursor.getPosition()).addAll(parseChannelNames(resultCursor.getString(1)));
				resultCursor.moveToNext();
			}
			resultCursor.close();
			Log.v("ForceTubeVR","Channel order successfully loaded from Companion application");
		} catch (RemoteException exception) {
			Log.e("ForceTubeVR", "Companion application not found : no channel order loaded");
		}
		contentProvider.release();
	}
	
	private List<String> parseChannelNames(String contentString) {
		// Limit 0 drops trailing empty strings, so "A\nB\n" gives [A, B], while blank lines in
		// between stay as entries, so "A\n\nB" gives [A, "", B].
		List<String> channelNames = Arrays.asList(contentString.split("\n",0));

		//Forced channels exist as soon as any name isn't blank
		if(!channelNames.isEmpty())
		{
			for (String name : channelNames)
			{
				if(!name.trim().isEmpty())
				{
					// Only ever set to true here; the TubeConnectionManager constructor resets it
					// to false before calling load.
					TubeConnectionManager.hasForcedChannels = true;
				}
			}
		}
		return channelNames;
	}
	
	public static List<List<String>> load(Activity activity) {
		CompanionApplicationLoader instance = new CompanionApplicationLoader(activity);
		if(loadEnabled) {
		    instance.loadChannelOrder(activity);
		}
		return channelLists;
	}
}
