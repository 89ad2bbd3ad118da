package eltabex.io.fds.v5.renderers;

import java.util.List;
import java.util.Map;

import eltabex.io.fds.FDSRenderRecord;
import eltabex.io.fds.IFDSRecordRenderer;
import eltabex.io.fds.v5.FDS5Const;

public class TableRenderer {

	public static boolean render(IFDSRecordRenderer props, 
	                       Map<String,List<List<Double>>> tables) {
		
		boolean rendered = false;
		
		// The result is true if at least one table wrote a row.
		for (Map.Entry<String, List<List<Double>>> entry : tables.entrySet()) {
			if (render(props, entry.getKey(), entry.getValue())) {
				rendered = true;
			}
		}
		return rendered;
	}

	public static boolean render(IFDSRecordRenderer props, 
	                             String name,
	                             List<List<Double>> table) {
		
		// Each row becomes its own TABL record, and all rows share the same ID.
		for (List<Double> tableRow : table) {
			FDSRenderRecord rec = FDS5Const.newRenderRecord("TABL");

			rec.setValue("ID", name);
			rec.setValue("TABLE_DATA", tableRow);
			
			props.render(rec, null);
		}

		// An empty table writes nothing and returns false.
		return !table.isEmpty();
	}
	
	/**
	 * Creates an ID using the name of the owner and the name of the given
	 * field.
	 * @return A unique ID to use with a table.
	 */
	public static String createID(FDSNameMap nameMap, 
	                              String ownerID, 
								  String fieldName) {
		// For example, owner "FAN1" and field "DATA" give the base "FAN1_DATA". The name map then
		// makes that base unique.
		String baseName = ownerID + '_' + fieldName;
		
		String id = nameMap.generateName("TABL", baseName);
		
		return id;
	}
}
