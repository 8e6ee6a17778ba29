package com.ti.msp430.USS.DesignCenter;

import com.ti.msp430.BaseBeans.CompositeBean;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

/**
 * The area that shows the beans of one model, each in a DcBeanWrapper at its own position.
 */
public class BeanBox extends JPanel {
	private static final long serialVersionUID = 1L;
	private final CompositeBean model;

	public BeanBox(CompositeBean model) {
		super(null);
		this.model = model;
	}

	/**
	 * Places the bean with its top-left corner at x, y and selects it. A bean without a name is
	 * named after its class and its place in the box, e.g. "PanelBean1".
	 */
	public void addBean(Component bean, int x, int y) {
		if (bean.getName() == null) {
			bean.setName(bean.getClass().getSimpleName() + (getComponentCount() + 1));
		}
		deselectAll();
		DcBeanWrapper wrapper = new DcBeanWrapper(bean);
		wrapper.setLocation(x, y);
		wrapper.setSelected(true);
		add(wrapper);
		model.setBeans(getBeans());
		revalidate();
	}

	public List<Object> getBeans() {
		List<Object> beans = new ArrayList<Object>();
		for (Component c : getComponents()) {
			beans.add(((DcBeanWrapper) c).getBean());
		}
		return beans;
	}

	static String getBeanName(Object bean) {
		return ((Component) bean).getName();
	}

	/**
	 * Shrinks the preferred size to what the beans occupy.
	 */
	public void setMinimumComponentArea() {
		int width = 0;
		int height = 0;
		for (Component c : getComponents()) {
			width = Math.max(width, c.getX() + c.getWidth());
			height = Math.max(height, c.getY() + c.getHeight());
		}
		setPreferredSize(new Dimension(width, height));
	}

	public void deselectAll() {
		for (Component c : getComponents()) {
			((DcBeanWrapper) c).setSelected(false);
		}
	}
}
