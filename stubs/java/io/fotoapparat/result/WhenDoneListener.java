// Stand-in for the Fotoapparat camera library (io.fotoapparat): result callback.
package io.fotoapparat.result;

public interface WhenDoneListener<T> {
    void whenDone(T result);
}
