/*
 * Keeps built layouts in a shared named cache, nested by layout id, then domain, then locale, and
 * gives one back only while it still belongs to the requested account and matches the modification
 * time that FcLayoutViewHandler reports. One lazily created instance wraps the cache from
 * CacheFactory. put stores an entry, get walks the three levels and checks it, and remove and
 * clear drop entries while holding the cache object's lock. A missing or empty domain name becomes
 * "ALL" in both get and put, so both methods address the same slot.
 */
package com.adventnet.sym.adsm.common.server.cache;

import com.adventnet.sym.adsm.common.server.layout.FcLayout;
import com.adventnet.sym.adsm.common.server.layout.FcLayoutViewHandler;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class LayoutCache {

    private static final Logger LOGGER = Logger.getLogger("LayoutCache");
    /**
     * Volatile is needed for the double-checked locking in getInstance, so a thread that sees a
     * non-null value also sees a fully built instance.
     */
    private static volatile LayoutCache layoutCacheHandler = null;
    private Cache<Long, HashMap<String, HashMap<String, FcLayout>>> layoutCache = null;
    
    public static LayoutCache getInstance() {
        if (layoutCacheHandler == null) {
            synchronized (LayoutCache.class) {
                if (layoutCacheHandler == null) {
                    LOGGER.log(Level.INFO, "Creating new LayoutCache");
                    layoutCacheHandler = new LayoutCache();
                }
            }
        }
        return layoutCacheHandler;
    }

    private LayoutCache() {
        layoutCache = CacheFactory.getInstance().getCache("LayoutCache");
        
    }

    /**
     * 
     * @param layoutId
     *            -- layoutId of the layout
     * @param locale
     *            -- Locale of the user
     * @param domainName
     *            -- for global all other domains to be sent based on loggedin
     *            "ALL"
     * @return FcLayout for the layoutId if present else null
     */

    public FcLayout get(final Long layoutId, final String locale, String domainName, final String m365AccountName) {
        FcLayout fcLayout = null;

        try {

            // A layout id with no entry gives null straight away, before the domain default is
            // applied.
            if (layoutCache.get(layoutId) == null) {
                return fcLayout;
            }

            HashMap<String, HashMap<String, FcLayout>> domainVsLayoutDetails = layoutCache.get(layoutId);
            if (domainName == null || domainName.isEmpty()) {
                domainName = "ALL";
            }
            if (domainVsLayoutDetails.get(domainName) == null) {
                return fcLayout;
            }
            else {
            	HashMap<String, FcLayout> localeVsLayoutDetails = domainVsLayoutDetails.get(domainName);
                if (localeVsLayoutDetails.get(locale) == null) {
                    return fcLayout;
                }
                else {
                	fcLayout = localeVsLayoutDetails.get(locale);

                	// The account name is compared ignoring case, so "Tenant" and "tenant" match.
                	// Any other stored account name makes the result null even though the entry
                	// exists.
                	if(!(m365AccountName.equalsIgnoreCase(fcLayout.getM365AccountName())))
                	 return null;
                    Long lastModifiedTime = FcLayoutViewHandler.getModifiedTime(layoutId);
                    // Long.equals compares values. A stale entry gives null but stays in the cache
                    // until the next put, remove or clear for that id.
                    if (lastModifiedTime.equals(fcLayout.getModifiedTime())) {
                        LOGGER.log(Level.INFO, "Returing layoutdetails from cache for layout id : " + layoutId);
                        return fcLayout;
                    }
                    else {
                        LOGGER.log(Level.INFO, "LastModified Time of Layout is Different From Cache Layout");
                        return null;
                    }
                }
            }

        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return fcLayout;
    }

    public void put(final Long layoutId, final String locale, String domainName, final FcLayout layout) {
        try {
        	// Each put installs a fresh domain map for the id, so only the domain and locale from
        	// the latest put remain. For example, put(7,"en",...) followed by put(7,"fr",...)
        	// leaves only "fr".
        	layoutCache.put(layoutId,new HashMap<String, HashMap<String, FcLayout>>());
        	
        	HashMap<String,HashMap<String,FcLayout>> domainVsLayoutDetails = layoutCache.get(layoutId);
            if (domainName == null || domainName.isEmpty()) {
                domainName = "ALL";
            }
            if (domainVsLayoutDetails.get(domainName) == null) {
            	domainVsLayoutDetails.put(domainName, new HashMap<String, FcLayout>());
            }
            
            HashMap<String,FcLayout> localeVsLayoutDetails = domainVsLayoutDetails.get(domainName);
            // A second put with the same domain and locale keeps the newer layout.
            localeVsLayoutDetails.put(locale,layout);
            LOGGER.log(Level.INFO, "Layout ID : " + layoutId + " Layout Name : "+ layout.getLayoutName() + " added in LayoutCache");
           
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void remove(final Long layoutId) {
        // Holding the cache's monitor keeps this removal from running at the same time as clear.
        synchronized (layoutCache) {
        	layoutCache.remove(layoutId);
        }
        LOGGER.log(Level.INFO, "Layout ID : " + layoutId + " removed from LayoutCache");
    }

    public void clear() {
    	synchronized (layoutCache) {
        	layoutCache.clear();
        }
        LOGGER.log(Level.INFO, "Layout Cache Cleared");
    }

}
