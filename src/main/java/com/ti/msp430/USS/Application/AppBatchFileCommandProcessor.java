package com.ti.msp430.USS.Application;

import com.ti.msp430.USS.CodeGen.ProjectExporter;
import com.ti.msp430.USS.CodeGen.ProjectExporterFactory;
import com.ti.msp430.USS.DesignCenter.BatchFileCommandProcessor;
import com.ti.msp430.USS.DesignCenter.DesignCenter;

import java.io.File;

import org.jdom2.Element;

/**
 * <p> a collection of callbacks which process each possible batch file command specific to the ultrasonic application.</p>
 */
public class AppBatchFileCommandProcessor extends BatchFileCommandProcessor {
	
	/**
	 * Represents the GENERATE_SOURCE_CODE command in a batch file
	 * 
	 * <pre>
	 * {@code
	 * <cmd id="GENERATE_SOURCE_CODE">
	 *    <mode>[create | update]</mode>
	 *    <location>source folder path</location>
	 * </cmd>
	 * }
	 * </pre>
	 */
	class GENERATE_SOURCE_CODE implements Callback {

		public void execute(Element cmd) {
			try {
				String mode = cmd.getChildText("mode");
				File dest = new File(cmd.getChildText("location"));
				ProjectExporter exporterForProject = ProjectExporterFactory.buildProjectExporter(dest, DesignCenter.instance().getProjectName());
				// A null exporter means nothing is generated.
				if ( exporterForProject != null ) {
					// Any mode other than "update" does a full export. A missing mode throws
					// inside the try and ends the command, which is reported on stderr.
					if ( mode.equals("update") )
						exporterForProject.updateUserConfig();
					else
						exporterForProject.export();
				}
			} catch ( Exception e ) {
				System.err.println("GENERATE_SOURCE_CODE failed: " + e);
			}
		}		
	}
	
	/** 
	 * Represents the CREATE_CONTROLLER command in a batch file
	 * 
	 * <pre>
	 * {@code
	 * <cmd id="CREATE_CONTROLLER">
	 *   <name>[controller1]</name>
	 *   <device>[msp430f2274]</device>
	 *   <xpos>[component x position]</xpos>
	 *   <ypos>[component y position]</ypos>
	 * </cmd>
	 * }
	 * </pre>
	 */
	class CREATE_CONTROLLER implements Callback {
		public void execute(Element cmd) {
			String name 	= cmd.getChildText("name");
			String device 	= cmd.getChildText("device");
			// A missing or non-numeric xpos or ypos throws NumberFormatException out of execute.
			int xPos		= Integer.parseInt(cmd.getChildText("xpos"));
			int yPos		= Integer.parseInt(cmd.getChildText("ypos"));
			
			// A controller whose name already exists is left unchanged.
			if ( beanExists(name) )
				return;
		}
	}
	
	/** 
	 * Represents the AUTOCONNECT command in a batch file
	 * 
	 * <pre>
	 * {@code
	 * <cmd id="AUTOCONNECT">
	 * </cmd>
	 * }
	 * </pre>
	 */
	class AUTOCONNECT implements Callback {
		public void execute(Element cmd) {
		}
	}
	
	/**
	 * Represents the CONNECT command in a batch file
	 * 
	 * <pre>
	 * {@code
	 * <cmd id="CONNECT">
	 *    <sensor>
	 *       <obj>[transducer1]</obj>
	 *       <port>[tx1]</port>
	 *    </sensor>
	 *    <controller>
	 *       <obj>[PK3]</obj>
	 *       <port>[IN2]</port>
	 *    </controller>
	 * </cmd>
	 * }
	 * </pre>
	 */
	class CONNECT implements Callback {

		public void execute(Element cmd) {
			// A command without a sensor or controller element throws NullPointerException.
			Element sensorElement = cmd.getChild("sensor");
			String sensor = sensorElement.getChildText("obj");
			String sensorPort = sensorElement.getChildText("port");
			
			Element portElement = cmd.getChild("controller");
			String controller = portElement.getChildText("obj");
			String controllerPort = portElement.getChildText("port");
		}
	}
	
	public AppBatchFileCommandProcessor() {
		super();
		
		// Keys must equal the id attribute of cmd elements in the batch file.
		callbacks.put("GENERATE_SOURCE_CODE", new GENERATE_SOURCE_CODE());
		callbacks.put("CREATE_CONTROLLER", new CREATE_CONTROLLER());
		callbacks.put("AUTOCONNECT", new AUTOCONNECT());
		callbacks.put("CONNECT", new CONNECT());
	}
}
