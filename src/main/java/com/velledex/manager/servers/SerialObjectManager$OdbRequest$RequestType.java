package com.velledex.manager.servers;

enum SerialObjectManager$OdbRequest$RequestType
{
	QUERY,
	CREATE,
	UPDATE,
	DELETE,
	/**
	 * TERMINATE is built through the query constructor of OdbRequest.
	 */
	TERMINATE;


}
