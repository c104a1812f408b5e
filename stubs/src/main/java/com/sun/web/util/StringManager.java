/*
 * Stand-in for the outside web server's string manager (com.sun.web.util); the JSP servlet only
 * declares a field of this type.
 */
package com.sun.web.util;

public class StringManager
{
}
