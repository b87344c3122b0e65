/*
 * Caches entities fetched from a Redmine server in a private SQLite database and reads them back
 * into bean objects. Construction opens or resets the database file and creates tables, either
 * from a bundled SQL script or from the XML mapping files that a SAX handler turns into one column
 * list per entity class. Each save method turns a bean into ContentValues through
 * getContentValuesForEntity and hands them to replace. Every row is stamped with the current
 * server instance, an all-data flag, a sync timestamp and optional link columns. Reads go through
 * getCursorForEntityClass, which prepends the instance filter, and map cursor columns back onto
 * beans, fetching referenced rows with further queries. The redmineInstance field is shared by all
 * writes, reads and deletes, so the order of setRedmineInstance and later calls decides which rows
 * they touch.
 */
package com.jalmevex.android.context;

import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.jalmevex.android.model.Activity;
import com.jalmevex.android.model.Priority;
import com.jalmevex.android.model.ProjectIssueRelation;
import com.jalmevex.android.model.ProjectTrackerRelation;
import com.jalmevex.android.model.RedmineSuperUserRelation;
import com.jalmevex.android.model.Status;
import com.jalmevex.android.ta.beans.CustomField;
import com.jalmevex.android.ta.beans.Identifiable;
import com.jalmevex.android.ta.beans.Issue;
import com.jalmevex.android.ta.beans.IssueAttachment;
import com.jalmevex.android.ta.beans.IssueRelation;
import com.jalmevex.android.ta.beans.IssueStatus;
import com.jalmevex.android.ta.beans.Journal;
import com.jalmevex.android.ta.beans.News;
import com.jalmevex.android.ta.beans.Project;
import com.jalmevex.android.ta.beans.SavedQuery;
import com.jalmevex.android.ta.beans.TimeEntry;
import com.jalmevex.android.ta.beans.Tracker;
import com.jalmevex.android.ta.beans.User;
import com.jalmevex.android.ta.beans.Version;
import com.jalmevex.android.ta.internal.RedmineShortDateHandler;
import com.jalmevex.android.ta.internal.RedmineXMLParser;
import com.jalmevex.android.util.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class RedmineDatabaseManager {

	/**
	 * Column suffix for the sync timestamp that getContentValuesForEntity writes on every save;
	 * like all columns it gets a leading underscore, giving "_lastsynchronized".
	 */
	private static final String ENTIY_LAST_SYNCHRONIZED = "lastsynchronized";

	/**
	 * Suffix of the column that records the all-data flag passed to a save, stored as
	 * "_includeallavailabledata".
	 */
	private static final String ENTIY_BEAN_INCLUDE_ALL_DATA = "includeallavailabledata";

	/**
	 * Prefix of link columns that tie a row to another bean by that bean's lower-cased simple
	 * class name; for example, an Issue with id 7 passed as identifier gives "_eid_issue" = 7.
	 */
	private static final String ENTIY_BEAN_ID_PREFIX = "eid_";

	/**
	 * Boolean column added only to the User table when tables are built from the mapping files.
	 */
	private static final String IS_SUPER_USER = "superuser";

	/**
	 * Column holding the server instance string; each saved row carries it, and read and delete
	 * filters compare against it.
	 */
	private static final String REDMINE_SERVER_ID = "redmineserverid";

	/**
	 * File name used both to open and to delete the database, so a reset and a reopen always hit
	 * the same file.
	 */
	private static final String REDMINE_DB_NAME = "mka_redmine_app_database";

	/**
	 * Handle replaced by fetchDatabase; it is null only before the first fetch and during a reset.
	 */
	private SQLiteDatabase database;
	
	/**
	 * Instance string written into rows and used by every filter; a change affects only later
	 * calls.
	 */
	private String redmineInstance;
	
	/**
	 * When true, fetchDatabase deletes the file before opening it; initDatabase also sets it after
	 * a failed probe.
	 */
	private boolean resetDatabaseOnStart;
	
	/**
	 * Table name of the mapping class being parsed; the handler sets it on each "class" element
	 * and addField reads it, so each field lands in the table of the nearest class element before
	 * it.
	 */
	private String entityName;
	
	/**
	 * Selects the bundled SQL script instead of the mapping-driven table definitions in
	 * initDatabase.
	 */
	private boolean useQueriesFromFile;
	
	/**
	 * SQLite column affinities; the constant names are written directly into the generated column
	 * definitions.
	 */
	private enum SQL_LITE_DATATYPE { INTEGER, TEXT, REAL, NUMERIC }

	/**
	 * The three fields are stored before initDatabase runs because fetchDatabase and the table
	 * creation read them, and the tables are created during construction.
	 */
	public RedmineDatabaseManager(
			ContextWrapper _context, 
			boolean _useQueriesFromFile, 
			boolean _resetDatabaseOnStart,
			String _redmineInstance
		) {
		this.redmineInstance = _redmineInstance;
		this.useQueriesFromFile = _useQueriesFromFile;
		this.resetDatabaseOnStart = _resetDatabaseOnStart;
		this.initDatabase(_context);
	}
	
	/**
	 * Only later writes and filters use the new value; rows already stored under the old instance
	 * stay in the file and are just no longer matched.
	 */
	public void setRedmineInstance(String _redmineInstance) {
		this.redmineInstance = _redmineInstance;
	}

	/**
	 * An open handle is closed before the file is deleted, and setting the field to null forces a
	 * reopen below. Otherwise the handle would still point at the deleted database.
	 */
	private void fetchDatabase(ContextWrapper _context) {

		if(this.resetDatabaseOnStart) {
			if(this.database != null) {
				this.database.close();
			}
			_context.deleteDatabase(REDMINE_DB_NAME);
			this.database = null;
		}

		// A handle that was closed, for example by closeDatabase, is replaced by a fresh one; an
		// open handle is reused as is.
		if(this.database == null || !this.database.isOpen()) {
			this.database = _context.openOrCreateDatabase(REDMINE_DB_NAME, Context.MODE_PRIVATE, null);
		}

	}

	/**
	 * Must run before any save or read, since it opens the handle and makes sure the tables exist.
	 */
	private void initDatabase(ContextWrapper _context) {
		try {

			// fetching the database
			this.fetchDatabase(_context);

			// The probe queries the Activity table with the columns a save would write; a missing
			// table or column raises SQLiteException, which is read as an unusable database.
			try {
				// loading a cursor to test if the database is existing
				Cursor cursor = getCursorForEntityClass(Activity.class, null, null, null, null, null);
				cursor.close();
			} catch (SQLiteException e) {
				// if no database is existing, resetting the database and creating a new one
				this.resetDatabaseOnStart = true;
				// With the flag set, fetchDatabase closes and deletes the file and opens an empty
				// one, so the table creation below starts from nothing.
				this.fetchDatabase(_context);
			}

			if(this.useQueriesFromFile){
				// loading the table definitions from the bundled SQL file
				InputStream inputStream = this.getClass().getResourceAsStream("/create_tables.sql");
				// Each line of the script is passed to execSQL on its own, so every statement in
				// it must sit on a single line.
				InputStreamReader streamReader = new InputStreamReader(inputStream);
				BufferedReader reader = new BufferedReader(streamReader);

				// executing each line of the file as a statement
				for(String query = reader.readLine(); query != null; query = reader.readLine()) {
					Log.d("SQL_QUERY_FROM_FILE: ", query);
					database.execSQL(query);
				}
				reader.close();

			} else {

				// Only the map keys (the mapped classes) are used, each to look up its mapping
				// source from RedmineXMLParser.
				Iterator<Map.Entry<Class, String>> iterator = RedmineXMLParser.getFromRedmineMap().entrySet().iterator();
				// Keyed by table name with the comma-separated column list as value; the same map
				// is handed to each parse, so columns of a class that appears in several mapping
				// files are merged into one list.
				HashMap<String, String> sqlCreateStatements = new HashMap<String, String>();

				// collecting the table definitions from the mapping files
				while(iterator.hasNext()) {
					Map.Entry<Class, String> entry = iterator.next();
					sqlCreateStatements.putAll(
							this.getSqlCreateStatementForClass(
									RedmineXMLParser.getMappingSourceForConfigFile(entry.getKey()), 
									sqlCreateStatements));
				}

				// handling collected statements on the database
				Iterator<Map.Entry<String, String>> sqlQueries = sqlCreateStatements.entrySet().iterator();
				while(sqlQueries.hasNext()) {

					Map.Entry<String, String> sqlQuery = sqlQueries.next();

					// For example, a table "Tracker" with the list "_redmineserverid TEXT, _name
					// TEXT" gives "CREATE TABLE IF NOT EXISTS Tracker (_redmineserverid TEXT,
					// _name TEXT);". Because of IF NOT EXISTS an existing table keeps its old
					// columns, so columns added to a mapping later only appear after a reset.
					String sqlTableQueryString = "CREATE TABLE IF NOT EXISTS "+sqlQuery.getKey()+" ("+sqlQuery.getValue()+");";
					// The unique index on (_id, _redmineserverid) is what makes replace overwrite
					// a row with the same id from the same instance while rows of another instance
					// stay; each generated table therefore needs an _id column.
					String sqlIndexQueryString = "CREATE UNIQUE INDEX IF NOT EXISTS index_"+sqlQuery.getKey()+" ON "+sqlQuery.getKey()+"(_id, _"+REDMINE_SERVER_ID+");";

					Log.d("GENERATED_SQL_QUERY: ", sqlTableQueryString);
					database.execSQL(sqlTableQueryString);

					Log.d("GENERATED_SQL_QUERY: ", sqlIndexQueryString);
					database.execSQL(sqlIndexQueryString);
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Parses one mapping source with SAX and appends column definitions to _statements under the
	 * simple name of the enclosing class, then returns that same map. A class with a "name" field
	 * of type "string" ends up with the entry "_redmineserverid TEXT, _includeallavailabledata
	 * NUMERIC, _lastsynchronized INTEGER, _name TEXT", because the bookkeeping columns are added
	 * when the class element opens, before its fields.
	 */
	private HashMap<String, String> getSqlCreateStatementForClass(InputSource _source, final HashMap<String, String> _statements) throws SAXException, ParserConfigurationException, IOException {

		/* Get a SAXParser from the SAXParserFactory. */
		SAXParserFactory spf = SAXParserFactory.newInstance();
		SAXParser sp;

		/* Get the XMLReader of the SAXParser we created. */
		sp = spf.newSAXParser();
		XMLReader xr = sp.getXMLReader();
		/* Create a new ContentHandler and apply it to the XML-Reader*/
		xr.setContentHandler(
				new DefaultHandler(){

					// Only "class" and "field" elements matter; all other elements and the end
					// tags are ignored by the DefaultHandler defaults.
					@Override
					public void startElement(String uri, String localName, String qName,
							Attributes attributes) throws SAXException {
						if(qName.equals("class")) {
							try {

								// The table is named after the simple class name, so two mapped
								// classes with the same simple name would share one table.
								entityName = Class.forName(attributes.getValue(attributes.getIndex("name"))).getSimpleName();

								// Journal and CustomField rows are tied to their issue through
								// "_eid_issue", the same column getContentValuesForEntity fills
								// when saveJournals and saveCustomFields pass the issue as
								// identifier.
								if(Journal.class.getSimpleName().equals(entityName) || CustomField.class.getSimpleName().equals(entityName)) {
									this.addField(ENTIY_BEAN_ID_PREFIX+Issue.class.getSimpleName().toLowerCase(), Integer.class);
								}

								if(User.class.getSimpleName().equals(entityName)){
									this.addField(IS_SUPER_USER, Boolean.class);
								}

								// These three columns go into every table, because
								// getContentValuesForEntity writes all of them on every save.
								this.addField(REDMINE_SERVER_ID, String.class);
								this.addField(ENTIY_BEAN_INCLUDE_ALL_DATA, Boolean.class);
								this.addField(ENTIY_LAST_SYNCHRONIZED, Date.class);

							} catch (ClassNotFoundException e) {
								// If the class cannot be loaded, entityName keeps the previous
								// class's name, so the fields that follow are appended to that
								// earlier table.
								e.printStackTrace();
							}
						} else if(qName.equals("field")){
							try {
								String type = attributes.getValue(attributes.getIndex("type"));
								String name = attributes.getValue(attributes.getIndex("name"));

								// A type without a dot is read as a java.lang class with a
								// capitalized first letter: "string" becomes java.lang.String and
								// "integer" java.lang.Integer. Mapping files must therefore spell
								// the wrapper name; "int" would look up java.lang.Int and go to
								// the ClassNotFoundException handler.
								if(!type.contains(".")) {
									type = "java.lang." + type.substring(0, 1).toUpperCase() + type.substring(1);
								}

								Class<?> classType = Class.forName(type);

								// if the value is a field of the model's bean package
								if(classType.getPackage().equals(Identifiable.class.getPackage())) {

									// field can not be handled on a collection value 
									try {
										// A field carrying a "collection" attribute gets no column
										// in this table at all.
										if(attributes.getIndex("collection") == -1) {
											// A field whose type comes from the bean package is
											// stored as a reference: one column named after the
											// field and one "_eid_" column named after the bean
											// class. Both get INTEGER affinity, since the type is
											// neither String, Float nor Boolean. For example, a
											// field "author" of type User gives "_author INTEGER"
											// and "_eid_user INTEGER".
											this.addField(name, classType);
											this.addField(ENTIY_BEAN_ID_PREFIX + classType.getSimpleName().toLowerCase(), classType);
										}
									} catch (Throwable e) {
										e.printStackTrace();
									}

								} else {
									// Plain value types such as String, Float, Integer, Boolean or
									// Date map to one column each.
									this.addField(name, classType);
								}

							} catch (ClassNotFoundException e) {
								// A field with an unknown type is skipped, and parsing continues
								// with the next element.
								e.printStackTrace();
							}
						}
					}

					// Chooses by simple name: String gives TEXT, Float gives REAL and Boolean
					// gives NUMERIC; everything else, including Integer, Date and bean types,
					// gives INTEGER.
					private SQL_LITE_DATATYPE getSqlFieldTypeByClass(Class<?> _class) {
						return _class.getSimpleName().equals("String") ? SQL_LITE_DATATYPE.TEXT : 
							_class.getSimpleName().equals("Float") ? SQL_LITE_DATATYPE.REAL : 
								_class.getSimpleName().equals("Boolean") ? SQL_LITE_DATATYPE.NUMERIC :
									SQL_LITE_DATATYPE.INTEGER;

					}

					// Builds "_" plus the lower-cased name plus the affinity; for example,
					// "doneRatio" of type Integer gives "_doneratio INTEGER".
					private void addField(String _name, Class<?> _class) {
						String field = "_"+_name.toLowerCase()+" "+this.getSqlFieldTypeByClass(_class);
						if(_name.toLowerCase().equals("_id")) {
							field = field + " PRIMARY KEY ";
						}
						// The first field of a table starts its list; later ones are appended
						// after ", ".
						if(_statements.containsKey(entityName)){
							String createFields = _statements.get(entityName);
							// The duplicate check is a plain substring test on the whole list, so
							// a definition found inside a longer one counts as present; "_user
							// INTEGER" is contained in "_eid_user INTEGER", for example.
							if(!createFields.contains(field)) {
								_statements.put(entityName, new String(_statements.get(entityName))+", "+field);
							}
						} else {
							_statements.put(entityName, field);
						}
					}


				}
				);

		// Parsing is synchronous, and the handler writes into _statements while elements are read,
		// so the map is complete once parse returns.
		xr.parse(_source);

		return _statements;

	}

	/**
	 * Dispatches each bean by its runtime type; other types are skipped. Because replaced is
	 * overwritten on each pass, only the last element's result is returned and logged, and an
	 * empty list returns 0. The identifiers reach only the Issue, Project and User saves.
	 */
	public long save(List<? extends Identifiable> _entityList, boolean _includesAllData, Identifiable... _identifier) {
		long replaced = 0;
		Iterator<? extends Identifiable> iterator = _entityList.iterator();
		while(iterator.hasNext()) {
			Object entity = iterator.next();
			if(entity instanceof Issue) {
				replaced = this.saveIssue((Issue) entity, _includesAllData, _identifier);
			} else if(entity instanceof Project) {
				replaced = this.saveProject((Project) entity, _includesAllData, _identifier);
			} else if(entity instanceof User) {
				replaced = this.saveUser((User) entity, _includesAllData, _identifier);
			} else if(entity instanceof TimeEntry) {
				replaced = this.saveTimeEntry((TimeEntry) entity, _includesAllData);
			} else if(entity instanceof IssueStatus) {
				replaced = this.saveIssueStatus((IssueStatus) entity, _includesAllData);
			} else if(entity instanceof News) {
				replaced = this.saveNews((News) entity, _includesAllData);
			} else if(entity instanceof Tracker) {
				// Each tracker is linked to every project cached for the current instance, and the
				// projects are queried again for each tracker in the list.
				List<Project> projectList = this.getProjects();
				Project[] projects = new Project[projectList.size()];
				replaced = this.saveTracker((Tracker) entity, _includesAllData, projectList.toArray(projects));
			}
		}
		Log.d("db_entries_replaced", String.valueOf(replaced));
		return replaced;
	}

	/**
	 * Writes the issue row, tagged with a "_eid_" column for each identifier, and its tracker row,
	 * then the child rows and the lookup rows. The result covers only those first two replace
	 * calls. The issue needs a tracker and a project, because both are dereferenced below; the
	 * assignee and author may be null since saveUser checks for it.
	 */
	public long saveIssue(Issue _issue, boolean _includesAllData, Identifiable... _identifier) {
		long replaced = 0;
		// replace yields the new row ID, or -1 when the insert fails.
		replaced += 
				database.replace(_issue.getClass().getSimpleName(), null, this.getContentValuesForEntity(_issue, _includesAllData, _identifier));
		replaced += 
				database.replace(_issue.getTracker().getClass().getSimpleName(), null, this.getContentValuesForEntity(_issue.getTracker(), _includesAllData));
		this.saveJournals(_issue);
		this.saveIssueRelations(_issue);
		this.saveCustomFields(_issue);
		this.saveIssueAttachments(_issue);
		// Referenced users are written with the all-data flag off, so a later full save of the
		// same user overwrites the row with the flag on.
		this.saveUser(_issue.getAssignee(), false);
		this.saveUser(_issue.getAuthor(), false);
		// This writes the tracker row a second time with the flag set to true, which replaces the
		// row written above, and links the tracker to the issue's project.
		this.saveTracker(_issue.getTracker(), true, _issue.getProject());
		if(_issue.getPriorityId() != null) this.savePriority(new Priority(_issue.getPriorityId(), _issue.getPriorityText()), true);
		if(_issue.getStatusId() != null) this.saveStatus(new Status(_issue.getStatusId(), _issue.getStatusName()), true);
		if(_issue.getTargetVersion() != null) this.saveVersion(_issue.getTargetVersion(), true);
		// Only Project identifiers create a ProjectIssueRelation row, and those rows are what
		// getIssues uses to pick a project's issues.
		for(Identifiable identifier : _identifier) {
			if(identifier instanceof Project) {
				this.saveProjectIssueRelation((Project) identifier, _issue);
			}
		}
		return replaced;
	}

	/**
	 * Writes the project row, then each of its trackers together with a relation row to this
	 * project; a null tracker list writes only the project.
	 */
	public long saveProject(Project _project, boolean _includesAllData, Identifiable... _identifier) {
		long replaced = 0;
		replaced += database.replace(_project.getClass().getSimpleName(), null, this.getContentValuesForEntity(_project, _includesAllData, _identifier));
		if(_project.getTrackers() != null){
			Iterator<Tracker> iterator = _project.getTrackers().iterator();
			while(iterator.hasNext()) {
				replaced += this.saveTracker(iterator.next(), true, _project);
			}
		}
		return replaced;
	}

	/**
	 * A null user writes nothing and returns 0, which lets saveIssue pass a missing assignee or
	 * author.
	 */
	public long saveUser(User _user, boolean _includesAllData, Identifiable... _identifier) {
		if(_user == null) return 0;
		return database.replace(_user.getClass().getSimpleName(), null, this.getContentValuesForEntity(_user, _includesAllData, _identifier));
	}

	/**
	 * Saves the user with full data and records the user id against the current instance;
	 * getCurrentUser later reads that relation back. A null user returns 0.
	 */
	public long saveCurrentUser(User _user) {
		long result = 0;
		if(_user != null){
			long replaced = 0;
			replaced += this.saveUser(_user, true);
			replaced += this.saveRedmineSuperUserRelation(_user);
			result = replaced;
		}
		return result;
	}

	/**
	 * The row is always written with the all-data flag set, whatever _includesAllData holds.
	 */
	public long saveTimeEntry(TimeEntry _timeEntry, boolean _includesAllData) {
		return database.replace(_timeEntry.getClass().getSimpleName(), null, this.getContentValuesForEntity(_timeEntry, true));
	}

	/**
	 * One relation row is written per project given; with no projects only the tracker row is
	 * written.
	 */
	public long saveTracker(Tracker _tracker, boolean _includesAllData, Project... _projects) {
		long replaced = 0;
		replaced += database.replace(_tracker.getClass().getSimpleName(), null, this.getContentValuesForEntity(_tracker, _includesAllData));
		for(Project project : _projects) {
			replaced += this.saveProjectTrackerRelation(_tracker, project);
		}
		return replaced;
	}

	/**
	 * Stores the tracker id and project id, and getTrackerIdsForProjectAsString finds the rows by
	 * the project id together with the instance column.
	 */
	private long saveProjectTrackerRelation(Tracker _tracker, Project _project) {
		return database.replace(ProjectTrackerRelation.class.getSimpleName(), null, this.getContentValuesForEntity(new ProjectTrackerRelation(_tracker.getId(), _project.getId()), true));
	}

	/**
	 * Stores the user id next to the instance string; getRedmineSuperUserRelation reads the first
	 * row matching the current instance.
	 */
	private long saveRedmineSuperUserRelation(User _user) {
		return database.replace(RedmineSuperUserRelation.class.getSimpleName(), null, this.getContentValuesForEntity(new RedmineSuperUserRelation(_user.getId(), this.redmineInstance), true));
	}

	/**
	 * getIssues reads these rows to turn project ids into issue ids.
	 */
	private long saveProjectIssueRelation(Project _project, Issue _issue) {
		return database.replace(ProjectIssueRelation.class.getSimpleName(), null, this.getContentValuesForEntity(new ProjectIssueRelation(_project.getId(), _issue.getId()), true));
	}

	/**
	 * A null version writes nothing and returns 0; otherwise the all-data flag is always set.
	 */
	public long saveVersion(Version _version, boolean _includesAllData) {
		return _version == null ? 0 : database.replace(_version.getClass().getSimpleName(), null, this.getContentValuesForEntity(_version, true));
	}

	/**
	 * A priority without an id writes nothing and returns 0, but the priority itself must not be
	 * null.
	 */
	public long savePriority(Priority _priority, boolean _includesAllData) {
		return _priority.getId() == null ? 0 : database.replace(_priority.getClass().getSimpleName(), null, this.getContentValuesForEntity(_priority, true));
	}

	/**
	 * Converted to Status, so issue statuses and the statuses taken from issues share the Status
	 * table.
	 */
	public long saveIssueStatus(IssueStatus _issueStatus, boolean _includesAllData) {
		return this.saveStatus(new Status(_issueStatus.getId(), _issueStatus.getName()), _includesAllData);
	}

	public long saveStatus(Status _status, boolean _includesAllData) {
		return _status.getId() == null ? 0 : database.replace(_status.getClass().getSimpleName(), null, this.getContentValuesForEntity(_status, _includesAllData));
	}

	/**
	 * Each journal is tagged with "_eid_issue" from the issue, which is the column
	 * getJournalsForIssue and deleteJournals filter on; a null journal list returns 0.
	 */
	public long saveJournals(Issue _issue) {
		long replaced = 0;
		if(_issue.getJournals() != null) {
			for(Journal journal : _issue.getJournals()) {
				replaced += database.replace(journal.getClass().getSimpleName(), null, this.getContentValuesForEntity(journal, true, _issue));
			}
		}
		return replaced;
	}

	/**
	 * Custom fields are tagged with "_eid_issue" in the same way as journals.
	 */
	public long saveCustomFields(Issue _issue) {
		long replaced = 0;
		if(_issue.getCustomFields() != null) {
			for(CustomField customField : _issue.getCustomFields()) {
				replaced += database.replace(customField.getClass().getSimpleName(), null, this.getContentValuesForEntity(customField, true, _issue));
			}
		}
		return replaced;
	}

	/**
	 * Relations get no issue link column; getIssueRelationsForIssue finds them through their own
	 * _issueid and _issuetoid values.
	 */
	public long saveIssueRelations(Issue _issue) {
		long replaced = 0;
		if(_issue.getRelations() != null) {
			for(IssueRelation issueRelation : _issue.getRelations()) {
				replaced += database.replace(issueRelation.getClass().getSimpleName(), null, this.getContentValuesForEntity(issueRelation, true));
			}
		}
		return replaced;
	}

	/**
	 * Attachments are tagged with "_eid_issue", which getIssueAttachmentsForIssue and
	 * deleteIssueAttachments filter on.
	 */
	public long saveIssueAttachments(Issue _issue) {
		long replaced = 0;
		if(_issue.getAttachments() != null) {
			for(IssueAttachment issueAttachment : _issue.getAttachments()) {
				replaced += this.saveIssueAttachment(issueAttachment, true, _issue);
			}
		}
		return replaced;
	}

	public long saveIssueAttachment(IssueAttachment _issueAttachment, boolean _includesAllData, Issue... _issue) {
		return database.replace(_issueAttachment.getClass().getSimpleName(), null, this.getContentValuesForEntity(_issueAttachment, _includesAllData, _issue));
	}

	public void saveIssueAttachmentFile() {
	}

	/**
	 * The news item is tagged with "_eid_project" from its project, and getContentValuesForNews
	 * also reads the project id, so a news item needs a project.
	 */
	public long saveNews(News _news, boolean _includesAllData) {
		return database.replace(_news.getClass().getSimpleName(), null, this.getContentValuesForEntity(_news, true, _news.getProject()));
	}

	/**
	 * The all-data flag is always set for activities.
	 */
	public long saveActivity(Activity _activity, boolean _includesAllData) {
		return database.replace(_activity.getClass().getSimpleName(), null, this.getContentValuesForEntity(_activity, true));
	}

	private Cursor getCursorForEntityClass(Class<?> _entityClass) {
		return getCursorForEntityClass(_entityClass, null, null, null, null, null);
	}

	private Cursor getCursorForEntityClass(Class<?> _entityClass, String _selection) {
		return getCursorForEntityClass(_entityClass, _selection, null, null, null, null);
	}
	
	/**
	 * The projection comes from getFieldSelectionForEntity on a fresh instance, so the class needs
	 * an accessible no-argument constructor; if instantiation fails the error is printed and null
	 * is returned. The WHERE clause is the instance filter combined with _selection, and no
	 * selection arguments are bound.
	 */
	private Cursor getCursorForEntityClass(Class<?> _entityClass, String _selection, String _groupBy, String _having, String _orderBy, String _limit) {
		try {
			return database.query(_entityClass.getSimpleName(), this.getFieldSelectionForEntity(_entityClass.newInstance()), getServerInstanceSqlFilterStatement(_selection), null, _groupBy, _having, _orderBy, _limit);
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Each project also triggers the queries in getTrackersForProject; an empty table gives an
	 * empty list.
	 */
	public List<Project> getProjects() {
		List<Project> projects = new Vector<Project>();
		Cursor cursor = this.getCursorForEntityClass(Project.class);
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				projects.add(this.getProjectFromCursor(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return projects;
	}

	/**
	 * A missing id gives a new, empty Project rather than null.
	 */
	public Project getProjectById(int _id) {
		Cursor cursor = this.getCursorForEntityClass(Project.class, "_id = "+_id);
		Project project = null;
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			project = this.getProjectFromCursor(cursor);
			cursor.close();
		} else {
			cursor.close();
			project = new Project();
		}
		return project;
	}

	public List<User> getUsers() {
		List<User> users = new Vector<User>();
		Cursor cursor = this.getCursorForEntityClass(User.class);
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				users.add(this.getUserFromCursor(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return users;
	}

	public List<Priority> getPriorityList() {
		List<Priority> priorityList = new Vector<Priority>();
		Cursor cursor = this.getCursorForEntityClass(Priority.class);
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				priorityList.add(this.getPriorityFromCursor(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return priorityList;
	}

	public List<Status> getStatusList() {
		List<Status> statusList = new Vector<Status>();
		Cursor cursor = this.getCursorForEntityClass(Status.class);
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				statusList.add(this.getStatusFromCursor(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return statusList;
	}

	/**
	 * For projects 3 and 8 the selection is "_project IN (3,8)"; with no projects every news row
	 * of the instance is returned.
	 */
	public List<News> getNews(Project... _projects) {
		List<News> news = new Vector<News>();
		Cursor cursor;
		if(_projects.length > 0) {
			String projetcIds = "";
			for(Project project : _projects) {
				if(projetcIds.isEmpty()) {
					projetcIds += project.getId();
				} else {
					projetcIds += "," + project.getId();
				}
			}
			cursor = this.getCursorForEntityClass(News.class, "_project IN ("+projetcIds+")");
		} else {
			cursor = this.getCursorForEntityClass(News.class);
		}
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				news.add(this.getNewsFromCursor(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return news;
	}

	/**
	 * Looks up the _hash_code_id column rather than _id, and unlike the other by-id lookups it
	 * returns null when nothing matches.
	 */
	public Activity getActivityById(int _hashCodeId) {
		Cursor cursor = this.getCursorForEntityClass(Activity.class, "_hash_code_id = "+_hashCodeId);
		Activity activity = null;
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			activity = this.getActivityFromCursor(cursor);
			cursor.close();
		} else {
			cursor.close();
			activity = null;
		}
		return activity;
	}

	public List<Activity> getActivities(List<Integer> _projectIds) {
		List<Activity> activities = new Vector<Activity>();
		// The ids are joined by Util.implode with "," and placed in an IN clause on the
		// _project_id column.
		Cursor cursor = this.getCursorForEntityClass(Activity.class, "_project_id IN ("+Util.implode(_projectIds.toArray(), ",")+")");
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				activities.add(this.getActivityFromCursor(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return activities;
	}

	/**
	 * Returns null when no relation exists for the current instance; if the relation points to a
	 * user row that is missing, getUserById yields an empty User.
	 */
	public User getCurrentUser() {
		RedmineSuperUserRelation redmineSuperUserRelation = this.getRedmineSuperUserRelation();
		return redmineSuperUserRelation != null ? getUserById(redmineSuperUserRelation.getUserId()) : null;
	}

	public RedmineSuperUserRelation getRedmineSuperUserRelation() {
		// The instance is quoted through escapeSqlString, so a value such as a'b becomes
		// '_redmineinstance = 'a''b''.
		Cursor cursor = getCursorForEntityClass(RedmineSuperUserRelation.class, "_redmineinstance = '"+escapeSqlString(this.redmineInstance)+"'");
		RedmineSuperUserRelation redmineSuperUserRelation = null;
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			redmineSuperUserRelation = this.getRedmineSuperUserRelationFromCursor(cursor);
			cursor.close();
		} else {
			cursor.close();
			redmineSuperUserRelation = null;
		}
		return redmineSuperUserRelation;
	}

	public List<ProjectIssueRelation> getProjectIssueRelationListForProjectId(Integer _projectId) {
		List<ProjectIssueRelation> projectIssueRelationList = new Vector<ProjectIssueRelation>();
		// Matched by the _projectid column; the instance filter is added by
		// getCursorForEntityClass.
		Cursor cursor = this.getCursorForEntityClass(ProjectIssueRelation.class, "_projectid = "+_projectId);
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				projectIssueRelationList.add(this.getProjectIssueRelationFromCursor(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return projectIssueRelationList;
	}

	/**
	 * A missing user gives a new, empty User; a null reference column is read by getInt as 0 and
	 * ends up here as a lookup of id 0.
	 */
	public User getUserById(int _userId) {
		Cursor cursor = this.getCursorForEntityClass(User.class, "_id = "+_userId);
		User user = null;
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			user = this.getUserFromCursor(cursor);
			cursor.close();
		} else {
			cursor.close();
			user = new User();
		}
		return user;
	}

	/**
	 * A missing attachment gives a new, empty IssueAttachment.
	 */
	public IssueAttachment getIssueAttachmentById(int _issueAttachmentId) {
		Cursor cursor = this.getCursorForEntityClass(IssueAttachment.class, "_id = "+_issueAttachmentId);
		IssueAttachment issueAttachment = null;
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			issueAttachment = this.getIssueAttachmentFromCursor(cursor);
			cursor.close();
		} else {
			cursor.close();
			issueAttachment = new IssueAttachment();
		}
		return issueAttachment;
	}

	/**
	 * Column names must match the keys of getContentValuesForProject. A project stored without a
	 * parent reads back parent id -1, since formatInteger stored it that way, and its trackers are
	 * loaded with extra queries.
	 */
	private Project getProjectFromCursor(Cursor _cursor) {
		Project project = new Project();
		project.setId(_cursor.getInt(_cursor.getColumnIndex("_id")));
		project.setDescription(_cursor.getString(_cursor.getColumnIndex("_description")));
		project.setHomepage(_cursor.getString(_cursor.getColumnIndex("_homepage")));
		project.setIdentifier(_cursor.getString(_cursor.getColumnIndex("_identifier")));
		project.setName(_cursor.getString(_cursor.getColumnIndex("_name")));
		project.setParentId(_cursor.getInt(_cursor.getColumnIndex("_parentid")));
		project.setCreatedOn(this.parseDateString(_cursor.getString(_cursor.getColumnIndex("_createdon"))));
		project.setUpdatedOn(this.parseDateString(_cursor.getString(_cursor.getColumnIndex("_updatedon"))));
		project.setTrackers(this.getTrackersForProject(project));
		return project;
	}

	/**
	 * Referenced objects are fetched by id with one query each, and the four child lists with one
	 * query each, so a single issue costs many queries. _estimatedhours stays null when null,
	 * while other numeric columns read a null as 0.
	 */
	private Issue getIssueFromCursor(Cursor _cursor) {
		Issue issue = new Issue();
		issue.setId(_cursor.getInt(_cursor.getColumnIndex("_id")));
		issue.setParentId(_cursor.getInt(_cursor.getColumnIndex("_parentid")));
		issue.setSubject(_cursor.getString(_cursor.getColumnIndex("_subject")));
		issue.setTracker(this.getTrackerById(_cursor.getInt(_cursor.getColumnIndex("_tracker"))));
		issue.setTargetVersion(this.getVersionById(_cursor.getInt(_cursor.getColumnIndex("_targetversion"))));
		issue.setEstimatedHours(_cursor.isNull(_cursor.getColumnIndex("_estimatedhours")) ? null : _cursor.getFloat(_cursor.getColumnIndex("_estimatedhours")));
		issue.setSpentHours(_cursor.getFloat(_cursor.getColumnIndex("_spenthours")));
		issue.setDoneRatio(_cursor.getInt(_cursor.getColumnIndex("_doneratio")));
		issue.setAssignee(this.getUserById(_cursor.getInt(_cursor.getColumnIndex("_assignee"))));
		issue.setAuthor(this.getUserById(_cursor.getInt(_cursor.getColumnIndex("_author"))));
		issue.setProject(this.getProjectById(_cursor.getInt(_cursor.getColumnIndex("_project"))));
		issue.setPriorityText(_cursor.getString(_cursor.getColumnIndex("_prioritytext")));
		issue.setPriorityId(_cursor.getInt(_cursor.getColumnIndex("_priorityid")));
		issue.setStartDate(this.parseDateString(_cursor.getString(_cursor.getColumnIndex("_startdate"))));
		issue.setDueDate(this.parseDateString(_cursor.getString(_cursor.getColumnIndex("_duedate"))));
		issue.setDescription(_cursor.getString(_cursor.getColumnIndex("_description")));
		issue.setCreatedOn(this.parseDateString(_cursor.getString(_cursor.getColumnIndex("_createdon"))));
		issue.setUpdatedOn(this.parseDateString(_cursor.getString(_cursor.getColumnIndex("_updatedon"))));
		issue.setStatusId(_cursor.getInt(_cursor.getColumnIndex("_statusid")));
		issue.setStatusName(_cursor.getString(_cursor.getColumnIndex("_statusname")));
		issue.setJournals(this.getJournalsForIssue(issue));
		issue.setRelations(this.getIssueRelationsForIssue(issue));
		issue.setCustomFields(this.getCustomFieldsForIssue(issue));
		issue.setAttachments(this.getIssueAttachmentsForIssue(issue));
		return issue;
	}

	/**
	 * Reads back the columns written by getContentValuesForUser; the all-data flag and sync
	 * timestamp are not copied onto the bean.
	 */
	private User getUserFromCursor(Cursor _cursor) {
		User user = new User();
		user.setId(_cursor.getInt(_cursor.getColumnIndex("_id")));
		user.setLogin(_cursor.getString(_cursor.getColumnIndex("_login")));
		user.setFirstName(_cursor.getString(_cursor.getColumnIndex("_firstname")));
		user.setLastName(_cursor.getString(_cursor.getColumnIndex("_lastname")));
		user.setMail(_cursor.getString(_cursor.getColumnIndex("_mail")));
		user.setCreatedOn(this.parseDateString(_cursor.getString(_cursor.getColumnIndex("_createdon"))));
		user.setLastLoginOn(this.parseDateString(_cursor.getString(_cursor.getColumnIndex("_lastloginon"))));
		user.setFullName(_cursor.getString(_cursor.getColumnIndex("_fullname")));
		return user;
	}

	/**
	 * The author is resolved through getUserById, so a missing author becomes an empty User.
	 */
	private IssueAttachment getIssueAttachmentFromCursor(Cursor _cursor) {
		IssueAttachment issueAttachment = new IssueAttachment();
		issueAttachment.setId(_cursor.getInt(_cursor.getColumnIndex("_id")));
		issueAttachment.setContentType(_cursor.getString(_cursor.getColumnIndex("_contenttype")));
		issueAttachment.setContentUrl(_cursor.getString(_cursor.getColumnIndex("_contenturl")));
		issueAttachment.setDescription(_cursor.getString(_cursor.getColumnIndex("_description")));
		issueAttachment.setFilename(_cursor.getString(_cursor.getColumnIndex("_filename")));
		issueAttachment.setFilesize(_cursor.getInt(_cursor.getColumnIndex("_filesize")));
		issueAttachment.setCreatedOn(this.parseDateString(_cursor.getString(_cursor.getColumnIndex("_createdon"))));
		issueAttachment.setAuthor(this.getUserById(_cursor.getInt(_cursor.getColumnIndex("_author"))));
		return issueAttachment;
	}

	/**
	 * Dates come back through parseDateString, so a missing or unparsable date becomes null.
	 */
	private TimeEntry getTimeEntryFromCursor(Cursor _cursor) {
		TimeEntry timeEntry = new TimeEntry();
		timeEntry.setId(_cursor.getInt(_cursor.getColumnIndex("_id")));
		timeEntry.setIssueId(_cursor.getInt(_cursor.getColumnIndex("_issueid")));
		timeEntry.setProjectId(_cursor.getInt(_cursor.getColumnIndex("_projectid")));
		timeEntry.setProjectName(_cursor.getString(_cursor.getColumnIndex("_projectname")));
		timeEntry.setUserId(_cursor.getInt(_cursor.getColumnIndex("_userid")));
		timeEntry.setUserName(_cursor.getString(_cursor.getColumnIndex("_username")));
		timeEntry.setActivityName(_cursor.getString(_cursor.getColumnIndex("_activityname")));
		timeEntry.setActivityId(_cursor.getInt(_cursor.getColumnIndex("_activityid")));
		timeEntry.setHours(_cursor.getFloat(_cursor.getColumnIndex("_hours")));
		timeEntry.setComment(_cursor.getString(_cursor.getColumnIndex("_comment")));
		timeEntry.setSpentOn(this.parseDateString(_cursor.getString(_cursor.getColumnIndex("_spenton"))));
		timeEntry.setCreatedOn(this.parseDateString(_cursor.getString(_cursor.getColumnIndex("_createdon"))));
		timeEntry.setUpdatedOn(this.parseDateString(_cursor.getString(_cursor.getColumnIndex("_updatedon"))));
		return timeEntry;
	}

	/**
	 * The _user column holds the user id as text from format, and it is read back as an int for
	 * the lookup.
	 */
	private Journal getJournalFromCursor(Cursor _cursor) {
		Journal journal = new Journal();
		journal.setId(_cursor.getInt(_cursor.getColumnIndex("_id")));
		journal.setUser(this.getUserById(_cursor.getInt(_cursor.getColumnIndex("_user"))));
		journal.setNotes(_cursor.getString(_cursor.getColumnIndex("_notes")));
		journal.setCreatedOn(this.parseDateString(_cursor.getString(_cursor.getColumnIndex("_createdon"))));
		return journal;
	}

	/**
	 * _issueid and _issuetoid come back as plain ids; no issue objects are loaded.
	 */
	private IssueRelation getIssueRelationFromCursor(Cursor _cursor) {
		IssueRelation issueRelation = new IssueRelation();
		issueRelation.setId(_cursor.getInt(_cursor.getColumnIndex("_id")));
		issueRelation.setDelay(_cursor.getInt(_cursor.getColumnIndex("_delay")));
		issueRelation.setIssueId(_cursor.getInt(_cursor.getColumnIndex("_issueid")));
		issueRelation.setIssueToId(_cursor.getInt(_cursor.getColumnIndex("_issuetoid")));
		issueRelation.setType(_cursor.getString(_cursor.getColumnIndex("_type")));
		return issueRelation;
	}

	private CustomField getCustomFieldFromCursor(Cursor _cursor) {
		CustomField customField = new CustomField();
		customField.setId(_cursor.getInt(_cursor.getColumnIndex("_id")));
		customField.setName(_cursor.getString(_cursor.getColumnIndex("_name")));
		customField.setValue(_cursor.getString(_cursor.getColumnIndex("_value")));
		return customField;
	}

	private Tracker getTrackerFromCursor(Cursor _cursor) {
		Tracker tracker = new Tracker();
		tracker.setId(_cursor.getInt(_cursor.getColumnIndex("_id")));
		tracker.setName(_cursor.getString(_cursor.getColumnIndex("_name")));
		return tracker;
	}

	/**
	 * Column order matters: the tracker id is the first constructor argument and the project id
	 * the second, the reverse of ProjectIssueRelation.
	 */
	private ProjectTrackerRelation getProjectTrackerRelationFromCursor(Cursor _cursor) {
		return new ProjectTrackerRelation(
				_cursor.getInt(_cursor.getColumnIndex("_trackerid")), 
				_cursor.getInt(_cursor.getColumnIndex("_projectid"))
			);
	}

	private RedmineSuperUserRelation getRedmineSuperUserRelationFromCursor(Cursor _cursor) {
		return new RedmineSuperUserRelation(
				_cursor.getInt(_cursor.getColumnIndex("_userid")), 
				_cursor.getString(_cursor.getColumnIndex("_redmineinstance"))
			);
	}

	/**
	 * Project id first, issue id second, the same order used when saving.
	 */
	private ProjectIssueRelation getProjectIssueRelationFromCursor(Cursor _cursor) {
		return new ProjectIssueRelation(
				_cursor.getInt(_cursor.getColumnIndex("_projectid")), 
				_cursor.getInt(_cursor.getColumnIndex("_issueid"))
			);
	}

	private Priority getPriorityFromCursor(Cursor _cursor) {
		return new Priority(
				_cursor.getInt(_cursor.getColumnIndex("_id")),
				_cursor.getString(_cursor.getColumnIndex("_name"))
		);
	}

	private Status getStatusFromCursor(Cursor _cursor) {
		return new Status(
				_cursor.getInt(_cursor.getColumnIndex("_id")),
				_cursor.getString(_cursor.getColumnIndex("_name"))
		);
	}

	/**
	 * Project and author are each resolved with their own query.
	 */
	private News getNewsFromCursor(Cursor _cursor) {
		News news = new News();
		news.setId(_cursor.getInt(_cursor.getColumnIndex("_id")));
		news.setProject(this.getProjectById(_cursor.getInt(_cursor.getColumnIndex("_project"))));
		news.setAuthor(this.getUserById(_cursor.getInt(_cursor.getColumnIndex("_author"))));
		news.setTitle(_cursor.getString(_cursor.getColumnIndex("_title")));
		news.setSummary(_cursor.getString(_cursor.getColumnIndex("_summary")));
		news.setDescription(_cursor.getString(_cursor.getColumnIndex("_description")));
		news.setCreatedOn(this.parseDateString(_cursor.getString(_cursor.getColumnIndex("_createdon"))));
		return news;
	}

	/**
	 * _id is read as a string here, while _hash_code_id holds the integer that getActivityById
	 * looks up.
	 */
	private Activity getActivityFromCursor(Cursor _cursor) {
		Activity activity = new Activity();
		activity.setId(_cursor.getString(_cursor.getColumnIndex("_id")));
		activity.setHashCodeId(_cursor.getInt(_cursor.getColumnIndex("_hash_code_id")));
		activity.setProjectId(_cursor.getInt(_cursor.getColumnIndex("_project_id")));
		activity.setAuthor(_cursor.getString(_cursor.getColumnIndex("_author")));
		activity.setEmail(_cursor.getString(_cursor.getColumnIndex("_email")));
		activity.setTitle(_cursor.getString(_cursor.getColumnIndex("_title")));
		activity.setLink(_cursor.getString(_cursor.getColumnIndex("_link")));
		activity.setContent(_cursor.getString(_cursor.getColumnIndex("_content")));
		activity.setUpdated(this.parseDateString(_cursor.getString(_cursor.getColumnIndex("_updated"))));
		return activity;
	}

	/**
	 * Never returns null; a missing id, including 0 from a null column, gives a Version with only
	 * its default values.
	 */
	public Version getVersionById(int _versionId) {
		Version version = new Version();
		Cursor cursor = this.getCursorForEntityClass(Version.class, "_id = "+_versionId);
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			version.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			version.setName(cursor.getString(cursor.getColumnIndex("_name")));
		}
		cursor.close();
		return version;
	}

	/**
	 * Same as getVersionById: a missing tracker gives a default Tracker.
	 */
	public Tracker getTrackerById(int _trackerId) {
		Tracker tracker = new Tracker();
		Cursor cursor = this.getCursorForEntityClass(Tracker.class, "_id = "+_trackerId);
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			tracker.setId(cursor.getInt(cursor.getColumnIndex("_id")));
			tracker.setName(cursor.getString(cursor.getColumnIndex("_name")));
		}
		cursor.close();
		return tracker;
	}

	/**
	 * A missing issue gives a new, empty Issue, and the attachments are loaded a second time after
	 * getIssueFromCursor.
	 */
	public Issue getIssueById(int _issueId) {
		Cursor cursor = this.getCursorForEntityClass(Issue.class, "_id = "+_issueId);
		Issue issue = null;
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			issue = this.getIssueFromCursor(cursor);
			issue.setAttachments(this.getIssueAttachmentsForIssue(issue));
			cursor.close();
		} else {
			cursor.close();
			issue = new Issue();
		}
		return issue;
	}

	/**
	 * With projects, the issue ids come from ProjectIssueRelation rows; for example, project 2
	 * linked to issues 10 and 11 gives "_id IN (10,11)". Without projects, every issue of the
	 * instance is read, and each one loads its referenced rows.
	 */
	public List<Issue> getIssues(boolean _includeClosedTickets, Project... _projects) {
		List<Issue> issues = new Vector<Issue>();
		Cursor cursor;
		if(_projects.length > 0){
			String issueIds = "";
			for(Project project : _projects) {
				List<ProjectIssueRelation> relationList = this.getProjectIssueRelationListForProjectId(project.getId());
				for(ProjectIssueRelation relation : relationList) {
					if(issueIds.isEmpty()) {
						issueIds += relation.getIssueId();
					} else {
						issueIds += "," + relation.getIssueId();
					}
				}
				
			}
			cursor = this.getCursorForEntityClass(Issue.class, "_id IN ("+issueIds+")");
		} else {
			cursor = this.getCursorForEntityClass(Issue.class);
		}
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				issues.add(this.getIssueFromCursor(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return issues;
	}

	public List<Journal> getJournalsForIssue(Issue _issue) {
		List<Journal> journals = new Vector<Journal>();
		// The leading "AND" is kept as is by getServerInstanceSqlFilterStatement, giving for issue
		// 5 "_redmineserverid='x' AND _eid_issue = 5".
		Cursor cursor = this.getCursorForEntityClass(Journal.class, " AND _"+ENTIY_BEAN_ID_PREFIX+"issue = "+_issue.getId());
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				journals.add(this.getJournalFromCursor(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return journals;
	}

	public List<IssueRelation> getIssueRelationsForIssue(Issue _issue) {
		List<IssueRelation> issueRelations = new Vector<IssueRelation>();
		// A relation matches when the issue is either end of it; the parentheses keep the OR
		// inside the instance filter.
		Cursor cursor = this.getCursorForEntityClass(IssueRelation.class, " AND (_issueid = "+_issue.getId()+" OR _issuetoid = "+_issue.getId()+")");
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				issueRelations.add(this.getIssueRelationFromCursor(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return issueRelations;
	}

	public List<CustomField> getCustomFieldsForIssue(Issue _issue) {
		List<CustomField> customFields = new Vector<CustomField>();
		// Custom fields are matched through the "_eid_issue" column written by saveCustomFields.
		Cursor cursor = this.getCursorForEntityClass(CustomField.class, " AND _"+ENTIY_BEAN_ID_PREFIX+"issue = "+_issue.getId());
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				customFields.add(this.getCustomFieldFromCursor(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return customFields;
	}

	public List<IssueAttachment> getIssueAttachmentsForIssue(Issue _issue) {
		List<IssueAttachment> issueAttachment = new Vector<IssueAttachment>();
		// Attachments are matched through the "_eid_issue" column written by saveIssueAttachments.
		Cursor cursor = this.getCursorForEntityClass(IssueAttachment.class, " AND _"+ENTIY_BEAN_ID_PREFIX+"issue = "+_issue.getId());
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				issueAttachment.add(this.getIssueAttachmentFromCursor(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return issueAttachment;
	}

	public List<Tracker> getTrackersForProject(Project _project) {
		List<Tracker> trackers = new Vector<Tracker>();
		String trackerIds = this.getTrackerIdsForProjectAsString(_project);
		String selection = null;
		// When the project has no relation rows the selection stays null, and every tracker of the
		// instance is returned.
		if(!trackerIds.isEmpty()){
			selection = "_id IN ("+trackerIds+")";
		}
		Cursor cursor = getCursorForEntityClass(Tracker.class, selection);
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				trackers.add(this.getTrackerFromCursor(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return trackers;
	}

	public List<Tracker> getTrackers() {
		List<Tracker> trackers = new Vector<Tracker>();
		Cursor cursor = getCursorForEntityClass(Tracker.class);
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				trackers.add(this.getTrackerFromCursor(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return trackers;
	}

	/**
	 * Returns the tracker ids as a comma-separated list, for example "1,2,5", read from the
	 * project's relation rows of the current instance. Returns an empty string when there are none
	 * or reflection fails.
	 */
	private String getTrackerIdsForProjectAsString(Project _project) {
		String projectTrackerRelations = "";
		Cursor cursor;
		try {
			// The project id is bound through "?" rather than concatenated; the selection becomes
			// "_redmineserverid='x' AND _projectid = ?".
			cursor = database.query(ProjectTrackerRelation.class.getSimpleName(), this.getFieldSelectionForEntity(ProjectTrackerRelation.class.newInstance()), getServerInstanceSqlFilterStatement("_projectid = ?"), new String[] { String.valueOf(_project.getId()) }, null, null, null, null);
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					// Builds the list without a leading comma; tracker ids 1, 2 and 5 give
					// "1,2,5".
					projectTrackerRelations += (projectTrackerRelations.isEmpty() ? "" : ",") + this.getProjectTrackerRelationFromCursor(cursor).getTrackerId();
				} while (cursor.moveToNext());
			}
			cursor.close();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		return projectTrackerRelations;
	}

	/**
	 * Issue ids and the project narrow the result together; with neither, every time entry of the
	 * instance is returned.
	 */
	public List<TimeEntry> getTimeEntries(Project _project, Issue... _issues) {
		List<TimeEntry> timeEntries = new Vector<TimeEntry>();
		String selection = null;
		if(_issues.length > 0) {
			String issueIds = "";
			for(Issue issue : _issues) {
				if(issueIds.isEmpty()) {
					issueIds += issue.getId();
				} else {
					issueIds += "," + issue.getId();
				}
			}
			selection = "_issueid IN ("+issueIds+")";
		}

		if(_project != null) {
			if(selection != null) {
				// For issues 1 and 2 in project 4 this gives "_issueid IN (1,2) AND _projectid =
				// 4".
				selection = selection + " AND _projectid = "+_project.getId();
			} else {
				// The leading "AND" lets getServerInstanceSqlFilterStatement append this text
				// without adding another one.
				selection = " AND _projectid = "+_project.getId();
			}
		}

		Cursor cursor = this.getCursorForEntityClass(TimeEntry.class, selection);
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			do {
				timeEntries.add(this.getTimeEntryFromCursor(cursor));
			} while (cursor.moveToNext());
		}
		cursor.close();
		return timeEntries;
	}

	/**
	 * Removes the issue row, matched by id, instance and any identifier columns, then its
	 * journals, time entries and attachments. Relation and custom field rows are left in place;
	 * deleteIssueRelations covers relations.
	 */
	public void deleteIssue(Issue _issue, Identifiable... _identifier){
		this.delete(_issue.getClass().getSimpleName(), "_id="+_issue.getId(), _identifier);
		this.deleteJournals(_issue);
		this.deleteTimeEntries(_issue);
		this.deleteIssueAttachments(_issue);
	}

	/**
	 * Deletes by id within the current instance and any identifier columns.
	 */
	private void deleteTracker(Tracker _tracker, Identifiable... _identifier){
		this.delete(_tracker.getClass().getSimpleName(), "_id="+_tracker.getId(), _identifier);
	}

	/**
	 * Also removes the project's tracker links for the current instance, so getTrackersForProject
	 * no longer finds them.
	 */
	private void deleteProject(Project _project, Identifiable... _identifier) {
		this.delete(_project.getClass().getSimpleName(), "_id="+_project.getId(), _identifier);
		this.delete(ProjectTrackerRelation.class.getSimpleName(), "_projectid="+_project.getId());
	}

	public boolean deleteIssueRelations(Issue _issue) {
		return this.delete(IssueRelation.class.getSimpleName(), "_issueid="+_issue.getId());
	}

	public boolean deleteIssueAttachments(Issue _issue) {
		// With an empty condition, the Issue passed as identifier alone selects the rows, through
		// "_eid_issue".
		return this.delete(IssueAttachment.class.getSimpleName(), "", _issue);
	}

	public boolean deleteActivities() {
		// Removes every activity of the current instance; rows of other instances stay.
		return this.delete(Activity.class.getSimpleName(), "");
	}

	public boolean deleteJournals(Issue _issue) {
		return this.delete(Journal.class.getSimpleName(), "", _issue);
	}

	public boolean deleteTimeEntries(Issue _issue) {
		// Time entries carry no link column, so they are matched by their own _issueid value.
		return this.delete(TimeEntry.class.getSimpleName(), "_issueid="+_issue.getId());
	}

	private boolean delete(String _table, String _condition, Identifiable... _identifier){
		// For condition "_id=7" the clause is "_id=7 AND _redmineserverid='x'". When
		// Util.isEmptyOrNull accepts the condition, as for "", a space takes the place of the AND.
		// An Issue 5 as identifier then appends " AND _eid_issue=5 ".
		String where = _condition+(Util.isEmptyOrNull(_condition) ? " " : " AND ")+getServerInstanceSqlFilterStatement();
		for(Identifiable ident : _identifier){
			where += " AND _"+ENTIY_BEAN_ID_PREFIX+ident.getClass().getSimpleName().toLowerCase()+"="+ident.getId()+" ";
		}
		int deleted = database.delete(_table, where, null);
		Log.d("DELETED_FROM_DB", deleted+" * "+_table);
		// True only when at least one row was removed.
		return deleted > 0;
	}

	/**
	 * Starts with the instance, the flag and the current time, adds a "_eid_" column per
	 * identifier (a Project with id 3 gives "_eid_project" = 3), then the type-specific values. A
	 * type not listed gets only these common columns. getFieldSelectionForEntity also calls this
	 * on a freshly constructed bean, so every branch has to cope with an empty bean of its type.
	 */
	private ContentValues getContentValuesForEntity(Object _entity, boolean _includesAllData, Identifiable... _identifier) {
		ContentValues values = new ContentValues();
		values.put("_"+REDMINE_SERVER_ID, this.redmineInstance);
		values.put("_"+ENTIY_BEAN_INCLUDE_ALL_DATA, _includesAllData);
		values.put("_"+ENTIY_LAST_SYNCHRONIZED, formatDate(new Date()));
		for(Identifiable ident : _identifier) {
			values.put("_"+ENTIY_BEAN_ID_PREFIX+ident.getClass().getSimpleName().toLowerCase(), ident.getId());
		}
		if(_entity instanceof Issue) {
			values.putAll(this.getContentValuesForIssue((Issue) _entity));
		} else if(_entity instanceof Project) {
			values.putAll(this.getContentValuesForProject((Project) _entity));
		} else if(_entity instanceof IssueAttachment) {
			values.putAll(this.getContentValuesForIssueAttachment((IssueAttachment) _entity));
		} else if(_entity instanceof Journal) {
			values.putAll(this.getContentValuesForJournal((Journal) _entity));
		} else if(_entity instanceof Tracker) {
			values.putAll(this.getContentValuesForTracker((Tracker) _entity));
		} else if(_entity instanceof Version) {
			values.putAll(this.getContentValuesForVersion((Version) _entity));
		} else if(_entity instanceof User) {
			values.putAll(this.getContentValuesForUser((User) _entity));
		} else if(_entity instanceof SavedQuery) {
			values.putAll(this.getContentValuesForSavedQuery((SavedQuery) _entity));
		} else if(_entity instanceof IssueRelation) {
			values.putAll(this.getContentValuesForIssueRelation((IssueRelation) _entity));
		} else if(_entity instanceof CustomField) {
			values.putAll(this.getContentValuesForCustomField((CustomField) _entity));
		} else if(_entity instanceof TimeEntry) {
			values.putAll(this.getContentValuesForTimeEntry((TimeEntry) _entity));
		} else if(_entity instanceof ProjectTrackerRelation) {
			values.putAll(this.getContentValuesForProjectTrackerRelation((ProjectTrackerRelation) _entity));
		} else if(_entity instanceof RedmineSuperUserRelation) {
			values.putAll(this.getContentValuesForRedmineSuperUserRelation((RedmineSuperUserRelation) _entity));
		} else if(_entity instanceof ProjectIssueRelation) {
			values.putAll(this.getContentValuesForProjectIssueRelation((ProjectIssueRelation) _entity));
		} else if(_entity instanceof Priority) {
			values.putAll(this.getContentValuesForPriority((Priority) _entity));
		} else if(_entity instanceof Status) {
			values.putAll(this.getContentValuesForStatus((Status) _entity));
		} else if(_entity instanceof News) {
			values.putAll(this.getContentValuesForNews((News) _entity));
		} else if(_entity instanceof Activity) {
			values.putAll(this.getContentValuesForActivity((Activity) _entity));
		}
		return values;
	}

	/**
	 * Turns a referenced Project, User, Tracker or Version into its id as text, so user 12 is
	 * stored as "12"; a null or any other object gives null.
	 */
	private String format(Object _obj) {
		return
				_obj instanceof Project ? String.valueOf(((Project) _obj).getId()) :
					_obj instanceof User ? String.valueOf(((User) _obj).getId()) : 
						_obj instanceof Tracker ? String.valueOf(((Tracker) _obj).getId()) :
							_obj instanceof Version ? String.valueOf(((Version) _obj).getId()) : null;
	}

	/**
	 * A null date stays null, so the column is stored as null and parseDateString returns null for
	 * it.
	 */
	private String formatDate(Date _date) {
		return _date != null ? new RedmineShortDateHandler().getString(_date) : null;
	}

	/**
	 * A null becomes -1; this is why an issue or project without a parent reads back parent id -1.
	 */
	private Integer formatInteger(Integer _int) {
		return _int == null ? -1 : _int;
	}

	/**
	 * Null or unparsable text gives null, and a parse error is printed.
	 */
	private Date parseDateString(String _dateString) {
		if(_dateString != null){
			try {
				return new RedmineShortDateHandler().getDate(_dateString);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * The projection is exactly the set of keys a save would write for a bean of that type,
	 * including the three common columns. Link columns are left out because no identifiers are
	 * passed, yet they can still be used in a WHERE clause.
	 */
	private String[] getFieldSelectionForEntity(Object _entity) {
		ContentValues values = this.getContentValuesForEntity(_entity, true);
		String[] fieldNames = new String[values.size()];
		Iterator<Map.Entry<String, Object>> iter = values.valueSet().iterator();
		int i = 0;
		while(iter.hasNext()) {
			fieldNames[i++] = iter.next().getKey();
		}
		return fieldNames;
	}

	// doubles single quotes so the value can be used inside a quoted SQL literal
	private String escapeSqlString(String _value) {
		// String.valueOf turns a null value into the text "null" instead of throwing.
		return String.valueOf(_value).replace("'", "''");
	}

	/**
	 * For instance a'b this gives "_redmineserverid='a''b'".
	 */
	private String getServerInstanceSqlFilterStatement(){
		return "_"+REDMINE_SERVER_ID+"='"+escapeSqlString(redmineInstance)+"'";
	}

	/**
	 * "_id = 5" becomes "_redmineserverid='x' AND _id = 5". A selection that already starts with
	 * AND after trimming is appended unchanged, and a null selection leaves only the instance
	 * filter.
	 */
	private String getServerInstanceSqlFilterStatement(String _selection){
		if (_selection != null && !_selection.trim().startsWith("AND")) {
			_selection = " AND " + _selection;
		}
		return getServerInstanceSqlFilterStatement() + (_selection == null ? "" : _selection);
	}

	/**
	 * References to user, project, version and tracker are stored as id text via format, and
	 * _parentid uses -1 for none. The keys here must match the column names that
	 * getIssueFromCursor reads.
	 */
	private ContentValues getContentValuesForIssue(Issue _issue) {
		ContentValues values = new ContentValues();
		values.put("_id", _issue.getId());
		values.put("_description", _issue.getDescription());
		values.put("_doneratio", _issue.getDoneRatio());
		values.put("_duedate", formatDate(_issue.getDueDate()));
		values.put("_estimatedhours", _issue.getEstimatedHours());
		values.put("_parentid", formatInteger(_issue.getParentId()));
		values.put("_priorityid", _issue.getPriorityId());
		values.put("_prioritytext", _issue.getPriorityText());
		values.put("_spenthours", _issue.getSpentHours());
		values.put("_statusid", _issue.getStatusId());
		values.put("_statusname", _issue.getStatusName());
		values.put("_subject", _issue.getSubject());
		values.put("_assignee", format(_issue.getAssignee()));
		values.put("_author", format(_issue.getAuthor()));
		values.put("_createdon", formatDate(_issue.getCreatedOn()));
		values.put("_duedate", formatDate(_issue.getDueDate()));
		values.put("_updatedon", formatDate(_issue.getUpdatedOn()));
		values.put("_project", format(_issue.getProject()));
		values.put("_startdate", formatDate(_issue.getStartDate()));
		values.put("_targetversion", format(_issue.getTargetVersion()));
		values.put("_tracker", format(_issue.getTracker()));
		return values;
	}

	/**
	 * The keys must match getProjectFromCursor; _parentid uses -1 for none.
	 */
	private ContentValues getContentValuesForProject(Project _project) {
		ContentValues values = new ContentValues();
		values.put("_id", _project.getId());
		values.put("_description", _project.getDescription());
		values.put("_homepage", _project.getHomepage());
		values.put("_identifier", _project.getIdentifier());
		values.put("_name", _project.getName());
		values.put("_parentid", formatInteger(_project.getParentId()));
		values.put("_createdon", formatDate(_project.getCreatedOn()));
		values.put("_updatedon", formatDate(_project.getUpdatedOn()));
		return values;
	}

	/**
	 * A null file size is stored as -1, and the author is stored as user id text.
	 */
	private ContentValues getContentValuesForIssueAttachment(IssueAttachment _issueAttachment) {
		ContentValues values = new ContentValues();
		values.put("_id", _issueAttachment.getId());
		values.put("_description", _issueAttachment.getDescription());
		values.put("_contenttype", _issueAttachment.getContentType());
		values.put("_contenturl", _issueAttachment.getContentUrl());
		values.put("_filename", _issueAttachment.getFilename());
		values.put("_filesize", formatInteger(_issueAttachment.getFilesize()));
		values.put("_createdon", formatDate(_issueAttachment.getCreatedOn()));
		values.put("_author", this.format(_issueAttachment.getAuthor()));
		return values;
	}

	/**
	 * The user is stored as id text, read back as an int in getJournalFromCursor.
	 */
	private ContentValues getContentValuesForJournal(Journal _journal) {
		ContentValues values = new ContentValues();
		values.put("_id", _journal.getId());
		values.put("_notes", _journal.getNotes());
		values.put("_createdon", formatDate(_journal.getCreatedOn()));
		values.put("_user", format(_journal.getUser()));
		return values;
	}

	/**
	 * No issue link column is added here; both ends of the relation are plain ids.
	 */
	private ContentValues getContentValuesForIssueRelation(IssueRelation _issueRelation) {
		ContentValues values = new ContentValues();
		values.put("_id", _issueRelation.getId());
		values.put("_delay", _issueRelation.getDelay());
		values.put("_issueid", _issueRelation.getIssueId());
		values.put("_issuetoid", _issueRelation.getIssueToId());
		values.put("_type", _issueRelation.getType());
		return values;
	}

	private ContentValues getContentValuesForCustomField(CustomField _customField) {
		ContentValues values = new ContentValues();
		values.put("_id", _customField.getId());
		values.put("_name", _customField.getName());
		values.put("_value", _customField.getValue());
		return values;
	}

	/**
	 * Project, user and activity are stored as plain ids and names, without reference columns.
	 */
	private ContentValues getContentValuesForTimeEntry(TimeEntry _timeEntry) {
		ContentValues values = new ContentValues();
		values.put("_id", _timeEntry.getId());
		values.put("_activityid", _timeEntry.getActivityId());
		values.put("_issueid", _timeEntry.getIssueId());
		values.put("_activityname", _timeEntry.getActivityName());
		values.put("_comment", _timeEntry.getComment());
		values.put("_hours", _timeEntry.getHours());
		values.put("_projectid", _timeEntry.getProjectId());
		values.put("_projectname", _timeEntry.getProjectName());
		values.put("_userid", _timeEntry.getUserId());
		values.put("_username", _timeEntry.getUserName());
		values.put("_createdon", formatDate(_timeEntry.getCreatedOn()));
		values.put("_spenton", formatDate(_timeEntry.getSpentOn()));
		values.put("_updatedon", formatDate(_timeEntry.getUpdatedOn()));
		return values;
	}

	/**
	 * There is no _id key, so rows are told apart only by the tracker id, the project id and the
	 * common columns.
	 */
	private ContentValues getContentValuesForProjectTrackerRelation(ProjectTrackerRelation _projectTrackerRelation) {
		ContentValues values = new ContentValues();
		values.put("_trackerid", _projectTrackerRelation.getTrackerId());
		values.put("_projectid", _projectTrackerRelation.getProjectId());
		return values;
	}

	/**
	 * The instance is stored twice: here as _redmineinstance, which the lookups filter on, and in
	 * the common server column.
	 */
	private ContentValues getContentValuesForRedmineSuperUserRelation(RedmineSuperUserRelation _redmineSuperUserRelation) {
		ContentValues values = new ContentValues();
		values.put("_userid", _redmineSuperUserRelation.getUserId());
		values.put("_redmineinstance", _redmineSuperUserRelation.getRedmineInstance());
		return values;
	}

	private ContentValues getContentValuesForProjectIssueRelation(ProjectIssueRelation _projectIssueRelation) {
		ContentValues values = new ContentValues();
		values.put("_projectid", _projectIssueRelation.getProjectId());
		values.put("_issueid", _projectIssueRelation.getIssueId());
		return values;
	}

	/**
	 * Both Priority and Status rows hold only id and name.
	 */
	private ContentValues getContentValuesForPriority(Priority _priority) {
		ContentValues values = new ContentValues();
		values.put("_id", _priority.getId());
		values.put("_name", _priority.getName());
		return values;
	}

	private ContentValues getContentValuesForStatus(Status _status) {
		ContentValues values = new ContentValues();
		values.put("_id", _status.getId());
		values.put("_name", _status.getName());
		return values;
	}

	private ContentValues getContentValuesForTracker(Tracker _tracker) {
		ContentValues values = new ContentValues();
		values.put("_id", _tracker.getId());
		values.put("_name", _tracker.getName());
		return values;
	}

	private ContentValues getContentValuesForVersion(Version _version) {
		ContentValues values = new ContentValues();
		values.put("_id", _version.getId());
		values.put("_name", _version.getName());
		return values;
	}

	/**
	 * The keys must match the columns read back in getUserFromCursor.
	 */
	private ContentValues getContentValuesForUser(User _user) {
		ContentValues values = new ContentValues();
		values.put("_id", _user.getId());
		values.put("_firstname", _user.getFirstName());
		values.put("_createdon", formatDate(_user.getCreatedOn()));
		values.put("_lastloginon", formatDate(_user.getLastLoginOn()));
		values.put("_fullname", _user.getFullName());
		values.put("_lastname", _user.getLastName());
		values.put("_login", _user.getLogin());
		values.put("_mail", _user.getMail());
		return values;
	}

	/**
	 * Stores id, name and project id.
	 */
	private ContentValues getContentValuesForSavedQuery(SavedQuery _savedQuery) {
		ContentValues values = new ContentValues();
		values.put("_id", _savedQuery.getId());
		values.put("_name", _savedQuery.getName());
		values.put("_projectid", _savedQuery.getProjectId());
		return values;
	}

	/**
	 * The project is stored as an Integer id here rather than as text through format, and it must
	 * be non-null.
	 */
	private ContentValues getContentValuesForNews(News _news) {
		ContentValues values = new ContentValues();
		values.put("_id", _news.getId());
		values.put("_project", _news.getProject().getId());
		values.put("_author", format(_news.getAuthor()));
		values.put("_title", _news.getTitle());
		values.put("_summary", _news.getSummary());
		values.put("_description", _news.getDescription());
		values.put("_createdon", formatDate(_news.getCreatedOn()));
		return values;
	}

	/**
	 * _hash_code_id is kept next to the string _id, and getActivityById looks up the former.
	 */
	private ContentValues getContentValuesForActivity(Activity _activity) {
		ContentValues values = new ContentValues();
		values.put("_hash_code_id", _activity.getHashCodeId());
		values.put("_id", _activity.getId());
		values.put("_project_id", _activity.getProjectId());
		values.put("_author", _activity.getAuthor());
		values.put("_title", _activity.getTitle());
		values.put("_link", _activity.getLink());
		values.put("_email", _activity.getEmail());
		values.put("_content", _activity.getContent());
		values.put("_updated", formatDate(_activity.getUpdated()));
		return values;
	}

	/**
	 * Does nothing when the handle is already closed. Only the constructor opens it again, so
	 * later calls on this object need a new manager.
	 */
	public void closeDatabase() {
		if(this.database.isOpen()) {
			this.database.close();
		}
	}

}
