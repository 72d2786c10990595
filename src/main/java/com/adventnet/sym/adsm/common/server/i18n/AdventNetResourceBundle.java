/*
 * Builds one in-memory message table by reading a fixed series of .properties files under the
 * server.dir system property and merging each into resBund with putAll. A key defined in a later
 * file therefore replaces the same key from an earlier file. The no-argument constructor reads
 * English files only. The Locale constructor picks a locale-specific name from getLocaleFile for
 * each source, falls back to a default when that file is absent, and conditionally adds zmonit and
 * custom files. Lookups reach handleGetObject, and the two-argument handleGetObject fills numbered
 * placeholders.
 */
package com.adventnet.sym.adsm.common.server.i18n;

import com.adventnet.sym.adsm.common.server.util.ProductInfoUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.json.JSONObject;

public class AdventNetResourceBundle extends ResourceBundle 
{
	/**
	 * Set only by setLocale; neither constructor assigns it, so getLocale returns null on a new
	 * instance even if it was built for a specific locale.
	 */
	private Locale locale = null;
    /**
     * The merged table that every lookup reads. It stays null if the very first file fails to
     * load; otherwise it holds whatever was merged before any failure.
     */
    private Properties resBund = null;
    /**
     * Scratch table for the file being read. After each load its entries are copied into resBund,
     * and it is replaced with an empty Properties at the end of a successful constructor.
     */
    private Properties resBund1 = null;
    
private static AdventNetResourceBundle adventNetResourceBundle=null;
    
    /**
     * Reads eight files in a fixed order, with no locale lookup and no fallback. A missing or
     * unreadable file is printed and skipped; the later files are still read.
     */
    public AdventNetResourceBundle()
    {
        try
        {
            // If server.dir is unset, string concatenation turns the null into the text "null" at
            // the start of this path.
            String resourceFileName = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"O365"+File.separator+"server"+File.separator+"common"+File.separator+"ApplicationResources_en_US.properties";
            FileInputStream fis = null;
            resBund = new Properties();
            try{
            fis = new FileInputStream(resourceFileName);
            resBund.load(fis);
            fis.close();
            }catch(Exception ex){ex.printStackTrace();}


            resourceFileName = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"O365"+File.separator+"client"+File.separator+"common"+File.separator+"ApplicationResources_en_US.properties";
            resBund1 = new Properties();
            try{
            fis = new FileInputStream(resourceFileName);
            resBund1.load(fis);
            fis.close();
            }catch(Exception ex){ex.printStackTrace();}
            // Merge order is override order: each putAll replaces values for keys already present,
            // so the last file here wins for any key defined twice.
            resBund.putAll(resBund1);
            

            resourceFileName = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsf"+File.separator+"ApplicationResources_en_US.properties";
            resBund1 = new Properties();
            try{
            fis = new FileInputStream(resourceFileName);
            resBund1.load(fis);
            fis.close();
            }catch(Exception ex){ex.printStackTrace();}
            resBund.putAll(resBund1);
            
            resourceFileName = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsm"+File.separator+"ApplicationResources.properties";
            resBund1 = new Properties();
            try{
            fis = new FileInputStream(resourceFileName);
            resBund1.load(fis);
            fis.close();
            }catch(Exception ex){ex.printStackTrace();}
            resBund.putAll(resBund1);
			
			resourceFileName=System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsm"+File.separator+"gpomgmt"+File.separator+"GpoMgmtMessage.properties";
			resBund1 = new Properties();
			try{
			fis = new FileInputStream(resourceFileName);
			resBund1.load(fis);
			fis.close();
			}catch(Exception ex){ex.printStackTrace();}
			resBund.putAll(resBund1);
			
			resourceFileName=System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsm"+File.separator+"RiskAssessment"+File.separator+"RiskAssessmentMessage.properties";
			resBund1 = new Properties();
			try{
			fis = new FileInputStream(resourceFileName);
			resBund1.load(fis);
			fis.close();
			}catch(Exception ex){ex.printStackTrace();}
			resBund.putAll(resBund1);
			
			resourceFileName = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsf"+File.separator+"templates"+File.separator+"TemplatesApplicationResources_en_US.properties";
			resBund1 = new Properties();
			try{
			fis = new FileInputStream(resourceFileName);
			resBund1.load(fis);
			fis.close();
			}catch(Exception ex){ex.printStackTrace();}
			resBund.putAll(resBund1);
			
			resourceFileName=System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsf"+File.separator+"ids"+File.separator+"selfservice"+File.separator+"ApplicationResources_en_US.properties";
			resBund1 = new Properties();
			try{
			fis = new FileInputStream(resourceFileName);
			resBund1.load(fis);
			fis.close();
			}catch(Exception ex){ex.printStackTrace();}
			resBund.putAll(resBund1);
			
			resourceFileName=System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsf"+File.separator+"extensions"+File.separator+"FwExtensionApplicationResources_script_en_US.properties";
			resBund1 = new Properties();
			try{
			fis = new FileInputStream(resourceFileName);
			resBund1.load(fis);
			fis.close();
			}catch(Exception ex){ex.printStackTrace();}
			resBund.putAll(resBund1);
            
            // Drops the last file's entries from the scratch field; resBund already holds the
            // merged copy.
            resBund1 = new Properties();
        }
        catch(Exception ex)
        {
            // Construction never throws on a load failure: the stack trace is printed and the
            // instance is returned with whatever was merged so far.
            ex.printStackTrace();
        }
    }

	/**
	 * For each source, tries the file name from getLocaleFile (for example
	 * ApplicationResources_fr_FR.properties) and uses a fixed default when that file is absent.
	 * The locale argument is used only to build these names and is not stored.
	 */
	public AdventNetResourceBundle(Locale locale)
	{
        try
	      {
            String resourceFileName = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"O365"+File.separator+"server"+File.separator+"common"+File.separator+getLocaleFile("ApplicationResources", locale);
            File propFile= new File(resourceFileName);
            // The fallback is chosen by File.exists. Most sources fall back to an _en_US file, but
            // the adsm ApplicationResources, GpoMgmtMessage and RiskAssessmentMessage sources fall
            // back to a name without a locale suffix.
            if(propFile.exists() == false)
            	resourceFileName = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"O365"+File.separator+"server"+File.separator+"common"+File.separator+"ApplicationResources_en_US.properties";
            
            FileInputStream fis = null;
            resBund = new Properties();
            try{
            fis = new FileInputStream(resourceFileName);
            resBund.load(fis);
            fis.close();
            }catch(Exception ex){ex.printStackTrace();}

            resourceFileName = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"O365"+File.separator+"client"+File.separator+"common"+File.separator+getLocaleFile("ApplicationResources", locale);
            propFile= new File(resourceFileName);
            if(propFile.exists() == false)
            	resourceFileName = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"O365"+File.separator+"client"+File.separator+"common"+File.separator+"ApplicationResources_en_US.properties";
            
            resBund1 = new Properties();
            try{
            fis = new FileInputStream(resourceFileName);
            resBund1.load(fis);
            fis.close();
            }catch(Exception ex){ex.printStackTrace();}
            resBund.putAll(resBund1);

            resourceFileName = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsf"+File.separator+getLocaleFile("ApplicationResources", locale);
            propFile= new File(resourceFileName);
            if(propFile.exists() == false)
            	resourceFileName = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsf"+File.separator+"ApplicationResources_en_US.properties";
            
            resBund1 = new Properties();
            try{
            fis = new FileInputStream(resourceFileName);
            resBund1.load(fis);
            fis.close();
            }catch(Exception ex){ex.printStackTrace();}
            resBund.putAll(resBund1);

            resourceFileName = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsf"+File.separator+getLocaleFile("ClusteredProxyApplicationResources", locale);
            propFile= new File(resourceFileName);
            if(propFile.exists() == false)
            	resourceFileName = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsf"+File.separator+"ClusteredProxyApplicationResources_en_US.properties";
            
            resBund1 = new Properties();
            try{
            fis = new FileInputStream(resourceFileName);
            resBund1.load(fis);
            fis.close();
            }catch(Exception ex){ex.printStackTrace();}
            resBund.putAll(resBund1);

            resourceFileName = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"community"+File.separator+getLocaleFile("ApplicationResources", locale);
            propFile= new File(resourceFileName);
            if(propFile.exists() == false)
            	resourceFileName = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"community"+File.separator+"ApplicationResources_en_US.properties";
            
            resBund1 = new Properties();
            try{
            fis = new FileInputStream(resourceFileName);
            resBund1.load(fis);
            fis.close();
            }catch(Exception ex){ex.printStackTrace();}
            resBund.putAll(resBund1);

            resourceFileName = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsm"+File.separator+getLocaleFile("ApplicationResources", locale);
            propFile= new File(resourceFileName);
            if(propFile.exists() == false)
            	resourceFileName = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsm"+File.separator+"ApplicationResources.properties";
            
            resBund1 = new Properties();
            try{
            fis = new FileInputStream(resourceFileName);
            resBund1.load(fis);
            fis.close();
            }catch(Exception ex){ex.printStackTrace();}
            resBund.putAll(resBund1);
            
            resourceFileName=System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsm"+File.separator+"gpomgmt"+File.separator+getLocaleFile("GpoMgmtMessage", locale);
            propFile= new File(resourceFileName);
            if(propFile.exists() == false)
            	resourceFileName=System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsm"+File.separator+"gpomgmt"+File.separator+"GpoMgmtMessage.properties";
            
            resBund1 = new Properties();
            try{
            fis = new FileInputStream(resourceFileName);
            resBund1.load(fis);
            fis.close();
            }catch(Exception ex){ex.printStackTrace();}
            resBund.putAll(resBund1);

            resourceFileName=System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsm"+File.separator+"RiskAssessment"+File.separator+getLocaleFile("RiskAssessmentMessage", locale);
            propFile= new File(resourceFileName);
            if(propFile.exists() == false)
            	resourceFileName=System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsm"+File.separator+"RiskAssessment"+File.separator+"RiskAssessmentMessage.properties";
            
            resBund1 = new Properties();
            try{
            fis = new FileInputStream(resourceFileName);
            resBund1.load(fis);
            fis.close();
            }catch(Exception ex){ex.printStackTrace();}
            resBund.putAll(resBund1);    

            // java.io.File normalizes the doubled separator in this path. Unlike the sources
            // above, this one has no fallback: it is read only if the locale-specific file itself
            // exists.
            String zmonitResourceFileName = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"zmonit"+File.separator+File.separator+getLocaleFile("ApplicationResources", locale);
            propFile= new File(zmonitResourceFileName);
            if(propFile.exists() == true){
                Properties installProp = ProductInfoUtil.getBuildInfoProperties();
                boolean isZMONITEnabledConf = Boolean.parseBoolean(installProp.getProperty("product.zmonit_enabled"));
            	String enableZMonitProp = ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED");
            	// Merged when the ZMONIT_ENABLED parameter equals "true" ignoring case, or when
            	// product.zmonit_enabled in the build info parses as true. Boolean.parseBoolean
            	// gives false for a missing (null) property.
            	if((enableZMonitProp != null && enableZMonitProp.equalsIgnoreCase("true")) || isZMONITEnabledConf){
	            	resBund1 = new Properties();
	            	try{
	            	fis = new FileInputStream(zmonitResourceFileName);
	            	resBund1.load(fis);
	            	fis.close();
	            	}catch(Exception ex){ex.printStackTrace();}
	            	resBund.putAll(resBund1); 
            		System.out.println("The ZMONIT dot properties file has been loaded");
            	} 		
          	} 

            //Load Custom DOT properties file contents to be overridden in default ApplicationResources dot properties file
            String customResourceFileName = System.getProperty("server.dir")+File.separator+"resources"+File.separator+
            "adsm"+File.separator+"Custom"+File.separator+getLocaleFile("ApplicationResources", locale);
            propFile= new File(customResourceFileName);
            // Custom overrides need both the locale-specific custom file and the
            // ENABLE_CUSTOM_RESOURCE_FILE parameter set to "true"; a null parameter counts as
            // disabled.
            if(propFile.exists() == true){
            	String enableCustomProp = ADSMPersUtil.getSyMParameter("ENABLE_CUSTOM_RESOURCE_FILE");
            	if(enableCustomProp != null && enableCustomProp.equalsIgnoreCase("true")){
	            	resBund1 = new Properties();
	            	try{
	            	fis = new FileInputStream(customResourceFileName);
	            	resBund1.load(fis);
	            	fis.close();
	            	}catch(Exception ex){ex.printStackTrace();}
                    System.out.println("The custom dot properties file has been loaded");
            	} 
          	}
            // Runs whether or not the custom file was read. When it was not, resBund1 still holds
            // the set merged just before (zmonit or RiskAssessmentMessage), so applying it again
            // leaves resBund unchanged.
            resBund.putAll(resBund1);

        	// GpoMgmtMessage and RiskAssessmentMessage are merged a second time, after the custom
        	// file. For keys they define, their values replace any custom override; a custom value
        	// survives only for keys that no later file defines.
        	resourceFileName=System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsm"+File.separator+"gpomgmt"+File.separator+getLocaleFile("GpoMgmtMessage", locale);
            propFile= new File(resourceFileName);
            if(propFile.exists() == false)
            	resourceFileName=System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsm"+File.separator+"gpomgmt"+File.separator+"GpoMgmtMessage.properties";
            
            resBund1 = new Properties();
            try{
            fis = new FileInputStream(resourceFileName);
            resBund1.load(fis);
            fis.close();
            }catch(Exception ex){ex.printStackTrace();}
            resBund.putAll(resBund1);

			resourceFileName=System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsm"+File.separator+"RiskAssessment"+File.separator+getLocaleFile("RiskAssessmentMessage", locale);
            propFile= new File(resourceFileName);
            if(propFile.exists() == false)
            	resourceFileName=System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsm"+File.separator+"RiskAssessment"+File.separator+"RiskAssessmentMessage.properties";
            
            resBund1 = new Properties();
            try{
            fis = new FileInputStream(resourceFileName);
            resBund1.load(fis);
            fis.close();
            }catch(Exception ex){ex.printStackTrace();}
            resBund.putAll(resBund1);

            resourceFileName = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsf"+File.separator+"templates"+File.separator+getLocaleFile("TemplatesApplicationResources", locale);
			propFile= new File(resourceFileName);
            if(propFile.exists() == false)
            	resourceFileName = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsf"+File.separator+"templates"+File.separator+"TemplatesApplicationResources_en_US.properties";

            resBund1 = new Properties();
            try{
            fis = new FileInputStream(resourceFileName);
            resBund1.load(fis);
            fis.close();
            }catch(Exception ex){ex.printStackTrace();}
            resBund.putAll(resBund1);

            resourceFileName = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsf"+File.separator+"ids"+File.separator+"selfservice"+File.separator+getLocaleFile("ApplicationResources", locale);
			propFile= new File(resourceFileName);
            if(propFile.exists() == false)
            	resourceFileName=System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsf"+File.separator+"ids"+File.separator+"selfservice"+File.separator+"ApplicationResources_en_US.properties";

            resBund1 = new Properties();
            try{
            fis = new FileInputStream(resourceFileName);
            resBund1.load(fis);
            fis.close();
            }catch(Exception ex){ex.printStackTrace();}
            resBund.putAll(resBund1);

            resourceFileName=System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsf"+File.separator+"extensions"+File.separator+getLocaleFile("FwExtensionApplicationResources", locale);
			propFile= new File(resourceFileName);
            if(propFile.exists() == false)
            	resourceFileName=System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsf"+File.separator+"extensions"+File.separator+"FwExtensionApplicationResources_en_US.properties";

            resBund1 = new Properties();
            try{
            fis = new FileInputStream(resourceFileName);
            resBund1.load(fis);
            fis.close();
            }catch(Exception ex){ex.printStackTrace();}
            resBund.putAll(resBund1);

            // Script messages come from the jsMessage subfolder here, while the no-argument
            // constructor reads them from the extensions folder directly.
            resourceFileName=System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsf"+File.separator+"extensions"+File.separator+"jsMessage"+File.separator+getLocaleFile("FwExtensionApplicationResources_script", locale);
			propFile= new File(resourceFileName);
            if(propFile.exists() == false)
            	resourceFileName=System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsf"+File.separator+"extensions"+File.separator+"jsMessage"+File.separator+"FwExtensionApplicationResources_script_en_US.properties";

            resBund1 = new Properties();
            try{
            fis = new FileInputStream(resourceFileName);
            resBund1.load(fis);
            fis.close();
            }catch(Exception ex){ex.printStackTrace();}
            resBund.putAll(resBund1);

			resBund1 = new Properties();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
    /**
     * Builds a file name only, not a path. Example: "GpoMgmtMessage" with Locale("fr","FR") gives
     * GpoMgmtMessage_fr_FR.properties, while a language-only Locale("fr") has an empty country and
     * gives GpoMgmtMessage.properties. A language-only file name is therefore never produced, and
     * a null locale returns an empty string.
     */
    public String getLocaleFile(String fName,Locale lLocale)
	{
		String file="";
		String language=null;
		String country=null;
		try{
			if (lLocale!=null)
			{
				language = lLocale.getLanguage();
				country = lLocale.getCountry();		
				// Locale.getLanguage and getCountry return empty strings when unset, so it is the
				// equals("") tests that pick the branch.
				if((country != null) && (!country.equals("")) && (language != null) && (!language.equals("")))
				{
					file = fName+"_"+language+"_"+country+".properties";
				}
				else
				{
					file =fName+".properties";
				}
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		return file; 
	}

    /**
     * Enumerates only the merged table's keys, without the parent bundle's keys. It needs resBund
     * to exist, which means the first file must have loaded.
     */
    @Override
    public Enumeration getKeys(){
        return resBund.keys(); 
    }



    /**
     * Never returns null: a key that is missing, or mapped to an empty string, yields the key
     * itself. Because of that, ResourceBundle.getObject and getString accept the result and never
     * fall through to the parent or throw MissingResourceException for this bundle.
     */
    @Override
    public Object handleGetObject(String key) {
        if(resBund == null)
        	return key;
        if(resBund.get(key) != null && !"".equals(resBund.get(key)))
                return resBund.get(key);

        return key;
    }
    
    /**
     * Copies the merged entries into a new JSONObject; later changes to resBund do not show in the
     * returned object.
     */
    public JSONObject getJsonObject(){
        return new JSONObject(resBund);
    }
     public void setLocale(Locale locale)
     {
    	 this.locale = locale;
     }
     
     @Override
     public Locale getLocale()
     {
    	 return this.locale;
     }
     /**
      * Fills placeholders by plain text replacement: {0} becomes values[0], {1} becomes values[1],
      * every occurrence is replaced, and no MessageFormat quoting applies. Example: "Moved {0} of
      * {1}" with {"3","5"} gives "Moved 3 of 5". values and each of its elements must be non-null,
      * because the NullPointerException this would cause is outside the catch.
      */
     public String handleGetObject(String key,String[] values)
    	{
    		try
    		{
    			// getString goes through handleGetObject, which returns the key for a missing or
    			// empty entry. So for any non-empty key this test is false, and the else branch
    			// runs on the key text itself, returning it untrimmed with placeholders filled.
    			if(getString(key)==null || "".equals(getString(key)))
    			{
    				return key.trim();
    			}
    			else
    			{
    				String keyValue = getString(key);
    				// A placeholder with no matching element stays as written, e.g. {2} remains
    				// when only two values are given; surplus values are ignored.
    				for(int i=0;i<values.length;i++)
    				{
    					keyValue = keyValue.replace("{"+i+"}", values[i]);
    				}
    				return keyValue;
    			}

    		}
    		catch(MissingResourceException e)
    		{
    			// Parent fallback: with no parent, the trimmed key is returned. Otherwise the
    			// parent's text gets the same placeholder filling, and the trimmed key is returned
    			// if the parent lacks the key too.
    			if (parent == null) 
    			{
    				return key.trim();  
    			}
    			else
    			{
    				try
    				{
    					String keyValue = parent.getString(key);
    					for(int i=0;i<values.length;i++)
        				{
        					keyValue = keyValue.replace("{"+i+"}", values[i]);
        				}
        				
        				return keyValue;
    				}
    				catch (MissingResourceException ex)
    				{
    					return key.trim();
    				}
                    
            	}
    		}
    }
    
}
