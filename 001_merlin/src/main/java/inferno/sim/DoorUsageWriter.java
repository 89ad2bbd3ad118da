/*
 * Writes a comma-separated table of door usage over time: one header line, then one row per
 * writeFrame call. The constructor fixes the column set once, as the door nodes sorted by name
 * ignoring case, plus queue columns only when reactive steering is off, so every row matches the
 * header. Each row gives the time, remaining and exited totals, each door's
 * getAndClearPassedThrough count and, optionally, each door's current occupant count.
 */
package inferno.sim;

import inferno.data2.ANode;

import java.io.PrintStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DoorUsageWriter implements Serializable {
	static final long serialVersionUID = 1L;
	private final static int MIN_FLD_LEN = 6;
	private final List<ANode> d_sortedNodes;
	private final boolean d_printQueues;
	/**
	 * The agent count at construction; each frame reports this minus the summed exits, e.g. 100
	 * agents with 30 exited prints 70.
	 */
	private int d_initialOccupants;
	
	public DoorUsageWriter( KB kb ) {
		List<ANode> nodes = new ArrayList<ANode>( kb.getNodes() );
		nodes.retainAll( kb.getDoorNodes() );
		
		Collections.sort( nodes, new Comparator<ANode>() {
			@Override
			public int compare(ANode o1, ANode o2) {
				return o1.name.compareToIgnoreCase( o2.name );
			}
		});

		d_sortedNodes = nodes;
		
		d_printQueues = !kb.getParams().reactive_steering;
		
		d_initialOccupants = kb.getAgents().size();
	}
	
	public void writeHeader( PrintStream w ) {
		w.printf( "%9s, ", "\"time(s)\"" );
		w.printf( "%8s, ", "\"Remaining (Total)\"" );
		w.printf( "%8s, ", "\"Exited (Total)\"" );
		for( ANode d : d_sortedNodes ) {
			String nodeName = d.name; 
			// The width is at least 6, or the name length plus its two quotes, so a 10-character
			// name gets 12; writeFrame recomputes the same widths so values line up under their
			// headings.
			int fieldWidth = Math.max( MIN_FLD_LEN, nodeName.length()+2 );
			w.printf( ("%"+fieldWidth+"s, "), "\""+nodeName+"\"" );
		}
		if( d_printQueues ) {
			for( ANode d : d_sortedNodes ) {
				String qName = d.name.concat( " (Q)" );
				int fieldWidth = Math.max( MIN_FLD_LEN, qName.length()+2 );
				w.printf( ("%"+fieldWidth+"s, "), "\""+qName+"\"" );
			}
		}
		w.println();
		w.flush();
	}
	
	public void writeFrame( PrintStream w, double time ) {
		int exited = 0;
		for( ANode d : d_sortedNodes ) exited += d.getExitedVia();
		
		w.printf( "%9.4f, ", time );
		w.printf( "%8d, ", d_initialOccupants-exited );
		w.printf( "%8d, ", exited );

		for( ANode d : d_sortedNodes ) {
			int fieldWidth = Math.max( MIN_FLD_LEN, d.name.length()+2 );
			int passedThr = d.getAndClearPassedThrough();
			w.printf( ("%"+fieldWidth+"d, "), passedThr );
		}
		if( d_printQueues ) {
			for( ANode d : d_sortedNodes ) {
				String qName = d.name.concat( " (Q)" );
				int fieldWidth = Math.max( MIN_FLD_LEN, qName.length()+2 );
				w.printf( ("%"+fieldWidth+"d, "), d.getNumOccupants() );
			}
		}
		w.println();
		w.flush();
	}
	
}
