package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import merlin.Intl;
import merlin.data.MerlinData;

import melvotra.gui.DlgListener;
import melvotra.gui.GridBagUtil;
import melvotra.gui.IEditor;
import melvotra.gui.guiAction;
import melvotra.gui.guiDialog;
import melvotra.gui.guiPanel;

/**
 * <P>The base class for Manager Dialogs. The manager dialog consists of
 * <OL><LI> a List of Records to edit; and
 * <LI> an Editor for the selected Record.
 * </OL>
 */
public class ManagerDlg<T, M extends ManagerDlg.IManager<T>> extends guiDialog
	implements ListSelectionListener, DlgListener, Observer, ActionListener
{
	/** The records a manager dialog edits. */
	public interface IManager<T>
	{
		public String describe(T obj);

		/** The records in list order. */
		public Collection getSorted();

		public int size();
	}

	/** Base of the delete action; bound to the Delete key in the record list. */
	public abstract class DeleteAction extends guiAction
	{
		public DeleteAction()
		{
			super(Intl.__("Delete..."));
			putValue(KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true));
		}
	}

	public class RecordList extends guiPanel implements ListSelectionListener
	{
		private final JList d_list;
		private final JScrollPane d_jsp;
		private final List<ListSelectionListener> d_listeners = new ArrayList<ListSelectionListener>();
		/**
		 * Set while the model is cleared and refilled, so the JList's selection events from that
		 * rebuild never reach listeners.
		 */
		private boolean d_suppressNotify = false;

		public RecordList()
		{
			d_list = new JList();
			d_list.addListSelectionListener(this);
			d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			d_jsp = new JScrollPane(d_list);
			d_jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			d_jsp.setPreferredSize(new Dimension(120, 180));
			setLayout(new BorderLayout());
			add(d_jsp, BorderLayout.CENTER);
		}

		public int getSelectedIx()
		{
			return d_list.getSelectedIndex();
		}

		@SuppressWarnings("unchecked")
		public T getItem(int ix)
		{
			return (T) d_list.getModel().getElementAt(ix);
		}

		/** Selects the record at ix and loads it into the editor. */
		public void select(int ix)
		{
			d_list.setSelectedIndex(ix);
			valueChanged();
		}

		/** Selects the record and loads it into the editor. */
		public void select(T obj)
		{
			d_list.setSelectedValue(obj, true);
			valueChanged();
		}

		public void setModel(M mgr, ListCellRenderer ren)
		{
			d_list.setCellRenderer(ren);
			d_list.setModel(new DefaultListModel());
			updateModelView(mgr);
		}

		@SuppressWarnings("unchecked")
		public void updateModelView(M mgr)
		{
			DefaultListModel model = (DefaultListModel) d_list.getModel();
			Object selected = d_list.getSelectedValue();
			int scrIx = d_jsp.getVerticalScrollBar().getValue();
			d_suppressNotify = true;
			model.clear();
			for (Object obj : mgr.getSorted())
				model.addElement(obj);
			d_suppressNotify = false;
			d_jsp.getVerticalScrollBar().setValue(Math.min(scrIx, d_jsp.getVerticalScrollBar().getMaximum()));
			// Keeps the previous selection when that record is still listed; otherwise the first
			// row is selected.
			if (model.contains(selected))
				d_list.setSelectedValue(selected, false);
			else
				d_list.setSelectedIndex(0);
		}

		public void addListener(ListSelectionListener listener)
		{
			d_listeners.add(listener);
		}

		private void valueChanged()
		{
			int newIx = d_list.getSelectedIndex();
			valueChanged(new ListSelectionEvent(this, newIx, newIx, false));
		}

		public void valueChanged(ListSelectionEvent e)
		{
			if (d_suppressNotify)
				return;
			for (ListSelectionListener lis : d_listeners)
				lis.valueChanged(e);
		}

		public int getNumItems()
		{
			return d_list.getModel().getSize();
		}
	}

	public static final String KEY = "KEY";
	private MerlinData d_data;
	private M d_mgr;
	private final guiPanel d_actPanel;
	private final guiPanel d_edPanel;
	private final ListCellRenderer d_ren = new ManagedListCellRen();
	private final RecordList d_recs = new RecordList();
	private IEditor<T> d_editor;
	/**
	 * Row of the record loaded in the editor, or -1 when none.
	 */
	protected int d_edix = -1;

	protected ManagerDlg(JFrame owner, String title)
	{
		super(owner, title, BUTTON_OK | BUTTON_APPLY | BUTTON_CANCEL);
		d_recs.addListener(this);
		addDlgListener(this);

		CloseListener closeLis = new CloseListener();
		KeyStroke closeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		getRootPane().unregisterKeyboardAction(closeKey);
		getRootPane().registerKeyboardAction(closeLis, closeKey, JComponent.WHEN_IN_FOCUSED_WINDOW);

		// Closing reports the Close button, so unsaved edits can still be handled.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		removeWindowListener(d_cancelListener);
		addWindowListener(closeLis);

		Container content = getDialogPane();
		content.setLayout(new BorderLayout());
		guiPanel panel = new guiPanel(new GridBagLayout());
		d_edPanel = new guiPanel(new GridBagLayout());
		content.add(panel, BorderLayout.WEST);
		content.add(d_edPanel, BorderLayout.CENTER);

		d_actPanel = new guiPanel(new GridBagLayout());
		GridBagUtil.add(d_actPanel, Box.createGlue(), 0, 100, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 1.0, 1.0);

		GridBagUtil.add(panel, d_recs, 0, 0, 1, 1, 0, 0, 12, 12, GridBagConstraints.BOTH, 1.0, 1.0);
		GridBagUtil.add(panel, d_actPanel, 0, 1, 1, 1, 0, 0, 0, 12, GridBagConstraints.BOTH, 1.0, 0.0);
	}

	public void actionPerformed(ActionEvent evt)
	{
		d_status = BUTTON_CLOSE;
		fireButtonPressed(BUTTON_CLOSE);
	}

	public RecordList getList()
	{
		return d_recs;
	}

	public MerlinData getMerlinData()
	{
		return d_data;
	}

	public void valueChanged(ListSelectionEvent e)
	{
		if (e.getValueIsAdjusting())
			return;
		int ix = getList().getSelectedIx();
		if (d_edix == ix)
			return;
		if (0 <= d_edix && d_edix < d_mgr.size() && d_editor.isModified())
		{
			switch (showConfirm())
			{
			case JOptionPane.YES_OPTION:
				if (!handleYes())
				{
					handleCancel();
					return;
				}
				break;
			case JOptionPane.NO_OPTION:
				break;
			default:
				handleCancel();
				return;
			}
		}
		handleNo(ix);
	}

	/** Validates and commits the record in the editor; false leaves the user on it. */
	protected boolean handleYes()
	{
		T edObj = getList().getItem(d_edix);
		if (!d_editor.getEditorPanel().validateData())
		{
			d_recs.select(d_edix);
			return false;
		}
		commit(edObj);
		return true;
	}

	protected void handleNo(int ix)
	{
		d_edix = ix;
		d_editor.init(d_edix > -1 ? getList().getItem(d_edix) : null);
	}

	protected void handleCancel()
	{
		d_recs.select(d_edix);
	}

	public int showConfirm()
	{
		T edObj = getList().getItem(d_edix);
		String msg = Intl.__("Save changes to: ") + d_mgr.describe(edObj) + Intl.__("?");
		return JOptionPane.showConfirmDialog(this, msg);
	}

	public void okPressed()
	{
		applyPressed();
	}

	public void resetPressed()
	{
	}

	public void helpPressed()
	{
	}

	public void cancelPressed()
	{
	}

	public void closePressed()
	{
		if (d_editor.isModified())
		{
			switch (showConfirm())
			{
			case JOptionPane.YES_OPTION:
				if (handleYes())
				{
					handleNo(d_edix);
					setVisible(false);
				}
				else
					handleCancel();
				break;
			case JOptionPane.NO_OPTION:
				handleNo(d_edix);
				setVisible(false);
				break;
			default:
				handleCancel();
			}
		}
		else
			setVisible(false);
	}

	private void commit(T edObj)
	{
		d_data.pauseUpdates();
		d_editor.commit(edObj);
		d_data.resumeUpdates();
	}

	/**
	 * Commits the changes to the selected record.
	 */
	public void applyPressed()
	{
		if (d_editor.isModified())
		{
			commit(getList().getItem(getList().getSelectedIx()));
			getList().repaint();
		}
	}

	public boolean validateData()
	{
		return d_editor.getEditorPanel().validateData();
	}

	protected void init(MerlinData data, M mgr, IEditor<T> ed, Action[] actions)
	{
		if (d_editor != null)
			d_editor.removeObserver(this);
		d_data = data;
		d_mgr = mgr;
		d_editor = ed;
		d_recs.setModel(mgr, d_ren);
		d_edix = -1;
		if (d_mgr.size() > 0)
			d_recs.select(0);
		d_actPanel.removeAll();
		for (int i = 0; i < actions.length; ++i)
		{
			KeyStroke k = (KeyStroke) actions[i].getValue(KEY);
			if (k != null)
			{
				d_recs.d_list.getInputMap().put(k, "released" + i);
				d_recs.d_list.getActionMap().put("released" + i, actions[i]);
			}
			GridBagUtil.add(d_actPanel, new JButton(actions[i]), 0, i, 1, 1, 0, 0,
				i == actions.length - 1 ? 0 : 6, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0);
		}

		d_edPanel.removeAll();
		GridBagUtil.add(d_edPanel, d_editor.getEditorPanel(), 0, 0, 1, 1, 0, 0, 0, 0,
			GridBagConstraints.BOTH, 1.0, 1.0, GridBagConstraints.NORTHWEST);
		d_editor.addObserver(this);
		pack();
	}

	/** Repaints the list so the unsaved-changes marker follows the editor. */
	public void update(Observable o, Object arg)
	{
		d_recs.repaint();
	}

	private class CloseListener extends WindowAdapter implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			close();
		}

		@Override
		public void windowClosing(WindowEvent e)
		{
			close();
		}

		private void close()
		{
			d_status = BUTTON_CLOSE;
			fireButtonPressed(BUTTON_CLOSE);
		}
	}

	private class ManagedListCellRen extends DefaultListCellRenderer
	{
		private final Font d_italic = new Font("SansSerif", Font.ITALIC, 11);
		private final Font d_plain = new Font("SansSerif", Font.PLAIN, 11);

		@SuppressWarnings("unchecked")
		@Override
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
			boolean cellHasFocus)
		{
			Component c = super.getListCellRendererComponent(list, d_mgr.describe((T) value), index, isSelected,
				cellHasFocus);
			// Italic marks the row loaded in the editor when it has unsaved changes.
			c.setFont(index == d_edix && d_editor.isModified() ? d_italic : d_plain);
			return c;
		}
	}
}
