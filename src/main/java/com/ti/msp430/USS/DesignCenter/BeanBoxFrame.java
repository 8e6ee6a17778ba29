/*
 * Shows one composite bean model in an internal frame with no title bar. setModel wraps the given
 * CompositeBean, or a new empty one, in a BeanBox, places that box in a scroll pane that fills the
 * content pane, and picks a 16x16 frame icon. setMinimumComponentArea and getTopLevelBean both use
 * the box, so setModel must run first. getTopLevelBean copies the box's current beans back into
 * the model before returning it.
 */
package com.ti.msp430.USS.DesignCenter;

import com.ti.msp430.BaseBeans.CompositeBean;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.MouseMotionListener;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.plaf.basic.BasicInternalFrameUI;

/**
 * Internal frame (a single tab).
 */
public class BeanBoxFrame extends JInternalFrame {
	private static final long serialVersionUID = 1L;
	private static final String MODEL_ICON_STR = "/com/ti/captivate/DesignCenter/images/TestBean16.png";
	private static final String COMPOSITE_ICON_STR = "/com/ti/captivate/DesignCenter/images/CompositeTest.png";
	/**
	 * Set once by the static block below; stays null if the resource is not found.
	 */
	private static Icon MODEL_ICON = null;
	private static Icon COMPOSITE_ICON = null;

	/**
	 * Preferred size of every new BeanBox. Its width also sets the vertical scroll step: 3000 / 60
	 * = 50 pixels.
	 */
	public static Dimension SIZE = new Dimension(3000,3000);
	/**
	 * The scroll bar policies of the frame's scroll pane.
	 */
	public static int HORIZONTAL_SCROLL = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED;
	public static int VERTICAL_SCROLL = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED;

	private BeanBox bb = null;
	private JScrollPane sp = null;
	private CompositeBean topLevelBean = null;

	static {
		URL url = BeanBoxFrame.class.getResource(MODEL_ICON_STR);
		if (url != null) {
			MODEL_ICON = getResizedIcon(new ImageIcon(url));
		}
		url = BeanBoxFrame.class.getResource(COMPOSITE_ICON_STR);
		if (url != null) {
			COMPOSITE_ICON = getResizedIcon(new ImageIcon(url));
		}
	}

	BeanBoxFrame() {
		// The four true flags make the frame resizable, closable, maximizable and iconifiable.
		super(DesignCenter.UNTITLED, true, true, true, true);

		// Remove all MouseMotionListeners
        for (MouseMotionListener ml : this.getListeners(MouseMotionListener.class)) {
			// Only listeners registered by the time this constructor runs are removed.
			this.removeMouseMotionListener(ml);
        }
	}

	void setModel(CompositeBean reqModel) {

		// A null request still yields a model, so the getIconData and getName calls below have an
		// object to work on.
		if (reqModel == null) {
			topLevelBean = new CompositeBean();
		} else {
			topLevelBean = reqModel;
		}

		bb = new BeanBox(topLevelBean);

		bb.setPreferredSize(SIZE);

		// Drops the previous scroll pane so repeated setModel calls do not stack panes in the
		// content pane.
		if (sp != null) {
			getContentPane().remove(sp);
		}

		sp = new JScrollPane(bb, VERTICAL_SCROLL, HORIZONTAL_SCROLL);
		sp.getViewport().putClientProperty("EnableWindowBlit", java.lang.Boolean.TRUE);
		sp.getVerticalScrollBar().setUnitIncrement((int)SIZE.getWidth()/60);

		getContentPane().add(sp);

		setTitle(getLongTitle());

		// Disable the draggable panel
		((BasicInternalFrameUI)getUI()).setNorthPane(null);

		// Set custom icon, if it exists
		byte[] customIcon = topLevelBean.getIconData();
		// Icon priority: non-empty embedded icon data first, then the composite icon for names
		// with the contents prefix, then the default model icon.
		if (customIcon != null && customIcon.length > 0) {
			setFrameIcon(getResizedIcon(new ImageIcon(customIcon)));
		} else if (topLevelBean.getName().startsWith(DesignCenter.CONTENTS_OF)) {
			setFrameIcon(COMPOSITE_ICON);
		} else {
			setFrameIcon(MODEL_ICON);
		}
	}

	private Insets getScrollPaneInsets() {
		if (sp == null) {
			// Zero insets before the first setModel call.
			return new Insets(0,0,0,0);
		}
		return sp.getBorder().getBorderInsets(sp);
	}

	/**
	 * Set the preferred size of this frame so that it occupies
	 * the minimum area needed by all its components.
	 *
	 */
	public void setMinimumComponentArea() {

		bb.setMinimumComponentArea();

		Dimension d = bb.getPreferredSize();

		// Take into account the margins of the scroll pane and the frame's own border
		Insets sp_insets = getScrollPaneInsets();
		Insets frame_insets = getInsets();
		// Worked example: a 400x300 box, a 1-pixel scroll pane border and 5-pixel frame insets
		// give 400+1+1+5+5 = 412 by 312.
		d.setSize(
			d.getWidth() + sp_insets.left + sp_insets.right + frame_insets.left + frame_insets.right,
			d.getHeight() + sp_insets.top + sp_insets.bottom + frame_insets.top + frame_insets.bottom
		);

		// Set the size of the containing window
		setPreferredSize(d);
		setMinimumSize(d);
		setSize(d);

		sp.revalidate();
	}

	/**
	 * Rescale icons to standard size.
	 */
	static Icon getResizedIcon(ImageIcon ii) {
		// A null icon is returned as null. A 32x32 icon is scaled smoothly to 16x16, and an icon
		// already 16x16 is returned unchanged.
		if (ii != null && (ii.getIconHeight() != 16 || ii.getIconWidth() != 16)) {
			return new ImageIcon(ii.getImage().getScaledInstance(16, 16, Image.SCALE_SMOOTH));
		}
		else {
			return ii;
		}
	}

	String getLongTitle() {
		StringBuilder str = new StringBuilder();
		str.append(DesignCenter.APP_NAME);
		return str.toString();
	}

	String getShortTitle() {
		StringBuilder str = new StringBuilder(topLevelBean.getName());
		return str.toString();
	}

	public BeanBox getBeanBox() {
		return bb;
	}

	public CompositeBean getTopLevelBean() {
		// Copies the box's live bean list into the model so the caller gets the current layout.
		topLevelBean.setBeans(bb.getBeans());
		return topLevelBean;
	}
}
