package com.ibm.ejs.ns.jndi;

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

/**
 * Stand-in for the host's name service provider: one in-memory name space per JVM. Names are
 * '/'-separated; a leading '/' is ignored. Subcontexts are recorded so that list() and
 * createSubcontext() behave as on a real name server.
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

        NameSpace(Hashtable env) {
            this.env = env == null ? new Hashtable() : (Hashtable) env.clone();
        }

        public Object lookup(String name) throws NamingException {
            String k = key(name);
            if (k.length() == 0) return this;
            Object o = names.get(k);
            if (o == null) throw new NameNotFoundException(name);
            return o == SUBCONTEXT ? this : o;
        }
        public void bind(String name, Object obj) throws NamingException {
            synchronized (names) {
                if (names.containsKey(key(name))) throw new NameAlreadyBoundException(name);
                names.put(key(name), obj);
            }
        }
        public void rebind(String name, Object obj) { names.put(key(name), obj); }
        public void unbind(String name) { names.remove(key(name)); }
        public void rename(String oldName, String newName) throws NamingException {
            Object o = lookup(oldName);
            bind(newName, o);
            unbind(oldName);
        }
        public Context createSubcontext(String name) throws NamingException {
            bind(name, SUBCONTEXT);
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
        public void rebind(Name name, Object obj) { rebind(name.toString(), obj); }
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
