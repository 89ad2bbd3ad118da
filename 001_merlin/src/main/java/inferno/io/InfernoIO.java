package inferno.io;

import inferno.sim.Engine;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Writes and reads simulation snapshots: the whole engine, serialized. A failed call returns
 * false or null and keeps its cause for getError.
 */
public class InfernoIO {
	private Throwable d_error;

	public boolean writeSnapshot(String fileName, Engine engine) {
		try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(fileName)))) {
			out.writeObject(engine);
			return true;
		} catch (IOException e) {
			d_error = e;
			return false;
		}
	}

	public Engine readSnapshot(String fileName) {
		try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(fileName)))) {
			return (Engine) in.readObject();
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			d_error = e;
			return null;
		}
	}

	public Throwable getError() {
		return d_error;
	}
}
