/*
 * A ViewerRenderer that shows JSON and XML files as a tree. supports accepts file sources the
 * probe finds likely text with the extension "json" or "xml". createComponent reads at most
 * MAX_BYTES, parses by extension into DefaultMutableTreeNode objects that each hold an Item, and
 * wraps a JTree with find, expand and collapse controls. The tree shows each Item's label, while
 * the status line joins the Item names along the selected path with "/". find walks the nodes in
 * pre-order from just after the selection and selects the first one whose label holds the query.
 */
package com.vd.txviewer.structure;

import com.formdev.flatlaf.json.Json;
import com.formdev.flatlaf.json.ParseException;
import com.vd.txviewer.ViewerContext;
import com.vd.txviewer.ViewerMessages;
import com.vd.txviewer.ViewerProbe;
import com.vd.txviewer.ViewerRenderer;
import com.vd.txviewer.ViewerSourceKind;
import com.vd.txviewer.swing.ViewerActionBar;

import java.awt.BorderLayout;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/** Shows JSON and XML documents as a tree with find, expand all and collapse all. */
public final class StructuredDocumentViewerRenderer implements ViewerRenderer {
    /**
     * 16 MiB, which is 16,777,216 bytes.
     */
    private static final int MAX_BYTES = 16 * 1024 * 1024;

    @Override
    public String id() {
        return "structure";
    }

    @Override
    public String displayName() {
        return "Structured document";
    }

    @Override
    public int priority() {
        return 70;
    }

    @Override
    public boolean supports(ViewerProbe probe) {
        // The extension is compared exactly as the probe reports it.
        return probe.sourceKind() == ViewerSourceKind.FILE && probe.likelyText()
                && (probe.extension().equals("json") || probe.extension().equals("xml"));
    }

    /** A document that does not parse fails with parse_failed and the parser's own message. */
    @Override
    public JComponent createComponent(ViewerContext context) throws IOException {
        ViewerMessages messages = context.messages();
        byte[] bytes;
        try (InputStream input = context.source().openInput()) {
            // Reading one byte past the limit tells an oversized file from one of exactly
            // MAX_BYTES without reading the whole file.
            bytes = input.readNBytes(MAX_BYTES + 1);
        }
        if (bytes.length > MAX_BYTES) {
            throw new IOException(messages.text("txviewer.structure.too_large"));
        }
        DefaultMutableTreeNode root;
        try {
            // JSON is decoded with the probe's charset, or UTF-8 when none was detected, and a
            // leading U+FEFF is removed; XML is passed the raw bytes.
            root = context.probe().extension().equals("json")
                    ? jsonNode("$", Json.parse(new StringReader(new String(bytes,
                            context.probe().detectedCharset().orElse(StandardCharsets.UTF_8)).replaceFirst("^\uFEFF", ""))))
                    : xmlNode(parseXml(bytes));
        } catch (ParseException | SAXException | ParserConfigurationException e) {
            // The localized message is followed by the parser's own message, and the exception is
            // kept as the cause.
            throw new IOException(messages.text("txviewer.structure.parse_failed") + " " + e.getMessage(), e);
        }
        JTree tree = new JTree(root);
        JLabel status = new JLabel(" ");
        tree.addTreeSelectionListener(event -> {
            TreePath path = event.getNewLeadSelectionPath();
            if (path != null) {
                TreeNode node = (TreeNode) path.getLastPathComponent();
                // Path segments are Item names, so in {"a":[1]} selecting 1 reads "$/a/0" and the
                // node counts as a scalar; XML paths start at the root tag.
                status.setText(messages.text("txviewer.structure.path", Arrays.stream(path.getPath())
                        .map(part -> ((Item) ((DefaultMutableTreeNode) part).getUserObject()).name())
                        .collect(Collectors.joining("/"))) + "   " + (node.isLeaf()
                        ? messages.text("txviewer.structure.scalar")
                        : messages.text("txviewer.structure.children", node.getChildCount())));
            }
        });
        // Selecting the root fires the listener, so the status line shows the root's path and
        // child count at once.
        tree.setSelectionRow(0);
        JTextField findField = new JTextField(16);
        Runnable findNext = () -> {
            // find also returns false for an empty field, which then shows not_found as well.
            if (!find(tree, root, findField.getText())) {
                status.setText(messages.text("txviewer.structure.not_found"));
            }
        };
        findField.addActionListener(event -> findNext.run());
        JPanel bar = ViewerActionBar.panel();
        bar.add(new JLabel(messages.text("txviewer.structure.find")));
        bar.add(findField);
        bar.add(ViewerActionBar.button(messages.text("txviewer.structure.find_next"), findNext));
        bar.add(ViewerActionBar.separator());
        bar.add(ViewerActionBar.button(messages.text("txviewer.structure.expand_all"), () -> {
            // getRowCount grows as rows expand, so the loop also visits the new rows and expands
            // the whole tree in one pass.
            for (int row = 0; row < tree.getRowCount(); row++) {
                tree.expandRow(row);
            }
        }));
        bar.add(ViewerActionBar.button(messages.text("txviewer.structure.collapse_all"), () -> {
            // Collapsing from the bottom keeps the lower row indexes valid, and stopping at row 1
            // leaves the root expanded.
            for (int row = tree.getRowCount() - 1; row > 0; row--) {
                tree.collapseRow(row);
            }
        }));
        JPanel pane = new JPanel(new BorderLayout());
        pane.add(bar, BorderLayout.NORTH);
        pane.add(new JScrollPane(tree), BorderLayout.CENTER);
        pane.add(status, BorderLayout.SOUTH);
        return pane;
    }

    /** A tree node's path segment and shown text. */
    record Item(String name, String label) {
        @Override
        public String toString() {
            return label;
        }
    }

    /** Objects show "name {size}", arrays "name [size]", anything else "name: value". */
    static DefaultMutableTreeNode jsonNode(String name, Object value) {
        if (value instanceof Map<?, ?> map) {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(new Item(name, name + " {" + map.size() + "}"));
            map.forEach((key, child) -> node.add(jsonNode(String.valueOf(key), child)));
            return node;
        }
        if (value instanceof List<?> list) {
            DefaultMutableTreeNode node = new DefaultMutableTreeNode(new Item(name, name + " [" + list.size() + "]"));
            for (int index = 0; index < list.size(); index++) {
                node.add(jsonNode(Integer.toString(index), list.get(index)));
            }
            return node;
        }
        // Scalars are concatenated, so a null value reads "name: null" and a number shows its
        // toString.
        return new DefaultMutableTreeNode(new Item(name, name + ": " + value));
    }

    /** The bytes are parsed as they are, so the parser honours the declared encoding. */
    private static Element parseXml(byte[] bytes) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // A DOCTYPE's external DTD is not fetched, so documents that name one open offline.
        factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(null);
        return builder.parse(new ByteArrayInputStream(bytes)).getDocumentElement();
    }

    /** Elements show their tag and attributes; non-blank text becomes a "#text" leaf. */
    static DefaultMutableTreeNode xmlNode(Element element) {
        // An element such as item with attribute id="7" gets the label <item id="7">, with the
        // attributes in the order the NamedNodeMap gives them.
        StringBuilder label = new StringBuilder("<").append(element.getTagName());
        NamedNodeMap attributes = element.getAttributes();
        for (int index = 0; index < attributes.getLength(); index++) {
            Node attribute = attributes.item(index);
            label.append(' ').append(attribute.getNodeName()).append("=\"").append(attribute.getNodeValue()).append('"');
        }
        DefaultMutableTreeNode node = new DefaultMutableTreeNode(new Item(element.getTagName(), label.append('>').toString()));
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child instanceof Element childElement) {
                node.add(xmlNode(childElement));
            } else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                // Stripping drops whitespace-only text such as indentation between tags; comments
                // and processing instructions are never added.
                String text = child.getNodeValue().strip();
                if (!text.isEmpty()) {
                    node.add(new DefaultMutableTreeNode(new Item("#text", text)));
                }
            }
        }
        return node;
    }

    /** Selects the next node after the selection whose text holds the query, wrapping once. */
    private static boolean find(JTree tree, DefaultMutableTreeNode root, String query) {
        if (query.isEmpty()) {
            return false;
        }
        // Pre-order matches the tree's top-to-bottom order, so each Find next moves down the tree;
        // the list is rebuilt on every call.
        List<TreeNode> nodes = Collections.list(root.preorderEnumeration());
        TreePath selected = tree.getSelectionPath();
        // The search starts one node after the selection: with 5 nodes and the last one selected,
        // start is 5 and the modulo wraps to the root.
        int start = selected == null ? 0 : nodes.indexOf(selected.getLastPathComponent()) + 1;
        String needle = query.toLowerCase(Locale.ROOT);
        for (int step = 0; step < nodes.size(); step++) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) nodes.get((start + step) % nodes.size());
            // The label is searched, so tag names, attribute values and scalar values can match,
            // case-insensitively.
            if (node.getUserObject().toString().toLowerCase(Locale.ROOT).contains(needle)) {
                TreePath path = new TreePath(node.getPath());
                tree.setSelectionPath(path);
                // scrollPathToVisible also expands the collapsed parents of a match so the
                // selected node can be seen.
                tree.scrollPathToVisible(path);
                return true;
            }
        }
        return false;
    }
}
