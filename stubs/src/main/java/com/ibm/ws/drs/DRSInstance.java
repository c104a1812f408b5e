// Stand-in for the host's data replication service (DRS): one member of a replication domain.
// The members find each other in the naming service under /drs/<domain> (shared between
// processes when the naming service is: see com.ibm.ejs.ns.jndi.CNInitialContextFactory) and call
// each other over RMI-IIOP (within one process, directly). A message goes to every other member's
// application; a request goes to the others in turn until one answers. A member that cannot be
// reached is unbound.
package com.ibm.ws.drs;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

public class DRSInstance extends PortableRemoteObject implements DRSMember {

	private final DRSCacheApp app;
	private final String path;
	private final String name;

	public DRSInstance(String domain, DRSCacheApp app) throws RemoteException, NamingException {
		this.app = app;
		path = "/drs/" + domain;
		name = ProcessHandle.current().pid() + "-" + System.identityHashCode(this);
		InitialContext ic = new InitialContext();
		for (String context : new String[] { "/drs", path }) {
			try {
				ic.createSubcontext(context);
			} catch (NameAlreadyBoundException alreadyThere) {
			}
		}
		ic.rebind(path + "/" + name, this);
	}

	public void deliver(Serializable message) {
		app.receive(message);
	}

	public Serializable request(Serializable request) {
		return app.answer(request);
	}

	/**
	 * Hands the message to every other member.
	 */
	public void broadcast(Serializable message) {
		List<Object[]> others = others();
		for (Object[] o : others) {
			try {
				((DRSMember) o[1]).deliver(message);
			} catch (Exception unreachable) {
				drop((String) o[0]);
			}
		}
	}

	/**
	 * The first answer another member gives, or null.
	 */
	public Serializable ask(Serializable request) {
		for (Object[] o : others()) {
			try {
				Serializable answer = ((DRSMember) o[1]).request(request);
				if (answer != null)
					return answer;
			} catch (Exception unreachable) {
				drop((String) o[0]);
			}
		}
		return null;
	}

	/** name and member of every other member */
	private List<Object[]> others() {
		List<Object[]> l = new ArrayList<Object[]>();
		try {
			InitialContext ic = new InitialContext();
			for (NamingEnumeration e = ic.list(path); e.hasMore();) {
				String n = ((NameClassPair) e.next()).getName();
				try {
					if (!n.equals(name))
						l.add(new Object[] { n, PortableRemoteObject.narrow(ic.lookup(path + "/" + n), DRSMember.class) });
				} catch (Exception unreachable) {
					drop(n);
				}
			}
		} catch (Exception e) {
			System.err.println("DRS: " + e);
		}
		return l;
	}

	private void drop(String member) {
		try {
			new InitialContext().unbind(path + "/" + member);
		} catch (NamingException e) {
			System.err.println("DRS: " + e);
		}
	}
}
