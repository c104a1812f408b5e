// Stand-in for the admin repository's model attributes.
package com.ibm.ejs.sm.beans;

public class ModelAttributes extends Attributes {
}
