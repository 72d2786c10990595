/*
 * Holds a named compiled regex with a timeout in milliseconds and an iteration limit, built from
 * an XML element's attributes or directly from values. The getters expose the compiled pattern and
 * limits, and the timeout can be changed afterwards.
 */
package com.adventnet.iam.security;

import java.util.regex.Pattern;

import org.w3c.dom.Element;

public class RegexRule
{
    private String name = null;
    private Pattern pattern = null;
    private int timeOutInMillis;
    private int iterationCount;

    public RegexRule(Element element)
    {
        this.name = element.getAttribute("name");
        // Pattern.compile throws PatternSyntaxException on an invalid expression, so a bad rule
        // fails here.
        this.pattern = Pattern.compile(element.getAttribute("value"));
        // An attribute that SecurityUtil.isValid rejects becomes -1, but accepted text that is not
        // an integer makes parseInt throw NumberFormatException.
        this.timeOutInMillis = getIntegerValue(element.getAttribute("timeout"));
        this.iterationCount = getIntegerValue(element.getAttribute("iteration"));
    }
    
    /**
     * Leaves timeout and iteration count at 0, whereas the element constructor uses -1 for absent
     * attributes.
     */
    public RegexRule( String name, String value )
    {
    	this.name =  name;
    	this.pattern = Pattern.compile(value);
    }
    
    public RegexRule( String name, String value, int timeout, int maxIterationCount )
    {
    	this.name =  name;
    	this.pattern = Pattern.compile(value);
    	this.timeOutInMillis = timeout;
    	this.iterationCount = maxIterationCount;
    }

    public String getName()
    {
        return this.name;
    }

    public String getValue()
    {
        // Gives back the source string the pattern was compiled from.
        return this.pattern.toString();
    }
    
    public Pattern getPattern()
    {
        return this.pattern;
    }
    
    public int getIterationCount()
    {
        return iterationCount;
    }

    public int getTimeOut()
    {
        return timeOutInMillis;
    }
    
    public void setTimeOut(int timeOutInMillis)
    {
        this.timeOutInMillis = timeOutInMillis;
    }

    private int getIntegerValue(String value)
    {
        if (SecurityUtil.isValid(value))
        {
            return Integer.parseInt(value);
        }
        return -1;
    }
}
