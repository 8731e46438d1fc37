/*
 * Holds a DebugLogger reference; its onEvent callback does nothing.
 */
package util;

class DebugLoggerListener {
    final DebugLogger logger;

    DebugLoggerListener(DebugLogger logger) {
        this.logger = logger;
    }

    public void onEvent() {
        // do nothing
    }
}
