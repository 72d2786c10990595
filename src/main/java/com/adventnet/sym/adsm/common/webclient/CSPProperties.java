package com.adventnet.sym.adsm.common.webclient;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The Content-Security-Policy of the product's pages: one directive per line of
 * ${server.home}/conf/csp.conf (read once), in which {nonce} stands for the request's nonce and
 * {allowedDomains} for the other domains allowed to embed or serve the pages.
 */
public class CSPProperties
{
	private static final Logger LOGGER = Logger.getLogger(CSPProperties.class.getName());
	private static List<String> directives = null;

	public static String getCSPDirective(String nonce, String allowedDomainURL)
	{
		StringBuilder policy = new StringBuilder();
		for(String directive : getDirectives())
		{
			String value = directive.replace("{nonce}", nonce).replace("{allowedDomains}", allowedDomainURL != null ? allowedDomainURL : "");
			if(policy.length() > 0)
			{
				policy.append(' ');
			}
			policy.append(value.trim().replaceAll("\\s+", " ")).append(';');
		}
		return policy.toString();
	}

	private static synchronized List<String> getDirectives()
	{
		if(directives == null)
		{
			List<String> lines = new ArrayList<String>();
			File file = new File(System.getProperty("server.home"), "conf" + File.separator + "csp.conf");
			try
			{
				for(String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8))
				{
					if(!line.trim().isEmpty() && !line.trim().startsWith("#"))
					{
						lines.add(line.trim());
					}
				}
			}
			catch(IOException e)
			{
				LOGGER.log(Level.SEVERE, "Cannot read the content security policy " + file, e);
				throw new IllegalStateException("Cannot read the content security policy " + file, e);
			}
			directives = lines;
		}
		return directives;
	}
}
