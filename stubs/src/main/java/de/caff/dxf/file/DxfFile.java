/*
 * Small stand-in for the DXF library the code was written against: reads an ASCII DXF file (layer
 * table, blocks and entities; the header and all other objects are skipped).
 */
package de.caff.dxf.file;

import de.caff.trafo.Point3D;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class DxfFile {
	private final Map<String, Layer> d_layers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final Map<String, DxfBLOCK> d_blocks = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
	private final DxfEntities d_entities;

	public DxfFile(String path) throws DxfException {
		this(path, null);
	}

	public DxfFile(String path, DxfReporter reporter) throws DxfException {
		if (reporter != null)
			reporter.showStatus("Reading " + path);
		String text;
		try {
			byte[] bytes = Files.readAllBytes(Paths.get(path));
			try {
				text = StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(bytes)).toString();
			} catch (CharacterCodingException e) {
				text = new String(bytes, StandardCharsets.ISO_8859_1);
			}
		} catch (IOException e) {
			throw new DxfException("Cannot read " + path + ": " + e.getMessage(), e);
		}
		if (text.startsWith("AutoCAD Binary DXF"))
			throw new DxfException("Binary DXF is not supported: " + path);
		String[] lines = text.split("\r\n|\r|\n");
		List<Rec> recs = new ArrayList<>();
		Rec rec = null;
		for (int i = 0; i + 1 < lines.length; i += 2) {
			int code;
			try {
				code = Integer.parseInt(lines[i].trim());
			} catch (NumberFormatException e) {
				throw new DxfException("Bad group code in line " + (i + 1) + " of " + path + ": " + lines[i], e);
			}
			String value = lines[i + 1].trim();
			if (code == 0)
				recs.add(rec = new Rec(value));
			else if (rec != null)
				rec.add(code, value);
		}
		List<DxfEntity> entities = new ArrayList<>();
		try {
			parse(recs, entities, reporter);
		} catch (RuntimeException e) {
			throw new DxfException("Bad DXF data in " + path + ": " + e, e);
		}
		d_entities = new DxfEntities(entities);
		if (reporter != null)
			reporter.showStatus("Read " + entities.size() + " entities and " + d_blocks.size() + " blocks");
	}

	private void parse(List<Rec> recs, List<DxfEntity> entities, DxfReporter reporter) {
		Set<String> skipped = new TreeSet<>();
		String section = "";
		List<DxfEntity> target = null;
		DxfPOLYLINE polyline = null;
		for (int i = 0; i < recs.size(); i++) {
			if (reporter != null)
				reporter.showProgress((long) i + 1, (long) recs.size());
			Rec r = recs.get(i);
			switch (r.type) {
			case "SECTION":
				section = r.str(2, "");
				target = section.equals("ENTITIES") ? entities : null;
				continue;
			case "ENDSEC":
				target = null;
				continue;
			case "LAYER":
				if (section.equals("TABLES"))
					d_layers.put(r.str(2, "0"), new Layer((short) r.integer(62, 7), r.str(6, "CONTINUOUS")));
				continue;
			case "BLOCK":
				if (section.equals("BLOCKS")) {
					DxfBLOCK block = new DxfBLOCK(this, r);
					d_blocks.put(block.getBlockName(), block);
					target = block.list();
				}
				continue;
			case "ENDBLK":
				target = null;
				continue;
			case "VERTEX":
				if (target != null && polyline != null)
					polyline.list().add(new DxfVERTEX(this, r, polyline));
				continue;
			case "SEQEND":
				polyline = null;
				continue;
			}
			if (target == null)
				continue;
			DxfEntity ent = create(r);
			polyline = ent instanceof DxfPOLYLINE ? (DxfPOLYLINE) ent : null;
			if (ent != null)
				target.add(ent);
			else if (!r.type.equals("ATTRIB"))
				skipped.add(r.type);
		}
		if (reporter != null && !skipped.isEmpty())
			reporter.showWarning("Skipped unsupported entities: " + skipped);
	}

	private DxfEntity create(Rec r) {
		switch (r.type) {
		case "LINE": return new DxfLINE(this, r);
		case "POINT": return new DxfPOINT(this, r);
		case "3DFACE": return new Dxf3DFACE(this, r);
		case "SOLID": return new DxfSOLID(this, r);
		case "TRACE": return new DxfTRACE(this, r);
		case "CIRCLE": return new DxfCIRCLE(this, r);
		case "ARC": return new DxfARC(this, r);
		case "ELLIPSE": return new DxfELLIPSE(this, r);
		case "POLYLINE": return new DxfPOLYLINE(this, r);
		case "LWPOLYLINE": return new DxfLWPOLYLINE(this, r);
		case "INSERT": return new DxfINSERT(this, r);
		case "SPLINE": return new DxfSPLINE(this, r);
		default: return null;
		}
	}

	public DxfEntities getEntities() {
		return d_entities;
	}

	/** The named layer; a layer missing from the table has colour 7 and line type CONTINUOUS. */
	Layer layer(String name) {
		Layer l = d_layers.get(name);
		return l != null ? l : new Layer((short) 7, "CONTINUOUS");
	}

	DxfBLOCK block(String name) {
		return d_blocks.get(name);
	}

	/** An entry of the layer table; a negative colour means the layer is off. */
	public static class Layer {
		private final short d_color;
		private final String d_lineType;

		Layer(short color, String lineType) {
			d_color = color;
			d_lineType = lineType;
		}

		public short getColor() {
			return d_color;
		}

		public String getLineTypeName() {
			return d_lineType;
		}
	}

	/** One DXF object: the value of its group 0 and the code/value pairs that follow it. */
	static class Rec {
		final String type;
		final List<Integer> codes = new ArrayList<>();
		final List<String> values = new ArrayList<>();

		Rec(String type) {
			this.type = type;
		}

		void add(int code, String value) {
			codes.add(code);
			values.add(value);
		}

		String str(int code, String def) {
			int i = codes.indexOf(code);
			return i < 0 ? def : values.get(i);
		}

		double num(int code, double def) {
			String s = str(code, null);
			return s == null ? def : Double.parseDouble(s);
		}

		int integer(int code, int def) {
			return (int) num(code, def);
		}

		/** The point in groups code, code + 10 and code + 20. */
		Point3D point(int code) {
			return new Point3D(num(code, 0), num(code + 10, 0), num(code + 20, 0));
		}

		/** Corners 10..13; a missing fourth corner repeats the third. */
		Point3D[] corners() {
			Point3D[] c = { point(10), point(11), point(12), point(13) };
			if (str(13, null) == null)
				c[3] = new Point3D(c[2]);
			return c;
		}
	}
}
