/*
 * Session data that loads its serialized application data lazily, for stored sessions only,
 * through an empty fillAppData hook.
 */
package com.ibm.servlet.personalization.sessiontracking;

public class DatabaseSessionDataEJS extends DatabaseSessionData
{

    boolean update = false;


    //go to us to get the data
	Object getByteData() 
	{

        // New sessions skip loading, and an already loaded buffer is reused.
        if (this.objbuf == null && !isNew()) {
            fillAppData();
            this.listenerCnt = getListenerCount();
        } 

        return this.objbuf;
	}

	void fillAppData() 
	{
	}

    public DatabaseSessionDataEJS() {
        super();
    }

    public DatabaseSessionDataEJS( String id ) 
	{

        super();

        setId(id);

	}

}
