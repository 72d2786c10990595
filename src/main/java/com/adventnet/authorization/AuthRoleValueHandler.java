/*
 * Turns an attribute value into a column value: a slash-separated value is resolved to an account
 * id through AuthUtil, and any other value is read as a number.
 */
package com.adventnet.authorization;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.xml.DynamicValueHandler;

import java.util.Properties;
import java.util.StringTokenizer;

public class AuthRoleValueHandler implements DynamicValueHandler
{
	public void set(Object obj)
	{
	}
	
	public Object getColumnValue(String tableName, String columnName, Properties parsedProps, String attributeValue) 
	{
		Object colVal = null;
		// For example, "admin/System/local" gives login "admin", service "System" and domain
		// "local", while "admin/System" leaves the domain null. A value with one token, such as
		// "admin/", makes the second nextToken throw NoSuchElementException.
		if( attributeValue.indexOf("/") != -1 )
		{
			StringTokenizer stoken = new StringTokenizer(attributeValue,"/");
			String loginName = stoken.nextToken();
			String serviceName = stoken.nextToken();
            String domainName = null;
            if(stoken.hasMoreTokens())
            {
                domainName = stoken.nextToken();
            }
			try
			{
				colVal = AuthUtil.getAccountId(loginName, serviceName, domainName);
			}
			catch(DataAccessException dae)
			{
				// A failed lookup is raised to the caller.
				throw new RuntimeException("Unable to resolve account id for " + attributeValue, dae);
			}
			return colVal;
		}
		// Without a slash the value must be a decimal long, so "5" gives 5L. Anything else throws
		// NumberFormatException to the caller.
		return new Long( attributeValue );
	}

	public String getAttributeValue(String tableName, String columnName, Properties parsedProps, Object columnValue) 
	{
		return "XYZ";
	}

	public DataObject get() 
	{
		return null;
	}
}
