/*
 * Models a webhook request definition: URL, method, headers, parameters and message body, plus
 * every %name% macro found in them. A webhook is either loaded by id through
 * OrchestrationUtil.getWebhookDetails or built from values passed in, and every constructor runs
 * fillMacros to build macroList from those fields. The static helpers hold the parsing rules:
 * getNextIndex finds the next delimiter % while skipping escaped, doubled and backslash-preceded
 * ones, getMacros pairs delimiters into names, and getAllMacroNames with getNestedMacroNames
 * flattens names and pulls out #%...%# references. serializeToJsonObject writes the fields back
 * out as a JSONObject.
 */
package com.adventnet.sym.adsm.common.server.automation.orchestration;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class Webhook {
    Long webhookId;
    String name;
    String description;
    String url;
    String method;
    String messageType;
    String message;
    JSONArray headers;
    JSONArray parameters;

    ArrayList<Macro> macroList = new ArrayList<Macro>();
    Long appId;

    /**
     * Absent keys fall back to "" for strings, an empty JSONArray for headers and parameters, and
     * 0 for APPID, so fillMacros receives non-null values. Any exception, including one from
     * fillMacros, is caught and printed, which leaves later fields unset and macroList possibly
     * partial.
     */
    public Webhook(Long webhookId){
        try {
            JSONObject webhook = OrchestrationUtil.getWebhookDetails(webhookId);
            this.webhookId = webhookId;
            this.name = webhook.has("WEBHOOK_NAME") ? webhook.getString("WEBHOOK_NAME") : "";
            this.description = webhook.has("DESCRIPTION") ? webhook.getString("DESCRIPTION") : "";
            this.url = webhook.has("URL") ? webhook.getString("URL") : "";
            // The method key is read as "Method" in mixed case; org.json keys are case-sensitive,
            // so an upper-case METHOD key would leave this empty.
            this.method = webhook.has("Method") ? webhook.getString("Method") : "";
            this.messageType = webhook.has("MESSAGE_TYPE") ? webhook.getString("MESSAGE_TYPE") : "";
            this.message = webhook.has("MESSAGE") ? webhook.getString("MESSAGE") : "";
            this.headers = webhook.has("HEADERS") ? webhook.getJSONArray("HEADERS") : new JSONArray();
            this.parameters = webhook.has("PARAMETERS") ? webhook.getJSONArray("PARAMETERS") : new JSONArray();
            this.appId = webhook.has("APPID") ? webhook.getLong("APPID") : 0L;
            fillMacros();
        }catch(Exception ex){
            ex.printStackTrace();
        }
    }

    /**
     * Performs no lookup, so webhookId, name, description and appId stay null. url, headers,
     * parameters and messageType must be non-null because fillMacros dereferences them at once,
     * and for X-WWW-FORM-URLENCODED the message must be valid JSON array text.
     */
    public Webhook(String url, JSONArray headers, JSONArray parameters, String method, String messageType, String message){
        this.url = url;
        this.method = method;
        this.messageType = messageType;
        this.message = message;
        this.headers = headers;
        this.parameters = parameters;
        fillMacros();
    }

    /**
     * Request fields come from the arguments while name, description and appId come from the
     * stored definition; unlike the id-only constructor there is no try block, so lookup and JSON
     * errors reach the caller.
     */
    public Webhook(Long webhookId, String url, JSONArray headers, JSONArray parameters, String method, String messageType, String message){
        this(url, headers, parameters, method, messageType, message);
        JSONObject webhook = OrchestrationUtil.getWebhookDetails(webhookId);
        this.webhookId = webhookId;
        this.name = webhook.has("WEBHOOK_NAME") ? webhook.getString("WEBHOOK_NAME") : "";
        this.description = webhook.has("DESCRIPTION") ? webhook.getString("DESCRIPTION") : "";
        this.appId = webhook.has("APPID") ? webhook.getLong("APPID") : 0L;
    }

    /**
     * Appends macros in a fixed order (URL, headers, parameters, then message), keeping
     * duplicates. A message type of NONE in any case skips the body; X-WWW-FORM-URLENCODED parses
     * the body as a JSON array of objects; any other type scans it as plain text.
     */
    private void fillMacros(){
        macroList.addAll(getMacros(url));

        if(headers.length() > 0)
            macroList.addAll(getMacros(headers));

        if(parameters.length() > 0)
            macroList.addAll(getMacros(parameters));

        if(!messageType.equalsIgnoreCase("NONE")) {
            if(messageType.equalsIgnoreCase("X-WWW-FORM-URLENCODED"))
                macroList.addAll(getMacros(new JSONArray(message)));
            else
                macroList.addAll(getMacros(message));
        }
    }

    /**
     * Scans only each element's VALUE entry, falling back to lowercase value; an element that is
     * not an object or has neither key makes org.json throw, which ends the whole scan.
     */
    public static ArrayList<Macro> getMacros(JSONArray array){
        ArrayList<Macro> result = new ArrayList<Macro>();
        for(int i=0; i<array.length(); i++){
            JSONObject temp = array.getJSONObject(i);
            String value = temp.has("VALUE") ? temp.getString("VALUE") : temp.getString("value");
            result.addAll(getMacros(value));
        }
        return result;
    }

    /**
     * Pairs each opening delimiter with the next one: for "Hi %name% at %time%" delimiters are
     * found at 3 and 8, giving "name", then at 13 and 18, giving "time". An opening % with no
     * partner ends the scan, and a backslash-quote inside a name becomes a plain quote.
     */
    public static ArrayList<Macro> getMacros(String input){
        ArrayList<Macro> result = new ArrayList<Macro>();
        int startIndex = getNextIndex(input, "%", 0);
        while( startIndex != -1 && startIndex < input.length()) {
            int endIndex = getNextIndex(input, "%", startIndex + 1);
            if(endIndex == -1)
                break;
            String mName = input.substring(startIndex + 1, endIndex );
            mName = mName.replace("\\\"","\"");
            if(mName != null && mName.length() != 0)
                result.add(new Macro(mName));
            startIndex = getNextIndex(input, "%", endIndex + 1);
        }
        return result;
    }

    /**
     * This method is to find the next PERCENTAGE index when escape(#) is used..
     * For example, <br>
     * if input is "%%who am i%%" <br>
     * then 1st occurrence of % is after start and end of "who am i" as separator <br>
     * and 2nd occurrence of % is at the first position of "%who"...<br>
     * in order to escape them, we use '#' <br>
     * so, when using escape, it becomes "#%#%who am i#%%# <br>
     */
    public static int getNextIndex(String input, String value, int index){
        // A % is skipped and the search repeats when # sits just before it (unless that # follows
        // a %) or just after it, or when another % touches it. In "a#%b" the only % has # before
        // it, so the result is -1; in "x%%y" both are adjacent, also -1. A % at index 0 or the
        // last position bypasses these checks.
        int nextIndex = input.indexOf(value, index );
        if ( nextIndex != -1 && nextIndex != 0 && nextIndex < input.length() - 1
                && ( input.charAt(nextIndex - 1) == '#' && (nextIndex < 2 || input.charAt(nextIndex - 2) != '%') ||
                        input.charAt(nextIndex + 1) == '#' ) ) {
            nextIndex = getNextIndex(input, value, nextIndex + 1);
        }
        else if ( nextIndex != -1 && nextIndex != 0 && nextIndex < input.length() - 1
                && ( input.charAt(nextIndex - 1) == '%' || input.charAt(nextIndex + 1) == '%' ) ) {
            nextIndex = getNextIndex(input, value, nextIndex + 1);
        }
        /*If a Single % storyed in a variable '\% \ ' so it will have to get next index of % to avoid the specified %..But it must goes like - \% Show \%*/
        while(nextIndex > 0 && String.valueOf(input.charAt(nextIndex - 1)).equals("\\")) {
            // This step advances with plain indexOf, so the index it lands on is returned without
            // the # and doubled-% checks above; it stops at -1 or at a % not preceded by a
            // backslash.
            nextIndex=input.indexOf(value, nextIndex+1);
        }
        return nextIndex;
    }

    public Long getId(){ return this.webhookId; }
    public String getName(){ return this.name; }
    public String getDescription(){ return this.description; }
    public String getURL(){ return this.url; }
    public String getMethod(){ return this.method; }
    public String getMessageType(){ return this.messageType; }
    public String getMessage(){ return this.message; }

    /**
     * Returns the held JSONArray itself, so a caller's changes show up in this webhook, and
     * macroList is not rebuilt afterwards.
     */
    public JSONArray getHeaders(){ return this.headers; }

    public JSONArray getParameters(){ return this.parameters; }

    public ArrayList<Macro> getAllMacros(){ return this.macroList; }

    /**
     * Unlike the static overload, returns every stored name in order with duplicates, keeping
     * encodeURIComponent and timestamp names and leaving #%...%# parts unexpanded.
     */
    public ArrayList<String> getAllMacroNames(){
        ArrayList<String> result = new ArrayList<String>();
        for(Macro m : this.macroList){
            result.add(m.getName());
        }
        return result;
    }

    // Collects macro names, expanding nested #%...%# macros
    public static ArrayList<String> getAllMacroNames(ArrayList<Macro> macroList){
        ArrayList<String> result = new ArrayList<>();
        ArrayList<String> checkForNestedMacros = new ArrayList<>();
        // A name holding both #% and %# adds only its nested names, never itself; names starting
        // with encodeURIComponent or timestamp are dropped unless they carry nested parts, so
        // "encodeURIComponent(#%ad.mail%#)" yields just "mail".
        for(Macro m : macroList){
            String macroName = m.getName();
            if(macroName.contains("#%") && macroName.contains("%#")){
                checkForNestedMacros = getNestedMacroNames(m);
                if(checkForNestedMacros.size() > 0){
                    result.addAll(checkForNestedMacros);
                    checkForNestedMacros = new ArrayList<>();
                }
            }else if(macroName.startsWith("encodeURIComponent") || macroName.startsWith("timestamp")){
                continue;
            }else{
                result.add(macroName);
            }
        }
        return result;
    }

    // Extracts the names inside #%...%#, dropping any prefix up to the first '.'
    public static ArrayList<String> getNestedMacroNames(Macro m){
        ArrayList<String> result = new ArrayList<>();
        String inputParameterValue  = m.getName();
        int index = 0;
        // Each #% pairs with the first %# after it; the text "x.y.z" between markers gives "y.z",
        // since only text up to the first dot is removed. An unclosed #% ends the loop, and empty
        // names are skipped.
        int nextIndex = inputParameterValue.indexOf("#%", index);
        while ( nextIndex != -1 && nextIndex < inputParameterValue.length()) {
            int endIndex = inputParameterValue.indexOf("%#", nextIndex+2);
            if(endIndex == -1)
                break;
            String macroName =inputParameterValue.substring(nextIndex+2,endIndex);
            if(macroName != null)
            {
                if(macroName.length() != 0){
                    int dotIndex = macroName.indexOf(".");
                    result.add( dotIndex >= 0 ? macroName.substring(dotIndex+1) : macroName );
                }
            }
            nextIndex = inputParameterValue.indexOf("#%", endIndex+2);
        }
        return  result;
    }

    public Long getAppId(){ return this.appId; }

    /**
     * org.json's put removes the key when the value is null, so a webhook built without an id has
     * no webhookId, name, description or appId keys. Exceptions are printed and the partly filled
     * object is still returned.
     */
    public JSONObject serializeToJsonObject(){
        JSONObject json = new JSONObject();
        try {
            json.put("webhookId", this.webhookId);
            json.put("name", this.name);
            json.put("description", this.description);
            json.put("url", this.url);
            json.put("method", this.method);
            json.put("messageType", this.messageType);
            json.put("message", this.message);
            json.put("headers", this.headers);
            json.put("parameters", this.parameters);
            json.put("macroList", this.macroList);
            json.put("appId", this.appId);
        }catch(Exception ex){
            ex.printStackTrace();
        }
        return json;
    }
}
