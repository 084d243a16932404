package au.edu.fendatix.csse.tonyj.cider.compiler;

import org.apache.xerces.framework.XMLAttrList;
import org.apache.xerces.parsers.DOMParser;
import org.apache.xerces.utils.QName;
import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * This class is a modified version of org.apache.xerces.parsers.DOMParser that
 * records the line number on which the corresponding event of the parser
 * occurred (e.g., given a constraint expression, the number of the line in the
 * file on which the constraint occurred)
 * 
 */

public class DOMParserLN extends DOMParser
{
	/** this constructor disables deferred node expansion */
	public DOMParserLN() 
	{
		// With deferred expansion off, the parser builds full DOM nodes while parsing, so the
		// current element exists and can take an attribute.
		try { setDeferNodeExpansion(false); } 
		catch (SAXException se) { Error.die(this,se.toString()); }
	}

	/** 
	 * this method overrides the corresponding DOMParser startElement() method. 
	 * The difference is that it sets the attribute "_line_number_" 
	 * on the newly created element.
	 */
	public void startElement(QName elemQName, XMLAttrList attrList, int attrListIndex) 
	{
		try 
		{ 
			// The line is captured before delegating, while the locator is still at this start
			// tag.
			int lineNr = getLocator().getLineNumber();
			super.startElement(elemQName, attrList, attrListIndex); 
			Element currElement = getCurrentElementNode();
			// The line number is stored as a decimal string and must be parsed back by readers.
			// Every exception below ends compilation.
			if (currElement != null) currElement.setAttribute("_line_number_",lineNr+"");
		} 
		catch (SAXException se) {  Error.die(this,se.toString()); }
		catch (DOMException de) {  Error.die(this,de.toString()); }
		catch (Exception e) {  Error.die(this,e.toString()); }
	}
}
