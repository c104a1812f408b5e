// Stand-in for the host configuration model (the admin configuration model), as a plain data object.
package com.ibm.ejs.models.base.config.applicationserver;

/**
 * A module deployed on the server.
 */
public class ModuleRef {
}
