package eltabex.legacy_2006_2.io;

/**
 * An exception indicating that a record could not be parsed
 * due to an invalid format of the record data.
 *
 */
public class FDSRecordFormatException extends Exception
{
    /** the error message returned by getMessage */
    String d_sErrorMessage = "";

    /**
     * Constructor.
     *
     * @param error a description of the error that occurred
     */
    public FDSRecordFormatException(String error)
    {   super("Invalid record format.");
        // Without a record, the stored message is the superclass text "Invalid record format."
        // followed by the error description.
        constructErrorMessage(null, error);
    }

    /**
     * Constructor.
     *
     * @param rec the record that couldn't be parsed
     */
    public FDSRecordFormatException(FDSInputRecord rec)
    {    super("Invalid " + rec.getType() + " record format.");
        // No error description is appended for this constructor.
        constructErrorMessage(rec, null);
    }

    /**
     * Constructor.
     *
     * @param rec the record that couldn't be parsed
     * @param error a description of the error that occurred
     */
    public FDSRecordFormatException(FDSInputRecord rec, String error)
    {   super("Invalid " + rec.getType() + " record format.");
        constructErrorMessage(rec, error);
    }

    /**
     * Builds the error message and stores it for getMessage.
     *
     * @param rec the record that couldn't be parsed
     * @param error a description of the error that occurred
     */
    private void constructErrorMessage(FDSInputRecord rec, String error)
    {   String message = "";
        // getMessage returns the message stored here in place of the shorter superclass text.
        if (rec != null)
        {   message = "Invalid " + rec.getType() + " record specified";

            // Create the pretty formatted error message
            FDSInputRecordDebugInfo debugInfo =
                rec.getDebugInfo();
            if (debugInfo != null)
            {   int beginLine = debugInfo.getBeginLineNum(),
                    endLine = debugInfo.getEndLineNum();

                // Line numbers of zero or less are treated as unknown and left out. Lines 12 and
                // 12 give " on line 12"; lines 12 and 15 give " on lines 12 through 15".
                if (beginLine > 0 && endLine > 0)
                {   if (beginLine == endLine)
                        message += " on line " + beginLine;
                    else
                        message += " on lines " + beginLine + " through " + endLine;
                }
            }

            // Add the filename if its available
            if (debugInfo != null && debugInfo.getFilename() != null)
                message += " in the file,\n" + debugInfo.getFilename();

            // The period closes the first sentence after the optional line and file parts and
            // before the quoted original text.
            message += ".";

            // Add the actual specified text if its available
            if (debugInfo != null && debugInfo.getOriginalText() != null)
                message += "\n\n" + "\"" + debugInfo.getOriginalText() + "\"\n";

            // The error description always comes last, on its own line.
            if (error != null)
                message += "\n" + error;
        }
        else
            message = super.getMessage() + (error != null ? "\n" + error : "");

        // Save the message
        d_sErrorMessage = message;
    }

    //**************************
    //   Exception Functions
    //**************************

    /** {@inheritDoc} */
    @Override
    public String getMessage()
    {   return d_sErrorMessage;
    }
}
