package com.weltavik.sdfasfawetqads;

final class Audio282833$18 implements Runnable { final Audio282833 owner; final AudioItem item;

				Audio282833$18( final Audio282833 this$0,
						final AudioItem item )
				{
					owner = this$0;
					this.item = item;

				}
		@Override
		public final void run()
		{
			// All track info fields are cleared except title and description, which come from the
			// item.
			owner.removeDialog( 3 );
			Audio282833.access$5100( owner );
			Audio282833.access$5300( owner );
			AudioItem tempTrack = item;
			owner.trackInfoTitle = tempTrack.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = tempTrack.description;
			Audio282833.access$4900( owner );
			owner.showingTrackInfo = true;
			// Dialog 2 shows only these item fields.
			owner.showDialog( 2 );
		}									
}
