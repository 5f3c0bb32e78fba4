/*
 * Shows the signed-in user's account details and lets them link a Facebook account to it. On each
 * resume, loadData fetches the account on a worker thread, and parseLoadResponse posts the results
 * to the UI thread: name, email, stored passport id, and which of the Facebook picture, update
 * button and link panel are visible. Linking goes from onFbLogin's Facebook callback to
 * loadFbUser, then linkFbToParker, which sends the Facebook profile to the server on another
 * thread. parseSaveResponse then stores the linked identity in AppData and switches the view to
 * the linked state. The three progress dialogs are built once in initComponents, and both dismiss
 * helpers check them for null.
 */
package com.veldavik.mobile.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.facebook.login.widget.ProfilePictureView;
import com.veldavik.mobile.MobileApp;
import com.veldavik.mobile.R;
import com.veldavik.mobile.adapters.PEligibilityListAdapter;
import com.veldavik.mobile.server.PResponse;
import com.veldavik.mobile.server.PRestService;
import com.veldavik.mobile.utils.AppData;
import com.veldavik.mobile.utils.PEligibility;
import com.veldavik.mobile.utils.PFacebookUserData;
import com.veldavik.mobile.utils.PLog;
import com.veldavik.mobile.utils.Strings;
import com.veldavik.mobile.utils.ViewUtils;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfilePreviewActivity extends PActivity {

	/**
	 * Facebook signup dialog
	 */
	private ProgressDialog facebookSignupDialog;
	private ProgressDialog loadProgressDialog;
	private ProgressDialog saveProgressDialog;
	/**
	 * Shared Facebook profile holder, filled by loadFbUser before linkFbToParker reads its
	 * getters.
	 */
	private PFacebookUserData pFacebookUserData;
	/**
	 * Receives the Facebook login result that onActivityResult forwards; the callback registered
	 * in onFbLogin is attached to it.
	 */
	private CallbackManager callbackManager;
	private LinearLayout linkFbView;
	private LoginButton buttonFbLink;
	private ProfilePictureView profilePictureView;
	private final String birthday = "";
	private TextView usernameTextView, emailText, passportIdText;
	private String emailaddress = "";
	private Button btnUpdate;
	/**
	 * Profile values written by the linkFbToParker worker thread and read back in
	 * parseSaveResponse to store the linked identity and rebuild the displayed name.
	 */
	private String id="",first_name="",last_name="",gender="",timezone = "";
	private PEligibilityListAdapter activeDealListAdapter;
    private Boolean activeDealPresent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pFacebookUserData = PFacebookUserData.getInstance();
		callbackManager = CallbackManager.Factory.create();
		setContentView(R.layout.activity_profile_preview);
		setupUI(findViewById(R.id.parent));
		// Sets the result a caller receives if this activity finishes without setting another.
		setResult(RESULT_CANCELED);
		initComponents();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, not only on create, so returning from ProfileActivity shows the
		// edited details.
		loadData();
	}

	private void initComponents() {
		setMenuEnabled(true);
		usernameTextView = (TextView) findViewById(R.id.username);
		emailText = (TextView) findViewById(R.id.activity_profile_email_id);
		passportIdText = (TextView) findViewById(R.id.passportIdText);
		btnUpdate = (Button) findViewById(R.id.update);
		profilePictureView = (ProfilePictureView) findViewById(R.id.profile_picture);
		linkFbView = (LinearLayout) findViewById(R.id.linkToFbView);
		buttonFbLink = (LoginButton) findViewById(R.id.fbloginButton);
		facebookSignupDialog = ViewUtils.createProgressDialog(this,
				Strings.get(R.string.suw_fbsu_fb_progress));
		loadProgressDialog = ViewUtils.createProgressDialog(this,
				Strings.get(R.string.pfw_fetching_details));
		saveProgressDialog = ViewUtils.createProgressDialog(this,
				Strings.get(R.string.pfw_saving));
	}

	/**
	 * Loads the account details in the background.
	 */
	private void loadData() {
		loadProgressDialog.show();
		// The network call and JSON parsing run off the UI thread; all widget updates for a
		// successful load are posted back with runOnUiThread.
		new Thread(() -> {
			PResponse response = PRestService.getAccountInfo();
			parseLoadResponse(response);
		}).start();
	}

	private void parseLoadResponse(PResponse response) {
        // Shared failure path for a null body, a non-success status or a missing or mistyped JSON
        // field; it closes the load dialog and shows the generic API error.
        Runnable errorHandler = () -> {
				dismissLoadDialog();
				ViewUtils.showApiErrorMessage();
			};

        JSONObject jsonResponse = response.response;
        if(jsonResponse==null) {
            errorHandler.run();
			return;
		}

		try {
			if (jsonResponse.getInt("status") == PRestService.StatusCodes.SUCCESS) {

				// A null or JSON-null field becomes "", so the later length checks treat "missing"
				// and "empty" the same way.
				String firstNameResponseTag = jsonResponse.getJSONObject("data").isNull("firstname") ? "" :
											  jsonResponse.getJSONObject("data").getString("firstname");
				final String lastNameResponseTag = jsonResponse.getJSONObject("data").isNull("lastname") ? "" :
												   jsonResponse.getJSONObject("data").getString("lastname");
				final String emailAddResponseTag = jsonResponse.getJSONObject("data").isNull("emailaddress") ? "" :
												   jsonResponse.getJSONObject("data").getString("emailaddress");
				final String facebookIdResponseTag = jsonResponse.getJSONObject("data").isNull("fb_id") ? "" :
													 jsonResponse.getJSONObject("data").getString("fb_id");

				runOnUiThread(() -> {
					String username = firstNameResponseTag;
					// Joins the name parts without a stray space: "Ana" and "Lee" give "Ana Lee",
					// while "" and "Lee" give "Lee".
					if (username.length() > 0) {
						username += " ";
					}

					username += lastNameResponseTag;
					usernameTextView.setText(username);

                    // Chooses one of three layouts. With Facebook login enabled and an fb_id, the
                    // picture is shown, the link panel is hidden, and the update button is shown
                    // only when the email is empty. With login enabled and no fb_id, the picture
                    // is hidden and the update button and link panel are shown. With login
                    // disabled, only the update button is shown.
                    if(MobileApp.getOperatorSettings().isFbLoginEnabled()) {
						if (AccessToken.getCurrentAccessToken() != null) {
							PLog.i("requesting facebook permissions");
							buttonFbLink.setReadPermissions(Arrays.asList("public_profile", "email", "user_birthday", "user_friends"));
						}
						if (!facebookIdResponseTag.isEmpty()) {

							// Caches the server's Facebook id and the space-joined name locally,
							// so the stored values follow the server on every load.
							AppData.setString("FACEBOOK_ID", facebookIdResponseTag);
							AppData.setString("FACEBOOK_NAME", username);
							profilePictureView.setProfileId(AppData.getString("FACEBOOK_ID"));
							profilePictureView.setVisibility(View.VISIBLE);
							// Hide the update button when the server returned an email address
							if (emailAddResponseTag.length() > 0)
							{
								btnUpdate.setVisibility(View.GONE);
							} else {
								btnUpdate.setVisibility(View.VISIBLE);
							}
							linkFbView.setVisibility(View.GONE);
							// This is already on the UI thread, so runOnUiThread runs
							// initMenuHelper immediately rather than queuing it.
							runOnUiThread(() -> initMenuHelper());
						} else {
							profilePictureView.setVisibility(View.GONE);
							btnUpdate.setVisibility(View.VISIBLE);
							linkFbView.setVisibility(View.VISIBLE);
						}
					}
					else {
						profilePictureView.setVisibility(View.GONE);
						btnUpdate.setVisibility(View.VISIBLE);
						linkFbView.setVisibility(View.GONE);
					}
					emailText.setText(emailAddResponseTag);
					// The email row is hidden entirely when the server returned no address.
					findViewById(R.id.activity_profile_email_row).setVisibility(
							emailAddResponseTag.length() != 0 ? View.VISIBLE : View.GONE);
					// The passport id comes from locally stored data, not from this response.
					passportIdText.setText(AppData.getString("PARKER_ID"));
					dismissLoadDialog();
				});
			} else {
				errorHandler.run();
			}
		} catch (JSONException e1) {
			errorHandler.run();
        }
	}

    private void parseEligibilityActiveResponse(PResponse response) {

        JSONObject jsonResponse = response.response;
        if(jsonResponse!=null){
            try {
                if (jsonResponse.getInt("status") == PRestService.StatusCodes.SUCCESS) {

                    final JSONArray userDeals = jsonResponse.getJSONArray("data");
                    dismissLoadDialog();
                    PLog.i("Get user specific deals response", userDeals.toString());

                   	updateUIwithUserDeals(userDeals);
                } else if (jsonResponse.getInt("status") == PRestService.StatusCodes.NOT_FOUND) {
                    dismissLoadDialog();
                } else {
                    ViewUtils.showApiErrorMessage(jsonResponse);
                    dismissLoadDialog();
                }
            } catch (JSONException e1) {
                dismissLoadDialog();
                ViewUtils.showApiErrorMessage();
            }
        }else
        {
            dismissLoadDialog();
            ViewUtils.showApiErrorMessage();
        }
    }

    private void updateUIwithUserDeals(JSONArray userDeals) throws JSONException {

        for (int index = 0; index < userDeals.length(); index++) {

            final JSONObject singleJsonObject = userDeals.getJSONObject(index);

            final PEligibility pEligibility = new PEligibility(singleJsonObject);
            PLog.i("default value", pEligibility.getDefaultValue());
            if (pEligibility.getDefaultValue().equals("1")) {
                activeDealPresent = true;

                pEligibility.loadImage(activeDealListAdapter);

                runOnUiThread(() -> {
					activeDealListAdapter.clear();
					activeDealListAdapter.add(pEligibility);
					activeDealListAdapter.notifyDataSetChanged();
				});
            }
        }

        if (!activeDealPresent) {
            final PEligibility findNoActiveDeal = new PEligibility("No Active Deals Found");
            runOnUiThread(() -> {

				activeDealListAdapter.clear();
				activeDealListAdapter.add(findNoActiveDeal);
				activeDealListAdapter.notifyDataSetChanged();
			});
        }
    }

	private void dismissLoadDialog() {
		try {
			// The null check covers dialogs cleared by setDialogsToNull; any exception thrown by
			// dismiss is swallowed.
			if (loadProgressDialog != null && loadProgressDialog.isShowing()) {
				loadProgressDialog.dismiss();
			}
		} catch (Exception e) {
			// nothing
		}
	}

	public void onLinkToFbClick(View button) {
		onFbLogin();
	}

	private void onFbLogin() {
		PLog.i("Logging into Facebook");
		// Registers the callback on the link button. Only a successful login that also yields
		// non-null user data from loadFbUser goes on to the server link; cancel and error do
		// nothing.
		buttonFbLink.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult result) {
				PLog.i("Returned from call into Facebook");
				pFacebookUserData.loadFbUser(fbUserData -> {
					if (fbUserData != null) {
						linkFbToParker();
					}

				});
			}

			@Override
			public void onCancel() {}

			@Override
			public void onError(FacebookException error) {}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a RESULT_OK result is passed to the Facebook callback manager, and the callback is
		// registered again afterwards. Any other result just closes the Facebook signup dialog.
		if (resultCode == RESULT_OK) {
			callbackManager.onActivityResult(requestCode, resultCode, data);
			PLog.i("fb session");
			onFbLogin();
		} else {
			dismissFacebookDialog();
		}
	}

	private void linkFbToParker() {
		saveProgressDialog.show();
		// Copies the Facebook profile into the fields on the worker thread, then sends it to the
		// server with an empty final argument.
		new Thread(() -> {
			emailaddress = pFacebookUserData.getEmail();
			gender = pFacebookUserData.getGender();
			timezone = pFacebookUserData.getTimeZone();
			first_name = pFacebookUserData.getFirstName();
			last_name = pFacebookUserData.getLastName();
			id = pFacebookUserData.getFacebookId();
			PResponse response = PRestService
					.linkFbToParker(id, first_name, last_name, emailaddress, gender, timezone,"");
			parseSaveResponse(response);
		}).start();
	}

	private void parseSaveResponse(PResponse pResponse) {
		// The whole response is handled on the UI thread, and the save dialog is closed first so
		// it goes away on every outcome.
		runOnUiThread(() -> {
			try {
				if (saveProgressDialog != null && saveProgressDialog.isShowing()) {
					saveProgressDialog.dismiss();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			JSONObject jsonResponse = pResponse.response;
			if(jsonResponse!=null){
				try {
					if (jsonResponse.getInt("status") == PRestService.StatusCodes.SUCCESS) {
						AppData.setString("FACEBOOK_ID", id);
						// Unlike the load path, which joins the names with a space, this stores
						// the first and last name separated by a newline.
						AppData.setString("FACEBOOK_NAME", first_name + "\n" + last_name);
						AppData.setString("EMAIL_ADDRESS", emailaddress);
						// After a successful link, the update button and link panel are hidden and
						// the Facebook picture is shown, matching the linked-with-email layout of
						// the load path.
						btnUpdate.setVisibility(View.GONE);
						linkFbView.setVisibility(View.GONE);
						profilePictureView.setProfileId(AppData.getString("FACEBOOK_ID"));
						profilePictureView.setVisibility(View.VISIBLE);
						String username = first_name;
						if (username.length() > 0) {
							username += " ";
						}
						username += last_name;
						usernameTextView.setText(username);
						runOnUiThread(() -> initMenuHelper());
					} else {
						ViewUtils.showApiErrorMessage(jsonResponse);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					ViewUtils.showApiErrorMessage();
				}
			} else {
				ViewUtils.showApiErrorMessage();
			}
		});
	}

	private void dismissFacebookDialog() {
		try {
			if (facebookSignupDialog != null && facebookSignupDialog.isShowing()) {
				facebookSignupDialog.dismiss();
			}
		} catch (Exception e) {
			// nothing
		}
	}

	/**
	 * Opens the full profile editor; when the user returns, onResume reloads the details.
	 */
	public void onUpdateButtonClick(View view) {
		Intent intent = new Intent(this, ProfileActivity.class);
		startActivity(intent);
	}

	public void onEligibilityButtonClick(View view) {
		Intent intent = new Intent(this, EligibilitySystemActivity.class);
		startActivity(intent);
	}

	@Override
	public void setDialogsToNull() {
		loadProgressDialog = null;
		saveProgressDialog = null;
		facebookSignupDialog = null;
	}

}
