package app.parser

import app.base.XmlNode

/** A *FileHash attribute: value is the file name ("hash.extension"), with what system.xml tells about it. */
class XmlFileAttribute(name: String, value: String?, val width: Int?, val height: Int?, val type: String?) :
    XmlNode.Attribute(name, value)
