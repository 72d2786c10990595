/*
 * Stand-in for the vendor framework's common utility (com.manageengine.ads.fw.util.CommonUtil):
 * the persistence accessor, the product's identity (conf/product.conf in the server home), its
 * parameters (table ADSProductParams, one row per PRODUCT_ID and PARAM_NAME), HTML sanitizing and
 * writing a servlet response. Only the members the product calls.
 */
package com.manageengine.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

public class CommonUtil
{
	private static final Logger LOGGER = Logger.getLogger(CommonUtil.class.getName());

	/** The id under which this product's parameters and filter parameters are stored. */
	private static final Long PRODUCT_ID = 1L;

	public static Persistence getPersistence()
	{
		return Persistence.getInstance();
	}

	public static Long getProductId()
	{
		return PRODUCT_ID;
	}

	/** The product's build details: product.name, product.build_number, ... from conf/product.conf. */
	public static Properties getProductDetails()
	{
		Properties props = new Properties();
		String home = System.getProperty("server.home", System.getProperty("app.home"));
		File file = new File(home + File.separator + "conf" + File.separator + "product.conf");
		if (file.exists())
		{
			try (InputStream in = new FileInputStream(file))
			{
				props.load(in);
			}
			catch (IOException e)
			{
				LOGGER.log(Level.WARNING, "Cannot read " + file, e);
			}
		}
		return props;
	}

	public static String getProductName()
	{
		return getProductDetails().getProperty("product.name");
	}

	/** The value of a product parameter, or null when it is not set. */
	public static String getProductParamValue(String paramName)
	{
		return getProductParamValue(PRODUCT_ID, paramName);
	}

	public static String getProductParamValue(Long productId, String paramName)
	{
		try
		{
			Criteria criteria = new Criteria(Column.getColumn("ADSProductParams", "PRODUCT_ID"), productId, 0);
			criteria = criteria.and(new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), paramName, 0));
			DataObject dataObject = getPersistence().get("ADSProductParams", criteria);
			if (!dataObject.isEmpty())
			{
				Row row = dataObject.getFirstRow("ADSProductParams");
				return (String) row.get("PARAM_VALUE");
			}
		}
		catch (Exception e)
		{
			LOGGER.log(Level.WARNING, "Cannot read the product parameter " + paramName, e);
		}
		return null;
	}

	public static boolean getProductParamBooleanValue(Long productId, String paramName)
	{
		return Boolean.parseBoolean(getProductParamValue(productId, paramName));
	}

	/** Demo installations set the product parameter IS_DEMO to true. */
	public static boolean isDemo()
	{
		return Boolean.parseBoolean(getProductParamValue("IS_DEMO"));
	}

	public static boolean isFIPSModeEnabled()
	{
		return Boolean.parseBoolean(getProductParamValue("FIPS_MODE_ENABLED"));
	}

	/**
	 * Keeps the formatting HTML that a mail or message body needs and drops scripts, event
	 * attributes and other active content. A null text gives an empty one.
	 */
	public static String checkAndSanitizeHTML(String html)
	{
		if (html == null)
		{
			return "";
		}
		return Jsoup.clean(html, "", Safelist.relaxed().addAttributes(":all", "style", "class"), new org.jsoup.nodes.Document.OutputSettings().prettyPrint(false));
	}

	public static void setResponseJSON(HttpServletResponse response, JSONObject json) throws IOException
	{
		response.setContentType("application/json;charset=UTF-8");
		PrintWriter out = response.getWriter();
		out.print(json.toString());
		out.flush();
	}

	public static void setResponseText(HttpServletResponse response, String text)
	{
		try
		{
			response.setContentType("text/plain;charset=UTF-8");
			PrintWriter out = response.getWriter();
			out.print(text);
			out.flush();
		}
		catch (IOException e)
		{
			LOGGER.log(Level.WARNING, "The answer could not be written", e);
		}
	}
}
