/*
 * Writes a seekable binary playback file of occupant motion. writeHeader lays out three things:
 * per-occupant properties, a per-occupant end-time table, and the first fixed-size frame index
 * block. Each writeFrame then appends one frame and seeks back to patch both tables in place. All
 * seeks go through getPos/setPos, which flush the buffered stream before touching the channel.
 * writeHeader must run before any writeFrame, since it sets the table offsets and the identity map
 * from agent to slot. Because the writer is serializable it can be restored mid-run, and
 * readObject reopens the stream and brings the tables back in line with the restored fields.
 */
package inferno.sim;

import inferno.data2.Occupant;
import inferno.io.SerializedOutputStream;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.util.theUtil;

public class VisWriter implements Serializable {
    static final long serialVersionUID = 1L;
    
    /**
     * Size in bytes of each frame index block, 30720. The first 8 bytes hold the link to the next
     * block.
     */
    private static final int MAX_FRAME_IX_BLOCK = 4096 * 7 + 2048;
    private static final int VERSION = 4;
    
    private static final int FLAGS = 0;
    
    /**
     * Tags written before each occupant property value; OCCPROP_DONE ends one occupant's property
     * list.
     */
    private static final int OCCPROP_DONE = 0;
    private static final int OCCPROP_RADIUS = 1;
    private static final int OCCPROP_COLOR = 2;
    private static final int OCCPROP_SEED = 3;
    private static final int OCCPROP_MODELID = 4;
    
    private final SerializedOutputStream d_stream;
    private transient DataOutputStream d_dataStream;
    /**
     * File offset of the end-time table: one float per agent, at 4 bytes times the agent's slot
     * from d_occIxMap.
     */
    private long d_endTimeBlock;
    /**
     * Offset of the current index block's link field and of the next free entry slot in it. Both
     * are -1 until writeHeader runs.
     */
    private long d_currFrameIxBlock, d_nextFrameIxPos;
    private int d_frameIxBlockSize;
    
    /**
     * Slot of each agent in header order, keyed by object identity, so only the agent objects
     * passed to writeHeader resolve.
     */
    private final Map<OccAgent,Integer> d_occIxMap;

    public VisWriter(String fn) {
        d_endTimeBlock = -1;
        d_currFrameIxBlock = -1;
        d_frameIxBlockSize = -1;
        d_nextFrameIxPos = -1;
        d_stream = new SerializedOutputStream(fn);
        d_occIxMap = new IdentityHashMap<OccAgent,Integer>();
        d_dataStream = Output.openBinStream(d_stream);
    }
    /**
     * Runs on deserialization. It reopens the transient data stream over the restored stream,
     * corrects the file against the restored fields, then returns the write position to where it
     * was.
     */
    private void readObject(ObjectInputStream s) throws IOException, ClassNotFoundException {
        s.defaultReadObject();
        //reopen output file
        d_dataStream = Output.openBinStream(d_stream);
        
        long pos = getPos();
        
        //for all occupants that haven't reported done, reset their end times
        for (Map.Entry<OccAgent,Integer> ent: d_occIxMap.entrySet()) {
            // Agents not done in the restored state get Float.MAX_VALUE back, undoing any end time
            // written for them after that state.
            if (!ent.getKey().isDone()) {
                setPos(d_endTimeBlock + ent.getValue()*4L);
                d_dataStream.writeFloat(Float.MAX_VALUE);
            }
        }
        //mark this frame ix block as terminated
        int bytesRemaining = d_frameIxBlockSize - (int)(d_nextFrameIxPos -
                    d_currFrameIxBlock);
        
        // The current block is marked last by setting its link to -1. Every byte from the saved
        // next slot to the block's end is zeroed, which clears any entries past that slot.
        setPos(d_currFrameIxBlock);
        d_dataStream.writeLong(-1);
        //fill in the rest of this block with zeros
        setPos(d_nextFrameIxPos);
        for (int i=0; i<bytesRemaining; ++i) {
            d_dataStream.writeByte(0);
        }
        setPos(pos);
    }
    public void close() {
        Output.close(d_dataStream);
    }
    /**
     * Layout: version, flags, agent count, then each agent's id, name and tagged properties. After
     * that come a creation time in milliseconds, the end-time table, the block size and the first
     * index block. IOExceptions are printed, not rethrown.
     */
    public void writeHeader(KB kb) {
        DataOutputStream out = d_dataStream;
        try {
            out.writeInt(VERSION);
            out.writeInt(FLAGS);
            out.writeInt(kb.getAgents().size());
            for (OccAgent agent: kb.getAgents()) {
                Occupant occ = agent.getOcc();
                out.writeInt(occ.id);
                // writeChars writes two bytes per char, so a string takes 2*(length+1) bytes with
                // its terminator.
                out.writeChars(occ.name); out.writeChar(0);
                    // zero terminated string
                out.writeInt(OCCPROP_RADIUS);
                out.writeDouble(occ.radius);
                out.writeInt(OCCPROP_COLOR);
                out.writeFloat(theUtil.toCCf(occ.visColor.x));
                out.writeFloat(theUtil.toCCf(occ.visColor.y));
                out.writeFloat(theUtil.toCCf(occ.visColor.z));
                
                out.writeInt(OCCPROP_SEED);
                out.writeLong(occ.rseed);
                
                out.writeInt(OCCPROP_MODELID);
                out.writeChars(occ.modelid); out.writeChar(0);
                    // zero terminated string
                
                //marks end of occ props for this occ
                out.writeInt(OCCPROP_DONE);
                
                // Slots are numbered 0,1,2... in the order agents are written, matching their
                // floats in the end-time table.
                d_occIxMap.put(agent, d_occIxMap.size());
            }
            
            //creation timestamp tag
            out.writeLong(Calendar.getInstance().getTimeInMillis());
            
            //number of agents and time block is max times for agents, used for
            //determining when an agent is out of commission
            d_endTimeBlock = getPos();
            for (int i=0; i<kb.getAgents().size(); ++i) {
                // Float.MAX_VALUE marks an agent that has not finished; writeFrame overwrites it.
                out.writeFloat(Float.MAX_VALUE);
            }
            
            //now the frame index block, meant to serve to back-update the
            //frame index blocks when we break off
            d_frameIxBlockSize = MAX_FRAME_IX_BLOCK;
            out.writeInt(d_frameIxBlockSize);
            initFrameIndexBlock();
            
            out.flush();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    /**
     * Flushing first makes the channel position include buffered bytes. setPos flushes for the
     * same reason, so pending bytes land at the old position rather than the new one.
     */
    private long getPos() throws IOException {
        d_dataStream.flush();
        return d_stream.getChannel().position();
    }
    private void setPos(long pos) throws IOException {
        d_dataStream.flush();
        d_stream.getChannel().position(pos);
    }
    /**
     * Starts a block at the current position: an 8-byte link of -1, then zero padding up to
     * d_frameIxBlockSize bytes. The position is left just past the block.
     */
    private void initFrameIndexBlock() throws IOException {
        DataOutputStream out = d_dataStream;
        
        d_currFrameIxBlock = getPos();
        System.out.println("writing new frame index block "+d_currFrameIxBlock);
        out.writeLong(-1);  //the end-of-this-block pointer
        d_nextFrameIxPos = d_currFrameIxBlock+8;
        
        //now pad the frame index block to the appropriate size
        int bytesRemaining = d_frameIxBlockSize - (int)(d_nextFrameIxPos -
                    d_currFrameIxBlock);
        for (int i=0; i<bytesRemaining; ++i) {
            out.writeByte(0);
        }
    }
    /**
     * Each entry is a length byte n, then the n low-order bytes of framePos (least significant
     * first), then the time as a float. For framePos 70000 (17 bits) n is 3, so the entry is 8
     * bytes.
     */
    private void writeFrameIx(double time, long framePos) throws IOException {
        long pos = getPos();
        
        byte numBytesToWrite = numBytesToWriteVal(framePos);
        byte frameLen = (byte)(1 + numBytesToWrite + 4);
        // An entry needs frameLen plus one spare byte, so a zero byte always follows the last
        // entry of a block.
        if (d_currFrameIxBlock + d_frameIxBlockSize - d_nextFrameIxPos - 1
                    < frameLen) {
            //if we can't write it in the current block, update the current
            //block's pointer, write the new block, and update the position
                //for this current frame's index
            setPos(d_currFrameIxBlock);
            // The new block starts at pos, the end of the data, so that offset becomes the old
            // block's link. pos is then moved past the new block so writing resumes after it.
            d_dataStream.writeLong(pos);
            setPos(pos);
            initFrameIndexBlock();
            pos = getPos();
        }
        
        setPos(d_nextFrameIxPos);
        
        //write the position
        d_dataStream.writeByte(numBytesToWrite);
        for (long bix=0; bix<numBytesToWrite; ++bix) {
            d_dataStream.writeByte((byte)( (int)(framePos >>> (bix * 8)) & 0xFF));
        }
        //write the time
        d_dataStream.writeFloat((float)time);
        
        d_nextFrameIxPos += frameLen;
        setPos(pos);
    }
    /**
     * Counts the bytes needed for the significant bits: 255 needs 1, 256 needs 2, and 0 needs 0.
     */
    private static byte numBytesToWriteVal(long val) {
        int numLeadingZeros = Long.numberOfLeadingZeros(val);
        int numSigBits = 64 - numLeadingZeros;
        byte numBytesToWrite = (byte)(numSigBits / 8);
        return numSigBits % 8 == 0 ? numBytesToWrite :
                    (byte)(numBytesToWrite+1);
    }
    /**
     * Frame layout: occupant count, then for each occupant its id, position and orientation as
     * floats. Every listed agent must have been passed to writeHeader, since its slot is looked up
     * in d_occIxMap.
     */
    public void writeFrame(KB kb, double time, List<OccAgent> occs) {
        DataOutputStream out = d_dataStream;
        
        try {
            long framePos = getPos();
            List<OccAgent> newlyDone = new ArrayList<OccAgent>(occs.size());
            out.writeInt(occs.size());
            for (OccAgent agent: occs) {
                if (agent.isDone()) newlyDone.add(agent);
                
                Occupant occ = agent.getOcc();
                out.writeInt(occ.id);
                Point3d pt = occ.loc;
                out.writeFloat((float)pt.x);
                out.writeFloat((float)pt.y);
                out.writeFloat((float)pt.z);
                Vector3d orient = new Vector3d(occ.orient);
                // Orientations of length 0.01 or less are written without normalizing, avoiding
                // division by a near-zero length.
                if (orient.length() > 0.01) orient.normalize();
                out.writeFloat((float)orient.x);
                out.writeFloat((float)orient.y);
                out.writeFloat((float)orient.z);
            }
            // Each done agent in this frame gets this frame's time in its end-time slot. A done
            // agent listed in later frames is overwritten again.
            if (!newlyDone.isEmpty()) {
                long curpos = getPos();
                float ftime = (float)time;
                for (OccAgent occ: newlyDone) {
                    int ix = d_occIxMap.get(occ);
                    setPos(d_endTimeBlock + ix * 4L);
                    out.writeFloat(ftime);
                }
                setPos(curpos);
            }
            
            //write the frame index
            writeFrameIx(time, framePos);
            out.flush();
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
