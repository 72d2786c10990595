package com.adventnet.iam.security;

import com.zoho.security.cache.CacheConfiguration;
import com.zoho.security.cache.RedisCacheAPI;
import com.zoho.security.dos.TimeFrame;

import java.util.logging.Level;
import java.util.logging.Logger;

import redis.clients.jedis.exceptions.JedisException;

	/**
	 * TimeFrame whose access count is shared through the Redis cache. Local counts are
	 * gathered in smaller time frames and pushed to the cache when a small time frame
	 * has passed or its count limit is reached.
	 */
	
	public class FixedTimeFrame extends TimeFrame
	{  
	    public static final Logger LOGGER = Logger.getLogger(FixedTimeFrame.class.getName());
	    /*
	     * small time frame in which the actual time frame is divided. This will be used to increase
	     * the access count in redis when the small timeframe has overridden or access count of time
	     * frame has exceeded the count limit
	     */
	    private TimeFrame smallTimeFrame = null;
	    
	    private long countLimit = 1;
	    /*
	     * Ensures the count limit is halved only once in the increment method
	     */
	    private boolean countLimitZero = true;
	    private long threshold;
	    private long duration;
	    private long smallDuration;
	    private int initialThresholdPercent;
	    private int secondaryThresholdPercent;
	    private String throttlesKey;
	    private CacheConfiguration cacheConfiguration;
	    
	    public FixedTimeFrame(long intervalStartTime,long intervalEndTime, ThrottleRule throttleRule,int initialThresholdPercent,
	            int secondaryThresholdPercent, long redisCountLimit,long redisTimeInterval,String throttlesKey,CacheConfiguration cacheConfiguration)
	    {
	        super(intervalStartTime,intervalEndTime,(int) RedisCacheAPI.incrementAndGetValue(throttlesKey, 0, cacheConfiguration));
	        
	        this.threshold=throttleRule.getThreshold();
	        this.duration=throttleRule.getDuration();
	        this.throttlesKey=throttlesKey;
	        this.cacheConfiguration = cacheConfiguration;
	        this.initialThresholdPercent = initialThresholdPercent;
	        this.secondaryThresholdPercent = secondaryThresholdPercent; 
	        
	        this.countLimit = redisCountLimit;
	        this.smallDuration = redisTimeInterval; 
	    }
	 
	    public void incrementAndGetValueFromCache()
	    {
	        try
	        {
	            
	            this.accessCount=(int) RedisCacheAPI.incrementAndGetValue(this.throttlesKey, this.smallTimeFrame.getAccessCount(), this.cacheConfiguration);
	        }
	        catch(JedisException e)
	        {
	            // resetting the counts for time intervals which has to be again calculated.
	            this.smallTimeFrame.setAccessCount(0);
	            LOGGER.log(Level.INFO, "JedisException occured while incrementing accesscount in Redis Cache. Error-msg: {0}", new Object[] {e.getMessage()});
	            
	            throw e;
	        }
	    }
	    
	    protected void setExpireTime(long currentAccessTimeInMillis)
	    {
	    //The cached value for the key expires at the end of this time frame (Unix time in Milli seconds)
	        RedisCacheAPI.pexpireAt(this.throttlesKey, this.getEndTime(), this.cacheConfiguration);
	    }
	    
	    public void increment(long currentTimeInMillis,int throttleCreditScore)
	    {
	        if(this.smallTimeFrame!=null && !this.smallTimeFrame.isTimeInRange(currentTimeInMillis))
	        {
	            this.incrementAndGetValueFromCache();
	            LOGGER.log(Level.FINE, "Time interval for Redis cache update exceeded. Incremented value {0} in redis access count for key {1,e} at TimeStamp: {2}. Throttle Duration: {3}, Current window access count: {4}", 
	                    new Object[] {this.smallTimeFrame.getAccessCount(), this.throttlesKey, currentTimeInMillis, this.duration, this.accessCount});
	            this.smallTimeFrame = null;
	        }
	        
	        if(this.smallTimeFrame==null)
	        {
	            long timeDiff =  currentTimeInMillis - this.getStartTime();
	            long smallTimeFrameFactor = (timeDiff/this.smallDuration);
	            long smallTimeFrameStartTime =  this.getStartTime() + (smallTimeFrameFactor * this.smallDuration);
	            this.smallTimeFrame = new TimeFrame(smallTimeFrameStartTime,smallTimeFrameStartTime+this.smallDuration,0);
	        }
	        
	        this.smallTimeFrame.incrementAndGetAccessCount(throttleCreditScore);
	        this.accessCount += throttleCreditScore;
	        
	        
	        long percent = this.accessCount * 100 / this.threshold;
	        // setting the count limit to 1 once the secondary threshold percent is crossed
	        if(percent > this.secondaryThresholdPercent)
	        {
	            this.countLimit = 1;
	        }
	        // halving the count limit once when the access count crosses initialThresholdPercent
	        else if(this.countLimitZero && (percent > this.initialThresholdPercent))
	        {
	            this.countLimit = this.countLimit/2;
	            this.countLimitZero = false;
	        }
	        
	        if(smallTimeFrame.getAccessCount() >= this.countLimit)
	        {
	            this.incrementAndGetValueFromCache();
	            LOGGER.log(Level.FINE, "Count limit for Redis cache update exceeded. Incremented value {0} in redis access count for key {1,e} at TimeStamp: {2}. Throttle Duration: {3}. Current window access count: {4}", 
	                    new Object[] {this.smallTimeFrame.getAccessCount(), this.throttlesKey, currentTimeInMillis, this.duration, this.accessCount});
	            this.smallTimeFrame.setAccessCount(0);
	        }
	    }
	}
