// Stand-in for the host configuration model (the admin configuration model), as a plain data object.
package com.ibm.ejs.models.base.config.applicationserver;

import com.ibm.ejs.models.base.extensions.webappext.gen.WebAppExtensionGen;
import com.ibm.etools.application.gen.WebModuleGen;
import com.ibm.etools.webapplication.WebApp;

/**
 * A web module: its deployment descriptor, its extensions and its module entry (context root).
 */
public class WebModuleRef extends ModuleRef {

	private WebApp webApp = null;
	private WebAppExtensionGen webAppExtension = null;
	private WebModuleGen webModule = null;

	public WebApp getWebApp() {
		return webApp;
	}

	public void setWebApp(WebApp webApp) {
		this.webApp = webApp;
	}

	public WebAppExtensionGen getWebAppExtension() {
		return webAppExtension;
	}

	public void setWebAppExtension(WebAppExtensionGen webAppExtension) {
		this.webAppExtension = webAppExtension;
	}

	public WebModuleGen getWebModule() {
		return webModule;
	}

	public void setWebModule(WebModuleGen webModule) {
		this.webModule = webModule;
	}
}
