/*
 * Reads AndroidManifest.xml from the app's assets with a SAX parser to find the first declared
 * activity and load its class. The manifest element's package attribute is kept as a prefix, and
 * the first activity's android:name is appended to it to form mainClassname, which Class.forName
 * resolves into mainClass. Both results are static, so once set they persist across later parses.
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class ManifestParser extends DefaultHandler {
	private static String TAG = "Lepton";
	
	private String pkg = "";
	
	public static String mainClassname;
	public static Class mainClass;
	
	/**
	 * Parse failures are printed and swallowed, leaving the static results as they were.
	 */
	public void parse(Context context) {
		SAXParserFactory spf;
		SAXParser sp;
		AssetManager am;

		am = context.getAssets();
		try (InputStream is = am.open("AndroidManifest.xml")) {
		    spf = SAXParserFactory.newInstance();
		    sp = spf.newSAXParser();
		    sp.parse(is, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

    public void startDocument() {}

    public void endDocument() {}
    
    public void startElement(String uri, String localName, String qName, 
               Attributes attributes) {
    	String value;
        if (qName.equals("manifest")) {
            value = attributes.getValue("package");
            pkg = value;
            Log.d(TAG,"ManifestParser: package=" + value);
        }
        if (qName.equals("activity") && mainClassname == null) {
            value = attributes.getValue("android:name");
            Log.d(TAG,"ManifestParser: name=" + value);
            // This is plain concatenation: package com.example and name .Main give
            // com.example.Main. Because mainClassname is now non-null, later activity elements are
            // ignored even if loading the class fails.
            mainClassname = pkg + value;
            Log.d(TAG,"ManifestParser: mainClassname=" + mainClassname);
            try {
				mainClass = Class.forName(mainClassname);
				Log.d(TAG,"ManifestParser: mainClass=" + mainClass);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
	    }
    }
    
    public void endElement(String uri, String localName, String qName) {
        
    }
}
