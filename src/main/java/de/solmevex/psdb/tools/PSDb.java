/*
 * Keeps two in-memory maps in step with one SQLite file through sqlite4java: master items keyed by
 * templates id, built from the PS_MASTER_INFO, PS_TEMPLATES and PS_MASTER tables, and profile
 * items keyed by profile id, built from PS_PROFILE and PS_TIMESCHEME. A caller opens the
 * connection, which also creates missing tables and adds columns missing from older files, then
 * reads both maps or saves them back. Saving deletes every data row and reinserts the maps in one
 * transaction, records the save time and file name in single-row bookkeeping tables, and then
 * vacuums. All methods share the one connection field, and every public instance method is
 * synchronized on this object. Static helpers pad, trim and strip leading zeros from strings.
 */
package de.solmevex.psdb.tools;

import com.almworks.sqlite4java.SQLiteConnection;
import com.almworks.sqlite4java.SQLiteException;
import com.almworks.sqlite4java.SQLiteStatement;

import de.solmevex.psdb.datatype.PSMaster;
import de.solmevex.psdb.datatype.PSMasterItem;
import de.solmevex.psdb.datatype.PSProfileItem;
import de.solmevex.psdb.datatype.PSTemplate;
import de.solmevex.psdb.datatype.PSTimeScheme;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PSDb 
{
	/**
	 * These lengths set the char(n) sizes of the PS_MASTER columns in createMasterTable, and
	 * saveMaster pads or cuts values to them with trimVal.
	 */
	static public final int TIMEID_LEN = 20;
	static public final int CLIENT_LEN = 10;
	static public final int PIN_CODE_LEN = 6;
	
	/**
	 * The only connection; null means closed. Private helpers use it without checking, so they
	 * rely on the public callers having checked it first.
	 */
	private SQLiteConnection db = null;
	
	/**
	 * Used both as the time zone id for readLastUpdate and as the zone text that sqliteUtcToLocal
	 * puts in front of a time so that the "z" pattern below parses it as UTC.
	 */
	private static final String SQLITE_UTC				= "UTC";
	private static final String SQLITE_DATE_FORMAT		= "yyyy-MM-dd HH:mm:ss";
	/**
	 * Same layout as SQLITE_DATE_FORMAT with a leading zone name, for example "UTC " followed by
	 * the time text that SQLite's datetime returns.
	 */
	private static final String SQLITE_FULL_DATE_FORMAT	= "z yyyy-MM-dd HH:mm:ss";
	
	private static final String C_SEP = ", ";
	
	private static final String TABLE_TEMPLATES			= "PS_TEMPLATES";
	private static final String TABLE_MASTER 			= "PS_MASTER";
	private static final String TABLE_MASTER_INFO 		= "PS_MASTER_INFO";
	private static final String TABLE_PROFILE	 		= "PS_PROFILE";
	private static final String TABLE_TIMESCHEME 		= "PS_TIMESCHEME";
	private static final String TABLE_PS_TIMESTAMP		= "PS_TIMESTAMP";
	private static final String TABLE_PS_DBNAME			= "PS_DBNAME";
	private static final String TABLE_PS_VACUUM			= "PS_VACUUM";
	
	private static final String C_TEMPLATES_ID			= "TEMPLATES_ID";
	private static final String C_PALM_ID				= "PALM_ID";
	private static final String C_PALM_STATUS			= "PALM_STATUS";
	private static final String C_TEMPLATE_VERSION		= "TEMPLATE_VERSION";
	private static final String C_GUIDE_MODE			= "GUIDE_MODE";
	private static final String C_TEMPLATE_DATA			= "TEMPLATE_DATA";
	private static final String C_QUALITY				= "QUALITY";
	private static final String C_TIME_STAMP			= "TIME_STAMP";
	
	private static final String C_FIRSTNAME 			= "FIRSTNAME";
	private static final String C_SURNAME 				= "SURNAME";
	private static final String C_ANNOTATION			= "ANNOTATION";
	private static final String C_PROFILE				= "PROFILE";
	
	private static final String C_TIMEID 				= "TIMEID";
	private static final String C_CLIENT 				= "CLIENT";
	private static final String C_ALT_AUTH	 			= "ALT_AUTH";
	private static final String C_PIN_CODE	 			= "PIN_CODE";
	
	private static final String C_PROFILE_ID			= "PROFILE_ID";
	private static final String C_PROFILE_NAME			= "NAME";
	
	private static final String C_TIMESCHEME	 		= "TIMESCHEME";
	private static final String C_READER	 			= "READER";

	private static final String C_DB_NAME	 			= "DB_NAME";
	private static final String C_NAME		 			= "NAME";

	/**
	 * Key value of the single row kept in each of PS_TIMESTAMP, PS_VACUUM and PS_DBNAME.
	 */
	private static final String S_PS_DB		 			= "PS_DB";
	
	/**
	 * Stored in a master entry when its ALT_AUTH column holds an empty string.
	 */
	private static final char	DEFAULT_ALT_AUTH		= '0';

	public PSDb()
	{
		// The named logger is shared by every user of the library in this JVM, so turning it off
		// silences sqlite4java's logging everywhere, not just for this instance.
		Logger logger = Logger.getLogger("com.almworks.sqlite4java");
		logger.setLevel(Level.OFF);
	}
	
	/**
	 * Returns null for a null or empty input; otherwise it returns the trimmed text, so an input
	 * of only spaces such as "   " passes the isEmpty test and comes back as "".
	 */
	public static String getDbString(String dbString) 
	{
		String result = null;
		if((dbString != null) && ! dbString.isEmpty())
			result = dbString.trim();
		return result;
	}
	
	@Override
	protected void finalize() 
	{
		// close checks for null, so running it here after an explicit close does nothing.
		close();
	}

	public synchronized void openInMemory() throws Exception
	{
		// With a null file sqlite4java opens an in-memory database; open then skips schema
		// creation, so the read methods find no tables and return empty results.
		open(true, null);
	}

	public synchronized void open(boolean inMemory, File dbFile) throws Exception
	{
		// Reopening without close is refused and leaves the current connection untouched.
		if(db != null)
			throw new Exception("Database already open");
		db = new SQLiteConnection(dbFile);
		try
		{
			// The argument lets SQLite create the file when it does not exist yet.
			db.open(true);
			// SQLite's secure_delete setting is per connection, so it is set on every open; with
			// it, deleted content is overwritten with zeros.
			secureDelete();
			if(! inMemory)
			{
				// Aeltere Versionen enthalten noch kein MasterInfo und Profile
				createMasterInfoTable();
				// The create step must run before the add-column step: "create table if not
				// exists" leaves an older table as it is, and the following step then adds the
				// column it lacks; on a new file the column is already present and hasColumn makes
				// the step a no-op.
				addProfileToMasterInfoTable();
			
				// Aeltere Versionen enthalten noch kein Quality und Timestamp
				createTemplatesTable();
				addQualityToTemplatesTable();
				addTimestampToTemplatesTable();
			
				// Weiterhin enthaltene Tabellen
				createMasterTable();
				createProfileTable();
				createTimeSchemeTable();
				// The timestamp, dbname and vacuum tables each get a seed row keyed PS_DB when
				// created, and the later updates in savePsDb only modify that row.
				createTimestampTable();

				// Zusaetzliche eintraege
				createDbnameTable();
				createVacuumTable();
			}
		}
		catch(Exception e)
		{
			// A failed open releases the connection, so a later open can start afresh.
			close();
			throw e;
		}
	}
	
	public synchronized void close()
	{
		if(db != null) 
		{
			// After dispose the field is cleared so that a later open can create a fresh
			// connection.
			db.dispose();
			db = null;
		}
	}
	
	public synchronized TreeMap<Long, PSMasterItem> readMasterData() throws SQLiteException, ParseException 
	{
		if(db == null)
			throw new SQLiteException(-99, "Database is not open");
		TreeMap<Long, PSMasterItem> result = new TreeMap<Long, PSMasterItem>();
		
		// readMasterInfo stores its items with put, replacing any entry with the same id, so it
		// must run first; run after the other two it would drop templates and master entries
		// already attached to those ids.
		readMasterInfo(result);
		readTemplates(result);
		// Templates and master rows whose id has no info row still appear in the result as bare
		// items holding only the id.
		readMaster(result);
		
		return result;
	}

	public synchronized TreeMap<Long, PSProfileItem> readProfileData() throws SQLiteException, ParseException 
	{
		if(db == null)
			throw new SQLiteException(-99, "Database is not open");
		TreeMap<Long, PSProfileItem> result = new TreeMap<Long, PSProfileItem>();
		
		readProfile(result);
		// Time schemes are fetched per profile already in the map, so readProfile must run first;
		// time scheme rows whose PROFILE_ID has no profile row are never read.
		readTimeScheme(result);
		
		return result;
	}

	/**
	 * Liest die letzte Aktualisierung als lokale Zeit
	 * @return Zeitstring oder null wenn keiner gefunden wurde
	 * @throws SQLiteException
	 * @throws ParseException
	 */
	public synchronized String readLastUpdate() throws SQLiteException, ParseException 
	{
		if(db == null)
			throw new SQLiteException(-99, "Database is not open");
		String result = null;
		if(! hasTimestampTable())
			return result;
		
		// The value read here is written by setLastUpdate with the text from getNow, SQLite's UTC
		// time in the layout yyyy-MM-dd HH:mm:ss.
		String sql = "select " + C_TIME_STAMP + " from " + TABLE_PS_TIMESTAMP + " WHERE " + C_DB_NAME + " = '" + S_PS_DB + "';";
		SQLiteStatement stmt = null;
		try {
			stmt = db.prepare(sql);
			if(stmt.step()) 
			{
				if(! stmt.columnNull(0)) 
				{
					String timeHlp = (String)stmt.columnValue(0);
					// Fixed positions match that layout: year at 0-3, month at 5-6, day at 8-9,
					// hour at 11-12, minute at 14-15 and second at 17-18; text shorter than 19
					// characters makes substring throw.
					int year = Integer.parseInt(timeHlp.substring( 0, 4));
					int month = Integer.parseInt(timeHlp.substring(5, 7)) - 1;	// Java months begins with 0, 
																				// Sqlite months begins with 1
					int date = Integer.parseInt(timeHlp.substring(8, 10));
					int hour = Integer.parseInt(timeHlp.substring(11, 13));
					int minute = Integer.parseInt(timeHlp.substring(14, 16));
					int second = Integer.parseInt(timeHlp.substring(17, 19));

					GregorianCalendar gcal = new GregorianCalendar(year, month, date, hour, minute, second);
					TimeZone utc = TimeZone.getTimeZone(SQLITE_UTC);
					// A calendar computes its time only when asked, so after the zone is switched
					// to UTC the fields set by the constructor are read as UTC time.
					gcal.setTimeZone(utc);
					// The instant is then shown in the JVM's default zone and locale, with a short
					// date and a medium time.
					result = SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.SHORT, SimpleDateFormat.MEDIUM).format(gcal.getTime());
				}
			}
		}
		finally {
			if(stmt != null)
				stmt.dispose();
		}
		return result;
	}

	public synchronized void savePsDb(TreeMap<Long, PSMasterItem> masterData, TreeMap<Long, PSProfileItem> profileData) throws SQLiteException 
	{
		if(db == null)
			throw new SQLiteException(-99, "Database is not open");
		try {
			// All deletes and inserts run in one transaction, so readers of the file see either
			// the old data or the complete new data.
			db.exec("BEGIN");

			// The time is taken once so that the last-update and last-vacuum rows get the same
			// value; getNow returns null after a failed query, and null is then what gets stored.
			String timestamp = getNow();
			// The tables hold unique constraints on TEMPLATES_ID, on the TIMEID and CLIENT pair
			// and on PROFILE_ID, so rows must be removed before the maps are reinserted; a
			// duplicate within the maps raises an SQLiteException and rolls back the whole save.
			clearAll();
			saveMasterInfo(masterData);
			saveTemplates(masterData);
			saveMaster(masterData);
			saveProfile(profileData);
			saveTimeScheme(profileData);
			setLastUpdate(timestamp);

			// Datei Name setzen
			File dbFile = db.getDatabaseFile();
			// An in-memory connection has no file, and then the stored database name is left as it
			// is.
			if(dbFile != null)
				setDbName(dbFile.getName());
			
			// Zeitstempel setzen
			setLastVacuum(timestamp);
			// The commit has to come before VACUUM because SQLite refuses VACUUM while a
			// transaction is open.
			db.exec("COMMIT");
			
			
			// Shrink Database
			db.exec("VACUUM");
		}
		catch(SQLiteException e) {
			// On any SQLiteException before COMMIT the whole replacement is undone and the old
			// data stays; a failing VACUUM after COMMIT leaves the saved data. Errors inside
			// setLastUpdate, setDbName and setLastVacuum are only printed, so they never cause a
			// rollback.
			if(! db.getAutoCommit())
				db.exec("ROLLBACK");
			throw e;
		}
	}
	
	public synchronized String getNow() throws SQLiteException 
	{
		// Throws only when the connection is closed; a failing query is printed and gives null.
		String result = null;
		if(db == null)
			throw new SQLiteException(-99, "Database is not open");
		
		// SQLite's datetime('now') returns the current UTC time as text in the yyyy-MM-dd HH:mm:ss
		// layout.
		String sql = "select datetime('now');";
		
		SQLiteStatement stmt = null;
		try {
			stmt = db.prepare(sql);
			if(stmt.step()) 
				result = (String)stmt.columnValue(0);
		}
		catch(SQLiteException e) {
			// Wenn dis nicht funktioniert dann ist etwas gewaltig schief
			e.printStackTrace();
		}
		finally {
			if(stmt != null)
				stmt.dispose();
		}
		return result;
	}

	/**
	 * Wandelt eine Sqlite UTC Zeit in eine lokale Zeit
	 * @param sqliteUtc
	 * @return
	 */
	static public final String sqliteUtcToLocal(String sqliteUtc)
	{
		String result = null;
		if(sqliteUtc != null)
		{
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(SQLITE_FULL_DATE_FORMAT);
				// Prefixing the zone name makes the parser treat the time as UTC; unparsable text
				// is printed and the method returns null.
				Date date = sdf.parse(SQLITE_UTC + " " + sqliteUtc);
				// The second formatter has no zone in its pattern and uses the JVM's default zone,
				// so the same instant comes out as local time in SQLite's layout.
				sdf = new SimpleDateFormat(SQLITE_DATE_FORMAT);
				result = sdf.format(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	private void readMasterInfo(TreeMap<Long, PSMasterItem> result) throws SQLiteException, ParseException
	{
		SQLiteStatement stmt = null;
		if (hasMasterInfoTable()) 
		{
			try 
			{
				// Files from before the PROFILE column use the shorter query below, and every item
				// read from them gets a null profile.
				boolean hasProfile = hasProfileColumn();

				// MASTER_INFO
				if(hasProfile) 
				{
					// mit Profile
					stmt= db.prepare(
							"select " + C_TEMPLATES_ID + ", " +
							C_SURNAME + ", " +
							C_FIRSTNAME + ", " +
							C_ANNOTATION + ", " +
							C_PROFILE + " " +
							"from " + TABLE_MASTER_INFO + " " + 
							"order by " + C_TEMPLATES_ID + ";"); 
				}
				else 
				{
					// ohne Profile (fuer Kompatibilitaet zu alten Dbs
					stmt= db.prepare(
							"select " + C_TEMPLATES_ID + ", " +
							C_SURNAME + ", " +
							C_FIRSTNAME + ", " +
							C_ANNOTATION + " " +
							"from " + TABLE_MASTER_INFO + " " + 
							"order by " + C_TEMPLATES_ID + ";"); 
				}
				while(stmt.step()) 
				{
					String surname = null;
					String firstname = null;
					String annotation = null;
					Long profileId = null;
					
					// sqlite4java returns an integer column as Integer when it fits in 32 bits and
					// as Long otherwise, so both are accepted; any other type, including NULL,
					// aborts the read with an SQLiteException.
					Object cv = stmt.columnValue(0);
					long templatesId = 0;
					if(cv instanceof Integer) 
						templatesId = (Integer)cv;
					else if(cv instanceof Long) 
						templatesId = (Long)cv;
					else 
						throw new SQLiteException(-99, C_TEMPLATES_ID + "has unknown type");
					if(! stmt.columnNull(1))
						surname = (String)stmt.columnValue(1);
					if(! stmt.columnNull(2))
						firstname = (String)stmt.columnValue(2);
					if(! stmt.columnNull(3))
						annotation = (String)stmt.columnValue(3);
					// A non-null PROFILE that is neither Integer nor Long leaves profileId null
					// without an error, unlike the id column above.
					if(hasProfile)
					{
						if(! stmt.columnNull(4)) 
						{
							cv = stmt.columnValue(4);
							if(cv instanceof Integer) 
								profileId = new Long((Integer)cv);
							else if(cv instanceof Long)
								profileId = new Long((Long)cv);
						}
					}

					PSMasterItem im = new PSMasterItem(
							templatesId, 
							surname, 
							firstname, 
							annotation, 
							profileId
					);
					// TEMPLATES_ID is unique in this table, so each put adds a new key.
					result.put(im.getTemplatesID(), im);
				}
			}
			finally {
				if(stmt != null)
					stmt.dispose();
			}
		}
	}
	
	private void readTemplates(TreeMap<Long, PSMasterItem> result) throws SQLiteException, ParseException
	{
		SQLiteStatement stmt = null;
		if (hasTemplatesTable())
		{
			try 
			{
				// Both columns are needed for the longer query; if only one of them exists the
				// shorter query is used and neither value is read.
				boolean hasQlTs = (hasQualityColumn() && hasTimeStampColumn());
				
				// Ordering by id and then time stamp makes each item receive its templates in that
				// order; SQLite sorts NULL time stamps before all others.
				if(hasQlTs) 
				{
					stmt = db.prepare(
							"select " + C_TEMPLATES_ID + ", " + 
							C_PALM_ID + ", " + 
							C_PALM_STATUS + ", " + 
							C_TEMPLATE_VERSION + ", " + 
							C_GUIDE_MODE + ", " + 
							C_TEMPLATE_DATA + ", " +
							C_QUALITY + ", " +
							C_TIME_STAMP + " " +
							"from " + TABLE_TEMPLATES + " " +
							"order by " + C_TEMPLATES_ID + ", " + C_TIME_STAMP + ";");
				}
				else 
				{
					stmt = db.prepare(
							"select " + C_TEMPLATES_ID + ", " + 
							C_PALM_ID + ", " + 
							C_PALM_STATUS + ", " + 
							C_TEMPLATE_VERSION + ", " + 
							C_GUIDE_MODE + ", " + 
							C_TEMPLATE_DATA + " " + 
							"from " + TABLE_TEMPLATES + " " + 
							"order by " + C_TEMPLATES_ID + ", " + C_PALM_ID + ";"); 
				}
				while(stmt.step()) 
				{
					Long quality = null;
					String timeStamp = null;
					
					Object cv = stmt.columnValue(0);
					long templateID = 0;
					if(cv instanceof Integer) 
						templateID = (Integer)cv;
					else if(cv instanceof Long) 
						templateID = (Long)cv;
					else 
						throw new SQLiteException(-99, C_TEMPLATES_ID + "has unknown type");
					
					// Each text column is cast to String and only its first character is kept
					// below; a non-text value makes the cast throw, and an empty string makes
					// charAt(0) throw.
					String palmID = (String)stmt.columnValue(1);
					String palmStatus = (String)stmt.columnValue(2);
					String templateVersion = (String)stmt.columnValue(3);
					String guideMode = (String)stmt.columnValue(4);
					byte[] templateData = (byte[])stmt.columnValue(5);
					if(hasQlTs)
					{
						if(! stmt.columnNull(6)) 
						{
							cv = stmt.columnValue(6);
							if(cv instanceof Integer) 
								quality = new Long((Integer)cv);
							else if(cv instanceof Long)
								quality = new Long((Long)cv);
							else
								throw new SQLiteException(-99, C_QUALITY + "has unknown type");
						}
					}
					if(hasQlTs)
					{
						if(! stmt.columnNull(7)) 
						{
							cv = stmt.columnValue(7);
							// A time stamp stored as anything other than text is read as null.
							if(cv instanceof String) 
								timeStamp = (String)cv;
						}
					}
					
					Long iTemplatesID = new Long(templateID);
					
					// Templates whose id had no info row get a new item holding only the id, which
					// is stored so later rows with that id attach to it.
					PSMasterItem im = PSMasterItem.get(result, iTemplatesID);
					if(im == null) 
					{
						im = new PSMasterItem(iTemplatesID);
						result.put(im.getTemplatesID(), im);
					}
					PSTemplate it = new PSTemplate(
							palmID.charAt(0), 
							palmStatus.charAt(0), 
							templateVersion.charAt(0), 
							guideMode.charAt(0), 
							templateData, 
							quality,
							timeStamp
					);
					im.addTemplate(it);
				}
			}
			finally {
				if(stmt != null)
					stmt.dispose();
			}
		}
	}
	
	private void readMaster(TreeMap<Long, PSMasterItem> result) throws SQLiteException, ParseException
	{
		SQLiteStatement stmt = null;
		if (hasMasterTable()) {
			try {
				stmt = db.prepare(
						"select " + C_TEMPLATES_ID + ", " + 
						C_TIMEID + ", " + 
						C_CLIENT + ", " + 
						C_ALT_AUTH + ", " + 
						C_PIN_CODE + " " + 
						"from " + TABLE_MASTER + " " +
						"order by " + C_TEMPLATES_ID + ", " + C_CLIENT + ", " + C_TIMEID + ";"); 
				while(stmt.step()) 
				{
					Object cv = stmt.columnValue(0);
					long templatesID = 0;
					if(cv instanceof Integer) 
						templatesID = (Integer)cv;
					else if(cv instanceof Long) 
						templatesID = (Long)cv;
					else 
						throw new SQLiteException(-99, C_TEMPLATES_ID + "has unknown type");
					
					String timeid = (String)stmt.columnValue(1);
					String client = (String)stmt.columnValue(2);
					String altAuthStr = (String)stmt.columnValue(3);
					// An empty ALT_AUTH falls back to DEFAULT_ALT_AUTH; otherwise only its first
					// character is kept.
					char altAuth = (altAuthStr.isEmpty()) ? DEFAULT_ALT_AUTH : altAuthStr.charAt(0);
					String pinCode = (String)stmt.columnValue(4);
					
					Long iTemplatesID = new Long(templatesID);
					
					PSMasterItem im = PSMasterItem.get(result, iTemplatesID);
					if(im == null) 
					{
						im = new PSMasterItem(iTemplatesID);
						result.put(im.getTemplatesID(), im);
					}
					PSMaster ir = new PSMaster(
							timeid, 
							client, 
							altAuth, 
							pinCode
					);
					im.addMaster(ir);
				}
			}
			finally {
				if(stmt != null)
					stmt.dispose();
			}
		}
	}
	
	private void saveMasterInfo(TreeMap<Long, PSMasterItem> psDb) throws SQLiteException 
	{
		SQLiteStatement stmt = null;
		try {
			// values() walks the map in ascending id order, so rows are inserted in that order.
			Collection<PSMasterItem> masterItems = psDb.values();
			stmt = db.prepare(
					"insert into " + TABLE_MASTER_INFO + " (" +
					C_TEMPLATES_ID + ", " + 
					C_SURNAME + ", " +
					C_FIRSTNAME + ", " +
					C_ANNOTATION + ", " +
					C_PROFILE + ") " +
					"values " +
					"(?, ?, ?, ?, ?);");
			for(PSMasterItem mi : masterItems) 
			{
				stmt.bind(1, mi.getTemplatesID().longValue());
				stmt.bind(2, mi.getSurname());
				stmt.bind(3, mi.getFirstname());
				stmt.bind(4, mi.getAnnotation());
				Long iProfile = mi.getProfile();
				if(iProfile == null)
					stmt.bindNull(5);
				else
					stmt.bind(5, iProfile.longValue());

				// The statement is prepared once and reused: each item binds all five parameters,
				// steps to insert, and resets before the next item; a constraint failure throws
				// out to savePsDb, which rolls back.
				stmt.step();
				stmt.reset();
			}
		}
		finally {
			if(stmt != null)
				stmt.dispose();
		}
	}
	
	private void saveTemplates(TreeMap<Long, PSMasterItem> psDb) throws SQLiteException 
	{
		SQLiteStatement stmt = null;
		try {
			Collection<PSMasterItem> masterItems = psDb.values();
			stmt = db.prepare(
					"insert into " + TABLE_TEMPLATES + " (" +
					C_TEMPLATES_ID + ", " + 
					C_PALM_ID + ", " + 
					C_PALM_STATUS + ", " + 
					C_TEMPLATE_VERSION + ", " + 
					C_GUIDE_MODE + ", " + 
					C_TEMPLATE_DATA + C_SEP + 
					C_QUALITY + C_SEP + 
					C_TIME_STAMP + ") " +
					"values " +
					" (?, ?, ?, ?, ?, ?, ?, ?);");
			for(PSMasterItem mi : masterItems) 
			{
				Vector<PSTemplate> temps = mi.getTemplates();
				for(PSTemplate t : temps) 
				{
					// The one-character buffer turns each char field into a one-character string
					// for the char(1) columns, the form that readTemplates turns back with
					// charAt(0).
					StringBuffer sb = new StringBuffer(1);
					sb.append(' ');
					
					stmt.bind(1, mi.getTemplatesID().longValue());
					sb.setCharAt(0, t.getPalmId());
					stmt.bind(2, sb.toString());
					sb.setCharAt(0, t.getPalmStatus());
					stmt.bind(3, sb.toString());
					sb.setCharAt(0, t.getTemplateVersion());
					stmt.bind(4, sb.toString());
					sb.setCharAt(0, t.getGuideMode());
					stmt.bind(5, sb.toString());
					stmt.bind(6, t.getTemplateData());	// Bytes
					Long quality = t.getQuality();
					if(quality == null)
						stmt.bindNull(7);
					else
						stmt.bind(7, quality.longValue());
					// readTemplates only reads this value back when it is stored as text.
					stmt.bind(8, t.getTimeStamp());		// String
					stmt.step();
					stmt.reset();
				}
			}
		}
		finally {
			if(stmt != null)
				stmt.dispose();
		}
	}
	
	private void saveMaster(TreeMap<Long, PSMasterItem> psDb) throws SQLiteException 
	{
		SQLiteStatement stmt = null;
		try {
			Collection<PSMasterItem> masterItems = psDb.values();
			// Unlike PS_TEMPLATES, this table has a unique constraint on the TIMEID and CLIENT
			// pair across all items, not per item, so two items with the same pair make the insert
			// throw.
			stmt = db.prepare(
					"insert into " + TABLE_MASTER + " (" +
					C_TEMPLATES_ID + ", " + 
					C_TIMEID + ", " + 
					C_CLIENT + ", " + 
					C_ALT_AUTH + ", " + 
					C_PIN_CODE + ") " +
					"values " +
					" (?, ?, ?, ?, ?);");
			for(PSMasterItem mi : masterItems) 
			{
				Vector<PSMaster> mas = mi.getMaster();
				for(PSMaster ma : mas) 
				{
					stmt.bind(1, mi.getTemplatesID().longValue());
					stmt.bind(2, trimVal(ma.getTimeid(), TIMEID_LEN));
					// trimVal pads on the left with '0' and cuts longer values, so a client "42"
					// is stored as "0000000042" with CLIENT_LEN 10.
					stmt.bind(3, trimVal(ma.getClient(), CLIENT_LEN));
					StringBuffer sb = new StringBuffer(1);
					sb.append(' ');
					sb.setCharAt(0, ma.getAltAuthChar());
					stmt.bind(4, sb.toString());
					stmt.bind(5, trimVal(ma.getPinCode(), PIN_CODE_LEN));
					stmt.step();
					stmt.reset();
				}
			}
		}
		finally {
			if(stmt != null)
				stmt.dispose();
		}
	}
	
	private void readProfile(TreeMap<Long, PSProfileItem> result) throws SQLiteException, ParseException
	{
		SQLiteStatement stmt = null;
		if (hasProfileTable()) 
		{
			try 
			{
				// Profile
				stmt= db.prepare(
						"select " + C_PROFILE_ID + ", " +
						C_PROFILE_NAME  + " " +
						"from " + TABLE_PROFILE + " " + 
						"order by " + C_PROFILE_ID + ";"); 

				while(stmt.step()) 
				{
					Object cv = stmt.columnValue(0);
					long profileId = 0;
					if(cv instanceof Integer) 
						profileId = (Integer)cv;
					else if(cv instanceof Long) 
						profileId = (Long)cv;
					else 
						throw new SQLiteException(-99, C_PROFILE_ID + "has unknown type");
					String profileName = (String)stmt.columnValue(1);
					Long iProfileId = new Long(profileId);
						
					PSProfileItem im = new PSProfileItem(
							iProfileId, 
							profileName
					);
					// PROFILE_ID is unique in this table, so each row makes one new map entry.
					result.put(im.getProfileID(), im);
				}
			}
			finally {
				if(stmt != null)
					stmt.dispose();
			}
		}
	}
	
	private void saveProfile(TreeMap<Long, PSProfileItem> psDb) throws SQLiteException 
	{
		SQLiteStatement stmt = null;
		try {
			Collection<PSProfileItem> profileItems = psDb.values();
			stmt = db.prepare(
					"insert into " + TABLE_PROFILE + " (" +
					C_PROFILE_ID + ", " +
					C_PROFILE_NAME + ") " +
					"values " +
					" (?, ?);");
			for(PSProfileItem mi : profileItems) 
			{
				stmt.bind(1, mi.getProfileID().longValue());
				stmt.bind(2, mi.getProfileName());

				stmt.step();
				stmt.reset();
			}
		}
		finally {
			if(stmt != null)
				stmt.dispose();
		}
	}
	
	private void readTimeScheme(TreeMap<Long, PSProfileItem> result) throws SQLiteException, ParseException
	{
		if (! hasTimeSchemeTable())
			return;
			
		// The loop prepares and disposes one query per profile, binding that profile's id.
		Collection<PSProfileItem> profileItems = result.values();
		for(PSProfileItem mi : profileItems) 
		{
			SQLiteStatement stmt = null;
			try 
			{
				// TimeSchemes
				stmt= db.prepare(
						"select " + C_TIMESCHEME  + C_SEP + C_READER + " " +
						"from " + TABLE_TIMESCHEME + " " + 
						"WHERE " + C_PROFILE_ID + " = ?;"); 

				// Every matching row is added to the profile, so duplicate rows in the table are
				// all passed to addTimeScheme.
				stmt.bind(1, mi.getProfileID().longValue());
				while(stmt.step()) 
				{
					String timeScheme = (String)stmt.columnValue(0);
					String reader = (String)stmt.columnValue(1);
						
					mi.addTimeScheme(new PSTimeScheme(timeScheme, reader));
				}
			}
			finally {
				if(stmt != null)
					stmt.dispose();
			}
		}
	}
	
	private void saveTimeScheme(TreeMap<Long, PSProfileItem> psDb) throws SQLiteException 
	{
		Collection<PSProfileItem> profileItems = psDb.values();
		for(PSProfileItem mi : profileItems) 
		{
			// Each time scheme gets its own prepared insert, bound to the owning profile's id.
			Collection<PSTimeScheme> profileTimeSchemes = mi.getProfileTimeScheme().values();
			for(PSTimeScheme pts : profileTimeSchemes) 
			{
				SQLiteStatement stmt = null;
				try {
					stmt = db.prepare(
							"insert into " + TABLE_TIMESCHEME + " (" +
							C_PROFILE_ID + ", " +
							C_TIMESCHEME + ", " +
							C_READER + ") " +
							"values " +
							" (?, ?, ?);");
					stmt.bind(1, mi.getProfileID().longValue());
					stmt.bind(2, pts.getTimeScheme());
					stmt.bind(3, pts.getReader());

					stmt.step();
					stmt.reset();
				}
				finally {
					if(stmt != null)
						stmt.dispose();
				}
			}
		}
	}
	
	
	private void secureDelete() throws SQLiteException
	{
		SQLiteStatement stmt = null;
		try {
			stmt = db.prepare("PRAGMA secure_delete=ON;");
			stmt.step();
		}
		finally{
			if(stmt != null)
				stmt.dispose();
		}
	}

	private void createMasterInfoTable() throws SQLiteException
	{
		SQLiteStatement stmt = null;
		try {
			// TEMPLATES_ID is unique here, so each id has at most one info row.
			stmt = db.prepare(
					"create table if not exists " + TABLE_MASTER_INFO + " (" + 
					C_TEMPLATES_ID + " " + "integer unique not null, " +
					C_FIRSTNAME + " " + "text, " +
					C_SURNAME + " " + "text, " +
					C_ANNOTATION + " " + "text, " +
					C_PROFILE + " " + "integer" + ");");
			stmt.step();
		} 
		finally {
			if(stmt != null) 
				stmt.dispose();
		}
	}

	private void createMasterTable() throws SQLiteException
	{
		SQLiteStatement stmt = null;
		try {
			// The char(n) sizes are built from the same constants that trimVal uses when saving.
			stmt = db.prepare(
					"create table if not exists " + TABLE_MASTER + " (" +
					C_TEMPLATES_ID + " " + "integer not null, " +
					C_TIMEID + " " + "char(" + TIMEID_LEN + ") not null, " +
					C_CLIENT + " " + "char(" + CLIENT_LEN + ") not null, " +
					C_ALT_AUTH + " " + "char(1) not null, " +
					C_PIN_CODE + " " + "char(" + PIN_CODE_LEN + ") not null, " +
					"unique (" + C_TIMEID + ", " + C_CLIENT + ")" + ");");
			stmt.step();
		} 
		finally {
			if(stmt != null) 
				stmt.dispose();
		}
	}

	private void createTemplatesTable() throws SQLiteException
	{
		SQLiteStatement stmt = null;
		try {
			// No unique constraint, so any number of templates can share a TEMPLATES_ID.
			stmt = db.prepare(
					"create table if not exists " + TABLE_TEMPLATES + " (" +
					C_TEMPLATES_ID + " " + "integer not null, " +
					C_PALM_ID + " " + "char(1) not null, " +
					C_PALM_STATUS + " " + "char(1) not null, " +
					C_TEMPLATE_VERSION + " " + "char(1) not null, " +
					C_GUIDE_MODE + " " + "char(1) not null, " +
					C_TEMPLATE_DATA + " " + "blob not null, " +
					C_QUALITY + " " + "integer, " + 
					C_TIME_STAMP + " " + "datetime" + ");");
			stmt.step();
		} 
		finally {
			if(stmt != null)
				stmt.dispose();
		}
	}
	
	private void createProfileTable() throws SQLiteException
	{
		SQLiteStatement stmt = null;
		try {
			stmt = db.prepare(
					"create table if not exists " + TABLE_PROFILE + " (" + 
					C_PROFILE_ID + " " + "integer unique not null, " +
					C_PROFILE_NAME  + " " + "text" + ");");
			stmt.step();
		} 
		finally {
			if(stmt != null)
				stmt.dispose();
		}
	}

	private void createTimeSchemeTable() throws SQLiteException
	{
		SQLiteStatement stmt = null;
		try {
			// There is no uniqueness here, so clearAll has to delete old rows before
			// saveTimeScheme reinserts them.
			stmt = db.prepare(
					"create table if not exists " + TABLE_TIMESCHEME + " (" + 
					C_PROFILE_ID + " " + "integer not null, " +
					C_TIMESCHEME  + " " + "text not null, " +
					C_READER  + " " + "text" + ");");
			stmt.step();
		} 
		finally {
			if(stmt != null)
				stmt.dispose();
		}
	}

	private void createTimestampTable() throws SQLiteException
	{
		// The timestamp and vacuum tables share the same two-column layout and seed row.
		_createTimestampTable(TABLE_PS_TIMESTAMP);
	}

	private void createVacuumTable() throws SQLiteException
	{
		_createTimestampTable(TABLE_PS_VACUUM);
	}

	/**
	 * Erstellt die angegebene Zeitstempel-Tabelle (falls noch nicht vorhanden)
	 * mit einem Eintrag fuer die PSDb
	 * @throws SQLiteException
	 */
	private void _createTimestampTable(String tableName) throws SQLiteException
	{
		SQLiteStatement stmt = null;
		try {
			stmt = db.prepare(
					"create table if not exists " + tableName + " (" +
					C_DB_NAME + " " + "TEXT unique not null, " +
					C_TIME_STAMP + " " + "datetime" + ");");
			stmt.step();
		} 
		catch(SQLiteException se) {
			throw se;
		}
		finally {
			if(stmt != null) {
				stmt.dispose();
				stmt = null;
			}
		}

		try {							
			// The seed row gives the updates in _setTimestamp a row to change; on later opens the
			// row already exists, the unique DB_NAME makes this insert fail, and the empty catch
			// ignores that, so the table keeps exactly one row.
			stmt = db.prepare(
					"insert into " + tableName + " (" + 
					C_DB_NAME +	") values ('" + S_PS_DB + "');");
			stmt.step();
		} 
		catch(SQLiteException se) {}
		finally {
			if(stmt != null)
				stmt.dispose();
		}
	}

	/**
	 * Erstellt die spezielle Tabelle TABLE_PS_DBNAME (falls noch nicht vorhanden)
	 * in der der Name der PSDb gespeichert wird
	 * @throws SQLiteException
	 */
	private void createDbnameTable() throws SQLiteException
	{
		// Built like _createTimestampTable but with a NAME column in place of the time stamp.
		String tableName = TABLE_PS_DBNAME;
		SQLiteStatement stmt = null;
		try {
			stmt = db.prepare(
					"create table if not exists " + tableName + " (" +
					C_DB_NAME + " " + "TEXT unique not null, " +
					C_NAME + " " + "TEXT" + ");");
			stmt.step();
		} 
		catch(SQLiteException se) {
			throw se;
		}
		finally {
			if(stmt != null) {
				stmt.dispose();
				stmt = null;
			}
		}

		try {							
			// As with the timestamp tables, a repeated insert fails on the unique DB_NAME and is
			// ignored, leaving the single PS_DB row.
			stmt = db.prepare(
					"insert into " + tableName + " (" + 
					C_DB_NAME +	") values ('" + S_PS_DB + "');");
			stmt.step();
		} 
		catch(SQLiteException se) {}
		finally {
			if(stmt != null)
				stmt.dispose();
		}
	}

	
	private void clearAll() throws SQLiteException
	{
		// Only the five data tables are emptied; the timestamp, vacuum and dbname tables keep
		// their row, which savePsDb updates in place.
		clearMasterInfo();
		clearMaster();
		clearTemplates();
		clearProfile();
		clearTimeScheme();
	}
		
	private void clearMasterInfo() throws SQLiteException
	{
		clearTable(TABLE_MASTER_INFO);
	}
		
	private void clearMaster() throws SQLiteException
	{
		clearTable(TABLE_MASTER);
	}
		
	private void clearTemplates() throws SQLiteException
	{
		clearTable(TABLE_TEMPLATES);
	}
		
	private void clearProfile() throws SQLiteException
	{
		clearTable(TABLE_PROFILE);
	}
		
	private void clearTimeScheme() throws SQLiteException
	{
		clearTable(TABLE_TIMESCHEME);
	}

	private void clearTable(String tableName) throws SQLiteException
	{
		SQLiteStatement stmt = null;
		try {
			// A delete without a where clause removes every row; with secure_delete on, the freed
			// content is overwritten.
			stmt = db.prepare(
					"delete from " + tableName);
			stmt.step();
		} 
		finally {
			if(stmt != null) 
				stmt.dispose();
		}
	}

	private void addProfileToMasterInfoTable() throws SQLiteException
	{
		addColumnToTable(TABLE_MASTER_INFO, C_PROFILE, "integer");
	}
	
	private void addQualityToTemplatesTable() throws SQLiteException
	{
		addColumnToTable(TABLE_TEMPLATES, C_QUALITY, "integer");
	}
	
	private void addTimestampToTemplatesTable() throws SQLiteException
	{
		addColumnToTable(TABLE_TEMPLATES, C_TIME_STAMP, "datetime");
	}

	private void addColumnToTable(String tableName, String columnName, String columnType) throws SQLiteException
	{
		SQLiteStatement stmt = null;
		// hasColumn runs outside the try, so its errors reach open and abort it, while a failing
		// ALTER TABLE is only printed and open carries on.
		boolean hasColumn = hasColumn(tableName, columnName);

		try 
		{
			if(! hasColumn)
			{
				stmt = db.prepare(
					"alter table " + tableName + " add column " + columnName + " " + columnType + ";");
				stmt.step();
			}
		}
		catch(SQLiteException se) {
			// The column stays missing after such a failure, and the read methods then fall back
			// to their shorter queries.
			se.printStackTrace();
		}
		finally {
			if(stmt != null) 
				stmt.dispose();
		}
	}

	private boolean hasProfileColumn() throws SQLiteException
	{
		return hasColumn(TABLE_MASTER_INFO, C_PROFILE);
	}

	private boolean hasTimeStampColumn() throws SQLiteException
	{
		return hasColumn(TABLE_TEMPLATES, C_TIME_STAMP);
	}

	private boolean hasQualityColumn() throws SQLiteException
	{
		return hasColumn(TABLE_TEMPLATES, C_QUALITY);
	}

	private boolean hasMasterInfoTable() throws SQLiteException
	{
		return hasTable(TABLE_MASTER_INFO);
	}

	private boolean hasTemplatesTable() throws SQLiteException
	{
		return hasTable(TABLE_TEMPLATES);
	}

	private boolean hasMasterTable() throws SQLiteException
	{
		return hasTable(TABLE_MASTER);
	}

	private boolean hasProfileTable() throws SQLiteException
	{
		return hasTable(TABLE_PROFILE);
	}

	private boolean hasTimeSchemeTable() throws SQLiteException
	{
		return hasTable(TABLE_TIMESCHEME);
	}

	private boolean hasTimestampTable() throws SQLiteException
	{
		return hasTable(TABLE_PS_TIMESTAMP);
	}

	private boolean hasTable(String tableName) throws SQLiteException
	{
		boolean result = false;
		SQLiteStatement stmt= null;
		try {
			stmt= db.prepare(
					"pragma table_info (" +
					tableName +
					");");
			if(stmt.step()) 
				result = true;
		}
		finally {
			if(stmt != null) {
				stmt.dispose();
				stmt = null;
			}
		}
		return result;
	}

	private boolean hasColumn(String tableName, String columnName) throws SQLiteException
	{
		boolean result = false;
		SQLiteStatement stmt= null;
		try {
			stmt= db.prepare(
					"pragma table_info (" +
					tableName +
					");");
			while(stmt.step()) 
			{
				if(stmt.columnCount() >= 2)
				{
					// Column 1 of each table_info row holds the column name; the match below is
					// exact and case-sensitive.
					Object cn = stmt.columnValue(1);
					if (cn instanceof String)
					{
						if (((String)cn).equals(columnName))
						{
							result = true;
							break;
						}
					}
				}
			}
		}
		finally {
			if(stmt != null) {
				stmt.dispose();
				stmt = null;
			}
		}
		return result;
	}

	/**
	 * Entfernt alle fuehrenden "0" ("000005" => "5"; 0 => "0"; 0005 => "5")
	 * @param src Zu behandelnder String
	 * @return Der String ohne fuehrende Nullen 
	 */
	public static String removeLeadingZeros(String src)
	{
		if(src == null) 
			throw new NullPointerException("PSDB.removeLeadingZeros: src can not be null");
			
		// The input is trimmed first; empty or blank text becomes "0", and the loop always keeps
		// one character, so "000" gives "0" and "0400" gives "400".
		StringBuffer result = new StringBuffer(src.trim());
		if(result.length() == 0) 
			result.append('0');
		else 
			while(result.length() > 1 && result.charAt(0) == '0') 
				result.delete(0, 1);
		
		return result.toString();
	}
	

	public static String trimVal(String src, int length) 
	{
		// Pads with '0'.
		return(trimVal(src, length, '0'));
	}
	
	public static String trimVal(String src, int length, char fillCh) 
	{
		if(src == null) 
			throw new NullPointerException("PSDB.trimVal: src can not be null");
			
		StringBuffer result = new StringBuffer(src.trim());
		// The result is always exactly length characters: the buffer is filled with fillCh, then
		// the end is replaced with the trimmed input, cut to its first length characters if
		// longer.
		StringBuffer temp = new StringBuffer(length);
		int i;
		for(i = 0; i < length; i++) 
			temp.append(fillCh);
		if(result.length() > length)
			result.setLength(length);
		// For example "42" with length 6 gives "000000" with the last two characters replaced, so
		// "000042"; "1234567" with length 6 is first cut to "123456", which replaces everything. A
		// negative length makes the StringBuffer constructor throw.
		temp.replace(length - result.length(), length, result.toString());
		return temp.toString();
	}
	
	/**
	 * Setzt eine neue Zeit als letztes Update
	 * @param newTime
	 */
	private void setLastUpdate(String newTime)
	{
		// Errors are printed, not thrown, so a failed update does not undo the save.
		_setTimestamp(TABLE_PS_TIMESTAMP, newTime);
	}

	/**
	 * Setzt eine neue Zeit als letztes Vacuum
	 * @param newTime
	 */
	private void setLastVacuum(String newTime)
	{
		// Receives the same time as setLastUpdate and is written inside the save transaction,
		// before the VACUUM that follows the commit.
		_setTimestamp(TABLE_PS_VACUUM, newTime);
	}
	
	/**
	 * Speichert den Namen der Datenbank
	 * @param dbName
	 */
	private void setDbName(String dbName)
	{
		String tableName = TABLE_PS_DBNAME;

		SQLiteStatement stmt = null;
		try 
		{
			// Only the PS_DB row is changed; if that row were absent the update would change
			// nothing and report no error.
			stmt = db.prepare(
					"update " + tableName + " " +
					"set" + " " + C_NAME + " = ? " +
					"where " + C_DB_NAME + "= '" + S_PS_DB + "'" + ";");
			// The name is bound as a parameter, so any characters in the file name are stored as
			// given.
			stmt.bind(1, dbName);
			stmt.step();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		finally {
			if(stmt != null) 
				stmt.dispose();
		}
	}

	/**
	 * Setzt eine neue Zeit in der angegebenen Tabelle
	 * @param newTime
	 */
	private void _setTimestamp(String tableName, String newTime)
	{
		SQLiteStatement stmt = null;
		try 
		{
			// Updates only the PS_DB row seeded by _createTimestampTable; the table name comes
			// from the constants passed by setLastUpdate and setLastVacuum.
			stmt = db.prepare(
					"update " + tableName + " " +
					"set" + " " + C_TIME_STAMP + " = ? " +
					"where " + C_DB_NAME + "= '" + S_PS_DB + "'" + ";");
			stmt.bind(1, newTime);
			stmt.step();
		} catch (SQLiteException e) {
			e.printStackTrace();
		}
		finally {
			if(stmt != null) 
				stmt.dispose();
		}
	}

}
