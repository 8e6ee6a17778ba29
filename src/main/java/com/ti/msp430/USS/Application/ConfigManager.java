package com.ti.msp430.USS.Application;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes configuration files: an XML root element holding one child element per
 * parameter, named after its command ID, with the value as text.
 */
public class ConfigManager {

	private static final String ROOT = "ussConfiguration";

	/* Element name of each command ID; 153 is the mode, saved as "target" */
	private static final HashMap<Integer, String> TAGS = new HashMap<>();
	private static final HashMap<String, Integer> IDS = new HashMap<>();

	static {
		Object[][] pairs = { { 128, "captureGap" }, { 129, "numberOfPulses" }, { 130, "upsDnsGap" },
				{ 131, "dnsUpsGap" }, { 132, "gain" }, { 133, "meterConstant" }, { 134, "xt2Frequency" },
				{ 135, "adcSamplingFrequency" }, { 136, "signalSamplingFrequency" },
				{ 137, "adcOverSamplingRate" }, { 138, "deltaTofOffset" }, { 139, "absTofDelay" },
				{ 140, "captureDuration" }, { 141, "param1" }, { 142, "param2" }, { 143, "param3" },
				{ 144, "param4" }, { 145, "param7" }, { 146, "param8" }, { 147, "param9" },
				{ 148, "param10" }, { 149, "flowUnits" }, { 153, "target" }, { 155, "transmitFrequency" },
				{ 156, "pulsePattern" }, { 158, "param5" }, { 159, "param6" } };
		for (Object[] pair : pairs) {
			TAGS.put((Integer) pair[0], (String) pair[1]);
			IDS.put((String) pair[1], (Integer) pair[0]);
		}
	}

	/** The element name for a command ID, or null for an ID with no configuration entry. */
	public static String getTagFromCmdID(int id) {
		return TAGS.get(id);
	}

	/**
	 * Writes data[0][i] as an element holding data[1][i], for each i, and reports a failure to the
	 * user.
	 */
	public static void saveConfig(File file, ArrayList<String>[] data) {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			Element root = doc.createElement(ROOT);
			doc.appendChild(root);
			for (int i = 0; i < data[0].size(); i++) {
				Element element = doc.createElement(data[0].get(i));
				element.setTextContent(data[1].get(i));
				root.appendChild(element);
			}
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			transformer.transform(new DOMSource(doc), new StreamResult(file));
		} catch (final Exception e) {
			System.err.println("Unable to save configuration xml " + file);
			Application.showMessage("XML Save Error", "Unable to save configuration to " + file);
		}
	}

	/**
	 * Reads a configuration file: element names mapped back to command IDs (unknown names are
	 * skipped) and their text values, in file order.
	 *
	 * @return {ArrayList&lt;Integer&gt; ids, ArrayList&lt;String&gt; values}; both empty if the
	 *         file does not parse, which is reported to the user
	 */
	@SuppressWarnings("rawtypes")
	public static ArrayList[] parseDocument(File file) {
		ArrayList<Integer> ids = new ArrayList<>();
		ArrayList<String> values = new ArrayList<>();
		try {
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			/* Do not resolve external entities */
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setXIncludeAware(false);
			factory.setExpandEntityReferences(false);
			final Document doc = factory.newDocumentBuilder().parse(file);

			final NodeList nodes = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				final Node node = nodes.item(i);
				final Integer id = IDS.get(node.getNodeName());
				if (node.getNodeType() == Node.ELEMENT_NODE && id != null) {
					ids.add(id);
					values.add(node.getTextContent().trim());
				}
			}
		} catch (final Exception e) {
			ids.clear();
			values.clear();
			System.err.println("Unable to load configuration xml " + file);
			Application.showMessage("XML Parsing Error", "Unable to load configuration xml " + file);
		}
		return new ArrayList[] { ids, values };
	}
}
