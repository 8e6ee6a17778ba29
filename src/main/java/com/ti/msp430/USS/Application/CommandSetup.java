package com.ti.msp430.USS.Application;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class CommandSetup {
  /* ArrayList to assist in individualizing all command information taken from cmd_setup.xml */
  protected final ArrayList<CommandDefinition> cmdDefinitions;

  private static final String MICRO_SYMBOL = "\u03BC"; /* Used to parse string with correct symbol for microseconds */
  /* "us" standing alone as a unit, as in "(us)" or "10us", and not inside a word such as "bus" */
  private static final Pattern MICROSECONDS = Pattern.compile("(?<![A-Za-z])us(?![A-Za-z])");

  /* Reads cmd_setup.xml and stores the properties of each command as a CommandDefinition */
  public CommandSetup() {
    cmdDefinitions = new ArrayList<>();

    InputStream stream = null;
    // With no path configured, the copy bundled with the application is read.
    if (Application.cmdMapPath == null) {
      stream = this.getClass().getResourceAsStream("/DeviceConfig/cmd_setup.xml");
    } else {
      File xmlFile = new File(Application.cmdMapPath);
      try {
        stream = new FileInputStream(xmlFile);
      } catch (FileNotFoundException e) {
      }

    }
    // Any failure ends the load, including a missing file (null stream) or a bad number.
    // Definitions already added are kept and an error is shown. The stream is closed either way.
    try (InputStream xml = stream) {

      final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      /* Do not resolve external entities */
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setXIncludeAware(false);
      factory.setExpandEntityReferences(false);
      final DocumentBuilder builder = factory.newDocumentBuilder();
      final Document doc = builder.parse(stream);

      final NodeList cmdNodes = doc.getElementsByTagName("cmd");

      /* Use nested loops to access both parent node (cmdNode) and children nodes (cmdAttributesNodes) */
      for (int i = 0; i < cmdNodes.getLength(); i++) {
        final Node cmdNode = cmdNodes.item(i);
        final NodeList cmdAttributesNodes = cmdNode.getChildNodes();
        CommandDefinition cmdDef = new CommandDefinition();
        for (int j = 0; j < cmdAttributesNodes.getLength(); j++) {
          // Whitespace and other non-element nodes between children are skipped.
          if (cmdAttributesNodes.item(j).getNodeType() == Node.ELEMENT_NODE) {
            final Element cmdAttributes = (Element) cmdAttributesNodes.item(j);
            String attributes = cmdAttributes.getTextContent();
            // Applies to every child's text, labels and hover text included. Only the first "us"
            // that stands alone is changed, and only its 'u', so "10 us" becomes "10 μs".
            final Matcher microseconds = MICROSECONDS.matcher(attributes);
            final int indexOfUs = microseconds.find() ? microseconds.start() : -1;

            if (indexOfUs != -1) {
              attributes = attributes.substring(0, indexOfUs) + MICRO_SYMBOL + attributes.substring(indexOfUs + 1);
            } /* Replace "us" with the micro symbol */

            assignField(cmdAttributes.getNodeName(), attributes, cmdDef); /* store the value in the command definition */
          }
        }
        cmdDefinitions.add(cmdDef);
      }

    } catch (final Exception e) {
      System.err.println("Unable to load device configuration xml");
      Application.showMessage("XML Parsing Error", "Unable to load device configuration xml");
    }
  }

  public void assignField(String attribute, String value, CommandDefinition cmdDef) {
    // Names are matched case-sensitively. Unknown names are ignored.
    switch (attribute) {
    // For example, ID text "9C" gives 156.
    case "id":
      /* Command IDs are given in hexadecimal */
      cmdDef.cmdID = Integer.parseInt(value, 16);
      break;
    case "waterLabel":
      cmdDef.waterLabel = value;
      break;
    case "gasLabel":
      cmdDef.gasLabel = value;
      break;
    case "waterEnabled":
      cmdDef.waterEnabled = value.equals("true");
      break;
    case "gasEnabled":
      cmdDef.gasEnabled = value.equals("true");
      break;
    case "gasMin":
      // Min and max must be whole numbers. "1.5" throws and ends the load, while the defaults
      // accept decimals.
      cmdDef.gasMin = Long.parseLong(value);
      break;
    case "gasMax":
      cmdDef.gasMax = Long.parseLong(value);
      break;
    case "gasDefault":
      cmdDef.gasDefault = Float.parseFloat(value);
      break;
    case "waterMin":
      cmdDef.waterMin = Long.parseLong(value);
      break;
    case "waterMax":
      cmdDef.waterMax = Long.parseLong(value);
      break;
    case "waterDefault":
      cmdDef.waterDefault = Float.parseFloat(value);
      break;
    case "waterHoverText":
      cmdDef.waterHoverText = value;
      break;
    case "gasHoverText":
      cmdDef.gasHoverText = value;
      break;
    case "spinnerInterval":
      cmdDef.spinnerInterval = Integer.parseInt(value);
    }
  }
}
