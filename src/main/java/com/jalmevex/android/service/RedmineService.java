/*
 * Polls the Atom activity feed of each watched Redmine project, saves entries it has not seen
 * before and posts a notification for each one. Activities send add, remove, report, reset and
 * stop broadcasts. A receiver running on the main thread keeps the project list, API key and
 * server-list value for each server and answers with the updated list. onStartCommand queues one
 * message to a background HandlerThread, whose handleMessage loops until onDestroy clears
 * keepAlive and runs checkForActivities whenever the interval has passed. Each check copies a
 * server's project list, flattens each feed entry into a value map and uses the hash of the entry
 * id to skip activities already saved.
 */
package com.jalmevex.android.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.text.Html;
import android.util.Log;

import com.jalmevex.android.R;
import com.jalmevex.android.constants.RedmineGlobals;
import com.jalmevex.android.context.RedmineDatabaseManager;
import com.jalmevex.android.handler.MainActivity;
import com.jalmevex.android.handler.TicketActivity;
import com.jalmevex.android.model.Activity;
import com.jalmevex.android.ta.beans.Project;
import com.jalmevex.android.util.Formatter;
import com.jalmevex.android.util.Util;

import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RedmineService extends Service {

	// Changed by broadcasts on the main thread while a check iterates it on the service thread.
	private Map<String,List<Integer>> projectIds = new ConcurrentHashMap<String,List<Integer>>();
	/**
	 * API key per server URL, set by every add, remove and report broadcast; it is appended to
	 * each feed URL and to the database instance name.
	 */
	private HashMap<String,String> serverCredentials = new HashMap<String,String>();
	/**
	 * Server-list value per URL, passed on to TicketActivity only when a notification points at an
	 * issue.
	 */
	private HashMap<String,String> serverListKeys = new HashMap<String,String>();
	private Looper mServiceLooper;
	private ServiceHandler mServiceHandler;
	private BroadcastReceiver serviceBroadcastReceiver;
	/**
	 * Global switch taken from the last add, remove or report broadcast; a missing activateService
	 * extra reads as false and stops further checks until a later broadcast enables them.
	 */
	private Boolean activateService = Boolean.TRUE;
	
	/**
	 * True while checkForActivities runs, so handleMessage never starts a second check; the
	 * finally block resets it.
	 */
	private boolean checking = false;
	/**
	 * Guards onStartCommand so repeated starts queue only one polling loop; handleMessage clears
	 * it when its loop ends.
	 */
	private boolean running = false;
	/**
	 * Volatile because onDestroy writes it on the main thread while the polling loop on the
	 * handler thread reads it on each pass.
	 */
	private volatile boolean keepAlive = true;
	
	private RedmineDatabaseManager databaseManager;
	
	@Override
	public void onCreate() {
		// Installed before any feed is fetched, because fetching only begins later on the handler
		// thread.
		Util.installDefaultHttpsSocketFactory();

		// Feeds are fetched and parsed on this background thread rather than on the main thread.
		HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		mServiceLooper = thread.getLooper();
		// Constructing the handler also registers the broadcast receiver and creates the database
		// manager, so both exist before any start command arrives.
		mServiceHandler = new ServiceHandler(mServiceLooper);
		Log.d("RedmineService new ServiceHandler initialized!", "RedmineService new ServiceHandler initialized!"+Formatter.formatDateWithTime(new Date(System.currentTimeMillis())));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A second start while the loop is active only returns START_STICKY, which lets the system
		// restart the service after it is killed.
		if(!running) {
			running = true;
			keepAlive = true;
			Message msg = mServiceHandler.obtainMessage();
			msg.arg1 = startId;
			mServiceHandler.sendMessage(msg);
		}
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		running = false;
		// Ends the while loop in handleMessage on its next pass; quitting the looper alone would
		// not interrupt a message that is already being handled.
		keepAlive = false;
		mServiceLooper.quit();
		unregisterReceiver(serviceBroadcastReceiver);
	}

	public IBinder onBind(Intent intent) {
		return null;
	}

	private final class ServiceHandler extends Handler {
		
		/**
		 * Creates the empty list once per URL so that later get calls for that URL never return
		 * null; a null URL throws, because ConcurrentHashMap rejects null keys.
		 */
		private void initProjectIdsForRedmineUrl(String _redmineUrl) {
			if(!projectIds.containsKey(_redmineUrl)) {
				projectIds.put(_redmineUrl, new Vector<Integer>());
			}
		}
		
		private void addProjectId(Integer _projectId, String _redmineUrl) {
			// Requires initProjectIdsForRedmineUrl first. Duplicates are kept, so adding the same
			// id twice makes each check visit that project twice, although the saved hash ids
			// still prevent a second notification.
			projectIds.get(_redmineUrl).add(_projectId);
		}
		
		private void removeProjectId(Integer _projectId, String _redmineUrl) {
			// _projectId is an Integer, so List.remove(Object) removes the first equal value
			// rather than the element at that index; removing an id that is absent changes
			// nothing.
			projectIds.get(_redmineUrl).remove(_projectId);
		}

		public ServiceHandler(Looper looper) {
			super(looper);
			
			initBroadcastReceiver();
			databaseManager = new RedmineDatabaseManager(RedmineService.this, true, false,"");
		}
		
		private void initBroadcastReceiver() {
			serviceBroadcastReceiver = new RedmineBroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {
					Log.d("RedmineService received broadcast: ",intent.getAction());					
					// All five actions share this one receiver, and each branch reads its own
					// extras.
					if(intent.getAction().equals(RedmineGlobals.ACTIVITY_SERVICE_ADD_PROJECT_ID)) {
						// getInt yields 0 when projectId is absent, so 0 is then stored as a
						// project id.
						Integer projectId = intent.getExtras().getInt("projectId");
						String redmineUrl = intent.getExtras().getString("redmineUrl");
						initProjectIdsForRedmineUrl(redmineUrl);
						String apiAccessKey = intent.getExtras().getString("apiAccessKey");
						serverCredentials.put(redmineUrl,apiAccessKey);
						serverListKeys.put(redmineUrl,intent.getExtras().getString("serverList"));
						activateService = intent.getExtras().getBoolean("activateService");
						Log.d("RedmineBroadcastReceiver ACTIVITY_SERVICE_ADD_PROJECT_ID received: ", " activateService = "+String.valueOf(activateService));
						addProjectId(projectId,redmineUrl);
						Log.d("RedmineBroadcastReceiver: ", projectId+" added!");
						// Replies with the full list for this URL so the sender can refresh its
						// view.
						sendBroadcastUpdated(redmineUrl);
					}
					else if(intent.getAction().equals(RedmineGlobals.ACTIVITY_SERVICE_REMOVE_PROJECT_ID)) {
						Integer projectId = intent.getExtras().getInt("projectId");
						String redmineUrl = intent.getExtras().getString("redmineUrl");
						initProjectIdsForRedmineUrl(redmineUrl);
						String apiAccessKey = intent.getExtras().getString("apiAccessKey");
						serverCredentials.put(redmineUrl,apiAccessKey);
						serverListKeys.put(redmineUrl,intent.getExtras().getString("serverList"));
						activateService = intent.getExtras().getBoolean("activateService");
						Log.d("RedmineBroadcastReceiver ACTIVITY_SERVICE_REMOVE_PROJECT_ID received: ", " activateService = "+String.valueOf(activateService));
						removeProjectId(projectId,redmineUrl);
						Log.d("RedmineBroadcastReceiver: ", projectId+" removed!");
						sendBroadcastUpdated(redmineUrl);
					}	
					else if(intent.getAction().equals(RedmineGlobals.ACTIVITY_SERVICE_REPORT)) {
						Log.d("RedmineBroadcastReceiver: ", " RedmineService reports!");
						// Registers the URL if it is new and replies with its current list without
						// changing any projects; serverList is not updated here.
						String redmineUrl = intent.getExtras().getString("redmineUrl");
						serverCredentials.put(redmineUrl,intent.getExtras().getString("apiAccessKey"));
						activateService = intent.getExtras().getBoolean("activateService");
						Log.d("RedmineBroadcastReceiver ACTIVITY_SERVICE_REPORT received: ", " activateService = "+String.valueOf(activateService));
						initProjectIdsForRedmineUrl(redmineUrl);
						sendBroadcastUpdated(redmineUrl);
					}
					else if(intent.getAction().equals(RedmineGlobals.ACTIVITY_SERVICE_RESET)) {
						// Reset sends no reply, and the next check finds no servers until projects
						// are added again.
						projectIds.clear();
						serverCredentials.clear();
						serverListKeys.clear();
					}
					else if(intent.getAction().equals(RedmineGlobals.ACTIVITY_SERVICE_STOP_SELF)) {
						// Leads to onDestroy, which ends the loop and unregisters this receiver.
						stopSelf();
					}
				}
				
			};
			// Registered without a handler, so onReceive runs on the main thread while checks run
			// on the handler thread.
			registerReceiver(serviceBroadcastReceiver, new IntentFilter(RedmineGlobals.ACTIVITY_SERVICE_ADD_PROJECT_ID));
			registerReceiver(serviceBroadcastReceiver, new IntentFilter(RedmineGlobals.ACTIVITY_SERVICE_REMOVE_PROJECT_ID));
			registerReceiver(serviceBroadcastReceiver, new IntentFilter(RedmineGlobals.ACTIVITY_SERVICE_RESET));
			registerReceiver(serviceBroadcastReceiver, new IntentFilter(RedmineGlobals.ACTIVITY_SERVICE_STOP_SELF));
			registerReceiver(serviceBroadcastReceiver, new IntentFilter(RedmineGlobals.ACTIVITY_SERVICE_REPORT));
		}
		
		private void sendBroadcastUpdated(String _redmineUrl) {
			Intent intent = new Intent(RedmineGlobals.ACTIVITY_SERVICE_PROJECTLIST_UPDATED);
			ArrayList<Integer> projectIdList = new ArrayList<Integer>();
			// Copies into an ArrayList because putIntegerArrayListExtra needs that type; the URL
			// must already be initialised, or get returns null.
			projectIdList.addAll(projectIds.get(_redmineUrl));
			intent.putIntegerArrayListExtra("projectIds", projectIdList);
			intent.putExtra("activateService", activateService);
			Log.d("RedmineBroadcastReceiver.sendBroadcastUpdated: ", " activateService = "+String.valueOf(activateService));
			RedmineService.this.sendBroadcast(intent);
		}

		private synchronized void checkForActivities() {
			try {
				checking = true;
				Iterator<String> redmineUrls = projectIds.keySet().iterator();
				while (redmineUrls.hasNext()) {
					String redmineUrl = redmineUrls.next();
					// Picks the database by server and API key, keeping only the letters and
					// digits of the URL, so URLs that differ only in punctuation, such as a
					// trailing slash, share one instance.
					databaseManager.setRedmineInstance(redmineUrl.replaceAll("[^a-zA-Z0-9]","") + "-" + serverCredentials.get(redmineUrl));
					List<Integer> projectIdsWork = new Vector<Integer>();
					// Works on a copy so that broadcasts adding or removing ids during a long
					// check do not disturb this loop.
					projectIdsWork.addAll(projectIds.get(redmineUrl));
					Log.d("RedmineService.checkForActivities projectIds.size=", String.valueOf(projectIds.size()));
					for (int projectId : projectIdsWork) {
						try {
							Log.d("Check Project for new Activities: ", String.valueOf(projectId));
							// A null project or any fetch or parse failure lands in the
							// per-project catch below, and the loop moves on to the next id.
							Project project = databaseManager.getProjectById(projectId);
							Log.d("Project.getIdentifier() = ", String.valueOf(project.getIdentifier()));
							if(!Util.isEmptyOrNull(project.getIdentifier())) {
								DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
								DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
								URI uri = new URI(redmineUrl + "/projects/" + project.getIdentifier() + "/activity.atom?key=" + serverCredentials.get(redmineUrl));
								Log.d("Call RSS = ", redmineUrl + "/projects/" + project.getIdentifier() + "/activity.atom");
								Document doc = dBuilder.parse(uri.toString());
								doc.getDocumentElement().normalize();
								// getElementsByTagName searches the whole document, so every entry
								// element is visited at any depth.
								NodeList entryList = doc.getElementsByTagName("entry");
								int entryCount = entryList.getLength();
								for (int s = 0; s < entryCount; s++) {
									try {
										Node entryNode = entryList.item(s);
										Log.d("NEW NODE: ", "--- NEW NODE: "+entryNode.getNodeName());
										HashMap<String,String> activityValues = new HashMap<String,String>();
										// Defaults keep absent fields as empty strings instead of
										// null; id has no default, so an entry without an id fails
										// at hashCode and is skipped by the catch below.
										activityValues.put("projectId", String.valueOf(projectId));
										activityValues.put("name", "");
										activityValues.put("email", "");
										activityValues.put("link", "");
										activityValues.put("content", "");
										activityValues.put("title", "");
										activityValues.put("updated", "");
										// Applied last so that parsed values override the
										// defaults.
										activityValues.putAll(getNormalizedValueMapFromNode(entryNode));
									
										Log.d("NEW NODE READ! ", "--- NEW NODE READ! ");
										Activity activity = getActivityFromValueMap(activityValues);
										// The hash of the entry id is the key for spotting
										// duplicates: an entry found in an earlier check is
										// skipped, so each activity is notified once. Saving
										// before notifying means a failed notification is not
										// retried.
										if(databaseManager.getActivityById(activity.getHashCodeId()) == null) {
											Log.d("NEW Activity mapped! hashCodeId = ", String.valueOf(activity.getHashCodeId()));
											databaseManager.saveActivity(activity,true);
											createNotification(activity,project,redmineUrl);										
										}
										else {
											Log.d("NEW Activity allready exists in database! = ", String.valueOf(activity.getHashCodeId()));
										}
									}
									catch (Exception e) {
										// A bad entry is logged and skipped, and the remaining
										// entries of the feed are still processed.
										Log.d(e.getClass().getSimpleName(),e.getMessage(),e);
									}
								}
							}
						}
						catch (Exception e) {
							// one failing feed or project does not stop the check of the others
							Log.e("RedmineService.checkForActivities failed for project "+projectId, e.getMessage(), e);
						}
					}
				}
				
			} catch (Exception e) {
				Log.e("RedmineService.checkForActivities failed!", e.getMessage(),e);
			}
			finally {
				Log.d("RedmineService.checkForActivities finished!", "RedmineService.checkForActivities finished!");
				// Cleared even after an exception; otherwise handleMessage would never start
				// another check.
				checking = false;
			}
		}
		
		/**
		 * Merges the maps of all nodes in order, so a later child with the same name overwrites an
		 * earlier one.
		 */
		private HashMap<String,String> getNormalizedValueMapFromNodeList(NodeList _nodeList) {
			HashMap<String,String> values = new HashMap<String,String>();
			int nodeCount = _nodeList.getLength();
			for (int s = 0; s < nodeCount; s++) {
				values.putAll(getNormalizedValueMapFromNode(_nodeList.item(s)));
			}
			return values;
		}
		
		/**
		 * Flattens an entry into name-to-text pairs. Entry and author are recursed into, so the
		 * author's name and email land under the plain keys name and email. Any other element
		 * contributes the text of its first child. Non-element nodes such as whitespace text yield
		 * an empty map, and an element without children adds nothing, which leaves the preset
		 * default in place.
		 */
		private HashMap<String,String> getNormalizedValueMapFromNode(Node _node) {
			HashMap<String,String> values = new HashMap<String,String>();
			if (_node.getNodeType() == Node.ELEMENT_NODE) {
				if((_node.getNodeName().equals("entry") || _node.getNodeName().equals("author")) && _node.hasChildNodes()) {
					Log.d("NODE name '"+_node.getNodeName(), " has child nodes!");
					values.putAll(getNormalizedValueMapFromNodeList(_node.getChildNodes()));
				}
				else {
					Element element = (Element) _node;
					if(element.hasChildNodes()) {
						NodeList fstNm = element.getChildNodes();
						Log.d("NODE name: '"+_node.getNodeName()+"'", " = '"+Formatter.format(fstNm.item(0).getNodeValue())+"'");
						values.put(_node.getNodeName().trim(), Formatter.format(fstNm.item(0).getNodeValue()));
					}
				}
			}
			return values;
		}
		
		private Activity getActivityFromValueMap(HashMap<String,String> _activityValues) throws NumberFormatException, ParseException {
			// The hashCode of the id string is the numeric key used for the database lookup, the
			// notification id and the PendingIntent request code, so two ids with equal hashes are
			// treated as one activity.
			Activity activity = new Activity(
				_activityValues.get("id").hashCode(),		
				_activityValues.get("id"),
				Integer.valueOf(_activityValues.get("projectId")), 
				_activityValues.get("title"),
				_activityValues.get("link"),
				RedmineGlobals.RSS_DATETIME_FORMAT.parse(_activityValues.get("updated")),
				_activityValues.get("name"),
				_activityValues.get("email"),
				_activityValues.get("content")
			);
			return activity;
		}			
		
		private void createNotification(Activity _activity, Project _project, String _redmineUrl) {
			String ns = Context.NOTIFICATION_SERVICE;
			NotificationManager mNotificationManager = (NotificationManager) RedmineService.this.getSystemService(ns);
			
			int icon = R.drawable.logo_headline;
			// Built only to carry the ticker text and time, which the builder below copies.
			Notification notification = new Notification(icon,RedmineService.this.getResources().getString(R.string.activities) + " - " + RedmineService.this.getResources().getString(R.string.project) + " '" + _project.getName() + "'", _activity.getUpdated().getTime());
			
			// Pulls out the digits after /issues/; for example, an id ending in /issues/42#note-3
			// gives 42. Without a match, replaceAll returns the id unchanged, which fails the
			// digit test and opens MainActivity.
			String issueId = _activity.getId().replaceAll("(^.*/issues/)([0-9]{1,})(.*)","$2");
			Intent intent = null;
			if(!issueId.matches("[0-9]+")) {				
				intent = new Intent(RedmineService.this, MainActivity.class);
			}
			else {
				intent = new Intent(RedmineService.this, TicketActivity.class);
				
				intent.putExtra("issueId", Integer.valueOf(issueId));
				intent.putExtra("serverList", serverListKeys.get(_redmineUrl));
				Log.d("Intent for issueId: '"+issueId+"'", " defined!");
			}
			// If the target activity is already in the task, the activities above it are closed
			// rather than stacked on.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		
			
			// Using the hash id as request code keeps the PendingIntents of different activities
			// apart; intents that differ only in extras would otherwise share one.
			PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), _activity.getHashCodeId(), intent, 0);
			
			notification = new Notification.Builder(getApplicationContext()).setSmallIcon(icon).setTicker(notification.tickerText).setWhen(notification.when)
					.setContentTitle(Html.fromHtml(_activity.getTitle())).setContentText(Html.fromHtml(_activity.getContent())).setContentIntent(contentIntent).build();
			
			// Reusing the hash id means a repeated notify for the same activity replaces its
			// notification instead of adding another.
			mNotificationManager.notify(_activity.getHashCodeId(), notification);
		}
		
		/**
		 * 
		 * @return true wenn WiFi erreichbar
		 */
		public boolean isWifiConnected(){
		  // Only the Wi-Fi network is queried, whichever network is active; handleMessage uses the
		  // result to choose the shorter interval.
		  final ConnectivityManager conMan = (ConnectivityManager) RedmineService.this.getSystemService(Context.CONNECTIVITY_SERVICE);
		  NetworkInfo networkInfo = conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		  return (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected());
		}
		
		/**
		 * 
		 * @return true wenn Internet-Verbindung (mobil oder W-LAN) verfügbar und aktiv
		 */
		public boolean isDeviceConnected() {
		 // Looks at whichever network is active, mobile or Wi-Fi.
		 final ConnectivityManager conMan = (ConnectivityManager) RedmineService.this.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
		  return (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected());
		}
		
		/**
		 * 
		 * @return true wenn im Roaming
		 */
		public boolean isRoaming()
		{
		 final ConnectivityManager conMan = (ConnectivityManager) RedmineService.this.getSystemService(Context.CONNECTIVITY_SERVICE);
		 NetworkInfo networkInfo = conMan.getActiveNetworkInfo();
		  // No active network counts as not roaming.
		  return networkInfo != null ? networkInfo.isRoaming() : false;
		}
		

		@Override
		public void handleMessage(Message msg) {
			// Starting from the current time means the first check runs only after one full
			// interval, for example more than 600000 ms after start when on Wi-Fi.
			long before = System.currentTimeMillis();
			Log.d("RedmineService starts!", "RedmineService starts! "+Formatter.formatDateWithTime(new Date(before)));
			try {
				// The loop re-reads the clock and the Wi-Fi state on every pass until keepAlive is
				// cleared; any exception ends it.
				while(keepAlive) {
					// The interval is chosen again on each pass, so moving onto Wi-Fi after 15
					// minutes without it triggers the overdue check at once.
					final long now = System.currentTimeMillis(); 
					// check every 10 minutes on WiFi, every 30 minutes otherwise
					if ( before < now - ( (isWifiConnected()) ?  600000L : RedmineGlobals.ACTIVITY_SERVICE_CRON_INTERVAL ) ) {
						// Updated before the check, so the next interval counts from the start of
						// this check rather than its end, and it resets even when the check is
						// skipped.
						before = now;	
						Log.d("RedmineService ", "new CronJob stareted at "+Formatter.formatDateWithTime(new Date(before)));
						if(!checking && activateService) {
							checkForActivities();
						}
						Log.d("RedmineService ", "CronJob finished at "+Formatter.formatDateWithTime(new Date(before)));
					}
				}
			} catch (Exception e) {
				Log.e(e.getClass().getSimpleName(),e.getMessage(),e);
			}
			Log.d("RedmineService ends!", "RedmineService ends! "+Formatter.formatDateWithTime(new Date(System.currentTimeMillis())));
			// Clearing running lets a later onStartCommand queue a new loop; stopSelf with this
			// start id stops the service only if no newer start request has arrived.
			running = false;
			stopSelf(msg.arg1);
		}
	}
}
