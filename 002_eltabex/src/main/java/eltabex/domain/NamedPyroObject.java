/*
 * A domain object identified by an optional name, where two objects are equal when both names are
 * null or the names are equal. Renaming goes through a task whose setter stores the name and fires
 * changedEvt only when the name differs; that setter needs a non-null name.
 */
package eltabex.domain;

import eltabex.domain.tasks.ASetNameTask;

import melvotra.util.Task;

public class NamedPyroObject extends APyroObject implements INamed {
	static final long serialVersionUID = 1;
	private String d_name;

	public NamedPyroObject() {
		this(null);
	}

	public NamedPyroObject(String name) {
		this.d_name = name;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof NamedPyroObject
				&& (d_name == null ? ((NamedPyroObject) obj).d_name == null
						: d_name.equals(((NamedPyroObject) obj).d_name))) {
			return true;
		}
		return false;
	}

	public String getName() {
		return d_name;
	}

	public Task taskSetName(String id) {
		return new ASetNameTask(id) {
			@Override
			protected String getName() {
				return d_name;
			}

			@Override
			protected void setName(String name) {
				if (!name.equals(d_name)) {
					d_name = name;
					changedEvt();
				}
			}
		};
	}

}
