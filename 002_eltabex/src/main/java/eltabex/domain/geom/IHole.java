package eltabex.domain.geom;

/**
 * A hole (HOLE record): cuts its volume out of the obstructions.
 */
public interface IHole extends FDSObject {
}
