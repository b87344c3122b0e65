/*
 * Builds XML request bodies by hand, sends them over HTTP with the API key and turns the answers
 * into beans through RedmineXMLParser. Reading methods either fetch one entity by URL or call
 * getObjects, which pages through a list. Writing methods build an element string with append and
 * attach it with withXml. Every request ends in send. send adds the key and optional HTTP
 * authentication and sets default timeouts when none are set. It then builds a fresh client, maps
 * error statuses to the exception types and returns the body. An instance keeps only the host and
 * the key, both final.
 */
package com.jalmevex.android.ta;

import com.jalmevex.android.constants.RedmineGlobals;
import com.jalmevex.android.context.RedmineApplicationContext;
import com.jalmevex.android.misc.RedmineHttyRetryHandler;
import com.jalmevex.android.ta.beans.Issue;
import com.jalmevex.android.ta.beans.IssueAttachment;
import com.jalmevex.android.ta.beans.IssueStatus;
import com.jalmevex.android.ta.beans.News;
import com.jalmevex.android.ta.beans.Project;
import com.jalmevex.android.ta.beans.TimeEntry;
import com.jalmevex.android.ta.beans.Tracker;
import com.jalmevex.android.ta.beans.Upload;
import com.jalmevex.android.ta.beans.User;
import com.jalmevex.android.ta.internal.RedmineShortDateHandler;
import com.jalmevex.android.ta.internal.RedmineXMLParser;
import com.jalmevex.android.util.Util;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.BasicHttpClientConnectionManager;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;

/**
 * Client of Redmine's XML REST API for one server and API key.
 */
public class RedmineManager {

	/**
	 * What getIssues and getIssueById ask Redmine to include with each issue.
	 */
	public enum INCLUDE {
		/**
		 * The constant names are joined with commas and sent verbatim as the include parameter, so
		 * they must match the server's words, e.g. journals and attachments give
		 * include=journals,attachments.
		 */
		journals, relations, attachments
	}

	/**
	 * Entities asked for in each page of a list.
	 */
	private static final int PAGE_SIZE = 100;

	/**
	 * Every path is appended straight after this value and starts with a slash, so the host is
	 * expected to end without one.
	 */
	private final String host;

	/**
	 * Sent on every request as the X-Redmine-API-Key header.
	 */
	private final String apiAccessKey;

	public RedmineManager(String _host, String _apiAccessKey) {
		this.host = _host;
		this.apiAccessKey = _apiAccessKey;
	}

	public User getCurrentUser() throws IOException, AuthenticationException, NotFoundException, RedmineException {
		return RedmineXMLParser.parseObjectFromXML(User.class, send(new HttpGet(host + "/users/current.xml")));
	}

	public List<User> getUsers() throws IOException, AuthenticationException, NotFoundException, RedmineException {
		return getObjects(User.class, "/users.xml", new LinkedHashMap<String, String>());
	}

	public User createUser(User _user) throws IOException, AuthenticationException, NotFoundException, RedmineException {
		// Fields left null produce no element at all, rather than an empty one. The server's
		// answer, the stored user, is parsed and returned.
		StringBuilder xml = new StringBuilder("<user>");
		append(xml, "login", _user.getLogin());
		append(xml, "firstname", _user.getFirstName());
		append(xml, "lastname", _user.getLastName());
		append(xml, "mail", _user.getMail());
		append(xml, "password", _user.getPassword());
		return RedmineXMLParser.parseObjectFromXML(User.class, send(withXml(new HttpPost(host + "/users.xml"), xml.append("</user>"))));
	}

	public List<Project> getProjects() throws IOException, AuthenticationException, NotFoundException, RedmineException {
		return getObjects(Project.class, "/projects.xml", new LinkedHashMap<String, String>());
	}

	public Project getProjectByKey(String _identifier) throws IOException, AuthenticationException, NotFoundException, RedmineException {
		// The identifier is URL-encoded into the path, and the project's trackers are asked for in
		// the same request.
		return RedmineXMLParser.parseObjectFromXML(Project.class, send(new HttpGet(host + "/projects/" + encode(_identifier) + ".xml?include=trackers")));
	}

	public Project createProject(Project _project) throws IOException, AuthenticationException, NotFoundException, RedmineException {
		StringBuilder xml = new StringBuilder("<project>");
		append(xml, "name", _project.getName());
		append(xml, "identifier", _project.getIdentifier());
		append(xml, "description", _project.getDescription());
		append(xml, "homepage", _project.getHomepage());
		append(xml, "parent_id", _project.getParentId());
		// The tracker_ids array is written only for at least one tracker, so a null or empty list
		// leaves the element out.
		if (_project.getTrackers() != null && !_project.getTrackers().isEmpty()) {
			xml.append("<tracker_ids type=\"array\">");
			for (Tracker tracker : _project.getTrackers()) {
				append(xml, "tracker_id", tracker.getId());
			}
			xml.append("</tracker_ids>");
		}
		return RedmineXMLParser.parseObjectFromXML(Project.class, send(withXml(new HttpPost(host + "/projects.xml"), xml.append("</project>"))));
	}

	public List<Tracker> getTrackers() throws IOException, AuthenticationException, NotFoundException, RedmineException {
		return getObjects(Tracker.class, "/trackers.xml", new LinkedHashMap<String, String>());
	}

	public List<IssueStatus> getIssueStatusList() throws IOException, AuthenticationException, NotFoundException, RedmineException {
		return getObjects(IssueStatus.class, "/issue_statuses.xml", new LinkedHashMap<String, String>());
	}

	/**
	 * The project's open issues, or all of them with _includeClosed, optionally filtered by a saved
	 * query.
	 */
	public List<Issue> getIssues(String _projectKey, Integer _queryId, boolean _includeClosed, INCLUDE... _include) throws IOException, AuthenticationException, NotFoundException, RedmineException {
		// LinkedHashMap keeps insertion order, so the query string lists project_id, query_id,
		// status_id and include in that order, before limit and offset.
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		parameters.put("project_id", _projectKey);
		if (_queryId != null) {
			parameters.put("query_id", String.valueOf(_queryId));
		}
		if (_includeClosed) {
			// The value * asks for issues of every status instead of the open ones only.
			parameters.put("status_id", "*");
		}
		// An empty include array adds no include parameter at all.
		if (_include.length > 0) {
			parameters.put("include", Util.implode(_include, ","));
		}
		return getIssues(parameters);
	}

	public List<Issue> getIssues(Map<String, String> _parameters) throws IOException, AuthenticationException, NotFoundException, RedmineException {
		return getObjects(Issue.class, "/issues.xml", _parameters);
	}

	public Issue getIssueById(Integer _id, INCLUDE... _include) throws IOException, AuthenticationException, NotFoundException, RedmineException {
		// The include list goes into the URL unencoded, e.g. id 5 with journals and relations
		// gives /issues/5.xml?include=journals,relations.
		String url = host + "/issues/" + _id + ".xml" + (_include.length > 0 ? "?include=" + Util.implode(_include, ",") : "");
		return RedmineXMLParser.parseObjectFromXML(Issue.class, send(new HttpGet(url)));
	}

	public Issue createIssue(String _projectKey, Issue _issue) throws IOException, AuthenticationException, NotFoundException, RedmineException {
		StringBuilder xml = new StringBuilder("<issue>");
		// The project key goes first as project_id. Notes and uploads are not added here, only in
		// updateIssue.
		append(xml, "project_id", _projectKey);
		appendIssue(xml, _issue);
		return RedmineXMLParser.parseObjectFromXML(Issue.class, send(withXml(new HttpPost(host + "/issues.xml"), xml.append("</issue>"))));
	}

	/**
	 * Saves the issue's fields, its notes as a new comment and its uploads as new attachments.
	 */
	public void updateIssue(Issue _issue) throws IOException, AuthenticationException, NotFoundException, RedmineException {
		StringBuilder xml = new StringBuilder("<issue>");
		appendIssue(xml, _issue);
		// Null notes add no element, so no comment is created.
		append(xml, "notes", _issue.getNotes());
		if (_issue.getUploads() != null && !_issue.getUploads().isEmpty()) {
			xml.append("<uploads type=\"array\">");
			// Each upload sends the token that upload() returned for the file, plus its name and
			// content type, so the server attaches the stored bytes to this issue.
			for (Upload upload : _issue.getUploads()) {
				xml.append("<upload>");
				append(xml, "token", upload.getToken());
				append(xml, "filename", upload.getFilename());
				append(xml, "content_type", upload.getContentType());
				xml.append("</upload>");
			}
			xml.append("</uploads>");
		}
		// The answer body is not parsed, and the Issue passed in is not refreshed with anything
		// the server changed.
		send(withXml(new HttpPut(host + "/issues/" + _issue.getId() + ".xml"), xml.append("</issue>")));
	}

	public List<TimeEntry> getTimeEntriesForIssue(Integer _issueId) throws IOException, AuthenticationException, NotFoundException, RedmineException {
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		parameters.put("issue_id", String.valueOf(_issueId));
		return getObjects(TimeEntry.class, "/time_entries.xml", parameters);
	}

	public TimeEntry createTimeEntry(TimeEntry _timeEntry) throws IOException, AuthenticationException, NotFoundException, RedmineException {
		StringBuilder xml = new StringBuilder("<time_entry>");
		append(xml, "issue_id", _timeEntry.getIssueId());
		// The date goes through append's Date branch rather than String.valueOf.
		append(xml, "spent_on", _timeEntry.getSpentOn());
		append(xml, "hours", _timeEntry.getHours());
		append(xml, "activity_id", _timeEntry.getActivityId());
		append(xml, "comments", _timeEntry.getComment());
		return RedmineXMLParser.parseObjectFromXML(TimeEntry.class, send(withXml(new HttpPost(host + "/time_entries.xml"), xml.append("</time_entry>"))));
	}

	/**
	 * The news of the project, or of every project for a null key.
	 */
	public List<News> getNews(String _projectKey) throws IOException, AuthenticationException, NotFoundException, RedmineException {
		// A project key is URL-encoded into the path, while null selects the global list.
		String path = _projectKey == null ? "/news.xml" : "/projects/" + encode(_projectKey) + "/news.xml";
		return getObjects(News.class, path, new LinkedHashMap<String, String>());
	}

	public IssueAttachment getIssueAttachmentById(int _id) throws IOException, AuthenticationException, NotFoundException, RedmineException {
		return RedmineXMLParser.parseObjectFromXML(IssueAttachment.class, send(new HttpGet(host + "/attachments/" + _id + ".xml")));
	}

	/**
	 * Sends the file's bytes to Redmine and returns its answer, the XML of an upload whose token
	 * attaches the file to an issue. The body is sent with its length: Redmine stores the markers of
	 * a chunked body as part of the file.
	 */
	public String upload(InputStream _content) throws IOException, AuthenticationException, NotFoundException, RedmineException {
		// The stream is closed in finally whether or not sending succeeds, so callers can't read
		// it again afterwards.
		try {
			HttpPost post = new HttpPost(host + "/uploads.xml");
			// BufferedHttpEntity reads the whole stream into memory first, so the file's full size
			// is held at once before the request goes out.
			post.setEntity(new BufferedHttpEntity(new InputStreamEntity(_content, ContentType.APPLICATION_OCTET_STREAM)));
			// This request sets its own config with the attachment read timeout. send keeps it,
			// because send only fills in defaults when getConfig is null.
			post.setConfig(RequestConfig.custom().setConnectTimeout(RedmineGlobals.CONNECTION_TIMEOUT_MILLISEC)
					.setSocketTimeout(RedmineGlobals.ATTACHMENT_READ_TIMEOUT_MILLISEC).build());
			// Returns the raw XML, not a parsed bean, so the caller takes the token from it.
			return send(post);
		} finally {
			_content.close();
		}
	}

	/**
	 * Reads every page of a list, PAGE_SIZE entities at a time, until the server's total_count.
	 */
	private <T> List<T> getObjects(Class<T> _class, String _path, Map<String, String> _parameters) throws IOException, AuthenticationException, NotFoundException, RedmineException {
		List<T> objects = new ArrayList<T>();
		// Each parameter is encoded and followed by &, so limit can come directly after, e.g.
		// project_id=abc&status_id=*&limit=100&offset=0.
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> parameter : _parameters.entrySet()) {
			query.append(encode(parameter.getKey())).append('=').append(encode(parameter.getValue())).append('&');
		}
		int total;
		do {
			// The offset is the number read so far, so each page starts where the last ended, e.g.
			// a total of 250 reads offsets 0, 100 and 200.
			String xml = send(new HttpGet(host + _path + "?" + query + "limit=" + PAGE_SIZE + "&offset=" + objects.size()));
			List<T> page = RedmineXMLParser.parseObjectsFromXML(_class, xml);
			objects.addAll(page);
			total = RedmineXMLParser.parseTotalCount(xml);
			// An empty page ends the loop even when total is higher, so a list that shrank between
			// pages can't make it loop forever.
			if (page.isEmpty()) {
				break;
			}
		} while (objects.size() < total);
		return objects;
	}

	/**
	 * Sends the request with the API key, and the HTTP authentication of the selected server where
	 * it uses one, and returns the answer's body.
	 */
	private String send(HttpRequestBase _request) throws IOException, AuthenticationException, NotFoundException, RedmineException {
		_request.addHeader("X-Redmine-API-Key", apiAccessKey);
		// The authentication flag and header come from static state in RedmineApplicationContext,
		// not from this instance, so every manager uses the same setting.
		if (RedmineApplicationContext.isAuthenticationRequired()) {
			_request.addHeader("Authorization", RedmineApplicationContext.getHttpAthenticationHeader());
		}
		// Only a request without its own config gets these defaults, so upload's longer read
		// timeout survives.
		if (_request.getConfig() == null) {
			_request.setConfig(RequestConfig.custom().setConnectTimeout(RedmineGlobals.CONNECTION_TIMEOUT_MILLISEC)
					.setConnectionRequestTimeout(RedmineGlobals.WAIT_FOR_DATA_TIMEOUT_MILLISEC)
					.setSocketTimeout(RedmineGlobals.SOCKET_TIMEOUT_MILLISEC).build());
		}
		// A new client and connection manager are made per request, and finally closes the client,
		// so no connection is reused across calls. https goes through HttpsSocketFactory below.
		CloseableHttpClient client = HttpClientBuilder.create().setRetryHandler(new RedmineHttyRetryHandler())
				.setConnectionManager(new BasicHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory> create()
						.register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", new HttpsSocketFactory()).build()))
				.build();
		try {
			HttpResponse response = client.execute(_request);
			int status = response.getStatusLine().getStatusCode();
			// The body is read before the status check so that a 422 answer's error list can still
			// be parsed. An answer without an entity gives an empty string.
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			// The specific statuses are tested before the catch-all, e.g. 404 gives
			// NotFoundException while 500 or 302 gives a plain RedmineException. Anything below
			// 300, such as 201 after a POST, returns the body.
			if (status == 401 || status == 403) {
				throw new AuthenticationException("Redmine refused the API key (" + status + ")");
			} else if (status == 404) {
				throw new NotFoundException("Not found on the server: " + _request.getURI().getPath());
			} else if (status == 422) {
				// A 422 answer carries the server's validation errors, which are joined with
				// commas into the message.
				throw new RedmineException(Util.implode(RedmineXMLParser.parseErrors(body).toArray(), ", "));
			} else if (status >= 300) {
				throw new RedmineException("Redmine answered " + response.getStatusLine());
			}
			return body;
		} finally {
			client.close();
		}
	}

	private HttpEntityEnclosingRequestBase withXml(HttpEntityEnclosingRequestBase _request, StringBuilder _xml) {
		// The body is declared as application/xml in UTF-8, the same charset the answers are
		// decoded with.
		_request.setEntity(new StringEntity(_xml.toString(), ContentType.create("application/xml", "UTF-8")));
		return _request;
	}

	private void appendIssue(StringBuilder _xml, Issue _issue) {
		// Tracker and assignee are sent by id only. A missing object gives null and therefore no
		// element.
		append(_xml, "tracker_id", _issue.getTracker() == null ? null : _issue.getTracker().getId());
		append(_xml, "status_id", _issue.getStatusId());
		append(_xml, "priority_id", _issue.getPriorityId());
		append(_xml, "assigned_to_id", _issue.getAssignee() == null ? null : _issue.getAssignee().getId());
		append(_xml, "subject", _issue.getSubject());
		append(_xml, "description", _issue.getDescription());
		append(_xml, "start_date", _issue.getStartDate());
		append(_xml, "due_date", _issue.getDueDate());
		append(_xml, "done_ratio", _issue.getDoneRatio());
		append(_xml, "estimated_hours", _issue.getEstimatedHours());
	}

	/**
	 * Adds &lt;_name&gt;value&lt;/_name&gt; for a value that is set; dates as Redmine's days.
	 */
	private void append(StringBuilder _xml, String _name, Object _value) {
		if (_value != null) {
			// Dates go through RedmineShortDateHandler and everything else through String.valueOf,
			// e.g. Float 2.5 gives 2.5 and Integer 7 gives 7.
			String text = _value instanceof Date ? new RedmineShortDateHandler().getString((Date) _value) : String.valueOf(_value);
			// & is replaced first so that the &amp; inside &lt; and &gt; is not escaped again,
			// e.g. a<b&c becomes a&lt;b&amp;c.
			_xml.append('<').append(_name).append('>')
					.append(text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
					.append("</").append(_name).append('>');
		}
	}

	private String encode(String _value) throws IOException {
		// URLEncoder turns spaces into + and leaves letters, digits and . - * _ as they are, so *
		// passes through unchanged.
		return URLEncoder.encode(_value, "UTF-8");
	}

	/**
	 * TLS through the platform's default SSL socket factory and host name verifier. HttpClient's
	 * own SSLConnectionSocketFactory can't load beside the platform's older org.apache.http.conn.ssl
	 * classes.
	 */
	private static class HttpsSocketFactory implements LayeredConnectionSocketFactory {

		/**
		 * Returns an unconnected plain socket. connectSocket connects it and then layers TLS over
		 * it.
		 */
		public Socket createSocket(HttpContext _context) {
			return new Socket();
		}

		public Socket connectSocket(int _timeout, Socket _socket, HttpHost _host, InetSocketAddress _remote, InetSocketAddress _local, HttpContext _context) throws IOException {
			if (_local != null) {
				_socket.bind(_local);
			}
			_socket.connect(_remote, _timeout);
			// The host name, not the resolved address, goes to the TLS layer, so the certificate
			// is checked against that name.
			return createLayeredSocket(_socket, _host.getHostName(), _remote.getPort(), _context);
		}

		public Socket createLayeredSocket(Socket _socket, String _target, int _port, HttpContext _context) throws IOException {
			// The last argument true makes closing the TLS socket also close the plain socket
			// beneath it.
			SSLSocket socket = (SSLSocket) HttpsURLConnection.getDefaultSSLSocketFactory().createSocket(_socket, _target, _port, true);
			// The handshake is forced here, so the session checked next already holds the server's
			// certificate.
			socket.startHandshake();
			if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(_target, socket.getSession())) {
				// On a mismatch the socket is closed before the exception, so it is never handed
				// to the connection manager.
				socket.close();
				throw new SSLPeerUnverifiedException("Certificate does not match " + _target);
			}
			return socket;
		}
	}
}
