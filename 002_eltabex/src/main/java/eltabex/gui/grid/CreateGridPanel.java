/*
 * Holds a set of alternative input panels in a CardLayout and lets a combo box choose which panel
 * is shown. Subclasses construct the panel empty and then call setPanels, which creates the combo
 * box, so getSelection and setSelection work only after that call.
 */
package eltabex.gui.grid;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import eltabex.Intl;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiComboBox;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;
import melvotra.gui.guiSeparator;

public class CreateGridPanel extends guiPanel {

	private guiComboBox d_methodBox;
	private guiPanel d_cardPanel;
	private CardLayout d_cardLayout;
	private String[] d_methodNames;
	
	@SuppressWarnings("unused")
	private guiPanel[] d_inputPanels;
	
	protected guiComboBox<String> d_methodSelector;
	protected int d_methodType;
	
	private static int s_activePanel = 0;

	public CreateGridPanel() {
		super(new GridBagLayout());
	}
	
	/**
	 * The names act as both combo entries and card keys, so names[i] must label panels[i].
	 * Selecting index 1 shows the card added under names[1], which is panels[1]. Rows: header in
	 * row 0, the selector in row 1, a separator in row 2, and the cards in row 3.
	 */
	protected void setPanels(guiPanel[] panels, guiPanel header, String[] names) {
		d_methodNames = names;
		d_methodBox = new guiComboBox(d_methodNames);
		d_cardLayout = new CardLayout();
		d_cardPanel = new guiPanel(d_cardLayout);
		d_methodBox.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				int index = d_methodBox.getSelectedIndex();
				d_cardLayout.show(d_cardPanel, d_methodNames[index]);
			}
		});
		
		if(header != null) {
			GridBagUtil.add(this, header, 0, 0, 2, 1, 0, 0, 0, 0);
		}
		// With a single panel there is nothing to choose, so the label, the selector and the
		// separator are not added.
		if(panels.length > 1) {
			GridBagUtil.add(this, new guiLabel(Intl.__("Division Method") + ":"), 0, 1, 1, 1, 0, 0, 12, 12, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_methodBox, 1, 1, 1, 1, 0, 0, 11, 0, GridBagConstraints.NONE, 0, 0);
			GridBagUtil.add(this, new guiSeparator(), 0, 2, 3, 1, 0, 0, 12, 0);
		}
		
		for(int i = 0; i < panels.length; i++) {
			d_cardPanel.add(panels[i], names[i]);
			panels[i].setValidateInvisible(false);
		}
		
		GridBagUtil.add(this, d_cardPanel, 0, 3, 3, 1, 0, 0, 0, 0);
				
		// The initial selection comes from a static shared by every instance, so each new panel
		// starts on the same method index.
		d_methodBox.setSelectedIndex(s_activePanel);
	}
	
	public int getSelection(){
		return d_methodBox.getSelectedIndex();
	}
	
	public void setSelection(int select){
		d_methodBox.setSelectedIndex(select);
	}

}
