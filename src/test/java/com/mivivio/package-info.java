/** Every test runs on one Robolectric setting: native graphics, so the start can take a screenshot. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.mivivio;

import org.robolectric.annotation.GraphicsMode;
