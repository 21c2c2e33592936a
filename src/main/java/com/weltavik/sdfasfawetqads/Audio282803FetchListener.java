package com.weltavik.sdfasfawetqads;

    	final class Audio282803FetchListener implements Fetcher.FetchListener
    	{
    		final Audio282803 activity;
    		final AudioItem item;

    		Audio282803FetchListener(Audio282803 activity, AudioItem item)
    		{
    			this.activity = activity;
    			this.item = item;
    		}

        	@Override
        	public final void onFetched(TrackInfo2 trackInfo2)
        	{
        		activity.showTrackInfo(item, trackInfo2);
        	}

        	@Override
        	public final void onError(final String error, final int errorCode)
        	{
        		// Only codes -3 and -1 keep the error text in lastBadHtml. All other codes are
        		// dropped here without any feedback.
        		switch (errorCode)
        		{
        		case -3:
        		case -1:
        			activity.lastBadHtml = error;
        			break;
        		default:
        			break;
        		}
        	}
    	}
