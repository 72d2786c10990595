/*
 * Builds one table of script messages for a locale by loading property bundles from folders under
 * the `server.dir` system property and merging them. The constructor does all the loading and
 * merging. Afterwards `getValue` and `getJsonObject` only read the merged table. For each bundle,
 * `getLocaleFile` chooses the file name, and the constructor falls back to a default file when the
 * localized one does not exist.
 */
package com.adventnet.sym.adsm.common.server.i18n;

import com.adventnet.sym.adsm.common.server.util.ProductInfoUtil;
import com.adventnet.sym.adsm.security.server.ADSMPersUtil;

import java.io.File;
import java.io.FileInputStream;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Properties;

import org.json.JSONObject;

public class JsMessage {
    /**
     * Starts as the common O365 client bundle. After construction it holds the merged result that
     * every reader uses.
     */
    private Properties jsProps = null;
    /**
     * Holds the adsm script bundle, plus the zmonit entries when they are loaded. It is merged
     * last, so its keys take priority.
     */
    private Properties jsProps1 = null;
    private Properties extensionProp = null;
    public JsMessage(Locale locale) {
        String appResources= "ApplicationResources_script";
        FileInputStream fis = null;
        try {
            // Looks first for the localized file. When it is missing, the fallback is the en_US
            // bundle rather than an unsuffixed file.
            String  filePath=System.getProperty("server.dir")+File.separator+"resources"+File.separator+"O365"+File.separator+"client"+File.separator+"common"+File.separator+getLocaleFile("ApplicationResources", locale);
            File answerFile = new File(filePath);
            if(!answerFile.exists()){
                filePath=System.getProperty("server.dir")+File.separator+"resources"+File.separator+"O365"+File.separator+"client"+File.separator+"common"+File.separator+"ApplicationResources_en_US.properties";
            }
            fis = new FileInputStream(filePath);
            this.jsProps = new Properties();
            this.jsProps.load(fis);
            fis.close();

            filePath=System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsm"+File.separator+"jsMessage"+File.separator+getLocaleFile(appResources, locale);
            answerFile = new File(filePath);
            if(!answerFile.exists()){
                // Unlike the common bundle, the adsm bundle falls back to the unsuffixed
                // ApplicationResources_script.properties.
                filePath=System.getProperty("server.dir")+File.separator+"resources"+File.separator+"adsm"+File.separator+"jsMessage"+File.separator+appResources+".properties";
            }
            fis = new FileInputStream(filePath);
            this.jsProps1 = new Properties();
            this.jsProps1.load(fis);
            fis.close();
            String zmonitresourceFile = System.getProperty("server.dir")+File.separator+"resources"+File.separator+"zmonit"+File.separator+"jsMessage"+File.separator+getLocaleFile(appResources, locale);
            answerFile = new File(zmonitresourceFile);
            // The zmonit bundle has no fallback file. It is read only when the localized file
            // exists and zmonit is switched on.
            if(answerFile.exists()){
            	Properties prop = ProductInfoUtil.getBuildInfoProperties();
            	boolean isZMONITEnabledConf = Boolean.parseBoolean(prop.getProperty("product.zmonit_enabled"));
            	String enableZMonitProp = ADSMPersUtil.getSyMParameter("ZMONIT_ENABLED");
    	  		// Either source is enough to switch it on: the build property or the SyM parameter
    	  		// (matched without regard to case). Loading into `jsProps1` overwrites any adsm
    	  		// entries that have the same keys.
    	  		if((enableZMonitProp != null && enableZMonitProp.equalsIgnoreCase("true")) || isZMONITEnabledConf){
    	  			fis = new  FileInputStream(zmonitresourceFile);
    	  			this.jsProps1.load(fis);
    	  			fis.close();
    	  			System.out.println("The ZMONIT script dot properties file has been loaded");
    	  		}
            }
            filePath = System.getProperty("server.dir") + File.separator + "resources" + File.separator + "adsf" + File.separator
                    + "extensions" + File.separator + "jsMessage" + File.separator
                    + getLocaleFile(("FwExtensionApplicationResources" + "_script"), locale);
            answerFile = new File(filePath);
            if (!answerFile.exists()) {
                filePath = System.getProperty("server.dir") + File.separator + "resources" + File.separator + "adsf"
                        + File.separator + "extensions" + File.separator + "jsMessage" + File.separator
                        + "FwExtensionApplicationResources" + "_script" + "_en_US.properties";
            }
            fis = new FileInputStream(filePath);
            this.extensionProp = new Properties();
            this.extensionProp.load(fis);
            fis.close();

            // Merge order decides priority. For a key present in all three bundles, the
            // adsm/zmonit value wins over the extension value, and the extension value wins over
            // the common one.
            this.jsProps.putAll(extensionProp);
            this.jsProps.putAll(this.jsProps1);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }finally{
            try{
                if(fis!=null){
                    fis.close();
                }
            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }
    public String getValue(String jsTag, Object[] params) {
        String message = null;
        // With params, `MessageFormat` fills placeholders; for example "{0} of {1}" with {3, 5}
        // gives "3 of 5". Without params the raw text is returned unformatted, and a missing key
        // gives null.
        if (params != null && this.jsProps.getProperty(jsTag) != null)
            message = MessageFormat.format(this.jsProps.getProperty(jsTag),params);
        else
            message = this.jsProps.getProperty(jsTag);
        return message;
    } 

    public String getLocaleFile(String fName, Locale locale) {
        String file = "";
        String lang = null;
        String country = null;
        try {
            if (locale != null) {
                lang = locale.getLanguage();
                country = locale.getCountry();
                // A locale needs both language and country to get a suffix. For example, fr_FR
                // gives ApplicationResources_fr_FR.properties, while a language-only fr gives
                // ApplicationResources.properties. A null locale yields an empty string.
                if ((country != null) && !country.equals("") &&
                    (lang != null) && !lang.equals("")) {
                    file = fName + "_" + lang + "_" + country + ".properties";
                }
                else {
                    file = fName + ".properties";
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return file;
    } 
    public JSONObject getJsonObject() {
        // The JSON mirrors the merged `jsProps`, so it holds the same priority outcome as
        // `getValue`.
        return new JSONObject(this.jsProps);
    }
}
