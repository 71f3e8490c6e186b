/*
 * Declares the React Native module contract for a single asynchronous call, getBase64FromUri,
 * which a concrete subclass implements and which reports back to JavaScript only by settling the
 * Promise it is given.
 */
package com.valtavo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;

public abstract class NativeImageModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "ImageHelperModule";

  public NativeImageModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void getBase64FromUri(String path, Promise promise);
}
