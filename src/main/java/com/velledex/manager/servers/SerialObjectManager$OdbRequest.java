package com.velledex.manager.servers;

import com.velledex.common.database.core.Updatable;

import org.neodatis.odb.core.query.IQuery;

final class SerialObjectManager$OdbRequest {
	/**
	 * These result fields are not final and are filled in after the request runs.
	 */
	boolean _isDone = false;
	Updatable[] _outObjects = null;
	Throwable _error = null;
	final SerialObjectManager$OdbRequest$RequestType _reqType;
	final Class _objType;
	
	final Updatable _object;
	final IQuery _query;
	
	/**
	 * Request that works on a single object (create, update, delete).
	 */
	private SerialObjectManager$OdbRequest(SerialObjectManager$OdbRequest$RequestType reqType, Class objType, Updatable object) {
		// These checks run only when assertions are enabled.
		assert reqType != SerialObjectManager$OdbRequest$RequestType.QUERY && object != null;
		_reqType = reqType;
		_objType = objType;
		_object = object;
		_query = null;
	}
	/**
	 * Query or terminate request.
	 */
	private SerialObjectManager$OdbRequest(SerialObjectManager$OdbRequest$RequestType reqType, Class objType, IQuery query) {
		assert reqType == SerialObjectManager$OdbRequest$RequestType.QUERY || reqType == SerialObjectManager$OdbRequest$RequestType.TERMINATE;
		_reqType = reqType;
		_objType = objType;
		// Query and terminate requests never carry an object.
		_object = null;
		_query = query;
	}
}
