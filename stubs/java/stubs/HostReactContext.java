/*
 * Unlike React Native's context, getJSModule here gives the recording emitter only for interfaces
 * the emitter implements and null for any other, where React Native returns a proxy that calls
 * into the JS runtime.
 */
package stubs;

import android.content.Context;
import com.facebook.react.bridge.CatalystInstance;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.JavaScriptContextHolder;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.UIManager;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.turbomodule.core.interfaces.CallInvokerHolder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * Stand-in for the React Native host's context, whose JS runtime cannot run here: an active
 * instance whose RCTDeviceEventEmitter records each event that reaches JS, in order. The current
 * activity is set as React Native sets it, through onHostResume.
 */
public class HostReactContext extends ReactApplicationContext {
    /** One event as JS would receive it. */
    public static final class Event {
        public final String name;
        public final Object payload;

        Event(String name, Object payload) {
            this.name = name;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return name + " " + payload;
        }
    }

    public final List<Event> events = new ArrayList<>();
    /** Called with each event as it arrives, beside the record. */
    public Consumer<Event> onEvent = event -> {};

    private final DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> {
        Event event = new Event(name, data);
        events.add(event);
        onEvent.accept(event);
    };

    public HostReactContext(Context base) {
        super(base);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.isInstance(emitter) ? (T) emitter : null;
    }

    /**
     * Always true in this stub, unlike React Native, where it is true only while a React instance
     * is alive.
     */
    @Override
    public boolean hasActiveReactInstance() {
        return true;
    }

    @Override
    public boolean hasReactInstance() {
        return true;
    }

    @Override
    public boolean hasActiveCatalystInstance() {
        return false;
    }

    @Override
    public boolean hasCatalystInstance() {
        return false;
    }

    @Override
    public CatalystInstance getCatalystInstance() {
        throw new UnsupportedOperationException("no bridge: the host runs bridgeless");
    }

    @Override
    public boolean isBridgeless() {
        return true;
    }

    @Override
    public <T extends NativeModule> boolean hasNativeModule(Class<T> nativeModuleInterface) {
        return false;
    }

    @Override
    public Collection<NativeModule> getNativeModules() {
        return Collections.emptyList();
    }

    @Override
    public <T extends NativeModule> T getNativeModule(Class<T> nativeModuleInterface) {
        return null;
    }

    @Override
    public NativeModule getNativeModule(String moduleName) {
        return null;
    }

    @Override
    public void destroy() {}

    @Override
    public void handleException(Exception e) {
        throw new RuntimeException(e);
    }

    @Override
    public JavaScriptContextHolder getJavaScriptContextHolder() {
        return null;
    }

    @Override
    public CallInvokerHolder getJSCallInvokerHolder() {
        return null;
    }

    @Override
    public UIManager getFabricUIManager() {
        return null;
    }

    @Override
    public String getSourceURL() {
        return null;
    }

    @Override
    public void registerSegment(int segmentId, String path, Callback callback) {}
}
