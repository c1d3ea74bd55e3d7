/*
 * Decodes a compact binary XML form read from a stream and replays it as SAX events to the given
 * DefaultHandler. parse first reads a table of words, then walks the tag stream, looking up
 * element and attribute names and values by index in that table. A stack of open tags tells the
 * walk when the root element has closed.
 */
package org.zenvevex.utills.xml;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

public class MJParser {

	// dictionary characters are stored XOR-ed with this key
	final byte xorKey = (byte) 0xb3;
	// low bits of a start tag hold its dictionary index
	final short tagMask = 0x7ff;
	private Stack<Short> tagStack = new Stack<Short>();
	private DefaultHandler handler;
	String[] dictionary;
	private InputStream input;
	private DataInputStream dataIn;

	public MJParser(DefaultHandler handler, InputStream input) {
		this.handler = handler;
		this.input = input;
	}

	public void parse() throws SAXException {
		dataIn = new DataInputStream(input);
		try {
			buildDic();
			parseXML();
		} catch (IOException e) {
			e.printStackTrace();
			// Read errors, such as a stream that ends early (EOFException), reach the caller as a
			// SAXException.
			throw new SAXException("bad parse",e);
		}
	}

	// negative tags open an element, positive tags close one
	private void parseXML() throws IOException, SAXException {
		short tag = dataIn.readShort();
		if (tag > 0) {
			throw new SAXException("start element not found");
		} else {
			handler.startDocument();
			// Masking keeps the low eleven bits, so a tag of (short) 0x8005 becomes index 5.
			tag &= tagMask;
			tagStack.push(tag);
			String name = getStr(tag);
			handler.startElement("", name, name, getAttribiute());
			// The loop stops once the root's end tag empties the stack, so any bytes after it stay
			// unread.
			while (!tagStack.isEmpty()) {
				tag = dataIn.readShort();
				if (tag > 0) {
					tagStack.pop();
					// The name comes from the end tag's own index, not from the popped entry.
					name = getStr(tag);
					handler.endElement("", name, name);
				} else if (tag < 0) {
					tag &= tagMask;
					tagStack.push(tag);
					name = getStr(tag);
					handler.startElement("", name, name, getAttribiute());
				} else if (tag == 0) {
					throw new SAXException("element not found :" + 0);
				}
			}
			handler.endDocument();
		}
	}

	private String getStr(short i) throws SAXException {
		try {
			return dictionary[i];
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new SAXException("out of bound:" + String.valueOf(i),e);
		}
	}

	private Attributes getAttribiute() throws SAXException, IOException {
		// Each attribute is a pair of word indexes, name then value; a count of zero or less gives
		// no attributes.
		byte attrCount = dataIn.readByte();
		AttributesImpl attr = new AttributesImpl();
		for (int i = 0; i < attrCount; i++) {
			String name = getStr(dataIn.readShort());
			attr.addAttribute("", name, name, "string",
					getStr(dataIn.readShort()));
		}
		return attr;
	}

	private void buildDic() throws IOException {
		short wordCount = dataIn.readShort();
		// Words are numbered from 1, so slot 0 stays null.
		dictionary = new String[wordCount + 1];
		for (int i = 1; i <= wordCount; i++) {
			// Each word is a one-byte length followed by that many encoded bytes, one per
			// character.
			byte chCount = dataIn.readByte();
			dictionary[i] = "";
			for (int j = 0; j < chCount; j++) {
				dictionary[i] += (char) ((byte) dataIn.readByte() ^ xorKey);
			}
		}
	}

}
