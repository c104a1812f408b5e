package com.ibm.servlet.engine.oselistener.nativeEntry;

/**
  This class is used for any exceptional occurrence when the client
  closes its end of the connection before the entire response message
  is sent back to it.
 */
public class ClientClosedConnectionException extends java.io.IOException

{
  
  // Creates ClientClosedConnectionException without a detailed message.
  ClientClosedConnectionException() 
  {
    super();
  }

  // Constructs a ClientClosedConnectionException with the specified 
  // detailed message.
  ClientClosedConnectionException(String s)
  {
    super(s);
  }

  // Constructs a ClientClosedConnectionException with the specified
  // detailed message and write status code.
  ClientClosedConnectionException(String s, int status)
  {
    super(s);
    
    this.status = status;
  }
  
  // Other methods related to exceptions are inherited from
  // java.io.IOException.


  public int getStatusCode()
  {
    // Returns the native write status, or 0 when none was given.
    return status;
  }

  /**
   * Stays 0 unless the two-argument constructor is used; NativeServerConnection passes the
   * negative status that the native write returned.
   */
  private int status = 0;
}
