/*
 * Shows the model as FDS record text in a read-only styled pane, above an editable area for
 * additional records that are pushed back to the mediator when that area loses focus. As an event
 * observer, update() only raises the d_dirty and d_selDirty flags and repaints; paint() then
 * regenerates the text (updateText) and the highlighting (updateTextSel) on demand. While
 * rendering, Renderer records the character range of each model object, both in an identity map
 * and in a list ordered by start offset. These ranges map in both directions: model selection
 * becomes text highlighting, and a caret selection becomes model selection (updateModelSel). The
 * shared d_renderingRecords flag is a reentrancy guard, so that caret moves and events caused by
 * this class's own rendering are not fed back into it.
 */
package eltabex.recordview;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import eltabex.Actions;
import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.EltaBex;
import eltabex.domain.IPyroObject;
import eltabex.io.fds.FDS;
import eltabex.io.fds.FDSPrintRenderer;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSRenderer;

import melvotra.gui.guiAction;
import melvotra.gui.guiPanel;
import melvotra.util.EventChannel;
import melvotra.util.Events;
import melvotra.util.IEventObserver;
import melvotra.util.theUtil;

/**
 * view of the model as fds records
 */
public class RecordView extends guiPanel implements IEventObserver {
	
	private PyroMod d_mediator;
	
	/**
	 * non-fds editable record area
	 */
	private JTextArea d_unproc;
	
	/**
	 * fds rendered record area
	 */
	private JTextPane d_proc;
	
	private JScrollPane d_procScroller;
	private JScrollPane d_unprocScroller;
	private JSplitPane d_splitter;
	
	/**
	 * whether or not records have been modified (and not applied)
	 * tracked so we only update when necessary
	 */
	private boolean d_modified;
	
	/**
	 * whether our text needs to be regenerated for the model we represent
	 */
	private boolean d_dirty;
	
	/**
	 * whether our selection highlighting is up to date with the model
	 */
	private boolean d_selDirty;
	
	/**
	 * Set while text, highlighting or model selection is being updated; update(), the caret
	 * listener and the update methods return early while it is true.
	 */
	private boolean d_renderingRecords = false;
	
	/**
	 * maps each model object to its corresponding display area within the d_proc jta
	 */
	private Map<IPyroObject,ObjDisp> d_displays; // model object -> displayrange
	
	/**
	 * the same object display objects, in the order they were rendered (sorted by start index)
	 */
	private ArrayList<ObjDisp> d_displayList;
	
	/**
	 * display objects corresponding to the current selection set
	 */
	private ArrayList<ObjDisp> d_selDisplays;
	
	/**
	 * Character range of one object's record text in d_proc, with i2 inclusive; getDisplayIndex
	 * builds one with a null obj purely as a search key.
	 */
	private static class ObjDisp {
		public final IPyroObject obj; // null only on guard object
		public int i1;
		public int i2;
		
		public ObjDisp(IPyroObject obj, int i1, int i2) {
			this.obj = obj; this.i1 = i1; this.i2 = i2;
		}
		
		/**
		 * Moves only the end, so a range that starts at its first fragment stretches to cover a
		 * following fragment.
		 */
		public void append(int i1, int i2) {
			this.i2 = i2;
		}
	}
	
	/**
	 * swing style used for selection highlighting
	 */
	private static final String s_selStyle = "sel";
	
	/**
	 * Both dirty flags start true, so the first paint renders every record and highlights the
	 * current selection.
	 */
	public RecordView(PyroMod mediator) {
		d_mediator = mediator;
		// Lookups on this placeholder return null until updateText installs an identity map.
		d_displays = Collections.EMPTY_MAP; // will be replaced
		d_displayList = new ArrayList<ObjDisp>(0);
		d_selDisplays = d_displayList;
		d_dirty = true; d_selDirty = true;
		d_mediator.getEvents().addObserver(this);
		guiPanel top = new guiPanel();
		{
			top.setLayout(new BorderLayout());
			top.add(new JLabel(Intl.__("Model Records (Read-Only)") + ":"), BorderLayout.NORTH);
			d_proc = new TextPane();
			d_proc.setFont(new Font("monospaced", Font.PLAIN, 11));
			d_proc.setEditable(false);
			// Caret moves made by select() during rendering are ignored; user moves defer
			// updateModelSel to a later event-queue turn.
			d_proc.addCaretListener(new CaretListener() {
				@Override
                public void caretUpdate(CaretEvent e) {
					if (d_renderingRecords)
						return;
					SwingUtilities.invokeLater(new Runnable() {
						@Override
                        public void run() {
							updateModelSel();
						}
					});
				}
			});
			// A left press strips the highlight from previously selected ranges before the new
			// caret selection forms.
			d_proc.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (e.getButton() == MouseEvent.BUTTON1)
						clearSelection();
				}
			});
			d_procScroller = new JScrollPane(d_proc);
			top.add(d_procScroller, BorderLayout.CENTER);
		}
		guiPanel bottom = new guiPanel();
		{
			bottom.setLayout(new BorderLayout());
			bottom.add(new JLabel(Intl.__("Additional Records") + ":"), BorderLayout.NORTH);
			d_unproc = new JTextArea();
			d_unproc.setFont(new Font("SansSerif", Font.PLAIN, 11));
			d_unproc.getDocument().addDocumentListener(new DocumentListener() {
				@Override
                public void changedUpdate(DocumentEvent e) {
					recsModified();
				}
				@Override
                public void insertUpdate(DocumentEvent e) {
					recsModified();
				}
				@Override
                public void removeUpdate(DocumentEvent e) {
					recsModified();
				}
				// Any insert, remove or attribute change marks the area edited; focusLost then
				// pushes it once and resets the flag.
				private void recsModified() {
					d_modified = true;
				}
			});
			d_unproc.addFocusListener(new FocusListener() {
				@Override
                public void focusGained(FocusEvent e) {
				}
				@Override
                public void focusLost(FocusEvent e) {
					if (d_modified) {
						applyChanges();
						d_modified = false;
					}
				}
			});
			d_unprocScroller = new JScrollPane(d_unproc);
			bottom.add(d_unprocScroller, BorderLayout.CENTER);
		}
		d_splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, top, bottom);
		{
		    setLayout(new BorderLayout());
			// The records pane gets 75% of any extra height.
			d_splitter.setResizeWeight(0.75);
			add(d_splitter, BorderLayout.CENTER);
		}
		// remove some conflicting accelerators
        d_proc.getInputMap().put((KeyStroke) Actions.getDeleteAction().getValue(Action.ACCELERATOR_KEY), "none");
        d_proc.getInputMap().put((KeyStroke) Actions.getPasteAction().getValue(Action.ACCELERATOR_KEY), "none");
        d_proc.getInputMap().put((KeyStroke) Actions.getCutAction().getValue(Action.ACCELERATOR_KEY), "none");
        // The copy keystroke keeps its binding, but its action is wrapped so copy() can choose
        // between plain text and whole records.
        Object copyActionKey = d_proc.getInputMap().get((KeyStroke) Actions.getCopyAction().getValue(Action.ACCELERATOR_KEY));
        Action copyAction = d_proc.getActionMap().get(copyActionKey);
        d_proc.getActionMap().put(copyActionKey, new CopyAction(copyAction));
	}
	
	private class CopyAction extends guiAction {
	    private final Action d_baseCopyAction;
	    public CopyAction(Action baseCopyAction) {
	        super("copy");
	        d_baseCopyAction = baseCopyAction;
	    }
	    public void actionPerformed(ActionEvent e) {
	        copy(e, d_baseCopyAction);
	    }
	}
	
	private void copy(ActionEvent e, Action baseCopyAction) {
	    int begin = d_proc.getSelectionStart(); int end = d_proc.getSelectionEnd();
        // With no text range selected (end equal to begin), the selected model objects are copied
        // as FDS records instead.
        if (end > begin)
            baseCopyAction.actionPerformed(e); // ctrl c -> copy
        else
            Actions.doCopy(d_mediator, Toolkit.getDefaultToolkit().getSystemClipboard(), Actions.FDS_DATA_FLAVOR); // ctrl c -> copyRecords
	}
	
	private class TextPane extends JTextPane {
		@Override
		protected void processMouseEvent(final MouseEvent e) {
			// Only the right-button press is handled; release and click never reach super, so the
			// default handling is skipped for that button.
			if (e.getButton() == MouseEvent.BUTTON3) { // popup handler should examine event to see if selection is available
				if (e.getID() != MouseEvent.MOUSE_PRESSED)
					return;
				int newcaret = viewToModel(e.getPoint());
				ObjDisp disp = getDisplay(newcaret);
				// The caret moves only when the click is outside an already selected object, so
				// right-clicking inside a multi-selection keeps it.
				if (disp == null || !d_mediator.getSelectionModel().isSelected(disp.obj))
					d_proc.setCaretPosition(newcaret);
				// Queued after any updateModelSel that the caret move queued, so the popup is
				// built from the updated selection.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
                    public void run() {
						JPopupMenu popup = Actions.getContextMenu(d_mediator.getSelectionModel().getSelection());
						if (popup != null) {
							popup.show(TextPane.this, e.getX(), e.getY());
						}
					}
				});
			} else
				super.processMouseEvent(e);
		}
	}
	
	@Override
    public boolean isModified() {
		return d_modified;
	}

	@Override
    public void setModified(boolean modified) {
		d_modified = modified;
	}

	/**
	 * While d_dirty is set, the next updateText replaces this area's text from the mediator, so
	 * nothing is pushed.
	 */
	public void applyChanges() {
		if (!d_dirty)
			d_mediator.setUnprocessedRecords(d_unproc.getText());
	}
	
	@Override
	public void paint(Graphics g) {
		// Regeneration happens here rather than in update(), so several events before one paint
		// cost a single render.
		updateText(true);
		updateTextSel();
		super.paint(g);
	}
	
	@Override
    public void update(Events events) {
		if (d_renderingRecords)
			return; // can get into infinite loop otherwise
		d_renderingRecords = true;
		boolean updateUnproc = false;
		boolean changed = false; // list render changed for model, or simple selection highlight
		boolean updateSel = false;
		// Model, unprocessed-record or evacuation changes force a full re-render.
		for (EventChannel channel : events.getAffectedChannels(PyroMod.class)) {
			if (channel.containsChange(PyroMod.EVT_MODEL_CHANGED) ||
				channel.containsChange(PyroMod.EVT_UNPROC_RECS_CHANGED) ||
				channel.containsChange(PyroMod.EVT_FDS_EVAC_CHANGED)) {
				updateUnproc = true;
				changed = true;
				break;
			}
		} for (EventChannel channel : events.getAffectedChannels(PyroMod.class)) {
			if (channel.containsChange(PyroMod.EVT_RAST_PROPS)) {
				changed = true;
				break;
			}
		} for (EventChannel channel : events.getAffectedChannels(Object.class, PyroMod.class)) {
			updateSel = true;
			if (!channel.areChangesOnly() || !channel.areChangesExclusiveTo(PyroMod.EVT_SEL)) {
				changed = true;
				break;
			}
		} d_dirty |= changed; d_selDirty |= (changed|updateSel);
		if (d_dirty)
			clearCache();
		repaint();
		d_renderingRecords = false;
	}

	/**
	 * Drops the old document and range tables together, so no stale range can point into new text;
	 * a garbage collection is requested later only if something was held.
	 */
	private void clearCache() {
		boolean modified = (d_displayList.size() > 0) || (d_proc.getDocument().getLength() > 0);
		d_displayList = new ArrayList<ObjDisp>(0);
		d_selDisplays = d_displayList;
		d_displays = Collections.EMPTY_MAP;
		Document textDoc = d_proc.getEditorKit().createDefaultDocument();
		d_proc.setDocument(textDoc);
		if (modified)
			SwingUtilities.invokeLater(new Runnable() {@Override public void run() {System.gc();}});
	}
	
	private void updateText(boolean updateUnproc) {
		if (d_renderingRecords)
			return;
		if (!d_dirty)
			return;
		d_renderingRecords = true;
		d_displayList = new ArrayList<ObjDisp>();
		// Keys compare by reference, so distinct but equal model objects keep separate ranges.
		d_displays = new IdentityHashMap<IPyroObject, ObjDisp>();
		// The scroll offset is saved so it can be restored on a later event-queue turn, after the
		// document swap.
		final int pos = d_procScroller.getVerticalScrollBar().getValue();
		FDSRenderer writer = FDS.newRenderer(d_mediator);
		FDSRenderProps props = EltaBex.getApp_2().getFDSRenderProps();
		// Records are rendered into a fresh document, then installed with a single setDocument
		// call.
		StyledDocument textDoc = (StyledDocument) d_proc.getEditorKit().createDefaultDocument();
		Renderer rend = new Renderer(props, textDoc);
		// Renderer appends ranges in the order the document grows, so d_displayList stays sorted
		// by start offset, as getDisplayIndex requires.
		writer.renderAllObjects(rend);
		d_displayList.trimToSize();
		d_proc.setDocument(textDoc);
		SwingUtilities.invokeLater(new Runnable() { @Override public void run() {
			d_procScroller.getVerticalScrollBar().setValue(pos);
		}});
		if (updateUnproc)
			d_unproc.setText(d_mediator.getUnprocessedRecords());
		d_dirty = false;
		d_renderingRecords = false;
	}
	
	/**
	 * Created once per pane from its own selection colours, so the highlight matches a native
	 * selection.
	 */
	private static Style getSelectionStyle(JTextPane tp) {
		Style selStyle = tp.getStyle(s_selStyle);
		if (selStyle == null) {
			selStyle = tp.addStyle(s_selStyle, null);
			StyleConstants.setBackground(selStyle, tp.getSelectionColor());
			StyleConstants.setForeground(selStyle, tp.getSelectedTextColor());
		} return selStyle;
	}
	
	public void clearSelection() {
		// clear only the selected ranges unless most of the document is selected
		if (d_selDisplays.size() <= 3*d_displayList.size()/4) {
			StyledDocument doc = d_proc.getStyledDocument();
			for (ObjDisp disp : d_selDisplays)
				doc.setCharacterAttributes(disp.i1, disp.i2-disp.i1+1, SimpleAttributeSet.EMPTY, true);
		} else
			d_proc.getStyledDocument().setCharacterAttributes(0, d_proc.getDocument().getLength(), SimpleAttributeSet.EMPTY, true);
	}
	
	public void select(int begin, int end) {
		Style selStyle = getSelectionStyle(d_proc);
		select(selStyle, begin, end);
	}
	
	/**
	 * Styles through the caret selection, which moves the caret; updateTextSel restores it
	 * afterwards.
	 */
	private void select(Style selStyle, int begin, int end) {
		d_proc.setCaretPosition(begin);
		d_proc.moveCaretPosition(end);
		d_proc.setCharacterAttributes(selStyle, true); // uses caret selection
	}
	
	// HIGHLIGHTING
	
	/**
	 * pushes the fds engineModel selection to display highlighting
	 */
	private void updateTextSel() {
		if (d_renderingRecords)
			return;
		if (!d_selDirty)
			return;
		d_renderingRecords = true;
		List<Object> sel = d_mediator.getDeeplySelectedObjs(Object.class);
		Style selStyle = getSelectionStyle(d_proc);
		int oldCaret = d_proc.getCaretPosition();
		clearSelection();
		d_selDisplays = new ArrayList<ObjDisp>();
		for (Object obj : sel) {
			ObjDisp disp = d_displays.get(obj);
			// Deeply selected objects that were not rendered as records have no range to
			// highlight.
			if (disp == null)
				continue; // can't render if doesn't actually refer to model record
			// i2 + 1 is capped at the document length so the range stays inside the text.
			select(selStyle, disp.i1, Math.min(disp.i2 + 1, d_proc.getDocument().getLength()));
			d_selDisplays.add(disp);
		} d_selDisplays.trimToSize();
		// Highlighting leaves the caret on the last object; it is moved to the first selected
		// object's range, or restored with no selection if nothing matched.
		if (d_selDisplays.size() > 0) {
			ObjDisp firstSel = d_selDisplays.get(0);
			d_proc.setCaretPosition(firstSel.i1);
			d_proc.moveCaretPosition(firstSel.i2);
		} else {
			d_proc.setCaretPosition(oldCaret);
			d_proc.moveCaretPosition(oldCaret);
		} d_selDirty = false;
		d_renderingRecords = false;
	}

	private void updateModelSel() {
		if (d_renderingRecords)
			return;
		d_renderingRecords = true;
		// The model selection is cleared and rebuilt with updates paused, so observers see one
		// combined change.
		d_mediator.pauseUpdates();
		d_mediator.getSelectionModel().clearSelection();
		{
			int start = d_proc.getSelectionStart();
			int end = d_proc.getSelectionEnd();
			if (end >= start && !d_displayList.isEmpty()) {
				int beginix = getDisplayIndex(start);
				int endix = getDisplayIndex(end);
				// The candidates run from the range at or before start to the one at or before
				// end. An object is selected when its range [i1,i2] overlaps [start,end]; for
				// example, the range [10,24] overlaps the text selection [20,30].
				for (ObjDisp disp : d_displayList.subList(beginix, endix+1)) { 
					if (start <= disp.i2 && end >= disp.i1)
						d_mediator.getSelectionModel().select(disp.obj);
				}
			}
			// For a bare caret, the guard is dropped before resumeUpdates, so update() can react
			// to what is delivered. For a range, the guard is still set, so update() returns early
			// during resumeUpdates.
			if (start == end) {
				d_renderingRecords = false;
				d_mediator.resumeUpdates();
			} else {
				d_mediator.resumeUpdates();
				d_renderingRecords = false;
			}
		}
	}
	
	/**
	 * Returns the index of the last range starting before cursor, or 0. With starts 0, 10, 25 and
	 * cursor 12, a miss gives -3, decoded to insertion point 2, then stepped back to 1 (start 10).
	 */
	private int getDisplayIndex(int cursor) {
		ObjDisp tdisp = new ObjDisp(null, cursor, cursor); 
		int ix = theUtil.binarySearch(d_displayList, tdisp, new Comparator<ObjDisp>() {
			@Override
			public int compare(ObjDisp o1, ObjDisp o2) {
				return o1.i1 - o2.i1;
			}
		});
		if (ix < 0)
			ix = -1 - ix;
		if (ix > 0)
			ix--;
		return ix;
	}
	
	/**
	 * Gives null when the caret lies outside the chosen range, such as on a newline or on text
	 * with no mapped object.
	 */
	private ObjDisp getDisplay(int caretpos) {
		int ix = getDisplayIndex(caretpos);
		if (ix >= 0 && ix < d_displayList.size()) {
			ObjDisp disp = d_displayList.get(ix);
			return (caretpos >= disp.i1 && caretpos <= disp.i2) ? disp : null;
		} return null;
	}
	
	/**
	 * Measures the document length before and after each base render call to learn the range each
	 * record occupies.
	 */
	private class Renderer extends FDSPrintRenderer {
		
		private final StyledDocument d_doc;
		/**
		 * The source of the previous record; later fragments of one object merge only when they
		 * directly follow it.
		 */
		private IPyroObject d_prev = null;

		public Renderer(FDSRenderProps props, StyledDocument doc) {
			super(new PrintWriter(new DocWriter(doc)), props);
			d_doc = doc;
		}
		
		private int size() {
			return d_doc.getLength();
		}
		
		@Override
		public void render(FDSRenderRecord rec, IPyroObject src) {
			int begin = size();
			super.render(rec, src);
			int end = size();
			
			// Records whose source is null or has no domain are written but get no range, so they
			// can't be selected.
			if (src != null && src.getDomain() != null) {
				if (end > begin)
					end--; // don't include newline
				ObjDisp disp = d_displays.get(src);
				// A first fragment creates the range. A later fragment of the same object, reached
				// after a different object, adds nothing.
				if (disp == null) {
					disp = new ObjDisp(src, begin, end);
					d_displays.put(src, disp);
					d_displayList.add(disp);
				} else if (src == d_prev)
					disp.append(begin, end); // append fragments only if they are in sequence
			} d_prev = src;
		}
	}
	
	/**
	 * Inserts text into the document one line at a time. close and flush do nothing, so text after
	 * the last newline stays in d_buffer.
	 */
	private static class DocWriter extends Writer {
		
		private final StyledDocument d_doc;
		private final StringBuilder d_buffer;
		
		public DocWriter(StyledDocument doc) {
			d_doc = doc;
			d_buffer = new StringBuilder();
		}

		@Override
        public void close() throws IOException {

		}

		@Override
        public void flush() throws IOException {

		}
		
		public int size() {
			return d_doc.getLength() + d_buffer.length();
		}

		@Override
        public void write(char[] cbuf, int off, int len) throws IOException {
			write(new String(cbuf, off, len));
		}
		
		/**
		 * Example: write("ab\ncd") inserts "ab" and buffers "\ncd"; a later write("\n") inserts
		 * "\ncd" and buffers "\n".
		 */
		@Override
        public void write(String str) throws IOException {
			int off = 0;
			for (int endlix = str.indexOf('\n'); endlix >= 0 && endlix >= 0 && endlix < str.length(); endlix = str.indexOf('\n', endlix + 1)) {
				d_buffer.append(str, off, endlix);
				try {
					d_doc.insertString(d_doc.getLength(), d_buffer.toString(), null);
				} catch (BadLocationException e) {
					assert false;
				}
				d_buffer.setLength(0);
				// Starting the next chunk at the newline carries it forward, so each inserted
				// chunk after the first begins with the previous line's newline.
				off = endlix;
			} d_buffer.append(str, off, str.length());
		}
	}
	
}
