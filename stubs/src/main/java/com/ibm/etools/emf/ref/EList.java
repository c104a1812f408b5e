// Stand-in for the host J2EE deployment descriptor model, as a plain data object.
package com.ibm.etools.emf.ref;

/**
 * A model list.
 */
public class EList extends java.util.ArrayList {
}
