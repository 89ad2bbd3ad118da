package melvotra.gui;

/**
 * Default dialog listener: ignores every button unless a subclass overrides it.
 */
public abstract class DDlgListener extends AbstractDlgListener {
}
