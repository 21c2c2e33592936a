/*
 * Closes dialog 3 on the activity and tells the user, with a long toast, that track info could not
 * be fetched.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

    			final class Audio282803TrackInfoErrorRunnable implements Runnable
    			{
    				final Audio282803 activity;

    				Audio282803TrackInfoErrorRunnable(Audio282803 activity)
    				{
    					this.activity = activity;
    				}

					@Override
					public final void run()
					{
						activity.removeDialog(3);

						Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
    			}
