package com.ti.msp430.USS.DesignCenter;

import com.ti.msp430.USS.Application.BackgroundImagePanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.net.URL;

import javax.swing.BorderFactory;

/**
 * A bean's frame inside the bean box: the bean on the background image, outlined while selected.
 */
public class DcBeanWrapper extends BackgroundImagePanel {
	private static final long serialVersionUID = 1L;

	/**
	 * The image behind every bean; the application sets it before beans are added.
	 */
	public static URL BACKGROUND_IMAGE_URL;

	private final Component bean;

	public DcBeanWrapper(Component bean) {
		super(BACKGROUND_IMAGE_URL);
		this.bean = bean;
		setLayout(new BorderLayout());
		add(bean, BorderLayout.CENTER);
		setSelected(false);
		setSize(getPreferredSize());
	}

	public Component getBean() {
		return bean;
	}

	public void setSelected(boolean selected) {
		setBorder(BorderFactory.createLineBorder(selected ? Color.BLUE : getBackground()));
	}
}
