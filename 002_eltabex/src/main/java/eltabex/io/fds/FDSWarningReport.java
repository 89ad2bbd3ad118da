/*
 * Holds the warnings raised while parsing FDS input and shows them to the user, either in a modal
 * dialog or, when suppressed, as text on standard output.
 */
package eltabex.io.fds;

import java.awt.Component;

import eltabex.Intl;

import melvotra.gui.WarningDlg;
import melvotra.util.WarningReport;

public class FDSWarningReport extends WarningReport<FDSParseWarning> {
	public FDSWarningReport() {
		// The report's columns come from FDSParseWarning's info types and descriptions.
		super(
			FDSParseWarning.class,
			FDSParseWarning.getWarningInfoTypes(),
			FDSParseWarning.getWarningInfoDescriptions(),
			FDSParseWarning.WARNINGINFO_LINE_NUMBER
		);
	}
	
	/**
	 * Returns true whenever any warnings exist, whether shown or printed; an empty report displays
	 * nothing and returns false.
	 */
	public boolean showWarnings(Component parent, boolean suppress) {
		if(!(isEmpty())) {
			if(!(suppress)) {
				WarningDlg dlg = WarningDlg.create(parent,
						Intl.__("FDS Import Warnings"),
						Intl.__("There were some problems reading the FDS data.  ") +
						Intl.__("The following table lists the problems and how they " +
								"were resolved by EltaBex."),
							this);
				dlg.doModal();
			} else {
				// no dialog: print the report to the console instead
				System.out.println("FDS Warnings:\n" + prepareReport());
			}
			return true;
		}
		return false;
	}
	
	public boolean showWarnings(boolean suppress) {
		return showWarnings(null, suppress);
	}
}
