package melvotra.io;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.util.ArrayList;
import java.util.List;

/**
 * Clipboard contents holding an object in its own flavor and/or text as the string flavor. A null
 * part is not offered.
 */
public class ObjectSelection implements Transferable, ClipboardOwner {
	private final Object d_data;
	private final String d_text;
	private final DataFlavor d_dataFlavor;

	public ObjectSelection(Object data, String text, DataFlavor dataFlavor) {
		d_data = data;
		d_text = text;
		d_dataFlavor = dataFlavor;
	}

	public DataFlavor[] getTransferDataFlavors() {
		List<DataFlavor> flavors = new ArrayList<DataFlavor>(2);
		if (d_data != null)
			flavors.add(d_dataFlavor);
		if (d_text != null)
			flavors.add(DataFlavor.stringFlavor);
		return flavors.toArray(new DataFlavor[flavors.size()]);
	}

	public boolean isDataFlavorSupported(DataFlavor flavor) {
		return (d_data != null && flavor.equals(d_dataFlavor)) || (d_text != null && flavor.equals(DataFlavor.stringFlavor));
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
		if (d_data != null && flavor.equals(d_dataFlavor))
			return d_data;
		if (d_text != null && flavor.equals(DataFlavor.stringFlavor))
			return d_text;
		throw new UnsupportedFlavorException(flavor);
	}

	/** The contents stay readable by whoever took them; nothing is held for the clipboard. */
	public void lostOwnership(Clipboard clipboard, Transferable contents) {
	}
}
