package com.ti.msp430.USS.DesignCenter;

import java.io.File;
import java.util.HashMap;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * Runs a batch file: each {@code <cmd id="...">} element under the root goes, in order, to the
 * callback registered for its id.
 */
public class BatchFileCommandProcessor {

	/**
	 * The work of one batch command.
	 */
	public interface Callback {
		void execute(Element cmd);
	}

	/**
	 * Command id to callback; subclasses register their commands here.
	 */
	protected final HashMap<String, Callback> callbacks = new HashMap<String, Callback>();

	/**
	 * Whether a bean of this name stands in the bean box.
	 */
	public boolean beanExists(String name) {
		for (Object bean : DesignCenter.instance().getBeanBox().getBeans()) {
			if (name != null && name.equals(BeanBox.getBeanName(bean))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A file that does not parse runs nothing; a command with no callback is reported and skipped.
	 */
	public void execute(File batch) {
		Element root;
		try {
			SAXBuilder builder = new SAXBuilder();
			builder.setExpandEntities(false);
			root = builder.build(batch).getRootElement();
		} catch (Exception e) {
			System.err.println("Unable to read batch file " + batch + ": " + e.getMessage());
			return;
		}
		for (Element cmd : root.getChildren("cmd")) {
			Callback callback = callbacks.get(cmd.getAttributeValue("id"));
			if (callback == null) {
				System.err.println("Unknown batch command " + cmd.getAttributeValue("id"));
			} else {
				callback.execute(cmd);
			}
		}
	}
}
