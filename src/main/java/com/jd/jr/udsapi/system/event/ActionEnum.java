/*
 * Kinds of change carried by events such as ApiEvent and DataSourceEvent.
 */
package com.jd.jr.udsapi.system.event;

public enum ActionEnum {
    CREATE, MODIFY, DELETE, REGISTER, UNREGISTER;
}
