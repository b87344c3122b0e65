/*
 * Parses an answer into a DOM tree first, then hands either the root element or each of its child
 * elements to a Castor unmarshaller built from the bean class's mapping file. Mapping contexts are
 * built lazily, once per class, and cached in a shared map that only a synchronized method
 * touches; each parse still gets its own unmarshaller. Every failure, whether the XML is
 * unreadable or a mapping does not fit, reaches callers as a RedmineException with the cause kept.
 */
package com.jalmevex.android.ta.internal;

import com.jalmevex.android.ta.RedmineException;
import com.jalmevex.android.ta.beans.IssueAttachment;
import com.jalmevex.android.ta.beans.Issue;
import com.jalmevex.android.ta.beans.IssueStatus;
import com.jalmevex.android.ta.beans.News;
import com.jalmevex.android.ta.beans.Project;
import com.jalmevex.android.ta.beans.TimeEntry;
import com.jalmevex.android.ta.beans.Tracker;
import com.jalmevex.android.ta.beans.Upload;
import com.jalmevex.android.ta.beans.User;

import org.exolab.castor.mapping.Mapping;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.XMLContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads Redmine's XML into the beans with Castor. Each bean that Redmine sends on its own has a
 * Castor mapping file, which also maps the beans that it nests in the form Redmine nests them.
 */
public class RedmineXMLParser {

	/**
	 * Insertion-ordered, so iterating it sees the classes in the order listed below. A class not
	 * listed here finds no mapping path, so parsing it fails and the failure surfaces as a
	 * RedmineException.
	 */
	private static final Map<Class, String> fromRedmineMap = new LinkedHashMap<Class, String>();

	static {
		fromRedmineMap.put(Issue.class, "/mapping/issue.xml");
		fromRedmineMap.put(Project.class, "/mapping/project.xml");
		fromRedmineMap.put(User.class, "/mapping/user.xml");
		fromRedmineMap.put(Tracker.class, "/mapping/tracker.xml");
		fromRedmineMap.put(IssueStatus.class, "/mapping/issue_status.xml");
		fromRedmineMap.put(TimeEntry.class, "/mapping/time_entry.xml");
		fromRedmineMap.put(News.class, "/mapping/news.xml");
		fromRedmineMap.put(IssueAttachment.class, "/mapping/attachment.xml");
		fromRedmineMap.put(Upload.class, "/mapping/upload.xml");
	}

	/**
	 * One XMLContext per bean class, filled on first use; it is a plain HashMap, so all access
	 * goes through the synchronized getContext.
	 */
	private static final Map<Class, XMLContext> contexts = new HashMap<Class, XMLContext>();

	/**
	 * Each bean class that Redmine sends, with the class path of its Castor mapping file.
	 */
	public static Map<Class, String> getFromRedmineMap() {
		// Returns the map itself, not a copy, so a caller's put or remove changes what this parser
		// can read.
		return fromRedmineMap;
	}

	public static InputSource getMappingSourceForConfigFile(Class _class) {
		// Opens a new class-path stream on each call, so every context build reads the mapping
		// file afresh.
		return new InputSource(RedmineXMLParser.class.getResourceAsStream(fromRedmineMap.get(_class)));
	}

	/**
	 * Reads one bean from a document whose root is that bean's element, e.g. &lt;issue&gt;.
	 */
	public static <T> T parseObjectFromXML(Class<T> _class, String _xml) throws RedmineException {
		return parse(_class, parseDocument(_xml));
	}

	/**
	 * Reads the beans of a list document such as &lt;issues type="array"&gt;.
	 */
	public static <T> List<T> parseObjectsFromXML(Class<T> _class, String _xml) throws RedmineException {
		List<T> objects = new ArrayList<T>();
		// Only element children of the root are read; whitespace text and comments between them
		// are skipped, so an empty list document gives an empty list.
		for (Node node = parseDocument(_xml).getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				objects.add(parse(_class, (Element) node));
			}
		}
		return objects;
	}

	/**
	 * The total_count of a list document: how many entities the server has in all its pages.
	 */
	public static int parseTotalCount(String _xml) throws RedmineException {
		String count = parseDocument(_xml).getAttribute("total_count");
		// getAttribute returns an empty string when the attribute is absent, and that counts as 0;
		// total_count="25" gives 25.
		return count.isEmpty() ? 0 : Integer.parseInt(count);
	}

	/**
	 * The messages of Redmine's &lt;errors&gt; answer to a refused create or update.
	 */
	public static List<String> parseErrors(String _xml) throws RedmineException {
		List<String> errors = new ArrayList<String>();
		// Each child element's whole text becomes one message, in document order; two <error>
		// elements give a two-entry list.
		for (Node node = parseDocument(_xml).getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				errors.add(node.getTextContent());
			}
		}
		return errors;
	}

	private static Element parseDocument(String _xml) throws RedmineException {
		try {
			// A fresh factory and builder with default settings on every call; only the root
			// element is handed on.
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(_xml))).getDocumentElement();
		} catch (Exception e) {
			// Any failure, including a null text, becomes a RedmineException that carries the
			// original as its cause.
			throw new RedmineException("Unreadable answer from the server: " + e.getMessage(), e);
		}
	}

	private static <T> T parse(Class<T> _class, Element _element) throws RedmineException {
		try {
			Unmarshaller unmarshaller = getContext(_class).createUnmarshaller();
			// Tells Castor which bean to build, so the element's own name does not have to pick
			// the class.
			unmarshaller.setClass(_class);
			// Elements that the mapping does not name are skipped instead of failing the read, so
			// extra fields in an answer do not break parsing.
			unmarshaller.setIgnoreExtraElements(true);
			// The cast checks the result's type, so a mapping that yields another class fails here
			// and is reported as unreadable.
			return _class.cast(unmarshaller.unmarshal(_element));
		} catch (Exception e) {
			throw new RedmineException("Unreadable " + _class.getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Synchronized on the class, so two threads asking for the same bean build its context only
	 * once and never write the HashMap at the same time.
	 */
	private static synchronized XMLContext getContext(Class _class) throws Exception {
		XMLContext context = contexts.get(_class);
		// Only a fully loaded context is stored, so if loading fails nothing is cached and the
		// next call tries again.
		if (context == null) {
			// Uses this class's own loader, so classes named in the mapping file are looked up
			// from the app's code.
			Mapping mapping = new Mapping(RedmineXMLParser.class.getClassLoader());
			mapping.loadMapping(getMappingSourceForConfigFile(_class));
			context = new XMLContext();
			context.addMapping(mapping);
			contexts.put(_class, context);
		}
		return context;
	}
}
