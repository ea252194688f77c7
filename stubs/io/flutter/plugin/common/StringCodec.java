// Stand-in for the Flutter engine's StringCodec: marks a channel whose messages are Strings.
package io.flutter.plugin.common;

public final class StringCodec implements MessageCodec<String> {
    public static final StringCodec INSTANCE = new StringCodec();

    private StringCodec() {
    }
}
