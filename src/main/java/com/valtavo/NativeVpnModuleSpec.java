/*
 * Declares the React Native module contract for a VPN service driven from JavaScript: permission,
 * start, stop and state calls, plus on*Changes methods through which JavaScript pushes auth, app,
 * port, ACL and proxy settings to native code. Only some methods take a Promise, and the others
 * return nothing to JavaScript, so any result of theirs must reach it another way.
 */
package com.valtavo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class NativeVpnModuleSpec extends ReactContextBaseJavaModule implements TurboModule {
  public static final String NAME = "VpnModule";

  public NativeVpnModuleSpec(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  @Nonnull
  public String getName() {
    return NAME;
  }

  @ReactMethod
  public abstract void requestVpnPermissions(Promise promise);

  /**
   * The setup arrives as a ReadableMap, and with no Promise here, JavaScript gets no completion or
   * failure signal from this call.
   */
  @ReactMethod
  public abstract void start(ReadableMap setup);

  @ReactMethod
  public abstract void isRunning(Promise promise);

  @ReactMethod
  public abstract void stop();

  @ReactMethod
  public abstract void run();

  @ReactMethod
  public abstract void requestAccessToken(String clientId, String clientSecret, String redirectURI, String serverAddress);

  @ReactMethod
  public abstract void onAuthChanges(String method, @Nullable String oauth, Promise promise);

  @ReactMethod
  public abstract void onAppsChanges(ReadableArray apps);

  @ReactMethod
  public abstract void onPortsChanges(ReadableMap ports);

  /**
   * Both arguments are marked nullable, so an implementation must accept null for acl, peers, or
   * both.
   */
  @ReactMethod
  public abstract void onAclChanges(@Nullable String acl, @Nullable String peers);

  @ReactMethod
  public abstract void onProxyChanges(ReadableMap proxy);

  @ReactMethod
  public abstract void onAuthError(Promise promise);

  @ReactMethod
  public abstract void setState(String tag);

  @ReactMethod
  public abstract void sendState();
}
