/*
 * Modal dialog for choosing gas or water execution mode. The constructor builds two grouped radio
 * buttons, preselects one from Application's water-mode flag, centers the dialog over the
 * DesignCenter frame and shows it. Because the dialog is modal, the constructor does not return
 * until the dialog is disposed. OK passes the selection to DesignCenter.setShowWaterMode and
 * closes; Cancel only closes. Item changes are ignored, so nothing is applied before OK.
 */
package com.ti.msp430.USS.DesignCenter;

import com.ti.msp430.USS.Application.Application;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.Border;

public class FeaturesDialog extends JDialog implements ActionListener,
        ItemListener {

    private static final long serialVersionUID = 1L;
    private JRadioButton gasModeButton;
    private JRadioButton waterModeButton;
    /**
     * Read from DesignCenter when the dialog is created, before the constructor body runs.
     */
    boolean origMode = DesignCenter.instance().isWaterMode();
    private JButton okButton, cancelButton;

    public FeaturesDialog() {
        // Modal and owned by the main frame, so the later setVisible(true) blocks the caller.
        super(DesignCenter.getFrame(), "Mode", true);
        getContentPane().setLayout(new BorderLayout());

        gasModeButton = new JRadioButton("Gas");
        waterModeButton = new JRadioButton("Water");
        // The group makes the two choices mutually exclusive.
        ButtonGroup group1 = new ButtonGroup();
        group1.add(gasModeButton);
        group1.add(waterModeButton);

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        Border compound = BorderFactory.createCompoundBorder(BorderFactory
                .createTitledBorder("Execution Mode:"), BorderFactory
                .createEmptyBorder(5, 5, 5, 5));
        // Puts the panel's existing border inside the titled, padded border.
        compound = BorderFactory.createCompoundBorder(compound, panel.getBorder());
        panel.setBorder(compound);
        panel.add(gasModeButton, "North");
        panel.add(waterModeButton, "Center");

        // Exactly one button starts selected, depending on the same flag.
        gasModeButton.setSelected(!(Application.appinstance().isWaterMode()));
        waterModeButton.setSelected(Application.appinstance().isWaterMode());

        gasModeButton.addItemListener(this);
        waterModeButton.addItemListener(this);
        // Add the buttons
        JPanel buttonPanel = new JPanel();
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        buttonPanel.setLayout(new FlowLayout());
        okButton = new JButton("OK");
        okButton.setPreferredSize(new Dimension(80, 24));
        okButton.addActionListener(this);
        buttonPanel.add(okButton);
        cancelButton = new JButton("Cancel");
        cancelButton.setPreferredSize(new Dimension(80, 24));
        cancelButton.addActionListener(this);
        buttonPanel.add(cancelButton);

        // Finish construction
        getContentPane().add(panel, "Center");
        getContentPane().add(buttonPanel, "South");
        // Pressing Enter activates OK.
        getRootPane().setDefaultButton(okButton);
        setResizable(false);
        // pack must come before getSize, or the centering below would use an unsized dialog.
        pack();
        Rectangle parentBounds = DesignCenter.getFrame().getBounds();
        Dimension dlgSize = getSize();
        // Example: parent at x=100 with width 800 and dialog width 200 gives 100 + (800 - 200) / 2
        // = 400.
        int nLeft = parentBounds.x + (parentBounds.width - dlgSize.width) / 2;
        int nTop = parentBounds.y + (parentBounds.height - dlgSize.height) / 2;
        setLocation(nLeft, nTop);
        setVisible(true);
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // Only the OK and Cancel buttons are registered, so other sources fall through.
        if (ae.getSource() instanceof JButton) {
            JButton button = (JButton) ae.getSource();
            if (button == okButton)
                okButtonHandler();
            if (button == cancelButton)
                cancelButtonHandler();
        }

    }

    /**
     * Selection is read only when OK is pressed.
     */
    @Override
    public void itemStateChanged(ItemEvent arg0) {
        // Do nothing
    }

    private void cancelButtonHandler() {
        dispose();
    }

    private void okButtonHandler() {
        // Applied before dispose, while the button state is still readable.
        DesignCenter.instance().setShowWaterMode(getShowWaterMode());
        dispose();
    }

    private boolean getShowWaterMode() {
        // Any state in which gas is not selected counts as water mode.
        if (gasModeButton.isSelected())
            return false;
        else
            return true;
    }

}
