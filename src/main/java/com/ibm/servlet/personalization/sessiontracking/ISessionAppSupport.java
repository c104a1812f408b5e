package com.ibm.servlet.personalization.sessiontracking;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * What the session manager needs from a web application: reading session attributes back with
 * the application's class loader.
 */
public interface ISessionAppSupport {

	ObjectInputStream getObjectInputStream(InputStream in) throws IOException;
}
