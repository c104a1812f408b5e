// Stand-in for the host web application extensions model (servlet caching configuration), as a plain data object.
package com.ibm.ejs.models.base.extensions.webappext;

import com.ibm.ejs.models.base.extensions.webappext.gen.ServletCachingConfigurationGen;

public class ServletCachingConfiguration extends ServletCachingConfigurationGen {
}
