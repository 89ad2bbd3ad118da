/*
 * Adds rendering to a record, producing &TYPE field, field, .../ followed by an optional comment,
 * or a single custom text line in place of the whole record. fromParseRecord builds a render
 * record from a parsed one by copying its comment, unknown properties and property values. Each
 * property value is first rendered by its field in the FDSRecordSpec, then passed with its key to
 * an IFDSFieldRenderer that writes it. The field separator and the line end come from
 * FDSRenderProps.
 */
package eltabex.io.fds;

import java.io.PrintWriter;
import java.util.Map;

import melvotra.io.StringPrintWriter;

public class FDSRenderRecord extends FDSRecord {

    static final long serialVersionUID = 1;
    
    // Allows an FDSRecord to become a simple text-rendered element
    private String d_customText = null;
    
    public FDSRenderRecord(FDSRecordSpec spec, boolean init) {
        super(spec, init);
    }
    
    public static FDSRenderRecord fromParseRecord(FDSParseRecord rec) {
        FDSRenderRecord renrec = new FDSRenderRecord(rec.getSpec(), false); 
        renrec.setComment(rec.getComment());
        // Copy any unknown properties
        if (rec.getUnknownProps() != null) {
            for (UnknownProp up : rec.getUnknownProps()) {
                renrec.addUnknownProp(up.key, up.values);
            }
        }
        for (Map.Entry<String,Object> value : rec.getProperties().entrySet()) {
            renrec.setValue(value.getKey(), value.getValue());
        }
        return renrec;
    }
    
    @Override
    public boolean empty() {
        // A record that has custom text counts as non-empty even when it has no properties.
        if (super.empty() && d_customText == null) return true;
        else return false;
    }
    
    public void setCustomText(String custom) {
        this.d_customText = custom;
    }
    
    public String getCustomText() {
        return d_customText;
    }
    
    public String renderRecord(FDSRenderProps props, IFDSFieldRenderer renderer) {
        StringPrintWriter writer = new StringPrintWriter();
        renderRecord(writer, props, renderer);
        return writer.toString();
    }
    
    public void renderRecord(PrintWriter writer, 
            FDSRenderProps props, IFDSFieldRenderer renderer) {
        
        // always check for a custom text record
        if (d_customText != null) { 
            // Custom text replaces the header, the fields, the comment and the terminator; it is
            // written as given, followed by a line break.
            writer.println(d_customText);
            return;
        } else {
            
            // a regular FDSRecord
            
            // render basic record header
            writer.append("&");
            writer.append(getType());
            writer.append(" ");
            
            String fieldSep = props.getFieldSep();
            int ix = 0;
            
            // render each field
            for (Map.Entry<String,Object> entry : getProperties().entrySet()) {
                
                // render the field
                String hashString = renderToString(
                        props, entry.getKey(), 
                        entry.getValue());
                
                // Fields that render to an empty string, such as all-null arrays or lists, are
                // skipped. ix counts only the fields actually written, so no stray separators
                // appear.
                if (hashString.length() > 0) {
                
                // increment and prepend field separator if needed
                    if (ix++ > 0) writer.append(fieldSep);
                    // The renderer receives the key and the already-rendered text and decides how
                    // to write them.
                    renderer.render(writer, entry.getKey(), hashString);
                }
            }
            
            // render unknown properties
            if (getUnknownProps() != null) {
                for (UnknownProp up : getUnknownProps()) {
                    // Unknown properties follow the known fields and share the same separator
                    // counter.
                    if (ix++ > 0) writer.append(fieldSep);
                    writer.append(up.render());
                }
            }
            
            // render the end of the record
            writer.append("/");
            // Write the comment, if any
            String comment = getComment();
            // The comment goes after the slash, giving for example &TYPE N=3/ note.
            if (comment != null) 
                writer.append(new StringBuilder(" ").append(comment).toString());
            // Render the end of line
            writer.append(props.getNewline());
        }
        
    }
    
    protected String renderToString(
            FDSRenderProps props, String key, Object value) {
        FDSRecordSpec.Field field = getSpec().fields.get(key);
        // The assert states that every stored key has a matching field in the record's spec.
        assert field != null;
        return field.render(props, value);
    }
    
}
