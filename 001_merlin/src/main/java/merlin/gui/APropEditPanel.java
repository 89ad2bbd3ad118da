/*
 * Base Swing panel that edits one observed properties object through controls laid out in a single
 * row of sections and vertical separators. Subclasses override updateFromProps to copy values into
 * the controls and updateToProps to copy them back. Listeners installed by the init and add
 * helpers run a shared command that validates input and writes it between pause and resume. The
 * update method refreshes the controls when another source changes one of the keys given to the
 * constructor.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractButton;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import merlin.util.MerlinProps;

import melvotra.gui.GridBagUtil;
import melvotra.gui.guiPanel;
import melvotra.gui.guiValueField;

public abstract class APropEditPanel<PropType extends MerlinProps> extends guiPanel
	implements Observer
{
	protected void updateToProps(PropType p) {}
	protected void updateFromProps(PropType p) {}

	/**
	 * Null is ignored, so clearing the properties leaves the controls showing their last values.
	 */
	protected void propsChanged(PropType p)
	{
		if(p == null)
		return;
		updateFromProps(p);
	}

	/**
	 * Observer callback: it returns early when the properties are gone or this panel was the
	 * change source, and it refreshes only if one of the interesting keys changed.
	 */
	public void update(Observable s, Object o)
	{
		PropType p = props();
		if(p == null || p.wasSource(this)) return;
		if(aPropChanged(d_interestingChanges))
			updateFromProps(props());
	}

	public APropEditPanel(Object... interestingChanges)
	{
		super(new GridBagLayout());
		d_interestingChanges = interestingChanges;
		// Shared commit command: finished is true for focus loss and for button or combo actions,
		// and false for live keystrokes. The same flag is passed to validateData for both of its
		// arguments. For live edits the panel itself is handed to pause; otherwise null is passed.
		d_updateToCommand = new IPropEditCommand()
		{
			public void updateProp(boolean finished)
			{
				PropType p = props();
				if(p == null || !validateData(finished, finished)) return;
				Observer obs = finished ? null : APropEditPanel.this;
				p.pause(obs);
				updateToProps(props());
				p.resume();
			}
		};
	}
	protected IPropEditCommand getUpdateToCommand()
	{ return d_updateToCommand; }

	/**
	 * Stores the new target, then refreshes the controls from it; passing null only clears the
	 * reference.
	 */
	public void setProps(PropType p) { d_props.set(p); propsChanged(p); }

	protected PropType props() { return d_props.val(); }
	/**
	 * Both helpers dereference props() directly, so callers need non-null properties, which update
	 * checks before using them.
	 */
	protected boolean propChanged(Object p)
	{ return props().propChanged(p); }
	protected boolean aPropChanged(Object... p)
	{ return props().aPropChanged(p); }

	protected void add(guiPanel p_panel, JComponent p_comp, int col, int row, int top, int left, int bottom, int right)
	{ GridBagUtil.add(p_panel, p_comp, col, row, 1, 1, top, left, bottom, right, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.WEST); }

	/**
	 * Resets the column and section counters, so the next addSection starts again at column 0 with
	 * a fresh leading strut.
	 */
	@Override
	public void removeAll()
	{ super.removeAll(); d_numSections = 0; d_col = 0; }

	/**
	 * Only when d_col is 0 is a 16-pixel horizontal strut placed in column 0. Each section then
	 * takes the next column with inset 3, and its second inset argument is 12 for the first
	 * section and 6 afterwards.
	 */
	protected void addSection(Container p_contain)
	{
		if(d_col == 0)
			GridBagUtil.add(this, Box.createHorizontalStrut(16), d_col++, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0.0, 0.0, GridBagConstraints.CENTER);
		addComponent(p_contain, 3, d_numSections == 0 ? 12 : 6, false);
		d_numSections++;
	}
	protected void addSeparator()
	{
		if(d_numSections <= 0) return;
		addComponent(new JSeparator(SwingConstants.VERTICAL), 0, 6, true);
	}
	private void addComponent(Component p_comp, int p_topinset, int p_bottominset, boolean doSeparator)
	{
		int anchor = GridBagConstraints.CENTER, fill = GridBagConstraints.NONE;
		if(doSeparator)
		{
			fill = GridBagConstraints.VERTICAL;
		}
		// Every component goes into row 0 at the next free column with weighty 1.0; only
		// separators fill vertically.
		GridBagUtil.add(this, p_comp, d_col++, 0, 1, 1, p_topinset, p_bottominset, p_topinset, 0, fill, 0.0, 1.0, anchor);
		GridBagUtil.addHorizontalGlue(this);
	}

	protected void addDefaultTFAction(JTextField... p_comp)
	{ addDefaultTFAction(true, p_comp); }
	protected void addDefaultTFAction(boolean liveState, JTextField... p_comp)
	{ for(JTextField t : p_comp) addTFAction(t, liveState, d_updateToCommand); }
	protected void addTFActions(JTextField p_tf, boolean liveState, IPropEditCommand... p_cmds)
	{
		for(IPropEditCommand cmd : p_cmds)
			addTFAction(p_tf, liveState, cmd);
		addTFAction(p_tf, liveState, d_updateToCommand);
	}
	/**
	 * With liveState, each key release pushes an unfinished update; losing focus always pushes a
	 * finished one.
	 */
	protected void addTFAction(JTextField p_tf, boolean liveState, final IPropEditCommand cmd)
	{
		if(liveState)
		p_tf.addKeyListener(new KeyAdapter()
			{ public void keyReleased(KeyEvent e) { cmd.updateProp(false); } });
		p_tf.addFocusListener(new FocusAdapter()
			{ public void focusLost(FocusEvent e) { cmd.updateProp(true); } });
	}

	protected <T extends guiValueField> T initValueField(T p_vf, IPropEditCommand... p_cmds)
	{ return initValueField(p_vf, true, p_cmds); }
	/**
	 * Shrinks the preferred height by 2 pixels and sets 7 columns, then wires the given commands
	 * followed by the default command.
	 */
	protected <T extends guiValueField> T initValueField(T p_vf, boolean liveState, IPropEditCommand... p_cmds)
	{
		Dimension d = p_vf.getPreferredSize();
		d.height -= 2;
		p_vf.setPreferredSize(d);
		p_vf.setColumns(7);
		addTFActions(p_vf, liveState, p_cmds);
		return p_vf;
	}

	protected void addDefaultListener(AbstractButton... p_comp)
	{ for(AbstractButton b : p_comp) addActionListener(b, d_updateToCommand); }
	protected void addActionListeners(AbstractButton p_b, IPropEditCommand... p_cmds)
	{
		for(IPropEditCommand cmd : p_cmds)
			addActionListener(p_b, cmd);
		addActionListener(p_b, d_updateToCommand);
	}
	protected void addActionListener(AbstractButton p_b, final IPropEditCommand p_cmd)
	{ p_b.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { p_cmd.updateProp(true); } }); }

	/**
	 * Every combo action commits through the default command with finished set to true.
	 */
	protected <T extends JComboBox> T initComboBox(T p_comp)
	{
		Dimension d = p_comp.getPreferredSize();
		d.height -= 2;
		p_comp.setPreferredSize(d);
		p_comp.addActionListener(new ActionListener()
			{ public void actionPerformed(ActionEvent e)
			  { d_updateToCommand.updateProp(true); } });
		return p_comp;
	}

	protected <T extends AbstractButton> T initButton(T p_b, IPropEditCommand... p_cmds)
	{
		// Only plain JButtons lose 4 pixels of preferred height; other buttons keep their size.
		if(p_b instanceof JButton)
		{
			Dimension d = p_b.getPreferredSize();
			d.height -= 4;
			p_b.setPreferredSize(d);
		}
		addActionListeners(p_b, p_cmds);
		return p_b;
	}

	////////////////////////////////////////
	////////////////////////////////////////
	// reference for easy let go of props (avoid memory leaks)
	private final MerlinProps.WeakRef<PropType> d_props = new MerlinProps.WeakRef<PropType>(this);
	/**
	 * Property keys checked by aPropChanged in update to decide whether a refresh is needed.
	 */
	private final Object[] d_interestingChanges;
	private final IPropEditCommand d_updateToCommand;
	/**
	 * Next free grid column in row 0; d_numSections counts the sections added since the last
	 * removeAll.
	 */
	private int d_col = 0;
	int d_numSections = 0;
}
