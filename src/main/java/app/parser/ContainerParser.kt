package app.parser

import android.util.Log
import app.base.ContainerBase
import app.base.XmlNode
import app.container.Container
import java.io.File
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * Builds a node tree from a content XML file through its factory: every tag a node, every
 * attribute an Attribute, and the Identifier, Key and Title attributes also a container's
 * identifier, key and title. Fed to a reader with parsingSystem set, it reads system.xml into
 * systemXml instead of building nodes.
 */
class ContainerParser(var factory: ContainerFactory) : DefaultHandler(), ContainerFactory {

    var parsingSystem = false
    /** When set, the children of a tag the factory does not know (a plain ContainerBase) are not read. */
    var skipUnknown = true
    var systemXml: SystemXml? = null

    private var root: ContainerBase? = null
    private var current: ContainerBase? = null
    private var skipDepth = 0

    /** Parses a content file into a tree and returns its root; null when nothing could be read. */
    fun parse(file: File): ContainerBase? {
        parsingSystem = false
        root = null
        current = null
        skipDepth = 0
        try {
            SAXParserFactory.newInstance().newSAXParser().parse(file, this)
        } catch (e: Exception) {
            Log.e("ContainerParser", "cannot parse $file", e)
        }
        return root
    }

    /** As its own factory every tag becomes a ProjectXml node. */
    override fun createContainer(tag: String?): ContainerBase = ProjectXml()

    override fun startElement(uri: String?, localName: String?, qName: String?, attributes: Attributes) {
        if (parsingSystem) {
            // <File Hash="..." Extension="jpg" PixelWidth="800" PixelHeight="600" Type="Image"/>
            val hash = attributes.getValue("Hash") ?: return
            val extension = attributes.getValue("Extension")
            systemXml?.files?.put(hash, XmlFileAttribute("", if (extension.isNullOrEmpty()) hash else "$hash.$extension",
                number(attributes.getValue("PixelWidth")), number(attributes.getValue("PixelHeight")), attributes.getValue("Type")))
            return
        }
        if (skipDepth > 0) {
            skipDepth++
            return
        }
        val node = factory.createContainer(qName)
        for (i in 0 until attributes.length) {
            val name = attributes.getQName(i)
            val value = attributes.getValue(i)
            if (name.endsWith("FileHash")) {
                val known = systemXml?.files?.get(value)
                node.attributes.add(XmlFileAttribute(name, known?.value ?: value, known?.width, known?.height, known?.type))
            } else {
                node.attributes.add(XmlNode.Attribute(name, value))
            }
        }
        if (node is Container) {
            node.identifier = node.getAttribute("Identifier")
            node.key = node.getAttribute("Key")
            node.title = node.getAttribute("Title")
        }
        val parent = current
        if (parent == null) {
            root = node
        } else {
            parent.children.add(node)
            node.parent = parent
        }
        current = node
        if (skipUnknown && node.javaClass == ContainerBase::class.java) skipDepth = 1
    }

    override fun endElement(uri: String?, localName: String?, qName: String?) {
        if (parsingSystem) return
        if (skipDepth > 1) {
            skipDepth--
            return
        }
        skipDepth = 0
        current = current?.parent
    }

    private fun number(value: String?): Int? = value?.toDoubleOrNull()?.toInt()

    companion object {
        /** Every node of the given class in the tree, root first (pre-order); a snapshot list. */
        @JvmStatic
        fun <T> findAll(root: XmlNode, cls: Class<T>): List<T> {
            val result = ArrayList<T>()
            if (cls.isInstance(root)) result.add(cls.cast(root))
            for (child in root.children) result.addAll(findAll(child, cls))
            return result
        }
    }
}
