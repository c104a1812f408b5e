package com.ibm.ws.http;

import java.io.IOException;

/**
 * An HTTP error status to send to the client. A null message means the standard reason
 * phrase for the code.
 */
public class HttpException extends IOException {
    private int code;


    public HttpException(int code) {
        this(code, null);
    }


    public HttpException(int code, String message) {
        super(message);
        this.code = code;
    }


    public int getCode() {
        return code;
    }
}
