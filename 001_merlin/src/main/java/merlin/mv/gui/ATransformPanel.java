/*
 * Base panel for transform manipulators, with an optional normal/copy mode section and a
 * completion section holding transform and cancel buttons. The constructor builds the completion
 * panel and, when maxCopies is positive, adds the mode panel as the first section. Subclasses add
 * their own sections and call addCompletionPanel where the buttons should appear. propsChanged
 * forwards the manipulator to both nested panels, which read and write its copy count and trigger
 * transform or cancel.
 */
package merlin.mv.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;

import javax.swing.AbstractButton;
import javax.swing.JButton;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.IPropEditCommand;
import merlin.manip.ATransformManip;

import melvotra.gui.GridBagUtil;
import melvotra.gui.LinkStatus;
import melvotra.gui.guiButtonGroup;
import melvotra.gui.guiIntField;
import melvotra.gui.guiLabel;
import melvotra.gui.guiRadioButton;
import melvotra.util.IntVR;

public abstract class ATransformPanel<T extends ATransformManip>
	extends APropEditPanel<T>
{
	private final MerlinData d_data;

	private final ModePanel d_modePnl;

	private final CompletionPanel d_completionPanel;

	/**
	 * This is called from the base constructor before subclass field initializers run, so
	 * implementations must not rely on their own instance fields.
	 */
	protected abstract String getXformName();

	public ATransformPanel(MerlinData data, int maxCopies)
	{
		super();

		d_data = data;

		d_completionPanel = new CompletionPanel(getXformName());

		// A maxCopies of zero or less leaves d_modePnl null, and both places that use it check for
		// that.
		if (maxCopies > 0)
			d_modePnl = new ModePanel(maxCopies);
		else
			d_modePnl = null;

		if (d_modePnl != null)
			addSection(d_modePnl);
	}

	/**
	 * The constructor does not call this, so a subclass that never calls it shows no transform or
	 * cancel buttons.
	 */
	protected void addCompletionPanel()
	{
		addSeparator();
		addSection(d_completionPanel);
	}

	protected void propsChanged(T props)
	{
		if (d_modePnl != null)
			d_modePnl.setProps(props);

		d_completionPanel.setProps(props);
	}

	private static class ModePanel
		extends APropEditPanel<ATransformManip>
	{
		private final guiRadioButton d_normalBtn = initButton(new guiRadioButton(Intl.__("Normal Mode")));
		private final guiRadioButton d_copyBtn = initButton(new guiRadioButton(Intl.__("Copy Mode")));
		private final guiIntField d_copiesFld;

		public ModePanel(int maxCopies)
		{
			// Listens for COPY_MODE_CHANGED so the radio buttons follow copy-mode changes made on
			// the manipulator.
			super(ATransformManip.COPY_MODE_CHANGED);

			d_copiesFld = initValueField(
				new guiIntField(IntVR.between(1, maxCopies, true, true)));

			guiLabel copiesLbl = new guiLabel(Intl.__("Copies") + ":");

			// Ties the copies field and its label to the Copy Mode button.
			LinkStatus.link(d_copyBtn, new Component []{d_copiesFld, copiesLbl});

			new guiButtonGroup(new AbstractButton[]{d_normalBtn, d_copyBtn});

			// Normal / Copy
			GridBagUtil.add(this, d_normalBtn, 0, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_copyBtn, 0, 1, 1, 1, 6, 0, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

			// With maxCopies of 1 the count field is never laid out, so copy mode stores whatever
			// value the field holds within its 1 to maxCopies range.
			if (maxCopies > 1)
			{
				// Copies N
				GridBagUtil.add(this, copiesLbl, 1, 1, 1, 1, 6, 6, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
				GridBagUtil.add(this, d_copiesFld, 2, 1, 1, 1, 6, 6, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			}
		}

		protected void updateToProps(ATransformManip props)
		{
			// A copy count of 0 stands for normal mode. For example, Copy Mode with 3 in the field
			// stores 3, while Normal Mode stores 0 whatever the field holds.
			props.setNumCopies(d_copyBtn.isSelected() ? d_copiesFld.getValue().intValue() : 0);
		}

		protected void updateFromProps(ATransformManip props)
		{
			int numCopies = props.getNumCopies();

			// Any positive count selects Copy Mode and shows the count; 0 or less selects Normal
			// Mode and leaves the field as it was.
			if (numCopies > 0)
			{
				d_copyBtn.setSelected(true);
				d_copiesFld.setValue(numCopies);
			}
			else
				d_normalBtn.setSelected(true);
		}
	}

	private static class CompletionPanel
		extends APropEditPanel<ATransformManip>
	{
		private final JButton d_xformBtn, d_cancelBtn;
		private final String d_baseXformName;

		public CompletionPanel(String baseXformName)
		{
			// Listens for cancel, transform, transform-change and copy-mode events so the button
			// state and label stay current.
			super(ATransformManip.CANCELLED, ATransformManip.OBJS_TRANSFORMED,
				ATransformManip.TRANSFORM_CHANGED, ATransformManip.COPY_MODE_CHANGED);

			d_baseXformName = baseXformName;

			// The button starts with the longer copy-mode label, so the shared size computed below
			// also fits the shorter base name.
			d_xformBtn = initButton(new JButton(getCopyModeName()),
				new IPropEditCommand()
				{
					public void updateProp(boolean onAction)
					{
						props().transform();
					}
				});

			d_cancelBtn = initButton(new JButton(Intl.__("Cancel")),
				new IPropEditCommand()
				{
					public void updateProp(boolean onAction)
					{
						props().cancel();
					}
				});

			GridBagUtil.add(this, d_xformBtn, 0, 0, 1, 1, 0, 0, 0, 0,
				GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);
			GridBagUtil.add(this, d_cancelBtn, 0, 1, 1, 1, 6, 0, 0, 0,
				GridBagConstraints.NONE, 0, 0, GridBagConstraints.WEST);

			// Both buttons get the wider preferred width and the transform button's height. For
			// example, widths of 90 and 60 give both buttons a width of 90.
			int height = d_xformBtn.getPreferredSize().height;

			int width = Math.max(d_xformBtn.getPreferredSize().width,
				d_cancelBtn.getPreferredSize().width);

			// make both the same size.
			Dimension sz = new Dimension(width, height);

			d_xformBtn.setPreferredSize(sz);
			d_cancelBtn.setPreferredSize(sz);
		}

		private String getCopyModeName()
		{
			return Intl.__("Copy") + "/" + d_baseXformName;
		}

		protected void updateFromProps(ATransformManip props)
		{
			d_xformBtn.setEnabled(props.canTransform());
			d_cancelBtn.setEnabled(props.canTransform());

			// A count of 0 shows the plain transform name; any other count shows "Copy/" followed
			// by that name.
			String name = (props.getNumCopies() == 0) ? d_baseXformName :
				getCopyModeName();

			d_xformBtn.setText(name);
		}
	}
}
