// Stand-in for the Flutter engine's MessageCodec: only a type marker here, since the stand-in
// passes Java objects from end to end without encoding them.
package io.flutter.plugin.common;

public interface MessageCodec<T> {
}
