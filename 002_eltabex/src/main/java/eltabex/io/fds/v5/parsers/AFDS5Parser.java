package eltabex.io.fds.v5.parsers;

import java.awt.Color;
import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Point3d;

import eltabex.Intl;
import eltabex.PyroMod;
import eltabex.domain.INamed;
import eltabex.domain.IPyroObject;
import eltabex.domain.Ramp;
import eltabex.domain.TimeFunction;
import eltabex.domain.geom.TexOrigin;
import eltabex.domain.measure.Measurement;
import eltabex.domain.signals.ISignalSink;
import eltabex.io.fds.FDSArray;
import eltabex.io.fds.FDSParseRecord;
import eltabex.io.fds.FDSParseWarning;
import eltabex.io.fds.FDSParsingInfo;
import eltabex.io.fds.FDSRecordFormatException;
import eltabex.io.fds.IFDSRecordParser;
import eltabex.io.fds.v5.FDS5Colors;
import eltabex.io.fds.v5.FDS5Const;
import eltabex.io.fds.v5.MeasurementMap;
import eltabex.geom.Geometry;
import eltabex.unitsystem.UnitSystem;

import melvotra.geometry.objs.AABoxGeom;
import melvotra.units.GeomUtil;
import melvotra.units.UnitAABox;
import melvotra.units.UnitDouble;
import melvotra.units.UnitLineSeg3D;
import melvotra.units.UnitPoint3D;

/**
 * This is the base for FDS 5 record parsers. Each record goes to process(FDSParseRecord); records
 * it does not consume are handed back through the unprocessed collection, and then done() runs
 * once.
 */
public abstract class AFDS5Parser implements IFDSRecordParser {
	/**
	 * Returned by {@link #existsStatus(FDSParseRecord, INamed, Class)} to
	 * indicate the parser should continue as normal.
	 */
	protected static final int VALID = 0;

	/**
	 * Returned by {@link #existsStatus(FDSParseRecord, INamed, Class)} to
	 * indicate the parser should stop processing the record and flag the
	 * record as processed.
	 */
	protected static final int IGNORE = 1;

	/**
	 * Returned by {@link #existsStatus(FDSParseRecord, INamed, Class)} to
	 * indicate the parser should stop processing the record and not flag the
	 * record as processed, leaving it for the additional records section.
	 * @see #VALID
	 */
	protected static final int ADDITIONAL_RECORD = 2;

	/**
	 * A special instance of {@link Color} signifying an invisible color. This
	 * is returned by
	 * {@link #parseColor(FDSParseRecord, String, String, String, boolean)} if
	 * the <code>INVISIBLE</code> color name is specified.
	 */
	protected static final Color INVISIBLE_COLOR = new InvsColor();
	/**
	 * Nested class used to generate the {@link AFDS5Parser#INVISIBLE_COLOR}
	 * instance.
	 */
	private static class InvsColor extends Color {
		/**
		 * Constructor.
		 */
		public InvsColor() {
			// This is plain black, and Color.equals compares RGBA values, so an opaque black Color
			// equals this instance. Tell it apart with ==.
			super( 0, 0, 0 );
		}
	}

	/**
	 * Information describing model parsing. This includes information gathered
	 * by previous parsers and information to return.
	 * All parsers have access to this information.
	 */
	private FDS5ParsingInfo d_parsingInfo;

	/**
	 * Constructor.
	 * @param parsingInfo Information describing model parsing.
	 */
	public AFDS5Parser( FDS5ParsingInfo parsingInfo ) {
		d_parsingInfo = parsingInfo;
	}

	@Override
	public void process( Collection<FDSParseRecord> recs, Collection<FDSParseRecord> unprocessed ) throws FDSRecordFormatException {
		for( FDSParseRecord rec : recs ) {
			boolean result = false;
			// A format exception passes through unchanged. Any other exception is wrapped with the
			// failing record. Either way the loop stops and done() is never called.
			try {
				result = process( rec );
			}
			catch( FDSRecordFormatException e ) {
				throw e;
			}
			catch( Exception e ) {
				e.printStackTrace();
				throw new FDSRecordFormatException( rec );
			}

			// A false result means this parser did not consume the record.
			if( !result )
				unprocessed.add( rec );
		}

		done();
	}

	/**
	 * Processes the given {@link FDSParseRecord}.
	 * @param rec The record to process.
	 * @return <code>true</code> if this parser consumed the record;
	 *         <code>false</code> leaves it unprocessed.
	 * @throws FDSRecordFormatException Thrown if the consumed
	 *             record is not formatted properly.
	 */
	protected abstract boolean process( FDSParseRecord rec ) throws FDSRecordFormatException;

	/**
	 * A notification method saying that parsing is done. It is called after
	 * all records have been passed to {@link #process(FDSParseRecord)}. The
	 * default implementation does nothing.
	 * @throws FDSRecordFormatException Thrown if a model-wide parsing exception
	 *             occurs.
	 */
	protected void done() throws FDSRecordFormatException {
		; // Default implementation is blank.
	}

	public PyroMod getContainer() {
		return d_parsingInfo.getContainer();
	}

	public FDS5ParsingInfo getParsingInfo() {
		return d_parsingInfo;
	}

	/**
	 * Flags an {@link IPyroObject} has having been added to the container.
	 * @param obj The flagged object.
	 */
	public void flagObjectAdded( IPyroObject obj ) {
		d_parsingInfo.getParseResult().extractedObjs.add( obj );
	}

	/**
	 * Flags a series of {@link IPyroObject} items has having been added to the
	 * container.
	 * @param objs The objects to be flagged.
	 */
	public void flagObjectsAdded( Collection< ? extends IPyroObject> objs ) {
		for( IPyroObject obj : objs )
			flagObjectAdded( obj );
	}

	/**
	 * Unflags an {@link IPyroObject} has having been added to the container.
	 * @param obj The flagged object.
	 */
	public void unflagObjectAdded( IPyroObject obj ) {
		d_parsingInfo.getParseResult().extractedObjs.remove( obj );
	}

	/**
	 * Enables evacuation in the container.
	 */
	public void flagEvac() {
		getContainer().setEvacEnabled( true );
	}

	/**
	 * Adds a warning to the list of warnings during parsing. A warning contains
	 * a message indicating what the potential problem is and what the importer
	 * will do to compensate.
	 * @param warning The problem.
	 */
	public void addWarning( FDSParseWarning warning ) {
		d_parsingInfo.addWarning( warning );
	}

	/**
	 * Adds a warning to the list of warnings during parsing. A warning contains
	 * a message indicating what the potential problem is and what the importer
	 * will do to compensate.
	 * @param rec The record generating the warning.
	 * @param warning The problem.
	 * @param actionTaken What will be done to compensate.
	 */
	public void addWarning( FDSParseRecord rec, String warning, String actionTaken ) {
		d_parsingInfo.addWarning( new FDSParseWarning( rec, warning, actionTaken ) );
	}

	/**
	 * @return The list of defined measurements.
	 */
	public MeasurementMap getMeasurementMap() {
		return d_parsingInfo.getMeasurementMap();
	}

	/**
	 * Parses {@link Measurement} subclasses raised in recursive classes, such
	 * as {@link ISignalSink}. If either <code>partIDKey</code> or
	 * <code>specIDKey</code> are <code>null</code>, it's because they're invalid
	 * for the class raising the measurement.
	 * @param rec The record generating the warning.
	 * @param quantityKey The quantity key.
	 * @param partIDKey The particle ID key.
	 * @param specIDKey The species ID key.
	 * @param matIDKey The material ID key.
	 * @param outputType The output types that must be accepted by the
	 *            measurement. 0 if unspecified.
	 * @param failAction What to do on failure. The string added to a warning if
	 *            it's warning-worthy (if <code>throwException</code> is
	 *            <code>false</code>).
	 * @param quantityRequired Is the quantity key required on this record?
	 * @param throwException Throw a {@link FDSRecordFormatException} on bad
	 *            things rather than warnings.
	 * @return The parsed {@link Measurement} subclass.
	 * @throws FDSRecordFormatException Thrown if <code>throwException</code>
	 *             is <code>true</code> and a problem is encountered.
	 */
	public Measurement parseQuantity( FDSParseRecord rec, String quantityKey, String partIDKey, String specIDKey, String matIDKey, int outputType, String failAction, boolean quantityRequired, boolean throwException )
	throws FDSRecordFormatException {
		try {
			Measurement m = getMeasurementMap().parseMeasurement( rec, quantityKey, partIDKey, specIDKey, matIDKey, quantityRequired );
			// A null measurement is returned as is. A measurement that cannot output every type in
			// outputType is dropped with a warning, even when throwException is true.
			if( m == null || m.canOutputAll( outputType ) )
				return m;

			addWarning( rec, String.format( Intl.__("Quantity %s is invalid for output."), rec.getString( quantityKey ) ), failAction );
			return null;
		}
		catch( FDSRecordFormatException e ) {
			// With throwException false, a parse error becomes a warning that carries failAction,
			// and the method returns null.
			if( throwException )
				throw e;

			addWarning( rec, e.getError(), failAction );
			return null;
		}
	}

	/**
	 * Parses color properties in RGB or COLOR format. If either of the color
	 * fields are <code>null</code>, this string is ignored. If no color is
	 * found, a gray color is used.
	 * @param rec The record generating a warning.
	 * @param rgbKey The RGB key.
	 * @param colorKey The color key.
	 * @param transparencyKey The transparency key.
	 * @param getDefault Try to get default values?
	 * @return The color, or <code>null</code> if there wasn't one and
	 *         <code>getDefault</code> is <code>false</code>.
	 */
	protected Color parseColor( FDSParseRecord rec, String rgbKey, String colorKey, String transparencyKey, boolean getDefault ) {
		return parseColor( getParsingInfo(), rec, rgbKey, colorKey, transparencyKey, getDefault );
	}

	/**
	 * Parses color properties in RGB or COLOR format. If either of the color
	 * fields are <code>null</code>, this string is ignored. If no color is
	 * found, a gray color is used.
	 * @param pi The parsing information receiving warnings.
	 * @param rec The record generating a warning.
	 * @param rgbKey The RGB key.
	 * @param colorKey The color key.
	 * @param transparencyKey The transparency key.
	 * @param getDefault Try to get default values?
	 * @return The color, or <code>null</code> if there wasn't one and
	 *         <code>getDefault</code> is <code>false</code>.
	 */
	protected static Color parseColor( FDSParsingInfo pi, FDSParseRecord rec, String rgbKey, String colorKey, String transparencyKey, boolean getDefault ) {
		Color color = null;

		// RGB takes precedence over a COLOR name when both are present.
		if( rgbKey != null && rec.contains( rgbKey ) ) {
			FDSArray<Integer> rgb = rec.getArray( rgbKey, false );
			// This needs at least three entries. A component outside 0-255 makes the Color
			// constructor throw, and process wraps that as a format exception.
			color = new Color( rgb.get( 0 ), rgb.get( 1 ), rgb.get( 2 ) );
		}
		else if( colorKey != null && rec.contains( colorKey ) ) {
			// The cast assumes the COLOR value was parsed as a String. INVISIBLE returns before
			// transparency is read, so the transparency key has no effect on it.
			String colorName = (String)rec.get( colorKey );

			// INVISIBLE gets its own color instance so it can be told apart.
			if( colorName.equals( "INVISIBLE" ) )
				return INVISIBLE_COLOR;

			color = FDS5Colors.getColor( colorName );
			// An unknown name only warns. It then falls through to the defaults below and, failing
			// those, to gray.
			if( color == null )
				pi.addWarning( rec,
					String.format( Intl.__("%s is not a valid FDS color name."), colorName ),
					String.format( Intl.__("Using default color.") ) );
		}

		if( color == null ) {
			if( !getDefault )
				return null;
			else {
				// The default order is the record's default RGB, then its default COLOR name, then
				// gray (128, 128, 128).
				FDSArray<Integer> rgb = rec.getArray( rgbKey, true );
				if( rgb != null )
					color = new Color( rgb.get( 0 ), rgb.get( 1 ), rgb.get( 2 ) );
				else {
					String defColorName = (String)rec.get( colorKey, true );
					if( defColorName != null )
						color = FDS5Colors.getColor( defColorName );
				}
			}
		}

		int alpha = 255;
		if( transparencyKey != null && rec.contains( transparencyKey ) )
			alpha = (int)( 255 * (Double)rec.get( transparencyKey ) );

		// A new Color is always built so that the alpha is applied to both named and RGB colors.
		if( color == null )
			return new Color( 128, 128, 128, alpha );
		else
			return new Color( color.getRed(), color.getGreen(), color.getBlue(), alpha );
	}

	/**
	 * Parses geometry properties in XB format.
	 * @param rec The record generating a warning.
	 * @param type A string defining what kind of object is having its geometry
	 *            parsed e.g., "VENT"). Only used if an exception is thrown.
	 * @param key The key for the field.
	 * @param required Is the field required?
	 * @return The {@link AABoxGeom} defined by XB.
	 * @throws FDSRecordFormatException Thrown if the geometry could not be
	 *             found.
	 */
	protected static AABoxGeom parseXBGeom( FDSParseRecord rec, String type, String key, boolean required ) throws FDSRecordFormatException {
		UnitPoint3D[] xb = parseXB( rec, type, key, required );
		if( xb == null )
			return null;

		return new AABoxGeom( xb[0].getPoint3dValue( Geometry.LU ), xb[1].getPoint3dValue( Geometry.LU ), 0 );
	}

	/**
	 * Parses geometry properties in XB format.
	 * @param rec The record generating a warning.
	 * @param type A string defining what kind of object is having its geometry
	 *            parsed e.g., "VENT"). Only used if an exception is thrown.
	 * @param key The key for the field.
	 * @param required Is the field required?
	 * @return The minimum and maximum values of the parsed box.
	 * @throws FDSRecordFormatException Thrown if the geometry could not be
	 *             found.
	 */
	protected static UnitPoint3D[] parseXB( FDSParseRecord rec, String type, String key, boolean required ) throws FDSRecordFormatException {
		FDSArray<UnitDouble> xb = null;

		// Defaults are read only when the key is present, so a missing key never picks up a
		// default box.
		if( rec.contains( key ) )
			xb = rec.getArray( key, true );

		if( xb == null ) {
			if( required )
				throw new FDSRecordFormatException( rec,
					String.format( Intl.__("%s must specify geometry."), type ) );

			return null;
		}

		// XB is ordered x1, x2, y1, y2, z1, z2. For XB=0,1,2,3,4,5 this gives (0,2,4) and (1,3,5).
		// Callers treat the returned [0] as the minimum and [1] as the maximum.
		UnitPoint3D min = new UnitPoint3D( xb.get( 0 ), xb.get( 2 ), xb.get( 4 ) );
		UnitPoint3D max = new UnitPoint3D( xb.get( 1 ), xb.get( 3 ), xb.get( 5 ) );

		return GeomUtil.rectify( min, max );
	}

	/**
	 * Parses axis-aligned box properties in XB format.
	 * @param rec The record generating a warning.
	 * @param type A string defining what kind of object is having its geometry
	 *            parsed e.g., "VENT"). Only used if an exception is thrown.
	 * @param xbKey The key for the XB field.
	 * @param required Is the field required?
	 * @return The {@link UnitAABox} defined by XB.
	 * @throws FDSRecordFormatException Thrown if the geometry could not be
	 *             found.
	 */
	protected static UnitAABox parseAABox( FDSParseRecord rec, String type, String xbKey, boolean required ) throws FDSRecordFormatException {
		UnitPoint3D[] xb = parseXB( rec, type, xbKey, required );
		if( xb == null )
			return null;

		return new UnitAABox( xb[0], xb[1] );
	}

	/**
	 * Parses a line segment. This may return <code>null</code> without throwing
	 * an exception if <code>required</code> is <code>false</code>.
	 * @param rec The record generating a warning.
	 * @param type A string defining what kind of object is having its geometry
	 *            parsed e.g., "VENT"). Only used if an exception is thrown.
	 * @param key The key for the field.
	 * @param required Is the field required?
	 * @return The {@link UnitLineSeg3D} defined by XB.
	 * @throws FDSRecordFormatException Thrown if the geometry could not be
	 *             found.
	 */
	protected static UnitLineSeg3D parseLineSeg3D( FDSParseRecord rec, String type, String key, boolean required ) throws FDSRecordFormatException {
		UnitPoint3D[] xb = parseXB( rec, type, key, required );
		if( xb == null )
			return null;

		return new UnitLineSeg3D( xb[0], xb[1] );
	}

	/**
	 * Parses location properties in XYZ format and requires the value
	 * <code>throwException</code> is <code>true</code>, this method implies
	 * that the value is required, and will throw an exception if no value is
	 * found. If it's not required or not found in the model,
	 * <code>null</code> is returned.
	 * @param rec The record generating a warning.
	 * @param type A string defining what kind of object is having its geometry
	 *            parsed e.g., "VENT"). Only used if an exception is thrown.
	 * @param xyzKey The key for the XYZ field.
	 * @param throwException Is the value required? Implies throwing
	 *            an exception.
	 * @return The location (not parametrized). This may return
	 *         <code>null</code> if <code>throwException</code> is
	 *         <code>false</code>.
	 * @throws FDSRecordFormatException Thrown if the value could not be found
	 *             and <code>throwException</code> is <code>true</code>.
	 */
	protected static UnitPoint3D parseLoc( FDSParseRecord rec, String type, String xyzKey, boolean throwException ) throws FDSRecordFormatException {
		// This overload always reads defaults for the XYZ key.
		return parseLoc( rec, type, xyzKey, true, throwException );
	}

	/**
	 * Parses location properties in XYZ format and requires the value
	 * <code>throwException</code> is <code>true</code>, this method implies
	 * that the value is required, and will throw an exception if no value is
	 * found. If it's not required or not found in the model,
	 * <code>null</code> is returned.
	 * @param rec The record generating a warning.
	 * @param type A string defining what kind of object is having its geometry
	 *            parsed e.g., "VENT"). Only used if an exception is thrown.
	 * @param xyzKey The key for the XYZ field.
	 * @param getDefault Fetch defaults if the value is <code>null</code>?
	 * @param throwException Is the value required? Implies throwing
	 *            an exception.
	 * @return The location (not parametrized). This may return
	 *         <code>null</code> if <code>throwException</code> is
	 *         <code>false</code>.
	 * @throws FDSRecordFormatException Thrown if the value could not be found
	 *             and <code>throwException</code> is <code>true</code>.
	 */
	protected static UnitPoint3D parseLoc( FDSParseRecord rec, String type, String xyzKey, boolean getDefault, boolean throwException ) throws FDSRecordFormatException {
		FDSArray<UnitDouble> xyz = rec.getArray( xyzKey, getDefault );
		// A missing array or any single missing coordinate counts as no location.
		if( xyz == null || xyz.get( 0 ) == null || xyz.get( 1 ) == null || xyz.get( 2 ) == null ) {
			if( throwException )
				throw new FDSRecordFormatException( rec,
					String.format( Intl.__("%s is missing a location."), type ) );

			return null;
		}

		return new UnitPoint3D( xyz.get( 0 ), xyz.get( 1 ), xyz.get( 2 ) );
	}

	/**
	 * Parses texture projection origins. If no origin is given, or it is the
	 *  default location, a default world {@link TexOrigin} is returned.
	 * @param rec The record generating the texture origin.
	 * @param minPoint The minimum location of the model. If this method parses
	 *  this value, a local texture origin is returned.
	 * @param type The record type that generates this parse call. Used in warnings.
	 * @param xyzKey The texture origin key.
	 * @return The texture origin.
	 * @throws FDSRecordFormatException Thrown if an exception occurs.
	 */
	protected static TexOrigin parseTexLoc( FDSParseRecord rec, Point3d minPoint, String type, String xyzKey ) throws FDSRecordFormatException {
		// The location is optional here, so a missing one ends up as the default world origin.
		UnitPoint3D loc = parseLoc( rec, type, xyzKey, false );
		if( loc == null || loc.equals( TexOrigin.DEF_LOC ) )
			return TexOrigin.defaultWorld();

		// This is an exact comparison in geometry length units. A point equal to minPoint gives
		// the default local origin rather than a fixed point.
		if( loc.getPoint3dValue( Geometry.LU ).equals( minPoint ) )
			return TexOrigin.defaultLocal();

		return new TexOrigin( loc, false );
	}

	/**
	 * Parses mesh face fields.
	 * @param rec The record to parse.
	 * @param key The mesh face key.
	 * @return The face index, or -1 if no face is given.
	 * @throws FDSRecordFormatException Thrown if an invalid mesh face is
	 *             specified.
	 */
	protected static int getMeshFace( FDSParseRecord rec, String key ) throws FDSRecordFormatException {
		// -1 means the key is absent. A face name that is present but unknown is an error, not a
		// warning.
		String mbName = (String)rec.get( key, false );
		if( mbName == null )
			return -1;

		Integer face = FDS5Const.GRID_MB_MAP.get( mbName );
		if( face == null )
			throw new FDSRecordFormatException( rec,
				Intl.__("Invalid mesh face specified.") );

		return face;
	}

	/**
	 * Counts the number of dimension in which the two points match.
	 * @param min One point.
	 * @param max The other point.
	 * @return The number of matching dimension.
	 */
	protected static int countDimensions( UnitPoint3D min, UnitPoint3D max ) {
		// The comparison is exact, on unit values. For example, (0,0,0) and (1,0,2) match only in
		// y, which gives 1.
		int count = 0;

		if( min.xu().equals( max.xu() ) )
			count++;
		if( min.yu().equals( max.yu() ) )
			count++;
		if( min.zu().equals( max.zu() ) )
			count++;

		return count;
	}

	/**
	 * Tries to locate an {@link IPyroObject} with the specified name through
	 * the parsing information.
	 * @param clazz The type of object to get.
	 * @param name The name of the object.
	 * @return The object, or <code>null</code> if it isn't found.
	 */
	protected <T extends IPyroObject> T findObject( Class<T> clazz, String name ) {
		try {
			// With a null record and throwException false, nothing can throw, so the catch is
			// treated as unreachable.
			return findObject( null, clazz, name, false );
		}
		catch( FDSRecordFormatException e ) {
			assert false;
			return null;
		}
	}

	/**
	 * Tries to locate an {@link IPyroObject} with the specified name through
	 * the parsing information. This method will throw an {@link FDSRecordFormatException}
	 * if the object could not be located and <code>throwException</code> is
	 * <code>true</code>
	 * @param rec The record encountered.
	 * @param clazz The type of object to get.
	 * @param name The name of the object.
	 * @param throwException Should an exception be thrown on failure?
	 * @return The object, or <code>null</code> if it isn't found.
	 */
	protected <T extends IPyroObject> T findObject( FDSParseRecord rec, Class<T> clazz, String name, boolean throwException ) throws FDSRecordFormatException {
		T obj = getParsingInfo().findObject( clazz, name );
		if( obj == null && throwException )
			throw new FDSRecordFormatException( rec,
				String.format( Intl.__("Could not find %s."), name ) );

		return obj;
	}

	/**
	 * Tries to locate an {@link IPyroObject} with the specified name in the
	 * parsing information's replacement map.
	 * @param clazz The type of object to get.
	 * @param name The name of the object.
	 * @return The object, or <code>null</code> if it isn't found.
	 */
	protected <T extends IPyroObject> T findReplacementObject( Class<T> clazz, String name ) {
		return getParsingInfo().findReplacementObject( clazz, name );
	}

	/**
	 * Does this object have a name? Returns <code>false</code> if the ID is
	 * <code>null</code> or blank.
	 * If the method returns <code>false</code>, a warning is added.
	 * @param rec The record to add to any warning if the result is
	 *            <code>false</code>.
	 * @param id The name of the object.
	 * @return Does the object have a name?
	 */
	protected boolean checkName( FDSParseRecord rec, String id ) {
		// A whitespace-only ID counts as blank.
		if( id == null || id.trim().equals( "" ) ) {
			addWarning( rec,
				String.format( Intl.__("%s has no ID."), rec.getType() ),
				String.format( Intl.__("Adding %s to additional records section."), rec.getType() ) );

			return false;
		}

		return true;
	}

	/**
	 * Does the object exist? This means, is it in the parsing information or
	 * the in-progress {@link PyroMod}?
	 * @param rec The intermediate record.
	 * @param obj The current object.
	 * @param clazz The object's class.
	 * @return {@link #VALID}, {@link #IGNORE} or {@link #ADDITIONAL_RECORD}.
	 */
	protected <T extends INamed> int existsStatus( FDSParseRecord rec, T obj, Class<T> clazz ) {
		// Three outcomes are possible. A name with no replacement entry is VALID. An equal object
		// already found under that name is IGNORE. Anything else is a duplicate and goes to the
		// additional records section with a warning.
		IPyroObject existingInFile = findReplacementObject( clazz, obj.getName() );
		if( existingInFile == null )
			return VALID;

		IPyroObject existing = findObject( clazz, obj.getName() );
		if( existing != null && existing.equals( obj ) )
			return IGNORE;

		addWarning( rec,
			String.format( Intl.__("Duplicate %1$s ID found: %2$s"), rec.getType(), obj.getName() ),
			String.format( Intl.__("Adding to additional records section."), rec.getType() ) );

		return ADDITIONAL_RECORD;
	}

	/**
	 * Converts return values into <code>boolean</code> values.
	 * @param returnMessage One of the constants defined in {@link AFDS5Parser}
	 *            .
	 * @return The return value.
	 */
	protected boolean convertToReturn( int returnMessage ) {
		// Only IGNORE reports the record as consumed. VALID and ADDITIONAL_RECORD both give false,
		// so the result cannot tell them apart. Unknown codes also give false.
		switch( returnMessage ) {
		case VALID :
			return false;
		case IGNORE :
			return true;
		case ADDITIONAL_RECORD :
			return false;
		}

		return false;
	}

	/**
	 * Parses a time function. This may retrieve a time function defined by a
	 * <code>&RAMP</code> record or a default, rather than something defined
	 * on the parse record itself.
	 * TODO: Return something better so this doesn't have to be a weird state machine type thing.
	 * @param rec The record defining the time function itself.
	 * @param tauKey The TAU key. Null implies a default time function should be
	 *            generated.
	 * @param rampKey Key to the RAMP_ID field.
	 * @param requiresT0 Does the ramp need a T=0 entry?
	 * @return The time function.
	 */
	protected TimeFunction parseTimeFunction( FDSParseRecord rec, String tauKey, String rampKey, boolean requiresT0 ) {
		// TAU may come from defaults, but RAMP_ID is read only from the record itself. A null key
		// skips that field entirely.
		UnitDouble tau = (tauKey != null ? rec.getUnitDouble( tauKey, true ) : null);
		String rampName = (rampKey != null ? rec.getString( rampKey, false ) : null);

		return parseTimeFunction( rec, tau, rampName, requiresT0 );
	}

	/**
	 * Parses a time function. This may retrieve a time function defined by a
	 * <code>&RAMP</code> record or a default, rather than something defined
	 * on the parse record itself.
	 * TODO: Return something better so this doesn't have to be a weird state machine type thing.
	 * @param rec The record defining the time function itself.
	 * @param tau Value to use for created or default time function.
	 * @param rampName Name of the RAMP record to use.
	 * @param requiresT0 Does the ramp need a T=0 entry?
	 * @return The time function.
	 */
	protected TimeFunction parseTimeFunction( FDSParseRecord rec, UnitDouble tau, String rampName, boolean requiresT0 ) {
		TimeFunction tf = null;

		// A ramp that is found and valid wins over tau. A missing or invalid ramp warns and falls
		// back to tau or the default.
		if( rampName != null ) {
			Ramp r = getParsingInfo().getRamp( rampName, UnitSystem.TIME, UnitSystem.UNITLESS );
			if( r == null )
				addWarning( rec,
					String.format( Intl.__("Ramp %s could not be found."), rampName ),
					Intl.__("Using the default ramp function.") );
			else if( !TimeFunction.Custom.isRampValid( r, requiresT0 ) )
				addWarning( rec,
					String.format( Intl.__("Ramp %s must contain a T=0 entry."), rampName ),
					Intl.__("Using the default ramp function.") );
			else
				tf = new TimeFunction.Custom( r );
		}

		if( tf == null ) {
			if( tau != null ) {
				double val = tau.getValueNoUnit();
				// A negative tau selects a t-squared curve with the magnitude; for example,
				// TAU=-100 gives TSquared(100). Zero or positive gives TanH.
				if( val < 0 )
					tf = new TimeFunction.TSquared( tau.negate() );
				else
					tf = new TimeFunction.TanH( tau );
			}
			else
				tf = TimeFunction.newDefault();
		}

		assert tf != null;

		return tf;
	}

	/**
	 * Fetches the input ID for the {@link ISignalSink} that should accept an
	 * input.
	 * @param rec The {@link FDSParseRecord} to take input from.
	 * @param devcIDKey The 'DEVC_ID' string key.
	 * @param ctrlIDKey The 'CTRL_ID' string key.
	 * @return The input ID, or <code>null</code> if no input should be
	 *         accepted.
	 */
	protected static String getInputID( FDSParseRecord rec, String devcIDKey, String ctrlIDKey ) {
		// DEVC_ID is preferred over CTRL_ID when both are present.
		String inputID = rec.getString( devcIDKey );
		if( inputID != null )
			return inputID;

		return rec.getString( ctrlIDKey );
	}

	/**
	 * For an {@link ISignalSink} that accepts a single input, this method
	 * picks the first <code>DEVC_ID</code> or <code>CTRL_ID</code> found and
	 * adds it to the input listener manager.
	 * @param rec The {@link FDSParseRecord} taking input.
	 * @param sink The signal sink receiving the input.
	 * @param pinConns Input pin connection listener list.
	 * @param devcIDKey The 'DEVC_ID' string key.
	 * @param ctrlIDKey The 'CTRL_ID' string key.
	 */
	protected static void markSingleInputForRetrieval( FDSParseRecord rec, ISignalSink sink, PinConnParser pinConns, String devcIDKey, String ctrlIDKey ) {
		String inputID = getInputID( rec, devcIDKey, ctrlIDKey );
		// Only one ID is ever marked. When neither key is present, the sink gets no input.
		if( inputID != null )
			pinConns.markInputForRetrieval( rec, sink.getInputPin(), Arrays.asList( inputID ) );
	}
}
