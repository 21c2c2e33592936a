/*
 * Runnable posted when track info cannot be obtained: it removes dialog 3 on the owning
 * Audio282833 and shows a long toast with the unable_to_get_track_info message.
 */
package com.weltavik.sdfasfawetqads;

import android.widget.Toast;

final class Audio282833TrackInfoErrorRunnable implements Runnable { final Audio282833 owner;
					Audio282833TrackInfoErrorRunnable( final Audio282833 activity )
					{
						owner = activity;
					}
					@Override
		public final void run()
		{			            	
			 owner.removeDialog( 3 );
	            				Toast.makeText( owner,
	            						R.string.unable_to_get_track_info,
	            						Toast.LENGTH_LONG ).show();
	            	
			}
	            	
				}
