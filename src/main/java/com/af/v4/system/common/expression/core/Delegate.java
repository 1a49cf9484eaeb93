package com.af.v4.system.common.expression.core;

import com.af.v4.system.common.expression.exception.ReturnWayException;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.json.JSONObject;

/**
 * Represents a function-like object (a lambda or function pointer) that can be invoked with parameters.
 * <p>
 * This class implements {@link Function} to encapsulate an {@link Expression} and its associated
 * {@link ExpressionStore}, allowing for lazy execution and closure capturing.
 *
 */
public class Delegate implements Function<JSONObject, Object>, Consumer<JSONObject>, Supplier<Object> {

    private final Expression exp;
    /**
     * Bound for the length of each invoke call, so expressions evaluated inside can read the store
     * of the delegate that is running them.
     */
    public final static ScopedValue<ExpressionStore> EXPRESSION_STORE_SCOPED_VALUE = ScopedValue.newInstance();
    private final String source;

    private ExpressionStore lambdaStore;

    Delegate(Expression exp, String source) {
        this.exp = exp;
        this.source = source;
    }

    Delegate(Expression exp, ExpressionStore store) {
        this.exp = exp;
        this.source = store.getSource();
        this.lambdaStore = store;
    }

    /**
     * Execute this delegate function
     *
     * @return Function result
     */
    public Object invoke() {
        // Starts only from the given parameters. Neither the captured store nor the currently
        // bound store is consulted, unlike apply() and get().
        return invoke(new HashMap<>(32));
    }

    /**
     * Execute this delegate function
     *
     * @param params Function parameters
     * @return Function result
     */
    public Object invoke(Map<String, Object> params) {
        ExpressionStore store = new ExpressionStore();
        store.setObjectNames(params);
        store.setSource(source);
        return invoke(store);
    }

    /**
     * Execute this delegate function
     *
     * @param store ExpressionStore for the function
     * @return Function result
     */
    public Object invoke(ExpressionStore store) {
        // A nested delegate call rebinds this value for its own call only, and the outer store is
        // visible again once that call returns.
        return ScopedValue.where(EXPRESSION_STORE_SCOPED_VALUE, store).call(() -> {
            try {
                return exp.invoke();
            } catch (ReturnWayException returnWay) { // catch return in this delegate
                return returnWay.getReturnObject();
            }
        });
    }

    /**
     * Execute this delegate function
     *
     * @param params Function parameters
     * @return Function result
     */
    public Object invoke(JSONObject params) {
        if (params == null) {
            params = new JSONObject();
        }
        Map<String, Object> map;
        // The captured store wins over the caller's bound store, so a closure sees the variables
        // from where it was created.
        if (lambdaStore != null) {
            map = lambdaStore.getObjectNames();
        } else if (EXPRESSION_STORE_SCOPED_VALUE.isBound()) {
            map = EXPRESSION_STORE_SCOPED_VALUE.get().getObjectNames();
        } else {
            map = new HashMap<>();
        }
        ExpressionStore lambdaRealStore = new ExpressionStore();
        // Every outer name is recorded as a lambda out prop.
        lambdaRealStore.getLambdaOutProps().addAll(map.keySet());
        // The copy lets "data" be added without touching the outer map, though the values
        // themselves are shared. An outer variable named "data" is shadowed here.
        Map<String, Object> lambdaMap = new HashMap<>(map);
        lambdaMap.put("data", params);
        lambdaRealStore.setObjectNames(lambdaMap);
        lambdaRealStore.setSource(source);
        return invoke(lambdaRealStore);
    }

    public Expression getExp() {
        return exp;
    }

    public String getSource() {
        return source;
    }

    /**
     * A null argument becomes an empty JSONObject in invoke(JSONObject), so outer variables stay
     * visible.
     */
    public Object apply() {
        return apply(null);
    }

    @Override
    public Object apply(JSONObject params) {
        return invoke(params);
    }

    @Override
    public void accept(JSONObject jsonObject) {
        apply(jsonObject);
    }

    @Override
    public Object get() {
        return apply(null);
    }
}
