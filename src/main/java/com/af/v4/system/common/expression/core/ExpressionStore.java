/*
 * Holds one run's source and its variable map. Expression nodes read and write that map directly,
 * and setObjectNames replaces it, so a caller's own map can serve as the variable table and see
 * every assignment.
 */
package com.af.v4.system.common.expression.core;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * The state of one run: its source and the named values (variables) it reads and writes.
 */
public class ExpressionStore {

    private final Set<String> lambdaOutProps = new HashSet<>();
    private String source;
    /**
     * The default map is a HashMap, which accepts null values, so a variable can hold null.
     */
    private Map<String, Object> objectNames = new HashMap<>();

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Map<String, Object> getObjectNames() {
        return objectNames;
    }

    public void setObjectNames(Map<String, Object> objectNames) {
        this.objectNames = objectNames;
    }

    /**
     * Names of the outer variables that a lambda run can see.
     */
    public Set<String> getLambdaOutProps() {
        return lambdaOutProps;
    }
}
