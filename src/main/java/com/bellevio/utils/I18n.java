/*
 * Looks up caption strings for a locale from an XML document. On first use for a locale, the
 * bundled raw resource is copied into preferences; the stored text is then parsed into a DOM, and
 * strings are found by their name attribute using XPath. The constructor reads the saved locale
 * and calls setLocale, which loads that locale's captions and persists the locale. The
 * two-argument t fills in {{key}} placeholders after lookup. An unknown code comes back unchanged.
 */
package com.bellevio.utils;

import android.content.Context;

import com.bellevio.hfp.R;
import com.bellevio.model.D2dPreference;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class I18n {
	public static final String DEFAULT_LOCALE = "en-US";
	private Context context;
	private String currentLocale = DEFAULT_LOCALE;
	private Document xmlDoc;
	private D2dPreference mPref;
	
	public I18n(Context mContext) {
		context = mContext;
		mPref = new D2dPreference(context);
		String mLocale = mPref.getPref("pref_key_user_locale", DEFAULT_LOCALE);
		setLocale(mLocale);
	}
	
	/**
	 * Each entry is a {key, value} pair. Example: with caption "Hi {{who}}" and {{"who","x"}}, the
	 * result is "Hi x". Every occurrence of a placeholder is replaced.
	 */
	public String t(String mCode,String[][] mInsertParams) {
		String ret = t(mCode);
		for (String[] params : mInsertParams) {
			String mReplace = "{{"+params[0]+"}}"; 
			ret = ret.replace(mReplace, params[1]);
		}
		return ret;
	}
	
    public String t(String mCode) {
		String ret = mCode;
      	XPath xpath = XPathFactory.newInstance().newXPath();
      	// Matches the first string element whose name attribute equals the code, wherever it sits
      	// in the document.
      	String expression = "//string[@name='" + mCode + "']";
      	Node result = null;
      	try {
      		XPathExpression xPathExpression = xpath.compile(expression);
      		result = (Node) xPathExpression.evaluate(xmlDoc, XPathConstants.NODE);
      	} catch (Exception e) {
			Logger.e("Exception parsing xml",e);
      		e.printStackTrace();
      	}
      	// If parsing never produced a document or the name is not found, the code itself is
      	// returned as the text.
      	if(result != null)
          	ret = result.getTextContent();
      	return ret;
    }
    
    public void setLocale(String mLocale) {
    	// Loads before recording the locale. If parsing fails, xmlDoc keeps its previous value,
    	// but the new locale is still saved.
    	bootStrap(mLocale);
    	currentLocale = mLocale;
    	mPref.setPref("pref_key_user_locale", mLocale);
    }
    
    public String getLocale() {
    	return currentLocale;
    }
    
    public void reload() {
    	bootStrap(getLocale());
    }
    
    public void bootStrap(String mLocale) {
		String captionXml = mPref.getPref("pref_key_user_caption_file_"+mLocale,"");
		// With no cached XML for this locale, the bundled captions are used and saved under the
		// locale's key, so every locale starts from the same bundled text.
		if (captionXml.length() < 1) {
			captionXml = loadTextFile(R.raw.bootstrap_captions);
			mPref.setPref("pref_key_user_caption_file_"+mLocale, captionXml);
		}
		try {
			xmlDoc = stringToDom(captionXml);
		} catch (Exception e) {
			Logger.e("exception parsing translations xml",e);
			e.printStackTrace();
		}
    }
    
    public static Document stringToDom(String xmlSource) 
		throws SAXException, ParserConfigurationException, IOException {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			return builder.parse(new InputSource(new StringReader(xmlSource)));
    }
	
	public String loadTextFile(int resourceId) {
		InputStream is = context.getResources().openRawResource(resourceId);
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line;
		StringBuilder sb = new StringBuilder();
		try {
			// readLine drops line breaks, so the lines are joined with no separator.
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}
			is.close();
			br.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb.toString();
	}


}
