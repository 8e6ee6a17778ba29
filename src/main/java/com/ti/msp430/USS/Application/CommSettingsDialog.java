/*
 * Shows a modal dialog centred on the main frame. The three ID fields start from the HID
 * interface's current values and are written back only when OK is pressed. The recording box and
 * the log location take effect the moment they are used. Because the dialog is modal and made
 * visible at the end of the constructor, the constructor returns only after the dialog closes.
 */
package com.ti.msp430.USS.Application;

import com.ti.msp430.Gui.IntegerField;
import com.ti.msp430.USS.DesignCenter.DesignCenter;
import com.ti.msp430.USS.HidEvents.USSHidInterface;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * This is the communications settings dialog used to change the VID, PID and interface of the USB communications channel.
 * The user can also switch automatic data logging on or off and choose the log location from this dialog.
 */

public class CommSettingsDialog extends JDialog implements ActionListener {

  private static final long serialVersionUID = 1L;

  /**
   * Edited copies of the interface's IDs; nothing reaches the HID interface until okButtonHandler
   * runs.
   */
  private IntegerField vid;
  private IntegerField pid;
  private IntegerField intface;
  private JButton resetIdButton;

  private JButton changeLogButton;
  private JCheckBox dataLogButton;
  private File elementLog;
  private File sensorLog;

  private USSFileChooser logLocationChooser;

  private JButton okButton;

  public CommSettingsDialog() {
    // Modal, so the setVisible(true) call at the end of the constructor blocks until the dialog is
    // disposed or hidden.
    super(DesignCenter.getFrame(), "Settings", true);
    getContentPane().setLayout(new BorderLayout());

    USSHidInterface ussHidInterface = Application.appinstance().getHidInterface();

    vid = new IntegerField(ussHidInterface.getVid(), 6);
    pid = new IntegerField(ussHidInterface.getPid(), 6);
    intface = new IntegerField(ussHidInterface.getInterfaceNum(), 6);

    JPanel hidIDPanel = new JPanel();
    hidIDPanel.setBorder(javax.swing.BorderFactory.createTitledBorder("HID Connection IDs"));
    hidIDPanel.setLayout(new BoxLayout(hidIDPanel, javax.swing.BoxLayout.Y_AXIS));

    JPanel subPanel = new JPanel();
    subPanel.setLayout(new BoxLayout(subPanel, javax.swing.BoxLayout.X_AXIS));
    subPanel.add(new JLabel("Vendor ID:"));
    subPanel.add(vid);
    hidIDPanel.add(subPanel);

    subPanel = new JPanel();
    subPanel.setLayout(new BoxLayout(subPanel, javax.swing.BoxLayout.X_AXIS));
    subPanel.add(new JLabel("Product ID:"));
    subPanel.add(pid);
    hidIDPanel.add(subPanel);

    subPanel = new JPanel();
    subPanel.setLayout(new BoxLayout(subPanel, javax.swing.BoxLayout.X_AXIS));
    subPanel.add(new JLabel("Interface:"));
    subPanel.add(intface);
    hidIDPanel.add(subPanel);

    resetIdButton = new JButton("Reset");
    resetIdButton.setToolTipText("Reset the VID, PID and interface number to their default values");
    resetIdButton.addActionListener(this);
    hidIDPanel.add(resetIdButton);

    /** Add Outer panel */
    JPanel comm_settings_panel = new JPanel();
    comm_settings_panel.setBorder(javax.swing.BorderFactory.createTitledBorder("Options"));
    comm_settings_panel.setLayout(new BoxLayout(comm_settings_panel, javax.swing.BoxLayout.Y_AXIS));

    dataLogButton = new JCheckBox("Automatically Log Data");
    // Starts checked when recording is already running, so the box mirrors the application's live
    // state.
    dataLogButton.setSelected(Application.appinstance().isRecording());

    dataLogButton.setToolTipText("Log element and sensor data to CSV files in workspace");
    dataLogButton.addActionListener(this);
    comm_settings_panel.add(dataLogButton);
    /** Add Button panel */
    JPanel buttonPanel = new JPanel();
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    buttonPanel.setLayout(new FlowLayout());
    changeLogButton = new JButton(" Select Log Location ");
    changeLogButton.setPreferredSize(new Dimension(130, 24));
    changeLogButton.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
    changeLogButton.addActionListener(this);
    buttonPanel.add(changeLogButton);
    okButton = new JButton("OK");
    okButton.setPreferredSize(new Dimension(130, 24));
    okButton.addActionListener(this);
    buttonPanel.add(okButton);

    getContentPane().add(hidIDPanel, BorderLayout.NORTH);
    getContentPane().add(comm_settings_panel, BorderLayout.CENTER);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    // Pressing Enter triggers OK and applies the IDs.
    getRootPane().setDefaultButton(okButton);

    setResizable(false);
    pack();

    Rectangle frameBounds = DesignCenter.getFrame().getBounds();
    Dimension dialogSize = getSize();
    // Centres the dialog over the frame. A frame at x 100 with width 800 and a 300-wide dialog
    // give x = 100 + (800 - 300) / 2 = 350. A dialog larger than the frame is placed to the left
    // of it or above it.
    setLocation(frameBounds.x + ((frameBounds.width - dialogSize.width) / 2), frameBounds.y + ((frameBounds.height - dialogSize.height) / 2));
    this.setVisible(true);
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == okButton) {
      okButtonHandler();
    }

    if (e.getSource() == resetIdButton) {
      resetButtonHandler();
    }

    if (e.getSource() == dataLogButton) {
      if (dataLogButton.isSelected()) {
        // Recording starts or stops on each click, whether or not OK is pressed later.
        Application.appinstance().startRecording(true);
      } else {
        Application.appinstance().stopRecording();
      }
    }

    if (e.getSource() == changeLogButton) {
      final USSFileChooser chooser = new USSFileChooser();
      chooser.setCurrentDirectory(new File(Application.getLogPath()));
      chooser.setDialogTitle("Choose Log Location");
      chooser.setApproveButtonText("Set Location");
      // Only folders can be picked. The chosen absolute path becomes the log path at once, and
      // cancelling leaves it unchanged.
      chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
      int returnVal = chooser.showSaveDialog(this);
      if (returnVal == JFileChooser.APPROVE_OPTION) {
        Application.setLogPath(chooser.getSelectedFile().getAbsolutePath());
      }
    }
  }

  /**
   * Closing the window any other way skips this handler, so the interface keeps its old IDs.
   */
  private void okButtonHandler() {
    USSHidInterface ussHidInterface = Application.appinstance().getHidInterface();
    ussHidInterface.setVid(vid.getValue());
    ussHidInterface.setPid(pid.getValue());
    ussHidInterface.setInterfaceNum(intface.getValue());
    dispose();
  }

  /**
   * Changes only the fields; the interface keeps its IDs until OK copies them over.
   */
  private void resetButtonHandler() {
    USSHidInterface ussHidInterface = Application.appinstance().getHidInterface();
    vid.setValue(ussHidInterface.getDefaultVid());
    pid.setValue(ussHidInterface.getDefaultPid());
    intface.setValue(ussHidInterface.getDefaultInterfaceNum());
  }
}
