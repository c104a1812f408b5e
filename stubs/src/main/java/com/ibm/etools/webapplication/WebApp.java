// Stand-in for the host J2EE deployment descriptor model, as a plain data object.
package com.ibm.etools.webapplication;

import com.ibm.etools.webapplication.gen.ServletMappingGen;

import java.util.ArrayList;
import java.util.List;

/**
 * A web application's deployment descriptor: its servlet mappings.
 */
public class WebApp {

	private List servletMappings = new ArrayList();

	public List getServletMappings() {
		return servletMappings;
	}

	/**
	 * The first mapping of the servlet, or null.
	 */
	public ServletMappingGen getServletMapping(Servlet servlet) {
		for (int i = 0; i < servletMappings.size(); i++) {
			ServletMappingGen m = (ServletMappingGen) servletMappings.get(i);
			if (m.getServlet() == servlet)
				return m;
		}
		return null;
	}
}
