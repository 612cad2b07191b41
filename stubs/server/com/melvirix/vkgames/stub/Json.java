// Part of the stand-in server (StubServer): a tiny JSON reader and writer. Objects are read as
// LinkedHashMap, arrays as ArrayList, whole numbers as Long, other numbers as Double.
package com.melvirix.vkgames.stub;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String text) {
        Json json = new Json(text);
        Object value = json.value();
        json.ws();
        if (json.i < text.length())
            throw json.error();
        return value;
    }

    static String write(Object value) {
        StringBuilder b = new StringBuilder();
        write(b, value);
        return b.toString();
    }

    private Object value() {
        ws();
        if (i >= s.length())
            throw error();
        char c = s.charAt(i);
        if (c == '{') {
            i++;
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            if (skip('}'))
                return map;
            do {
                ws();
                String key = string();
                if (!skip(':'))
                    throw error();
                map.put(key, value());
            } while (skip(','));
            if (!skip('}'))
                throw error();
            return map;
        }
        if (c == '[') {
            i++;
            List<Object> list = new ArrayList<Object>();
            if (skip(']'))
                return list;
            do
                list.add(value());
            while (skip(','));
            if (!skip(']'))
                throw error();
            return list;
        }
        if (c == '"')
            return string();
        for (Object word : new Object[]{true, false, null}) {
            if (s.startsWith(String.valueOf(word), i)) {
                i += String.valueOf(word).length();
                return word;
            }
        }
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0)
            i++;
        String number = s.substring(start, i);
        if (number.isEmpty())
            throw error();
        // JSON has a single number type, but here a number with no fraction or exponent is read as
        // Long and any other as Double, so 2 and 2.0 come back as different types.
        return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
    }

    private String string() {
        if (i >= s.length() || s.charAt(i) != '"')
            throw error();
        StringBuilder b = new StringBuilder();
        for (i++; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                i++;
                return b.toString();
            }
            if (c != '\\') {
                b.append(c);
                continue;
            }
            c = s.charAt(++i);
            if (c == 'u') {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                int escape = "nrtbf".indexOf(c);
                b.append(escape >= 0 ? "\n\r\t\b\f".charAt(escape) : c);
            }
        }
        throw error();
    }

    private boolean skip(char c) {
        ws();
        if (i < s.length() && s.charAt(i) == c) {
            i++;
            return true;
        }
        return false;
    }

    private void ws() {
        while (i < s.length() && Character.isWhitespace(s.charAt(i)))
            i++;
    }

    private IllegalArgumentException error() {
        return new IllegalArgumentException("bad JSON at " + i);
    }

    private static void write(StringBuilder b, Object value) {
        if (value instanceof Map) {
            String separator = "{";
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                b.append(separator);
                quote(b, String.valueOf(entry.getKey()));
                b.append(':');
                write(b, entry.getValue());
                separator = ",";
            }
            b.append(separator.equals("{") ? "{}" : "}");
        } else if (value instanceof Collection) {
            String separator = "[";
            for (Object item : (Collection<?>) value) {
                b.append(separator);
                write(b, item);
                separator = ",";
            }
            b.append(separator.equals("[") ? "[]" : "]");
        } else if (value instanceof String) {
            quote(b, (String) value);
        } else {
            b.append(value);
        }
    }

    private static void quote(StringBuilder b, String text) {
        b.append('"');
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\')
                b.append('\\').append(c);
            else if (c < 0x20)
                b.append(String.format("\\u%04x", (int) c));
            else
                b.append(c);
        }
        b.append('"');
    }
}
