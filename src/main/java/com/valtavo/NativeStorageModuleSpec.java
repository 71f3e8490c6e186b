/*
 * Declares the React Native module contract for preference storage keyed by strings. Every method
 * takes a prefs name as its first argument and reports its result or completion to JavaScript by
 * settling its Promise. A concrete subclass supplies the bodies, and getName exposes the module
 * under NAME.
 */
package com.valtavo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeStorageModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "PreferencesModule";

  public NativeStorageModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void get2(String prefs, String key, Promise promise);

  @ReactMethod
  public abstract void getAll(String prefs, Promise promise);

  @ReactMethod
  public abstract void set2(String prefs, String key, String value, Promise promise);

  /**
   * Unlike clearAll, which takes only the prefs name, this call also takes a key.
   */
  @ReactMethod
  public abstract void clear(String prefs, String key, Promise promise);

  @ReactMethod
  public abstract void clearAll(String prefs, Promise promise);
}
