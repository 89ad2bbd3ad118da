package inferno.data2.ai;

import inferno.data2.ANode;

import java.io.Serializable;

/**
 * Where a group of occupants is headed: the exit node, or null for the nearest exit.
 */
public class Goal implements Serializable {
	static final long serialVersionUID = 1L;

	public ANode node;
}
