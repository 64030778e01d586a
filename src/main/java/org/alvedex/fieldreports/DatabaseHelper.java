/*
 * Stores the app's field reports, their attached images and audio, and the ministry, project,
 * user, preference and device lookup data in one SQLite database, and builds or migrates that
 * database's schema. Every public method opens the database through getWritableDatabase, runs its
 * queries on that handle, closes any cursor and then closes the database before returning, so no
 * handle is kept between calls. The constructor fills tableNames, which onCreate and checkTables
 * both walk to call createTable, so the list and the branches in createTable must name the same
 * tables. onUpgrade migrates older schemas step by step and raises needRestart when it rewrites
 * stored table definitions. Saving a report inserts it when its id is 0 and updates it otherwise.
 */
package org.alvedex.fieldreports;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Helper that owns the database file named by DATABASENAME at schema version 60; SQLiteOpenHelper
 * calls onCreate or onUpgrade on the first getWritableDatabase call, never in the constructor.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Database file name passed to the superclass; it is a mutable static, so it must hold its
	 * final value before the first helper is built.
	 */
	public static String DATABASENAME = "ehcandroiddb";
	/**
	 * Table names in creation order; onCreate and checkTables both iterate this list, so a new
	 * table needs an entry here and a matching branch in createTable.
	 */
	private ArrayList<String> tableNames = new ArrayList<String>();
	/**
	 * Only onUpgrade sets this flag, and only in the blocks that edit sqlite_master directly;
	 * nothing in this class clears it.
	 */
	boolean needRestart = false;
	/**
	 * The caller's own context, not the DatabaseContext wrapper given to the superclass;
	 * createTable reads the device's ANDROID_ID through it and getReports uses it for FieldReport
	 * and string resources.
	 */
	Context c;
	
	/**
	 * Lets callers learn after opening the database whether onUpgrade rewrote stored table
	 * definitions during this helper's lifetime.
	 */
	public boolean needRestart(){
		return needRestart;
	}
	
	public DatabaseHelper(Context context) {
		// The superclass gets a DatabaseContext wrapping the context rather than the context
		// itself; version 60 is compared against the file's stored version to decide whether
		// onUpgrade runs.
		super(new DatabaseContext(context), DATABASENAME, null, 60);
		// The field is assigned after super returns, which is still in time because onCreate, and
		// so createTable's use of c, only runs when a database is first opened.
		c = context;		
		tableNames.add("device");
		tableNames.add("outreach_reports");
		tableNames.add("outreach_report_images");
		tableNames.add("discipleship_reports");
		tableNames.add("discipleship_report_images");
		tableNames.add("training_reports");
		tableNames.add("training_report_images");
		tableNames.add("prayer_reports");
		tableNames.add("ministries");
		tableNames.add("ministry_projects");
		tableNames.add("ministry_users");
		tableNames.add("preferences");
		tableNames.add("projects");
		tableNames.add("users");
	}
	
	/**
	 * Reads one preference by code and returns "" when no row matches, so a missing preference and
	 * a stored empty string look the same to callers.
	 */
	public String getPreference(String preferenceCode){
		SQLiteDatabase db = this.getWritableDatabase();
		String returnValue = "";
		Cursor prefCursor = db.rawQuery("select preference_value from preferences where preference_code = ?", new String[]{String.valueOf(preferenceCode)});
		
    	// Only the first matching row is read; setPreference keeps one row per code, so normally
    	// there is at most one.
    	if (prefCursor.moveToFirst()){
    		returnValue = prefCursor.getString(0);
    	}
    	
    	if ((prefCursor != null) && !prefCursor.isClosed()) {
    		prefCursor.close();
    	}
    	db.close();
    	return returnValue;
	}
	/**
	 * Adds the row counts of the four report tables; for example 2 outreach, 0 discipleship, 3
	 * training and 1 prayer report give 6.
	 */
	public int getReportCount(){
		SQLiteDatabase db = this.getWritableDatabase();
		int returnValue = 0;
		Cursor countCursor = db.rawQuery("select count(*) from outreach_reports", null);
		
    	if (countCursor.moveToFirst()){
    		returnValue = returnValue + countCursor.getInt(0);
    	}
    	
    	if ((countCursor != null) && !countCursor.isClosed()) {
    		countCursor.close();
    	}
    	
    	// The same variable is reused for each table, which is why each cursor is closed before
    	// the next query replaces it.
    	countCursor = db.rawQuery("select count(*) from discipleship_reports", null);
    	if (countCursor.moveToFirst()){
    		returnValue = returnValue + countCursor.getInt(0);
    	}
    	
    	if ((countCursor != null) && !countCursor.isClosed()) {
    		countCursor.close();
    	}
    	
    	countCursor = db.rawQuery("select count(*) from training_reports", null);
    	if (countCursor.moveToFirst()){
    		returnValue = returnValue + countCursor.getInt(0);
    	}
    	
    	if ((countCursor != null) && !countCursor.isClosed()) {
    		countCursor.close();
    	}
    	
    	countCursor = db.rawQuery("select count(*) from prayer_reports", null);
    	if (countCursor.moveToFirst()){
    		returnValue = returnValue + countCursor.getInt(0);
    	}
    	
    	if ((countCursor != null) && !countCursor.isClosed()) {
    		countCursor.close();
    	}
    	
    	db.close();
    	
    	return returnValue;
	}
	
	/**
	 * Upsert of a preference: the select decides between inserting a new code/value row and
	 * updating the value of the existing code, so repeated calls for one code keep a single row.
	 */
	public void setPreference(String preferenceCode, String preferenceValue){
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor prefCursor = db.rawQuery("select * from preferences where preference_code = ?", new String[]{String.valueOf(preferenceCode)});
    	// getCount forces the query to run; zero rows means the code has never been stored.
    	if (prefCursor.getCount() == 0){
    		ContentValues values = new ContentValues();
        	values.put("preference_code", preferenceCode);
        	values.put("preference_value", preferenceValue);
        	// preference_value is NOT NULL, so a null value makes this insert fail, and
        	// SQLiteDatabase.insert then returns -1 instead of throwing.
        	db.insert("preferences", null, values);
    	} else {
        	ContentValues values = new ContentValues();
        	values.put("preference_value", preferenceValue);
        	db.update("preferences", values, "preference_code=?", new String[]{String.valueOf(preferenceCode)});
    	}    	
		
    	if ((prefCursor != null) && !prefCursor.isClosed()) {
    		prefCursor.close();
    	}
    	db.close();
	}
	/**
	 * Removes every stored preference in one statement; the table itself stays.
	 */
	public void clearPreferences(){
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("delete from preferences");
    	db.close();
	}
	/**
	 * Same select-then-insert-or-update pattern as setPreference, keyed on ministry_id, so syncing
	 * a ministry twice updates its description instead of adding a second row.
	 */
	public void updateMinistry(String ministryId, String description){
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		Cursor minsCursor = db.rawQuery("select * from ministries where ministry_id = ?", new String[]{String.valueOf(ministryId)});
		if (minsCursor.getCount() == 0){
    		ContentValues values = new ContentValues();
        	values.put("ministry_id", ministryId);
        	values.put("description", description);
        	// The caller's id is written into the autoincrement primary key, so local ministry ids
        	// match the ids supplied by the caller.
        	db.insert("ministries", null, values);
    	} else {
    		ContentValues values = new ContentValues();
    		values.put("description", description);
        	db.update("ministries", values, "ministry_id=?", new String[]{String.valueOf(ministryId)});
    	}

    	if ((minsCursor != null) && !minsCursor.isClosed()) {
    		minsCursor.close();
    	}
    	
    	db.close();
	}
	
	/**
	 * Upsert of a user by user_id, following the same pattern as updateMinistry; full_name may be
	 * null since the column allows it.
	 */
	public void updateUser(String userId, String fullName){
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		Cursor userCursor = db.rawQuery("select * from users where user_id = ?", new String[]{String.valueOf(userId)});
		if (userCursor.getCount() == 0){
    		ContentValues values = new ContentValues();
        	values.put("user_id", userId);
        	values.put("full_name", fullName);
        	db.insert("users", null, values);
    	} else {
    		ContentValues values = new ContentValues();
    		values.put("full_name", fullName);
        	db.update("users", values, "user_id=?", new String[]{String.valueOf(userId)});
    	}

    	if ((userCursor != null) && !userCursor.isClosed()) {
    		userCursor.close();
    	}
    	
    	db.close();
	}
	
	/**
	 * Upsert of a project by project_id, following the same pattern as updateMinistry.
	 */
	public void updateProject(String projectId, String description){
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		Cursor projectCursor = db.rawQuery("select * from projects where project_id = ?", new String[]{String.valueOf(projectId)});
		if (projectCursor.getCount() == 0){
    		ContentValues values = new ContentValues();
        	values.put("project_id", projectId);
        	values.put("description", description);
        	db.insert("projects", null, values);
    	} else {
    		ContentValues values = new ContentValues();
    		values.put("description", description);
        	db.update("projects", values, "project_id=?", new String[]{String.valueOf(projectId)});
    	}

    	if ((projectCursor != null) && !projectCursor.isClosed()) {
    		projectCursor.close();
    	}
    	
    	db.close();		
	}
	
	/**
	 * Plain insert without the existence check done in updateMinistry; inserting an id that
	 * already exists violates the primary key, and insert then returns -1 and adds nothing.
	 */
	public void addMinistry(String ministryId, String description){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
    	values.put("ministry_id", ministryId);
    	values.put("description", description);
    	db.insert("ministries", null, values);
    	db.close();		
	}
	
	/**
	 * Plain insert of a user; a duplicate user_id fails the primary key the same way as
	 * addMinistry.
	 */
	public void addUser(String userId, String fullName){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
    	values.put("user_id", userId);
    	values.put("full_name", fullName);
    	db.insert("users", null, values);
    	db.close();		
	}
	
	/**
	 * Plain insert of a project; a duplicate project_id fails the primary key the same way as
	 * addMinistry.
	 */
	public void addProject(String projectId, String description){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
    	values.put("project_id", projectId);
    	values.put("description", description);
    	db.insert("projects", null, values);
    	db.close();		
	}
	
	/**
	 * Returns only ministries that have at least one row in ministry_projects, sorted by
	 * description; a ministry with no linked projects is left out.
	 */
	public ArrayList<Ministries> getMinistries(){
		SQLiteDatabase db = this.getWritableDatabase();
		ArrayList<Ministries> ministries = new ArrayList<Ministries>();
    	Cursor minsCursor = db.rawQuery("select * from ministries where ministry_id in (select ministry_id from ministry_projects) order by description", null);
    	
    	if (minsCursor.moveToFirst()){
    		do {
    			Ministries min = new Ministries();
    			// Columns are read by position, matching the CREATE order ministry_id,
    			// description.
    			min.setMinistryId(minsCursor.getInt(0));
    			min.setDescription(minsCursor.getString(1));
    			ministries.add(min);
    		} while (minsCursor.moveToNext());
    		
    		// The cursor is closed here after reading rows; the check below then finds it closed,
    		// so close runs exactly once whether or not rows were found.
    		if ((minsCursor != null) && !minsCursor.isClosed()) {
        		minsCursor.close();
        	}
    	}
    	
    	if ((minsCursor != null) && !minsCursor.isClosed()) {
    		minsCursor.close();
    	}
    	db.close();
    	return ministries;
	}
	
	/**
	 * Returns "" when no ministry has this id; the id is an int and is concatenated straight into
	 * the query text.
	 */
	public String getMinistryDescription(int ministryId){
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor minsCursor = db.rawQuery("select description from ministries where ministry_id = " + ministryId, null);
		String description = "";
		if (minsCursor.moveToFirst()){
    		// The loop keeps the last row's description, but ministry_id is the primary key, so at
    		// most one row can match.
    		do {
    			description = minsCursor.getString(0);
    		} while (minsCursor.moveToNext());
    		
    		if ((minsCursor != null) && !minsCursor.isClosed()) {
        		minsCursor.close();
        	}
    	}
    	
    	if ((minsCursor != null) && !minsCursor.isClosed()) {
    		minsCursor.close();
    	}
    	db.close();
		
		return description;
	}
	
	/**
	 * Counts all ministries, including those with no linked projects that getMinistries leaves
	 * out.
	 */
	public int getMinistriesCount(){
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor ministriesCursor = db.rawQuery("select count(*) from ministries", null);
		int ministriesCount = 0;
		if (ministriesCursor.moveToFirst()){
    		ministriesCount = ministriesCursor.getInt(0);
    	}
		if ((ministriesCursor != null) && !ministriesCursor.isClosed()) {
    		ministriesCursor.close();
    	}
    	db.close();
		
		return ministriesCount;
	}
	
	/**
	 * Users linked to the given ministry through ministry_users, sorted by full_name; returns an
	 * empty array rather than null when none are linked.
	 */
	public Users[] getUsers(String ministryId){
		SQLiteDatabase db = this.getWritableDatabase();
		ArrayList<Users> users = new ArrayList<Users>();
    	Cursor usersCursor = db.rawQuery("select * from users where user_id in (select user_id from ministry_users where ministry_id = ?) order by full_name", new String[]{String.valueOf(ministryId)});
    	
    	if (usersCursor.moveToFirst()){
    		do {
    			Users user = new Users();
    			// Positional reads rely on the users table's column order user_id, full_name.
    			user.setUserId(usersCursor.getInt(0));
    			user.setFullName(usersCursor.getString(1));
    			users.add(user);
    		} while (usersCursor.moveToNext());
    		
    		if ((usersCursor != null) && !usersCursor.isClosed()) {
        		usersCursor.close();
        	}
    	}
    	
    	if ((usersCursor != null) && !usersCursor.isClosed()) {
    		usersCursor.close();
    	}
    	db.close();
    	return users.toArray(new Users[users.size()]);
	}
	
	/**
	 * Returns null when no user has this id, unlike the report getters below, which return an
	 * empty report object.
	 */
	public Users getUser(String userId){
		SQLiteDatabase db = this.getWritableDatabase();
		Users user = null;
		Cursor usersCursor = db.rawQuery("select * from users where user_id = ?", new String[]{String.valueOf(userId)});
    	
    	if (usersCursor.moveToFirst()){
    		user = new Users();
			user.setUserId(usersCursor.getInt(0));
			user.setFullName(usersCursor.getString(1));
    	}
    	
    	if ((usersCursor != null) && !usersCursor.isClosed()) {
    		usersCursor.close();
    	}
    	db.close();
    	return user;
	}
	
	/**
	 * Always returns a report object: a default-constructed one when no row matches, otherwise one
	 * built by OutreachReport's cursor constructor from the current row.
	 */
	public OutreachReport getOutreachReport(int outreachReportId){
		SQLiteDatabase db = this.getWritableDatabase();
		
		OutreachReport report = new OutreachReport();
		// The id is quoted as text, and the integer column's affinity converts a value such as '5'
		// to 5 before the comparison, so the match still works.
		Cursor reportCursor = db.rawQuery("select * from outreach_reports where outreach_report_id = '" + outreachReportId + "'", null);
		
    	if (reportCursor.moveToFirst()){
    		report = new OutreachReport(reportCursor);
    	}
    	
    	if ((reportCursor != null) && !reportCursor.isClosed()) {
    		reportCursor.close();
    	}
    	
    	db.close();
		
		return report;
	}
	
	/**
	 * Same lookup as getOutreachReport for discipleship reports; an unknown id yields a
	 * default-constructed report, not null.
	 */
	public DiscipleshipReport getDiscipleshipReport(int discipleshipReportId){
		SQLiteDatabase db = this.getWritableDatabase();
		
		DiscipleshipReport report = new DiscipleshipReport();
		Cursor reportCursor = db.rawQuery("select * from discipleship_reports where discipleship_report_id = '" + discipleshipReportId + "'", null);
		
    	if (reportCursor.moveToFirst()){
    		report = new DiscipleshipReport(reportCursor);
    	}
    	
    	if ((reportCursor != null) && !reportCursor.isClosed()) {
    		reportCursor.close();
    	}
    	
    	db.close();
		
		return report;
	}
	
	/**
	 * Same lookup as getOutreachReport for training reports; an unknown id yields a
	 * default-constructed report, not null.
	 */
	public TrainingReport getTrainingReport(int trainingReportId){
		SQLiteDatabase db = this.getWritableDatabase();
		
		TrainingReport report = new TrainingReport();
		Cursor reportCursor = db.rawQuery("select * from training_reports where training_report_id = '" + trainingReportId + "'", null);
		
    	if (reportCursor.moveToFirst()){
    		report = new TrainingReport(reportCursor);
    	}
    	
    	if ((reportCursor != null) && !reportCursor.isClosed()) {
    		reportCursor.close();
    	}
    	
    	db.close();
		
		return report;
	}
	
	/**
	 * Same lookup as getOutreachReport for prayer reports; an unknown id yields a
	 * default-constructed report, not null.
	 */
	public PrayerReport getPrayerReport(int prayerReportId){
		SQLiteDatabase db = this.getWritableDatabase();
		
		PrayerReport report = new PrayerReport();
		Cursor reportCursor = db.rawQuery("select * from prayer_reports where prayer_report_id = '" + prayerReportId + "'", null);
		
    	if (reportCursor.moveToFirst()){
    		report = new PrayerReport(reportCursor);
    	}
    	
    	if ((reportCursor != null) && !reportCursor.isClosed()) {
    		reportCursor.close();
    	}
    	
    	db.close();
		
		return report;
	}
	
	
	/**
	 * Returns null when no project has this id; the fields are read by position as project_id,
	 * description.
	 */
	public Projects getProject(String projectId){
		SQLiteDatabase db = this.getWritableDatabase();
		Projects project = null;
		Cursor projectsCursor = db.rawQuery("select * from projects where project_id = ?", new String[]{String.valueOf(projectId)});
    	
    	if (projectsCursor.moveToFirst()){
    		project = new Projects();
			project.setProjectId(projectsCursor.getInt(0));
			project.setDescription(projectsCursor.getString(1));
    	}
    	
    	if ((projectsCursor != null) && !projectsCursor.isClosed()) {
    		projectsCursor.close();
    	}
    	db.close();
    	return project;
	}
	
	/**
	 * Builds the list for a project picker: index 0 is always a placeholder with id 0 and the
	 * caller's selectText, followed by the ministry's projects sorted by description. For example,
	 * two linked projects give an array of length 3.
	 */
	public Projects[] getProjects(String ministryId, String selectText){
		SQLiteDatabase db = this.getWritableDatabase();
		ArrayList<Projects> projects = new ArrayList<Projects>();
		
		Projects placeholder = new Projects();
		// Id 0 marks the placeholder; autoincrement ids start at 1 unless a caller inserts 0
		// explicitly.
		placeholder.setProjectId(0);
		placeholder.setDescription(selectText);
		projects.add(placeholder);
		
    	Cursor projectsCursor = db.rawQuery("select * from projects where project_id in (select project_id from ministry_projects where ministry_id = ?) order by description", new String[]{String.valueOf(ministryId)});
    	
    	if (projectsCursor.moveToFirst()){
    		do {
    			Projects project = new Projects();
    			project.setProjectId(projectsCursor.getInt(0));
    			project.setDescription(projectsCursor.getString(1));
    			projects.add(project);
    		} while (projectsCursor.moveToNext());
    		
    		if ((projectsCursor != null) && !projectsCursor.isClosed()) {
        		projectsCursor.close();
        	}
    	}
    	
    	if ((projectsCursor != null) && !projectsCursor.isClosed()) {
    		projectsCursor.close();
    	}
    	db.close();
    	return projects.toArray(new Projects[projects.size()]);
	}
	
	/**
	 * Empties the ministry, project and user lookup tables together with both link tables;
	 * reports, images, preferences and the device row are left untouched.
	 */
	public void clearCountries(){
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("delete from ministry_users");
		db.execSQL("delete from ministry_projects");		
		db.execSQL("delete from users");
		db.execSQL("delete from projects");
		db.execSQL("delete from ministries");
		db.close();
	}
	
	/**
	 * Deletes every user link for one ministry; together with addMinistryUser this lets a caller
	 * replace a ministry's user list by removing and then re-adding each link.
	 */
	public void removeMinistryUsers(String ministryId){
		SQLiteDatabase db = this.getWritableDatabase();
		// The id is bound as a parameter through the bindArgs overload rather than concatenated.
		db.execSQL("delete from ministry_users where ministry_id = ?", new Object[]{ministryId});
		db.close();
	}
	
	/**
	 * Adds one link row; nothing stops the same pair being inserted twice, and the subquery in
	 * getUsers still returns each user once.
	 */
	public void addMinistryUser(String ministryId, String userId){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
    	values.put("ministry_id", ministryId);
    	values.put("user_id", userId);
    	db.insert("ministry_users", null, values);
    	db.close();		
	}
	
	/**
	 * Deletes every project link for one ministry, the counterpart of removeMinistryUsers for
	 * ministry_projects.
	 */
	public void removeMinistryProjects(String ministryId){
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("delete from ministry_projects where ministry_id = ?", new Object[]{ministryId});
		db.close();
	}
	
	/**
	 * Adds one link row between a ministry and a project; getProjects and getMinistries both read
	 * these rows.
	 */
	public void addMinistryProject(String ministryId, String projectId){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
    	values.put("ministry_id", ministryId);
    	values.put("project_id", projectId);
    	db.insert("ministry_projects", null, values);
    	db.close();		
	}
	
	/**
	 * Saves an outreach report and returns its id. An id of 0 means a new report: the row is
	 * inserted with date, GPS position and ministry, and the new row id is returned, or -1 if the
	 * insert fails. Any other id updates only the editable fields and returns the id passed in.
	 */
	public long addOutreachReport(OutreachReport report){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("leader_name", report.getLeaderName());
    	values.put("project_id", report.getProjectId());
    	values.put("homes_reached", report.getHomesReached());
    	values.put("literature_distributed", report.getLiteratureDistributed());
    	values.put("churches_participated", report.getChurchesParticipated());
    	values.put("volunteers_participated", report.getVolunteersParticipated());
    	values.put("positive_responses", report.getPositiveResponses());
    	values.put("report_overview", report.getOutreachOverview());
    	values.put("audio_overview", report.getAudioOverview());
    	long outreachReportId = report.getOutreachReportId();
    	
    	// report_date, gps_latitude, gps_longitude and ministry_id are only put for new reports,
    	// so an edit can never change when, where or for which ministry the report was made.
    	if (outreachReportId == 0){
    		values.put("report_date", report.getReportDate());
	    	values.put("gps_latitude", report.getGpsLatitude());
	    	values.put("gps_longitude", report.getGpsLongitude());
	    	values.put("ministry_id", report.getMinistryId());
	    	outreachReportId = db.insert("outreach_reports", null, values);
    	} else {
    		// The update affects no row when the id does not exist; the method still returns that
    		// id.
    		db.update("outreach_reports", values, "outreach_report_id='"+outreachReportId+"'", null);
    	}
    	
    	db.close();
    	return outreachReportId;	
	}
	
	/**
	 * Images are deleted before the report row; each helper opens and closes its own database, so
	 * the two deletes are separate statements, not one transaction.
	 */
	public void deleteOutreachReport(long outreachReportId){
		deleteOutreachReportImages(outreachReportId);
		SQLiteDatabase db = this.getWritableDatabase();		
    	db.delete("outreach_reports", "outreach_report_id = " + outreachReportId, null);
    	db.close();		
	}
	/**
	 * Deletes the discipleship report's images, then the report row, in the same order as
	 * deleteOutreachReport.
	 */
	public void deleteDiscipleshipReport(long discipleshipReportId){
		deleteDiscipleshipReportImages(discipleshipReportId);
		SQLiteDatabase db = this.getWritableDatabase();		
    	db.delete("discipleship_reports", "discipleship_report_id = " + discipleshipReportId, null);
    	db.close();		
	}
	/**
	 * Deletes the training report's images, then the report row, in the same order as
	 * deleteOutreachReport.
	 */
	public void deleteTrainingReport(long trainingReportId){
		deleteTrainingReportImages(trainingReportId);
		SQLiteDatabase db = this.getWritableDatabase();		
    	db.delete("training_reports", "training_report_id = " + trainingReportId, null);
    	db.close();		
	}
	/**
	 * Prayer reports have no image table, so only the report row is deleted.
	 */
	public void deletePrayerReport(long prayerReportId){
		SQLiteDatabase db = this.getWritableDatabase();		
    	db.delete("prayer_reports", "prayer_report_id = " + prayerReportId, null);
    	db.close();		
	}
	/**
	 * Removes every image row tied to the given outreach report id; an id with no images deletes
	 * nothing.
	 */
	public void deleteOutreachReportImages(long outreachReportId){
		SQLiteDatabase db = this.getWritableDatabase();		
    	db.delete("outreach_report_images", "outreach_report_id = " + outreachReportId, null);
    	db.close();		
	}
	public void deleteDiscipleshipReportImages(long discipleshipReportId){
		SQLiteDatabase db = this.getWritableDatabase();		
    	db.delete("discipleship_report_images", "discipleship_report_id = " + discipleshipReportId, null);
    	db.close();		
	}
	
	public void deleteTrainingReportImages(long trainingReportId){
		SQLiteDatabase db = this.getWritableDatabase();		
    	db.delete("training_report_images", "training_report_id = " + trainingReportId, null);
    	db.close();		
	}
	
	/**
	 * Stores one image blob for an outreach report; the images table has no foreign key, so the
	 * report id is not checked against outreach_reports.
	 */
	public void addOutreachReportImage(OutreachReportImages reportImage){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("outreach_report_id", reportImage.getOutreachReportId());
    	values.put("file_content", reportImage.getFileContent());
    	db.insert("outreach_report_images", null, values);
    	db.close();		
	}
	
	/**
	 * Returns every outreach report in id order, each built from its cursor row by
	 * OutreachReport's cursor constructor; an empty table gives an empty list.
	 */
	public ArrayList<OutreachReport> getOutreachReports(){
		SQLiteDatabase db = this.getWritableDatabase();
		ArrayList<OutreachReport> outreachReports = new ArrayList<OutreachReport>();
    	Cursor reportCursor = db.rawQuery("select * from outreach_reports order by outreach_report_id" , null);
    	
    	if (reportCursor.moveToFirst()){
    		do {
    			OutreachReport outreachReport = new OutreachReport(reportCursor);
	    			    			
    			outreachReports.add(outreachReport);
    		} while (reportCursor.moveToNext());
    		
    		if ((reportCursor != null) && !reportCursor.isClosed()) {
        		reportCursor.close();
        	}
    	}
    	
    	if ((reportCursor != null) && !reportCursor.isClosed()) {
    		reportCursor.close();
    	}
    	
    	db.close();
		
		return outreachReports;
	}
	
	/**
	 * Images for one outreach report; the id comes in as a string and is bound as a parameter,
	 * which SQLite compares against the integer column after affinity conversion.
	 */
	public ArrayList<OutreachReportImages> getOutreachReportImages(String outreachReportId){
		SQLiteDatabase db = this.getWritableDatabase();
		ArrayList<OutreachReportImages> outreachReportImages = new ArrayList<OutreachReportImages>();
    	Cursor imageCursor = db.rawQuery("select * from outreach_report_images where outreach_report_id = ?", new String[]{String.valueOf(outreachReportId)});
    	
    	if (imageCursor.moveToFirst()){
    		do {
    			OutreachReportImages outreachReportImage = new OutreachReportImages();
    			// Positions 0, 1 and 2 follow the CREATE order image id, report id, file_content.
    			outreachReportImage.setOutreachReportImageId(imageCursor.getInt(0));
    			outreachReportImage.setOutreachReportId(imageCursor.getInt(1));
    			outreachReportImage.setFileContent(imageCursor.getBlob(2));
    			outreachReportImages.add(outreachReportImage);
    		} while (imageCursor.moveToNext());
    		
    		if ((imageCursor != null) && !imageCursor.isClosed()) {
        		imageCursor.close();
        	}
    	}
    	
    	if ((imageCursor != null) && !imageCursor.isClosed()) {
    		imageCursor.close();
    	}
    	
    	db.close();
		
		return outreachReportImages;
	}
	
	
	/**
	 * Same insert-or-update rule as addOutreachReport: id 0 inserts with date, GPS position and
	 * ministry and returns the new row id or -1; any other id updates the editable fields and
	 * returns the id passed in.
	 */
	public long addDiscipleshipReport(DiscipleshipReport discipleshipReport){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("leader_name", discipleshipReport.getLeaderName());
    	values.put("project_id", discipleshipReport.getProjectId());
    	values.put("disciples", discipleshipReport.getDisciples());
    	values.put("baptisms", discipleshipReport.getBaptisms());
    	values.put("christ_groups", discipleshipReport.getChristGroups());
    	values.put("bibles_distributed", discipleshipReport.getBiblesDistributed());
    	values.put("bible_portions", discipleshipReport.getBiblePortions());
    	values.put("discipleship_materials", discipleshipReport.getDiscipleshipMaterials());
    	values.put("report_overview", discipleshipReport.getDiscipleshipOverview());
    	values.put("audio_overview", discipleshipReport.getAudioOverview());
    	long discipleshipReportId = discipleshipReport.getDiscipleshipReportId();
    	
    	if (discipleshipReportId == 0){
    		values.put("report_date", discipleshipReport.getReportDate());
	    	values.put("gps_latitude", discipleshipReport.getGpsLatitude());
	    	values.put("gps_longitude", discipleshipReport.getGpsLongitude());
	    	values.put("ministry_id", discipleshipReport.getMinistryId());
	    	discipleshipReportId = db.insert("discipleship_reports", null, values);
    	} else {
    		db.update("discipleship_reports", values, "discipleship_report_id='"+discipleshipReportId+"'", null);
    	}
    	
    	db.close();
    	return discipleshipReportId;
	}
	
	/**
	 * Stores one image blob for a discipleship report, without checking that the report exists.
	 */
	public void addDiscipleshipReportImage(DiscipleshipReportImages discipleshipReportImage){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("discipleship_report_id", discipleshipReportImage.getDiscipleshipReportId());
    	values.put("file_content", discipleshipReportImage.getFileContent());
    	db.insert("discipleship_report_images", null, values);
    	db.close();		
	}
	
	/**
	 * Returns every discipleship report in id order via DiscipleshipReport's cursor constructor;
	 * an empty table gives an empty list.
	 */
	public ArrayList<DiscipleshipReport> getDiscipleshipReports(){
		SQLiteDatabase db = this.getWritableDatabase();
		ArrayList<DiscipleshipReport> discipleshipReports = new ArrayList<DiscipleshipReport>();
    	Cursor reportCursor = db.rawQuery("select * from discipleship_reports order by discipleship_report_id" , null);
    	
    	if (reportCursor.moveToFirst()){
    		do {
    			DiscipleshipReport discipleshipReport = new DiscipleshipReport(reportCursor);
	    			    			
    			discipleshipReports.add(discipleshipReport);
    		} while (reportCursor.moveToNext());
    		
    		if ((reportCursor != null) && !reportCursor.isClosed()) {
        		reportCursor.close();
        	}
    	}
    	
    	if ((reportCursor != null) && !reportCursor.isClosed()) {
    		reportCursor.close();
    	}
    	
    	db.close();
		
		return discipleshipReports;
	}
	
	/**
	 * Images for one discipleship report, read by position as image id, report id, blob.
	 */
	public ArrayList<DiscipleshipReportImages> getDiscipleshipReportImages(String discipleshipReportId){
		SQLiteDatabase db = this.getWritableDatabase();
		ArrayList<DiscipleshipReportImages> discipleshipReportImages = new ArrayList<DiscipleshipReportImages>();
    	Cursor imageCursor = db.rawQuery("select * from discipleship_report_images where discipleship_report_id = ?", new String[]{String.valueOf(discipleshipReportId)});
    	
    	if (imageCursor.moveToFirst()){
    		do {
    			DiscipleshipReportImages discipleshipReportImage = new DiscipleshipReportImages();
    			discipleshipReportImage.setDiscipleshipReportImageId(imageCursor.getInt(0));
    			discipleshipReportImage.setDiscipleshipReportId(imageCursor.getInt(1));
    			discipleshipReportImage.setFileContent(imageCursor.getBlob(2));
    			discipleshipReportImages.add(discipleshipReportImage);
    		} while (imageCursor.moveToNext());
    		
    		if ((imageCursor != null) && !imageCursor.isClosed()) {
        		imageCursor.close();
        	}
    	}
    	
    	if ((imageCursor != null) && !imageCursor.isClosed()) {
    		imageCursor.close();
    	}
    	
    	db.close();
		
		return discipleshipReportImages;
	}
	
	/**
	 * Same insert-or-update rule as addOutreachReport for training reports, using the training
	 * counts and materials columns.
	 */
	public long addTrainingReport(TrainingReport trainingReport){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("leader_name", trainingReport.getLeaderName());
    	values.put("project_id", trainingReport.getProjectId());
    	values.put("evangelism_trained", trainingReport.getEvangelismTrained());
    	values.put("discipleship_trained", trainingReport.getDiscipleshipTrained());
    	values.put("prayer_trained", trainingReport.getPrayerTrained());
    	values.put("evangelism_materials", trainingReport.getEvangelismMaterials());
    	values.put("discipleship_materials", trainingReport.getDiscipleshipMaterials());
    	values.put("prayer_materials", trainingReport.getPrayerMaterials());
    	values.put("report_overview", trainingReport.getTrainingOverview());
    	values.put("audio_overview", trainingReport.getAudioOverview());
    	long trainingReportId = trainingReport.getTrainingReportId();
    	
    	if (trainingReportId == 0){
    		values.put("report_date", trainingReport.getReportDate());
	    	values.put("gps_latitude", trainingReport.getGpsLatitude());
	    	values.put("gps_longitude", trainingReport.getGpsLongitude());
	    	values.put("ministry_id", trainingReport.getMinistryId());
	    	trainingReportId = db.insert("training_reports", null, values);
    	} else {
    		db.update("training_reports", values, "training_report_id='"+trainingReportId+"'", null);
    	}
    	
    	db.close();
    	return trainingReportId;
	}
	
	/**
	 * Stores one image blob for a training report, without checking that the report exists.
	 */
	public void addTrainingReportImage(TrainingReportImages trainingReportImage){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put("training_report_id", trainingReportImage.getTrainingReportId());
    	values.put("file_content", trainingReportImage.getFileContent());
    	db.insert("training_report_images", null, values);
    	db.close();		
	}

	/**
	 * Same insert-or-update rule as addOutreachReport, but prayer reports carry only leader, the
	 * prayer_praise value and content; content is NOT NULL, so a null content makes the insert
	 * return -1.
	 */
	public long addPrayerReport(PrayerReport prayerReport){
		SQLiteDatabase db = this.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("leader_name", prayerReport.getLeaderName());
    	values.put("prayer_praise", prayerReport.getPrayerPraise());
    	values.put("content", prayerReport.getPrayerContent());
    	long prayerReportId = prayerReport.getPrayerReportId();
    	
    	if (prayerReportId == 0){
    		values.put("report_date", prayerReport.getReportDate());
	    	values.put("gps_latitude", prayerReport.getGpsLatitude());
	    	values.put("gps_longitude", prayerReport.getGpsLongitude());
	    	values.put("ministry_id", prayerReport.getMinistryId());
	    	prayerReportId = db.insert("prayer_reports", null, values);
    	} else {
    		db.update("prayer_reports", values, "prayer_report_id='"+prayerReportId+"'", null);
    	}
    	
    	db.close();
    	return prayerReportId;
	}
	
	/**
	 * Returns every training report in id order via TrainingReport's cursor constructor.
	 */
	public ArrayList<TrainingReport> getTrainingReports(){
		SQLiteDatabase db = this.getWritableDatabase();
		ArrayList<TrainingReport> trainingReports = new ArrayList<TrainingReport>();
    	Cursor reportCursor = db.rawQuery("select * from training_reports order by training_report_id" , null);
    	
    	if (reportCursor.moveToFirst()){
    		do {
    			TrainingReport trainingReport = new TrainingReport(reportCursor);
	    			    			
    			trainingReports.add(trainingReport);
    		} while (reportCursor.moveToNext());
    		
    		if ((reportCursor != null) && !reportCursor.isClosed()) {
        		reportCursor.close();
        	}
    	}
    	
    	if ((reportCursor != null) && !reportCursor.isClosed()) {
    		reportCursor.close();
    	}
    	
    	db.close();
		
		return trainingReports;
	}
	
	/**
	 * Images for one training report, read by position as image id, report id, blob.
	 */
	public ArrayList<TrainingReportImages> getTrainingReportImages(String trainingReportId){
		SQLiteDatabase db = this.getWritableDatabase();
		ArrayList<TrainingReportImages> trainingReportImages = new ArrayList<TrainingReportImages>();
    	Cursor imageCursor = db.rawQuery("select * from training_report_images where training_report_id = ?", new String[]{String.valueOf(trainingReportId)});
    	
    	if (imageCursor.moveToFirst()){
    		do {
    			TrainingReportImages trainingReportImage = new TrainingReportImages();
    			trainingReportImage.setTrainingReportImageId(imageCursor.getInt(0));
    			trainingReportImage.setTrainingReportId(imageCursor.getInt(1));
    			trainingReportImage.setFileContent(imageCursor.getBlob(2));
    			trainingReportImages.add(trainingReportImage);
    		} while (imageCursor.moveToNext());
    		
    		if ((imageCursor != null) && !imageCursor.isClosed()) {
        		imageCursor.close();
        	}
    	}
    	
    	if ((imageCursor != null) && !imageCursor.isClosed()) {
    		imageCursor.close();
    	}
    	
    	db.close();
		
		return trainingReportImages;
	}
	
	/**
	 * Returns every prayer report in id order via PrayerReport's cursor constructor.
	 */
	public ArrayList<PrayerReport> getPrayerReports(){
		SQLiteDatabase db = this.getWritableDatabase();
		ArrayList<PrayerReport> prayerReports = new ArrayList<PrayerReport>();
    	Cursor reportCursor = db.rawQuery("select * from prayer_reports order by prayer_report_id" , null);
    	
    	if (reportCursor.moveToFirst()){
    		do {
    			PrayerReport prayerReport = new PrayerReport(reportCursor);
	    			    			
    			prayerReports.add(prayerReport);
    		} while (reportCursor.moveToNext());
    		
    		if ((reportCursor != null) && !reportCursor.isClosed()) {
        		reportCursor.close();
        	}
    	}
    	
    	if ((reportCursor != null) && !reportCursor.isClosed()) {
    		reportCursor.close();
    	}
    	
    	db.close();
		
		return prayerReports;
	}
	
	/**
	 * Merges all four report tables into one list, newest first by report_date, tagging each row
	 * with a type code: 1 outreach, 2 training, 3 discipleship, 4 prayer. Column 4 is the audio
	 * blob's length, or null when there is no audio; prayer reports always give null there. Since
	 * report_date is text, the order is by string comparison.
	 */
	public FieldReport[] getReports(){
		SQLiteDatabase db = this.getWritableDatabase();
		ArrayList<FieldReport> fieldReports = new ArrayList<FieldReport>();
		
		// UNION removes duplicate rows, but each row carries its table's type code and a primary
		// key id, so no two rows are ever equal and nothing is dropped.
		Cursor reportCursor = db.rawQuery("select outreach_report_id id,'1' report_type,report_date,report_overview,length(audio_overview) from outreach_reports "
				+ "union select training_report_id id,'2' report_type,report_date,report_overview,length(audio_overview) from training_reports " 
				+ "union select discipleship_report_id id,'3' report_type,report_date,report_overview,length(audio_overview) from discipleship_reports "
				+ "union select prayer_report_id id,'4' report_type,report_date,content,null from prayer_reports order by report_date desc" , null);
    	
    	if (reportCursor.moveToFirst()){
    		do {
    			FieldReport fieldReport = new FieldReport(c);
    			fieldReport.setId(reportCursor.getInt(0));
    			fieldReport.setReportType(reportCursor.getInt(1));
    			fieldReport.setReportDate(reportCursor.getString(2));
    			fieldReport.setDescription(reportCursor.getString(3));
    			// no written overview but audio present
    			if (!(!reportCursor.isNull(3) && reportCursor.getString(3).length() > 0)){
    				// A non-null length means an audio blob is stored, so the list shows the
    				// audio-overview label instead of a blank description; with neither text nor
    				// audio the description stays as read.
    				if (!reportCursor.isNull(4)){
    					fieldReport.setDescription(c.getString(R.string.audio_overview));
    				}
    			}
    			fieldReports.add(fieldReport);
    		} while (reportCursor.moveToNext());
    		
    		
    	}
    	
    	if ((reportCursor != null) && !reportCursor.isClosed()) {
    		reportCursor.close();
    	}
    	
    	db.close();
		
		return fieldReports.toArray(new FieldReport[fieldReports.size()]);
	}
	
	/**
	 * Returns the device_code column of the device table, or "" when the table is empty; the loop
	 * keeps the last row, and createTable inserts only one.
	 */
	public String getDeviceId(){
		SQLiteDatabase db = this.getWritableDatabase();
    	String deviceId = "";
    	Cursor deviceCursor = db.rawQuery("select * from device", null);    	
    	if (deviceCursor.moveToFirst()){
    		do {
    			deviceId = deviceCursor.getString(1);
    		} while (deviceCursor.moveToNext());
    		
    		
    	}
		
    	if ((deviceCursor != null) && !deviceCursor.isClosed()) {
    		deviceCursor.close();
    	}
    	db.close();
    	
    	return deviceId;
	}
		
	/**
	 * Runs only when the database file has no schema yet; it creates every table in tableNames in
	 * list order, which includes seeding the device row.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {

		for (String tableName : tableNames){
			createTable(db, tableName);
		}
		
	}
	
	/**
	 * Creates any table from tableNames that sqlite_master does not list, so a database missing
	 * some tables is completed without touching existing ones; a recreated device table gets a
	 * fresh device row.
	 */
	public void checkTables(){
		SQLiteDatabase db = this.getWritableDatabase();
		for (String tableName : tableNames){
			// The table name comes from the fixed tableNames list, so concatenating it into the
			// query text only ever uses those names.
			Cursor cursor = db.rawQuery("select name from sqlite_master where type='table' and name='" + tableName + "'", null);			
			if (cursor.getCount() == 0){
				createTable(db, tableName);
			}
    	
			if ((cursor != null) && !cursor.isClosed()) {
				cursor.close();
			}
		}
		db.close();
	}
	
	/**
	 * Drops the four report tables only; their image tables and all lookup tables stay, and
	 * checkTables would recreate the dropped tables empty.
	 */
	public void deleteTables(){
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL("drop table discipleship_reports");
		db.execSQL("drop table training_reports");
		db.execSQL("drop table outreach_reports");
		db.execSQL("drop table prayer_reports");
		db.close();
	}
	
	/**
	 * Creates one table by name; an unknown name matches no branch and does nothing. The branch
	 * schemas must stay consistent with the positional column reads in the getters above.
	 */
	private void createTable(SQLiteDatabase db, String tableName){

		if (tableName.equalsIgnoreCase("device")){
	    	db.execSQL("CREATE TABLE device (device_id integer NOT NULL primary key autoincrement, device_code text NOT NULL)");
	    	// Reads the platform's ANDROID_ID through the caller's context to serve as this
	    	// device's code.
	    	String deviceIdUnclean = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
	    	// Concatenating with "" turns a null id into the text "null" instead of throwing, so
	    	// the later calls never see null; that text then becomes "NULL" after upper-casing.
	    	String deviceId = "" + deviceIdUnclean;
	    	deviceId = deviceId.replace("-", "");
	    	// Locale.ENGLISH keeps upper-casing independent of the device language, so the same id
	    	// always yields the same code.
	    	deviceId = deviceId.toUpperCase(Locale.ENGLISH);
	    	ContentValues values = new ContentValues();
	    	values.put("device_code", deviceId);
	    	db.insert("device", null, values);
		} else if (tableName.equalsIgnoreCase("discipleship_reports")){
			db.execSQL("CREATE TABLE discipleship_reports (discipleship_report_id integer NOT NULL primary key autoincrement, report_date text NOT NULL, gps_latitude real, gps_longitude real, ministry_id integer NOT NULL, leader_name text, project_id integer NOT NULL, disciples int, baptisms int, christ_groups int, bibles_distributed int, bible_portions int, discipleship_materials int, report_overview text, audio_overview blob)");
		} else if (tableName.equalsIgnoreCase("discipleship_report_images")){
			db.execSQL("CREATE TABLE discipleship_report_images (discipleship_report_image_id integer NOT NULL primary key autoincrement, discipleship_report_id integer NOT NULL, file_content blob NOT NULL)");
		} else if (tableName.equalsIgnoreCase("ministries")){
			db.execSQL("CREATE TABLE ministries (ministry_id integer NOT NULL primary key autoincrement, description text NOT NULL)");
		} else if (tableName.equalsIgnoreCase("ministry_projects")){
			db.execSQL("CREATE TABLE ministry_projects (ministry_project_id integer NOT NULL primary key autoincrement, ministry_id integer NOT NULL, project_id integer NOT NULL)");
		} else if (tableName.equalsIgnoreCase("ministry_users")){
			db.execSQL("CREATE TABLE ministry_users (ministry_user_id integer NOT NULL primary key autoincrement, ministry_id integer NOT NULL, user_id integer NOT NULL)");
		} else if (tableName.equalsIgnoreCase("outreach_reports")){
			db.execSQL("CREATE TABLE outreach_reports (outreach_report_id integer NOT NULL primary key autoincrement, report_date text NOT NULL, gps_latitude real, gps_longitude real, ministry_id integer NOT NULL, leader_name text, project_id integer NOT NULL, homes_reached int, literature_distributed int, churches_participated int, volunteers_participated int, positive_responses int, report_overview text, audio_overview blob)");
		} else if (tableName.equalsIgnoreCase("outreach_report_images")){
			db.execSQL("CREATE TABLE outreach_report_images (outreach_report_image_id integer NOT NULL primary key autoincrement, outreach_report_id integer NOT NULL, file_content blob NOT NULL)");		
		} else if (tableName.equalsIgnoreCase("preferences")){
			db.execSQL("CREATE TABLE preferences (preference_id integer NOT NULL primary key autoincrement, preference_code text NOT NULL, preference_value text NOT NULL)");
		} else if (tableName.equalsIgnoreCase("projects")){
			db.execSQL("CREATE TABLE projects (project_id integer NOT NULL primary key autoincrement, description text NOT NULL)");
		} else if (tableName.equalsIgnoreCase("training_reports")){
			db.execSQL("CREATE TABLE training_reports (training_report_id integer NOT NULL primary key autoincrement, report_date text NOT NULL, gps_latitude real, gps_longitude real, ministry_id integer NOT NULL, leader_name text, project_id integer NOT NULL, evangelism_trained int, discipleship_trained int, prayer_trained int, evangelism_materials int, discipleship_materials int, prayer_materials int, report_overview text, audio_overview blob)");
		} else if (tableName.equalsIgnoreCase("training_report_images")){
			db.execSQL("CREATE TABLE training_report_images (training_report_image_id integer NOT NULL primary key autoincrement, training_report_id integer NOT NULL, file_content blob NOT NULL)");		
		} else if (tableName.equalsIgnoreCase("prayer_reports")){
			db.execSQL("CREATE TABLE prayer_reports (prayer_report_id integer NOT NULL primary key autoincrement,report_date text NOT NULL, gps_latitude real, gps_longitude real, ministry_id integer NOT NULL, leader_name text, prayer_praise integer NOT NULL, content text NOT NULL)");
		} else if (tableName.equalsIgnoreCase("users")){
			db.execSQL("CREATE TABLE users (user_id integer NOT NULL primary key autoincrement, full_name text)");
		}
	
	}
	
	/**
	 * Applies each migration block whose range contains oldVersion, in order, ignoring newVersion.
	 * For example, a version 30 database runs the below-40, below-45 and below-50 blocks; a
	 * version 47 database runs the below-50, 45 to 54 and 40 to 59 blocks; a version 58 database
	 * runs only the last block.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    	// Adds the newer training columns, then folds the old both_trained count into both the
    	// evangelism and discipleship counts and carries training_materials over to
    	// discipleship_materials.
    	if (oldVersion < 40){
    		db.execSQL("alter table training_reports add prayer_trained int");
    		db.execSQL("alter table training_reports add evangelism_materials int");
    		db.execSQL("alter table training_reports add discipleship_materials int");
    		db.execSQL("alter table training_reports add prayer_materials int");
    		// Nulls are set to 0 first because adding a null in the next statement would make the
    		// sum null.
    		db.execSQL("update training_reports set both_trained = 0 where both_trained is null");
    		db.execSQL("update training_reports set evangelism_trained = evangelism_trained + both_trained,discipleship_trained = discipleship_trained + both_trained");
    		db.execSQL("update training_reports set discipleship_materials = training_materials");
    	}
    	
    	if (oldVersion < 45){
    		// Databases older than 45 have no prayer_reports table, so it is created here with the
    		// current schema.
    		db.execSQL("CREATE TABLE prayer_reports (prayer_report_id integer NOT NULL primary key autoincrement, report_date text NOT NULL, gps_latitude real, gps_longitude real, ministry_id integer NOT NULL, leader_name text, prayer_praise integer NOT NULL, content text NOT NULL)");
    	}
    	
    	if (oldVersion < 50){
        	//alter column to allow NULL
    		db.execSQL("alter table discipleship_reports add report_overview text");
    		db.execSQL("alter table discipleship_reports add audio_overview blob");
    		db.execSQL("update discipleship_reports set report_overview = overview");

			db.execSQL("alter table outreach_reports add report_overview text");
			db.execSQL("alter table outreach_reports add audio_overview blob");
			db.execSQL("update outreach_reports set report_overview = overview");

			db.execSQL("alter table training_reports add report_overview text");
			db.execSQL("alter table training_reports add audio_overview blob");
			db.execSQL("update training_reports set report_overview = overview");


			// writable_schema lets the stored CREATE text in sqlite_master be edited in place,
			// here turning the NOT NULL on the old overview column into NULL without rebuilding
			// the tables.
			db.execSQL("PRAGMA writable_schema = 1");
    		db.execSQL("UPDATE SQLITE_MASTER SET SQL = replace(SQL, 'overview text NOT NULL', 'overview text NULL') WHERE NAME = 'discipleship_reports'");
    		db.execSQL("UPDATE SQLITE_MASTER SET SQL = replace(SQL, 'overview text NOT NULL', 'overview text NULL') WHERE NAME = 'outreach_reports'");
    		db.execSQL("UPDATE SQLITE_MASTER SET SQL = replace(SQL, 'overview text NOT NULL', 'overview text NULL') WHERE NAME = 'training_reports'");
    		db.execSQL("PRAGMA writable_schema = 0;");
        	// The stored table definitions were rewritten behind SQLite's back, so the flag tells
        	// callers, through needRestart(), that the database should be reopened.
        	needRestart = true;            		
    	}
		
    	// Starts at 45 because databases below 45 receive prayer_reports from the create statement
    	// above; the block edits that table's stored definition the same way as the overview
    	// change.
    	if (oldVersion >= 45 && oldVersion < 55){
        	//alter column to allow NULL
			db.execSQL("PRAGMA writable_schema = 1");
    		db.execSQL("UPDATE SQLITE_MASTER SET SQL = replace(SQL, 'project_id int NOT NULL', 'project_id int NULL') WHERE NAME = 'prayer_reports'");
    		db.execSQL("PRAGMA writable_schema = 0;");
        	needRestart = true;
    	}
		
    	// The range starts at 40 because databases below 40 already gained evangelism_materials in
    	// the first block. A database made or upgraded since then may hold the column already,
    	// so it is added only where it is missing.
    	if (oldVersion >= 40 && oldVersion < 60){
    		Cursor columns = db.rawQuery("select * from training_reports limit 0", null);
    		if (columns.getColumnIndex("evangelism_materials") < 0) {
    			db.execSQL("alter table training_reports add evangelism_materials int");
    		}
    		columns.close();
    	}

	}
	
	/**
	 * Returns the parsed value, or null for text that is not a whole number or for null input; for
	 * example "12" gives 12, while "12a" and "" give null.
	 */
	public Integer parseInteger(String in){
		Integer value = null;
    	try{
    		value = Integer.parseInt(in);
    	}catch(Exception e){
    		value = null;
    	}
    	
    	return value;
	}
}
