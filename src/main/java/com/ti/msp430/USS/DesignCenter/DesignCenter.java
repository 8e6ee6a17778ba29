package com.ti.msp430.USS.DesignCenter;

import com.ti.msp430.BaseBeans.CompositeBean;
import com.ti.msp430.Common.StaticInfo;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/**
 * The frame of a design-center program: main window with menus, status bar and a desktop holding
 * one bean box, the workspace and project it works in, the execution mode, and the hooks the
 * program fills in. Its settings (application name, workspace folder under the user's home, project
 * name) come from the settings resource the program names.
 */
public abstract class DesignCenter {
	public static final String UNTITLED = "Untitled";
	public static final String CONTENTS_OF = "Contents of ";
	public static final Object[] SAVE_OPTIONS = { "Save", "Don't Save", "Cancel" };
	public static String APP_NAME = UNTITLED;

	/** The project file, in the project folder: the names of its beans and the collected settings. */
	private static final String PROJECT_FILE = "project.properties";

	private static DesignCenter instance;
	protected static JFrame mainFrame;
	protected DesktopPane mainDesktopPane;
	protected boolean isWaterMode;

	private final Properties settings = new Properties();
	private final List<FeatureEventListener> featureListeners = new ArrayList<FeatureEventListener>();
	private final JLabel statusBar = new JLabel(" ");
	private List<String> savedBeans = new ArrayList<String>();
	private boolean batchMode;

	/**
	 * @param settingsResource class-path resource of the settings, in properties form
	 */
	public DesignCenter(String settingsResource) {
		instance = this;
		try (InputStream in = getClass().getClassLoader().getResourceAsStream(settingsResource)) {
			settings.load(in);
		} catch (IOException | NullPointerException e) {
			System.err.println("Unable to read settings " + settingsResource);
		}
		APP_NAME = settings.getProperty("appName", APP_NAME);
	}

	public static DesignCenter instance() {
		return instance;
	}

	public static JFrame getFrame() {
		return mainFrame;
	}

	public static void setStatus(final String status) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				instance.statusBar.setText(status);
			}
		});
	}

	/**
	 * Builds the main window and calls the program's hooks in order: processCommandLineArgs,
	 * makeWorkspace, makeAppSpecificMenu, updateUI and preSetVisibleActions. The window is then
	 * shown, or, in batch mode, released without being shown.
	 */
	public void init() {
		processCommandLineArgs();
		makeWorkspace();
		new File(getProjectPath()).mkdirs();
		loadProject();

		mainFrame = new JFrame(APP_NAME);
		mainFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		mainFrame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				onFileExit();
			}
		});

		JMenuBar menubar = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		fileMenu.setMnemonic('F');
		menubar.add(fileMenu);
		createMenuItem("Mode...", 'M', 0, e -> new FeaturesDialog(), fileMenu);
		createMenuItem("Exit", 'x', 0, e -> onFileExit(), fileMenu);
		makeAppSpecificMenu(menubar);
		mainFrame.setJMenuBar(menubar);

		mainDesktopPane = new DesktopPane();
		// The frame is fitted to its beans, so it needs no scroll bars
		BeanBoxFrame.VERTICAL_SCROLL = ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER;
		BeanBoxFrame.HORIZONTAL_SCROLL = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER;
		BeanBoxFrame frame = new BeanBoxFrame();
		frame.setModel(new CompositeBean(getProjectName()));
		mainDesktopPane.add(frame);
		frame.setVisible(true);
		mainDesktopPane.setSelectedFrame(frame);

		statusBar.setBorder(BorderFactory.createEmptyBorder(2, 5, 2, 5));
		mainFrame.getContentPane().add(mainDesktopPane, BorderLayout.CENTER);
		mainFrame.getContentPane().add(statusBar, BorderLayout.SOUTH);

		updateUI();
		preSetVisibleActions();
		if (isBatchMode()) {
			mainFrame.dispose();
		} else {
			mainFrame.setVisible(true);
		}
	}

	/**
	 * Reads the tags this frame uses: -batch FILE runs the program in batch mode.
	 */
	protected void processCommandLineArgs() {
		batchMode = !StaticInfo.getTaggedValue("-batch").equals("");
	}

	/**
	 * Creates the workspace folder when it is missing; gives whether it was created.
	 */
	public abstract boolean makeWorkspace();

	protected abstract void makeAppSpecificMenu(JMenuBar menubar);

	/**
	 * Runs after the window is built and before it is shown.
	 */
	public abstract void preSetVisibleActions();

	/**
	 * Asks whether to save before closing; false cancels the close.
	 */
	protected abstract boolean askToSave(BeanBoxFrame f);

	/**
	 * Adds the program's own settings to those saved with the project.
	 */
	protected abstract void collectSettings(HashMap map);

	/**
	 * Applies the current look and feel to the whole window.
	 */
	protected void updateUI() {
		SwingUtilities.updateComponentTreeUI(mainFrame);
	}

	/**
	 * Ends the program unless askToSave cancels; the project is saved first.
	 */
	protected void onFileExit() {
		BeanBoxFrame frame = (BeanBoxFrame) mainDesktopPane.getSelectedFrame();
		if (!askToSave(frame)) {
			return;
		}
		saveProject(frame);
		System.exit(0);
	}

	/**
	 * @param accelerator key code of a Ctrl accelerator, or 0 for none
	 */
	public JMenuItem createMenuItem(String text, char mnemonic, int accelerator, ActionListener listener, JMenu menu) {
		JMenuItem item = new JMenuItem(text, mnemonic);
		if (accelerator != 0) {
			item.setAccelerator(KeyStroke.getKeyStroke(accelerator, java.awt.event.InputEvent.CTRL_DOWN_MASK));
		}
		item.addActionListener(listener);
		menu.add(item);
		return item;
	}

	public String getWorkspace() {
		return System.getProperty("user.home") + File.separator + settings.getProperty("workspace", "workspace");
	}

	public String getProjectName() {
		return settings.getProperty("project", UNTITLED);
	}

	public String getProjectPath() {
		return getWorkspace() + File.separator + getProjectName();
	}

	public boolean isBatchMode() {
		return batchMode;
	}

	/**
	 * Whether the bean box holds a bean that was not in it when the project was last saved.
	 */
	public boolean isModified() {
		for (Object bean : getBeanBox().getBeans()) {
			if (!savedBeans.contains(BeanBox.getBeanName(bean))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the index of the option chosen, or -1 when the dialog is closed
	 */
	public int showOptionDialog(String message, Object[] options, int initialOption, int messageType) {
		return JOptionPane.showOptionDialog(mainFrame, message, APP_NAME, JOptionPane.DEFAULT_OPTION, messageType, null,
				options, options[initialOption]);
	}

	public boolean isWaterMode() {
		return isWaterMode;
	}

	/**
	 * Sets the execution mode, then tells every feature listener.
	 */
	public void setShowWaterMode(boolean water) {
		isWaterMode = water;
		for (FeatureEventListener listener : featureListeners) {
			listener.featureUpdate(water);
		}
	}

	public void addFeatureListener(FeatureEventListener listener) {
		featureListeners.add(listener);
	}

	public void addBeanToBeanBox(Component bean, int x, int y) {
		getBeanBox().addBean(bean, x, y);
	}

	BeanBox getBeanBox() {
		return ((BeanBoxFrame) mainDesktopPane.getSelectedFrame()).getBeanBox();
	}

	private File getProjectFile() {
		return new File(getProjectPath(), PROJECT_FILE);
	}

	private void loadProject() {
		Properties project = new Properties();
		try (Reader in = new FileReader(getProjectFile())) {
			project.load(in);
			savedBeans = Arrays.asList(project.getProperty("beans", "").split(","));
		} catch (IOException e) {
			// No saved project yet
		}
	}

	private void saveProject(BeanBoxFrame frame) {
		List<String> names = new ArrayList<String>();
		for (Object bean : frame.getTopLevelBean().getBeans()) {
			names.add(BeanBox.getBeanName(bean));
		}
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("beans", String.join(",", names));
		collectSettings(map);
		Properties project = new Properties();
		project.putAll(map);
		try (Writer out = new FileWriter(getProjectFile())) {
			project.store(out, getProjectName());
			savedBeans = names;
		} catch (IOException e) {
			System.err.println("Unable to save project " + getProjectFile());
		}
	}

	/**
	 * The desktop that holds the bean box frames.
	 */
	public static class DesktopPane extends JDesktopPane {
		private static final long serialVersionUID = 1L;

		/**
		 * Lays the frames out in a square grid, each at its preferred size, and sizes the desktop
		 * to hold them.
		 */
		public void gridPackFrames() {
			JInternalFrame[] frames = getAllFrames();
			int columns = (int) Math.ceil(Math.sqrt(frames.length));
			int x = 0, y = 0, rowHeight = 0, width = 0;
			for (int i = 0; i < frames.length; i++) {
				if (i > 0 && i % columns == 0) {
					x = 0;
					y += rowHeight;
					rowHeight = 0;
				}
				frames[i].setBounds(x, y, frames[i].getPreferredSize().width, frames[i].getPreferredSize().height);
				x += frames[i].getWidth();
				width = Math.max(width, x);
				rowHeight = Math.max(rowHeight, frames[i].getHeight());
			}
			setPreferredSize(new Dimension(width, y + rowHeight));
		}
	}
}
