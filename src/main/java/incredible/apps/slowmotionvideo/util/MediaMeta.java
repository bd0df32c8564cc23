/*
 * Holds durations and bitrates parsed from a JSON document that has a "format" object and a
 * "streams" array; all durations are converted from seconds to milliseconds. predictExpectedSize
 * estimates an output byte size from a bitrate and the duration after a speed change.
 */
package incredible.apps.slowmotionvideo.util;

import incredible.apps.slowmotionvideo.SlowMotionVideoActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MediaMeta 
{
		public long duration; // in ms
	    public int audioBitrate;
	    public int videoBitrate;
	    public long audioDuration;
	    public long videoDuration;
	    public int fileBitrate;
	    
	    public MediaMeta(){}

		@Override
	    public String toString() 
	    {
	        return "duration:" + duration + " fileBitrate:" + fileBitrate + "audio:{duration:" + audioDuration + " Bitrate:" + audioBitrate + "},video:{duration:" + videoDuration + " Bitrate:" + videoBitrate + "}";
	    }
	    
	    /**
	     * newDuration is in seconds. For example, with a speed factor of 0.5, 10000 ms becomes 20
	     * s, and a speedRate of 1000000 gives 1000*20*1000/8 = 2500000 bytes. Integer division
	     * drops any speedRate below 1000 to 0.
	     */
	    public static long predictExpectedSize(long originalSize, int speed, int speedRate, long duration)
	    {
	    	long newDuration = (long) (duration/SlowMotionVideoActivity.speedValues[speed]/1000f);
	    	return (speedRate/1000)*newDuration*1000/8;
	    }
	    
	    public MediaMeta(JSONObject jsonObj) 
	    {
	        try 
	        {
	            JSONObject formatObj = jsonObj.getJSONObject("format");
	            // For example, "duration": "12.5" becomes 12500 ms; a missing value becomes 0.
	            this.duration = (long) (formatObj.optDouble("duration", 0d) * 1000);
	            // A missing format bit_rate throws JSONException. It is caught below, so the
	            // streams are never read and their fields stay 0.
	            this.fileBitrate = formatObj.getInt("bit_rate");
	            
	            JSONArray streams = jsonObj.getJSONArray("streams");
	            int totalStreams = streams.length();
	            if(totalStreams>0)
	            {
	            	// If there are several streams of one type, the last one wins. A stream's
	            	// missing bit_rate or duration becomes 0.
	            	for(int i=0;i<totalStreams;i++)
	            	{
	            		JSONObject comObj = streams.getJSONObject(i);
	            		if (comObj.has("codec_type") && comObj.getString("codec_type").equalsIgnoreCase("video")) 
	            		{
	            			 this.videoBitrate = comObj.optInt("bit_rate");
	            			 this.videoDuration = (int) (comObj.optDouble("duration", 0d) * 1000);
	            		}
	            		else if (comObj.has("codec_type") && comObj.getString("codec_type").equalsIgnoreCase("audio"))
	            		{
	            			this.audioBitrate = comObj.optInt("bit_rate");
	            			this.audioDuration = (int) (comObj.optDouble("duration", 0d) * 1000);
	            		}
	            	}
	            }
	        }
	        catch(JSONException e) {e.printStackTrace();}
	    }
}
