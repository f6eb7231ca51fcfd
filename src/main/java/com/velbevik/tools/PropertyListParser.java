package com.velbevik.tools;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parser for Apple .plist property list objects.
 * 
 * Parsing is delegated to the native SAX parser.
 *
 */
public final class PropertyListParser extends DefaultHandler {
	
	final String keyTag;
	final String valueTag;
	
	/**
	 * Document order is kept. A repeated key replaces the value but keeps its first position.
	 */
	private final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
	

	/**
	 * Initialises the parsing using the native XML SAX parser.
	 * @param keyTag Name of the xml tag containing the key for values.
	 * @param valueTag Name of the xml tag containing the value.
	 */
	public PropertyListParser(InputSource xml, String keyTag, String valueTag) {
		this.keyTag = keyTag;
		this.valueTag = valueTag;
		
		// All parsing happens in the constructor. On an error, values parsed so far are kept and
		// the error is only reported.
		SAXParserFactory spf = SAXParserFactory.newInstance();
		
		try {
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// do not resolve external entities
			xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			xr.setContentHandler(this);

			// Call the parser
			xr.parse(xml);
		}
		catch(ParserConfigurationException e) {
			AndroidUtils.reportException(e, false);
		}
		catch(SAXException e) {
			AndroidUtils.reportException(e, false);
		}
		catch(IOException e) {
			AndroidUtils.reportException(e, false);
		}
	}
	
	/**
	 * Fetches the parsed values.
	 * @return A HashMap of parsed values
	 */
	public HashMap<String, String> getValues() {
		// The live map is returned, not a copy.
		return values;
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}

	private String currentKey;
	private boolean readingKey;
	private boolean readingValue;

    @Override
    public void startElement(String uri, String tag, String qName, Attributes attributes) throws SAXException {
    	// Without namespace processing the parser gives the name in qName only.
    	tag = tag.length() > 0 ? tag : qName;
    	if(tag.equals(keyTag)) {
    		readingKey = true;
    		readingValue = false;
    	}
    	else if(tag.equals(valueTag) || ("integer".equalsIgnoreCase(valueTag) && "real".equalsIgnoreCase(tag))) {
    		readingKey = false;
    		readingValue = true;
    	}
    	else {
    		readingKey = false;
    		readingValue = false;
    	}
    }


    @Override
    public void characters(char[] ch, int start, int length) {
    	if(readingKey) {
    		currentKey = String.valueOf(ch, start, length);
    		readingKey = false;
    	}
    	else if(readingValue) {
    		// An empty value element produces no characters() call, so its key gets no entry.
    		// After a stored value the key resets to "", so a following keyless value is stored
    		// under "".
    		String value = String.valueOf(ch, start, length);
    		values.put(currentKey, value);
    		currentKey = "";
    		readingValue = false;
    	}
    }
    
    @Override
    public void endElement(String uri, String localName, String qName) {

    }
}
