/*
 * Exercises login, download, upload, auto sync, sync all and upload errors through the app's menus
 * against the SyncServer class, which is started once in this JVM. The connector is installed
 * before each test, and the purchase flag and activity counter are reset because they are static.
 * Each test signs in only by storing credentials in the application; the server checks them on
 * every request. A second client talks to the same server through RestfulHelper to plant or read
 * lists as another device would. Alerts left by background work are read after TestSupport.idle
 * has let the worker threads finish.
 */
package com.solsazo.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solsazo.common.DataHelper;
import com.solsazo.common.ListApplication;
import com.solsazo.common.Preferences;
import com.solsazo.packinglist.Checklist;
import com.solsazo.packinglist.MainMenuActivity;
import com.solsazo.packinglist.PackingList;
import com.solsazo.packinglist.PackingListApplication;
import com.solsazo.packinglist.R;
import com.solsazo.packinglist.TestSupport;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/**
 * Cloud sync as a buyer of the Cloud Connector sees it: the connector's provider is installed and
 * the stand-in sync server (stubs/SyncServer.java) runs on localhost. Each test has its own account.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudSyncTest
{
	private static final String PASSWORD = "secret";
	/**
	 * One account per test, all registered when the server starts; the server keeps every list in
	 * memory for the whole class run and answers GetSharedLists only with the caller's own lists,
	 * so tests cannot see one another's lists.
	 */
	private static final String[] USERS = { "login", "download", "upload", "autosync", "syncall", "lifecycle", "errors", "other" };

	// the stand-in server, on the port the build points RestfulHelper at (pom.xml, listsync.server)
	@BeforeClass
	public static void startServer() throws Exception
	{
		// The first argument is the port taken from the listsync.server system property's URI;
		// each further argument is an email:password pair built from USERS.
		ArrayList<String> args = new ArrayList<String>(Collections.singletonList(String.valueOf(URI.create(System.getProperty("listsync.server")).getPort())));
		for (String user : USERS)
			args.add(user + "@example.com:" + PASSWORD);
		// SyncServer has no package, and Java code in a named package cannot import such a class,
		// so main is found and invoked reflectively; main returns once the HTTP server has
		// started, and it keeps serving for the rest of the run.
		Class.forName("SyncServer").getMethod("main", String[].class).invoke(null, (Object) args.toArray(new String[0]));
	}

	/**
	 * Holds the static purchase flag from before the test so that restore can put it back.
	 */
	private boolean needPurchase;

	// the purchase: the connector's provider and package (version code 2) are installed
	@Before
	public void installConnector()
	{
		TestSupport.reset();
		// Registers the connector's content provider under its authority so the app can resolve
		// it.
		Robolectric.setupContentProvider(CloudConnectorProvider.class, CloudConnectorProvider.PROVIDER_NAME);
		PackageInfo connector = new PackageInfo();
		connector.packageName = CloudConnectorProvider.PROVIDER_NAME;
		connector.versionCode = 2;
		// Installing a package with this name and version code 2 makes the package manager report
		// the connector as present.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(connector);
		needPurchase = PackingListApplication.needPurchaseCloudConnector;
		// With the flag off, the app uses the cloud features instead of asking for the purchase.
		PackingListApplication.needPurchaseCloudConnector = false;
		// static, so left over from other tests
		PackingListApplication.listSaved = false;
		// Calls stopActivity until the static counter reads zero, so counts left by activities
		// from earlier tests do not carry into this one.
		while (ListApplication.getActivityCounter() > 0)
			ListApplication.stopActivity();
	}

	@After
	public void restore()
	{
		// Puts back the static flag so that tests in other classes see the value they started
		// with.
		PackingListApplication.needPurchaseCloudConnector = needPurchase;
	}

	@Test
	public void logIn() throws Exception
	{
		MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.login);
		Dialog login = ShadowDialog.getLatestDialog();
		((EditText) login.findViewById(R.id.editTextEmail)).setText("login@example.com");
		((EditText) login.findViewById(R.id.editTextPassword)).setText("wrong");
		login.findViewById(R.id.buttonLogin).performClick();
		// The login request runs on a background thread; idle waits for it and then runs its
		// result on the main looper.
		TestSupport.idle();
		// The wrong password makes the server's credential check fail, and the dialog stays open
		// and shows the error.
		assertEquals("Invalid email or password", ((TextView) login.findViewById(R.id.textViewError)).getText().toString());

		((EditText) login.findViewById(R.id.editTextPassword)).setText(PASSWORD);
		login.findViewById(R.id.buttonLogin).performClick();
		TestSupport.idle();
		// On success the dialog closes and the credentials are stored in the application.
		assertFalse(login.isShowing());
		assertEquals("login@example.com", app().getUserId_2());
		assertEquals(PASSWORD, app().getPassword());
	}

	@Test
	public void downloadListUploadedByAnotherDevice() throws Exception
	{
		signIn("download@example.com");
		// The list is created on the server by the second client, so the only way it reaches this
		// device is through the download.
		otherDeviceAdds("download@example.com", "Camping Trip");
		MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.downloadList);
		// The download dialog lists the account's server lists; tapping a row downloads that list.
		clickItem(shown("Camping Trip"), "Camping Trip");
		shown(activity.getString(R.string.messageListIsDownloaded));
		// Pegs comes from the content that otherDeviceAdds uploads.
		assertTrue(localFile("Camping Trip").contains("Pegs"));

		// with no room left on the storage the list is not saved, and the alert says so
		otherDeviceAdds("download@example.com", "Ski Trip");
		// Reports zero free and available blocks, so the free-space check done before each save
		// fails.
		ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().getExternalFilesDir(null), 100000, 0, 0);
		shadowOf(activity).clickMenuItem(R.id.downloadList);
		clickItem(shown("Ski Trip"), "Ski Trip");
		shown(activity.getString(R.string.messageListIsDownloadedButFailedToSave));
		// localFile gives an empty string when the file does not exist, so this checks that no
		// file was written.
		assertEquals("", localFile("Ski Trip"));
	}

	@Test
	public void uploadNewListThenChange() throws Exception
	{
		signIn("upload@example.com");
		// The list has no server id yet, so the first upload below adds it to the server.
		PackingList packingList = openList(Robolectric.buildActivity(MainMenuActivity.class).setup().get(), "Survival Kit").get();
		shadowOf(packingList).clickMenuItem(R.id.uploadList);
		shown("Survival Kit" + packingList.getString(R.string.messageListIsUpdated)).dismiss();
		// A first upload creates exactly one list on the server.
		assertEquals(1, serverLists("upload@example.com").size());

		((EditText) packingList.findViewById(R.id.categoryEditText)).setText("Headlamp");
		packingList.findViewById(R.id.addButton).performClick();
		// This time the list carries the server id from the first upload, so it is merged rather
		// than added, and the count stays at one.
		shadowOf(packingList).clickMenuItem(R.id.uploadList);
		shown("Survival Kit" + packingList.getString(R.string.messageListIsUpdated));
		assertEquals(1, serverLists("upload@example.com").size());
		assertTrue(otherDeviceDownloads("upload@example.com", "Survival Kit").contains("Headlamp"));
	}

	@Test
	public void chooseListsForAutoSync() throws Exception
	{
		signIn("autosync@example.com");
		MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.chooseListsForAutoSync);
		// The choice dialog is a list of the local lists; clicking a row checks it before OK is
		// pressed.
		AlertDialog choice = shown("Survival Kit");
		clickItem(choice, "Survival Kit");
		choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Confirming the choice uploads the chosen list at once, which leaves this alert.
		shown("Survival Kit" + activity.getString(R.string.messageListIsUpdated));
		assertTrue(app().isListSelected(Preferences.SELECTED_LISTS_FOR_AUTOSYNC, "Survival Kit"));
		assertEquals("Survival Kit", serverLists("autosync@example.com").get(0).getListName());
	}

	@Test
	public void syncAll() throws Exception
	{
		signIn("syncall@example.com");
		MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		shadowOf(activity).clickMenuItem(R.id.syncAll);
		// button1 is the dialog's positive button, which confirms syncing every list.
		ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
		shown("Survival Kit" + activity.getString(R.string.messageListIsUpdated));
		ArrayList<String> names = new ArrayList<String>();
		for (ListContent list : serverLists("syncall@example.com"))
			names.add(list.getListName());
		ArrayList<String> files = DataHelper.getFiles();
		// Server order follows the order of upload, while file order depends on the file system,
		// so both lists are sorted before they are compared.
		Collections.sort(names);
		Collections.sort(files);
		assertEquals(files, names);
	}

	@Test
	public void syncOnStartAndStop() throws Exception
	{
		String user = "lifecycle@example.com";
		signIn(user);
		// Stored before the main menu starts, so its start already sees the list selected for auto
		// sync.
		app().addSelectedListNames(Preferences.SELECTED_LISTS_FOR_AUTOSYNC, "Survival Kit");
		// start: the list chosen for auto sync goes up
		MainMenuActivity activity = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		TestSupport.idle();
		// After the upload the local file holds the server id (list_guid), and the server holds
		// one list.
		assertTrue(localFile("Survival Kit").contains("list_guid") && serverLists(user).size() == 1);

		// another device changes it; opening the list brings the change
		ListContent server = RestfulHelper.parseResponse(otherDevice(MessageXmlFormat.RequestMessage.DownloadSingleSharedList.RequestUrlPath, user,
				RestfulHelper.getWrapperForDownload(serverLists(user).get(0).getListID(), ""))).getListContents().get(0);
		// Merges a copy with an extra Compass category under the current cache id, which the
		// server stores as its new copy with a new cache id.
		otherDevice(MessageXmlFormat.RequestMessage.MergeLocalToServer.RequestUrlPath, user, RestfulHelper.getWrapperForUpdate("Survival Kit",
				"Packinglist", server.getListID(), user, server.getListCacheID(), server.getListContent().replace("</packingList>", "<category name='Compass'/></packingList>")));
		// Opening the auto-synced list fetches the server's newer copy, which is written to the
		// local file.
		ActivityController<PackingList> packingList = openList(activity, "Survival Kit");
		TestSupport.idle();
		assertTrue(localFile("Survival Kit").contains("Compass"));

		// stop: a change made on this device goes up
		((EditText) packingList.get().findViewById(R.id.categoryEditText)).setText("Stove");
		packingList.get().findViewById(R.id.addButton).performClick();
		// Stopping the list screen triggers the upload of the local change.
		packingList.pause().stop();
		TestSupport.idle();
		assertTrue(otherDeviceDownloads(user, "Survival Kit").contains("Stove"));
	}

	@Test
	public void uploadErrors() throws Exception
	{
		signIn("errors@example.com");
		// The account already holds a server list with this name, and the local list has no server
		// id, so the upload is an add.
		otherDeviceAdds("errors@example.com", "Survival Kit");
		PackingList packingList = openList(Robolectric.buildActivity(MainMenuActivity.class).setup().get(), "Survival Kit").get();
		String failed = packingList.getString(R.string.messageFailToUploadList);

		// add: the name is taken on the server
		shadowOf(packingList).clickMenuItem(R.id.uploadList);
		// The add is refused because names are compared case-insensitively among the user's own
		// lists.
		shown("Survival Kit" + packingList.getString(R.string.messageDuplicateNameOnServer)).dismiss();

		// merge of a list the server has no match for (it belongs to another account)
		signIn("other@example.com");
		shadowOf(packingList).clickMenuItem(R.id.uploadList);
		shown(packingList.getString(R.string.messageListIsUpdated)).dismiss();
		signIn("errors@example.com");
		// The server finds the id but the list's creator is the other account, so the merge
		// reports no matching list.
		shadowOf(packingList).clickMenuItem(R.id.uploadList);
		shown(failed + packingList.getString(R.string.messageSharedListError)).dismiss();

		// merge with a wrong password
		app().setPassword("wrong");
		shadowOf(packingList).clickMenuItem(R.id.uploadList);
		shown(failed + packingList.getString(R.string.messageInvalidEmailPassword));
	}

	private static PackingListApplication app()
	{
		// Robolectric creates the Application named in the manifest, which is a
		// PackingListApplication.
		return (PackingListApplication) RuntimeEnvironment.getApplication();
	}

	private static void signIn(String user)
	{
		// Only stores the credentials; nothing is checked until the next server request.
		app().setUserId(user);
		app().setPassword(PASSWORD);
	}

	// taps the list's row in the main menu and starts the screen it asks for
	private static ActivityController<PackingList> openList(MainMenuActivity activity, String name) throws Exception
	{
		// Unlike TestSupport.openList, this returns the controller, so a test can drive the list
		// screen's pause and stop.
		ListView lists = activity.findViewById(R.id.list);
		for (int i = 0; i < lists.getAdapter().getCount(); i++)
			if (((Checklist) lists.getAdapter().getItem(i)).getName().equals(name))
				lists.performItemClick(null, i, i);
		TestSupport.idle();
		// Builds the list screen from the intent the main menu asked for; if no row matched, the
		// next started intent may be missing or belong to another screen.
		ActivityController<PackingList> packingList = Robolectric.buildActivity(PackingList.class, shadowOf(activity).getNextStartedActivity()).setup();
		TestSupport.idle();
		return packingList;
	}

	private static String localFile(String name)
	{
		try
		{
			// The file name is the list name plus .xml under the app's data folder.
			return new String(Files.readAllBytes(new File(DataHelper.FULLPATH, name + ".xml").toPath()), "UTF-8");
		}
		catch (Exception ex)
		{
			// A missing or unreadable file gives an empty string, which the tests use as "not
			// saved".
			return "";
		}
	}

	// the same user on another device, talking to the server through the connector's own wire helpers
	private static String otherDevice(String request, String user, String body)
	{
		// Posts straight to the service path with the given user and the shared test password,
		// bypassing the app.
		return RestfulHelper.HttpPostMethod(URI.create(RestfulHelper.MANAGELIST_SERVICE_URI + request), user, PASSWORD, body);
	}

	private static void otherDeviceAdds(String user, String name)
	{
		// Adds a list with one Tent category holding a Pegs item, typed Packinglist like the app's
		// own lists.
		otherDevice(MessageXmlFormat.RequestMessage.AddListToServer.RequestUrlPath, user, RestfulHelper.getWrapperForInsert(name, "Packinglist", user,
				"<root><packingList><category name='Tent'><item name='Pegs'/></category></packingList></root>"));
	}

	private static String otherDeviceDownloads(String user, String name)
	{
		// Looks up the list's id by name, then downloads that list and returns its content; an
		// empty string means no list by that name.
		for (ListContent list : serverLists(user))
			if (list.getListName().equals(name))
				return RestfulHelper.parseResponse(otherDevice(MessageXmlFormat.RequestMessage.DownloadSingleSharedList.RequestUrlPath, user,
						RestfulHelper.getWrapperForDownload(list.getListID(), ""))).getListContents().get(0).getListContent();
		return "";
	}

	private static ArrayList<ListContent> serverLists(String user)
	{
		// Asks for the account's Packinglist lists; the server returns only lists created by that
		// account.
		return RestfulHelper.parseResponseForLists(otherDevice(MessageXmlFormat.RequestMessage.GetSharedLists.RequestUrlPath, user,
				RestfulHelper.getWrapperForGetLists("Packinglist"))).getListContents();
	}

	// the alert the finished work left on screen
	private static AlertDialog shown(String text)
	{
		// Idles first so that the background work has finished and its alert is the latest dialog.
		TestSupport.idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		String texts = dialog == null ? "" : texts(dialog.getWindow().getDecorView());
		// On failure the assertion message shows every text that was found in the dialog.
		assertTrue(texts, dialog instanceof AlertDialog && dialog.isShowing() && texts.contains(text));
		return (AlertDialog) dialog;
	}

	private static void clickItem(AlertDialog dialog, String text)
	{
		ListView items = dialog.getListView();
		// Clicks every row whose item text matches; when none matches, nothing happens and no
		// error is raised.
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(text))
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
	}

	private static String texts(View view)
	{
		StringBuilder texts = new StringBuilder();
		if (view instanceof TextView)
			texts.append(((TextView) view).getText()).append('\n');
		// A ListView's entries are read from its adapter items, because its row views may not
		// exist; its children are then not visited, which the else enforces.
		if (view instanceof ListView)
			for (int i = 0; i < ((ListView) view).getAdapter().getCount(); i++)
				texts.append(((ListView) view).getAdapter().getItem(i)).append('\n');
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts.append(texts(((ViewGroup) view).getChildAt(i)));
		// Texts are joined with newlines in tree order, so the message and title of an alert both
		// appear.
		return texts.toString();
	}
}
