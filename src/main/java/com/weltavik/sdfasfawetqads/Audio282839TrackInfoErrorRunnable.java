/*
 * Removes dialog 3 from the activity, dismissing it if open, then shows the
 * unable_to_get_track_info string as a toast using the activity as context.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282839TrackInfoErrorRunnable
    implements Runnable
{
    final Audio282839 activity;

    @Override
    public final void run()
    {
        activity.removeDialog( 3 );
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText( activity, R.string.unable_to_get_track_info, 1 ).show();
    }

    Audio282839TrackInfoErrorRunnable( Audio282839 activity )
    {
        this.activity = activity;
    }
}
