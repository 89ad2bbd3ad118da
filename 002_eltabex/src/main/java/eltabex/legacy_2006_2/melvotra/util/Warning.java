package eltabex.legacy_2006_2.melvotra.util;

public abstract class Warning extends melvotra.util.Warning {
	static final long serialVersionUID = 1L;

	public Warning(String warning, String actionTaken) {
		super(warning, actionTaken);
	}
}
