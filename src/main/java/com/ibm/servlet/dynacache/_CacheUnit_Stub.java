/*
 * Client-side RMI-IIOP stub for the CacheUnit remote interface. Each method either marshals its
 * arguments into a CORBA request and reads the reply, or, when the servant lives in the same ORB,
 * calls it directly through _servant_preinvoke. Both paths share the static Class fields, which
 * loadClass fills on first use and which every later write_value and read_value then reuses.
 * Remote failures arrive as ApplicationException or SystemException and are turned into RMI
 * exceptions, while a RemarshalException makes the method call itself again. In the local path,
 * object arguments, results and thrown exceptions are copied through the ORB, which keeps the
 * pass-by-value behaviour that a remote call would have.
 */
package com.ibm.servlet.dynacache;

import com.ibm.websphere.command.CacheableCommand;
import com.ibm.websphere.command.CommandException;

import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.util.Vector;

import javax.rmi.CORBA.Stub;
import javax.rmi.CORBA.Util;

import org.omg.CORBA.SystemException;
import org.omg.CORBA.portable.ApplicationException;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.RemarshalException;
import org.omg.CORBA.portable.ServantObject;
import org.omg.CORBA_2_3.portable.OutputStream;

/**
 * Implements every CacheUnit operation the same way: a remote path guarded by Util.isLocal, then a
 * local path bracketed by _servant_preinvoke and _servant_postinvoke.
 */
public class _CacheUnit_Stub extends Stub implements CacheUnit
{
    /**
     * The single repository id this stub reports through _ids, naming the CacheUnit interface as
     * the type the remote object must support.
     */
    private static final String[] _type_ids = { "RMI:com.ibm.servlet.dynacache.CacheUnit:0000000000000000" };
    /**
     * These Class fields stay null until a method first needs that type, and the method then fills
     * the field through loadClass. Unsynchronized threads may both load the class, but each stores
     * the result of the same Class.forName lookup.
     */
    static Class vectorClass;
    static Class cacheUnitClass;
    static Class cacheableCommandClass;
    static Class commandExceptionClass;
    static Class stringClass;
    static Class cacheEntryClass;
    static Class externalCacheFragmentClass;
    /**
     * Returns the shared array itself rather than a copy, so callers must not modify it.
     */
    @Override
    public String[] _ids() {
        return _type_ids;
    }
    
    /**
     * Sends a String by value and the CacheUnit as an object reference, and returns nothing. On
     * the local path only the CacheUnit is copied, because Strings are immutable.
     */
    public void itsUncacheable(final String s, final CacheUnit cacheUnit) throws RemoteException {
        // Util.isLocal is false when the servant is in another ORB, so the call must go over the
        // wire. When it is true, control skips to the local path below.
        if (!Util.isLocal(this)) {
            try {
                InputStream read = null;
                try {
                    // The true flag asks for a reply, so _invoke blocks until the server answers
                    // or an exception arrives.
                    final OutputStream request = (OutputStream)this._request("itsUncacheable", true);
                    // Arguments must be written in the same order the server skeleton reads them.
                    // The String class tells write_value how to encode the value.
                    request.write_value(s, (_CacheUnit_Stub.stringClass != null) ? _CacheUnit_Stub.stringClass : (_CacheUnit_Stub.stringClass = loadClass("java.lang.String")));
                    // writeRemoteObject sends the CacheUnit as an object reference, so the server
                    // can call back into it instead of receiving a serialized copy.
                    Util.writeRemoteObject(request, cacheUnit);
                    // The reply stream is not kept because the method is void, so read stays null
                    // on success.
                    this._invoke(request);
                }
                catch (ApplicationException ex) {
                    // CacheUnit's methods here declare no application exceptions, so any one the
                    // server reports is only identified by its repository id and wrapped in
                    // UnexpectedException.
                    read = ex.getInputStream();
                    throw new UnexpectedException(read.read_string());
                }
                catch (RemarshalException ex2) {
                    // the request must be sent again
                    this.itsUncacheable(s, cacheUnit);
                }
                finally {
                    // Runs on every exit from the inner try. When read is null, as after a normal
                    // void call, no reply stream is held.
                    this._releaseReply(read);
                }
                // Returning here keeps the remote path, including a successful remarshal retry,
                // from falling through into the local path.
                return;
            }
            catch (SystemException ex3) {
                // CORBA system exceptions are converted by Util.mapSystemException into the RMI
                // exception the caller of a RemoteException method expects.
                throw Util.mapSystemException(ex3);
            }
        }
        final ServantObject preinvoke;
        // A null ServantObject means the local servant could not be used for this call or does not
        // support CacheUnit.
        if ((preinvoke = this._servant_preinvoke("itsUncacheable", (_CacheUnit_Stub.cacheUnitClass != null) ? _CacheUnit_Stub.cacheUnitClass : (_CacheUnit_Stub.cacheUnitClass = loadClass("com.ibm.servlet.dynacache.CacheUnit")))) == null) {
            // The method starts over, which checks Util.isLocal again and may now take the remote
            // path.
            itsUncacheable(s, cacheUnit);
            return;
        }
        try {
            // Copying the CacheUnit through the ORB gives the servant its own instance, as remote
            // marshalling would.
            final CacheUnit cacheUnit2 = (CacheUnit)Util.copyObject(cacheUnit, this._orb());
            ((CacheUnit)preinvoke.servant).itsUncacheable(s, cacheUnit2);
        }
        catch (Throwable t) {
            // The exception is copied before it is wrapped, so the caller never holds the
            // servant's own exception object. Util.wrapException then turns it into what this
            // method may throw.
            final Throwable copyObject = (Throwable)Util.copyObject(t, this._orb());
            throw Util.wrapException(copyObject);
        }
        finally {
            // Always pairs the _servant_preinvoke above, whether the servant call returned or
            // threw.
            this._servant_postinvoke(preinvoke);
        }
    }
    
    /**
     * Sends one String. Because a String needs no copy, the local path passes it straight to the
     * servant.
     */
    public void registerCacheUnit(final String s) throws RemoteException {
        if (!Util.isLocal(this)) {
            try {
                InputStream read = null;
                try {
                    final OutputStream request = (OutputStream)this._request("registerCacheUnit", true);
                    request.write_value(s, (_CacheUnit_Stub.stringClass != null) ? _CacheUnit_Stub.stringClass : (_CacheUnit_Stub.stringClass = loadClass("java.lang.String")));
                    this._invoke(request);
                }
                catch (ApplicationException ex) {
                    // Any application exception is reported only by its repository id inside
                    // UnexpectedException.
                    read = ex.getInputStream();
                    throw new UnexpectedException(read.read_string());
                }
                catch (RemarshalException ex2) {
                    // Resending the whole request is safe here because nothing from the failed
                    // attempt is reused.
                    this.registerCacheUnit(s);
                }
                finally {
                    this._releaseReply(read);
                }
                return;
            }
            catch (SystemException ex3) {
                throw Util.mapSystemException(ex3);
            }
        }
        final ServantObject preinvoke;
        // Same local-dispatch check as the other methods, using the CacheUnit class as the
        // expected servant type.
        if ((preinvoke = this._servant_preinvoke("registerCacheUnit", (_CacheUnit_Stub.cacheUnitClass != null) ? _CacheUnit_Stub.cacheUnitClass : (_CacheUnit_Stub.cacheUnitClass = loadClass("com.ibm.servlet.dynacache.CacheUnit")))) == null) {
            registerCacheUnit(s);
            return;
        }
        try {
            ((CacheUnit)preinvoke.servant).registerCacheUnit(s);
        }
        catch (Throwable t) {
            final Throwable copyObject = (Throwable)Util.copyObject(t, this._orb());
            throw Util.wrapException(copyObject);
        }
        finally {
            this._servant_postinvoke(preinvoke);
        }
    }
    
    /**
     * The two Strings are written in parameter order, which the server must read back in the same
     * order.
     */
    public void removeExternalCacheAdapter(final String s, final String s2) throws RemoteException {
        if (!Util.isLocal(this)) {
            try {
                InputStream read = null;
                try {
                    final OutputStream request = (OutputStream)this._request("removeExternalCacheAdapter", true);
                    request.write_value(s, (_CacheUnit_Stub.stringClass != null) ? _CacheUnit_Stub.stringClass : (_CacheUnit_Stub.stringClass = loadClass("java.lang.String")));
                    request.write_value(s2, (_CacheUnit_Stub.stringClass != null) ? _CacheUnit_Stub.stringClass : (_CacheUnit_Stub.stringClass = loadClass("java.lang.String")));
                    this._invoke(request);
                }
                catch (ApplicationException ex) {
                    read = ex.getInputStream();
                    throw new UnexpectedException(read.read_string());
                }
                catch (RemarshalException ex2) {
                    // The remarshalled call sends both Strings again.
                    this.removeExternalCacheAdapter(s, s2);
                }
                finally {
                    this._releaseReply(read);
                }
                return;
            }
            catch (SystemException ex3) {
                throw Util.mapSystemException(ex3);
            }
        }
        final ServantObject preinvoke;
        if ((preinvoke = this._servant_preinvoke("removeExternalCacheAdapter", (_CacheUnit_Stub.cacheUnitClass != null) ? _CacheUnit_Stub.cacheUnitClass : (_CacheUnit_Stub.cacheUnitClass = loadClass("com.ibm.servlet.dynacache.CacheUnit")))) == null) {
            removeExternalCacheAdapter(s, s2);
            return;
        }
        try {
            ((CacheUnit)preinvoke.servant).removeExternalCacheAdapter(s, s2);
        }
        catch (Throwable t) {
            final Throwable copyObject = (Throwable)Util.copyObject(t, this._orb());
            throw Util.wrapException(copyObject);
        }
        finally {
            this._servant_postinvoke(preinvoke);
        }
    }
    
    /**
     * Sends three Strings in parameter order and returns nothing.
     */
    public void addExternalCacheAdapter(final String s, final String s2, final String s3) throws RemoteException {
        if (!Util.isLocal(this)) {
            try {
                InputStream read = null;
                try {
                    final OutputStream request = (OutputStream)this._request("addExternalCacheAdapter", true);
                    request.write_value(s, (_CacheUnit_Stub.stringClass != null) ? _CacheUnit_Stub.stringClass : (_CacheUnit_Stub.stringClass = loadClass("java.lang.String")));
                    request.write_value(s2, (_CacheUnit_Stub.stringClass != null) ? _CacheUnit_Stub.stringClass : (_CacheUnit_Stub.stringClass = loadClass("java.lang.String")));
                    request.write_value(s3, (_CacheUnit_Stub.stringClass != null) ? _CacheUnit_Stub.stringClass : (_CacheUnit_Stub.stringClass = loadClass("java.lang.String")));
                    this._invoke(request);
                }
                catch (ApplicationException ex) {
                    read = ex.getInputStream();
                    throw new UnexpectedException(read.read_string());
                }
                catch (RemarshalException ex2) {
                    // The retry repeats the full three-argument request.
                    this.addExternalCacheAdapter(s, s2, s3);
                }
                finally {
                    this._releaseReply(read);
                }
                return;
            }
            catch (SystemException ex3) {
                throw Util.mapSystemException(ex3);
            }
        }
        final ServantObject preinvoke;
        if ((preinvoke = this._servant_preinvoke("addExternalCacheAdapter", (_CacheUnit_Stub.cacheUnitClass != null) ? _CacheUnit_Stub.cacheUnitClass : (_CacheUnit_Stub.cacheUnitClass = loadClass("com.ibm.servlet.dynacache.CacheUnit")))) == null) {
            addExternalCacheAdapter(s, s2, s3);
            return;
        }
        try {
            ((CacheUnit)preinvoke.servant).addExternalCacheAdapter(s, s2, s3);
        }
        catch (Throwable t) {
            final Throwable copyObject = (Throwable)Util.copyObject(t, this._orb());
            throw Util.wrapException(copyObject);
        }
        finally {
            this._servant_postinvoke(preinvoke);
        }
    }
    
    /**
     * Sends three Vectors by value and a CacheUnit by reference. Locally all four are copied
     * together.
     */
    public void batchUpdate(final Vector vector, final Vector vector2, final Vector vector3, final CacheUnit cacheUnit) throws RemoteException {
        if (!Util.isLocal(this)) {
            try {
                InputStream read = null;
                try {
                    final OutputStream request = (OutputStream)this._request("batchUpdate", true);
                    // The Vectors are serialized as values with their contents, unlike the
                    // CacheUnit, which goes out as a reference.
                    request.write_value(vector, (_CacheUnit_Stub.vectorClass != null) ? _CacheUnit_Stub.vectorClass : (_CacheUnit_Stub.vectorClass = loadClass("java.util.Vector")));
                    request.write_value(vector2, (_CacheUnit_Stub.vectorClass != null) ? _CacheUnit_Stub.vectorClass : (_CacheUnit_Stub.vectorClass = loadClass("java.util.Vector")));
                    request.write_value(vector3, (_CacheUnit_Stub.vectorClass != null) ? _CacheUnit_Stub.vectorClass : (_CacheUnit_Stub.vectorClass = loadClass("java.util.Vector")));
                    // Written last, after the three Vectors, matching the parameter order.
                    Util.writeRemoteObject(request, cacheUnit);
                    this._invoke(request);
                }
                catch (ApplicationException ex) {
                    read = ex.getInputStream();
                    throw new UnexpectedException(read.read_string());
                }
                catch (RemarshalException ex2) {
                    this.batchUpdate(vector, vector2, vector3, cacheUnit);
                }
                finally {
                    this._releaseReply(read);
                }
                return;
            }
            catch (SystemException ex3) {
                throw Util.mapSystemException(ex3);
            }
        }
        final ServantObject preinvoke;
        if ((preinvoke = this._servant_preinvoke("batchUpdate", (_CacheUnit_Stub.cacheUnitClass != null) ? _CacheUnit_Stub.cacheUnitClass : (_CacheUnit_Stub.cacheUnitClass = loadClass("com.ibm.servlet.dynacache.CacheUnit")))) == null) {
            batchUpdate(vector, vector2, vector3, cacheUnit);
            return;
        }
        try {
            // arguments are copied so the local servant cannot alias the caller's objects
            final Object[] copyObjects = Util.copyObjects(new Object[] { vector, vector2, vector3, cacheUnit }, this._orb());
            // Util.copyObjects returns the copies in the order they were passed, so the indexes 0
            // to 3 match the parameter order.
            final Vector vector4 = (Vector)copyObjects[0];
            final Vector vector5 = (Vector)copyObjects[1];
            final Vector vector6 = (Vector)copyObjects[2];
            final CacheUnit cacheUnit2 = (CacheUnit)copyObjects[3];
            ((CacheUnit)preinvoke.servant).batchUpdate(vector4, vector5, vector6, cacheUnit2);
        }
        catch (Throwable t) {
            final Throwable copyObject = (Throwable)Util.copyObject(t, this._orb());
            throw Util.wrapException(copyObject);
        }
        finally {
            this._servant_postinvoke(preinvoke);
        }
    }
    
    /**
     * Sends a CacheEntry by value and a CacheUnit by reference, and returns nothing.
     */
    public void setEntry(final CacheEntry cacheEntry, final CacheUnit cacheUnit) throws RemoteException {
        if (!Util.isLocal(this)) {
            try {
                InputStream read = null;
                try {
                    final OutputStream request = (OutputStream)this._request("setEntry", true);
                    // The CacheEntry class is loaded and cached on first use here, then reused by
                    // getEntry.
                    request.write_value(cacheEntry, (_CacheUnit_Stub.cacheEntryClass != null) ? _CacheUnit_Stub.cacheEntryClass : (_CacheUnit_Stub.cacheEntryClass = loadClass("com.ibm.servlet.dynacache.CacheEntry")));
                    Util.writeRemoteObject(request, cacheUnit);
                    this._invoke(request);
                }
                catch (ApplicationException ex) {
                    read = ex.getInputStream();
                    throw new UnexpectedException(read.read_string());
                }
                catch (RemarshalException ex2) {
                    this.setEntry(cacheEntry, cacheUnit);
                }
                finally {
                    this._releaseReply(read);
                }
                return;
            }
            catch (SystemException ex3) {
                throw Util.mapSystemException(ex3);
            }
        }
        final ServantObject preinvoke;
        if ((preinvoke = this._servant_preinvoke("setEntry", (_CacheUnit_Stub.cacheUnitClass != null) ? _CacheUnit_Stub.cacheUnitClass : (_CacheUnit_Stub.cacheUnitClass = loadClass("com.ibm.servlet.dynacache.CacheUnit")))) == null) {
            setEntry(cacheEntry, cacheUnit);
            return;
        }
        try {
            // Copying both objects in one copyObjects call lets the ORB keep any shared references
            // between them consistent in the copies.
            final Object[] copyObjects = Util.copyObjects(new Object[] { cacheEntry, cacheUnit }, this._orb());
            final CacheEntry cacheEntry2 = (CacheEntry)copyObjects[0];
            final CacheUnit cacheUnit2 = (CacheUnit)copyObjects[1];
            ((CacheUnit)preinvoke.servant).setEntry(cacheEntry2, cacheUnit2);
        }
        catch (Throwable t) {
            final Throwable copyObject = (Throwable)Util.copyObject(t, this._orb());
            throw Util.wrapException(copyObject);
        }
        finally {
            this._servant_postinvoke(preinvoke);
        }
    }
    
    /**
     * Sends an ExternalCacheFragment by value and a CacheUnit by reference.
     */
    public void setExternalCacheFragment(final ExternalCacheFragment externalCacheFragment, final CacheUnit cacheUnit) throws RemoteException {
        if (!Util.isLocal(this)) {
            try {
                InputStream read = null;
                try {
                    final OutputStream request = (OutputStream)this._request("setExternalCacheFragment", true);
                    // The externalCacheFragmentClass field is only ever filled here.
                    request.write_value(externalCacheFragment, (_CacheUnit_Stub.externalCacheFragmentClass != null) ? _CacheUnit_Stub.externalCacheFragmentClass : (_CacheUnit_Stub.externalCacheFragmentClass = loadClass("com.ibm.servlet.dynacache.ExternalCacheFragment")));
                    Util.writeRemoteObject(request, cacheUnit);
                    this._invoke(request);
                }
                catch (ApplicationException ex) {
                    read = ex.getInputStream();
                    throw new UnexpectedException(read.read_string());
                }
                catch (RemarshalException ex2) {
                    this.setExternalCacheFragment(externalCacheFragment, cacheUnit);
                }
                finally {
                    this._releaseReply(read);
                }
                return;
            }
            catch (SystemException ex3) {
                throw Util.mapSystemException(ex3);
            }
        }
        final ServantObject preinvoke;
        if ((preinvoke = this._servant_preinvoke("setExternalCacheFragment", (_CacheUnit_Stub.cacheUnitClass != null) ? _CacheUnit_Stub.cacheUnitClass : (_CacheUnit_Stub.cacheUnitClass = loadClass("com.ibm.servlet.dynacache.CacheUnit")))) == null) {
            setExternalCacheFragment(externalCacheFragment, cacheUnit);
            return;
        }
        try {
            // Index 0 is the fragment and index 1 the CacheUnit, following the array built on this
            // line.
            final Object[] copyObjects = Util.copyObjects(new Object[] { externalCacheFragment, cacheUnit }, this._orb());
            final ExternalCacheFragment externalCacheFragment2 = (ExternalCacheFragment)copyObjects[0];
            final CacheUnit cacheUnit2 = (CacheUnit)copyObjects[1];
            ((CacheUnit)preinvoke.servant).setExternalCacheFragment(externalCacheFragment2, cacheUnit2);
        }
        catch (Throwable t) {
            final Throwable copyObject = (Throwable)Util.copyObject(t, this._orb());
            throw Util.wrapException(copyObject);
        }
        finally {
            this._servant_postinvoke(preinvoke);
        }
    }
    
    /**
     * Sends a String key and a CacheUnit reference and returns the CacheEntry from the reply.
     */
    public CacheEntry getEntry(final String s, final CacheUnit cacheUnit) throws RemoteException {
        if (!Util.isLocal(this)) {
            try {
                // The CORBA_2_3 stream type is needed because read_value with a Class argument is
                // defined there.
                org.omg.CORBA_2_3.portable.InputStream read = null;
                try {
                    final OutputStream request = (OutputStream)this._request("getEntry", true);
                    request.write_value(s, (_CacheUnit_Stub.stringClass != null) ? _CacheUnit_Stub.stringClass : (_CacheUnit_Stub.stringClass = loadClass("java.lang.String")));
                    Util.writeRemoteObject(request, cacheUnit);
                    // Here the reply stream is kept, because the result must be read from it
                    // before it is released.
                    read = (org.omg.CORBA_2_3.portable.InputStream)this._invoke(request);
                    // The reply is read as a CacheEntry value, whose class must be loadable on
                    // this side.
                    return (CacheEntry)read.read_value((_CacheUnit_Stub.cacheEntryClass != null) ? _CacheUnit_Stub.cacheEntryClass : (_CacheUnit_Stub.cacheEntryClass = loadClass("com.ibm.servlet.dynacache.CacheEntry")));
                }
                catch (ApplicationException ex) {
                    read = (org.omg.CORBA_2_3.portable.InputStream)ex.getInputStream();
                    throw new UnexpectedException(read.read_string());
                }
                catch (RemarshalException ex2) {
                    // A remarshal returns the result of the repeated call.
                    return this.getEntry(s, cacheUnit);
                }
                finally {
                    // Runs after the return value has been read from the stream, so releasing it
                    // cannot cut off the read.
                    this._releaseReply(read);
                }
            }
            catch (SystemException ex3) {
                throw Util.mapSystemException(ex3);
            }
        }
        final ServantObject preinvoke;
        if ((preinvoke = this._servant_preinvoke("getEntry", (_CacheUnit_Stub.cacheUnitClass != null) ? _CacheUnit_Stub.cacheUnitClass : (_CacheUnit_Stub.cacheUnitClass = loadClass("com.ibm.servlet.dynacache.CacheUnit")))) == null) {
            // Falls back to calling getEntry again when the local servant is not available.
            return this.getEntry(s, cacheUnit);
        }
        try {
            final CacheUnit cacheUnit2 = (CacheUnit)Util.copyObject(cacheUnit, this._orb());
            // Both the CacheUnit argument and the returned CacheEntry are copied, so the caller
            // and the servant never hold the same entry object.
            return (CacheEntry)Util.copyObject(((CacheUnit)preinvoke.servant).getEntry(s, cacheUnit2), this._orb());
        }
        catch (Throwable t) {
            final Throwable copyObject = (Throwable)Util.copyObject(t, this._orb());
            throw Util.wrapException(copyObject);
        }
        finally {
            this._servant_postinvoke(preinvoke);
        }
    }
    
    /**
     * Sends a String and returns the boolean from the reply.
     */
    public boolean ping(final String s) throws RemoteException {
        if (!Util.isLocal(this)) {
            try {
                InputStream read = null;
                try {
                    final OutputStream request = (OutputStream)this._request("ping", true);
                    request.write_value(s, (_CacheUnit_Stub.stringClass != null) ? _CacheUnit_Stub.stringClass : (_CacheUnit_Stub.stringClass = loadClass("java.lang.String")));
                    read = this._invoke(request);
                    // A boolean needs no class lookup, so read_boolean is used directly.
                    return read.read_boolean();
                }
                catch (ApplicationException ex) {
                    read = ex.getInputStream();
                    throw new UnexpectedException(read.read_string());
                }
                catch (RemarshalException ex2) {
                    return this.ping(s);
                }
                finally {
                    this._releaseReply(read);
                }
            }
            catch (SystemException ex3) {
                throw Util.mapSystemException(ex3);
            }
        }
        final ServantObject preinvoke;
        if ((preinvoke = this._servant_preinvoke("ping", (_CacheUnit_Stub.cacheUnitClass != null) ? _CacheUnit_Stub.cacheUnitClass : (_CacheUnit_Stub.cacheUnitClass = loadClass("com.ibm.servlet.dynacache.CacheUnit")))) == null) {
            // As in the other methods, a null servant restarts the call.
            return this.ping(s);
        }
        try {
            // Neither the String argument nor the boolean result needs copying.
            return ((CacheUnit)preinvoke.servant).ping(s);
        }
        catch (Throwable t) {
            final Throwable copyObject = (Throwable)Util.copyObject(t, this._orb());
            throw Util.wrapException(copyObject);
        }
        finally {
            this._servant_postinvoke(preinvoke);
        }
    }
    
    /**
     * Sends a CacheableCommand by value and returns the command the server sends back. This is the
     * only method with a declared application exception, CommandException.
     */
    public CacheableCommand getCommand(final CacheableCommand cacheableCommand) throws CommandException, RemoteException {
        if (!Util.isLocal(this)) {
            try {
                org.omg.CORBA_2_3.portable.InputStream read = null;
                try {
                    final OutputStream request = (OutputStream)this._request("getCommand", true);
                    request.write_value(cacheableCommand, (_CacheUnit_Stub.cacheableCommandClass != null) ? _CacheUnit_Stub.cacheableCommandClass : (_CacheUnit_Stub.cacheableCommandClass = loadClass("com.ibm.websphere.command.CacheableCommand")));
                    read = (org.omg.CORBA_2_3.portable.InputStream)this._invoke(request);
                    // The returned command is a new object read from the reply, not the one passed
                    // in.
                    return (CacheableCommand)read.read_value((_CacheUnit_Stub.cacheableCommandClass != null) ? _CacheUnit_Stub.cacheableCommandClass : (_CacheUnit_Stub.cacheableCommandClass = loadClass("com.ibm.websphere.command.CacheableCommand")));
                }
                catch (ApplicationException ex) {
                    read = (org.omg.CORBA_2_3.portable.InputStream)ex.getInputStream();
                    final String read_string;
                    // the repository id tells whether the server threw a CommandException
                    if ((read_string = read.read_string()).equals("IDL:com/ibm/websphere/command/CommandEx:1.0")) {
                        // The CommandException is rebuilt from the rest of the reply stream and
                        // thrown as itself rather than wrapped.
                        throw (CommandException)read.read_value((_CacheUnit_Stub.commandExceptionClass != null) ? _CacheUnit_Stub.commandExceptionClass : (_CacheUnit_Stub.commandExceptionClass = loadClass("com.ibm.websphere.command.CommandException")));
                    }
                    // Any other repository id is wrapped in UnexpectedException.
                    throw new UnexpectedException(read_string);
                }
                catch (RemarshalException ex2) {
                    // A remarshal repeats the request with the same command.
                    return this.getCommand(cacheableCommand);
                }
                finally {
                    this._releaseReply(read);
                }
            }
            catch (SystemException ex3) {
                throw Util.mapSystemException(ex3);
            }
        }
        final ServantObject preinvoke;
        if ((preinvoke = this._servant_preinvoke("getCommand", (_CacheUnit_Stub.cacheUnitClass != null) ? _CacheUnit_Stub.cacheUnitClass : (_CacheUnit_Stub.cacheUnitClass = loadClass("com.ibm.servlet.dynacache.CacheUnit")))) == null) {
            return this.getCommand(cacheableCommand);
        }
        try {
            // The command is copied before the servant runs it, so changes the servant makes do
            // not reach the caller's object.
            final CacheableCommand cacheableCommand2 = (CacheableCommand)Util.copyObject(cacheableCommand, this._orb());
            // The result is copied as well, keeping the caller's command separate from the
            // servant's.
            return (CacheableCommand)Util.copyObject(((CacheUnit)preinvoke.servant).getCommand(cacheableCommand2), this._orb());
        }
        catch (Throwable t) {
            final Throwable copyObject;
            // A copied CommandException is rethrown unchanged because the method declares it.
            // Every other Throwable goes to Util.wrapException.
            if ((copyObject = (Throwable)Util.copyObject(t, this._orb())) instanceof CommandException) {
                throw (CommandException)copyObject;
            }
            throw Util.wrapException(copyObject);
        }
        finally {
            this._servant_postinvoke(preinvoke);
        }
    }
    
    /**
     * Loads a class by name for the Class caches above.
     */
    static Class loadClass(final String s) {
        try {
            return Class.forName(s);
        }
        catch (ClassNotFoundException ex) {
            // A missing class is turned into an Error, so the stub methods do not have to declare
            // ClassNotFoundException.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
