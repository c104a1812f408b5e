package com.ibm.servlet.personalization.sessiontracking;

/**
 * This class is a simple object pool. It doubles the size of the pool
 * when more objects are returned than it can hold.
 */
public class ConnObjectPool
{

	/**
	 * Slots below m_head hold pooled objects; slots at or above m_head are null.
	 */
	protected Object [] m_objects;
	protected Class m_class;
	protected int m_head = 0;

	/**
	 * Returns null when the pool is empty, so the caller must create its own object.
	 */
	public Object getObjectFromPool()
	{

		Object obj = null;

		// by synchronizing on "this" -- we're synchronizing on the pool array
		synchronized (this) {

			// if our head is positive, a value is available
			if (m_head > 0) {

				// subtract off by one -- only do this once!
				m_head--;

				obj = m_objects[m_head];

				// release the slot
				m_objects[m_head] = null;

			}
		}

		return obj;

	}

	/**
	 * A returned object is never rejected. A full pool is doubled first, e.g. capacity 4 becomes
	 * 8.
	 */
	public void returnObjectToPool(Object obj)
	{

		synchronized (this) {

			// if our head is less then the size of our array
			// then add another object to this array
			if (m_objects.length > m_head) {
				m_objects[m_head] = obj;
				m_head++;
			}

			// otherwise, increase the size of the pool
			else {

				// resize the pool
				expandObjectPool();

				// now actually add the object to the pool
				m_objects[m_head] = obj;

				// advance the head
				m_head++;

			}
		}

	}

	/**
	 * Uses the same monitor as get and return. Objects keep their indices after the copy. A pool
	 * built with size 0 stays empty after doubling.
	 */
	public synchronized void expandObjectPool()
	{

		Object tmpPool[] = m_objects;
		Object newPool[] = new Object[m_objects.length * 2];
		System.arraycopy(m_objects, 0, newPool, 0, m_objects.length);
		m_objects = newPool;
		newPool = null;

	}

	/**
	 * This is the capacity, not the number of pooled objects.
	 */
	public synchronized int size()
	{

		return m_objects.length;

	}

	public String toString()
	{

		StringBuffer retBuff = new StringBuffer("Object pool for ");
		retBuff.append(m_class).append(" with a size of ").append(m_objects.length).append(" and current head of ").append(
			m_head).append("\n");

		for (int i = 0; i < m_objects.length; i++) {
			retBuff.append("pooled object index : ").append(i).append("\n").append(" value : ").append(m_objects[i]);
		}
		return retBuff.toString();

	}

	/**
	 * the constructor HAS to set up all of the appropriate data elements
	 */
	public ConnObjectPool(Class connClass, int poolSize)
	{
		m_class = connClass;
		m_objects = new Object[poolSize];
	}

}
