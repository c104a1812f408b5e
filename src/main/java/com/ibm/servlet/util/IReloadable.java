package com.ibm.servlet.util;

/**
 * Something that is told to reload when its web group reloads.
 */
public interface IReloadable
{
	public void reload();
}
