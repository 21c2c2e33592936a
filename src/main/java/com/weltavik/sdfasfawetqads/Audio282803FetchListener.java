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
        	public final void onFetched(TrackInfo2 info)
        	{
        		activity.showTrackInfo(item, info);
        	}

        	@Override
        	public final void onError(final String url, final int code)
        	{
        		// Only codes -3 and -1 keep the URL in lastBadHtml. All other codes are
        		// dropped here without any feedback.
        		switch (code)
        		{
        		case Fetcher.ERROR_PAGE:
        		case Fetcher.ERROR_READ:
        			activity.lastBadHtml = url;
        			break;
        		default:
        			break;
        		}
        	}
    	}
