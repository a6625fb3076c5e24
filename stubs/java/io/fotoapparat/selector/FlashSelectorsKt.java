// Stand-in for the Fotoapparat camera library (io.fotoapparat): flash mode selectors.
package io.fotoapparat.selector;

public final class FlashSelectorsKt {
    public static final class FlashSelector {
        public final String mode;

        FlashSelector(String mode) {
            this.mode = mode;
        }
    }

    private FlashSelectorsKt() {
    }

    public static FlashSelector torch() {
        return new FlashSelector("torch");
    }

    public static FlashSelector off() {
        return new FlashSelector("off");
    }
}
