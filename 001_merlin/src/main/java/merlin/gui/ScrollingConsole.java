package merlin.gui;

import java.awt.Color;
import java.awt.EventQueue;
import java.io.PrintStream;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

/**
 * A read-only text log that scrolls to each new line. Lines may come from any thread.
 */
public class ScrollingConsole extends JScrollPane
{
	private final JTextPane d_text = new JTextPane();

	public ScrollingConsole()
	{
		d_text.setEditable(false);
		setViewportView(d_text);
	}

	public Style getDefaultStyle()
	{
		return d_text.getStyle(StyleContext.DEFAULT_STYLE);
	}

	/** Adds each line the observable reports, in the given colour. */
	public void addUpdater(Observable source, Color color)
	{
		final Style style = d_text.addStyle(null, getDefaultStyle());
		StyleConstants.setForeground(style, color);
		source.addObserver(new Observer()
		{
			public void update(Observable o, Object line)
			{
				addLine(String.valueOf(line), style);
			}
		});
	}

	public void addLine(String line)
	{
		addLine(line, getDefaultStyle());
	}

	private void addLine(final String line, final Style style)
	{
		EventQueue.invokeLater(new Runnable()
		{
			public void run()
			{
				StyledDocument doc = d_text.getStyledDocument();
				try
				{
					doc.insertString(doc.getLength(), line + "\n", style);
				}
				catch (BadLocationException e)
				{
					throw new IllegalStateException(e);
				}
				d_text.setCaretPosition(doc.getLength());
			}
		});
	}

	public void writeText(PrintStream out)
	{
		out.print(d_text.getText());
	}
}
