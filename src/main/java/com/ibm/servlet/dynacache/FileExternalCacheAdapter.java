package com.ibm.servlet.dynacache;

import java.io.FileWriter;
import java.io.IOException;
import java.util.Vector;

/**
 * An external cache adapter that records what it is told, one line each, in the file its address
 * names: "write &lt;uri&gt;" for a page given to the external cache, "invalidate &lt;uri&gt;" for a
 * page no longer valid.
 */
public class FileExternalCacheAdapter implements ExternalCacheAdapter {

	private String file;

	public void setAddress(String address) {
		file = address;
	}

	public void writePages(Vector fragments) {
		Vector lines = new Vector();
		for (int i = 0; i < fragments.size(); i++)
			lines.addElement("write " + ((ExternalCacheFragment) fragments.elementAt(i)).getUri());
		append(lines);
	}

	public void invalidatePages(Vector uris) {
		Vector lines = new Vector();
		for (int i = 0; i < uris.size(); i++)
			lines.addElement("invalidate " + uris.elementAt(i));
		append(lines);
	}

	private synchronized void append(Vector lines) {
		try (FileWriter w = new FileWriter(file, true)) {
			for (int i = 0; i < lines.size(); i++)
				w.write(lines.elementAt(i) + "\n");
		} catch (IOException e) {
			throw new IllegalStateException(file + ": " + e);
		}
	}
}
