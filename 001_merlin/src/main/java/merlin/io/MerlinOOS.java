/*
 * Writes a model in the layout MerlinOIS reads: a header of format version 12, the TeciIO version
 * and a revision string, followed by the MerlinData object that writeModel writes.
 */
package merlin.io;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import merlin.data.MerlinData;

public class MerlinOOS extends ObjectOutputStream {

    public MerlinOOS(final OutputStream out) throws IOException {
        super(out);
        
        writeInt(12);
        writeInt(MerlinIO.TECI_VERSION);
        writeObject("2009.2.1028");
    }

    public boolean writeModel(final MerlinData mData) throws IOException {
        writeObject(mData);
        
        return true;
    }

}
