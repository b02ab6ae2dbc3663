package com.wellavex.engage.utility;

public class JavaScriptHelper {

    /**
     * The javascript: URL that calls the page's function name with each argument as a string
     * literal; a null argument is passed as ''.
     */
    public static String createFunction(String name, String... args) {
        StringBuilder function = new StringBuilder("javascript:").append(name).append('(');
        for (int i = 0; i < args.length; i++) {
            if (i > 0) {
                function.append(',');
            }
            function.append('\'').append(escape(args[i])).append('\'');
        }
        return function.append(')').toString();
    }

    private static String escape(String value) {
        if (value == null) {
            return "";
        }
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"")
                .replace("\n", "\\n").replace("\r", "\\r");
    }
}
