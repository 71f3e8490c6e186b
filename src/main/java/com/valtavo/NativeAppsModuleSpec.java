/*
 * Declares the JavaScript-facing contract of a React Native module for querying installed
 * applications. Each abstract method is exposed through @ReactMethod and answers by settling the
 * Promise it receives, and a concrete subclass supplies the bodies.
 */
package com.valtavo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeAppsModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this as the key JavaScript uses to look the module up, so renaming it breaks
   * that lookup.
   */
  public static final String NAME = "DeviceAppsModule";

  public NativeAppsModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void getInstalledApps(Promise promise);

  @ReactMethod
  public abstract void getApplicationInfo(String packageName, Promise promise);

  @ReactMethod
  public abstract void isApplicationInstalled(String packageName, Promise promise);

  @ReactMethod
  public abstract void getIcon(String packageName, Promise promise);
}
