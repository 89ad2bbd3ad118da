package eltabex.io.fds;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import eltabex.Intl;
import eltabex.domain.TimeFunction;
import eltabex.domain.devices.detectors.SprinklerLinkModel;
import eltabex.domain.devices.sprayers.SprayModel;
import eltabex.domain.particle.Particle;
import eltabex.domain.particle.WaterPartDesc;
import eltabex.io.fds.v5.FDS5Const;

import melvotra.units.UnitDouble;
import melvotra.util.Warning;

/**
 * Reads an FDS 4 sprinkler file (<code>&lt;make&gt;.spk</code>): lines of <code>KEYWORD=value</code>
 * assignments, anything after '!' and lines without '=' being comments. The keywords are those of
 * the FDS 5 PROP record, OFFSET_DISTANCE being the FDS 4 name of OFFSET. The file gives the link
 * model (RTI, C_FACTOR, ACTIVATION_TEMPERATURE) and the spray model (OFFSET, FLOW_RATE or
 * K_FACTOR and OPERATING_PRESSURE, DROPLET_VELOCITY, SPRAY_ANGLE) of one sprinkler make; the spray
 * uses water droplets.
 */
public class SPKReader {
	
	public static class SPKResult {
		public final SprayModel d_sprayModel;
		public final SprinklerLinkModel d_linkModel;
		
		public SPKResult(SprayModel sprayModel, SprinklerLinkModel linkModel) {
			d_sprayModel = sprayModel;
			d_linkModel = linkModel;
		}
	}
	
	/**
	 * @param debugLevel {@link FDSParsingInfo#DBL_FAIL_ON_ERROR} rejects a file with an unknown
	 *            keyword, {@link FDSParsingInfo#DBL_CONTINUE_ON_ERROR} ignores such keywords
	 */
	public SPKResult parse(String file, int debugLevel) throws IOException, FDSParseException {
		StringBuilder text = new StringBuilder("&PROP ");
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.ISO_8859_1)) {
			int comment = line.indexOf('!');
			if (comment >= 0) line = line.substring(0, comment);
			if (line.indexOf('=') < 0) continue;
			text.append(line.trim().replaceFirst("^(?i)OFFSET_DISTANCE", "OFFSET")).append('\n');
		}
		text.append('/');
		
		FDSWarningReport warnings = new FDSWarningReport();
		List<FDSParseRecord> recs = FDSGrammar.parse(text, file, warnings, FDS5Const.getRecordSpecs(), null);
		if (debugLevel == FDSParsingInfo.DBL_FAIL_ON_ERROR && !warnings.isEmpty())
			throw new FDSParseException(file, 0, warnings.getWarnings().get(0).getWarningInfo(Warning.WARNINGINFO_WARNING).toString());
		FDSParseRecord rec = recs.get(0);
		
		SprinklerLinkModel link = new SprinklerLinkModel(Intl.__("LINK"), rec.getUnitDouble("RTI", true),
				rec.getUnitDouble("INITIAL_TEMPERATURE"), rec.getUnitDouble("ACTIVATION_TEMPERATURE", true),
				rec.getUnitDouble("C_FACTOR", true));
		
		TimeFunction ramp = TimeFunction.newDefault();
		SprayModel.FlowRate flowRate = rec.contains("FLOW_RATE")
				? new SprayModel.ExplicitFlowRate(rec.getUnitDouble("FLOW_RATE"), ramp)
				: new SprayModel.PressurizedFlowRate(rec.getUnitDouble("OPERATING_PRESSURE", true), rec.getUnitDouble("K_FACTOR", true), ramp);
		FDSArray<UnitDouble> angles = rec.getArray("SPRAY_ANGLE", true);
		SprayModel.Jet jet = new SprayModel.Jet(rec.getUnitDouble("DROPLET_VELOCITY", true), null, 1.0, angles.get(0), angles.get(1));
		SprayModel spray = new SprayModel(Intl.__("SPRAY"), new Particle(Intl.__("Water"), new WaterPartDesc()),
				rec.getUnitDouble("OFFSET", true), flowRate, Arrays.asList(jet));
		
		return new SPKResult(spray, link);
	}
	
}
