package com.weltavik.sdfasfawetqads;

final class Audio282833$17 implements TrackInfoListener { final Audio282833 owner; final AudioItem item;

													Audio282833$17( final Audio282833 this$0,
															final AudioItem item )
													{
														owner = this$0;
														this.item = item;
													}



												@Override
												public final void onTrackInfo(	final TrackInfo trackInfo )
												{
													// Dialog 3 is removed before dialog 2 is shown.
													owner.removeDialog( 3 );
													Audio282833.access$5100( owner );
													owner.trackInfoTitle = item.title;
													// With null track info, artist, album and year
													// become empty strings. Shoutcast is always cleared,
													// and title and description come from the item.
													if ( trackInfo != null )
													{
														owner.trackInfoArtist =
															trackInfo.artist;
														owner.trackInfoAlbum =
															trackInfo.album;
														owner.trackInfoYear =
															trackInfo.year;
													} else
													{
														owner.trackInfoArtist =
															"";
														owner.trackInfoAlbum =
															"";
														owner.trackInfoYear =
															"";
													}
													owner.trackInfoShoutcast =
														"";
													owner.trackInfoDescription =
														item.description;
													Audio282833.access$4900( owner );
													// The flag is set before dialog 2 is shown.
													owner.showingTrackInfo =
														true;
													Audio282833.access$5300( owner );
													owner.showDialog( 2 );
												}
											
}
