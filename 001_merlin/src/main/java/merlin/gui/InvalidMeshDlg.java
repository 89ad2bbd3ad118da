package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.Collection;

import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.vecmath.Point3d;

import inferno.data2.Edge;
import merlin.Intl;

import melvotra.gui.MultiLineLabel;
import melvotra.gui.guiDialog;

/**
 * Lists the invalid edges of the navigation mesh and asks whether to run the simulation anyway;
 * doModal returns BUTTON_OK to continue.
 */
public class InvalidMeshDlg extends guiDialog
{
	public InvalidMeshDlg(JFrame parent, Collection<Edge> edges)
	{
		super(parent, Intl.__("Invalid Mesh"), BUTTON_OK | BUTTON_CANCEL);
		String[] locs = new String[edges.size()];
		int i = 0;
		for (Edge e : edges)
		{
			Point3d m = e.midpoint();
			locs[i++] = String.format("(%.3f, %.3f, %.3f)", m.x, m.y, m.z);
		}
		JScrollPane list = new JScrollPane(new JList(locs));
		list.setPreferredSize(new Dimension(300, 150));
		getDialogPane().setLayout(new BorderLayout(6, 6));
		getDialogPane().add(new MultiLineLabel(String.format(Intl.__(
			"The navigation mesh has %d invalid edges, located at the points below.\nPress OK to run the simulation anyway."),
			edges.size())), BorderLayout.NORTH);
		getDialogPane().add(list, BorderLayout.CENTER);
	}
}
