package eltabex.util;

/**
 * The editor's name for melvotra.scene3d.Rectifier, whose static rectify(min, max) orders two
 * corners componentwise.
 */
public class Rectifier extends melvotra.scene3d.Rectifier {
}
