package com.ibm.servlet.objectpool;

/**
 * A pool of objects of one class. An empty pool creates a new object with the class's no-argument
 * constructor; a full pool doubles its capacity. Returned IPoolable objects are reset.
 */
public class ObjectPool
{
	protected Object[] m_objects;
	protected Class m_class;
	protected int m_head = 0;

	public ObjectPool(Class objectClass, int poolSize)
	{
		m_class = objectClass;
		m_objects = new Object[Math.max(poolSize, 1)];
	}

	public Object getObjectFromPool()
	{
		synchronized (this) {
			if (m_head > 0) {
				m_head--;
				Object obj = m_objects[m_head];
				m_objects[m_head] = null;
				return obj;
			}
		}
		try {
			return m_class.newInstance();
		} catch (Exception e) {
			throw new RuntimeException("Cannot create pooled object of " + m_class + ": " + e);
		}
	}

	public void returnObjectToPool(Object obj)
	{
		if (obj instanceof IPoolable)
			((IPoolable) obj).resetObject();
		synchronized (this) {
			if (m_head == m_objects.length) {
				Object[] newPool = new Object[m_objects.length * 2];
				System.arraycopy(m_objects, 0, newPool, 0, m_objects.length);
				m_objects = newPool;
			}
			m_objects[m_head++] = obj;
		}
	}

	/**
	 * The capacity, not the number of pooled objects.
	 */
	public synchronized int size()
	{
		return m_objects.length;
	}

	public synchronized String toString()
	{
		return "Object pool for " + m_class + " with a size of " + m_objects.length + " and current head of " + m_head;
	}
}
