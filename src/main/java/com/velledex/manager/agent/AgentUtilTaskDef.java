/*
 * Maps the external task-type names used in agent messages to delegate factories. Each constant's
 * createDelegate returns a new delegate of one kind, so no two tasks share delegate fields.
 * MAPPING_BY_EXTERNAL_NAME is filled once when the enum class initializes, and it lets the
 * processor find a constant from a plugin setting's task type. Every external name here equals its
 * constant's name.
 */
package com.velledex.manager.agent;

import java.util.HashMap;
import java.util.Map;

public enum AgentUtilTaskDef {

	CLEAR_CACHE("CLEAR_CACHE") {
		@Override
        public AgentTaskDelegate createDelegate() { return new ClearCacheTaskDelegate(); }
	},

	GET_LICENSE("GET_LICENSE") {
		@Override
        public AgentTaskDelegate createDelegate() { return new LicenseClientTaskDelegate(); }
	},

	SET_OWNER_GUID("SET_OWNER_GUID") {
		@Override
        public AgentTaskDelegate createDelegate() { return new SetOwnerGuidTaskDelegate(); }
	},
	
	OVERRIDE_ODB("OVERRIDE_ODB") {
		@Override
		public AgentTaskDelegate createDelegate(){ return new UpdateSettingsTaskDelegate();}
	},
    
	REQUEST_PROBLEM_REPORT("REQUEST_PROBLEM_REPORT"){
		@Override
		public AgentTaskDelegate createDelegate(){return new RequestProblemReportTaskDelegate();}
	},
	
	REMOTE_UPDATE("REMOTE_UPDATE"){
		@Override
		public AgentTaskDelegate createDelegate() {return new RemoteUpdateTaskDelegate();}
	},
	
	APPLY_EX_SETTING("APPLY_EX_SETTING"){
		@Override
		public AgentTaskDelegate createDelegate() { return new ApplyExSettingsTaskDelegate();}
	},
	
	SET_SHUTDOWN_HOOK("SET_SHUTDOWN_HOOK"){
		@Override
		public AgentTaskDelegate createDelegate() {return new SetShutdownHookTaskDelegate();}
	},
	
	FLUSH_CACHE("FLUSH_CACHE"){
		@Override
		public AgentTaskDelegate createDelegate() {return new FlushCacheTaskDelegate();}
	},
	
	CLIENT_CONTEXT_PROPERTIES("CLIENT_CONTEXT_PROPERTIES") {
		@Override
		public AgentTaskDelegate createDelegate(){ return new ClientContextPropertiesTaskDelegate();}
	},

	INCREMENTAL_SYNC("INCREMENTAL_SYNC") {
		@Override
		public AgentTaskDelegate createDelegate() {return new IncrementalSyncTaskDelegate();}
	};
	
	/**
	 * Maps each external name to its constant. A name missing from this map makes the processor
	 * report the task type as unhandled.
	 */
	static final public Map MAPPING_BY_EXTERNAL_NAME = new HashMap();
	
	static {
		// This runs after all constants are built, so values() is complete. A duplicate external
		// name would replace the earlier entry.
		AgentUtilTaskDef[] allElements = AgentUtilTaskDef.values();
		
		for (int i = 0; i < allElements.length; i++) {
			AgentUtilTaskDef t = allElements[i];
			MAPPING_BY_EXTERNAL_NAME.put(t.getExternalName(), t);
		}
	}

	private final String externalName;

	/**
	 * The external name is the string matched against incoming task types, so lookups depend on
	 * this string rather than on the constant's name.
	 */
	AgentUtilTaskDef(String externalName) {
		this.externalName = externalName;
	}

	public String getExternalName() {
		return this.externalName;
	}

	/**
	 * Returns an instance of the appropriate Delegate.
	 * @return an uninitialized instance of the Delegate.
	 */
	abstract public AgentTaskDelegate createDelegate();
}
