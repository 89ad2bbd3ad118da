/*
 * Describes the fields of one record type and converts each field's value between its text form
 * and a Java value. A record type maps field names to Field objects. Each Field parses the
 * right-hand side of an assignment through set, which returns the value the caller should keep.
 * Its render method turns a stored value back into name=value text, or into an empty string when
 * there is nothing to write. ArrayFld and ListFld pass each element to a scalar SingleField and
 * use the two static helpers at the end to find and print the span of non-null elements. Written
 * subscripts carry a per-dimension offset, 1 by default, which is removed to get 0-based
 * positions.
 */
package eltabex.io.fds;

import java.io.PrintWriter;
import java.lang.reflect.Array;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jscience.physics.units.Unit;

import eltabex.Intl;

import melvotra.io.StringPrintWriter;
import melvotra.units.UnitDouble;
import melvotra.units.UnitDoubleVR;
import melvotra.util.DoubleVR;
import melvotra.util.IntVR;
import melvotra.util.ValueRange;

public class FDSRecordSpec {
    
    public final String rectype;
    /**
     * Keyed by Field.name, so addField with a name that is already present replaces the earlier
     * field.
     */
    public final Map<String,Field> fields;
    
    public FDSRecordSpec(String type) {
        this.rectype = type;
        this.fields = new HashMap<String,Field>();
    }
    
    public void addField(Field f) {
        fields.put(f.name, f);
    }
    
    // Utility Field classes //////////////////////////////////////////////////
    
    public static abstract class Field<T> {
        
        public final String name;
        public final T initialValue;
        public final Class<? super T> clazz;
        
        public Field(String name, T initialValue, Class<? super T> clazz) {
            this.name = name;
            this.initialValue = initialValue;
            this.clazz = clazz;
        }
        
        public T newInitialValue() {
            // Returns a copy because ArrayFld.set and ListFld.set mutate the existing value in
            // place; handing out initialValue itself would let one record's assignments write into
            // the shared default. A null initial value gives null.
            return initialValue != null ? cloneValue(initialValue) : null; 
        }
        
        public abstract T cloneValue(T val);
        
        public abstract String render(FDSRenderProps props, T val);
        
        /**
         * Gives one length per dimension, read index by index together with getIndexOffsets; each
         * offset is the amount subtracted from a written subscript to reach a 0-based position.
         */
        public abstract int[] getDimensions();
        
        public abstract int[] getIndexOffsets();
        
        public abstract T set(
                T existing, int[] subscripts, String value) 
                        throws ParseException;
        
    }
    
    public static abstract class SingleField<T> extends Field<T> {
        
        public SingleField(String name, T initialValue, 
                Class<T> clazz) {
            super(name, initialValue, clazz);
        }
        
        protected abstract T parse(String strVal) throws ParseException;
        
        protected abstract String renderVal(FDSRenderProps props, T val);
        
        public T set(
                T existing, int[] subscripts, String value) 
                        throws ParseException {
            // A null value keeps the current value. The subscripts are ignored because a scalar
            // has only one slot.
            if (value == null) return existing;
            else return parse(value);
        }
        
        public int[] getDimensions() {
            return new int[]{ 1 }; 
        }
        
        public int[] getIndexOffsets() {
            return new int[]{ 1 };
        }
        
        public String render(FDSRenderProps props, T val) {
            // Produces text such as N=3, with the value part supplied by the subclass.
            return name + "=" + renderVal(props, val);
        }
        
    }
    
    public static abstract class NumericField<T> extends SingleField<T> {
        
        public final ValueRange<T> range;
        
        public NumericField(String name, T initialValue, 
                ValueRange<T> range, Class<T> clazz) {
            super(name, initialValue, clazz);
            this.range = range;
        }
        
        protected abstract T parseUnchecked(String strVal) throws ParseException;
        
        /**
         * The text is parsed first and only then checked against the range. An out-of-range number
         * is rejected with a message that names the field and the range description, and the error
         * offset is always 0.
         */
        protected T parse(String strVal) throws ParseException {
            T value = parseUnchecked(strVal);
            if (!range.checkValue(value)) {
                throw new ParseException(
                        String.format(Intl.__(
                                "Field %1$s must be %2$s."), 
                                name, range.describeRange()), 0);
            }
            return value;
        }
        
        @Override
        public T cloneValue(T val) {
            // Numeric objects are immutable
            return val;
        }
        
    }
    
    public static class BooleanFld extends SingleField<Boolean> {
        
        public BooleanFld(String name, Boolean initialValue) {
            super(name, initialValue, Boolean.class);
        }
        
        protected Boolean parse(String strVal) throws ParseException {
            // Upper-casing makes the prefix checks case-insensitive, so .true., t and True all
            // give true, and .f and false give false. Anything else, including an empty string,
            // throws.
            strVal = strVal.toUpperCase();
            if (strVal.startsWith(".T") || strVal.startsWith("T"))
                return true;
            else if (strVal.startsWith(".F") || strVal.startsWith("F"))
                return false;
            else
                throw new ParseException(
                        Intl.__("Unrecognized logical value specified."), 0);
        }
        
        @Override
        public Boolean cloneValue(Boolean val) {
            // Boolean instances are immutable; they're either Boolean.TRUE or
            // Boolean.FALSE
            return val;
        }
        
        @Override
        public String renderVal(FDSRenderProps props, Boolean val) {
            // Writes the long logical forms, which parse back through the .T and .F prefix checks.
            return val ? ".TRUE." : ".FALSE.";
        }
        
    }
    
    public static class IntFld extends NumericField<Integer> {
        
        public IntFld(String name, Integer initialValue) {
            this(name, initialValue, (ValueRange<Integer>)IntVR.UNBOUNDED);
        }
        
        public IntFld(String name, Integer initialValue, 
                ValueRange<Integer> range) {
            super(name, initialValue, range, Integer.class);
        }
        
        @Override
        public Integer parseUnchecked(String strVal) {
            return Integer.parseInt(strVal);
        }
        
        @Override
        public String renderVal(FDSRenderProps props, Integer val) {
            return val.toString();
        }
        
    }
    
    public static class DoubleFld extends NumericField<Double> {
        
        public DoubleFld(String name, Double initialValue) {
            this(name, initialValue, (ValueRange<Double>)DoubleVR.UNBOUNDED);
        }
        
        public DoubleFld(String name, Double initialValue, 
                ValueRange<Double> range) {
            super(name, initialValue, range, Double.class);
        }
        
        @Override
        public Double parseUnchecked(String strVal) {
            return Double.parseDouble(strVal);
        }
        
        @Override
        public String renderVal(FDSRenderProps props, Double val) {
            // Formatting goes through the shared render settings, so scientific or easy-read
            // output applies to every double field alike.
            return props.renderDouble(val);
        }
        
    }
    
    public static class UnitDoubleFld extends NumericField<UnitDouble> {
        
        public final Unit unit;
        
        public UnitDoubleFld(String name, Double initialValue, Unit u) {
            this(name, initialValue, DoubleVR.UNBOUNDED, u);
        }
        
        public UnitDoubleFld(String name, Double initialValue, 
                DoubleVR vr, Unit u) {
            // The initial value and the range arrive as plain doubles and are bound to unit u
            // here, so stored values always carry a unit.
            super(name, 
                    initialValue == null ? 
                            null : new UnitDouble(initialValue, u), 
                    (ValueRange) UnitDoubleVR.from(vr, u), 
                    UnitDouble.class);
            this.unit = u;
        }
        
        @Override
        public UnitDouble parseUnchecked(String strVal) throws ParseException {
            // The text is read as a number that is already in this field's unit.
            return new UnitDouble(Double.parseDouble(strVal), unit);
        }
        
        @Override
        public String renderVal(FDSRenderProps props, UnitDouble val) {
            // The number is taken in the field's unit through getValue(unit), matching the unit
            // that parseUnchecked assumed when reading.
            return props.renderDouble(val.getValue(unit));
        }
        
    }
    
    public static class StringFld extends SingleField<String> {
        
        public StringFld(String name, String initialValue) {
            super(name, initialValue, String.class);
        }
        
        protected String parse(String strVal) {
            String result = strVal;
            // Strings shorter than two characters cannot be quoted, so they pass through
            // unchanged, as does unquoted text of any length.
            if (strVal.length() >= 2) {
                String replChar = null;
                int lastIx = strVal.length()-1;
                // Try to strip out single or double quotes from the beginning 
                // and ending of the string, then if found, replace any pairs of
                // such quotes with a single quote to allow 'simple' and 
                // 'isn''t' (and perhaps also 'a ''silly'' example') to be 
                // parsed.
                if (strVal.charAt(0) == '"' 
                        && strVal.charAt(lastIx) == '"') {
                    replChar = "\"";
                }
                else if (strVal.charAt(0) == '\''
                        && strVal.charAt(lastIx) == '\'') {
                    replChar = "'";
                }
                if (replChar != null) {
                    // A length of exactly two means an empty quoted string such as '' or "".
                    if (strVal.length() == 2) {
                        result = "";
                    }
                    else {
                        result = strVal.substring(1, lastIx);
                        // For example, 'isn''t' becomes isn't. Only the quote kind that wraps the
                        // string is collapsed, so "it''s" keeps its doubled single quote.
                        result = result.replace(
                                replChar + replChar, replChar);
                    }
                }
            }
            return result;
        }
        
        @Override
        public String cloneValue(String val) {
            // Strings are immutable
            return val;
        }
        
        @Override
        public String renderVal(FDSRenderProps props, String val) {
            // Always wraps the value in single quotes and doubles any embedded single quote, which
            // is the reverse of parse; isn't renders as 'isn''t'.
            return "'" + val.replace("'", "''") + "'";
        }
        
    }
    
    /**
     * A fixed-shape, possibly multi-dimensional field. Its value is an FDSArray addressed by one
     * 0-based index per dimension, and each element is parsed and rendered by elementChecker.
     */
    public static class ArrayFld<T> extends Field<FDSArray<T>> {
        
        public final SingleField<T> elementChecker;
        public final int[] dimensions;
        private int[] d_ixOffsets;
        
        public ArrayFld(String name, 
                FDSArray<T> initialValue, SingleField<T> elementChecker) {
            super(name, initialValue, FDSArray.class);
            this.elementChecker = elementChecker;
            assert initialValue != null;
            // This constructor takes the shape from the initial value, so it needs one that is not
            // null.
            dimensions = initialValue.getDimensions();
            d_ixOffsets = new int[dimensions.length];
            // Subscripts start at 1 in every dimension unless setIndexOffsets changes this.
            Arrays.fill(d_ixOffsets, 1);
        }
        
        public ArrayFld(String name, 
                SingleField<T> elementChecker, int... dimensions) {
            super(name, null, FDSArray.class);
            this.elementChecker = elementChecker;
            this.dimensions = dimensions;
            d_ixOffsets = new int[dimensions.length];
            Arrays.fill(d_ixOffsets, 1);
        }
        
        public void setIndexOffsets(int... offsets) {
            assert offsets.length == d_ixOffsets.length;
            // Keeps the caller's array itself. Offsets are subtracted in set and added back in
            // render, so with offset 0 the subscript 0 names the first element.
            this.d_ixOffsets = offsets;
        }
        
        @Override
        public FDSArray<T> cloneValue(FDSArray<T> val) {
            FDSArray<T> clone = new FDSArray<T>(val.getDimensions());
            Object baseArray = val.getBaseArray();
            Object cloneBaseArray = clone.getBaseArray();
            // Walks the flat base array by reflection. Null slots are skipped and keep the new
            // array's default, and every other element is copied through the scalar field's
            // cloneValue.
            for (int m = 0; m < Array.getLength(baseArray); ++m) {
                T elval = (T) Array.get(baseArray, m);
                if (elval == null) continue;
                Array.set(cloneBaseArray, m, elementChecker.cloneValue(elval));
            }
            return clone;
        }
        
        @Override
        public String render(FDSRenderProps props, FDSArray<T> val) {
            // An empty array yields an empty string, which FDSRenderRecord treats as nothing to
            // write.
            if (val.isEmpty()) return "";
            StringPrintWriter writer = new StringPrintWriter();
            // Starts the recursion at dimension 0, with a zeroed scratch index array and no groups
            // written yet.
            render(writer, props, val, 0, new int[dimensions.length], 0);
            return writer.toString();
        }
        
        /**
         * Recurses over every dimension except the last, filling ixes as it goes. At the last
         * dimension it writes one assignment group for that row. numWritten is threaded through,
         * so a separator precedes every group except the first. For example, with dimensions
         * {2,3}, offsets 1 and rows [a,b,c] and [null,null,d], the default separator gives
         * NAME(1,1:3)=a,b,c, NAME(2,3)=d.
         */
        public int render(PrintWriter writer, FDSRenderProps props, 
                FDSArray<T> val, int dimIx, 
                int[] ixes, int numWritten) {
            if (dimIx < dimensions.length-1) {
                // render each element of this dimension as its own array,
                // continuing recursively if necessary
                for (int m = 0; m < dimensions[dimIx]; ++m) {
                    ixes[dimIx] = m;
                    numWritten = render(
                            writer, props, val, dimIx+1, ixes, numWritten);
                }
                return numWritten;
            }
            else {
                // render here
                List<T> vals = 
                        new ArrayList<T>(dimensions[dimIx]);
                for (int m = 0; m < dimensions[dimIx]; ++m) {
                    ixes[dimIx] = m;
                    vals.add(val.get(ixes));
                }
                int[] range = getArrayValRange(vals);
                // A row whose elements are all null writes nothing and leaves the count unchanged.
                if (range == null) return numWritten;
                if (numWritten > 0) writer.print(props.getFieldSep());
                writer.print(name);
                // Need certain special-case handling for sub-array variables 
                // in FDS; if this is 1D, we should not specify the subscript 
                // range if the value is filling the whole array. For 
                // multi-dimensional arrays, we should explicitly specify the 
                // range of the first sub-array, but for the final sub-array, 
                // we can omit the subscript specification entirely in the same 
                // case.
                if (dimensions.length != 1 
                        || !(range[0] == 0 && range[1] == dimensions[dimIx]-1)) {
                    // Reached for every row of a multi-dimensional array, and for a 1D array whose
                    // non-null span does not cover it fully. With dimensions {3}, [1,2,3] gives
                    // NAME=1,2,3, while [null,5,7] gives NAME(2:3)=5,7.
                    writer.print('(');
                    
                    // If multi-dimensional array, operator precedence requires 
                    // that we attach the subarray indexes to the variable 
                    // name; the last index must, of course, specify the range
                    for (int m = 0; m < dimIx; ++m) {
                        writer.print(new StringBuilder(
                                String.valueOf(
                                        offsetIx(m, ixes[m]))).append(",").toString());
                    }
                    
                    // A single element prints one subscript, and a span prints first:last; both
                    // ends are shifted by the dimension's offset.
                    writer.print(offsetIx(dimIx, range[0]));
                    if (range[0] != range[1]) 
                        writer.print(new StringBuilder(":").append(
                                offsetIx(dimIx, range[1])).toString());
                    
                    writer.print(')');
                }
                writer.print('=');
                // Null elements inside the span print as empty slots, so [5,null,7] becomes 5,,7.
                printArrayVals(writer, props, vals, range, elementChecker);
                ++numWritten;
                return numWritten;
            }
        }
        
        private int offsetIx(int dimix, int ix) {
            return ix+d_ixOffsets[dimix];
        }
        
        private int unoffsetIx(int dimix, int ix) {
            return ix-d_ixOffsets[dimix];
        }
        
        @Override
        public int[] getDimensions() {
            return dimensions;
        }
        
        @Override
        public int[] getIndexOffsets() {
            return d_ixOffsets;
        }
        
        /**
         * The value is parsed before the bounds check, so malformed text throws even when the
         * subscript is out of range. A null value stores null and so clears that element.
         */
        public FDSArray<T> set(
                FDSArray<T> existing, int[] subscripts, String value) 
                        throws ParseException {
            // Set value of array per subscripts
            assert subscripts.length == dimensions.length;
            T val = value != null ? elementChecker.parse(value) : null;
            // The array is created on the first assignment, then reused and mutated in place by
            // later ones.
            if (existing == null) existing = new FDSArray<T>(dimensions);
            int[] ixes = new int[subscripts.length];
            for (int m = 0; m < subscripts.length; ++m) {
                // With offset 1 and a dimension length of 3, subscript 3 maps to index 2, while 0
                // or 4 fall outside and leave the array as it was.
                ixes[m] = unoffsetIx(m, subscripts[m]);
                // Ignore values off array bounds
                if (ixes[m] >= dimensions[m] || ixes[m] < 0) return existing;
            }
            existing.set(val, ixes);
            return existing;
        }
        
    }
    
    /**
     * A one-dimensional field whose List grows as higher subscripts are assigned. Each element is
     * parsed, cloned and rendered through elementChecker.
     */
    public static class ListFld<T> extends Field<List<T>> {
        
        public final SingleField<T> elementChecker;
        private int d_ixOffset = 1;
        
        public ListFld(String name, List<T> initialValue, 
                SingleField<T> elementChecker) {
            super(name, initialValue, List.class);
            this.elementChecker = elementChecker;
        }
        
        public void setIndexOffset(int offset) {
            d_ixOffset = offset;
        }
        
        @Override
        public List<T> cloneValue(List<T> val) {
            // Copies the list element by element, so set can later mutate the clone without
            // touching val. Null entries stay null.
            List<T> clone = new ArrayList<T>(val.size());
            for (T elval : val) {
                T newVal = 
                        elval != null ? 
                                elementChecker.cloneValue(elval) : null;
                clone.add(newVal);
            }
            return clone;
        }
        
        @Override
        public String render(FDSRenderProps props, List<T> values) {
            if (values.isEmpty()) return "";
            int[] range = getArrayValRange(values);
            if (range == null) return "";
            StringPrintWriter writer = new StringPrintWriter();
            writer.write(name);
            // Subscripts are written only when the first non-null element is not at index 0, and
            // trailing nulls are never printed. With offset 1, [null,4,5] renders NAME(2:3)=4,5
            // and [4,5,null] renders NAME=4,5.
            if ((range[0]) != 0) {
                writer.write(new StringBuilder("(").append(offsetIx(range[0])).toString());
                if (range[1] != range[0]) 
                    writer.write(new StringBuilder(":").append(offsetIx(range[1])).toString());
                writer.write(")");
            }
            writer.write("=");
            printArrayVals(writer, props, values, range, elementChecker);
            return writer.toString();
        }
        
        private int offsetIx(int ix) {
            return ix+d_ixOffset;
        }
        
        private int unoffsetIx(int ix) {
            return ix-d_ixOffset;
        }
        
        @Override
        public int[] getDimensions() {
            // set does not enforce this length; it grows the list for any non-negative index.
            return new int[]{ Integer.MAX_VALUE-1 };
        }
        
        @Override
        public int[] getIndexOffsets() {
            return new int[]{ d_ixOffset };
        }
        
        public List<T> set(
                List<T> existing, int[] subscripts, String value) 
                        throws ParseException {
            assert subscripts.length == 1;
            // As in ArrayFld, parsing comes first, and a null value stores a null entry.
            T val = value != null ? elementChecker.parse(value) : null;
            if (existing == null) existing = new ArrayList<T>();
            // With offset 1, subscript 3 maps to index 2. On an empty list the loop below appends
            // three nulls, and the value then replaces the last of them. Subscripts below the
            // offset give a negative index and are ignored.
            int ix = unoffsetIx(subscripts[0]);
            // Ignore values off array bounds
            if (ix < 0) return existing;
            // Fill intermediary values with null, if necessary, to allow us to 
            // reference the desired list entry on the next step
            for (int m = existing.size(); m <= ix; ++m) existing.add(null);
            existing.set(ix, val);
            return existing;
        }
        
    }
    
    // FDSRecordSpec static methods ///////////////////////////////////////////
    
    // Returns an array containing the indices of the first and last non-null
    // elements of vals. Returns null if only null elements are present.
    private static <T> int[] getArrayValRange(List<? extends T> vals) {
        // Because end starts below begin, an empty or all-null list takes the null branch. For
        // example, [null,a,null,b] gives {1,3}.
        int begin = -1;
        int end = -2;
        for (int m = 0; m < vals.size(); ++m) {
            if (vals.get(m) == null) continue;
            if (begin == -1) begin = m;
            end = m;
        }
        if (begin > end) return null;
        else return new int[]{ begin, end };
    }
    
    // Prints the elements for index values specified in range using the 
    // renderVal method of the elRenderer, separating elements by commas.
    // Essentially just invokes elRenderer.renderVal for all values in range, 
    // separating them with commas.
    private static <T> void printArrayVals(PrintWriter writer, 
            FDSRenderProps props, List<? extends T> vals, 
            int[] range, SingleField<T> elRenderer) {
        // Elements are written in order from first to last. range must come from getArrayValRange,
        // which keeps both ends non-null and inside vals.
        for (int m = range[0]; m <= range[1]; ++m) {
            if (m != range[0]) writer.print(",");
            T elval = vals.get(m);
            if (elval != null) 
                writer.print(elRenderer.renderVal(props, elval));
        }
    }
    
}
