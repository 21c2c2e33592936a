package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and tells the user the track info could not be fetched.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    final Audio282844 activity;

    TrackInfoErrorRunnable( Audio282844 act )
    {
        activity = act;
    }

    @Override
    public final void run()
    {
        activity.removeDialog( 3 );
        Toast.makeText( activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG ).show();
    }
}
