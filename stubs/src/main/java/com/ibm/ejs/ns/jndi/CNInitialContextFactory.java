/*
 * Keeps JNDI bindings in one static sorted map shared by every context this factory makes. When
 * the provider URL names a directory, remote objects are written there as IOR files and read back
 * through the ORB. Unlike the JNDI Context contract, looking up a subcontext and createSubcontext
 * both return this same root context, not one whose names are relative to the subcontext, so names
 * given to the returned context are still resolved from the root.
 */
package com.ibm.ejs.ns.jndi;

import com.ibm.ejs.oa.EJSORB;
import com.sun.corba.ee.spi.presentation.rmi.StubAdapter;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameClassPair;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;
import javax.rmi.PortableRemoteObject;

/**
 * Stand-in for the host's name service provider: one in-memory name space per JVM. Names are
 * '/'-separated; a leading '/' is ignored. Subcontexts are recorded so that list() and
 * createSubcontext() behave as on a real name server.
 * With java.naming.provider.url naming a directory ("file:" URL or absolute path), the name space
 * of remote objects is shared by every process given that directory: a remote object (RMI-IIOP or
 * CORBA) is kept there as a file holding its IOR (a subcontext as a directory), and looking it up
 * gives the CORBA reference, to be narrowed; other objects stay in this process's memory.
 */
public class CNInitialContextFactory implements InitialContextFactory
{
    private static final Object SUBCONTEXT = new Object();
    private static final Map names = Collections.synchronizedMap(new TreeMap());

    public Context getInitialContext(Hashtable env) {
        return new NameSpace(env);
    }

    static String key(String name) {
        while (name.startsWith("/")) name = name.substring(1);
        while (name.endsWith("/")) name = name.substring(0, name.length() - 1);
        return name;
    }

    static class NameSpace implements Context, NameParser
    {
        private final Hashtable env;
        private final File dir;

        NameSpace(Hashtable env) {
            this.env = env == null ? new Hashtable() : (Hashtable) env.clone();
            String url = (String) this.env.get(Context.PROVIDER_URL);
            dir = url == null ? null : url.startsWith("file:") ? new File(URI.create(url)) : url.startsWith("/") ? new File(url) : null;
            if (dir != null) dir.mkdirs();
        }

        public Object lookup(String name) throws NamingException {
            String k = key(name);
            if (k.length() == 0) return this;
            Object o = names.get(k);
            if (o == null && dir != null) {
                File f = new File(dir, k);
                if (f.isDirectory()) return this;
                try {
                    if (f.isFile()) return EJSORB.getORBInstance().string_to_object(new String(Files.readAllBytes(f.toPath()), "ISO-8859-1"));
                } catch (IOException e) {
                    throw (NamingException) new NameNotFoundException(name + ": " + e).initCause(e);
                }
            }
            if (o == null) throw new NameNotFoundException(name);
            return o == SUBCONTEXT ? this : o;
        }
        public void bind(String name, Object obj) throws NamingException {
            synchronized (names) {
                if (names.containsKey(key(name)) || dir != null && new File(dir, key(name)).exists()) throw new NameAlreadyBoundException(name);
                rebind(name, obj);
            }
        }
        public void rebind(String name, Object obj) throws NamingException {
            if (dir == null || !(obj instanceof Remote || obj instanceof org.omg.CORBA.Object)) {
                names.put(key(name), obj);
                return;
            }
            try {
                org.omg.CORBA.ORB orb = EJSORB.getORBInstance();
                Object stub = obj instanceof org.omg.CORBA.Object ? obj : PortableRemoteObject.toStub((Remote) obj);
                try {
                    StubAdapter.connect(stub, orb);
                } catch (RemoteException alreadyConnected) {
                }
                File f = new File(dir, key(name));
                File tmp = new File(f.getPath() + ".tmp");
                Files.write(tmp.toPath(), orb.object_to_string((org.omg.CORBA.Object) stub).getBytes("ISO-8859-1"));
                Files.move(tmp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (Exception e) {
                throw (NamingException) new NamingException(name + ": " + e).initCause(e);
            }
        }
        public void unbind(String name) {
            names.remove(key(name));
            if (dir != null && key(name).length() > 0) new File(dir, key(name)).delete();
        }
        public void rename(String oldName, String newName) throws NamingException {
            Object o = lookup(oldName);
            bind(newName, o);
            unbind(oldName);
        }
        public Context createSubcontext(String name) throws NamingException {
            if (dir != null) {
                File d = new File(dir, key(name));
                if (d.exists()) throw new NameAlreadyBoundException(name);
                d.mkdirs();
            } else {
                bind(name, SUBCONTEXT);
            }
            return this;
        }
        public void destroySubcontext(String name) { unbind(name); }

        public NamingEnumeration list(String name) {
            String prefix = key(name);
            prefix = prefix.length() == 0 ? "" : prefix + "/";
            List l = new ArrayList();
            synchronized (names) {
                for (Object o : names.entrySet()) {
                    Map.Entry e = (Map.Entry) o;
                    String k = (String) e.getKey();
                    if (k.startsWith(prefix) && k.indexOf('/', prefix.length()) < 0) {
                        Object v = e.getValue();
                        l.add(new NameClassPair(k.substring(prefix.length()), v == SUBCONTEXT ? Context.class.getName() : v.getClass().getName()));
                    }
                }
            }
            String[] files = dir == null ? null : new File(dir, prefix).list();
            for (int i = 0; files != null && i < files.length; i++)
                if (!files[i].endsWith(".tmp") && !names.containsKey(prefix + files[i]))
                    l.add(new NameClassPair(files[i], new File(dir, prefix + files[i]).isDirectory() ? Context.class.getName() : org.omg.CORBA.Object.class.getName()));
            return new Enumeration(l);
        }
        public NamingEnumeration listBindings(String name) throws NamingException {
            List l = new ArrayList();
            for (NamingEnumeration e = list(name); e.hasMore();) {
                NameClassPair p = (NameClassPair) e.next();
                l.add(new Binding(p.getName(), lookup(key(name) + "/" + p.getName())));
            }
            return new Enumeration(l);
        }

        public Object lookup(Name name) throws NamingException { return lookup(name.toString()); }
        public void bind(Name name, Object obj) throws NamingException { bind(name.toString(), obj); }
        public void rebind(Name name, Object obj) throws NamingException { rebind(name.toString(), obj); }
        public void unbind(Name name) { unbind(name.toString()); }
        public void rename(Name oldName, Name newName) throws NamingException { rename(oldName.toString(), newName.toString()); }
        public NamingEnumeration list(Name name) { return list(name.toString()); }
        public NamingEnumeration listBindings(Name name) throws NamingException { return listBindings(name.toString()); }
        public void destroySubcontext(Name name) { unbind(name.toString()); }
        public Context createSubcontext(Name name) throws NamingException { return createSubcontext(name.toString()); }
        public Object lookupLink(Name name) throws NamingException { return lookup(name); }
        public Object lookupLink(String name) throws NamingException { return lookup(name); }
        public NameParser getNameParser(Name name) { return this; }
        public NameParser getNameParser(String name) { return this; }
        public Name parse(String name) throws NamingException { return new CompositeName(name); }
        public Name composeName(Name name, Name prefix) throws NamingException { return ((Name) prefix.clone()).addAll(name); }
        public String composeName(String name, String prefix) { return prefix.length() == 0 ? name : prefix + "/" + name; }
        public Object addToEnvironment(String propName, Object propVal) { return env.put(propName, propVal); }
        public Object removeFromEnvironment(String propName) { return env.remove(propName); }
        public Hashtable getEnvironment() { return (Hashtable) env.clone(); }
        public void close() { }
        public String getNameInNamespace() throws NamingException { throw new OperationNotSupportedException(); }
    }

    static class Enumeration implements NamingEnumeration
    {
        private final List items;
        private int next;

        Enumeration(List items) { this.items = items; }
        public boolean hasMore() { return next < items.size(); }
        public boolean hasMoreElements() { return hasMore(); }
        public Object next() { return items.get(next++); }
        public Object nextElement() { return next(); }
        public void close() { }
    }
}
