/*
 * Builds a javascript: script from a class's public static methods whose first parameter is a
 * WebView, and turns the JSON messages that script passes to prompt() back into reflective calls
 * on those methods. The constructor fills methods and script in the same loop, so every name
 * offered to the page is one handle can look up. handle passes the WebView as the first argument,
 * tries the overloads until one fits, and replies with a JSON code and result; the page-side
 * wrapper returns that result.
 */
package com.dorsator.sdk.ui.webview.jsjava;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Exposes the public static methods of a class that take a WebView first to the page as
 * window[name].method(...). A call goes through prompt() as
 * {"method":..,"types":[..],"args":[..]}; a JS function is kept in the page's table and sent as its id.
 */
public class JsBridge {
    /**
     * Returned by convert when a JS argument cannot fill a parameter; null can't serve as the
     * marker because JS null converts to a real null.
     */
    private static final Object NO_MATCH = new Object();
    private String name;
    private String script;
    private List<Method> methods = new ArrayList<Method>();

    public JsBridge(String name, Class classObject) {
        this.name = name;
        // Reuses window[name] and its __fns table if they already exist, so the id counter n keeps
        // rising across loads; e.g. the first JS function ever passed gets id 1, and __cb finds it
        // again by that id.
        StringBuilder sb = new StringBuilder("javascript:(function(){var o=window[")
                .append(JSONObject.quote(name)).append("]=window[").append(JSONObject.quote(name))
                .append("]||{};var t=o.__fns=o.__fns||{n:0};")
                .append("var c=function(m,a){var ty=[],v=[];for(var i=0;i<a.length;i++){var x=a[i],k=typeof x;")
                .append("if(x==null){k='null';x=null}else if(k=='function'){t.n++;t[t.n]=x;x=t.n}ty.push(k);v.push(x)}")
                .append("return JSON.parse(prompt(JSON.stringify({method:m,types:ty,args:v}))).result};")
                .append("o.__cb=function(id,a){var f=t[id];if(f)f.apply(null,a)};");
        // getMethods yields only public methods, inherited ones included; overloads each append
        // the same o.name wrapper, so the page sees one function per name and handle chooses among
        // them.
        for (Method m : classObject.getMethods()) {
            Class<?>[] p = m.getParameterTypes();
            if (Modifier.isStatic(m.getModifiers()) && p.length > 0 && p[0] == WebView.class) {
                methods.add(m);
                sb.append("o.").append(m.getName()).append("=function(){return c('").append(m.getName())
                        .append("',arguments)};");
            }
        }
        script = sb.append("})()").toString();
    }

    public String getUrl() {
        return script;
    }

    public String handle(WebView view, String message) {
        try {
            JSONObject msg = new JSONObject(message);
            String methodName = msg.getString("method");
            JSONArray types = msg.getJSONArray("types");
            JSONArray args = msg.getJSONArray("args");
            for (Method m : methods) {
                Class<?>[] p = m.getParameterTypes();
                // Parameter count must equal the JS argument count plus one for the leading
                // WebView; e.g. a call with two arguments only tries three-parameter methods.
                if (!m.getName().equals(methodName) || p.length != types.length() + 1) {
                    continue;
                }
                Object[] values = new Object[p.length];
                values[0] = view;
                boolean match = true;
                // Parameter i takes JS argument i-1; the first rejected argument abandons this
                // candidate and moves on to the next one.
                for (int i = 1; i < p.length && match; i++) {
                    values[i] = convert(view, p[i], types.getString(i - 1), args, i - 1);
                    match = values[i] != NO_MATCH;
                }
                if (match) {
                    // The first fitting method in getMethods order wins.
                    return answer(200, m.invoke(null, values));
                }
            }
            // types is appended as JSON text, e.g. "no method foo["string"]".
            return answer(500, "no method " + methodName + types);
        } catch (InvocationTargetException e) {
            // Reports the exception the invoked method threw, not the reflection wrapper.
            return answer(500, String.valueOf(e.getCause()));
        } catch (Exception e) {
            return answer(500, e.toString());
        }
    }

    /**
     * A JS number can fill an int, long or double parameter, and getInt truncates, e.g. 2.7
     * becomes 2; any other pairing returns NO_MATCH.
     */
    private Object convert(WebView view, Class<?> c, String type, JSONArray args, int i) throws JSONException {
        if (type.equals("number")) {
            if (c == int.class) return args.getInt(i);
            if (c == long.class) return args.getLong(i);
            if (c == double.class) return args.getDouble(i);
        } else if (type.equals("string") && c == String.class) {
            return args.getString(i);
        } else if (type.equals("boolean") && c == boolean.class) {
            return args.getBoolean(i);
        } else if (type.equals("object") && c == JSONObject.class) {
            return args.getJSONObject(i);
        } else if (type.equals("function") && c == JsCallback.class) {
            return new JsCallback(view, name, args.getInt(i));
        } else if (type.equals("null") && !c.isPrimitive()) {
            return null;
        }
        return NO_MATCH;
    }

    private static String answer(int code, Object result) {
        try {
            // A put that throws, e.g. on a NaN or infinite double result, falls back to the fixed
            // reply below so the page still gets parseable JSON.
            return new JSONObject().put("code", code).put("result", result == null ? JSONObject.NULL : result).toString();
        } catch (JSONException e) {
            return "{\"code\":500,\"result\":null}";
        }
    }
}
