// Stand-in for the admin repository's type token: names the bean implementation class of a kind of
// repository object (e.g. com.ibm.ejs.sm.beans.ServletEngineBean).
package com.ibm.ejs.sm.beans;

public class Type {

	String implClass;

	Type(String implClass) {
		this.implClass = implClass;
	}
}
