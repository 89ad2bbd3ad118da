package merlin.data;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.ref.SoftReference;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import merlin.Intl;

import melvotra.gui.Application;

/** A name generator that picks random names from boy and girl name list files.
 *  By default the name lists are taken from the installation directory.
 */
public class BabyNameGen extends SequentialNameGen implements IOccNameGen
{

  /** Generated serial id */
  static final long serialVersionUID = 1L;

  /** Encoding for name list files */
  private static final String DECODER_NAME = "ISO-8859-15";
  /**
   * One decoder is shared by every instance and every mapFile call.
   */
  private static Charset CHARSET = Charset.forName(DECODER_NAME);
  private static CharsetDecoder DECODER = CHARSET.newDecoder();

  /** Absolute path filenames for boy and girl appellations */
  private final String d_boyFilename;
  private final String d_girlFilename;

  /** Soft ref holders for name lists. nulled out after deserialize
   */
  private transient SoftReference<CharBuffer> d_boyBuffer = new SoftReference<CharBuffer>(null);
  /**
   * Not serialized; soft references let the GC drop the lists, and the getters reload them from
   * file.
   */
  private transient SoftReference<CharBuffer> d_girlBuffer = new SoftReference<CharBuffer>(null);

  /** Constructs a name gen using the name lists in the installation directory. */
  public BabyNameGen() {
    this(Application.getApp().getInstallDir()+"/lib/boy_names.csv",
         Application.getApp().getInstallDir()+"/lib/girl_names.csv");
  }
  public BabyNameGen(String boyFilename, String girlFilename)
  {
    super(Intl.__("Occupant"),5);
    d_boyFilename = boyFilename;
    d_girlFilename = girlFilename;
  }

  /** Called during reserialization. Allows default processing, and reconstructs
   *  transient members in proper fashion.
   */
  private void readObject(ObjectInputStream ois)
  throws IOException, ClassNotFoundException
  {
    ois.defaultReadObject();
    // defaultReadObject leaves transient fields null, so empty references are restored to keep
    // get() from throwing.
    d_boyBuffer = new SoftReference<CharBuffer>(null);
    d_girlBuffer = new SoftReference<CharBuffer>(null);
  }

  private CharBuffer getBoyBuffer()
  {
    // Null when never loaded or already collected; the file is mapped again.
    CharBuffer boyBuffer = d_boyBuffer.get();
    if ( boyBuffer == null )
    {
      boyBuffer = mapFile(d_boyFilename);
      d_boyBuffer = new SoftReference<CharBuffer>(boyBuffer);
    }
    return boyBuffer;
  }
  private CharBuffer getGirlBuffer()
  {
    CharBuffer girlBuffer = d_girlBuffer.get();
    if ( girlBuffer == null )
    {
      girlBuffer = mapFile(d_girlFilename);
      d_girlBuffer = new SoftReference<CharBuffer>(girlBuffer);
    }
    return girlBuffer;    
  }

  private CharBuffer mapFile(String filename)
  {
    try {
      FileInputStream            fileInput;
      FileChannel                channel;
      int                        nRead;
      CharBuffer                 cBuffer;
      MappedByteBuffer          mBuffer;
 
      fileInput = new FileInputStream( filename );
      channel = fileInput.getChannel();
   
      // The size is cast to int; map accepts at most Integer.MAX_VALUE bytes.
      nRead = (int)channel.size();
      mBuffer = channel.map( FileChannel.MapMode.READ_ONLY, 0, nRead );
      // Decodes the whole file into a heap buffer, so the channel can be closed. Bad input throws
      // CharacterCodingException, an IOException.
      cBuffer = DECODER.decode( mBuffer );
      channel.close();
      fileInput.close();

      return( cBuffer );
    }
    catch( IOException ie) {
      // Null marks an unreadable file; getName returns "" for it and nextName falls back.
      return( null );
    }
  }

  ///// Standard NameGen methods

  @Override
  public String nextName(boolean female)
  {
    String name = "";
    if ( female )          name = getName(getGirlBuffer());
    else if ( ! female )   name = getName(getBoyBuffer());
    // Empty result, from a missing file or no name found, uses the sequential name instead.
    if (name.length() == 0)
      name = super.nextName();
    return( name );
  }

  ///// internal methods

  private static boolean isLineDelim(char c)
  {
    return( (c=='\n') || (c=='\r') );
  }

  private String getName( CharBuffer cBuffer )
  {
    if (cBuffer == null || cBuffer.length() == 0) return ""; // name file could not be read or is empty
    int  nameStart = 0, nameStop  = 0;
    // k falls in 0..length-1; for length 10, from 0 to 9. Rounding makes the two ends half as
    // likely, and longer names are hit more often.
    int  k = (int)Math.round(Math.random() * ((double)cBuffer.length()-1.0));

    // Landing on a line break takes the next name forward.
    if ( isLineDelim(cBuffer.get(k)) )
    {
      int nonNL = getNextNameChar(cBuffer, k, +1);

      // handle case of last name in file, with no linefeeds after it
      if (nonNL >= cBuffer.length())
      {
        // Back up to the last name character, then to just after the break before it.
        nonNL = getNextNameChar( cBuffer, k, -1 );
        int nonNNL = getNextNonNameChar( cBuffer, nonNL, -1 );
        nameStart = nonNNL + 1;
      }
      else
        nameStart = nonNL;

      nameStop = getNextNonNameChar(cBuffer, nameStart, +1 );
    }
    else
    {
      // Inside a name: scan back to the previous break, or to -1 at the buffer start; +1 gives the
      // first character.
      nameStart = getNextNonNameChar( cBuffer, k, -1 );
      nameStart = nameStart + 1;
      // Exclusive end: the next break or the buffer length.
      nameStop = getNextNonNameChar( cBuffer, nameStart, +1 );
    }

    // Catches input with no name, e.g. "\n\n": nameStart and nameStop both come out 0, so "" is
    // returned.
    if ((nameStart < nameStop) && (nameStart >= 0) && (nameStop <= cBuffer.length()))
      return( cBuffer.subSequence(nameStart,nameStop).toString() );
    else
      return( "" );
  }

  /**
   * Returns the first non-break index in the given direction, or -1 or length if there is none.
   */
  private int getNextNameChar(CharBuffer cBuffer, int k, int direction)
  {
    while (  ( k < cBuffer.length() )  &&
             ( k >= 0 ) )
    {
      if ( isLineDelim(cBuffer.get(k)))
        ;
      else
        return( k );

      k += direction;
    }

    return( k );
  }

  private int getNextNonNameChar(CharBuffer cBuffer, int k, int direction)
  {
    while (  ( k < cBuffer.length() )  &&
             ( k >= 0 ) )
    {
      if ( isLineDelim(cBuffer.get(k)))
        return( k );

      k += direction;
    }

    return( k );
  }

}
