/*
 * Lets an implementer expose and replace an execution scope, typed only as Object.
 */
package com.zenmetor.util.event.util;

public interface HasExecutionScope {
    Object getExecutionScope();

    void setExecutionScope(Object scope);
}
