/*
 * Loads a picture from a URL or a class-path resource and paints it unscaled at the panel's
 * top-left corner, over the normal panel background. The image field is set by a constructor or
 * later by setImage. It drives both painting and the two size helpers, which fall back to the
 * JPanel sizes while no image is loaded.
 */
package com.ti.msp430.USS.Application;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

import sun.print.ProxyPrintGraphics;

public class BackgroundImagePanel extends JPanel {
	private static final long serialVersionUID = 1L;
	protected transient URL pngUrl;
	protected transient BufferedImage image = null;

	public BackgroundImagePanel(String filename) {
		if (null != filename) {
			// A name without a leading slash is resolved relative to this class's package, and a
			// null filename leaves the panel without an image.
			setImage(getClass().getResource(filename));
		}
	}

	public BackgroundImagePanel(URL imgUrl) {
		setImage(imgUrl);
	}

	public void setImage(URL url) {
		if (null != url) {
			// A failed read stores null, so an unreadable URL clears any earlier image, while a
			// null URL keeps it.
			image = getImage(url);
		}
	}

	public BufferedImage getImage() {
		return image;
	}

	public BufferedImage getImage(URL url) {
		BufferedImage image = null;
		try {
			image = ImageIO.read(url);

		} catch (IOException ie) {
			System.out.println("Image error " + ie);
		}
		return image;
	}

	public Dimension getImagePreferredSize() {
		if (image == null) {
			return super.getPreferredSize();
		}
		return new Dimension(image.getWidth(), image.getHeight());
	}

	public Dimension getImageMinimumSize() {
		if (image == null) {
			return super.getMinimumSize();
		}
		return new Dimension(image.getWidth(), image.getHeight());
	}

	@Override
	public void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (null != image) {
			Graphics2D g2;
			// Print jobs may pass a proxy wrapper, so its inner graphics is unwrapped before the
			// cast to Graphics2D.
			if (g instanceof ProxyPrintGraphics) {
				g2 = (Graphics2D) ((ProxyPrintGraphics) g).getGraphics();
			} else {
				g2 = (Graphics2D) g;
			}
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			drawImage(g2);
		}
	}

	private void drawImage(Graphics2D captureGraphics) {
		captureGraphics.drawImage(image, 0, 0, this);
	}
}
