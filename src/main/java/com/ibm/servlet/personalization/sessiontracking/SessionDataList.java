package com.ibm.servlet.personalization.sessiontracking;

/** 
 * The SessionDataList class provides a doubly linked list of pointers
 * to session data instances.
 */
public class SessionDataList
{
     SessionDataList mPrev;
     SessionDataList mNext;
     SessionData mSession;

     /**
      * Returns the previous item in the list.
      *
      * @return  pointer to the previous linked session
      */
     public SessionDataList getPrev()
     {
          return mPrev;
     }

     public void setPrev(SessionDataList overflowData)
     {
          mPrev = overflowData;
     }

     /**
      * Returns the next item in the list.
      *
      * @return  pointer to the next linked session
      */

     public SessionDataList getNext()
     {
          return mNext;
     }

     public void setNext(SessionDataList overflowData)
     {
          mNext = overflowData;
     }

     public SessionData getSessionData()
     {
          return mSession;
     }

     /**
      * Removes an object from a linked list of session data instances.
      * The list is checked for null values and the item is removed from
      *    the list of pointers.
      */

     public void remove()
     {
      // Calling this on an unlinked node does nothing. Afterwards the node has no neighbours but
      // still holds its session.
      if (mPrev!=null)
              mPrev.setNext(mNext);
          if (mNext!=null)
              mNext.setPrev(mPrev);
          mPrev=null;
          mNext=null;
     }

     /**
      * Inserts a linked list in front of another linked list.
      *
      * @param overflowData  an object in a linked list of session data instances
      */

     public void insertBefore(SessionDataList overflowData)
     {
          // If this node is already directly before the target, nothing changes. Otherwise it is
          // first unlinked from its current place so its old neighbours are rejoined. The target
          // must be non-null.
          if (mNext!=overflowData)
          {
               remove();
               mPrev=overflowData.getPrev();
               mNext=overflowData;
               if (mPrev!=null)
                    mPrev.setNext(this);
               if (mNext!=null)
                    mNext.setPrev(this);
          }
     }

     /**
      * Inserts a linked list behind another linked list.
      *
      * @param olderStuff  an object in a linked list of session data instances
      */

     public void insertAfter(SessionDataList olderStuff)
     {
          // If this node is already directly after the target, nothing changes. Otherwise it is
          // unlinked first, and the target must be non-null.
          if (mPrev!=olderStuff)
          {
               remove();
               mPrev=olderStuff;
               mNext=olderStuff.getNext();
               if (mPrev!=null)
                 mPrev.setNext(this);
               if (mNext!=null)
                 mNext.setPrev(this);
          }
     }

     /**
      * Returns the state of a session data list for debugging purposes
      */

     public String toString()
     {
         StringBuffer buff = new StringBuffer();
         String id = null;
         String nid = null;
         String pid = null;

         if (mSession != null)
             id = mSession.getId();

         // A neighbour without session data is shown as LRU or MRU, marking an end of the list.
         if (mNext != null)
         {
             if (mNext.getSessionData() == null)
               nid = "LRU";
             else
               nid = mNext.getSessionData().getId();
         }
         else
             nid = "LRU";

         if (mPrev != null)
         {
             if (mPrev.getSessionData() == null)
               pid = "MRU";
             else
               pid = mPrev.getSessionData().getId();
         }
         else
             pid = "MRU";

         buff.append("Session Data List -> ").append(" id : ").append(id);
         buff.append(" next : ").append(nid).append(" prev : ").append(pid);
         buff.append("\n");
         return buff.toString();
     }

     public SessionDataList (SessionDataList prev,
          SessionDataList next,
          SessionData itemRef)
     {
          mPrev = prev;
          mNext = next;
          mSession = itemRef;
     }

     public SessionDataList(SessionData itemRef)
     {
          this(null,null,itemRef);
     }

     public SessionDataList()
     {
          this(null,null,null);
     }
}
