package com.ibm.servlet.engine.config;

import java.util.Properties;

/**
 * A bean value: the bean's name for Beans.instantiate and the properties set on it.
 */
public class BeanInfo
{
	private String beanName;
	private Properties properties;

	public BeanInfo(String beanName, Properties properties) {
		this.beanName = beanName;
		this.properties = properties;
	}

	public String getBeanName() {
		return beanName;
	}

	public Properties getProperties() {
		return properties;
	}
}
