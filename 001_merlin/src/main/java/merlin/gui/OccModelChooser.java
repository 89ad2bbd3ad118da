/*
 * Resizable dialog showing one toggle button per available 3D model name, so the user can enable
 * or disable models for a profile. Buttons are kept in a map in insertion order, which sets both
 * the panel order and the order getSelectedModels returns. The panel's preferred size is computed
 * from one button's size and recomputed on every resize, so the flow layout wraps to the dialog
 * width inside a scroll pane. Preview images are fetched on a background thread the first time the
 * dialog is shown; until then each button shows the default image.
 */
package merlin.gui;

import static merlin.Intl.__;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.image.FilteredImageSource;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

import merlin.util.MerlinUtil;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiDialog;
import melvotra.gui.guiLabel;
import melvotra.gui.guiPanel;

@SuppressWarnings("serial")
public class OccModelChooser extends guiDialog implements ComponentListener {

	private guiPanel d_selectorPanel;

	/**
	 * Preferred size of the first button, used as the cell size for every button when computing
	 * the panel size.
	 */
	private Dimension d_szBtn;
	private int d_vgap, d_hgap;
	private Map<String,ModelImageButton> d_buttonMap;

	/**
	 * Set once the image loading thread has been started, so later show events do not start
	 * another one.
	 */
	private boolean d_loaded;

	
	public OccModelChooser(JDialog par,Collection<String> availModels) {
		super(par,__("3D Model"),BUTTON_OK | BUTTON_CANCEL);
		init(availModels);
	}
	
	public OccModelChooser(JFrame par,Collection<String> availModels) {
		super(par,__("3D Model"),BUTTON_OK | BUTTON_CANCEL);

		init(availModels);
	}
	
	private void init(Collection<String> availModels) {
		setResizable(true);
		
		d_loaded = false;
		d_szBtn = null;
		d_hgap = 6; d_vgap = 4;
		
		d_buttonMap = new LinkedHashMap<String,ModelImageButton>();
		
		d_selectorPanel = new guiPanel(new FlowLayout(FlowLayout.LEFT, d_hgap, d_vgap));
		
		for (String modelName : availModels) {
			ModelImageButton btn = new ModelImageButton(modelName);
			d_buttonMap.put(modelName, btn);
			d_selectorPanel.add(btn);
			if (d_szBtn == null) {
				d_szBtn = btn.getPreferredSize();
			}
		}
		
		// With no models there is no button to measure, so a throwaway button supplies the cell
		// size and calcPreferredSize never meets a null size.
		if (availModels.isEmpty()) {
			d_szBtn = new ModelImageButton("foo").getPreferredSize();
		}

		guiLabel instrLbl = new guiLabel(__("Click to enable or disable 3D models for this profile."));
		JButton clearAllBtn = new JButton(new ClearAllAction());
		
		d_selectorPanel.setPreferredSize(calcPreferredSize(640));
		
		setSize(640,480);

		JScrollPane selectorSp = new JScrollPane(d_selectorPanel);

		guiPanel my = getDialogPane();
		my.setLayout(new GridBagLayout());
				
		GridBagUtil.add(my, instrLbl, 0, 0, 1, 1, 0, 0, 6,
				0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST);
		
		GridBagUtil.add(my, clearAllBtn, 1, 0, 1, 1, 0, 0, 6,
				0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.EAST);
		
		GridBagUtil.add(my, selectorSp, 0, 1, 2, 1, 0, 0, 0,
				0, GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.WEST);
		
		addComponentListener(this);
	}
	
	/**
	 * Fits as many cells as the width allows, each a button width plus the horizontal gap, with
	 * one extra gap at the left edge. For w = 640, 100 x 80 buttons and 12 models: ncol = (640 -
	 * 6) / 106 = 5, nrow = ceil(12 / 5) = 3, giving 536 x 256. Both counts are at least 1, so a
	 * narrow width or an empty model list still yields one cell.
	 */
	private Dimension calcPreferredSize(int w) {
		int ncol = Math.max(1,(w - d_hgap)/(d_szBtn.width + d_hgap));
		int nrow = Math.max(1,(int)Math.ceil(((double)d_buttonMap.size())/ncol));
		
		int wd = ncol*(d_szBtn.width + d_hgap)+d_hgap;
		int ht = nrow*(d_szBtn.height + d_vgap)+d_vgap;
		
		return new Dimension(wd,ht);
	}
	
	public boolean validateData() {
		boolean ok = super.validateData();
		if (!ok) {
			return ok;
		}
		
		if (getSelectedModels().isEmpty()) {
			showMessageBox(__("Please select at least one 3D model."));
			return false;
		}
		
		return true;
	}
	
	/**
	 * A model ends up selected if its name is in the collection, or if it was already selected and
	 * addToCurrent is true. Names with no button are ignored. With A selected and names {B}, true
	 * gives A and B, while false gives only B.
	 */
	public void selectModels(Collection<String> name, boolean addToCurrent) {
		for (String modelName : d_buttonMap.keySet()) {
			ModelImageButton btn = d_buttonMap.get(modelName);
			boolean current = btn.isSelected();
			boolean newSel = name.contains(modelName) || (current && addToCurrent);
			btn.setSelected(newSel);
		}
	}
	
	public Collection<String> getSelectedModels() {
		Collection<String> ret = new ArrayList<String>();
		for (String modelName : d_buttonMap.keySet()) {
			ModelImageButton btn = d_buttonMap.get(modelName);
			if (btn.isSelected()) {
				ret.add(modelName);
			}
		}
		return ret;
	}
	
	public void componentHidden(ComponentEvent e) {
	}

	public void componentMoved(ComponentEvent e) {
	}

	/**
	 * Uses the dialog's width rather than the viewport's, and invalidates the panel so the scroll
	 * pane lays it out again with the new wrap.
	 */
	public void componentResized(ComponentEvent e) {
		Dimension pSz = calcPreferredSize(getSize().width);
		d_selectorPanel.setPreferredSize(pSz);
		d_selectorPanel.invalidate();
	}
	
	private void loadImages() {
		for (String modelName : d_buttonMap.keySet()) {
			ModelImageButton btn = d_buttonMap.get(modelName);
			Image img = MerlinUtil.get3dModelPreviewImage(modelName);
			Icon selIcon = new ImageIcon(img);
			// Grays the preview for the unselected state, since the filter brightens pixels and
			// applies a 50 percent gray level. The selected state keeps the full-color image.
			GrayFilter grayFilt = new GrayFilter(true,50);
			Image gray = btn.createImage(new FilteredImageSource(img.getSource(),grayFilt));
			Icon deselIcon = new ImageIcon(gray);
			btn.setIcons(selIcon, deselIcon);
		}
	}
	
	public void componentShown(ComponentEvent e) {
		if (!d_loaded) {
			// preview images only need to be loaded once
			d_loaded = true;
			new Thread(new Runnable() {
				public void run() {
					loadImages();
				}
			}).start();
		}
	}

	private static class ModelImageButton extends JToggleButton {
		public ModelImageButton(String text) {
			super(text, new ImageIcon(MerlinUtil.DEFAULT_OCCMODEL_IMAGE));
			
			setVerticalTextPosition(SwingConstants.BOTTOM);
			setHorizontalTextPosition(SwingConstants.CENTER);
			
			Insets ins = getMargin();
			// Copies the left margin into the top margin, so the icon above the text gets the same
			// padding as the sides.
			ins.top = ins.left;
			setMargin(ins);
		}
		
		public void setIcons(Icon selectedIcon, Icon deselectedIcon) {
			setIcon(deselectedIcon);
			setSelectedIcon(selectedIcon);
		}
	}
	
	private class ClearAllAction extends AbstractAction {

		public ClearAllAction() {
			super(__("Clear All"));
		}

		/**
		 * An empty name set with addToCurrent false deselects every button.
		 */
		public void actionPerformed(ActionEvent e) {
			selectModels(Collections.<String>emptySet(), false);
		}
	}
}
