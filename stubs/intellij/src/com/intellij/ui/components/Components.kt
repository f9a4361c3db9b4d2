// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.ui.components

import java.awt.Component
import java.awt.Graphics
import javax.swing.JCheckBox
import javax.swing.JLabel
import javax.swing.JPasswordField
import javax.swing.JScrollPane
import javax.swing.JTextField
import javax.swing.ScrollPaneConstants
import javax.swing.SwingConstants
import javax.swing.UIManager

// Kotlin does not reach Swing's static constants through a Kotlin subclass: the ones called are repeated.
class JBLabel(text: String) : JLabel(text) {
    companion object {
        const val CENTER = SwingConstants.CENTER
    }
}

class JBScrollPane(view: Component) : JScrollPane(view) {
    companion object {
        const val VERTICAL_SCROLLBAR_AS_NEEDED = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED
        const val HORIZONTAL_SCROLLBAR_NEVER = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER
    }
}

class JBCheckBox(text: String, selected: Boolean) : JCheckBox(text, selected)

class JBPasswordField : JPasswordField()

/** A text field that shows its empty text as a hint while it holds nothing. */
class JBTextField : JTextField() {
    class StatusText {
        var text = ""
    }

    val emptyText = StatusText()

    override fun paintComponent(g: Graphics) {
        super.paintComponent(g)
        if (text.isEmpty()) {
            g.color = UIManager.getColor("Label.disabledForeground")
            g.drawString(emptyText.text, insets.left, getBaseline(width, height))
        }
    }
}
