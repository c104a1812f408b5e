/*
 * Stand-in for the outside web server's request type (com.sun.server.http); a marker that the
 * dispatch request implements for compatibility, with no members called.
 */
package com.sun.server.http;

public interface HttpServiceRequest
{
}
