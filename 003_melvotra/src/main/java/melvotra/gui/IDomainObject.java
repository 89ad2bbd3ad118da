package melvotra.gui;

/**
 * An object that belongs to a domain (a Mediator).
 */
public interface IDomainObject<D> {

	public D getDomain();

	public void setDomain(D domain);
}
