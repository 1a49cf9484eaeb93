/*
 * Runs the source in the first argument on the JSON object in the second, or on an empty object,
 * and prints the result.
 */
import com.af.v4.system.common.expression.core.Program;

import org.json.JSONObject;

/**
 * Compiles the source in args[0] and applies it to the JSON object in args[1], then prints the result.
 */
public class Example {

    public static void main(String[] args) {
        JSONObject data = new JSONObject(args.length > 1 ? args[1] : "{}");
        System.out.println(new Program(args[0]).parse().apply(data));
    }
}
