package com.ibm.servlet.objectpool;

/**
 * An object that can be kept in an ObjectPool; it is reset when returned to the pool.
 */
public interface IPoolable
{
	public void resetObject();
}
