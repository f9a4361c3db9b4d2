/*
 * Builds a Swing chat panel backed by the project's ChatService. The top bar picks a Node and
 * framework context and toggles the connection. The input bar sends trimmed queries, and the
 * scroll area shows one card per message. In init, two coroutines collect the service's messages
 * and connectionState flows and post work to the EDT with invokeLater, so messages become cards
 * and state changes enable or disable the controls. Answer and tip text goes through a regex-based
 * markdown converter and is wrapped in a themed HTML document for a JEditorPane. dispose cancels
 * the scope, which ends both collectors.
 */
package com.jalvifen.plugin

import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.ui.JBColor
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.BorderLayout
import java.awt.Color
import java.awt.Dimension
import java.awt.FlowLayout
import java.awt.Font
import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.JButton
import javax.swing.JEditorPane
import javax.swing.JPanel
import javax.swing.SwingUtilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class ChatPanel(private val project: Project) : Disposable {

    /**
     * The Main dispatcher runs the collectors. SupervisorJob keeps a failure in one launched
     * collector from cancelling the other. dispose cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    private val nodeVersionCombo: ComboBox<String>
    private val frameworkCombo: ComboBox<String>
    /**
     * Index-parallel to the nodeVersionCombo labels: selectedIndex picks the key, so the
     * placeholder label at index 0 maps to an empty key. The order must match the combo's array.
     */
    private val nodeVersionKeys = listOf("", "22", "20", "18")
    /**
     * Index-parallel to the frameworkCombo labels. Each non-placeholder key is "name-version",
     * which sendQuery splits at the first hyphen.
     */
    private val frameworkKeys = listOf("", "express-5", "express-4", "nextjs-15", "nextjs-14", "nextjs-13")

    internal val connectButton: JButton
    private val messagesContainer: JPanel
    private val scrollPane: JBScrollPane
    internal val inputField: JBTextField
    internal val sendButton: JButton

    /**
     * The component callers embed. It is fully assembled by the end of init.
     */
    val rootPanel: JPanel

    init {
        // --- Top bar: context selectors + connect ---
        nodeVersionCombo = ComboBox(arrayOf("Node.js", "Node 22", "Node 20", "Node 18"))
        frameworkCombo = ComboBox(arrayOf("Framework", "Express 5", "Express 4", "Next.js 15", "Next.js 14", "Next.js 13"))
        // The click reads the state at that moment. Only CONNECTED leads to disconnect;
        // DISCONNECTED and ERROR both connect. During CONNECTING the state observer disables this
        // button.
        connectButton = JButton("Connect").apply {
            font = font.deriveFont(11f)
            addActionListener {
                val service = ChatService.getInstance(project)
                if (service.connectionState.value == ConnectionState.CONNECTED) {
                    service.disconnect()
                } else {
                    service.connect()
                }
            }
        }

        val topBar = JPanel(FlowLayout(FlowLayout.LEFT, 6, 4)).apply {
            add(nodeVersionCombo)
            add(frameworkCombo)
            add(Box.createHorizontalStrut(8))
            add(connectButton)
        }

        // --- Messages area (vertical BoxLayout of card panels) ---
        messagesContainer = JPanel().apply {
            // Cards stack vertically. Each card sets an unbounded maximumSize so BoxLayout
            // stretches it to the container width.
            layout = BoxLayout(this, BoxLayout.Y_AXIS)
            border = JBUI.Borders.empty(12)
            background = UIUtil.getPanelBackground()
        }

        scrollPane = JBScrollPane(messagesContainer).apply {
            verticalScrollBarPolicy = JBScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED
            // With no horizontal scrolling, the HTML panes are laid out to the viewport width and
            // wrap their text.
            horizontalScrollBarPolicy = JBScrollPane.HORIZONTAL_SCROLLBAR_NEVER
            border = JBUI.Borders.empty()
        }

        // --- Input bar ---
        inputField = JBTextField().apply {
            emptyText.text = "Ask about docs..."
            // The input stays disabled until the state observer sees CONNECTED.
            isEnabled = false
        }

        sendButton = JButton("Ask").apply {
            isEnabled = false
        }

        val inputPanel = JPanel(BorderLayout(6, 0)).apply {
            border = JBUI.Borders.empty(6, 10, 10, 10)
            add(inputField, BorderLayout.CENTER)
            add(sendButton, BorderLayout.EAST)
        }

        // --- Assemble ---
        rootPanel = JPanel(BorderLayout()).apply {
            add(topBar, BorderLayout.NORTH)
            add(scrollPane, BorderLayout.CENTER)
            add(inputPanel, BorderLayout.SOUTH)
        }

        // --- Interactions ---
        sendButton.addActionListener { sendQuery() }
        // Enter in the field and the Ask button share one path. sendQuery ignores blank input in
        // both cases.
        inputField.addActionListener { sendQuery() }

        // --- Observe service state ---
        val service = ChatService.getInstance(project)

        // Forwards every message from the chat service to the panel on the EDT. Suspends for as
        // long as the flow emits; each message is handed to the EDT because Swing components are
        // touched only there.
        scope.launch {
            service.messages.collect { message ->
                SwingUtilities.invokeLater { addMessageCard(message) }
            }
        }

        // Updates the panel's controls whenever the connection state changes.
        scope.launch {
            // The collector body only posts a task to the EDT and returns at once, so each state
            // change is applied in order on the EDT.
            service.connectionState.collectLatest { connectionState ->
                SwingUtilities.invokeLater {
                    // Only CONNECTED enables the input and Ask. ERROR and DISCONNECTED differ only
                    // in the button label, and CONNECTING locks every control.
                    when (connectionState) {
                        ConnectionState.DISCONNECTED -> {
                            connectButton.text = "Connect"
                            connectButton.isEnabled = true
                            sendButton.isEnabled = false
                            inputField.isEnabled = false
                        }
                        ConnectionState.CONNECTING -> {
                            connectButton.text = "Connecting..."
                            connectButton.isEnabled = false
                            sendButton.isEnabled = false
                            inputField.isEnabled = false
                        }
                        ConnectionState.CONNECTED -> {
                            connectButton.text = "Disconnect"
                            connectButton.isEnabled = true
                            sendButton.isEnabled = true
                            inputField.isEnabled = true
                        }
                        ConnectionState.ERROR -> {
                            connectButton.text = "Reconnect"
                            connectButton.isEnabled = true
                            sendButton.isEnabled = false
                            inputField.isEnabled = false
                        }
                    }
                }
            }
        }
    }

    private fun sendQuery() {
        // Whitespace-only input returns early and leaves the field unchanged. Otherwise the
        // trimmed text is sent.
        val query = inputField.text.trim()
        if (query.isBlank()) return

        // getOrElse maps a selectedIndex outside the key list, such as -1 for no selection, to an
        // empty key instead of throwing.
        val nodeVersion = nodeVersionKeys.getOrElse(nodeVersionCombo.selectedIndex) { "" }
        val fwKey = frameworkKeys.getOrElse(frameworkCombo.selectedIndex) { "" }
        // For "nextjs-15" this gives framework "nextjs" and version "15". A key without a hyphen,
        // such as the placeholder, gives empty strings for both.
        val framework = if ("-" in fwKey) fwKey.substringBefore("-") else ""
        val frameworkVersion = if ("-" in fwKey) fwKey.substringAfter("-") else ""

        ChatService.getInstance(project).sendQuery(query, nodeVersion, framework, frameworkVersion)
        inputField.text = ""
    }

    /**
     * Must run on the EDT, since it mutates Swing components; the message collector calls it
     * through invokeLater. The when is an expression, so it must cover every ChatMessage case.
     */
    internal fun addMessageCard(msg: ChatMessage) {
        val card = when (msg) {
            is ChatMessage.UserQuery -> createUserCard(msg.text)
            is ChatMessage.Answer -> createAnswerCard(msg.text, msg.sources)
            is ChatMessage.Tip -> createTipCard(msg.text)
            is ChatMessage.Status -> createStatusCard(msg.text)
        }
        messagesContainer.add(card)
        // An 8px strut follows every card, so spacing also appears after the last card.
        messagesContainer.add(Box.createVerticalStrut(8))
        // revalidate is needed because children were added after layout; without it the new card
        // would not be sized or shown.
        messagesContainer.revalidate()
        messagesContainer.repaint()
        // Scroll to bottom
        SwingUtilities.invokeLater {
            // Deferred to a later EDT task so the scroll bar maximum reflects the revalidated
            // layout that includes the new card.
            scrollPane.verticalScrollBar.value = scrollPane.verticalScrollBar.maximum
        }
    }

    // --- User question card (highlighted) ---
    private fun createUserCard(text: String): JPanel {
        val card = JPanel(BorderLayout()).apply {
            border = JBUI.Borders.empty(6, 10)
            isOpaque = true
            // JBColor takes a light-theme and a dark-theme colour and picks one by the active
            // theme.
            background = JBColor(Color(0xF0F4F8), Color(0x1E293B))
            maximumSize = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)
        }
        // The user's text is only HTML-escaped, not run through markdownToHtml, so markdown syntax
        // shows literally.
        val html = "<span style='color:${hexColor(UIUtil.getLabelDisabledForeground())};font-size:9px;'>YOU</span><br>${escapeHtml(text)}"
        card.add(buildHtmlPane(html, UIUtil.getLabelForeground()), BorderLayout.CENTER)
        return card
    }

    // --- Answer card (full width, no border) ---
    private fun createAnswerCard(text: String, sources: List<Source>?): JPanel {
        val card = JPanel(BorderLayout()).apply {
            border = JBUI.Borders.empty(6, 0)
            isOpaque = false
            maximumSize = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)
        }

        val htmlContent = markdownToHtml(text)
        val html = "<span style='color:${hexColor(UIUtil.getLabelDisabledForeground())};font-size:9px;'>ANSWER</span><br>$htmlContent"
        card.add(buildHtmlPane(html, UIUtil.getLabelForeground()), BorderLayout.CENTER)

        if (!sources.isNullOrEmpty()) {
            // Null fields become empty strings and entries are joined by two spaces. For framework
            // "express", version null and file "a.md", the text is "[express  — a.md]".
            val srcText = sources.joinToString("  ") { "[${it.framework ?: ""} ${it.version ?: ""} — ${it.file ?: ""}]" }
            val srcLabel = JBLabel(srcText).apply {
                foreground = UIUtil.getLabelDisabledForeground()
                font = font.deriveFont(10f)
                border = JBUI.Borders.emptyTop(4)
            }
            card.add(srcLabel, BorderLayout.SOUTH)
        }
        return card
    }

    // --- Tip card (subtle gray, left-bordered) ---
    private fun createTipCard(text: String): JPanel {
        val card = JPanel(BorderLayout()).apply {
            border = JBUI.Borders.compound(
                JBUI.Borders.customLine(JBColor(Color(0xD4D4D8), Color(0x3F3F46)), 0, 2, 0, 0),
                JBUI.Borders.empty(4, 10)
            )
            isOpaque = false
            maximumSize = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)
        }
        val htmlContent = markdownToHtml(text)
        // The tip body is also wrapped in the disabled-foreground colour, so the whole tip renders
        // muted, not only its label.
        val html = "<span style='color:${hexColor(UIUtil.getLabelDisabledForeground())};font-size:9px;'>TIP</span><br><span style='color:${hexColor(UIUtil.getLabelDisabledForeground())};'>$htmlContent</span>"
        card.add(buildHtmlPane(html, UIUtil.getLabelDisabledForeground()), BorderLayout.CENTER)
        return card
    }

    // --- Status card (centered gray text) ---
    private fun createStatusCard(text: String): JPanel {
        val card = JPanel(BorderLayout()).apply {
            border = JBUI.Borders.empty(4, 0)
            isOpaque = false
            maximumSize = Dimension(Int.MAX_VALUE, Int.MAX_VALUE)
        }
        val label = JBLabel(text).apply {
            foreground = UIUtil.getLabelDisabledForeground()
            // deriveFont with a style and size changes both at once, here italic at 12pt.
            font = font.deriveFont(Font.ITALIC, 12f)
            horizontalAlignment = JBLabel.CENTER
        }
        card.add(label, BorderLayout.CENTER)
        return card
    }

    // --- HTML pane with code block styling ---
    private fun buildHtmlPane(html: String, fg: Color): JEditorPane {
        val bgColor = hexColor(UIUtil.getPanelBackground())
        val fgColor = hexColor(fg)
        val codeBg = hexColor(JBColor(Color(0xF1F5F9), Color(0x1E1E22)))
        val codeFg = hexColor(JBColor(Color(0xE2E8F0), Color(0x2A2A30)))
        val preBg = hexColor(JBColor(Color(0xF8FAFC), Color(0x111114)))
        val monoFont = "monospace"

        // The theme colours are converted to hex when the card is built, so an existing card keeps
        // the colours of the theme active at that moment.
        val fullHtml = """
            <html><head><style>
                body { font-family: sans-serif; font-size: 12px; color: $fgColor; }
                code { font-family: $monoFont; font-size: 11px; background-color: $codeBg; }
                pre { font-family: $monoFont; font-size: 11px; background-color: $preBg; padding: 8px; margin-top: 6px; margin-bottom: 6px; }
                pre code { background-color: $preBg; }
                h1 { font-size: 15px; margin-top: 8px; margin-bottom: 4px; }
                h2 { font-size: 14px; margin-top: 8px; margin-bottom: 4px; }
                h3 { font-size: 13px; margin-top: 8px; margin-bottom: 4px; }
                p { margin-top: 4px; margin-bottom: 4px; }
                ul { margin-left: 16px; }
                ol { margin-left: 16px; }
                li { margin-top: 2px; margin-bottom: 2px; }
            </style></head><body>$html</body></html>
        """.trimIndent()

        return JEditorPane().apply {
            contentType = "text/html"
            text = fullHtml
            isEditable = false
            isOpaque = false
            border = JBUI.Borders.empty()
            // With this property the pane uses the component's own font and foreground where the
            // HTML leaves them unspecified.
            putClientProperty("JEditorPane.honorDisplayProperties", true)
        }
    }

    // --- Basic markdown to HTML ---
    private fun markdownToHtml(text: String): String {
        // Conversion order matters. Fenced code is pulled out first and replaced by placeholders,
        // so escaping and the inline regexes never touch it. The rest is escaped before any tags
        // are inserted, so the only markup comes from the regexes. The placeholders are swapped
        // back last.
        val codeBlocks = mutableListOf<String>()
        var result = text

        // Extract code blocks first to protect them
        result = Regex("```\\w*\\n([\\s\\S]*?)```").replace(result) { match ->
            val code = escapeHtml(match.groupValues[1].trimEnd())
            // The index is size - 1 after the add, so the first block gets placeholder
            // %%CODE_BLOCK_0%%. Placeholders contain no &, <, >, backticks or asterisks, so later
            // steps leave them intact.
            codeBlocks.add("<pre><code>$code</code></pre>")
            "%%CODE_BLOCK_${codeBlocks.size - 1}%%"
        }

        // Escape remaining text
        result = escapeHtml(result)

        // Inline code
        result = Regex("`([^`]+)`").replace(result) { "<code>" + it.groupValues[1] + "</code>" }

        // Bold
        result = Regex("\\*\\*(.+?)\\*\\*").replace(result) { "<b>" + it.groupValues[1] + "</b>" }

        // Italic
        result = Regex("(?<!\\*)\\*([^*]+)\\*(?!\\*)").replace(result) { "<i>" + it.groupValues[1] + "</i>" }

        // Headers
        result = Regex("^### (.+)$", RegexOption.MULTILINE).replace(result) { "<h3>" + it.groupValues[1] + "</h3>" }
        // Each heading pattern needs its exact run of hashes followed by a space at line start, so
        // "## x" matches only this rule.
        result = Regex("^## (.+)$", RegexOption.MULTILINE).replace(result) { "<h2>" + it.groupValues[1] + "</h2>" }
        result = Regex("^# (.+)$", RegexOption.MULTILINE).replace(result) { "<h1>" + it.groupValues[1] + "</h1>" }

        // List items
        result = Regex("^- (.+)$", RegexOption.MULTILINE).replace(result) { "<li>" + it.groupValues[1] + "</li>" }
        // A numbered line such as "2. step" becomes "<li>step</li>", which drops the number.
        result = Regex("^\\d+\\. (.+)$", RegexOption.MULTILINE).replace(result) { "<li>" + it.groupValues[1] + "</li>" }

        // Newlines to <br>
        result = result.replace("\n", "<br>")

        // Restore code blocks
        codeBlocks.forEachIndexed { i, block ->
            result = result.replace("%%CODE_BLOCK_${i}%%", block)
        }

        // Returns an HTML fragment. buildHtmlPane wraps it in the html and body elements.
        return result
    }

    private fun escapeHtml(text: String): String {
        // & is replaced first so the ampersands introduced by the later replacements are not
        // escaped again; "a<b&c" becomes "a&lt;b&amp;c".
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
    }

    private fun hexColor(c: Color): String {
        // Alpha is dropped and each channel is two lowercase hex digits, so Color(0x1E293B) gives
        // "#1e293b".
        return "#%02x%02x%02x".format(c.red, c.green, c.blue)
    }

    override fun dispose() {
        // Cancelling stops both flow collectors. Tasks already posted with invokeLater can still
        // run on the EDT afterwards.
        scope.cancel()
    }
}
