/*
 * Runs small programs end to end through Program.parse and a Delegate. It checks that variables
 * reach a caller's map, that JSON properties are read, how closures and returns behave in lambdas,
 * that lambdas are handed to Java methods, how methods are called reflectively, and what parse
 * errors say.
 */
package com.af.v4.system.common.expression.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ProgramTest {

    private static Delegate parse(String source) {
        return new Program(source).parse();
    }

    @Test
    void runsWithNamedValues() {
        Map<String, Object> values = new HashMap<>(Map.of("m", Map.of("k", 2)));
        // m.k is 2, so a is 6 and text is "a=6". The return gives 6 + 1 - 0.5 = 6.5, and the final
        // a = 0 never runs.
        Object result = parse("a = m.k * 3; text = 'a=' + a; return a + 1 - 4 / 8; a = 0").invoke(values);
        assertEquals(new BigDecimal("6.5"), result);
        // The assignments reach the map, and nothing after the return runs.
        assertEquals(new BigDecimal("6"), values.get("a"));
        assertEquals("a=6", values.get("text"));
        // Reading an unset variable gives null rather than failing.
        assertNull(parse("missing").invoke());
    }

    @Test
    void runsOnJsonArgument() {
        assertEquals(new BigDecimal("5"), parse("data.x + data.inner.y").apply(new JSONObject("{\"x\": 2, \"inner\": {\"y\": 3}}")));
        // Called with no argument, data.x gives null rather than throwing.
        assertNull(parse("data.x").get());
    }

    @Test
    void closureKeepsTheVariablesOfItsPlace() {
        Map<String, Object> values = new HashMap<>();
        // base is 10 when the lambda is built. The call computes 10 + 5 = 15 and returns 30, yet
        // the outer map still holds Integer 10 afterwards.
        Delegate lambda = (Delegate) parse("base = 10; (data) => { base = base + data.n; return base * 2 }").invoke(values);
        assertEquals(new BigDecimal("30"), lambda.apply(new JSONObject("{\"n\": 5}")));
        assertEquals(10, values.get("base"));
        // A return inside the lambda ends only the lambda.
        assertEquals(new BigDecimal("2"), parse("f = (data) => { return 1; 5 }; return f.get() + 1").invoke());
    }

    @Test
    void lambdaServesAsJavaConsumer() {
        List<Object> out = new ArrayList<>();
        // JSONArray.forEach receives the Delegate built by the lambda as its Consumer, so each
        // element is bound as data in turn. The results are 1 * 10 and 2 * 10.
        parse("items.forEach((data) => out.add(data.x * 10))")
                .invoke(Map.of("items", new JSONArray("[{\"x\": 1}, {\"x\": 2}]"), "out", out));
        assertEquals(List.of(new BigDecimal("10"), new BigDecimal("20")), out);
    }

    @Test
    void callsTheMatchingJavaMethod() {
        // substring(1, 3) gives "el" and indexOf gives 2, and the plus with a String concatenates
        // them into "el2".
        assertEquals("el2", parse("'hello'.substring(1, 3) + 'abc'.indexOf(\"c\")").invoke());
        Exception e = assertThrows(IllegalArgumentException.class, () -> parse("'x'.nope(1)").invoke());
        assertEquals("No method nope fits these arguments in java.lang.String", e.getMessage());
    }

    @Test
    void rejectsSourceThatDoesNotParse() {
        // Offset 4 is where '*' stands. In the second case the input ends at offset 6, its length.
        assertEquals("Unexpected '*' at position 4 in: 1 + * 2",
                assertThrows(IllegalArgumentException.class, () -> parse("1 + * 2")).getMessage());
        assertEquals("Unexpected end at position 6 in: a = (1",
                assertThrows(IllegalArgumentException.class, () -> parse("a = (1")).getMessage());
    }
}
