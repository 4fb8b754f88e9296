package app.parser

/** What system.xml tells about the content files, keyed by hash. */
class SystemXml {
    val files: MutableMap<String, XmlFileAttribute> = LinkedHashMap()
}
