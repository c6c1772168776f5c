/*
 * Removes dialog 3 from the activity and shows a long toast saying that track info could not be
 * fetched.
 */
package com.JalteRen.ringthonepubgmobileofflinefree;

import android.widget.Toast;

final class Audio490037$19 implements Runnable
{

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio490037 activity;

	Audio490037$19(Audio490037 this$0)
	{
		activity = this$0;
	}
}
