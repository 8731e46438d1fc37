// Stand-in for Firebase Performance's URL wrapper: it measures nothing and hands back the opened connection.
package com.google.firebase.perf.network;

import java.io.IOException;

public class FirebasePerfUrlConnection {

    public static Object instrument(Object connection) throws IOException {
        return connection;
    }
}
