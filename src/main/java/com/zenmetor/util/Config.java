/*
 * Gathers the app's shared constants: numeric message codes for the chat and MQTT connections,
 * string keys, SQL text that creates and drops the local tables, page sizes, timeouts and server
 * settings. Everything is static, so callers read values straight off the class. The nested
 * classes only group more keys under a second name. Most members are final compile-time constants,
 * but a few port and timing fields and currentTabItem are plain static fields that any code in the
 * process can overwrite, so they act as shared mutable state.
 */
package com.zenmetor.util;

import com.zenmetor.guardian.R;

import java.util.HashSet;
import java.util.Set;

public class Config {

	/**
	 * Codes named OF_TO_ stand for requests going out and OF_RECV_ for results coming back. The
	 * values are assigned by hand, so a new code has to be checked against every value in this
	 * block. That includes the MUC codes from 28 to 31, whose numbers do not follow declaration
	 * order.
	 */
	public static final int OF_TO_CONNECT = 3;
	public static final int OF_TO_DISCONNECT = 4;
	public static final int OF_TO_SEND = 5;
	public static final int OF_TO_LOGIN = 6;
	public static final int OF_TO_LOGOUT = 7;
	public static final int OF_RECV_CHAT = 8;
	public static final int OF_RECV_GCHAT = 9;	
	public static final int OF_RECV_CONNECTED= 10;
	public static final int OF_RECV_LOGON= 11;
		
	public static final int OF_TO_GET_CONTACTS = 12;
	public static final int OF_RECV_GET_CONTACTS = 13;	
	public static final int OF_TO_CREATE_CHAT = 14;	
	
	public static final int OF_TO_GET_CHATS = 15;
	public static final int OF_RECV_GET_CHATS = 16;
	public static final int OF_TO_GET_MORE_HIS_CHATS = 17;
	public static final int OF_RECV_GET_MORE_HIS_CHATS = 18;
	
	public static final int OF_TO_DESTROY_CHAT = 19;
	
	public static final int OF_TO_GET_ALL_NOREAD_CHATS_COUNT = 20;
	public static final int OF_RECV_GET_ALL_NOREAD_CHATS_COUNT = 21;
	
	public static final int OF_TO_GET_NOREAD_CHATS_COUNT = 22;
	public static final int OF_RECV_GET_NOREAD_CHATS_COUNT = 23;
	
	public static final int OF_RECV_DISCONNECTED = 24;
	
	public static final int OF_RECV_SEND_SUCCESS = 25;
	public static final int OF_RECV_SEND_FAILED = 24;	// a failed send is reported as a disconnect
	
	/**
	 * These continue the same number range as the OF_ codes, sitting at 26 and 27 between the send
	 * codes and the MUC codes.
	 */
	public static final int MQTT_TO_DISCONNECT = 26;
	public static final int MQTT_TO_CONNECT = 27;
	
	public static final int OF_TO_CREATE_MUC_CHAT = 30;
	public static final int OF_RECV_CREATE_MUC_CHAT = 29;
	
	public static final int OF_TO_MUC_SEND = 28;
	public static final int OF_RECV_MUC_SEND_SUCCESS = 31;
	
	public static final int OF_TO_GET_ALL_LATEST_CHATS = 32;
	public static final int OF_RECV_GET_ALL_LATEST_CHATS = 33;
	
	/**
	 * Several of these key strings share a value with constants further down. For example,
	 * KEY_CHAT_CONTENT, ContentField, HisMsgContent, Content and AttendanceContent are all
	 * "content", so a single container keyed by more than one of them sees one entry.
	 */
	public static final String KEY_MUC_CHAT_ENTITY = "mucchatentity";
	public static final String KEY_MUC_CHAT_DATA = "mucchatdata";
	public static final String KEY_CHAT_ENTITY = "chatentity";
	public static final String KEY_CHAT_ENTITYS = "chatentitys";
	public static final String KEY_CHAT_PEER = "chatpeer";
	public static final String KEY_CHAT_CONTENT = "content";
	public static final String KEY_CHAT_CREATE_DATE = "createdate";	
	public static final String KEY_CHAT_BODY = "body";
	public static final String KEY_CHAT_FROM = "from";
	public static final String KEY_CHAT_TO = "to";
	public static final String KEY_CHAT_HISTORY_LOAD = "historyload"; 				
	public static final String KEY_CHAT_SENDER = "sender";
	public static final String KEY_CHAT_RECEIVER = "receiver";
	public static final String KEY_CHAT_DATE = "date";
	public static final String KEY_CHAT_STUDENT_ID = "studentid";
	public static final String KEY_CHAT_USER_NAME = "username";
	public static final String KEY_CHAT_SERVICE_NAME = "servicename";
	public static final String KEY_CHAT_NO_READ_COUNT = "noreadchatcount";
	public static final String KEY_CHAT_CONTACT = "chatcontact";	
	public static final String KEY_CHAT_LATEST_CONTENTS = "latestchatcontents";
	public static final String KEY_CHAT_HEAD_RES_ID = "contactheadresid";
	public static final String KEY_CHAT_IS_MINE = "ismine";
	public static final String KEY_CHAT_IS_READ = "isread";
	
	public static final String KEY_MAIN_ACTIVITY = "mainactivity";
	
	public static final String KEY_CONTACT_ITEM_HEAD = "head";
	public static final String KEY_CONTACT_ITEM_NAME = "name";
	/**
	 * IF NOT EXISTS makes this a no-op once ofChatHistory exists, so editing the column list here
	 * does not change an already created database. Because AUTOINCREMENT is used, _id values are
	 * never reused after rows are deleted. As in SQLite generally, the VARCHAR lengths are not
	 * enforced on stored text.
	 */
	public static final String CreateChatHistoryTableSql = 
			"CREATE TABLE IF NOT EXISTS ofChatHistory(" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
					"school_name VARCHAR(255), " +
					"grade_name VARCHAR(20), " +
					"sender_name VARCHAR(30), " +
					"receiver_name VARCHAR(30), " +
					"chat_content VARCHAR(30), " +
					"create_date DATETIME, " +
					"is_mine INTEGER, " +
					"is_read INTEGER);";	
	
	public static final String DatabaseName = "newdatabase.db";
	
	/**
	 * This refers to Config.AttendanceTableName before that field is declared. The qualified name
	 * makes the forward reference legal, and because the field is a constant it is inlined as
	 * "attendance" rather than read as null. The toschoolway and checkarea column names equal the
	 * AttendanceToSchoolWay and AttendanceCheckArea key strings, and the integer codes of those
	 * names (1 to 5 and 1 to 2) fit these INTEGER columns.
	 */
	public static final String CreateAttendanceTableSQL = "CREATE TABLE IF NOT EXISTS "+
			Config.AttendanceTableName+"( " +
	        "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,  " +
	        "image_path VARCHAR(260), " +
	        "content VARCHAR(512),  " +
	        "date DATETIME, " +
	        "isread INTEGER NOT NULL DEFAULT 0, " +	// 0: not read; 1: is read
	        "name varchar(100), " +
	        "toschoolway INTEGER, " +
	        "checkarea INTEGER);";
	/**
	 * Both this and CreateNewInteractiveTableSQL create newinteractive with IF NOT EXISTS, so
	 * whichever runs first fixes the layout and the other does nothing. Only the second has a name
	 * column, so writing name works only on a table built by it, for instance after
	 * DropInteractiveTableSQL removed the older one.
	 */
	public static final String CreateInteractiveTableSQL = 
			"CREATE TABLE IF NOT EXISTS "+Config.InteractiveTableName + 
			" ( id INTEGER PRIMARY KEY AUTOINCREMENT, "+
					"sender VARCHAR( 200 ), " + 
					"receiver VARCHAR(200), "+
					"date DATETIME NOT NULL, " +
					"content TEXT( 1000 ), " +
					"title TEXT(256));";
	public static final String CreateNewInteractiveTableSQL = 
			"CREATE TABLE IF NOT EXISTS "+Config.InteractiveTableName + 
			" ( id INTEGER PRIMARY KEY AUTOINCREMENT, "+
					"sender VARCHAR( 200 ), " + 
					"name VARCHAR( 200 ), " + 
					"receiver VARCHAR(200), "+
					"date DATETIME NOT NULL, " +
					"content TEXT( 1000 ), " +
					"title TEXT(256));";
	/**
	 * The table name and the homework_id and feedback_content columns are written out as literals
	 * equal to HomeworkFeedbackTableName, HomeworkID and HomeworkFeedback. Renaming either side
	 * means editing the other by hand.
	 */
	public static final String CreateHomeworkFeedbackSQL = "CREATE TABLE IF NOT EXISTS newhomeworkFeedback (" +
			"id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"homework_id INTEGER, " +
			"date DATETIME NOT NULL, " +
			"feedback_content TEXT(1000))";
	/**
	 * The literals newhomework, is_homework, homework_id and image_path equal HomewokTableName,
	 * IsHomework, HomeworkID and HomeworkImagePath, so the SQL and the column-name constants must
	 * be kept in step by hand.
	 */
	public static final String CreateHomeworkTableSQL = "CREATE TABLE IF NOT EXISTS newhomework ( id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"date DATETIME not null, " +
			"name VARCHAR( 256 ), " +
			"content TEXT( 3000 ), " +
			"type VARCHAR(64), " +
			"homework_id INTEGER, " +
			"is_homework INTEGER, " +
			"image_path VARCHAR(260));";
	/**
	 * Unlike the other create statements this one has no IF NOT EXISTS, so executing it while
	 * score already exists raises an error. Running DropScoreTableSQL first avoids that but
	 * discards the stored rows.
	 */
	public static final String CreateScoreTableSQL = "CREATE TABLE score ( id INTEGER PRIMARY KEY AUTOINCREMENT, " +
			"name VARCHAR( 256 ), "+
			"date DATETIME NOT NULL, " +
			"content TEXT( 3000 ));";
	public static final String DropScoreTableSQL = "DROP TABLE IF EXISTS score;";
	public static final String DropAttendanceTableSQL = "DROP TABLE IF EXISTS attendance;";
	public static final String DropInteractiveTableSQL = "DROP TABLE IF EXISTS newinteractive;";
	public static final String DropHomeworkTableSQL = "DROP TABLE IF EXISTS homework;";
	public static final String DropHomeworkFeedbackSQL = "DROP TABLE IF EXISTS homeworkFeedback";
	
	public static final float CurrentAppVersion = 1.1f;
	public static final int CalendarResultFlag = 2;
	public static final int CalendarResultOK = 0;
	public static final String CalendarKeyYear = "year";
	public static final String CalendarKeyMouth = "mouth";
	public static final String CalendarKeyDay = "day";
	public static final String CrashMailFromAddress = "crash-reporter@mail.example";
	public static final String CrashMailToAddress = "crash-inbox@mail.example";
	public static final String CrashMailUserName = "crash-reporter@mail.example";
	public static final String CrashMailPassword = "CRASH_MAIL_PASSWORD";
	public static final String CrashMailSubject = "AxGuardian crash";
	public static final String IMAGE_CACHE_DIR = "imagecaches";
	public static final int CHAT_PER_LOAD_LIMIT = 10;
	public static final int THREAD_INTERRUPT_ERROR = 302;
	public static final String CookieFileName = "axxyGuardian.cookie"; 
	public static final String APKPATH = "apkpath";
	/**
	 * This port is not final, unlike defaultServerPort, so it can be replaced at runtime. 5222 is
	 * the standard XMPP client-to-server port.
	 */
	public static int XMPPServerPort = 5222;
	public static final String KEY_STUDENT_INFO_NAME = "stuname";
	public static final String KEY_STUDENT_INFO_GRADE = "grade";
	public static final String KEY_STUDENT_INFO_STAFF = "classstaff";
	public static final String KEY_STUDENT_INFO_CLASS = "class";
	public static final String KEY_STUDENT_INFO_PHONE = "phone";
	public static final String KEY_STUDENT_INFO_SCHOOL = "school";
	
	public static final String WizardShow = "wizard";
	
	
	public static final String ContentField = "content";
	public static final String TimeField = "time";
	public static final String DateTime = "date";
	public static final String TitleField = "title";
	public static final String SchoolId = "school";
	public static final String Type = "type";
	public static final String ParameterNode = "params";	
	
	public static final String ChangePasswordUrl = "http://www.school-service.example/api/changepassword/";
	public static final String NewUserName = "username";
	public static final String NewPassword = "password";
	
	public static final String LoginUrl = "http://www.school-service.example/api/gauth";	
	public static final String MessageUrl = "http://www.school-service.example/api/getmessage/";
	public static final String ImageUrl = "http://www.school-service.example/api/getimage/";
	public static final String ProfileUrl = "http://www.school-service.example/api/profile";
	public static final String DownloadApkUrl = "http://www.school-service.example/download/app";
	public static final String GetHomeworkUrl = "http://www.school-service.example/api/gethomeworkimage/";
	public static final String PublishHomeworkUrl = "http://www.school-service.example/webtest/index.php?r=site/publish";
	public static final String HelpFeedbackAPI = "http://www.school-service.example/html/response";
	public static final String QuestionAndAnswerAPI = "http://www.school-service.example/html/problem";
	public static final String ProductionMaunalAPI = "http://www.school-service.example/html/help";
	public static final String ProductionIntroduceAPI = "http://www.school-service.example/html/productinfo";
	public static final String GetHostsApi = "http://www.school-service.example/api/gethosts";
	
	public static final String WebApiHost = "http://www.school-service.example/index.php";
	
	public static final String VERSION = "version";
	public static final String REMOTEVERSION = "remotever";
	public static final int VER = 100;
	
	public static final String ID = "id";
	public static final String Password = "pw";
	public static final String UserName = "username";
	public static final String MessageSender = "sender";
	public static final String MessageReceiver = "receiver";
	public static final String MessageName="name";
	public static final String MessageTitle="title";
	public static final String Message="message";	
	public static final String HisMsgName = "name";
	public static final String HisMsgTime = "time";
	public static final String HisMsgContent = "content";	
	public static final String GetMessageApi = "/api/getmessage/";
	public static final String GetAttendanceImageApi = "/api/getimage/";
	public static final String VerifyUserNameApi = "/api/auth";
	public static final String SchoolNameField = "school";
	public static final String StudentNameField = "name";
	public static final String MobilePhoneNumber = "mphone";
	public static final String DateField = "date";
	public static final String AttendanceImagePath="image_path";
	public static final String AttendanceId = "attendanceid";
	public static final String AttendanceType = "check";
	public static final String AttendanceContent = "content";
	public static final String AttendanceNoImage = "no_image";
	public static final String AttendanceIsRead = "isread";
	public static final String AttendanceToSchoolWay = "toschoolway";
	public static final String AttendanceCheckArea = "checkarea";
	public static final int AttendanceCheckAreaSchoolGate = 1;
	public static final int AttendanceCheckAreaApartMent = 2;
	public static final int AttendanceToSchoolWayDayStu = 1;
	public static final int AttendanceToSchoolWayRideStu = 2;
	public static final int AttendanceToSchoolWayShuttleStu = 3;
	public static final int AttendanceToSchoolWayBorderStu = 4;
	public static final int AttendanceToSchoolWayBusStu = 5;
	/**
	 * These are page sizes: 3 items per page for attendance, and 5 for score, interactive and
	 * homework in their own fields. Nothing here enforces them.
	 */
	public static final int AttendapceItemCountInPage = 3;
	public static final String AppType = "android";
	public static final String BroadcastTypeAttendance = "attendance";
	public static final String BroadcastTypeHomework = "homework";
	public static final String BroadcastTypeScore = "score";
	public static final String BroadcastTypeInfo = "info";
	public static final String BroadcastTypeInteractive = "interactive";
	public static final String BroadcastTypeImageReady = "imageready";
	public static final String BroadcastDataType = "datatype";	
	
	
	/**
	 * The command numbers run from 120 to 125 but are not assigned in declaration order (image is
	 * 120, homework 121, score 122), so compare by name rather than by position.
	 */
	public static final int HomeworkReadyCommand = 121;
	public static final int ImageReadyCommand = 120;
	public static final int InfoReadyCommand = 123;
	public static final int ScoreReadyCommand = 122;
	public static final int AttendanceReadyCommand = 124;
	public static final int InterActiveReadyCommand = 125;
	
	
	public static final String Content="content";
	public static final String HomewokTableName = "newhomework";
	public static final String HomeworkType="homework";
	public static final String InfoType = "info";
	public static final String ScoreType = "exam";
	
	public static final String ScoreTableName = "score";
	public static final int ScoreItemInPage = 5;
	public static final String AttendanceTableName = "attendance";
	
	public static final String InteractiveTableName = "newinteractive";
	public static final int InteractiveItemInPage = 5;
	public static final String HomeworkFeedbackTableName = "newhomeworkFeedback";
	
	public static final String HomeworkFeedback = "feedback_content";	
	public static final String HomeworkID = "homework_id";
	
	public static final String ExamScoreValue = "value";
	public static final String ExamScoreSubject = "subject";
	public static final String ExamScoreTitle = "title";
	public static final String ExamScoreSender = "sender";
	
	/**
	 * The values are distinct powers of two, so they can be combined with bitwise OR and tested
	 * with AND. For example, HTTP_ACCOUNT | XMPP_ACCOUNT is 5, and 5 & MQTT_ACCOUNT is 0.
	 */
	public static final int HTTP_ACCOUNT = 1;
	public static final int MQTT_ACCOUNT = 2;
	public static final int XMPP_ACCOUNT = 4;
	
	/**
	 * These are ordinals 1 to 5 ordered from the shortest span to the longest. They carry no day
	 * counts, so turning one into a duration needs a separate mapping.
	 */
	public static final int IDRecordInternalOneWeek = 1;
	public static final int IDRecordInternalTwoWeek = 2;
	public static final int IDRecordInternalOneMouth = 3;
	public static final int IDRecordInternalThreeMouth = 4;
	public static final int IDRecordInternalSixMouth = 5;
	
	public static final int HomeworkItemCountInPage = 5;
	public static final String IsHomework = "is_homework";
	
	public static final int REG_CLIENT = 1;
	public static final int UNREG_CLIENT = 2;
	
	public static final String HomeworkImagePath = "image_path";
	
	public static final String BroadcastImagePath = "imagepath";
	public static final String BroadcastRecordId = "id";
	public static final String ImageDownUrl = "imageurl";
	public static final String ImageRecordId = "imageid";
	
	public static final String IMHost = "im.school-service.example";
	public static final String IMUserName = "imusername";
	public static final String IMPassword = "impassword";
	public static final String IMServerHost = "imserverhost";
	public static final String IMServerPort = "imserverport";
	
	public static final String ServerHost = "serverHost";
	public static final String ServerPort = "serverPort";
	public static final String Version = "0.10 Beta";
	public static final String Friends = "friends";
	public static final String BoradcastAction = "com.lztx.net.message_broadcast";
	public static final String BroadcsastPermission = "com.lztx.permission.safeschool_message";
	
	/**
	 * The two values start at 0 and are consecutive, so they can index a two-entry list.
	 */
	public static final int SelfMessageView = 0;
	public static final int RemoteMessageView = 1;
	
	public static final String defaultServerHost = "www.school-service.example";
	/**
	 * 1883 is the standard unencrypted MQTT port and is paired here with defaultServerHost.
	 */
	public static final int defaultServerPort = 1883;
	
	/**
	 * Each product is taken in long arithmetic because of the L suffix, giving 30000 for the
	 * connect timeout, 31000 for the monitor check slot and 60000 for the XMPP keep-alive slot.
	 * These fields are not final, so any code in the process can reassign them.
	 */
	public static long MqttConnectTimeout = 30*1000L;
	public static long MqttMonitorThreadCheckSlotTime = 31*1000L;
	public static long XMPPMonitorThreadKeepAliveSlotTime = 60*1000L;
	/**
	 * Unlike the fields above, this is a bare 90 with no multiplier, so its unit is set by
	 * whatever code reads it.
	 */
	public static int MqttKeepAlive = 90;
	public static final int MqttConnRetry = 3;
	/**
	 * This is written directly as 30000, the same value as MqttConnectTimeout, but it is final and
	 * so cannot be tuned at runtime the way that field can.
	 */
	public static final long MqttReConnectTimeSlot = 30000;
	
	public static final String SubscribeSysInfo = "sysinfo";
	/**
	 * SubscribeSchool and SubcribeSelf end with a slash, so they work as prefixes that an
	 * identifier is appended to. SubscribeSysInfo and SubscribeVersion have no slash and stand
	 * alone.
	 */
	public static final String SubscribeSchool = "school/";
	public static final String SubscribeVersion = "version";
	public static final String SubcribeSelf = "user/";
	/**
	 * ProjectDataFolder has a slash at both ends, so it can sit between a base path and
	 * ImageFolder without adding separators.
	 */
	public static final String ProjectDataFolder = "/safeshool/";
	public static final String ImageFolder = "images";
	
	public static final String ManualLogin = "manualLogin";
	public static final String CheckMessage = "checkmessage";
	
	/**
	 * This array and CONTACT_ITEM_RES are paired by index: the head key goes with the head view id
	 * and the name key with the name view id. Reordering one array without the other swaps what
	 * each view shows. Being final fixes only the array references, not their elements.
	 */
	public static final String[] CONTACT_ITEM_KEYS = {KEY_CONTACT_ITEM_HEAD, KEY_CONTACT_ITEM_NAME};
	public static final int[] CONTACT_ITEM_RES = {R.id.contact_group_item_head, R.id.contact_group_item_name};
	
	/**
	 * Being final fixes only the reference. The set starts empty, its contents can change, and
	 * every user in the process shares the same instance.
	 */
	public static final Set<String> CONTACT_GROUP_SET = new HashSet<String>();
	
	public static final String KEY_NOTIFICATION_DETAIL = "informationdetail"; 
	public static final String KEY_HOMEWORK_DETAIL = "homeworkdetail";
	public static final String KEY_HOMEWORK_DETAIL_DATA = "detaildata";
	
	/**
	 * The static nested classes only namespace further keys. They hold no state and need no Config
	 * instance.
	 */
	public static class ActivityChange
	{
		public static final String AuthenRequest = "authrequest";
		public static final String ImagePath = "imagepath";
		public static final String AttendanceText = "attendancetext";
	}
	
	/**
	 * SchoolID here has a different value from JSONKey.SchoolID, so a value stored under one key
	 * cannot be read back with the other.
	 */
	public static class SchoolInfoPreferences
	{
		public static final String SchoolInfoNode = "schoolinfo";
		public static final String SubSchoolID = "subschool";
		public static final String ClassID = "class";
		public static final String SchoolID = "shcool";
	}
	
	public static class JSONKey
	{
		public static final String SchoolID = "school";
		public static final String SubSchoolID = "subschool";
		public static final String ClassID = "class";
		public static final String Success = "success";
		public static final String Status = "status";
	}
	
	public static class SenderType
	{
		public static final String School = "school";
		public static final String Subschool = "subschool";
		public static final String Class = "class";
		public static final String Teacher = "teacher";
	}
	
	/**
	 * Some names in this group do not match the local column names: IsHomework is "ishomework" and
	 * HomeworkID is "homeworkid", while the homework table uses is_homework and homework_id.
	 * Copying between the two needs an explicit mapping.
	 */
	public static class HTTP
	{
		public final static String Sender = "sender";
		public final static String TITLE = "title";
		public final static String ID = "id";
		public final static String DATE = "date";
		public final static String CONTENT = "content";
		public final static String NAME = "name";
		public final static String SUCCESS = "success";
		public final static String HOMEWORK = "homework";
		public final static String INFO = "info";
		public final static String EXAM = "exam";
		public final static String ATTENDANCE = "attendance";
		public final static String MESSAGE = "message";
		public final static String STATUS = "status";
		public final static String HomeworkID="homeworkid";
		public final static String IsHomework = "ishomework";
		public final static String HomeworkSubject = "subject";
		public final static String HomeworkDetail = "detail";
		public final static String HomeworkSender = "sender";
	}
	
	/**
	 * This is a plain static field that starts at 0, and any code in the process can change it.
	 */
	public static int currentTabItem = 0;
}
