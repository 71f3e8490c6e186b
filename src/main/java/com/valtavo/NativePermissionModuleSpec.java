/*
 * Declares the React Native module contract for permission handling: three request methods, each
 * paired with a has or need query. Every method takes only a Promise, so every outcome reaches
 * JavaScript by settling it, and a concrete subclass supplies the bodies.
 */
package com.valtavo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativePermissionModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  /**
   * getName returns this as the key JavaScript uses to reach the module, so renaming it changes
   * what the JavaScript side must request.
   */
  public static final String NAME = "PermissionsModule";

  public NativePermissionModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void requestUsageStatsPermission(Promise promise);

  @ReactMethod
  public abstract void hasUsageStatsPermission(Promise promise);

  @ReactMethod
  public abstract void requestIgnoreBatteryOptimizationPermission(Promise promise);

  @ReactMethod
  public abstract void hasIgnoreBatteryOptimizationPermission(Promise promise);

  @ReactMethod
  public abstract void requestManageOverlayPermission(Promise promise);

  @ReactMethod
  public abstract void needManageOverlayPermission(Promise promise);
}
