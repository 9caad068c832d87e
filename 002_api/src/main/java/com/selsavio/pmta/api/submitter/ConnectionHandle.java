package com.selsavio.pmta.api.submitter;

import com.selsavio.pmta.api.NativeObject;

/**
 * NativeObject holding the native side of a Connection.
 */
class ConnectionHandle extends NativeObject {
   
	/**
     * Create a new ConnectionHandle for the given connection and native value
     */
	ConnectionHandle(Connection connection, long connectionData) {
		super(connectionData);
		this.connection = connection;
	}
    
    /**
     * Return the native object. Throws if it has been freed
     */
	public long toLong() {
        long ret = super.toLong();
		// Zero means NativeObject.free has run. Throwing here keeps a freed value from reaching
		// native code.
		if(ret == 0) {
			throw new IllegalStateException("Connection invalid");
		}
		return ret;
	}
    
    /**
     * free the connection by closing it
     */
    protected void free(long connData) {
        // Routing through Connection.close lets its closed flag prevent a second native free. The
        // passed value is not used.
        connection.close();
    }
    
    // the connection owning this handle
    private final Connection connection;
}
