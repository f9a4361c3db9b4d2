// Stand-in for the IntelliJ Platform (not the real platform): only what the plugin calls.
package com.intellij.util.ui

import java.awt.Color
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.UIManager
import javax.swing.border.Border

class JBUI {
    object Borders {
        fun empty(): Border = BorderFactory.createEmptyBorder()
        fun empty(offsets: Int): Border = empty(offsets, offsets, offsets, offsets)
        fun empty(topAndBottom: Int, leftAndRight: Int): Border = empty(topAndBottom, leftAndRight, topAndBottom, leftAndRight)
        /**
         * These borders use the offsets as raw pixels, while IntelliJ's JBUI.Borders scale them to
         * the UI scale.
         */
        fun empty(top: Int, left: Int, bottom: Int, right: Int): Border = BorderFactory.createEmptyBorder(top, left, bottom, right)
        fun emptyTop(offset: Int): Border = empty(offset, 0, 0, 0)
        fun compound(outside: Border, inside: Border): Border = BorderFactory.createCompoundBorder(outside, inside)
        fun customLine(color: Color, top: Int, left: Int, bottom: Int, right: Int): Border =
            BorderFactory.createMatteBorder(top, left, bottom, right, color)
    }
}

object UIUtil {
    fun getPanelBackground(): Color = UIManager.getColor("Panel.background")
    fun getLabelForeground(): Color = UIManager.getColor("Label.foreground")
    fun getLabelDisabledForeground(): Color = UIManager.getColor("Label.disabledForeground")
}

/** Lays components out one row each, labelled ones with their label in a first column. */
class FormBuilder {
    val panel = JPanel(GridBagLayout())
    private var row = 0

    private fun add(label: JComponent?, component: JComponent, weighty: Double = 0.0) = apply {
        val c = GridBagConstraints().apply {
            gridy = row++
            anchor = GridBagConstraints.WEST
            insets = Insets(4, 4, 4, 4)
        }
        label?.let { panel.add(it, c.apply { gridx = 0 }) }
        panel.add(component, c.apply {
            gridx = if (label == null) 0 else 1
            gridwidth = if (label == null) 2 else 1
            weightx = 1.0
            this.weighty = weighty
            fill = GridBagConstraints.BOTH
        })
    }

    fun addLabeledComponent(label: String, component: JComponent) = add(JLabel(label), component)
    fun addComponent(component: JComponent) = add(null, component)
    /**
     * topInset is ignored here, unlike IntelliJ's FormBuilder, which leaves that gap above the
     * component.
     */
    fun addComponentFillVertically(component: JComponent, topInset: Int) = add(null, component, 1.0)

    companion object {
        fun createFormBuilder() = FormBuilder()
    }
}
