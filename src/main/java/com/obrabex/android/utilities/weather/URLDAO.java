package com.obrabex.android.utilities.weather;

import com.obrabex.Constants;
import com.obrabex.android.utilities.JLog;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Base for the XML sources. init fetches a URL and leaves the parsed result in document.
 */
public abstract class URLDAO {
	private static final String TAG = "URLDAO";
	private DocumentBuilder builder = null;
	private URLConnection conn = null;
	
	protected Document document = null;
	
	/**
	 * Errors are logged, not thrown. On failure document is null, so no earlier answer is read
	 * in its place.
	 */
	protected void init(String sURL) throws Exception {
		try {
			// Only spaces are encoded, so "a b" becomes "a%20b". Other characters pass through
			// unchanged.
			String encodedURL = sURL.replaceAll(" ", "%20");
			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Keep entities in the downloaded XML from being resolved
			factory.setExpandEntityReferences(false);
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// the parser does not support these features
			}
			builder = factory.newDocumentBuilder();
			URL url = new URL(encodedURL);
			conn = url.openConnection();
			// Connecting and reading each get 8 seconds.
			conn.setConnectTimeout(Constants.TIMEOUT);
			conn.setReadTimeout(Constants.TIMEOUT);
			InputStream in = conn.getInputStream();
			try {
				document = builder.parse(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			document = null;
			JLog.e(TAG, "An error has occurred: ", e);
		}
	}
}
