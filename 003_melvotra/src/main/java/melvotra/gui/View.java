package melvotra.gui;

/**
 * A view of a Document; the document calls update when it changes.
 */
public abstract class View {

	public abstract void update(Document doc);
}
