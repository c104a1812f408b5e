/*
 * Keeps a bounded in-memory store of cache entries keyed by id, drawing entry objects from a
 * preallocated pool and, when the pool is empty, evicting from rotating priority buckets or
 * handing out extra overflow entries. Methods that take two locks take the per-id mutex from a
 * reference-counted map first and this object's monitor second. Two dependency tables map each
 * data id and each template to the ids that use it, so invalidation can spread to dependents.
 * Invalidations are queued on the batch update daemon and applied later through batchUpdate,
 * remote services supply entries on local misses and receive shared writes, and the time limit
 * daemon is told of expiry times. All four collaborators must be set before start().
 */
package com.ibm.servlet.dynacache;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Vector;

public class Cache implements com.ibm.websphere.servlet.cache.Cache
{


  /**
   * Trace output below is guarded by isDebugEnabled or isEntryEnabled, except the
   * rejected-overwrite message in setEntry.
   */
  private static TraceComponent tc = Tr.register(Cache.class, "Servlet Cache", "com.ibm.servlet.resources.dynacache");

  public static final int DEFAULT_CACHE_SIZE = 1000; 
  /**
   * The four collaborators are injected through the setters and checked together by start(); most
   * methods call them without a null check.
   */
  private BatchUpdateDaemon batchUpdateDaemon = null;
  private CacheStatisticsListener cacheStatisticsListener = null;
  private RemoteServices remoteServices = null;
  private TimeLimitDaemon timeLimitDaemon = null;


  
  /**
   * Stack of unused pooled entries; freeTop is the index of its top and is -1 when the pool is
   * exhausted.
   */
  private CacheEntry[] freeList = null;
  /**
   * Entries created beyond the pool, oldest first; remove() takes the first unpinned one to refill
   * a pool object that has just been freed.
   */
  private LinkedList overflowLru = null;
 private DependencyTable dataDependencyTable = null;
  private DependencyTable templateDependencyTable = null;
 /**
  * Maps id to its live CacheEntry, pooled or overflow.
  */
 private NonSyncHashtable entryHashtable = null;
 /**
  * Maps id to a MutexEntry whose references count how many callers currently hold it.
  */
 private HashMap mutexMap = null;
 private long lastMutexSweep = 0;
  private int freeTop = 0;
  /**
   * Number of distinct entries with pinCount of at least one; pin() and unpin() adjust it only on
   * the 0 to 1 and 1 to 0 transitions.
   */
  private int lruExemptionCount = 0;
  private int maxNumberCacheEntries = DEFAULT_CACHE_SIZE;
  private int defaultPriority = CacheEntry.DEFAULT_PRIORITY;

  
  /**
   * Each template ever recorded maps to itself; remove() does not take templates out of it.
   */
  protected HashMap initialLoad = null;

  
  /**
   * One bucket per priority 0..MAX_PRIORITY; lruBuckets[lruTop] always carries priority 0 and is
   * searched first for eviction.
   */
  CacheEntry.LRUHead[] lruBuckets= null;
  int lruTop= 0;


  /**
   * The size fixes the pool and the initial capacity of every map; with zero, freeTop starts at -1
   * and every new entry comes from the eviction path.
   */
  protected Cache(int maxNumberCacheEntries)
   {
    this.maxNumberCacheEntries = maxNumberCacheEntries;
    overflowLru = new LinkedList();
    freeList = new CacheEntry[maxNumberCacheEntries];
    freeTop = maxNumberCacheEntries - 1;
    for (int i = 0; i < maxNumberCacheEntries; i++)
    {
      CacheEntry ce = new CacheEntry();
      ce.index = i;
      // Filled from the top down, so with size 3 slot 2 holds index 0 and slot 0 holds index 2,
      // and the first entry handed out is index 0.
      freeList[freeTop - i] = ce;
    } 

    lruBuckets = new CacheEntry.LRUHead[CacheEntry.MAX_PRIORITY + 1];
    for (int i= 0; i < lruBuckets.length; i++) {
      lruBuckets[i] = new CacheEntry.LRUHead();
      lruBuckets[i].priority = i;
      }


    mutexMap = new HashMap(maxNumberCacheEntries);

    initialLoad = new HashMap(maxNumberCacheEntries);
    entryHashtable = new NonSyncHashtable(maxNumberCacheEntries);
    dataDependencyTable = new DependencyTable(maxNumberCacheEntries);
    templateDependencyTable = new DependencyTable(maxNumberCacheEntries);
  }





  protected void setBatchUpdateDaemon( BatchUpdateDaemon bud)
  {
    this.batchUpdateDaemon = bud;
  }



  protected CacheStatisticsListener getCacheStatisticsListener()
  {
    return cacheStatisticsListener;
  }



  protected void setCacheStatisticsListener( CacheStatisticsListener cacheStatisticsListener)
  {
    this.cacheStatisticsListener = cacheStatisticsListener;
  }



  protected void setTimeLimitDaemon( TimeLimitDaemon tld)
  {
    this.timeLimitDaemon = tld;
  }



  protected void setRemoteServices( RemoteServices remoteServices)
  {
    this.remoteServices = remoteServices; 
  }




  protected void setDefaultPriority( int defaultPriority)
  {
    // Only negatives are rejected. Values past MAX_PRIORITY are capped in updateLruLocation.
    if (defaultPriority < 0) 
      throw new IllegalArgumentException( "defaultPriority must be nonnegative");
    this.defaultPriority = defaultPriority;
  }



  public int getDefaultPriority()
  {
    return defaultPriority;
  }



  /**
   * Only validates the wiring and throws IllegalStateException if any collaborator is missing; it
   * starts nothing itself.
   */
  protected void start()
  {

    if ( timeLimitDaemon == null
      || batchUpdateDaemon == null
      || cacheStatisticsListener == null
      || remoteServices == null)
     throw new IllegalStateException( "batchUpdateDaemon, cacheStatisticsListener, remoteServices, and timeLimitDaemon must all be set before start()");
  }


  
  /**
   * Returns the same MutexEntry for an id while it stays in the map, adding one reference per
   * call; every call must be paired with releaseMutex, which callers do in finally blocks.
   */
  protected Object getMutex(String id)
   {
    if (id == null)
      throw new NullPointerException( "input parameter id is null.");


    MutexEntry mutexEntry = null;

    synchronized(mutexMap)
    {
      mutexEntry = (MutexEntry) mutexMap.get(id); 
      if (mutexEntry != null)
      {
        mutexEntry.references++;
      }
      else
      {
        
        // at most every five minutes, drop mutexes nobody holds any more
        if ( System.currentTimeMillis() - lastMutexSweep > 5*60*1000) 
        {
          // The timestamp is set before the sweep, so the next one waits a full 300000 ms however
          // many entries were dropped.
          lastMutexSweep = System.currentTimeMillis();
          

          for (Iterator iter = mutexMap.values().iterator(); iter.hasNext();)
          {
            MutexEntry sme = (MutexEntry) iter.next();
            // Only unreferenced mutexes go, so a mutex some thread is holding is never replaced by
            // a new object for the same id.
            if (sme.references == 0)
              iter.remove();
          }
        }


        mutexEntry = new MutexEntry();
        mutexMap.put(id, mutexEntry);
        mutexEntry.references++;
      }

    }

    return mutexEntry;
  }


  
  /**
   * Decrements under the map's lock to stay consistent with getMutex; the entry is left in the map
   * for a later sweep. The argument must be an object getMutex returned.
   */
  protected void releaseMutex(Object mutex)
   {
    synchronized(mutexMap)
    {
      MutexEntry se = (MutexEntry) mutex;
      se.references--;
    }
  }



  /**
   * Installs a complete entry from batchUpdate or a remote pull; an incoming entry wins when its
   * timeStamp is not older than the stored one.
   */
  protected void setEntry(CacheEntry entry)
  {
            cacheStatisticsListener.setEntry(entry.id);
            Object invalidateMutex = getMutex(entry.id);
            try
            {
              synchronized (invalidateMutex) 

              {
                synchronized (this) 
                {
                  CacheEntry cte =  (CacheEntry) entryHashtable.get(entry.id);
                  if (cte == null)
                  {
                    // A new slot is mapped and its dependencies are registered from the incoming
                    // entry before any copy.
                    cte = getFreeLruEntry();
                    entryHashtable.put(entry.id, cte);
                    updateInvalidationHashtable( entry);
                    updateLruLocation(cte);
                  }
                  // Equal timestamps still overwrite, so a redelivered entry is applied again.
                  if (cte.timeStamp  <= entry.timeStamp)
                  {
                    cte.copy( entry);
                    updateInvalidationHashtable( cte);
                  }
                  else
                  {
                        // An older entry is dropped without notifying the time limit daemon; the
                        // finally block still releases the mutex.
                        Tr.debug( tc, "ERROR: attempting to overwrite cacheEntry with older cacheEntry: " + entry.id);
                        return;
                  }
                } 
                
              }
            } 
            finally
            {
              releaseMutex(invalidateMutex);
            }

            // Only entries with a positive time limit are reported for expiry.
            if (entry.timeLimit > 0) 
              timeLimitDaemon.valueHasChanged(entry.id, entry.expirationTime);

  }

  

  public com.ibm.websphere.servlet.cache.CacheEntry getEntry(String id)
  {
    

    // A null id returns null without recording a miss.
    if ( id == null)
      return null;
    // Reads under this cache's monitor and returns a copy, since pooled objects are reused after removal.
    CacheEntry entry = null;
    synchronized (this)
    {
      CacheEntry cte =  (CacheEntry) entryHashtable.get(id);
      if (cte != null)
      {
        entry = new CacheEntry();
        entry.copy(cte);
      }
    }
    if (entry == null)
    {
      cacheStatisticsListener.getEntryMiss(id);
      return null;
    }
    else
    {
      cacheStatisticsListener.getEntryHit(id);
      return entry;
    }
  }



  protected void itsUncacheable(String id)
  {
    remoteServices.itsUncacheable(id);
  }


  protected void setValue( EntryInfo entryInfo, Serializable value)
   {
    // The write counts as a send unless remote services say this policy and id should be pulled.
    setValue(entryInfo,value, !shouldPull(entryInfo.getSharingPolicy(),entryInfo.id));
  }

    



  /**
   * An entry already in a bucket moves only when that bucket's current priority label differs from
   * its capped priority, and then goes to the tail of the target bucket; an entry already in the
   * right bucket keeps its place.
   */
  private final void updateLruLocation( CacheEntry ce) 
  {
    int p= Math.min(ce.priority, CacheEntry.MAX_PRIORITY);
    if (ce.lruHead == null) {
      // The bucket is relative to the rotating lruTop. With 4 buckets, lruTop 3 and priority 2,
      // the entry goes to bucket 1. Priorities larger than MAX_PRIORITY are treated as MAX_PRIORITY.
      int b= (lruTop+p)%lruBuckets.length;
      ce.lruHead= lruBuckets[b];
      ce.lruHead.addLast(ce); 
      } 
    else if (ce.lruHead.priority!=p) 
    {
      // Bucket labels shift when lruTop rotates, so an entry of priority 2 now sitting in the
      // bucket labelled 1 is moved to bucket (lruTop+2)%length.
      ce.lruHead.remove(ce);
      int b= (lruTop+p)%lruBuckets.length;
      ce.lruHead= lruBuckets[b];
      ce.lruHead.addLast(ce); 
      }
    } 


   

  /**
   * Throws on a null entryInfo or id; the stored entry always gets the current time as its
   * timestamp, so a later setEntry carrying an older timestamp is rejected.
   */
  protected void setValue(EntryInfo entryInfo, Serializable value, boolean isSender)
   {

    if (entryInfo == null)
      throw new NullPointerException( "input parameter entryInfo is null.");
    if (entryInfo.getId() == null)
      throw new NullPointerException( "entryInfo.getId() is null.");


    cacheStatisticsListener.setValue(entryInfo.getId());
      // The default priority applies only when the caller has not set one.
      if(!entryInfo.wasPrioritySet())  entryInfo.setPriority(defaultPriority);
    

    CacheEntry cte = null;

    Object invalidateMutex = getMutex(entryInfo.getId());
    try
    {

      synchronized (invalidateMutex) 

      {


        synchronized (this) 
        {
          cte =  (CacheEntry) entryHashtable.get(entryInfo.getId());
          if (cte == null)
          {
            cte = getFreeLruEntry();
            entryHashtable.put(entryInfo.getId(), cte);
          }
          // Metadata is copied before dependencies are registered so the tables see the new data
          // ids and templates.
          cte.copyMetaData(entryInfo);
          updateInvalidationHashtable(cte);
          cte.value = value;
          updateLruLocation(cte);
          cte.timeStamp  = System.currentTimeMillis();
        }
      } 
    }
    finally
    {
      releaseMutex(invalidateMutex);
    }
    // cte is read after both locks are released.
    if (cte.timeLimit > 0) 
      timeLimitDaemon.valueHasChanged(cte.id, cte.expirationTime);

    // Unshared entries are never sent to remote services.
    if (entryInfo.isNotShared()) return;

    // A push needs both the sender flag and CacheUnitImpl.isDRSNotification() returning true.
    if (isSender && CacheUnitImpl.isDRSNotification())
    {
      remoteServices.setEntry(cte); 
    }


  }

 
  /**
   * Adds the entry's id under each of its data ids and templates, and records every template in
   * initialLoad.
   */
  private void updateInvalidationHashtable( CacheEntry ce)
  {
    String ceid = ce.id;
    if (ce.dataIds != null)
    {
      for(Enumeration e = ce.dataIds.elements(); e.hasMoreElements();)
      {
        String dataId = (String) e.nextElement();
        dataDependencyTable.add(dataId , ce.id);
      }
    }

    if (ce.templates != null)
    {
      for(Enumeration e = ce.templates.elements(); e.hasMoreElements();)
      {
        String template = (String) e.nextElement();
        templateDependencyTable.add(template, ce.id);
        initialLoad.put(template, template);
      }
    }

  }




  /**
   * An entry counts as valid only if it is mapped, not marked invalid and not waiting to be
   * removed on unpin.
   */
  protected boolean isValid(String id)
  {

    CacheEntry ce =  (CacheEntry) entryHashtable.get(id);
    if (ce == null) 
    {

       if(tc.isDebugEnabled()) Tr.debug( tc, "cache.isValid 1: cacheEntry == null");
      return false;
    }
    if (ce.invalid) 
    {

      if(tc.isDebugEnabled()) Tr.debug( tc, "cache.isValid 2: cacheEntry.invalid");
      return false;
    }
    if (ce.removeWhenUnpinned) 
    {

      return false;
    }

    return true;


  }






  
  /**
   * Local hits need a mapped entry with a non-null value; on a miss, senders ask remote services
   * and non-senders return null at once.
   */
  public Serializable getValue(String id, boolean isSender)
   {
    if (id == null)
      return null;


    Object ce = null;
    Serializable returnObj = null;
    
    Object invalidateMutex = getMutex(id);
    try
    {
      synchronized (invalidateMutex)
      {
        synchronized (this)
        {

          ce =  (CacheEntry) entryHashtable.get(id);

          // A mapped entry with no value, such as a placeholder made by pin(), counts as a miss.
          if (ce == null || ((CacheEntry)ce).value == null ) 
          {
            if (!isSender) 
            {
              cacheStatisticsListener.getValueCacheMiss(id);
              
              return null;
            }


            // The remote lookup runs while this id's mutex and this object's monitor are held.
            CacheEntry dce = remoteServices.getEntry(id);
            if (dce != null)
            {
              cacheStatisticsListener.getValueRemoteHit(id);




              // If a valueless local entry exists it takes the remote contents and is re-bucketed;
              // otherwise a detached entry carries them.
              boolean mapped = ce != null;
              if (ce == null) ce = new CacheEntry();
              ((CacheEntry)ce).copy(dce);
              if (mapped)
              {
                updateLruLocation( (CacheEntry)ce);
                ((CacheEntry)ce).clock = dce.priority;
              }


              int sharingPolicy = ((CacheEntry)ce).getSharingPolicy();

              // pull and push-pull sharing store the pulled entry locally
              if(  dce != null
                && dce.value != null
                && (sharingPolicy == EntryInfo.SHARED_PULL || sharingPolicy == EntryInfo.SHARED_PUSH_PULL))
              {



                // setEntry takes the same mutex and monitor again; both are reentrant, and
                // getMutex just adds a reference that setEntry releases.
                setEntry((CacheEntry)ce);
              }
              // The remote value is returned even when its sharing policy keeps it from being
              // stored locally.
              return ((CacheEntry)ce).value;
            }
            else
            {
              cacheStatisticsListener.getValueCacheMiss(id);


              return null;
            }
          }
          else
          {
             cacheStatisticsListener.getValueLocalHit(id);
            returnObj = ((CacheEntry)ce).value;
            // A local hit re-buckets the entry if its priority no longer matches its bucket's
            // label.
            updateLruLocation((CacheEntry)ce);

            return returnObj;
          }
        }
      }
    }
    finally { releaseMutex(invalidateMutex); }
  }


 






    /**
     * A null id is ignored; otherwise the request is queued and applied later through batchUpdate.
     */
    public void invalidateById( String id, boolean listener)
  {

    if (id == null)
      return;
    batchUpdateDaemon.invalidateById(id, listener);
  }




  public void invalidateByTemplate( String template, boolean listener)
  {
    if (template == null)
      return;

    
    // Templates this cache never stored are batched too: other cache units may hold their entries.
    batchUpdateDaemon.invalidateByTemplate( template, listener);
  }


  /**
   * Id invalidations run first, template invalidations second, and new entries last, so an entry
   * in the same batch as an invalidation of its own id survives.
   */
  protected void batchUpdate(Vector id, Vector template, Vector entries)
  {

    for(Enumeration enum3 = id.elements(); enum3.hasMoreElements();)
    {

      InvalidateByIdEvent ibie = (InvalidateByIdEvent) enum3.nextElement();
     internalInvalidateById(ibie.getId(),ibie.causeOfInvalidation);


    }

   for( Enumeration enum2 = template.elements(); enum2.hasMoreElements();)
    {

      InvalidateByTemplateEvent ibte = (InvalidateByTemplateEvent) enum2.nextElement();
      internalInvalidateByTemplate(ibte.getTemplate());

    }

    for( Enumeration enum2 = entries.elements(); enum2.hasMoreElements();)
    {
      CacheEntry ce = (CacheEntry) enum2.nextElement();
      setEntry(ce);
    }
  }

  

 /**
  * An unknown template returns at once; otherwise each dependent id is removed with cause DIRECT.
  */
 protected void internalInvalidateByTemplate( String template)
  {

    synchronized (this)  
    {
      ValueSet vs = templateDependencyTable.removeDependency(template);
      if (vs == null) return;

      
                 if(tc.isDebugEnabled()) Tr.debug( tc, "internalInvalidateByTemplate: " + template );
      for ( Enumeration enum2 = vs.elements(); enum2.hasMoreElements();)
      {
        remove((String)enum2.nextElement());
      }
    }


  }




  protected void internalInvalidateById(String id)  
  {
    internalInvalidateById( id, InvalidateByIdEvent.DIRECT); 
  }




  /**
   * Removes the id itself, then every entry that lists it as a data id, passing the cause through
   * so LRU evictions are counted by lruRemove; dependents are removed with remove(), so their own
   * dependents are not reached.
   */
  protected void internalInvalidateById(String id, int cause)  
  {

   if(tc.isEntryEnabled()) Tr.entry(tc, "Cache.internalInvalidateById: " + id );
    synchronized (this) 
    {

      remove(id,cause);
      ValueSet vs = dataDependencyTable.removeDependency(id);
      if (vs == null)
      {
                 if(tc.isDebugEnabled()) Tr.debug( tc, "ERROR: nothing in cache by id: " + id  );
         if(tc.isEntryEnabled()) Tr.exit(tc, "Cache.internalInvalidateById: " + id );
        return;
      }
      for ( Enumeration enum2 = vs.elements(); enum2.hasMoreElements();)
      {
        remove((String)enum2.nextElement(),cause);
      }
    }
    if(tc.isEntryEnabled()) Tr.exit(tc, "Cache.internalInvalidateById: " + id );
  }
  protected final void remove(String id)  
  {
    remove(id,InvalidateByIdEvent.DIRECT);
  }
   
  /**
   * Throws on a null id. Absent, already invalid and already deferred entries are left alone.
   */
  protected final void remove(String id, int cause)  
  {

    if (id == null)
      throw new NullPointerException( "input parameter id is null.");

    synchronized (this)
    {

     
      CacheEntry invalidEntry = (CacheEntry) entryHashtable.get(id);
      if (invalidEntry == null) return;  
      if (invalidEntry.invalid) return; 
      if (invalidEntry.removeWhenUnpinned) 
        return;
      // A pinned entry is only flagged; the final unpin() completes the removal.
      if (invalidEntry.pinCount > 0)
      {
        invalidEntry.removeWhenUnpinned = true;
        return;
      }

      if(cause == InvalidateByIdEvent.LRU)
      {
        cacheStatisticsListener.lruRemove(id);
      }
      else
      {  
        cacheStatisticsListener.remove(id);
      }

      // The entry is marked invalid before its dependency links and hashtable mapping are removed.
      invalidEntry.invalid = true;

      if (invalidEntry.dataIds != null)
      {
        for(Enumeration e = invalidEntry.dataIds.elements(); e.hasMoreElements();)
        {
          String dataId = (String) e.nextElement();

          dataDependencyTable.removeEntry(dataId , id);
        }
      }

      if (invalidEntry.templates != null)
      {
        for(Enumeration e = invalidEntry.templates.elements(); e.hasMoreElements();)
        {
          String template = (String) e.nextElement();

          templateDependencyTable.removeEntry(template, id);
        }
      }

      Object oe = entryHashtable.remove(id); 
      invalidEntry.lruHead.remove(invalidEntry);
      // A pooled entry's object is reused for an overflow entry if possible; otherwise it goes
      // back on the free stack. Overflow entries are never pooled.
      if (!invalidEntry.isOverflowEntry)
      {
        // look for an unpinned overflow entry to move into the freed pool slot
        CacheEntry se = null;
        if (!overflowLru.isEmpty())
        {
          se = (CacheEntry) overflowLru.removeFirst();
          if (se.pinCount != 0)
          {
            CacheEntry firstPinned = se;
            do
            {

              // Pinned overflow entries rotate to the tail until an unpinned one appears or the
              // first pinned one comes round again. For [A pinned, B unpinned], A is appended and
              // B is taken, leaving [A].
              overflowLru.addLast(se);

              se = (CacheEntry) overflowLru.removeFirst();
            } while (se.pinCount != 0 && se != firstPinned);


            // Every overflow entry was pinned, so the first one is put back and nothing is moved.
            if (se == firstPinned)
            {
              overflowLru.addLast(se);
              se = null;
            }
          }
        }




        if ( se == null)
        {
          // The freed pool object is reset to a blank state and pushed back on the free stack.
          freeTop++;
          invalidEntry.id = null;
          invalidEntry.lruEvicted = false;
          freeList[freeTop] = invalidEntry;
          invalidEntry.invalid = false;
          
        }
        else
        { 
          try
          {
            
            // The overflow entry's contents move into the pool object, which takes over its id
            // mapping and a bucket; the overflow object is unbucketed and reset.
            invalidEntry.reset();
            invalidEntry.copy(se);
            oe = entryHashtable.remove(se.id);  
            if (oe != se)
            {
              System.out.println( "entryHashTable did not match...  hashTE=" + oe + " overflowEntry=" + se);
              Thread.dumpStack();
            }

            entryHashtable.put(invalidEntry.id, invalidEntry);
            updateLruLocation( invalidEntry);
            invalidEntry.clock = invalidEntry.priority;
            se.lruHead.remove(se);
            se.reset();
          } 
          catch (Exception ex)
          {
            // On any failure during the move the pool object is returned to the free stack as if
            // there were no overflow entry.
            freeTop++;
            invalidEntry.id = null;
            invalidEntry.lruEvicted = false;
            freeList[freeTop] = invalidEntry;
            invalidEntry.invalid = false;

          }
        }
      } 
      else
      { 
        
        // An overflow entry is discarded, not pooled.
        invalidEntry.id = null;
        overflowLru.remove(invalidEntry);
      }
    } 
  }  


  



  /**
   * Returns true if the id was already mapped; otherwise maps an empty placeholder with that id,
   * so the pin holds before a value arrives, and returns false.
   */
  protected boolean pin(String id)
  {

    if (id == null) throw new NullPointerException( "input parameter id is null.");
    Object invalidateMutex = getMutex(id);
    try
    {

      synchronized (invalidateMutex) 
      {


        synchronized (this) 
        {
          boolean result = true;
          CacheEntry cte =  (CacheEntry) entryHashtable.get(id);
          if (cte == null)
          {
            result = false;
            cte = getFreeLruEntry();
            cte.id = id;
            entryHashtable.put(id, cte);
            updateLruLocation(cte);
          }
          
          cte.pinCount++;

          if (cte.pinCount == 1)
          {
            lruExemptionCount++;
            // With 1000 entries the pin that makes 999 distinct pinned entries throws, after its
            // count has been raised.
            if (lruExemptionCount >= maxNumberCacheEntries - 1)
              throw new IllegalStateException("Attempted to exempt more entries from LRU than maxNumberCacheEntries");
          }
          return result;
        } 
      } 
    }
    finally { releaseMutex(invalidateMutex); }
  }

  



  /**
   * Returns false only when the id is not mapped.
   */
  protected boolean unpin(String id)
  {

  
    if (id == null) throw new NullPointerException( "input parameter id is null.");


    Object invalidateMutex = getMutex(id);
    try
    {

      synchronized (invalidateMutex) 

      {
        synchronized (this) 

        {
          CacheEntry se = (CacheEntry) entryHashtable.get(id);
          if (se == null)
            return false;
          se.pinCount--;
          if (se.pinCount > 0)
            return true;
          if (se.pinCount == 0) 
            lruExemptionCount--;
          // Unpinning an unpinned entry takes pinCount to -1, which is clamped to 0 without
          // changing lruExemptionCount.
          if (se.pinCount < 0) 
          { 
            se.pinCount = 0;
          }
          if (se.removeWhenUnpinned)
          {
            // The flag is cleared first because remove() returns early while it is set.
            se.removeWhenUnpinned = false;
            remove(id);
            return true;
          }
          return true;
        } 
      } 
    }
    finally { releaseMutex(invalidateMutex); }
  }



  /**
   * Nothing is removed here: each id is queued on the batch daemon, with the last argument true
   * only for the final id, and an empty cache queues nothing.
   */
  public void clear()
  {
    synchronized(this)
    {
      for ( Enumeration enum1 = entryHashtable.keys(); enum1.hasMoreElements();)
      {
        
        String keyString = (String) enum1.nextElement();
        batchUpdateDaemon.invalidateById(keyString, InvalidateByIdEvent.DIRECT, !enum1.hasMoreElements());
      }
      
    }
  }




  
  /**
   * Returns the live key enumeration; the lock is held only while obtaining it.
   */
  public synchronized Enumeration getAllIds()
  {
    return entryHashtable.keys();
  }



  
  /**
   * Pops a reset pool entry if one is free; otherwise evicts the first unpinned entry from the
   * lowest-priority bucket and retries, and if none is found, creates an overflow entry. Any
   * Throwable yields null.
   */
  private synchronized CacheEntry getFreeLruEntry()
  {
    CacheEntry ce = null;
    if (freeTop >= 0)
    {
      ce = freeList[freeTop];
      freeTop--;
      ce.reset();
      return ce;
    }
    else
    { 
      
      try 
      {

          // The search visits at most length-1 buckets: with 4 buckets and lruTop 1, endRotate is
          // 0 and buckets 1, 2 and 3 are tried.
          int endRotate= (lruTop+lruBuckets.length-1)%lruBuckets.length;
        

          
          // evict the first unpinned entry of the lowest bucket, rotating buckets until one is found
          while (ce==null && lruTop!=endRotate) {
          
                  
             
                     if (!lruBuckets[lruTop].isEmpty()) { 

                         
                            for( java.util.Iterator e= lruBuckets[lruTop].iterator(); e.hasNext();) {
                                  ce= (CacheEntry)e.next(); 
                                  if (ce.pinCount==0) { 

                                         String id= ce.id;
                                         if (id != null) {
                                               // Removal with cause LRU frees the entry's slot; the
                                               // daemon is told of the same id, and the recursive
                                               // call takes whatever slot has been freed.
                                               internalInvalidateById(id,InvalidateByIdEvent.LRU);
                                               batchUpdateDaemon.invalidateById(id, InvalidateByIdEvent.LRU, false);
                                               return(getFreeLruEntry()); 
                                                         }
                                   }
                          }
                    }

                  

                  

                 ce= null;
                 int newTop= (lruTop+1)%lruBuckets.length;
           
                 CacheEntry.LRUHead bhtop= lruBuckets[lruTop];
                  // The empty or fully pinned top bucket is merged onto the front of the next
                  // bucket before the top advances.
                  while (!bhtop.isEmpty()) {
                          CacheEntry moved= (CacheEntry)bhtop.removeFirst();
                          moved.lruHead= lruBuckets[newTop];
                          lruBuckets[newTop].addFirst(moved);
                          }

           
                  lruTop= newTop;
                
             
                  // Relabels priorities from the new top: with 4 buckets and lruTop now 2, buckets
                  // 2, 3, 0 and 1 get 0, 1, 2 and 3.
                  for (int i= 0; i<lruBuckets.length; i++) { 
                       newTop= (lruTop+i)%lruBuckets.length;
                       lruBuckets[newTop].priority= i;
                       }

  
          
         }

       
        // nothing could be evicted: hand out an entry beyond the fixed pool
              ce = new CacheEntry(); 
                             // Overflow entries sit outside the pool and are tracked only by
                             // overflowLru.
                             ce.isOverflowEntry = true;
                    overflowLru.addLast(ce);
      }

      catch( Throwable t) {t.printStackTrace(); return(null);}

        return ce;
    }
  }





  public synchronized int getMaxNumberCacheEntries()
  {
    return maxNumberCacheEntries;
  }


    /**
     * Counts every mapped entry, including pin placeholders and overflow entries, so it can exceed
     * getMaxNumberCacheEntries().
     */
    public synchronized int getNumberCacheEntries()
  {
    return entryHashtable.size();
  }



  


   protected boolean shouldPull( int sharingPolicy,String id)
  {

    return remoteServices.shouldPull( sharingPolicy, id);
  }

}
