/*
 * TimerTask that removes roleInfo entries whose last use is older than a fixed timeout, holding
 * the realm's write lock for the whole scan and removal.
 */
package com.tibco.messaging.emsca.internal;

import java.util.ArrayList;
import java.util.TimerTask;

class RoleInfoReaper 
  extends TimerTask
{
    public EMSCAJAASRealm realm;
    public byte[] password;

    public RoleInfoReaper(EMSCAJAASRealm realm) {
	this.realm = realm;
    }

    public void run() {
	realm.lock.writeLock().lock();
	try {
	    // Removal waits until the scan ends, so the key set is not changed mid-iteration.
	    ArrayList<String> toRemove = new ArrayList<>();

	    long now = System.currentTimeMillis();
	    for (String user : realm.roleInfo.keySet()) {
		RoleInfoRecord record = realm.roleInfo.get(user);
		// 84,960,000 ms is 23.6 hours; calling bumpLastUsed on a record resets its age.
		long timeout = 84960000L; // milliseconds without use before a record is dropped.

		if (timeout > 0) {
		    if (now - record.getLastUsed() > timeout) {
			toRemove.add(user);
		    }
		}
	    }
    
	    int max = toRemove.size();
	    for (int i = 0; i < max; i++) {
		CentralAdminServer.logger.finest("Reaping unused role info from cache " + toRemove.get(i));
		realm.roleInfo.remove(toRemove.get(i));
	    }
	    toRemove.clear();
	} finally {
	    realm.lock.writeLock().unlock();
	}
    }

}
