// Stand-in for the Fotoapparat camera library (io.fotoapparat): camera settings to change while running.
package io.fotoapparat.configuration;

import io.fotoapparat.selector.FlashSelectorsKt.FlashSelector;

/**
 * Only flash is held; the library also updates focus and other settings.
 */
public class UpdateConfiguration {
    public final FlashSelector flash;

    private UpdateConfiguration(FlashSelector flash) {
        this.flash = flash;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private FlashSelector flash;

        public Builder flash(FlashSelector selector) {
            flash = selector;
            return this;
        }

        public UpdateConfiguration build() {
            return new UpdateConfiguration(flash);
        }
    }
}
