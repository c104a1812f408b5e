// Stand-in for the host configuration model (the admin configuration model), as a plain data object.
package com.ibm.ejs.models.base.config.applicationserver;

import com.ibm.ejs.models.base.config.applicationserver.gen.DynamicCacheGen;

/**
 * The server's dynamic cache service: enable, cache size, default priority, external cache groups.
 */
public class DynamicCache extends DynamicCacheGen {
}
