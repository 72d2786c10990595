/*
 * Stand-in for the vendor framework's product version servlet: answers the product's details
 * (conf/product.conf of the server home) as JSON, each product.* property under its name without
 * the prefix, in upper case (product.build_number: BUILD_NUMBER).
 */
package com.manageengine.ads.fw.servlet;

import com.manageengine.ads.fw.util.CommonUtil;

import java.io.IOException;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class GetProductVersion extends HttpServlet {

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		Properties details = CommonUtil.getProductDetails();
		JSONObject answer = new JSONObject();
		for (String name : details.stringPropertyNames()) {
			String key = name.startsWith("product.") ? name.substring("product.".length()) : name;
			answer.put(key.toUpperCase(), details.getProperty(name));
		}
		CommonUtil.setResponseJSON(response, answer);
	}
}
