package com.ibm.servlet.engine.config;

/**
 * A typed value of a web application attribute or init parameter: type "string" with a string,
 * or type "bean" with a BeanInfo.
 */
public class AttributeInfo
{
	private String name;
	private String type;
	private String string;
	private BeanInfo beanInfo;

	public AttributeInfo(String name, String string) {
		this.name = name;
		this.type = "string";
		this.string = string;
	}

	public AttributeInfo(String name, BeanInfo beanInfo) {
		this.name = name;
		this.type = "bean";
		this.beanInfo = beanInfo;
	}

	public String getName() {
		return name;
	}

	public String getType() {
		return type;
	}

	public String getString() {
		return string;
	}

	public BeanInfo getBeanInfo() {
		return beanInfo;
	}

	public String toString() {
		return name + "=" + ("bean".equals(type) ? "bean:" + beanInfo.getBeanName() : string);
	}
}
