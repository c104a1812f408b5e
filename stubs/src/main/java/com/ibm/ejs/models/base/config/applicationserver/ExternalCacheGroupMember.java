// Stand-in for the host configuration model (the admin configuration model), as a plain data object.
package com.ibm.ejs.models.base.config.applicationserver;

import com.ibm.ejs.models.base.config.applicationserver.gen.ExternalCacheGroupMemberGen;

public class ExternalCacheGroupMember extends ExternalCacheGroupMemberGen {
}
