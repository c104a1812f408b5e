package com.ibm.servlet.engine.srt;

import com.ibm.servlet.personalization.sessiontracking.ISessionAppSupport;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * What the session manager needs from a web group: reading session data
 * with the classes of the group's web application.
 */
public class WebAppSessionSupport implements ISessionAppSupport {
	private WebGroup _webgroup;

	public WebAppSessionSupport(WebGroup webgroup) {
		_webgroup = webgroup;
	}

	public ObjectInputStream getObjectInputStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				try {
					return Class.forName(desc.getName(), false, _webgroup.getClassLoader());
				} catch (ClassNotFoundException e) {
					return super.resolveClass(desc);
				}
			}
		};
	}
}
