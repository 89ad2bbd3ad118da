/*
 * Builds the FDS 5 set of record parsers, all sharing one FDS5ParsingInfo, and supplies the FDS 5
 * record specs and the TAIL finishing record. Several parsers are created before the list because
 * other parsers are given references to them: the pin-connection parser is passed to the control,
 * device, obstruction, hole, vent and finisher parsers. After the base class has parsed every
 * record, the evacuation parsers link their cross-references, and each extracted signal sink has
 * its no-op signals removed from its input pin.
 */
package eltabex.io.fds.v5.parsers;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import eltabex.PyroMod;
import eltabex.domain.IPyroObject;
import eltabex.domain.controls.Util;
import eltabex.domain.signals.ISignalSink;
import eltabex.io.fds.FDSParseException;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParser;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.FDSRecordSpec;
import eltabex.io.fds.IFDSRecordParser;
import eltabex.io.fds.v5.FDS5Const;

/**
 * A parser of FDS 5 input files.
 */
public class FDS5Parser extends FDSParser {

	@Override
	protected List<? extends IFDSRecordParser> createParsers(
													FDSParsingInfo pi) {

		// The cast holds because createParsingInfo below always returns an FDS5ParsingInfo.
		FDS5ParsingInfo pi5 = (FDS5ParsingInfo) pi;

		ExSpecParser exSpecParser = new ExSpecParser(pi5);
		PinConnParser pinConnsParser = new PinConnParser(pi5);
		ControlParser ctrlParser = new ControlParser(pi5, pinConnsParser);
		PropParser propParser = new PropParser(pi5);
		ZoneParser zoneParser = new ZoneParser(pi5);
		SimParamsParser spParser = new SimParamsParser(pi5);
		
		// Each shared parser instance appears exactly once in this fixed-size list, so the parsers
		// that hold a reference to it see the same state it collects.
		return Arrays.asList(
			new GridParser(pi5),
			zoneParser,
			new RampParser(pi5),
			new TableParser(pi5),
			new MultParser(pi5),

			propParser,
			exSpecParser,
			new ParticleParser(pi5),
			new PartCloudParser(pi5),
			new MaterialParser(pi5),
			new SurfaceParser(pi5, exSpecParser, zoneParser),
			new ReactionParser(pi5),

			ctrlParser,
			new DeviceParser(pi5, pinConnsParser, propParser),
			spParser,
			new ObstParser(pi5, pinConnsParser, spParser),
			new HoleParser(pi5, pinConnsParser),
			new VentParser(pi5, pinConnsParser, exSpecParser),

			new ProfParser(pi5),
			new IsofParser(pi5),
			new Plot3dParser(pi5),
			new BoundaryParser(pi5, propParser),
			new SliceParser(pi5),
			new StatisticsParser(pi5),

			new PersParser(pi5),
			new EvssParser(pi5),
			new ExitParser(pi5),
			new EntrParser(pi5),
			new CorrParser(pi5),
			new DoorParser(pi5),
			new EvacParser(pi5),
			new EvhoParser(pi5),

			pinConnsParser,
			new PinConnFinisher(pi5, pinConnsParser, ctrlParser),
			
			new TailParser()
		);
	}

	@Override
	protected FDSParsingInfo createParsingInfo(String filename,
												PyroMod writeMod,
												PyroMod readMod) {

		return new FDS5ParsingInfo(filename, writeMod, readMod);
	}

	@Override
	protected Map<String, FDSRecordSpec> getRecordSpecs() {
		return FDS5Const.getRecordSpecs();
	}

	/**
	 * Returns the FDS record which indicates that an input file
	 * has been fully processed.
	 */
	protected String getFinishRecType() {
		// Matches the one record type claimed by TailParser.
		return "TAIL";
	}
	
	/**
	 * Ensures that all no-op signals are deleted.
	 */
	@Override
	protected void parseRecords(List<FDSParseRecord> records,
								String filename,
								FDSParsingInfo parsingInfo) throws 
														IOException,
														FDSParseException {

		// The base pass must finish first, because the evacuation linking and the no-op cleanup
		// below work on everything it has read and extracted.
		super.parseRecords(records, filename, parsingInfo);

		// The evacuation records name each other in any order, so they are linked last.
		for (AEvacParser<?> evacParser : ((FDS5ParsingInfo) parsingInfo).getEvacParsers()) {
			evacParser.link();
		}

		// Only extracted objects that implement ISignalSink are touched; other objects pass
		// through unchanged.
		for (IPyroObject obj : parsingInfo.getParseResult().extractedObjs) {
			if (obj instanceof ISignalSink) {
				Util.deleteNoops(((ISignalSink) obj).getInputPin());
			}
		}
	}
	
	/**
	 * Claims TAIL so the finishing record has a parser, but reads no fields from it and adds
	 * nothing to the unprocessed collection.
	 */
	private static class TailParser implements IFDSRecordParser {

		public void getRecordTypes(Set<String> types) {
			types.add("TAIL");
		}

		public void process(Collection<FDSParseRecord> recs,
							Collection<FDSParseRecord> unprocessed) throws
															FDSRecordFormatException {
		}

		public void getUnsupportedFields(String type,
											Set<String> unsupportedFields) {
		}
	}
}
