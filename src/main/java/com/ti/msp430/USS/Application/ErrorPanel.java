/*
 * Lists error events from USSErrorQueue in a sortable, read-only table with columns for time,
 * affected data and message, and a right-click menu to delete the row under the pointer or every
 * row. USSErrorEvent passes each event to writeText, which adds the row on the Swing event thread
 * and keeps the view at the bottom if the user was already near it. getNumErrors and getErrorModel
 * expose the model to other code.
 */
package com.ti.msp430.USS.Application;

import com.ti.msp430.USS.HidEvents.USSErrorEvent;
import com.ti.msp430.USS.HidEvents.USSErrorEventListener;
import com.ti.msp430.USS.HidEvents.USSErrorQueue;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.DefaultTableModel;

public class ErrorPanel extends JPanel implements USSErrorEventListener {
	private JScrollPane scrollPane;
	private JTable errorTable;
	DefaultTableModel errorModel;
	
	/**
	 * Static, so it is shared by every ErrorPanel; tryLock skips an auto-scroll rather than
	 * waiting when another holder has it.
	 */
	private static final Lock scrollLock = new ReentrantLock();
	
	public ErrorPanel(){
		this.setLayout(new FlowLayout(FlowLayout.LEADING, 5, 3));
		USSErrorQueue.addListener(this);
		
		JPanel errorPanelWrapper = new JPanel();
		errorPanelWrapper.setLayout(new FlowLayout(FlowLayout.LEADING, 0, 3));
		errorPanelWrapper.setPreferredSize(new Dimension(835,715));
		
		errorModel = new DefaultTableModel() {
			@Override
		    public boolean isCellEditable(int row, int column) {
		       //all cells false
		       return false;
		    }
		};
		
		
		// The three-column model given here is replaced at once; the columns come from
		// setColumnIdentifiers.
		errorTable = new JTable(0,3);
		errorTable.setModel(errorModel);
		
		errorModel.setColumnIdentifiers(new String[]{"Time", "Affected Data", "Error Message"});
		// With sorting on, view rows differ from model rows, so the Delete item converts the index
		// before removing.
		errorTable.setAutoCreateRowSorter(true);
		
		scrollPane = new JScrollPane(errorTable);
		scrollPane.setPreferredSize(new Dimension(825,705));
		scrollPane.setAutoscrolls(true);
		
		// Widths are set after setColumnIdentifiers because that call rebuilds the table's
		// columns, which would drop earlier widths.
		errorTable.getColumnModel().getColumn(0).setMinWidth(120);
		errorTable.getColumnModel().getColumn(1).setMinWidth(160);
		errorTable.getColumnModel().getColumn(2).setMinWidth(350);
		errorPanelWrapper.add(scrollPane);

		// Setup the right click popup
		{
			final JPopupMenu popupMenu = new JPopupMenu(); 
			popupMenu.addPopupMenuListener(new PopupMenuListener() {
				@Override
				public void popupMenuWillBecomeVisible(final PopupMenuEvent e) {
					// Converts the popup's top-left corner into table coordinates and selects the
					// row there, so Delete acts on the row that was right-clicked; outside any
					// row, rowAtPoint is -1 and the selection stays as it was.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public synchronized void run() {
							int rowAtPoint = errorTable.rowAtPoint(SwingUtilities.convertPoint(popupMenu, new Point(0, 0), errorTable));
							if (rowAtPoint > -1) {
								errorTable.setRowSelectionInterval(rowAtPoint, rowAtPoint);
							}
						}
					});
				}
				
				@Override
				public void popupMenuWillBecomeInvisible(final PopupMenuEvent e) {
	
				}
				
				@Override
				public void popupMenuCanceled(final PopupMenuEvent e) {
	
				}
			});
			
			final JMenuItem deleteItem = new JMenuItem("Delete");
			deleteItem.addActionListener(new ActionListener(){
				@Override
				public synchronized void actionPerformed(final ActionEvent arg0) {
					int selectedRow = errorTable.getSelectedRow();
					if (selectedRow >= 0) {
						errorModel.removeRow(errorTable.convertRowIndexToModel(selectedRow));
					}
				}
			});
			
			final JMenuItem deleteAllItem = new JMenuItem("Delete All");
			deleteAllItem.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(final ActionEvent arg0) {
					// Removes row 0 until none remain; on an empty model the loop does nothing.
					while(errorModel.getRowCount() > 0) {
						errorModel.removeRow(0);
					}
				}
			});
			
			popupMenu.add(deleteItem);
			popupMenu.add(deleteAllItem);
			errorTable.setComponentPopupMenu(popupMenu);
		}
		this.add(errorPanelWrapper);
	} 
	private synchronized void writeText(final String text, final String dataSet, final String time){
		final JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
        // Measured on the calling thread before the row is added; e.g. maximum 1000, visible 300
        // and value 660 give 1010, which counts as at the end.
        final boolean barAtEnd = verticalScrollBar.getValue() + verticalScrollBar.getVisibleAmount() + 50 >= 
        								verticalScrollBar.getMaximum(); // within 50 of the end counts as at the end
        // The row is added, and the table scrolled and repainted, on the Swing event thread, where
        // the table reads the model and the Delete items remove rows, so the model is only ever
        // changed from that one thread.
        SwingUtilities.invokeLater(new Runnable() {
           public void run() {
			   try{
				   errorModel.addRow(new String[]{time, dataSet, text});
			   } catch(final IndexOutOfBoundsException e) {
				   System.out.println("Index OOB when adding row to error table");
			   }
			   // Scrolls to the bottom only if the view was already near it, so a user reading
			   // older rows is not moved.
			   if (barAtEnd && scrollLock.tryLock()){
				   scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getMaximum());
				   scrollLock.unlock();
			   }
			   errorModel.fireTableDataChanged(); // notifies the table so incoming rows are shown
			   errorTable.repaint();
           }
		}); 
		
	}	

	@Override
	public void USSErrorEventUpdate() {
	}
	
	/**
	 * Rows queued by writeText but not yet run on the event thread are not counted.
	 */
	public synchronized int getNumErrors() {
		return errorModel.getRowCount();
	}
	
	public synchronized DefaultTableModel getErrorModel() {
		return errorModel;
	}

	@Override
	public synchronized void USSErrorEvent(final USSErrorEvent event) {
		// The event's message, affected set and time header land in the Error Message, Affected
		// Data and Time columns.
		writeText(event.errorMessage, event.affectedSet, event.timeHeader);
	}
}
