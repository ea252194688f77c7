// Stand-in for the Flutter engine's StandardMessageCodec: marks a channel whose messages are
// plain values (null, numbers, Strings, lists and maps).
package io.flutter.plugin.common;

public class StandardMessageCodec implements MessageCodec<Object> {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();

    private StandardMessageCodec() {
    }
}
