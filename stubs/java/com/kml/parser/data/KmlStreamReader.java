// Stand-in for a KML parser library (com.kml.parser.data): reads the placemarks of a KML document, each with its
// name and the coordinates of all its geometries. A document that is not well-formed XML throws
// IllegalArgumentException.
package com.kml.parser.data;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

public class KmlStreamReader {
	private final List<Placemark> placemarks = new ArrayList<>();

	private KmlStreamReader() {}

	public static KmlStreamReader parse(InputStream in) {
		final KmlStreamReader reader = new KmlStreamReader();
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(in, new DefaultHandler() {
				private final StringBuilder text = new StringBuilder();
				private StringBuilder coordinates;
				private String name;

				@Override
				public void startElement(String uri, String local, String qName, Attributes attributes) {
					text.setLength(0);
					if ("Placemark".equals(local)) {
						coordinates = new StringBuilder();
						name = null;
					}
				}

				@Override
				public void characters(char[] ch, int start, int length) { text.append(ch, start, length); }

				@Override
				public void endElement(String uri, String local, String qName) {
					if (coordinates == null) return;
					if ("name".equals(local) && name == null) name = text.toString().trim();
					else if ("coordinates".equals(local)) coordinates.append(' ').append(text.toString().trim());
					else if ("Placemark".equals(local)) {
						reader.placemarks.add(new Placemark(name, coordinates.toString().trim().replaceAll("\\s+", " ")));
						coordinates = null;
					}
				}
			});
		} catch (Exception e) {
			throw new IllegalArgumentException("Not a readable KML document", e);
		}
		return reader;
	}

	public List<Placemark> getPlacemarks() { return placemarks; }
}
