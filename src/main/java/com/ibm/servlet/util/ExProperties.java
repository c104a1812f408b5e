package com.ibm.servlet.util;

import java.util.Properties;

/**
 * Properties as read from engine and plug-in files (load(Reader) included).
 */
public class ExProperties extends Properties
{
	public ExProperties() {
		super();
	}
}
