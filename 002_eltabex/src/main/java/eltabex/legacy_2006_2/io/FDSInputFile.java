/*
 * Reads FDS-style namelist text into a PyroMod and writes a model back out as such text. Parsing
 * strips comments, cuts the text into records that run from an ampersand to the next slash, then
 * runs record processors in dependency order; records that no processor accepts are appended to
 * the model's unprocessed-record text. Writing gathers renderable objects by class, lets the
 * model's dependency manager choose what to emit, groups the result by record type name in sorted
 * order and renders each record with values formatted by their Java type. The number format and
 * the easy-read flag are static, so their state is shared by every instance and by the static
 * render methods.
 */
package eltabex.legacy_2006_2.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.imageio.stream.FileImageOutputStream;
import javax.imageio.stream.ImageOutputStream;

import eltabex.legacy_2006_2.PyroMod;
import eltabex.legacy_2006_2.TextureDB;
import eltabex.legacy_2006_2.domain.AlignedBlock;
import eltabex.legacy_2006_2.domain.AlignedHole;
import eltabex.legacy_2006_2.domain.BNDFRecord;
import eltabex.legacy_2006_2.domain.FDSComposite;
import eltabex.legacy_2006_2.domain.FDSConvexPoly;
import eltabex.legacy_2006_2.domain.FDSObject;
import eltabex.legacy_2006_2.domain.Floor;
import eltabex.legacy_2006_2.domain.Grid;
import eltabex.legacy_2006_2.domain.HeadRecord;
import eltabex.legacy_2006_2.domain.HeatDetector;
import eltabex.legacy_2006_2.domain.Hole;
import eltabex.legacy_2006_2.domain.IFDSRenderable;
import eltabex.legacy_2006_2.domain.IPyroManager;
import eltabex.legacy_2006_2.domain.IsofRecord;
import eltabex.legacy_2006_2.domain.Material;
import eltabex.legacy_2006_2.domain.MaterialList;
import eltabex.legacy_2006_2.domain.PL3DRecord;
import eltabex.legacy_2006_2.domain.PipeRecord;
import eltabex.legacy_2006_2.domain.RadiRecord;
import eltabex.legacy_2006_2.domain.Slab;
import eltabex.legacy_2006_2.domain.SlcfRecord;
import eltabex.legacy_2006_2.domain.SmodRecord;
import eltabex.legacy_2006_2.domain.SprkList;
import eltabex.legacy_2006_2.domain.SprkRecord;
import eltabex.legacy_2006_2.domain.Texture;
import eltabex.legacy_2006_2.domain.TextureInfo;
import eltabex.legacy_2006_2.domain.ThcpRecord;
import eltabex.legacy_2006_2.domain.Vent;
import eltabex.legacy_2006_2.domain.Wall;
import eltabex.legacy_2006_2.events.PyroModDomainEvent;
import eltabex.legacy_2006_2.melvotra.util.FilteredCollection;
import eltabex.legacy_2006_2.melvotra.util.VectorFromArray;

public class FDSInputFile {

	/**
	 * Delimiters used when rendering records; parse uses the same two characters literally inside
	 * its record regex, so changing them here does not change parsing.
	 */
	private static final String REC_END_CHAR = "/";
	private static final String REC_START_CHAR = "&";

	//the encoding that we expect the fds file to contain
	private static final String DECODER_NAME = "ISO-8859-15";
	/**
	 * One charset and one decoder serve every call to getBufferFromFile; the decode(ByteBuffer)
	 * convenience method resets the decoder on each call.
	 */
	private static Charset CHARSET = Charset.forName(DECODER_NAME);
	private static CharsetDecoder DECODER = CHARSET.newDecoder();

	/**
	 * Shared formatter whose pattern renderValue re-applies before every Double, so the pattern
	 * left by a previous value never carries over; Locale.US keeps the decimal separator a period
	 * whatever the default locale is.
	 */
	private static DecimalFormat d_doubleFormat;
	/**
	 * Static, so calling setEasyReadFormat on any instance changes how every later Double is
	 * rendered, including by the static write and render methods.
	 */
	private static boolean d_easyReadFormat = false;

	static {
		// getInstance returns a NumberFormat; the cast is needed to call applyPattern.
		d_doubleFormat = (DecimalFormat)(DecimalFormat.getInstance(Locale.US));
		d_doubleFormat.applyPattern("0.000000E000");
	}
	public FDSInputFile(){

	}

	public void setEasyReadFormat(boolean yesNo){
		if(d_easyReadFormat != yesNo){
			d_easyReadFormat = yesNo;
		}
	}

	public boolean getEasyReadFormat(){
		return d_easyReadFormat;
	}

	/**
	 * this method returns the set of fds record types known by pysrosim 
	 */
	public static Set<String> collectAllKnownFDSRecordTypes(){
		// A new set is built on each call, so callers may change the returned set without
		// affecting later calls.
		String knownTypes[] = new String[] {
			"BNDF", "GRID", "HEAD", "HEAT", "HOLE", "ISOF", "MISC", "RADI",
			"OBST", "PART", "PDIM", "PIPE", "PL3D", "RAMP", "REAC",
			"SLCF", "SPRK", "SURF", "THCP", "TIME", "TRNX", "TRNY", "TRNZ",
			"VENT", "SMOD",
		};
		return new HashSet<String>(new VectorFromArray(knownTypes));
	}

	/**
	 * this method parses an FDS input file such as "foo.fds" and adds all 
	 * fds records to the given PyroMod
	 * 
	 * <!-- (NOTE: FDS files may also contain records not handled 
	 * by eltabex, for the known types see "collectAllKnownFDSRecordTypes"
	 * within this class). --> 
	 * 
	 * @param filename
	 * @throws FDSRecordFormatException
	 * @throws IOException
	 * @return the pyro object types affected by parsing
	 */
	public Set<Class> parseFile (final String filename, final PyroMod container)
		throws IOException, FDSRecordFormatException 
	{
		// Parses every known record type into the container with an empty collection of reference
		// models.
		return parseFile(filename, collectAllKnownFDSRecordTypes(), container);
	}

	private Set<Class> parseFile (final String filename, 
			final Set<String> fdsRecTypesToParse, final PyroMod container) 
		throws IOException, FDSRecordFormatException
	{
		// The reference-model list starts empty here; callers needing reference models use the
		// public overloads instead.
		FDSParsingInfo parseInfo = 
			new FDSParsingInfo( fdsRecTypesToParse, container, 
					new LinkedList<PyroMod>() );
		Set<Class> affectedTypes = parseFile(filename, parseInfo);
		return affectedTypes;
	}

	public Set<Class> parseFile (final String filename, 
			final FDSParsingInfo parsingInfo)
		throws IOException, FDSRecordFormatException
	{
		// The whole file is decoded into memory before any record is parsed.
		CharBuffer cb = getBufferFromFile(filename);
		return parseRecords(cb, filename, parsingInfo);
	}

	private CharBuffer getBufferFromFile (final String filename)
		throws IOException
	{
		FileInputStream fis = new FileInputStream(filename);
		FileChannel fc = fis.getChannel();
		int sz = (int) fc.size();
		// The file is mapped read-only and decoded in one step; once decoded, the CharBuffer holds
		// its own characters, so the channel can be closed right after.
		MappedByteBuffer bb = fc.map(FileChannel.MapMode.READ_ONLY, 0, sz);
		CharBuffer cb = DECODER.decode(bb);
		fc.close();
		fis.close();
		return cb;
	}

	public Set<Class> parseRecords(final CharSequence recordText,
			final String filename, final PyroMod container,
			final Collection<PyroMod> referenceMods) throws IOException,
			FDSRecordFormatException {
		// Same as the overload below, but always requests every known record type.
		FDSParsingInfo pi = new FDSParsingInfo(collectAllKnownFDSRecordTypes(),
				container, referenceMods);
		Set<Class> affectedTypes = parseRecords(recordText, filename, pi);
		return affectedTypes;
	}

	public Set<Class> parseRecords(final CharSequence recordText, 
			final String filename, final FDSParsingInfo parsingInfo) 
		throws IOException, FDSRecordFormatException
	{
		// Model updates are paused while processors add objects and resumed in the finally block
		// with an open event, so the model leaves the paused state even when parsing throws.
		parsingInfo.getContainer().pauseUpdates(false);
		try {
		// Every parsed record starts out unprocessed; process removes each record that any
		// processor accepts.
		FDSInputRecord[] records = parse(recordText, filename);
		HashSet<FDSInputRecord> unprocessedRecs = 
			new HashSet<FDSInputRecord>(records.length);
		for (int i=0; i<records.length; ++i) {
			unprocessedRecs.add(records[i]);
		}
		// fileParsingStarted precedes all processors, while fileParsingFinished runs only when no
		// exception occurs.
		parsingInfo.fileParsingStarted(filename);
		Queue<FDSRecordProcessor> processorQueue = 
			queueNecessaryProcessors(parsingInfo);
		Iterator<FDSRecordProcessor> processorIt = processorQueue.iterator();
		while (processorIt.hasNext()) {
			FDSRecordProcessor processor = processorIt.next();
			// Each processor sees every record, not only those still unprocessed, so one record
			// may be accepted by several processors.
			process(records, processor, unprocessedRecs);
		}
		if (unprocessedRecs.size() > 0) {
			Collection<FDSInputRecord> unprocessableRecs;
			// When filtering, unknown types are always kept and known types only when they were
			// requested. Example: with parsing types {GRID} and leftover records OBST and XYZ,
			// OBST is known but unrequested and is dropped, while XYZ is unknown and kept.
			if (parsingInfo.markRecsAsUnprocessedOnlyIfTrulyUnprocessable()) {
				unprocessableRecs = new LinkedList<FDSInputRecord>();
				Set<String> knownFDSTypes = 
					FDSInputFile.collectAllKnownFDSRecordTypes();
				Iterator<FDSInputRecord> it = unprocessedRecs.iterator();
				while (it.hasNext()) {
					FDSInputRecord nextUnproc = it.next();
					if (knownFDSTypes.contains(nextUnproc.getType())) {
						//known types are only kept when they were requested
						if (parsingInfo.getParsingTypes().contains(
								nextUnproc.getType())) {
							unprocessableRecs.add(nextUnproc);
						}
					} else {
						unprocessableRecs.add(nextUnproc);
					}
				}
			} else {
				unprocessableRecs = unprocessedRecs;
			}
			if (! unprocessableRecs.isEmpty()) {
				// Leftovers are re-rendered from their parsed keys and appended to any text
				// already present, followed by a line separator, so successive parses into one
				// container accumulate.
				String unprocessedRecordsStr = 
					parsingInfo.getContainer().getUnprocessedRecords();
				String nl = System.getProperty("line.separator");
				unprocessedRecordsStr = unprocessedRecordsStr +
					renderRecords(unprocessableRecs) + nl;
				parsingInfo.getContainer().setUnprocessedRecords(
						unprocessedRecordsStr);
			}
		}
		parsingInfo.fileParsingFinished();
		} finally {
		parsingInfo.getContainer().resumeUpdates(
				PyroModDomainEvent.newOpenInstance());
		}
		return parsingInfo.getPyroObjectTypesAffected();
	}

	private Queue<FDSRecordProcessor> queueNecessaryProcessors(
			FDSParsingInfo parsingInfo) 
	{
		// The TreeSet removes duplicates and gives an alphabetical starting order that the stable
		// object sort keeps for types the comparator calls equal.
		Set<String> typesNeeded = new TreeSet<String>();
		collectNeededFDSTypesForProcessingRecursive(
				parsingInfo.getParsingTypes(), typesNeeded, parsingInfo);
		String[] types = typesNeeded.toArray(new String[typesNeeded.size()]);
		// A type whose processor depends on the other sorts after it; with no direct relation,
		// types that have any dependencies sort after those that have none. Example: if OBST
		// depends on SURF, compare(OBST, SURF) returns 1, so SURF's processor runs first.
		Arrays.sort(types, new Comparator<String>() {
			public int compare(String type1, String type2) {
				if (type1.equals(type2)) {
					return 0;
				}
				if (FDSRecordProcessorFactory.
						type1ProcessorDependsOnType2Processor(type1, type2)) {
					return 1;
				}
				if (FDSRecordProcessorFactory.
						type1ProcessorDependsOnType2Processor(type2, type1)){
					return -1;
				}
				boolean type1HasDeps = FDSRecordProcessorFactory.
						getFDSTypesDependendedOn(type1).size()>0;
				boolean type2HasDeps = FDSRecordProcessorFactory.
						getFDSTypesDependendedOn(type2).size()>0;
				if (type1HasDeps && !type2HasDeps) {
					return 1;
				}
				if (type2HasDeps && !type1HasDeps) {
					return -1;
				}
				return 0;
			}
		});
		Queue<FDSRecordProcessor> processorQueue = 
			new LinkedList<FDSRecordProcessor>();
		for (int i=0; i<types.length; ++i) {
			FDSRecordProcessor processor = 
				FDSRecordProcessorFactory.getProcessor(types[i], 
						parsingInfo);
			// The factory may return null for a type; such a type gets no processor and its
			// records stay unprocessed unless another processor accepts them.
			if (processor != null) {
				processorQueue.add(processor);
			}
		}
		return processorQueue;
	}

	private void collectNeededFDSTypesForProcessingRecursive(
			Set<String> desiredTypes, Set<String> typesNeeded, 
			FDSParsingInfo parsingInfo) 
	{
		// Adds each desired type and then, recursively, every type it depends on, so a requested
		// type pulls in its whole dependency chain; the set keeps each type once.
		for (String type : desiredTypes) {
			typesNeeded.add(type);
			Set<String> dependedOnTypes = 
				FDSRecordProcessorFactory.getFDSTypesDependendedOn(type);
			collectNeededFDSTypesForProcessingRecursive( dependedOnTypes, 
					typesNeeded, parsingInfo );
		}
	}

	/**
	 * this method parses the given data and returns as many FDS records 
	 * as it can find
	 * 
	 * @param data
	 * @param sourceFile 
	 */
	private static FDSInputRecord[] parse (final CharSequence data, 
			final String sourceFile) throws FDSRecordFormatException
	{
		StringBuffer newData = new StringBuffer();
		Vector<FDSInputRecord> records = new Vector<FDSInputRecord>();

		//first chew out the comments	
		String regex = new String("(?://|!)[^\\r\\n]*");
		Pattern commentPat = Pattern.compile(regex);
		Matcher matcher;
		matcher= commentPat.matcher(data);
		int start = 0;
		int end = 0;

		// Copies the text between successive comment matches. Example: "&HEAD CHID='a'/ ! note"
		// followed by a newline becomes "&HEAD CHID='a'/ " followed by the same newline.
		while (matcher.find()){
			//append a string to the end of where the
			//last find() occurred but leaving out the comment
			start = matcher.start();
			newData.append(
				data.subSequence(end, start).toString());
			end = matcher.end();	
		}
		newData.append(
			data.subSequence(end, data.length()).toString());

		//now pull out the fds records
		regex = new String("&([^/]*)/([^&\\n]*)");
		Pattern recordPattern = Pattern.compile(regex);
		matcher = recordPattern.matcher(newData.toString());
		int lastIndex = 0;

		// Line numbers are looked up in the original text, comments included, because stripping
		// comments shifts offsets; each search starts after the previous record's text.
		String dataString = data.toString();
		int totalNL = 0;
		String nl = System.getProperty("line.separator");
		while (matcher.find()){
			String text = matcher.group(1);
			String comment = matcher.group(2).trim();

			//---------------------------------
			//here we have all the text between &'s and /'s
			//now we are looking for the line number in the
			//orignal file for the debug information

			int nlSearchBegin = lastIndex;
			int beginLineNum = -1;
			int endLineNum = -1;

			int index = dataString.indexOf(text, lastIndex);
			if ( index >= 0) {
				lastIndex = index + text.length(); 
				String trimmedDataString = dataString.substring(
					nlSearchBegin, index);

				//get the starting line
				int numNL = 0;
				int lastNLIndex = 0;
				int nlIndex;
				while (true){
					nlIndex = trimmedDataString.indexOf(nl, lastNLIndex);
					if (nlIndex >= 0) { //found a next line
						numNL++;
						lastNLIndex = nlIndex + 1;
					}else{
						break;
					}
				}
				totalNL += numNL;
				beginLineNum = totalNL + 1;

				//get the ending line
				lastNLIndex = 0;
				numNL = 0;
				while (true){
					nlIndex = text.indexOf(nl, lastNLIndex);
					if (nlIndex >= 0) { //found a next line
						numNL++;
						lastNLIndex = nlIndex + 1;
					}else{
						break;
					}
				}
				totalNL += numNL;
				endLineNum = totalNL + 1;
			}

			//------------------------------------
			FDSInputRecord r = new FDSInputRecord(text, comment, 
				new FDSInputRecordDebugInfo(sourceFile, 
					text, beginLineNum, endLineNum));

			// Records for which FDSInputRecord reports no type are dropped without an error.
			if (r.getType() != null) {
				records.add(r);
			}
		}
		return records.toArray(new FDSInputRecord[records.size()]);
	}

	private void process (FDSInputRecord[] records, 
			FDSRecordProcessor recProcessor, 
			HashSet<FDSInputRecord> unprocessedRecs) 
		throws FDSRecordFormatException 
	{
		for (int i=0; i<records.length; ++i) {
			if (recProcessor.process(records[i])) {
				unprocessedRecs.remove(records[i]);
			}
		}
		// done is called once, after the processor has seen all records.
		recProcessor.done();
	}

	/**
	 * Classes written by writeFile and renderAllPyroRecords; the set is public and mutable, so
	 * additions change what those methods write.
	 */
	public static final Set<Class> WRITE_RECS = new HashSet<Class>();
	static {
		WRITE_RECS.add(FDSComposite.class);
		WRITE_RECS.add(AlignedBlock.class);
		WRITE_RECS.add(FDSConvexPoly.class);
		WRITE_RECS.add(Wall.class);
		WRITE_RECS.add(AlignedHole.class);
		WRITE_RECS.add(Hole.class);
		WRITE_RECS.add(Vent.class);
		WRITE_RECS.add(Slab.class);
		WRITE_RECS.add(BNDFRecord.class);
		WRITE_RECS.add(Grid.class);
		WRITE_RECS.add(HeadRecord.class);
		WRITE_RECS.add(IsofRecord.class);
		WRITE_RECS.add(PyroMod.MiscRecord.class);
		WRITE_RECS.add(RadiRecord.class);
		WRITE_RECS.add(PipeRecord.class);
		WRITE_RECS.add(PL3DRecord.class);
		WRITE_RECS.add(SlcfRecord.class);
		WRITE_RECS.add(SprkRecord.class);
		WRITE_RECS.add(ThcpRecord.class);
		WRITE_RECS.add(PyroMod.TimeRecord.class);
		WRITE_RECS.add(Floor.class);
		WRITE_RECS.add(SmodRecord.class);
		WRITE_RECS.add(HeatDetector.class);
	}

	private static Collection<Collection<IFDSRenderable>> 
		collectAllFDSRenderableObjectsByType(PyroMod model, 
				String filename, Set<Class> types) 
	{
		// Rasterization runs before the fragments are fetched so that the fragment collection
		// reflects the current objects.
		model.getRasterizations().rasterizeObjects();
		Collection<?> frags = model.getRasterizations().getFrags(true);
		Collection<Collection<IFDSRenderable>> pyroObjectsByType =
			new Vector<Collection<IFDSRenderable>>(types.size());
		for (Class c : types) {
			IPyroManager man = model.getEltaBexManager(c);
			// Classes whose manager holds FDSObjects are written as fragments plus the manager's
			// own objects; otherwise a class is written only if it is itself renderable, and
			// classes matching neither branch are left out of the result.
			if (FDSObject.class.isAssignableFrom(man.getVClass())) {
				//rasterized fragments of this type are written along
				//with the manager's own objects
				Collection<FDSObject> fdsTypefrags = 
					new FilteredCollection<FDSObject>(frags, c);
				Collection<IFDSRenderable> objs = 
					new ArrayList<IFDSRenderable>(frags.size() + 
							man.toCollection().size());
				objs.addAll(fdsTypefrags);
				objs.addAll(man.toCollection());
				pyroObjectsByType.add(objs);
			} else if (IFDSRenderable.class.isAssignableFrom(c)) {
				pyroObjectsByType.add(man.toCollection());
			}
		}
		return pyroObjectsByType;
	}

	public static void copyTextures(TextureDB texDB, File outDir,
			MaterialList mats) {
		// The TreeSet collapses materials that share a texture, so each texture is written once.
		Set<String> needed = new TreeSet<String>();
		Iterator matIt = mats.iterator();
		while (matIt.hasNext()) {
			Material mat = (Material) matIt.next();
			TextureInfo ti = mat.getTextureInfo();
			if (ti != null) {
				String texname = ti.getTexID();
				needed.add(texname);
			}
		}
		Iterator<String> neededIt = needed.iterator();
		while (neededIt.hasNext()) {
			String texname = neededIt.next();
			assert texDB.names().contains(texname);
			// Textures without default info are skipped; the file is named by the default info's
			// ID, which is also the key used to fetch the image.
			TextureInfo texinfo = texDB.getDefaultInfo(texname);
			if (texinfo == null) {
				continue;
			}
			String texID = texinfo.getTexID();
			Texture tex = texDB.getTexture(texID);
			File texFile = new File(outDir, texID);
			try {
				texFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				continue;
			}
			// The text after the last dot is used as the ImageIO format name. Example: "brick.png"
			// gives "png"; with no dot, lastIndexOf returns -1 and the whole ID is used.
			String extn = texID.substring(texID.lastIndexOf('.')+1);
			ImageOutputStream imageOut = null;
			// Any failure is printed and only that texture is skipped; the stream is closed in
			// finally.
			try {
				imageOut = new FileImageOutputStream(texFile);
				ImageIO.write(tex.getImage(), extn, imageOut);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (imageOut != null) {
					try {
						imageOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public static void copySprinklers(File sprkDir, File outDir,
			SprkList inUse) {
		Iterator<SprkRecord> sprkIt = inUse.iterator();
		while (sprkIt.hasNext()) {
			SprkRecord sprk = sprkIt.next();
			// Each sprinkler's database file is its make plus ".spk", matched case-insensitively
			// within sprkDir; anything other than exactly one match, or an unreadable directory,
			// prints a message and skips it. Sprinklers sharing a make copy the same file again.
			String fn = sprk.getMake() + ".spk";
			FilenameFilter filt = createFilter(sprkDir, fn);
			File[] srcArr = sprkDir.listFiles(filt);
			if (srcArr == null || srcArr.length != 1) {
				System.err.println(
						"unable to find sprinkler db file: " + fn);
				continue;
			}
			File src = srcArr[0];
			File dest = new File(outDir, fn);
			try {
				// The file is created only when missing; copyFile opens it with a
				// FileOutputStream, which truncates any existing content.
				if (!dest.exists()) {
					if (!dest.createNewFile()) {
						IOException e = new IOException(
								"unable to create destination file" + fn);
						throw e;
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				continue;
			}
			try {
				copyFile(src, dest);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static FilenameFilter createFilter(final File dir,
			final String fn) {
		return new FilenameFilter() {
			public boolean accept(File ckDir, String ckFn) {
				// The directory is compared as well as the name, so only entries directly in dir
				// match.
				if (ckDir.equals(dir) && ckFn.equalsIgnoreCase(fn)) {
					return true;
				}
				return false;
			}
		};
	}

	private static void copyFile(File src, File dest) throws IOException {
		FileChannel srcChan = new FileInputStream(src).getChannel();
		// The nested finally blocks close both channels even when the transfer throws.
		try {
			FileChannel destChan = new FileOutputStream(dest).getChannel();
			try {
				srcChan.transferTo(0, srcChan.size(), destChan);
			} finally {
				destChan.close();
			}
		} finally {
			srcChan.close();
		}
	}

	public static void writeFile(String filename, 
			PyroMod model) 
		throws IOException 
	{
		writeFile(filename, model, 
				collectAllFDSRenderableObjectsByType(model, 
						filename, WRITE_RECS));
	}

	public static void writeFile(String filename, PyroMod model, 
			Collection<Collection<IFDSRenderable>> pyroObjectsByType) 
		throws IOException 
	{
		File file = new File(filename);
		// The companion geometry and ini files are named after the CHID derived from the output
		// file name and are written into the same directory.
		String chid = HeadRecord.getProperCHID(filename);
		String ge1Name = chid + ".ge1";
		File ge1File = new File(file.getParentFile(), ge1Name);
		boolean ge1Written = GE1File.writeFile(ge1File.getAbsolutePath(), model);
		String oldGE1 = null;
		// While the geometry file is in use, the misc record's render file points at its name for
		// the rendered output; the old value is restored once the main file is written.
		if (ge1Written) {
			model.pauseUpdates(false);
			oldGE1 = model.getMiscManager().getMiscRecord().getRenderFile();
			model.getMiscManager().getMiscRecord().setRenderFile(ge1Name);
			model.resumeUpdates();
		}
		String sviniName = chid + ".ini";
		File sviniFile = new File(file.getParentFile(), sviniName);
		// The ini file is always written; its block-location preference appears only when the
		// geometry file was written.
		writeSmokeViewIni(sviniFile, ge1Written);
		PrintWriter writer = new PrintWriter(new BufferedWriter(
				new FileWriter(filename)));
		writer.println(file.getName());
		writer.println("Generated by EltaBex (c) 2002-2006");
		writer.println( DateFormat.getDateTimeInstance().format(new Date()));
		writer.println();

		//user text
		String userText = model.getUnprocessedRecords();
		if (userText.length() > 0) {
			writer.println("-------------User Section (not generated " +
					"by EltaBex)-------------");
			writer.println();
			if (userText != null) {
				writer.print(userText);
				writer.println();
			}
			writer.println();
		}

		writer.println("--------------------EltaBex-generated " +
			"Section--------------------");
		writer.println();
		// The generated section is rendered with the same object collection the caller passed in.
		writer.println(renderPyroRecords(model, filename, pyroObjectsByType));
		writer.println();
		writer.close();
		if (ge1Written) {
			model.pauseUpdates(false);
			model.getMiscManager().getMiscRecord().setRenderFile(oldGE1);
			model.resumeUpdates();
		}
	}

	private static void writeSmokeViewIni(File file, boolean writeGE1) 
		throws IOException
	{
		PrintWriter iniWriter = new PrintWriter(new BufferedWriter(
				new FileWriter(file)));
		if (writeGE1) {
			writeSVINIPref(iniWriter, "BLOCKLOCATION", 5);
		}
		writeSVINIPref(iniWriter, "SHOWNORMALWHENSMOOTH", 1);
		iniWriter.close();
	}
	
	private static void writeSVINIPref(PrintWriter writer, String pref, Object value) {
		// Each preference takes two lines: its name, then its value's toString.
		writer.println(pref);
		writer.println(value.toString());
	}

	private static void writeGE1File(String filename, PyroMod model) throws IOException {

	}

	/**
	 * this method generates and returns the FDS input file representation
	 * of this file including all representable eltabex objects added by
	 * this user
	 */
	public static String renderAllPyroRecords(PyroMod mod, 
			String filename) {
		return renderPyroRecords(mod, filename,
				collectAllFDSRenderableObjectsByType(mod, filename, WRITE_RECS));
	}

	/**
	 * this method generates and returns the FDS input file representation of
	 * this file including all representable eltabex objects added by this user
	 */
	public static String renderPyroRecords(PyroMod mod, String filename,
			Collection<Collection<IFDSRenderable>> objectsByType) {
		// The CHID is temporarily set to the filename argument as given while records are gathered
		// and rendered, then restored; updates are paused around each change.
		mod.pauseUpdates(false);
		String oldCHID = mod.getHeadManager().getHeadRecord().getCHID();
		mod.getHeadManager().getHeadRecord().setCHID(filename);
		mod.resumeUpdates();
		Collection<Collection<IFDSRenderable>> objectsToWrite = mod
				.getDependencyManager().collectObjects(objectsByType);
		// Each collection is filed under its first object's FDS type, so output is grouped by type
		// name in alphabetical order and collections that share a type merge. Example: two
		// collections whose first objects both report OBST end up in one OBST group. Empty
		// collections are skipped because they have no first object.
		Map<String, Collection<IFDSRenderable>> sortedObjectsToWrite = new TreeMap<String, Collection<IFDSRenderable>>();
		Iterator<Collection<IFDSRenderable>> objectsIt = objectsToWrite
				.iterator();
		while (objectsIt.hasNext()) {
			Collection<IFDSRenderable> objects = objectsIt.next();
			if (objects.size() == 0) {
				continue;
			}
			IFDSRenderable firstObject = objects
					.iterator().next();
			Collection<IFDSRenderable> existingOfType = sortedObjectsToWrite
					.get(firstObject.getFDSType());
			if (existingOfType == null) {
				existingOfType = new Vector<IFDSRenderable>(objects.size());
				sortedObjectsToWrite.put(firstObject.getFDSType(),
						existingOfType);
			}
			existingOfType.addAll(objects);
		}

		StringBuffer text = new StringBuffer();
		// keySet and values of the TreeMap iterate in the same key order, so each collection is
		// paired with its own type name.
		Iterator<String> fdsNameIt = sortedObjectsToWrite.keySet().iterator();
		objectsIt = sortedObjectsToWrite.values().iterator();
		while (objectsIt.hasNext()) {
			Collection<IFDSRenderable> values = objectsIt.next();
			String fdsType = fdsNameIt.next();
			Vector<FDSInputRecord> recordsToWrite = new Vector<FDSInputRecord>();
			collectInputRecords(values, recordsToWrite);
			// Each non-empty group ends with one extra line separator; a group that yields no
			// input records writes nothing.
			renderPyroRecords(recordsToWrite, fdsType, text);
		}
		mod.pauseUpdates(false);
		mod.getHeadManager().getHeadRecord().setCHID(oldCHID);
		mod.resumeUpdates();
		return text.toString();
	}

	private static void collectInputRecords(
			Collection<IFDSRenderable> fdsRenderableObjects,
			Collection<FDSInputRecord> inputRecords) {
		for (IFDSRenderable o : fdsRenderableObjects) {
			o.getInputRecords(inputRecords);
		}
	}

	private static void renderPyroRecords(
			Collection<FDSInputRecord> inputRecords, String fdsType,
			StringBuffer text) {
		if (inputRecords.isEmpty()) {
			return;
		}
		String nl = System.getProperty("line.separator");
		for (FDSInputRecord rec : inputRecords) {
			text.append(renderRecord(rec));
		}
		text.append(nl);
	}

	public static String renderRecord(FDSInputRecord rec) {
		StringBuffer text = new StringBuffer();
		// A record with any DISABLED value is prefixed with //, so parse treats the whole line as
		// a comment when it is read back.
		if (rec.getValue("DISABLED") != null) {
			text.append("//");
		}
		text.append(REC_START_CHAR);
		text.append(rec.getType());
		String[] keys = rec.getKeys();
		// Each key becomes a space plus key=value. Example: type GRID with IBAR=10 and KBAR=5
		// gives "&GRID IBAR=10 KBAR=5/" followed by the comment, if any, and a line separator.
		for (int i=0; i<keys.length; ++i) {
			text.append(" ");
			text.append(keys[i] + "=");
			text.append(renderValue(rec.getValue(keys[i])));
		}
		text.append(REC_END_CHAR);
		String comment = rec.getComment();
		if (comment!=null){
			text.append(new StringBuilder(" ").append( comment ).toString());
		}
		text.append(System.getProperty("line.separator"));
		return text.toString();
	}

	
	private static String renderUnprocessedRecords(
			Collection<FDSInputRecord> recs) 
	{
		StringBuffer text = new StringBuffer();
		for (FDSInputRecord rec : recs) {
			text.append(renderUnprocRecord(rec));
		}
		return text.toString();
	}

	private static String renderUnprocRecord(FDSInputRecord rec) {
		if (rec.getDebugInfo() == null) {
			return renderRecord(rec);
		}
		// Reproduces the original record text from the debug info between the delimiters, falling
		// back to renderRecord when no debug info exists.
		return new StringBuilder(REC_START_CHAR).
			append(rec.getDebugInfo().getOriginalText()).
			append(REC_END_CHAR).
			append(System.getProperty("line.separator")).toString();
	}

	public static String renderRecords(FDSInputRecord[] recs) {
		return renderRecords(Arrays.asList(recs) );
	}

	public static String renderRecords(Collection<FDSInputRecord> recs) {
		StringBuffer text = new StringBuffer();
		for (FDSInputRecord rec : recs) {
			text.append(renderRecord(rec));
		}
		return text.toString();
	}

	private static String renderValue(Object obj) {
		StringBuffer text = new StringBuffer ();
		// Vectors render their elements recursively, joined by a comma and a space; Booleans
		// become .TRUE. or .FALSE.; Strings are quoted in single quotes as they stand; Integers
		// use toString. Any other type throws IllegalArgumentException, and null throws
		// NullPointerException from getClass.
		if (obj instanceof Vector) {
			Vector v = (Vector)obj;
			for (int i=0; i<v.size(); ++i) {
				if (i>0) {
					text.append(", ");
				}
				text.append(renderValue(v.get(i)));
			}
		}else if (obj instanceof Boolean) {
			if (((Boolean)obj).booleanValue()) {
				text.append(".TRUE.");
			}else {
				text.append(".FALSE.");
			}
		}else if (obj instanceof String) {
			text.append("'" + obj.toString() + "'");
		}else if (obj instanceof Double) {

			// By default a Double is scientific: 12.5 gives "1.250000E001" and 0.003 gives
			// "3.000000E-003". In easy-read mode, magnitudes from 0.01 to 0.4999 get four decimals
			// (0.25 gives "0.2500"), magnitudes from 0.5 to 999 and zero get two (12.5 gives
			// "12.50", 0 gives "0.00"), and everything else, including values between 0.4999 and
			// 0.5, stays scientific.
			if(!d_easyReadFormat){
				d_doubleFormat.applyPattern("0.000000E000");
			}else{
				double doubleNum = ((Double)obj).doubleValue();
				if ( (Math.abs(doubleNum) >= 0.01 && 
					Math.abs(doubleNum) <= 0.4999)){
					d_doubleFormat.applyPattern("0.0000");
				}else if ( (Math.abs(doubleNum) >= 0.5 && 
					Math.abs(doubleNum) <= 999.0)||doubleNum==0){
					d_doubleFormat.applyPattern("0.00");
				}else{
					d_doubleFormat.applyPattern("0.000000E000");
				}
			}
			// DecimalFormat rounds half-even by default when digits are dropped.
			String doubleTxt = d_doubleFormat.format( ((Double)obj).doubleValue() );
			text.append(doubleTxt);
		}else if (obj instanceof Integer) {
			text.append(obj.toString());
		}else {
			throw new IllegalArgumentException(new StringBuilder(
					"Unknown value type: ").append( obj.getClass().getName() )
					.toString() );
		}
		return text.toString ();
	}
}
