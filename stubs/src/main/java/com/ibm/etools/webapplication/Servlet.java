// Stand-in for the host J2EE deployment descriptor model, as a plain data object.
package com.ibm.etools.webapplication;

import com.ibm.etools.webapplication.gen.ServletGen;

public class Servlet extends ServletGen {
}
