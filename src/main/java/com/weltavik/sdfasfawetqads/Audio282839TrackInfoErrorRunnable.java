package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282839TrackInfoErrorRunnable
    implements Runnable
{
    final Audio282839 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog( 3 );
        // The duration argument 1 is Toast.LENGTH_LONG.
        Toast.makeText( this$0, R.string.unable_to_get_track_info, 1 ).show();
    }

    Audio282839TrackInfoErrorRunnable( Audio282839 audio282839 )
    {
        this.this$0 = audio282839;
    }
}
