package eltabex.io.fds;

import java.util.Set;

import eltabex.domain.IPyroObject;

import melvotra.util.LinkedIdentityHashSet;

/**
 * The outcome of a parse: the warnings raised and the model objects extracted.
 */
public class FDSParseResult {
	
	public final FDSWarningReport warningReport = new FDSWarningReport();
	
	public final Set<IPyroObject> extractedObjs = new LinkedIdentityHashSet<IPyroObject>();
	
}
