/*
 * Receives track info for one AudioItem and copies it into the owning Audio282833's track-info
 * fields, then shows dialog 2 in place of dialog 3. Artist, album and year come from the TrackInfo
 * when one arrives, while the title and description always come from the item.
 */
package com.weltavik.sdfasfawetqads;

final class Audio282833TrackInfoListener implements TrackInfoListener { final Audio282833 owner; final AudioItem item;

													Audio282833TrackInfoListener( final Audio282833 activity,
															final AudioItem item )
													{
														owner = activity;
														this.item = item;
													}



												@Override
												public final void onTrackInfo(	final TrackInfo trackInfo )
												{
													owner.removeDialog( 3 );
													owner.pendingTrackInfoItem = null;
													owner.trackInfoTitle = item.title;
													// A null TrackInfo still opens the dialog. Artist,
													// album and year are blanked so values from an
													// earlier track are not left behind.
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
													owner.trackInfoScrollY = 0;
													owner.showingTrackInfo =
														true;
													owner.trackInfoTask = null;
													owner.showDialog( 2 );
												}
											
}
