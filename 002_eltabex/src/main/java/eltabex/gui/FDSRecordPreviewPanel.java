/*
 * Renders one or more IPyroObjects as FDS text in a read-only text pane. When the same single
 * record is shown twice in a row, it highlights the fields that changed. setRecord has the
 * renderer collect records, writes each one on a single line into a fresh StyledDocument through
 * DocWriter, and uses FieldRenderer to note the character ranges of changed keys. Those ranges are
 * then selected and given a background colour. d_prevRecs holds the last collected records for the
 * next diff, and d_oldText holds the last displayed text so that identical output does not replace
 * the document.
 */
package eltabex.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import eltabex.domain.IPyroObject;
import eltabex.io.fds.DefaultFieldRenderer;
import eltabex.io.fds.FDSRecord;
import eltabex.io.fds.FDSRecordCollector;
import eltabex.io.fds.FDSRenderProps;
import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.FDSRenderer;
import eltabex.io.fds.IFDSFieldRenderer;

import melvotra.gui.guiPanel;

/**
 * Display an FDS record in a read-only JTextPane.  Attemps to highlight
 * changed properties using an internal protocol.
 */
public class FDSRecordPreviewPanel extends guiPanel
{
    private FDSRenderer d_render;
    private FDSRenderProps d_renderProps;
    private String d_oldText;
    private JTextPane d_textPane;
    private boolean d_invalid;
    /**
     * Starts empty, so the first call never computes a diff.
     */
    private List<FDSRenderRecord> d_prevRecs = Collections.emptyList();


    public FDSRecordPreviewPanel(FDSRenderer render, FDSRenderProps renderProps)
    {
        super(new BorderLayout());
        d_render = render;
        d_renderProps = renderProps;

        d_textPane = new JTextPane();
        d_textPane.setEditable(false);
        d_textPane.setFont(d_textPane.getFont().deriveFont(10.5f));

        JScrollPane jsp = new JScrollPane(d_textPane);

        d_invalid = false; d_oldText = "";

        jsp.setBorder(BorderFactory.createEtchedBorder());

        // The small preferred width leaves horizontal sizing to the enclosing layout, with a
        // preferred height of 70.
        jsp.setPreferredSize(new Dimension(10,70));
        add(jsp, BorderLayout.CENTER);
    }


    /**
     * Non-efficient version of setRecord(java.util.Collection) --- wraps the obj in
     * a list and calls that version.
     * @param obj [may be null]
     */
    public void setRecord(IPyroObject obj, boolean updateChangedProps)
    {
        // A null object becomes an empty list rather than a null collection, so the call still
        // runs through rendering and resets d_prevRecs to empty. Its empty text matches an earlier
        // empty d_oldText, so the view is left alone.
        Collection<? extends IPyroObject> objs =
            (obj==null ? Collections.EMPTY_LIST : Arrays.asList(obj));
        setRecord(objs, updateChangedProps);
    }


    /**
     * Renders the objects into the preview, highlighting changed fields of a
     * single record if requested.
     * @param objs [may be null]
     */
    @SuppressWarnings("unchecked")
    public void setRecord(Collection<? extends IPyroObject> objs, boolean updateChangedProps)
    {
        // A new document is built on every call, so no old styling carries over, and the highlight
        // style is defined on it.
        StyledDocument textDoc = (StyledDocument)d_textPane.getEditorKit().createDefaultDocument();
        Style diffStyle = textDoc.addStyle("diff_style", null);
            StyleConstants.setBackground(diffStyle, new Color(240,216,168));

        // A null collection shows a blank document at once, records its empty text in d_oldText
        // and leaves d_prevRecs as it was.
        if (objs==null)
        {
            d_textPane.setDocument(textDoc);
            d_oldText = "";
            return;
        }

        PrintWriter writer = new PrintWriter(new DocWriter(textDoc));

        FDSRecordCollector recCollector = new FDSRecordCollector(d_renderProps);
        d_render.renderObjects(recCollector, objs);

        FDSRecord.DiffResult diffResult = null;
        IFDSFieldRenderer fieldRenderer = DefaultFieldRenderer.INSTANCE;
        // A diff happens only when highlighting is requested and both the previous and the new
        // render produced exactly one record. For example, rendering two objects, or rendering
        // right after a two-object render, shows no highlight.
        if (updateChangedProps && d_prevRecs.size()==1 && recCollector.getRecords().size()==1)
        {
            FDSRenderRecord oldRec = d_prevRecs.get(0),
                            newRec = recCollector.getRecords().get(0);

            diffResult = oldRec.diff(newRec);

            // The union of added and differing keys is what gets highlighted.
            Set<String> changes = new HashSet<>(diffResult.additional);
            changes.addAll(diffResult.different);

            fieldRenderer = new FieldRenderer(textDoc, changes);
        }

        // Updated before the text comparison, so the next diff compares against this render even
        // if the view is not refreshed.
        d_prevRecs = recCollector.getRecords();

        for (FDSRenderRecord rec : recCollector.getRecords())
        {
            // Pushing and popping the props keeps the single-line override out of the shared
            // FDSRenderProps used by other callers.
            d_renderProps.pushProps();
            d_renderProps.setRenderMultiLine(false);
            rec.renderRecord(writer, d_renderProps, fieldRenderer);
            d_renderProps.popProps();
        }

        // Leave the view untouched if the rendered text hasn't changed.
        try {
            String newText = textDoc.getText(0, textDoc.getLength());
            // Returning here keeps the previous document, its highlights and its caret position
            // unchanged.
            if (newText.equals(d_oldText)) return;
            d_oldText = newText;
        } catch (BadLocationException e) { }

        d_textPane.setDocument(textDoc);

        // Each recorded range is selected by moving the caret from its start to its end, then the
        // diff style replaces that text's attributes. Keys that were never rendered keep a null
        // range and are skipped.
        if (diffResult!=null)
        {
            int[] diffs;
            Map<String,int[]> changeIxes = ((FieldRenderer)fieldRenderer).d_changeIxes;
            Iterator it = changeIxes.values().iterator();
            while(it.hasNext())
            {
                diffs = (int[])it.next();
                if (diffs==null) continue;
                d_textPane.setCaretPosition(diffs[0]);
                d_textPane.moveCaretPosition(diffs[1]);
                d_textPane.setCharacterAttributes(diffStyle, true);

            }
        }
        // Moving the caret back to the start clears the last selection and scrolls to the top.
        d_textPane.setCaretPosition(0);
    }


    /* UTILITY CLASSES */


    private static class DocWriter extends Writer
    {
        private final Document d_doc;

        public DocWriter(Document doc)
        {
            d_doc = doc;
        }

        public int size() { return d_doc.getLength(); }
        public void close() throws IOException { }
        public void flush() throws IOException { }
        public void write(char[] cbuf, int off, int len) throws IOException
        {
            try {
              d_doc.insertString(d_doc.getLength(), new String(cbuf,off,len), null);
            } catch (BadLocationException e) { }
        }
    }


    private static class FieldRenderer implements IFDSFieldRenderer
    {
        private final Document d_doc;
        private Map<String,int[]> d_changeIxes; // null until the key is rendered.

        public FieldRenderer(Document doc, Set<String> changesToLookFor)
        {
            d_doc = doc;

            d_changeIxes = new HashMap<String,int[]>(changesToLookFor.size());
            for (String str : changesToLookFor)
                d_changeIxes.put(str, null);
        }

        /**
         * Because the PrintWriter writes straight through DocWriter into this document, the length
         * before and after the append gives the key's character range. For example, a length of 40
         * followed by rendering "ID=7" records {40,44}.
         */
        public void render(PrintWriter writer, String key, String renderString)
        {
            int begin = d_doc.getLength();
            writer.append(renderString);
            int end = d_doc.getLength();

            // The last rendering of a changed key is the one highlighted.
            if (d_changeIxes.containsKey(key))
            {
                d_changeIxes.put(key, new int[]{begin,end});
            }
        }
    }
}
