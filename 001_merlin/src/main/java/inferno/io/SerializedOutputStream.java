package inferno.io;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.nio.channels.FileChannel;

/**
 * An output file that can be saved in a snapshot. The file is created empty. Serializing stores
 * its name and write position; deserializing reopens the file there and cuts off what was written
 * after that point, so a resumed run continues the file from the snapshot.
 */
public class SerializedOutputStream extends OutputStream implements Serializable {
	static final long serialVersionUID = 1L;

	private final String d_fileName;
	private long d_pos;
	private transient RandomAccessFile d_file;

	public SerializedOutputStream(String fileName) {
		d_fileName = fileName;
		try {
			open();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private void open() throws IOException {
		d_file = new RandomAccessFile(d_fileName, "rw");
		d_file.setLength(d_pos);
		d_file.seek(d_pos);
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		d_pos = d_file.getFilePointer();
		out.defaultWriteObject();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		open();
	}

	/** The channel shares the write position with this stream. */
	public FileChannel getChannel() {
		return d_file.getChannel();
	}

	@Override
	public void write(int b) throws IOException {
		d_file.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		d_file.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		d_file.close();
	}
}
