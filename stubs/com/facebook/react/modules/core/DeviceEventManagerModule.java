// Stands in for React Native's device event module: what native code emits reaches the
// JavaScript side's listeners.
package com.facebook.react.modules.core;

public class DeviceEventManagerModule {

    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
