/*
 * Keeps each map's and array's contents in Java fields of its shadow, so one reads back only what
 * was put through these shadows, where React Native keeps them in native memory.
 */
package stubs;

import com.facebook.react.bridge.NativeArray;
import com.facebook.react.bridge.NativeMap;
import com.facebook.react.bridge.ReactBridge;
import com.facebook.react.bridge.ReadableNativeArray;
import com.facebook.react.bridge.ReadableNativeMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;

/**
 * Stand-in for React Native's JNI maps and arrays, which cannot load on the JVM: Robolectric shadows
 * that keep in Java what the native side would hold, and hand it back through the natives that
 * ReadableNativeMap and ReadableNativeArray import from. Numbers are kept as doubles, as there.
 */
public final class ShadowNativeMaps {
    private ShadowNativeMaps() {}

    /** React Native's library cannot load here; nothing else needs it. */
    @Implements(value = ReactBridge.class, isInAndroidSdk = false)
    public static class ShadowReactBridge {
        @Implementation
        protected static void staticInit() {}
    }

    @Implements(value = NativeMap.class, isInAndroidSdk = false)
    public static class ShadowNativeMap {
        @RealObject NativeMap realMap;

        @Implementation
        @Override
        public String toString() {
            // Gives Java's map text, such as {port=25.0}, where React Native builds the text in
            // native code.
            return ((ReadableNativeMap) realMap).toHashMap().toString();
        }
    }

    @Implements(value = ReadableNativeMap.class, isInAndroidSdk = false)
    public static class ShadowReadableNativeMap extends ShadowNativeMap {
        final Map<String, Object> values = new LinkedHashMap<>();
        final Map<String, ReadableType> types = new LinkedHashMap<>();

        @Implementation
        protected String[] importKeys() {
            return values.keySet().toArray(new String[0]);
        }

        @Implementation
        protected Object[] importValues() {
            return values.values().toArray();
        }

        @Implementation
        protected Object[] importTypes() {
            return types.values().toArray();
        }
    }

    @Implements(value = WritableNativeMap.class, isInAndroidSdk = false)
    public static class ShadowWritableNativeMap extends ShadowReadableNativeMap {
        private void put(String key, Object value, ReadableType type) {
            values.put(key, value);
            types.put(key, type);
        }

        @Implementation
        protected void putBoolean(String key, boolean value) {
            put(key, value, ReadableType.Boolean);
        }

        @Implementation
        protected void putDouble(String key, double value) {
            put(key, value, ReadableType.Number);
        }

        @Implementation
        protected void putInt(String key, int value) {
            put(key, (double) value, ReadableType.Number);
        }

        @Implementation
        protected void putLong(String key, long value) {
            put(key, (double) value, ReadableType.Number);
        }

        @Implementation
        protected void putNull(String key) {
            put(key, null, ReadableType.Null);
        }

        @Implementation
        protected void putString(String key, String value) {
            put(key, value, value == null ? ReadableType.Null : ReadableType.String);
        }

        @Implementation
        protected void putNativeMap(String key, ReadableNativeMap value) {
            put(key, value, value == null ? ReadableType.Null : ReadableType.Map);
        }

        @Implementation
        protected void putNativeArray(String key, ReadableNativeArray value) {
            put(key, value, value == null ? ReadableType.Null : ReadableType.Array);
        }

        @Implementation
        protected void mergeNativeMap(ReadableNativeMap source) {
            ShadowReadableNativeMap other = Shadow.extract(source);
            values.putAll(other.values);
            types.putAll(other.types);
        }
    }

    @Implements(value = NativeArray.class, isInAndroidSdk = false)
    public static class ShadowNativeArray {
        @RealObject NativeArray realArray;

        @Implementation
        @Override
        public String toString() {
            return ((ReadableNativeArray) realArray).toArrayList().toString();
        }
    }

    @Implements(value = ReadableNativeArray.class, isInAndroidSdk = false)
    public static class ShadowReadableNativeArray extends ShadowNativeArray {
        final List<Object> values = new ArrayList<>();
        final List<ReadableType> types = new ArrayList<>();

        @Implementation
        protected Object[] importArray() {
            return values.toArray();
        }

        @Implementation
        protected Object[] importTypeArray() {
            return types.toArray();
        }
    }

    @Implements(value = WritableNativeArray.class, isInAndroidSdk = false)
    public static class ShadowWritableNativeArray extends ShadowReadableNativeArray {
        private void push(Object value, ReadableType type) {
            values.add(value);
            types.add(type);
        }

        @Implementation
        protected void pushNull() {
            push(null, ReadableType.Null);
        }

        @Implementation
        protected void pushBoolean(boolean value) {
            push(value, ReadableType.Boolean);
        }

        @Implementation
        protected void pushDouble(double value) {
            push(value, ReadableType.Number);
        }

        @Implementation
        protected void pushInt(int value) {
            push((double) value, ReadableType.Number);
        }

        @Implementation
        protected void pushLong(long value) {
            push((double) value, ReadableType.Number);
        }

        @Implementation
        protected void pushString(String value) {
            push(value, value == null ? ReadableType.Null : ReadableType.String);
        }

        @Implementation
        protected void pushNativeArray(ReadableNativeArray value) {
            push(value, value == null ? ReadableType.Null : ReadableType.Array);
        }

        @Implementation
        protected void pushNativeMap(ReadableNativeMap value) {
            push(value, value == null ? ReadableType.Null : ReadableType.Map);
        }
    }
}
