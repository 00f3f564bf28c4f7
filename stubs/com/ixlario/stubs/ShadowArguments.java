package com.ixlario.stubs;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for React Native's Arguments factory, whose native maps need React Native's C++ runtime,
 * which cannot load on a JVM: a Robolectric shadow that answers with React Native's own pure-Java
 * JavaOnlyMap and JavaOnlyArray.
 */
@Implements(Arguments.class)
public class ShadowArguments {
    @Implementation
    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    @Implementation
    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }
}
