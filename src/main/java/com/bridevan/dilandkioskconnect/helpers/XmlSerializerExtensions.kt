package com.bridevan.dilandkioskconnect.helpers

import org.xmlpull.v1.XmlSerializer
import java.io.StringWriter

/**
 * Writes a whole XML document, declaration included, and returns its text. The kiosk server sends
 * the text as UTF-16, so that is the encoding it declares.
 */
fun XmlSerializer.document(init: XmlSerializer.() -> Unit): String {
    val writer = StringWriter()
    setOutput(writer)
    startDocument("UTF-16", true)
    init()
    endDocument()
    return writer.toString()
}

fun XmlSerializer.element(name: String, init: XmlSerializer.() -> Unit) {
    startTag("", name)
    init()
    endTag("", name)
}

fun XmlSerializer.attribute(name: String, value: String) {
    attribute("", name, value)
}
