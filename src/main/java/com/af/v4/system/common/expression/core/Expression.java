/*
 * Evaluates one node of a parsed program tree by its kind, recursing into child nodes and reading
 * and writing variables in the store bound by the running Delegate. Assignments write that store's
 * map, so later statements in a sequence see them. A return unwinds by throwing
 * ReturnWayException, which ends every enclosing sequence at once. Calls choose a Java method by
 * reflection from the runtime argument classes, and arithmetic works in BigDecimal.
 */
package com.af.v4.system.common.expression.core;

import com.af.v4.system.common.expression.exception.ReturnWayException;
import com.af.v4.system.common.expression.util.MethodSignatureMatcher;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Map;

import org.json.JSONObject;

/**
 * One node of a parsed program, evaluated against the store that the running {@link Delegate} binds.
 */
public class Expression {

    enum Kind { CONSTANT, VARIABLE, ASSIGNMENT, PROPERTY, CALL, ARITHMETIC, LAMBDA, RETURN, SEQUENCE }

    private final Kind kind;
    // The constant, the name of a variable, property or method, or the arithmetic operator
    private final Object value;
    private final Expression[] children;

    Expression(Kind kind, Object value, Expression... children) {
        this.kind = kind;
        this.value = value;
        this.children = children;
    }

    /**
     * Evaluate this node
     *
     * @return Node value
     */
    public Object invoke() {
        // The store is fetched on every evaluation rather than held by the node, so one parsed
        // tree can serve many runs.
        ExpressionStore store = Delegate.EXPRESSION_STORE_SCOPED_VALUE.get();
        return switch (kind) {
            case CONSTANT -> value;
            // An unknown name gives null, because Map.get does.
            case VARIABLE -> store.getObjectNames().get((String) value);
            case ASSIGNMENT -> {
                Object result = children[0].invoke();
                store.getObjectNames().put((String) value, result);
                yield result;
            }
            case PROPERTY -> {
                Object target = children[0].invoke();
                // A JSONObject is read with opt, which gives null for a missing key. Any other
                // target is cast to Map, so a property of a String fails with ClassCastException
                // and a property of null fails with NullPointerException.
                yield target instanceof JSONObject json ? json.opt((String) value) : ((Map<?, ?>) target).get(value);
            }
            case CALL -> call();
            case ARITHMETIC -> arithmetic(children[0].invoke(), children[1].invoke());
            // The closure captures the store of the place where it is made.
            case LAMBDA -> new Delegate(children[0], store);
            case RETURN -> throw new ReturnWayException(children[0].invoke());
            case SEQUENCE -> {
                Object result = null;
                for (Expression child : children) {
                    result = child.invoke();
                }
                yield result;
            }
        };
    }

    private Object call() {
        Object target = children[0].invoke();
        // The target is evaluated first, then the arguments left to right. A null argument is
        // given a null class, which the matcher treats as fitting no primitive parameter.
        Object[] args = new Object[children.length - 1];
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = children[i + 1].invoke();
            types[i] = args[i] == null ? null : args[i].getClass();
        }
        Method method = MethodSignatureMatcher.getMatchingMethod(target.getClass(), (String) value, types);
        if (method == null) {
            throw new IllegalArgumentException("No method " + value + " fits these arguments in " + target.getClass().getName());
        }
        try {
            return method.invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object arithmetic(Object left, Object right) {
        // A plus with a String on either side concatenates, so 'a=' + 6 gives "a=6" and a null
        // operand prints as "null".
        if ("+".equals(value) && (left instanceof String || right instanceof String)) {
            return String.valueOf(left) + right;
        }
        // Both operands go through toString, so Integer 6 and BigDecimal 6.5 mix freely. A null
        // operand or a non-numeric string throws here.
        BigDecimal a = new BigDecimal(left.toString());
        BigDecimal b = new BigDecimal(right.toString());
        return switch ((String) value) {
            case "+" -> a.add(b);
            case "-" -> a.subtract(b);
            case "*" -> a.multiply(b);
            // Every operator other than +, - and * divides, rounded to 16 digits. For example, 4 /
            // 8 gives 0.5, and dividing by zero throws ArithmeticException.
            default -> a.divide(b, MathContext.DECIMAL64);
        };
    }
}
