package com.ti.msp430.USS.Beans;

import com.ti.msp430.USS.Application.ADCPanel;
import com.ti.msp430.USS.Application.AppBasePanel;
import com.ti.msp430.USS.Application.ConfigPanel;
import com.ti.msp430.USS.Application.DebugPanel;
import com.ti.msp430.USS.Application.FreqSweepPanel;
import com.ti.msp430.USS.Application.WaveformPanel;
import com.ti.msp430.USS.DesignCenter.BeanBoxFrame;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The bean the bean box shows: it holds the application's tabbed base panel.
 */
public class PanelBean extends JPanel {
	private static final long serialVersionUID = 1L;
	private final AppBasePanel basePanel;

	public PanelBean() {
		super(new BorderLayout());
		basePanel = new AppBasePanel();
		add(basePanel, BorderLayout.CENTER);
		setSize(getPreferredSize());
	}

	public AppBasePanel getBasePanel() {
		return basePanel;
	}

	public ConfigPanel getConfigPanel() {
		return basePanel.getConfigPanel();
	}

	public WaveformPanel getWaveformPanel() {
		return basePanel.getWaveformPanel();
	}

	public ADCPanel getADCPanel() {
		return basePanel.getADCPanel();
	}

	public FreqSweepPanel getFreqSweepPanel() {
		return basePanel.getFreqSweepPanel();
	}

	public DebugPanel getDebugPanel() {
		return basePanel.getDebugPanel();
	}

	/**
	 * Hands the bean the frame it was placed in: the frame is fitted around the bean.
	 */
	public void sendMDP(BeanBoxFrame frame) {
		frame.setMinimumComponentArea();
	}
}
