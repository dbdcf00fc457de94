/*
 * Value key that pairs a site-config oid with a server oid, so accounts can be found in hash maps
 * and sets. Two keys are equal only when both oids match. The hash code is built from the same two
 * fields, which keeps it consistent with equals.
 */
package com.velledex.manager.agent;

import org.apache.commons.lang3.builder.HashCodeBuilder;

class ServerAccountUniqueKey {
    private final long siteConfigOid;
    private final long serverOid;

    public ServerAccountUniqueKey(long siteConfigOid, long serverOid) {
        super();
        this.siteConfigOid = siteConfigOid;
        this.serverOid = serverOid;
    }

    @Override
    public boolean equals(Object object) {
        boolean result = true;
        // The same instance is equal at once. A null or foreign object fails the instanceof test
        // and gives false.
        if (object != this) {
            if (!(object instanceof ServerAccountUniqueKey)) {
                result = false;
            } else {
                ServerAccountUniqueKey that = (ServerAccountUniqueKey) object;
                if (this.siteConfigOid != that.siteConfigOid || this.serverOid != that.serverOid) {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        HashCodeBuilder hcb = new HashCodeBuilder();
        hcb.append(siteConfigOid);
        hcb.append(serverOid);
        return hcb.toHashCode();
    }

}
