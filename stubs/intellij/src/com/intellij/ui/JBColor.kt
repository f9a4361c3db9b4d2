// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls. Always the light theme.
package com.intellij.ui

import java.awt.Color

/**
 * The dark colour is ignored, while the platform's JBColor uses it under a dark theme.
 */
class JBColor(regular: Color, dark: Color) : Color(regular.rgb, true)
