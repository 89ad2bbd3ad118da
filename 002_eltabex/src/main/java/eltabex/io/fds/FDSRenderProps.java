/*
 * Holds the mutable settings used while rendering records: the field separator, the line
 * separator, several flags and the number formats for doubles. pushProps and popProps save and
 * restore the flags and the separator on a stack, so calls must be paired and nested; the number
 * formats are not saved. renderDouble reconfigures a shared format instance on each call, so an
 * instance carries state from one call to the next.
 */
package eltabex.io.fds;

import java.text.DecimalFormat;
import java.util.Locale;
import java.util.Stack;

public class FDSRenderProps {
    
    private final Stack<Object> d_propStack;
    // Holds the OS-specific line separator
    private final String d_newline;
    private boolean d_mergeFDSCells;
    private boolean d_easyReadFormat;
    private final DecimalFormat d_defDoubleFormat;
    private final DecimalFormat d_customDoubleFormat;
    private DecimalFormat d_doubleFormat;
    private boolean d_renderMultiLine;
    private String d_fieldSep;
    private boolean d_forcefullyInvokeMixFrac;
    
    public FDSRenderProps() {
        d_easyReadFormat = false;
        d_forcefullyInvokeMixFrac = false;
        d_renderMultiLine = false;
        d_fieldSep = ", ";
        d_propStack = new Stack<Object>();
        d_newline = System.getProperty("line.separator");
        d_mergeFDSCells = true;
        
        // Locale.US keeps '.' as the decimal point whatever the platform locale is. With this
        // pattern, 1500.0 formats as 1.5000000E003.
        d_defDoubleFormat = (DecimalFormat)DecimalFormat.getInstance(Locale.US);
        // Scientific notation with seven decimal places in the mantissa
        d_defDoubleFormat.applyPattern("0.0000000E000");
        
        d_customDoubleFormat = 
                (DecimalFormat) DecimalFormat.getInstance(Locale.US);
        d_doubleFormat = d_defDoubleFormat;
    }
    
    public String getNewline() {
        return d_newline;
    }
    
    public void pushProps() {
        d_propStack.push(d_easyReadFormat);
        d_propStack.push(d_renderMultiLine);
        d_propStack.push(d_fieldSep);
        d_propStack.push(d_mergeFDSCells);
        d_propStack.push(d_forcefullyInvokeMixFrac);
    }
    
    /**
     * Pops in the exact reverse of the order used by pushProps. Changing one method without the
     * other would mismatch the casts.
     */
    public void popProps() {
        d_forcefullyInvokeMixFrac = (Boolean) d_propStack.pop();
        d_mergeFDSCells = (Boolean) d_propStack.pop();
        d_fieldSep = (String) d_propStack.pop();
        d_renderMultiLine = (Boolean) d_propStack.pop();
        d_easyReadFormat = (Boolean) d_propStack.pop();
    }
    
    public boolean mergeFDSCells() {
        return d_mergeFDSCells;
    }
    
    public void setMergeFDSCells(boolean merge) {
        d_mergeFDSCells = merge;
    }
    
    public void setEasyReadFormat(boolean yesNo) {
        if (d_easyReadFormat != yesNo) {
            d_easyReadFormat = yesNo;
        }
    }

    public boolean getEasyReadFormat() {
        return d_easyReadFormat;
    }
    
    public boolean renderMultiLine() {
        return d_renderMultiLine;
    }
    
    public void setRenderMultiLine(boolean multiLine) {
        d_renderMultiLine = multiLine;
        // Multi-line output puts each field on its own line, after a comma and six spaces of
        // indent. Every call also resets the separator to one of these two values.
        d_fieldSep = d_renderMultiLine ? 
                new StringBuilder(",").append(d_newline).append("      ").toString() : ", ";
    }
    
    public String getFieldSep() {
        return d_fieldSep;
    }
    
    public String renderDouble(double val) {
        
        // select appropriate number format for double val
        if (!d_easyReadFormat) {
            d_doubleFormat = d_defDoubleFormat;
            
        }else {
            
            // In easy-read mode, 0.25 formats as 0.2500, and 12.3 and 0 format as 12.30 and 0.00.
            // Values outside these bands, such as 1500, 0.004 or anything between 0.4999 and 0.5,
            // fall back to scientific notation.
            if (Math.abs(val)>=0.01 && Math.abs(val)<=.4999) {
                d_doubleFormat = d_customDoubleFormat;
                d_doubleFormat.applyPattern("0.0000");
                
            } else if (Math.abs(val)>=.5 && Math.abs(val)<=999 ||
                    val == 0
                    ) {
                d_doubleFormat = d_customDoubleFormat;
                d_doubleFormat.applyPattern("0.00");
                
            } else {
                d_doubleFormat = d_defDoubleFormat;
            }
            
        }
        
        return d_doubleFormat.format(val);
    }
    
    public void setInvokeMixFrac(boolean force) {
        this.d_forcefullyInvokeMixFrac = force;
    }
    
    public boolean shouldInvokeMixFrac() {
        return d_forcefullyInvokeMixFrac;
    }
    
}
