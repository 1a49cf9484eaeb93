/*
 * Turns source text into a tree of Expression nodes and wraps it in a Delegate. parse first splits
 * the whole source into tokens, recording each token's start offset. It then runs a recursive
 * descent whose levels, from statement sequences down to literals, share one index into the token
 * list. Each level moves that index only through peek, accept and expect. The lists and index are
 * instance state that each parse resets, so parses on one instance cannot overlap.
 */
package com.af.v4.system.common.expression.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compiles source text into a {@link Delegate} with a small tokenizer and a recursive-descent parser.
 */
public class Program {

    // A number, a quoted string, a name, "=>", or any other single character, which the parser judges
    private static final Pattern TOKEN = Pattern.compile("\\d+(\\.\\d+)?|'[^']*'|\"[^\"]*\"|\\w+|=>|\\S");

    /**
     * The number alternative in TOKEN comes before names, so 12abc splits into 12 and abc.
     */
    private final String source;
    private final List<String> tokens = new ArrayList<>();
    /**
     * Kept parallel to tokens and read only to put a character offset into error messages.
     */
    private final List<Integer> positions = new ArrayList<>();
    private int index;

    public Program(String source) {
        this.source = source;
    }

    /**
     * Parse the whole source
     *
     * @return Delegate that runs the program
     */
    public Delegate parse() {
        // Clearing both lists lets parse run again on the same instance.
        tokens.clear();
        positions.clear();
        Matcher matcher = TOKEN.matcher(source);
        while (matcher.find()) {
            tokens.add(matcher.group());
            positions.add(matcher.start());
        }
        index = 0;
        Expression expression = program();
        // Tokens left over mean the top level stopped early, for example at an unmatched ')'.
        if (index < tokens.size()) {
            throw error();
        }
        return new Delegate(expression, source);
    }

    private Expression program() {
        List<Expression> statements = new ArrayList<>();
        statements.add(statement());
        // A semicolon may also end the last statement or come just before '}', so "a = 1;" and "{
        // return 1; }" both parse. With no semicolon the loop stops and the caller checks what
        // follows.
        while (accept(";") && peek(0) != null && !peek(0).equals("}")) {
            statements.add(statement());
        }
        return new Expression(Expression.Kind.SEQUENCE, null, statements.toArray(new Expression[0]));
    }

    private Expression statement() {
        if (accept("return")) {
            return new Expression(Expression.Kind.RETURN, null, expr());
        }
        // Two tokens of lookahead separate "x = ..." from an expression that merely starts with
        // the name x.
        if (isName(peek(0)) && "=".equals(peek(1))) {
            String name = tokens.get(index);
            index += 2;
            return new Expression(Expression.Kind.ASSIGNMENT, name, expr());
        }
        return expr();
    }

    private Expression expr() {
        // A lambda's one parameter is "data", the name Delegate binds its argument under.
        if ("(".equals(peek(0)) && "data".equals(peek(1)) && ")".equals(peek(2)) && "=>".equals(peek(3))) {
            // Skips '(', 'data', ')' and '=>' together.
            index += 4;
            Expression body;
            // A braced body is a full statement sequence, so it may contain return. A bare body is
            // one expression.
            if (accept("{")) {
                body = program();
                expect("}");
            } else {
                body = expr();
            }
            return new Expression(Expression.Kind.LAMBDA, null, body);
        }
        return sum();
    }

    private Expression sum() {
        Expression left = product();
        // The loop builds left-associative nodes, so 8 - 2 - 1 becomes (8 - 2) - 1, which is 5.
        while ("+".equals(peek(0)) || "-".equals(peek(0))) {
            left = new Expression(Expression.Kind.ARITHMETIC, tokens.get(index++), left, product());
        }
        return left;
    }

    private Expression product() {
        Expression left = postfix();
        // product is called for each operand of sum, so 1 + 2 * 3 groups as 1 + (2 * 3).
        while ("*".equals(peek(0)) || "/".equals(peek(0))) {
            left = new Expression(Expression.Kind.ARITHMETIC, tokens.get(index++), left, postfix());
        }
        return left;
    }

    private Expression postfix() {
        Expression target = primary();
        // Property reads and calls chain from left to right, each wrapping the previous target, as
        // in 'hello'.substring(1, 3).length().
        while (accept(".")) {
            if (!isName(peek(0))) {
                throw error();
            }
            String name = tokens.get(index++);
            if (accept("(")) {
                // The target becomes child 0 and the arguments follow it, which is the layout
                // Expression.call reads.
                List<Expression> parts = new ArrayList<>(List.of(target));
                // An empty "()" is allowed. A trailing comma is not, because expr then meets ')'.
                if (!accept(")")) {
                    do {
                        parts.add(expr());
                    } while (accept(","));
                    expect(")");
                }
                target = new Expression(Expression.Kind.CALL, name, parts.toArray(new Expression[0]));
            } else {
                target = new Expression(Expression.Kind.PROPERTY, name, target);
            }
        }
        return target;
    }

    private Expression primary() {
        if (accept("(")) {
            Expression inner = expr();
            expect(")");
            return inner;
        }
        String token = peek(0);
        if (token == null) {
            throw error();
        }
        char first = token.charAt(0);
        Object constant;
        // A run of digits too large for int, such as 3000000000, makes Integer.valueOf throw
        // NumberFormatException rather than a parse error.
        if (Character.isDigit(first)) {
            // A whole number is an Integer, one with a fraction a BigDecimal.
            constant = token.contains(".") ? new BigDecimal(token) : Integer.valueOf(token);
        } else if ((first == '\'' || first == '"') && token.length() > 1) {
            // An unclosed string such as 'abc leaves a lone quote as a one-character token. That
            // token fails the length check and ends at the error below.
            constant = token.substring(1, token.length() - 1);
        } else if (token.equals("true") || token.equals("false")) {
            // true, false and null are tested before names, so they always parse as constants and
            // never as variables.
            constant = Boolean.valueOf(token);
        } else if (token.equals("null")) {
            constant = null;
        } else if (isName(token)) {
            index++;
            return new Expression(Expression.Kind.VARIABLE, token);
        } else {
            throw error();
        }
        // Constants consume their token here. The variable branch advances the index itself.
        index++;
        return new Expression(Expression.Kind.CONSTANT, constant);
    }

    private String peek(int ahead) {
        // Returning null past the end lets every lookahead compare with equals without a bounds
        // check.
        return index + ahead < tokens.size() ? tokens.get(index + ahead) : null;
    }

    private boolean accept(String token) {
        if (token.equals(peek(0))) {
            index++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw error();
        }
    }

    private static boolean isName(String token) {
        // A name cannot start with a digit, so number tokens never match. Keywords such as return
        // do match, which is why statement tests for return first.
        return token != null && token.matches("[A-Za-z_]\\w*");
    }

    private IllegalArgumentException error() {
        // The offset is the token's character index, so "1 + * 2" reports '*' at 4. At the end of
        // input it is the source length.
        if (index < tokens.size()) {
            return new IllegalArgumentException("Unexpected '" + tokens.get(index) + "' at position " + positions.get(index) + " in: " + source);
        }
        return new IllegalArgumentException("Unexpected end at position " + source.length() + " in: " + source);
    }
}
