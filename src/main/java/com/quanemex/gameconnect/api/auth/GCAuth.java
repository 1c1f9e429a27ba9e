/*
 * Drives account setup and sign-in against a remote auth service. authenticate looks for stored
 * credentials, first in the authenticator and then in encrypted SharedPreferences, and either logs
 * in with them or creates an anonymous user and logs that user in. The credentials in use live in
 * the GCArchive store, and the login callback reads them back from there to hand them to the
 * authenticator for backup, so each path fills GCArchive before logging in. The register and
 * restore methods post small JSON bodies to their own routes. They turn each server reply into
 * success or failure calls on the caller's GCAuthRequestHandler, and no method returns a result
 * directly.
 */
package com.quanemex.gameconnect.api.auth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.quanemex.gameconnect.api.core.GCArchive;
import com.quanemex.gameconnect.api.core.GCErrorHandler;
import com.quanemex.gameconnect.api.core.GCLog;
import com.quanemex.gameconnect.api.http.GCHttpRequest;
import com.quanemex.gameconnect.api.util.GCUtil;

import java.util.Locale;
import java.util.Map;

/**
 * Each instance keeps the context it was given and one GCAuthAuthenticator, which authenticate,
 * login, the create flow, verifyRestore and userExists all share.
 */
public class GCAuth extends Activity {
	/**
	 * Used for authenticator setup, for the SharedPreferences fallback and for reading the Android
	 * ID sent as tracking data.
	 */
	private Context mContext;
	private GCAuthAuthenticator authenticator;
	private static String TAG = "GameConnect";

	/**
	 * GCAuth constructor
	 * 
	 * @param context
	 */
	public GCAuth(Context context) {
		mContext = context;
		authenticator = new GCAuthAuthenticator();
	}

	/**
	 * [NOT YET IMPLEMENTED]
	 * 
	 * Creates a new user or authenticates an existing user based upon credentials provided as email address and password
	 * 
	 * @param email
	 * @param password
	 * @param authResponseHandler
	 */
	public void authenticate(String email, String password, GCAuthRequestHandler authResponseHandler) {
		GCLog.e(TAG, "[authenticate] Email and password are not yet implemented");
		// not implemented
	}

	/**
	 * Creates a new user or authenticates an existing user based upon credentials stored internally within GameConnect
	 * 
	 * @param authResponseHandler
	 */
	public void authenticate(final GCAuthRequestHandler authResponseHandler) {

		// Every lookup waits for setup to report success, so the caller's handler hears nothing
		// unless this callback runs.
		authenticator.setup(mContext, new GCAuthAuthenticatorHandler() {
			public void onSuccess() {

				GCLog.i(TAG, "[authenticate] Authenticating user");
				String mobileAccessToken = authenticator.getValue("mobileAccessToken");
				String mobileAccessTokenSecret = authenticator.getValue("mobileAccessTokenSecret");
				String id = authenticator.getValue("localUserId");

				// A non-null token alone selects this branch, and the id and secret are archived
				// as returned. Archiving comes first because login's header callback reads these
				// keys back from GCArchive to back them up.
				if (mobileAccessToken != null) {
					// credentials found by the authenticator
					GCArchive.put("localUserId", id);
					GCArchive.put("mobileAccessToken", mobileAccessToken);
					GCArchive.put("mobileAccessTokenSecret", mobileAccessTokenSecret);
					GCLog.d(TAG, "[authenticate] Start login");
					login(id, mobileAccessToken, mobileAccessTokenSecret, authResponseHandler);

				} else {
					// Check if anywhere within the SharedPreferences (edge case scenario)
					SharedPreferences prefs = mContext.getSharedPreferences("GCSharedPreferences", Context.MODE_PRIVATE);
					// Reset to empty so that a key missing from the preferences counts as absent
					// in the length test below.
					id = "";
					mobileAccessToken = "";
					mobileAccessTokenSecret = "";

					if (prefs.contains("localUserId")) {
						id = prefs.getString("localUserId", "");
					}
					if (prefs.contains("mobileAccessToken")) {
						mobileAccessToken = prefs.getString("mobileAccessToken", "");
					}
					if (prefs.contains("mobileAccessTokenSecret")) {
						mobileAccessTokenSecret = prefs.getString("mobileAccessTokenSecret", "");
					}

					// check if encrypted credentials exist in SharedPreference
					if ((id.length() > 0) && (mobileAccessToken.length() > 0) && (mobileAccessTokenSecret.length() > 0)) {
						// The preferences hold encrypted values, so they are decrypted before they
						// are archived and sent.
						id = GCUtil.decryptIt(id);
						mobileAccessToken = GCUtil.decryptIt(mobileAccessToken);
						mobileAccessTokenSecret = GCUtil.decryptIt(mobileAccessTokenSecret);

						GCLog.d(TAG, "[authenticate] Adding existing credentials to GCArchive");
						GCArchive.put("localUserId", id);
						GCArchive.put("mobileAccessToken", mobileAccessToken);
						GCArchive.put("mobileAccessTokenSecret", mobileAccessTokenSecret);

						// start login dance
						GCLog.d(TAG, "[authenticate] Start login");
						login(id, mobileAccessToken, mobileAccessTokenSecret, authResponseHandler);
					} else {
						// start create user dance
						GCLog.d(TAG, "[authenticate] Start create user dance");
						createAnonymousUser(authResponseHandler);
					}

				}

			}
		});
	}

	/**
	 * Creates a new GameConnect user, stores credentials internally within Game Connect and authenticates the new user for their first in-game experience
	 * 
	 * @param authResponseHandler
	 */
	private void createAnonymousUser(final GCAuthRequestHandler authResponseHandler) {

		GCHttpRequest createAnonymousUserRequester = new GCHttpRequest();

		String route = "/api/auth/create";
		// A small JSON string holding the Android ID, built by getTrackingId.
		String trackingId = getTrackingId();

		createAnonymousUserRequester.createAnonymousUser("userId", trackingId, route, null, new GCAuthRequestHandler() {

			// The callback that carries headers passes the body to the base class's
			// handleSuccessMessage, and the JSON handling lives in the two-argument onSuccess
			// below.
			public void onSuccess(Map<String, String> headers, String contentType, byte[] response) {
				super.handleSuccessMessage(contentType, response);
			}

			public void onSuccess(String contentType, final byte[] response) {

				String jsonResponse = new String(response);
				// the response carries the new credentials, so it is not logged
				GCLog.d(TAG, "[createAnonymousUser SUCCESS]");

				JsonObject json = null;

				// A body that is not a JSON object fails here. For example, a plain-text reply
				// makes getAsJsonObject throw, and the caller gets failure code 0.
				try {
					json = new JsonParser().parse(jsonResponse).getAsJsonObject();
				} catch (JsonSyntaxException e) {
					authResponseHandler.sendFailureMessage(0, "");
					return;
				} catch (Exception e) {
					authResponseHandler.sendFailureMessage(0, "");
					return;
				}

				if (json == null) {
					authResponseHandler.sendFailureMessage(0, "");
				} else {
					String id, mobileAccessToken, mobileAccessTokenSecret;
					// json.get returns null for a missing key, and getAsString throws on a JSON
					// null, so any absent credential ends in the catch below.
					try {
						id = json.get("userId").getAsString();
						mobileAccessToken = json.get("mobileAccessToken").getAsString();
						mobileAccessTokenSecret = json.get("mobileAccessTokenSecret").getAsString();
					} catch (Exception e) {
						// a missing or null credential field
						authResponseHandler.sendFailureMessage(0, "");
						return;
					}

					if ((id.length() == 0) || (id == null)) {
						authResponseHandler.sendFailureMessage(0, "");
						return;
					} else {
						// Archived before the login request because that request's header callback
						// reads these keys to back them up.
						GCArchive.put("localUserId", id);
						GCArchive.put("mobileAccessToken", mobileAccessToken);
						GCArchive.put("mobileAccessTokenSecret", mobileAccessTokenSecret);

						GCHttpRequest loginRequester = new GCHttpRequest();
						String payload = getPayLoad(id, mobileAccessToken, mobileAccessTokenSecret);
						String route = "/api/auth/login";

						// Same request and reply handling as login(), made with the freshly
						// created credentials.
						loginRequester.request("POST", payload, null, id, route, mobileAccessToken,
								mobileAccessTokenSecret, new GCAuthRequestHandler() {
									public void onSuccess(Map<String, String> headers, String contentType,
											byte[] response) {
										super.handleSuccessMessage(contentType, response);
										// Backup happens only when the login succeeds, so a
										// created user whose login fails is kept only in
										// GCArchive.
										authenticator.backupCredentials(GCArchive.get("localUserId"),
												GCArchive.get("mobileAccessToken"), GCArchive.get("mobileAccessTokenSecret"));
									}

									public void onSuccess(String contentType, final byte[] response) {
										GCLog.d(TAG, "[authenticate SUCCESS]");

										String responseString = new String(response);

										try {
											JsonObject json = new JsonParser().parse(responseString).getAsJsonObject();
											String status = json.get("status").getAsString();

											// status is read as a string and compared ignoring
											// case, so both the JSON string "200" and the number
											// 200 pass; any other value is a failure.
											if (status.equalsIgnoreCase("200")) {
												GCLog.d(TAG, "[authenticate SUCCESS] status: " + status);
												// The caller gets two success calls in turn, first
												// with the body and then with no arguments.
												authResponseHandler.sendSuccessMessage(contentType, response);
												authResponseHandler.sendSuccessMessage();
											} else {
												authResponseHandler.sendFailureMessage(0, "");
											}
										} catch (Exception e) {
											GCLog.e(TAG, "[authenticate FAILED] exception: " + e.toString());
											authResponseHandler.sendFailureMessage(0, "");
										}

									}

									public void onFailure(Map<String, String> headers, int responseCode, String response) {
										GCLog.e(TAG, "[authenticate FAILED] response: " + response + " code: " + responseCode);
										authResponseHandler.sendFailureMessage(0, "");
									}

									public void onFailure(int responseCode, String response) {
										GCLog.e(TAG, "[authenticate FAILED] response: " + response + " code: " + responseCode);
										authResponseHandler.sendFailureMessage(0, "");
									}
								});
					}
				}
			}

			// Failures of the create request reach the caller as code 0 with an empty message; the
			// server's code is only logged.
			public void onFailure(int responseCode, String response) {
				GCLog.e(TAG, "[createAnonymousUser FAILED] response: " + response + " code: " + responseCode);
				authResponseHandler.sendFailureMessage(0, "");
			}

			public void onFailure(Map<String, String> header, int responseCode, String response) {
				GCLog.e(TAG, "[createAnonymousUser FAILED] response: " + response + " code: " + responseCode);
				authResponseHandler.sendFailureMessage(0, "");
			};
		});

	}

	/**
	 * Authenticates an existing local user by creating a new session
	 * 
	 * @param id
	 * @param mobileAccessToken
	 * @param mobileAccessTokenSecret
	 * @param authResponseHandler
	 */
	private void login(final String id, final String mobileAccessToken, final String mobileAccessTokenSecret,
			final GCAuthRequestHandler authResponseHandler) {

		GCHttpRequest requester = new GCHttpRequest();
		GCLog.d(TAG, "[authenticate] Start login dance");

		String payload = getPayLoad(id, mobileAccessToken, mobileAccessTokenSecret);
		String route = "/api/auth/login";

		// Posts the body from getPayLoad to the login route and signs it with the given id, token
		// and secret.
		requester.request("POST", payload, null, id, route, mobileAccessToken, mobileAccessTokenSecret,
				new GCAuthRequestHandler() {
					// Backs up the credentials read from GCArchive, not this method's parameters,
					// so callers must archive them first; authenticate does this in both of its
					// branches.
					public void onSuccess(Map<String, String> headers, String contentType, byte[] response) {
						super.handleSuccessMessage(contentType, response);
						authenticator.backupCredentials(GCArchive.get("localUserId"), GCArchive.get("mobileAccessToken"),
								GCArchive.get("mobileAccessTokenSecret"));
					}

					public void onSuccess(String contentType, final byte[] response) {

						GCLog.d(TAG, "[authenticate SUCCESS]");

						String responseString = new String(response);

						try {
							JsonObject json = new JsonParser().parse(responseString).getAsJsonObject();
							String status = json.get("status").getAsString();

							// Same rule as the create flow: only a status of "200" counts, and it
							// triggers the body-carrying success call followed by the
							// argument-less one.
							if (status.equalsIgnoreCase("200")) {
								GCLog.d(TAG, "[authenticate SUCCESS] status: " + status);
								authResponseHandler.sendSuccessMessage(contentType, response);
								authResponseHandler.sendSuccessMessage();
							} else {
								authResponseHandler.sendFailureMessage(0, "");
							}
						} catch (Exception e) {
							GCLog.e(TAG, "[authenticate FAILED] exception: " + e.toString());
							authResponseHandler.sendFailureMessage(0, "");
						}
					}

					// Both failure forms reach the caller as code 0 with an empty message, and
					// nothing is logged here.
					public void onFailure(Map<String, String> headers, int responseCode, String response) {
						authResponseHandler.sendFailureMessage(0, "");
					};

					@Override
					public void onFailure(int responseCode, String response) {
						authResponseHandler.sendFailureMessage(0, "");
					}

				});
	}

	/**
	 * Sends out email with verification code to provided email string
	 * 
	 * @param email
	 * @param registerResponseHandler
	 */
	public void requestRegister(String email, final GCAuthRequestHandler registerResponseHandler) {

		GCHttpRequest requester = new GCHttpRequest();
		GCLog.d(TAG, "[requestRegister] Register " + email + " as an email address");

		// The body {"email": ...} is built through Gson's JsonObject rather than by joining
		// strings.
		JsonObject payloadJson = new JsonObject();
		payloadJson.addProperty("email", email);
		String payload = payloadJson.toString();
		String route = "/api/auth/requestRegister";

		// Sent with no user id and signed with the token and secret that authenticate put into
		// GCArchive, so it expects authenticate to have run first.
		requester.request("POST", payload, null, null, route, GCArchive.get("mobileAccessToken"),
				GCArchive.get("mobileAccessTokenSecret"), new GCAuthRequestHandler() {
					public void onSuccess(Map<String, String> headers, String contentType, byte[] response) {
						super.handleSuccessMessage(contentType, response);
					}

					public void onSuccess(String contentType, final byte[] response) {

						String responseString = new String(response);

						GCLog.d(TAG, "[REQUEST REGISTER SUCCESS] response: " + responseString);

						try {
							JsonObject json = new JsonParser().parse(responseString).getAsJsonObject();
							String code = json.get("code").getAsString();
							String message = json.get("message").getAsString();

							// Upper-cased in the English locale and trimmed, so a message of "
							// email_exists " matches EMAIL_EXISTS below.
							message = message.toUpperCase(Locale.ENGLISH).trim();

							// A code of "1" wins whatever the message says. Both email-in-use
							// messages map to failure code 19, and every other reply maps to 0.
							if ((code.length() > 0) && code.equalsIgnoreCase("1")) {
								registerResponseHandler.sendSuccessMessage();
							} else if (message.equalsIgnoreCase("EMAIL_EXISTS")) {
								registerResponseHandler.sendFailureMessage(19, "");
							} else if (message.equalsIgnoreCase("EMAIL_ALREADY_REGISTERED")) {
								registerResponseHandler.sendFailureMessage(19, "");
							} else {
								registerResponseHandler.sendFailureMessage(0, "");
							}
						} catch (Exception e) {
							// A reply missing its code or message key lands here and fails with 0.
							GCLog.d(TAG, e.toString());
							registerResponseHandler.sendFailureMessage(0, "");
						}
					}

					public void onFailure(int responseCode, String response) {
						GCLog.e(TAG, "[requestRegister FAILED] response: " + response + " code: " + responseCode);
						registerResponseHandler.sendFailureMessage(0, "");
					}

					public void onFailure(Map<String, String> headers, int responseCode, String response) {
						GCLog.e(TAG, "[requestRegister FAILED] response: " + response + " code: " + responseCode
								+ " with headers: " + headers);
						registerResponseHandler.sendFailureMessage(0, "");
					}

				});
	}

	/**
	 * Verifies if the verification code matches for an email that the user has input
	 * 
	 * @param email
	 * @param code
	 * @param registerResponseHandler
	 */
	public void verifyRegister(String email, String code, final GCAuthRequestHandler registerResponseHandler) {

		GCHttpRequest requester = new GCHttpRequest();
		GCLog.d(TAG, "[verifyRegister] Verify code " + code + " for email address: " + email);

		JsonObject payloadJson = new JsonObject();
		payloadJson.addProperty("email", email);
		payloadJson.addProperty("code", code);
		String payload = payloadJson.toString();
		String route = "/api/auth/verifyRegister";

		// Signed with the archived token and secret, like requestRegister.
		requester.request("POST", payload, null, null, route, GCArchive.get("mobileAccessToken"),
				GCArchive.get("mobileAccessTokenSecret"), new GCAuthRequestHandler() {
					public void onSuccess(Map<String, String> headers, String contentType, byte[] response) {
						super.handleSuccessMessage(contentType, response);
					}

					public void onSuccess(String contentType, final byte[] response) {

						String responseString = new String(response);
						GCLog.d(TAG, "[verifyRegister SUCCESS] response: " + responseString);

						try {
							JsonObject json = new JsonParser().parse(responseString).getAsJsonObject();
							String code = json.get("code").getAsString();
							String message = json.get("message").getAsString();

							// A code of "1" passes the raw body on, and both passcode messages map
							// to failure code 17. Unlike requestRegister, the message is not
							// trimmed, so only differences of case are ignored.
							if ((code.length() > 0) && code.equalsIgnoreCase("1")) {
								registerResponseHandler.sendSuccessMessage(contentType, response);
							} else if (message.equalsIgnoreCase("INVALID_PASSCODE")) {
								registerResponseHandler.sendFailureMessage(17, "");
							} else if (message.equalsIgnoreCase("PASS_CODE_NOT_FOUND")) {
								registerResponseHandler.sendFailureMessage(17, "");
							} else {
								registerResponseHandler.sendFailureMessage(0, "");
							}
						} catch (Exception e) {
							GCLog.d(TAG, e.toString());
							registerResponseHandler.sendFailureMessage(0, "");
						}
					}

					// Transport failures collapse to code 0 with an empty message, whichever
					// callback form arrives.
					public void onFailure(int responseCode, String response) {
						GCLog.e(TAG, "[verifyRegister VERIFY] response: " + response + " code: " + responseCode);
						registerResponseHandler.sendFailureMessage(0, "");
					}

					public void onFailure(Map<String, String> headers, int responseCode, String response) {
						GCLog.e(TAG, "[verifyRegister VERIFY] response: " + response + " code: " + responseCode
								+ " with headers: " + headers);
						registerResponseHandler.sendFailureMessage(0, "");
					}
				});
	}

	/**
	 * Starts restore account dance by sending out an verification code to the given email address
	 * 
	 * @param email
	 * @param password
	 * @param requestResponseHandler
	 */
	public void requestRestore(String email, String password, final GCAuthRequestHandler requestResponseHandler) {

		GCHttpRequest requester = new GCHttpRequest();
		GCLog.d(TAG, "[requestRestore] Restore account for email: " + email);

		String route = "/api/auth/requestRestore";
		JsonObject payloadJson = new JsonObject();
		payloadJson.addProperty("email", email);
		String payload = payloadJson.toString();

		// Sent without a user id, token or secret, so it does not depend on a prior authenticate.
		requester.request("POST", payload, null, null, route, null, null, new GCAuthRequestHandler() {
			public void onSuccess(Map<String, String> headers, String contentType, byte[] response) {
				super.handleSuccessMessage(contentType, response);
			}

			public void onSuccess(String contentType, byte[] response) {

				GCLog.d(TAG, "[requestRestore SUCCESS] contentType: " + contentType);
				// A null body counts as failure, not success.
				if (response != null) {
					String responseString = new String(response);
					GCLog.d(TAG, "[requestRestore SUCCESS] response: " + responseString);

					// Success is a substring test on the whole body; for example, {"result":"OK"}
					// passes. Here the argument-less success call comes before the body-carrying
					// one, the reverse of the login order.
					if (responseString.contains("OK")) {
						requestResponseHandler.sendSuccessMessage();
						requestResponseHandler.sendSuccessMessage(contentType, response);
					} else {
						requestResponseHandler.sendFailureMessage(0, "");
					}

				} else {
					requestResponseHandler.sendFailureMessage(0, "");
				}
			}

			public void onFailure(int responseCode, String response) {
				GCLog.e(TAG, "[requestRestore FAILED] response: " + response + " code: " + responseCode);
				requestResponseHandler.sendFailureMessage(0, "");
			}

			public void onFailure(Map<String, String> headers, int responseCode, String response) {
				GCLog.e(TAG, "[requestRestore FAILED] response: " + response + " code: " + responseCode
						+ " with headers: " + headers);
				requestResponseHandler.sendFailureMessage(0, "");
			}
		});

	}

	/**
	 * Verifies the restore code sent to the given email address.
	 * On success the returned credentials are backed up and the email is passed to the handler
	 * 
	 * @param email
	 * @param code
	 * @param registerResponseHandler
	 */
	public void verifyRestore(String email, String code, final GCAuthRequestHandler registerResponseHandler) {

		GCHttpRequest requester = new GCHttpRequest();
		GCLog.d(TAG, "[authenticate] Verify code " + code + " for email address: " + email);

		JsonObject payloadJson = new JsonObject();
		payloadJson.addProperty("email", email);
		payloadJson.addProperty("code", code);
		String payload = payloadJson.toString();
		String route = "/api/auth/verifyRestore";

		// Like requestRestore, it carries no credentials in the request itself.
		requester.request("POST", payload, null, null, route, null, null, new GCAuthRequestHandler() {
			public void onSuccess(Map<String, String> headers, String contentType, byte[] response) {
				super.handleSuccessMessage(contentType, response);
			}

			public void onSuccess(String contentType, final byte[] response) {

				String responseString = new String(response);
				// the response carries the restored credentials, so it is not logged
				GCLog.d(TAG, "[RESTORE VERIFY SUCCESS]");

				try {
					JsonObject json = new JsonParser().parse(responseString).getAsJsonObject();
					// All four keys are required; a missing one throws and ends in the catch with
					// code 0.
					final String id = json.get("userId").getAsString();
					final String mobileAccessToken = json.get("mobileAccessToken").getAsString();
					final String mobileAccessTokenSecret = json.get("mobileAccessTokenSecret").getAsString();
					// This email comes from the reply and shadows the parameter, so the handler
					// receives the address the server returned.
					final String email = json.get("email").getAsString();

					// The restored credentials go only to the authenticator backup, and GCArchive
					// is not updated here.
					if ((id != null) && (id.length() != 0)) {
						// setup runs before backupCredentials, as in authenticate, and both
						// success calls wait for it to report success.
						authenticator.setup(mContext, new GCAuthAuthenticatorHandler() {
							public void onSuccess() {
								authenticator.backupCredentials(id, mobileAccessToken, mobileAccessTokenSecret);
								registerResponseHandler.sendSuccessMessage();
								registerResponseHandler.sendSuccessMessage(email);
							}
						});

					} else {
						registerResponseHandler.sendFailureMessage(0, "");
					}
				} catch (Exception e) {
					GCLog.e(TAG, "[verifyRestore FAILED] exception: " + e.toString());
					registerResponseHandler.sendFailureMessage(0, "");
				}
			}

			public void onFailure(int responseCode, String response) {
				GCLog.e(TAG, "[verifyRestore FAILED] response: " + response + " code: " + responseCode);
				registerResponseHandler.sendFailureMessage(0, "");
			}

			public void onFailure(Map<String, String> headers, int responseCode, String response) {
				GCLog.e(TAG, "[verifyRestore FAILED] response: " + response + " code: " + responseCode);
				registerResponseHandler.sendFailureMessage(0, "");
			}
		});
	}

	/**
	 * [DEPRECATED] Verifies if the provided passcode matches the passcode that was sent out from requestRegister
	 * 
	 * @param code
	 * @param registerResponseHandler
	 */
	@Deprecated
	public void verifyRegister(String code, final GCAuthRequestHandler registerResponseHandler) {

		GCHttpRequest requester = new GCHttpRequest();
		GCLog.d(TAG, "[verifyRegister] Verify register code " + code);

		JsonObject payloadJson = new JsonObject();
		payloadJson.addProperty("code", code);
		String payload = payloadJson.toString();
		String route = "/api/auth/verifyRegister";

		requester.request("POST", payload, null, null, route, GCArchive.get("mobileAccessToken"),
				GCArchive.get("mobileAccessTokenSecret"), new GCAuthRequestHandler() {
					public void onSuccess(Map<String, String> headers, String contentType, byte[] response) {
						super.handleSuccessMessage(contentType, response);
					}

					// Any body that reaches this callback is forwarded as success without its
					// fields being read.
					public void onSuccess(String contentType, final byte[] response) {

						String responseString = new String(response);
						GCLog.d(TAG, "[verifyRegister SUCCESS] response: " + responseString);
						GCLog.d(TAG, "[verifyRegister SUCCESS] response: " + responseString);
						registerResponseHandler.sendSuccessMessage(contentType, response);
					}

					public void onFailure(int responseCode, String response) {
						GCLog.e(TAG, "[verifyRegister FAILED] response: " + response + " code: " + responseCode);
						// Unlike the other flows, failures are mapped: GCErrorHandler turns the
						// response code into an error code and supplies the message.
						int errorCode = GCErrorHandler.handleClientFailure(responseCode);
						String message = GCErrorHandler.handleMessageFailure(errorCode);
						registerResponseHandler.sendFailureMessage(errorCode, message);
					}

					public void onFailure(Map<String, String> headers, int responseCode, String response) {
						GCLog.e(TAG, "[verifyRegister FAILED] response: " + response + " code: " + responseCode
								+ " with headers: " + headers);
						String message;
						// A server error-code header takes precedence. Without one, the message
						// for error 1 is sent together with the raw response code.
						if (headers.containsKey("x-gameconnect-error-code")) {
							String gcErrorCode = headers.get("x-gameconnect-error-code");
							int errorCode = GCErrorHandler.handleServerFailure(gcErrorCode);
							message = GCErrorHandler.handleMessageFailure(errorCode);
							registerResponseHandler.sendFailureMessage(errorCode, message);
						} else {
							message = GCErrorHandler.handleMessageFailure(1);
							registerResponseHandler.sendFailureMessage(responseCode, message);
						}
					}

				});
	}

	/**
	 * Check if a user is existing on the local device
	 * 
	 * @return
	 */
	public Boolean userExists() {
		// Delegates to the authenticator with the stored context and does not consult
		// SharedPreferences or GCArchive.
		return authenticator.isAccountExisting(mContext);
	}

	/**
	 * Dynamically appends local userId, mobileAccessToken, and mobileAccessTokenSecret into the payload
	 * 
	 * @param userId
	 * @param mobileAccessToken
	 * @param mobileAccessTokenSecret
	 * @return
	 */
	private String getPayLoad(String userId, String mobileAccessToken, String mobileAccessTokenSecret) {
		String tracking_id = null;

		try {
			// If reading the Android ID throws, tracking_id stays null, and string concatenation
			// then writes the text null into the payload.
			tracking_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
		}

		String trackerId = "\"trackingId\": \"" + tracking_id + "\"";
		String userId_serialized = getSerializedUserId(userId);
		String token_serialized = getSerializedMobileAccessToken(mobileAccessToken, mobileAccessTokenSecret);
		// Joined by concatenation, so values go in as given. For id 42, token t, secret s and
		// Android ID abc, it yields { "trackingId": "abc",  "userId": "42", "mobileAccessToken":
		// "t", "mobileAccessTokenSecret": "s"}.
		String payload = "{ " + trackerId + ", " + userId_serialized + ", " + token_serialized + "}";

		return payload;
	}

	/**
	 * Quotes both token values as JSON string fields for getPayLoad, its only caller.
	 */
	private String getSerializedMobileAccessToken(String mobileAccessToken, String mobileAccessTokenSecret) {
		return "\"mobileAccessToken\": \"" + mobileAccessToken + "\", \"mobileAccessTokenSecret\": \""
				+ mobileAccessTokenSecret + "\"";
	}

	private String getSerializedUserId(String userId) {
		// The leading space produces the doubled space after the comma in the joined payload.
		return " \"userId\": \"" + userId + "\"";
	}

	/**
	 * Returns the device's Android ID wrapped in a JSON object as the tracking ID
	 * 
	 * @return
	 */
	private String getTrackingId() {
		String tracking_id = null;

		try {
			// Same Android ID read as in getPayLoad; an exception leaves the value null.
			tracking_id = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
		}

		GCLog.d(TAG, "Sending tracking Id: " + tracking_id);
		// For Android ID abc this returns { "trackingId": "abc"}, which createAnonymousUser sends
		// to the create route.
		return "{ \"trackingId\": \"" + tracking_id + "\"}";
	}

	/**
	 * [DO NOT USE] Implementation is not finalized
	 * 
	 * @param friendCode
	 * @param authResponseHandler
	 */
	public void getIdByFriendCode(String friendCode, GCAuthRequestHandler authResponseHandler) {
		throw new UnsupportedOperationException();
		
	}

	/**
	 * [DO NOT USE] Implementation is not finalized
	 * 
	 * @param newPassword
	 * @param oldPassword
	 * @param responseHandler
	 */
	public void setPassword(String newPassword, String oldPassword, GCAuthRequestHandler responseHandler) {
		throw new UnsupportedOperationException();
	}

	/**
	 * [DO NOT USE] Implementation is not finalized
	 * 
	 * @param email
	 * @param responseHandler
	 */
	public void resetPassword(String email, GCAuthRequestHandler responseHandler) {
		throw new UnsupportedOperationException();
	}

	/**
	 * [DO NOT USE] Implementation is not finalized
	 * 
	 * @param email
	 * @param responseHandler
	 */
	public void hasPassword(String email, GCAuthRequestHandler responseHandler) {
		throw new UnsupportedOperationException();
	}

}
