// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.openapi.ui

import javax.swing.JComboBox

class ComboBox<E>(items: Array<E>) : JComboBox<E>(items)
