package com.quanemex.gameconnect.api;

import static com.quanemex.monstertakt.UnityHost.unityMessages;
import static com.quanemex.monstertakt.UnityHost.waitFor;
import static com.quanemex.monstertakt.UnityHost.waitForUnity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.quanemex.gameconnect.api.auth.GCAuthRequestHandler;
import com.quanemex.gameconnect.api.auth.GCAuthenticatorService;
import com.quanemex.gameconnect.api.core.GCArchive;
import com.quanemex.gameconnect.api.util.GCUtil;
import com.quanemex.monstertakt.MyPlayerProxyActivity;
import com.quanemex.monstertakt.UnityHost;
import com.quanemex.stubs.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

/** GameConnect's jobs, through the bridge where Unity calls the bridge, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GameConnectTest {
	private static final String EMAIL = "player@example.com";

	private StandInServer server;
	private Activity game;
	private MyPlayerProxyActivity bridge;

	@Before
	public void launchAndInitialize() throws Exception {
		server = new StandInServer().start();
		// GCArchive keeps its params statically across tests, so they are cleared before
		// initialize to stop one test's settings leaking into the next.
		GCArchive.getParams().clear();
		game = UnityHost.launch();
		bridge = MyPlayerProxyActivity.instance();
		bridge.initialize("key", "secret", "http://127.0.0.1:" + server.port() + "/api", false, game);
	}

	@After
	public void stopServer() throws Exception {
		server.stop();
	}

	@Test
	public void initializeNamesTheMissingItem() {
		// Each call leaves out exactly one item and expects an Error whose message names that
		// item.
		assertInitializeFails("Missing context", "key", "secret", null);
		assertInitializeFails("Missing Consumer Key", null, "secret", game);
		assertInitializeFails("Missing Consumer Secret", "key", null, game);
	}

	@Test
	public void callBeforeInitializeThrows() {
		// Clearing the params undoes the setup's initialize, so userExists runs as on a fresh
		// start and has to throw an Error.
		GCArchive.getParams().clear();
		try {
			new GCPlatform().userExists();
			fail();
		} catch (Error e) {
			assertTrue(e.getMessage().contains("must be initialized"));
		}
	}

	@Test
	public void firstAuthenticateCreatesAUserAndStoresItsCredentials() throws Exception {
		assertFalse(new GCPlatform().userExists());

		bridge.authenticate();

		// The first OnSupported carries the status JSON as its text.
		assertEquals("{\"status\": 200}", waitForUnity("OnSupported", 1));
		assertTrue(new GCPlatform().userExists());
		// The friend code is expected to be exactly eight digits.
		assertTrue(GCPlatform.getFriendCode().matches("\\d{8}"));
		SharedPreferences prefs = game.getSharedPreferences("GCSharedPreferences", Context.MODE_PRIVATE);
		// The preferences may be written after the callback, so the test waits for the last
		// credential key before reading any of them.
		waitFor(() -> prefs.contains("mobileAccessTokenSecret"));
		String token = accountData("mobileAccessToken");
		assertEquals(GCArchive.get("mobileAccessToken"), token);
		assertEquals(GCArchive.get("localUserId"), accountData("localUserId"));
		// The stored preference has to differ from the token because it is encrypted, yet decrypt
		// to it with GCUtil.
		assertNotEquals(token, prefs.getString("mobileAccessToken", null));
		assertEquals(token, GCUtil.decryptIt(prefs.getString("mobileAccessToken", null)));
	}

	@Test
	public void laterAuthenticateLogsInWithTheStoredCredentials() throws Exception {
		String userId = authenticateNewUser();

		bridge.authenticate();

		// This is the second OnSupported because authenticateNewUser already consumed the first;
		// an unchanged user id shows a login rather than a new user.
		waitForUnity("OnSupported", 2);
		assertEquals(userId, GCArchive.get("localUserId"));
		assertTrue(unityMessages("OnNotSupported").isEmpty());
	}

	@Test
	public void credentialsLeftOnlyInPreferencesLogIn() throws Exception {
		String userId = authenticateNewUser();
		// Removing the account leaves only the encrypted preferences, and these alone must be
		// enough to log in as the same user.
		AccountManager.get(game).removeAccountExplicitly(account());

		bridge.authenticate();

		waitForUnity("OnSupported", 2);
		assertEquals(userId, GCArchive.get("localUserId"));
	}

	@Test
	public void registerAnEmail() throws Exception {
		authenticateNewUser();

		bridge.requestRegister(EMAIL);
		waitForUnity("OnRequestRegisterSuccess", 1);
		bridge.verifyRegister(EMAIL, "1");
		// A wrong code fails with the text "17", the SDK number for a mismatching code.
		assertEquals("17", waitForUnity("OnVerifyRegisterFailure", 1));
		bridge.verifyRegister(EMAIL, server.mailedCode(EMAIL));
		waitForUnity("OnVerifyRegisterSuccess", 1);
		bridge.requestRegister(EMAIL);
		// Registering an address that is already verified fails with 19.
		assertEquals("19", waitForUnity("OnRequestRegisterFailure", 1));
		// An address outside Latin-1 reaches the server as written.
		bridge.requestRegister("プレイヤー@example.jp");
		// The count is 2 because the first register success was already counted.
		waitForUnity("OnRequestRegisterSuccess", 2);
		assertNotNull(server.mailedCode("プレイヤー@example.jp"));
	}

	@Test
	public void deprecatedVerifyRegisterMapsTheServerErrorCode() throws Exception {
		authenticateNewUser();
		bridge.requestRegister(EMAIL);
		waitForUnity("OnRequestRegisterSuccess", 1);
		final AtomicInteger failure = new AtomicInteger(-1);

		// The handler overrides only the two-argument onFailure; the -1 sentinel tells the wait
		// loop when it has been called.
		new GCPlatform().verifyRegister("1", new GCAuthRequestHandler() {
			public void onFailure(int code, String message) {
				failure.set(code);
			}
		});

		waitFor(() -> failure.get() != -1);
		assertEquals(17, failure.get());
	}

	@Test
	public void restoreThenAuthenticateLogsInAsTheRestoredUser() throws Exception {
		String registered = authenticateNewUser();
		String friendCode = GCPlatform.getFriendCode();
		bridge.requestRegister(EMAIL);
		waitForUnity("OnRequestRegisterSuccess", 1);
		bridge.verifyRegister(EMAIL, server.mailedCode(EMAIL));
		waitForUnity("OnVerifyRegisterSuccess", 1);
		// Another device: no account there, so the first authenticate makes a new user.
		AccountManager.get(game).removeAccountExplicitly(account());
		game.getSharedPreferences("GCSharedPreferences", 0).edit().clear().commit();
		bridge.authenticate();
		waitForUnity("OnSupported", 2);
		waitFor(() -> game.getSharedPreferences("GCSharedPreferences", 0).contains("mobileAccessTokenSecret"));
		// The fresh device must hold a different user, or the restore below would prove nothing.
		assertNotEquals(registered, GCArchive.get("localUserId"));

		bridge.requestRestore(EMAIL);
		waitForUnity("OnRequestRestoreSuccess", 1);
		bridge.verifyRestore(EMAIL, server.mailedCode(EMAIL));
		waitForUnity("OnVerifyRestoreSuccess", 1);
		// The test waits until the restore has written the registered id into the account data,
		// because the next authenticate reads the stored credentials.
		waitFor(() -> registered.equals(accountData("localUserId")));
		bridge.authenticate();

		waitForUnity("OnSupported", 3);
		assertEquals(registered, GCArchive.get("localUserId"));
		// The restore brings back the original friend code as well as the user id.
		assertEquals(friendCode, GCPlatform.getFriendCode());
	}

	@Test
	public void authenticatorServiceBindsTheAccountAuthenticator() throws Exception {
		GCAuthenticatorService service = Robolectric.buildService(GCAuthenticatorService.class).create().get();

		IBinder binder = service.onBind(new Intent("android.accounts.AccountAuthenticator"));

		// The descriptor shows that the service hands out the account framework's authenticator
		// binder for that action.
		assertEquals("android.accounts.IAccountAuthenticator", binder.getInterfaceDescriptor());
	}

	/** Returns once the credentials are backed up: the account's data first, then the preferences. */
	private String authenticateNewUser() throws Exception {
		bridge.authenticate();
		waitForUnity("OnSupported", 1);
		waitFor(() -> game.getSharedPreferences("GCSharedPreferences", 0).contains("mobileAccessTokenSecret"));
		return GCArchive.get("localUserId");
	}

	private Account account() {
		// Takes the first account of the type; callers expect one to exist, and the array index
		// throws if there is none.
		return AccountManager.get(game).getAccountsByType("com.quanemex.monstertakt")[0];
	}

	private String accountData(String key) {
		return AccountManager.get(game).getUserData(account(), key);
	}

	/**
	 * Catches Error, not Exception, because initialize reports missing items that way.
	 */
	private static void assertInitializeFails(String message, String key, String secret, Context context) {
		try {
			new GCPlatform().initialize(key, secret, context);
			fail();
		} catch (Error e) {
			assertEquals(message, e.getMessage());
		}
	}
}
