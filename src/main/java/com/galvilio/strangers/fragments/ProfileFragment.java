/*
 * Lets the user fill in a chat profile, either by Facebook login or by picking gender and birth
 * date by hand, and writes each choice straight into the shared ChatSocket's profile JSON.
 * onCreate registers a Facebook callback: on success it authenticates the socket and asks the host
 * to start. onActivityResult has to forward results to callbackManager for that callback to fire.
 * onStart builds the date picker before populateProfile runs, because populating writes into that
 * dialog. The skip button goes on only when the profile has a known gender and a nonzero day,
 * month and year; it then sends the profile and asks the host to start.
 */
package com.galvilio.strangers.fragments;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.galvilio.strangers.App;
import com.galvilio.strangers.activities.ProfileActivity;
import com.galvilio.strangers.activities.SetupActivity;
import com.galvilio.strangers.managers.ChatSocket;
import com.lovepiyuapps.livechat.R;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ProfileFragment extends Fragment implements View.OnClickListener {

	/**
	 * Default callback, so calls made before onAttach binds a host, or under an unknown host, do
	 * nothing instead of failing.
	 */
	private static ProfileCallback NO_OP_CALLBACK = new ProfileCallback() {
		@Override
		public void onStartRequested(Fragment fragment) {
			// no-op
		}
	};

	/**
	 * onAttach replaces this only for SetupActivity or ProfileActivity hosts; under any other
	 * host, login success and skip never navigate.
	 */
	private ProfileCallback callback = NO_OP_CALLBACK;

	public interface ProfileCallback {
		void onStartRequested(Fragment fragment);
	}

	/**
	 * Created in onCreate before any login can start; onActivityResult feeds every activity result
	 * into it.
	 */
	public CallbackManager callbackManager;
	private DatePickerDialog datePickerDialog;
	/**
	 * Formats the date shown in the dob field, e.g. day 5, month 3, year 1990 shows as "5 Mar
	 * 1990" in an English locale.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("d MMM yyyy", Locale.getDefault());

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		callbackManager = CallbackManager.Factory.create();

		// This socket reference is captured once here, and the success callback below uses it
		// rather than looking the socket up again.
		final ChatSocket socket = ((App) getActivity().getApplication()).getChatSocket();
		LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

			@Override
			public void onSuccess(LoginResult loginResult) {
				Timber.i("Facebook Login success");
				// The socket is authenticated with the token string before the host is told to
				// start.
				socket.authenticate(loginResult.getAccessToken().getToken());
				callback.onStartRequested(ProfileFragment.this);
				((App) getActivity().getApplication()).trackEvent("FacebookLogin", "Success");
			}

			@Override
			public void onCancel() {
				Timber.i("Facebook Login cancelled");
				((App) getActivity().getApplication()).trackEvent("FacebookLogin", "Cancel");
			}

			@Override
			public void onError(FacebookException exception) {
				Timber.w("Facebook Login exception: " + exception.toString());
				((App) getActivity().getApplication()).trackEvent("FacebookLogin", "Exception");
			}
		});
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof SetupActivity) {
			callback = (SetupActivity) context;
		} else if (context instanceof ProfileActivity) {
			callback = (ProfileActivity) context;
		} else {
			Timber.w("Didn't bind callbacks. Unknown context.");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Timber.d("Activity result");
		// Without this forward, the Facebook callback registered in onCreate is never invoked.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.profile_fragment, container, false);
		// All three views share this fragment as listener, and onClick dispatches by view id.
		rootView.findViewById(R.id.dobEdit).setOnClickListener(this);
		rootView.findViewById(R.id.buttonSkipLogin).setOnClickListener(this);
		rootView.findViewById(R.id.buttonFacebookLogin).setOnClickListener(this);

		return rootView;
	}

	/**
	 * A logged-in state relabels the Facebook button as logout and hides the manual gender and
	 * birthday container; logged out shows the container again.
	 */
	private void updateLoginButtons(Boolean loggedIn) {
		Button btn = (Button) getView().findViewById(R.id.buttonFacebookLogin);
		btn.setText(loggedIn ? R.string.profile_fb_logout : R.string.com_facebook_loginview_log_in_button_long);
		getView().findViewById(R.id.manualProfileContainer).setVisibility(loggedIn ? View.GONE : View.VISIBLE);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Order matters: populateProfile calls updateDate on datePickerDialog, so the picker must
		// be built first. The gender listener is also installed before populating, so setChecked
		// there writes the same gender back into the profile.
		setupDatePicker();
		setupGenderListener();
		populateProfile();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A missing socket is treated as logged out.
		if (((App) getActivity().getApplication()).getChatSocket() != null)
			updateLoginButtons(((App) getActivity().getApplication()).getChatSocket().isAuthenticated);
		else
			updateLoginButtons(false);

		if (getActivity() instanceof SetupActivity)
			((SetupActivity) getActivity()).setToolbarTitle(R.string.profile_title, true);
	}

	private void populateProfile() {
		App app = (App) getActivity().getApplication();
		ChatSocket socket = app.getChatSocket();
		// Null when either the socket or its profile is missing; the fields are then left as the
		// layout has them.
		JSONObject json = socket != null && socket.profile != null ? socket.profile : null;
		if (json == null) {
			Timber.w("Can't populate profile. No profile available.");
			return;
		}

		String gender = json.optString("gender");
		// optString returns "" for a missing key, so a missing gender, like any value other than
		// male or female, leaves the radio group untouched.
		if (gender.equals("male") || gender.equals("female"))
			((RadioButton) getView().findViewById(gender.equals("male") ? R.id.rButtonMale : R.id.rButtonFemale)).setChecked(true);

		int day = json.optInt("birthDay");
		int month = json.optInt("birthMonth");
		int year = json.optInt("birthYear");
		// optInt returns 0 for missing keys, so any missing part skips filling the date. The
		// stored month is 1-based, e.g. birthMonth 3 becomes Calendar month 2, which is March.
		if (day > 0 && month > 0 && year > 0) {
			Calendar c = Calendar.getInstance();
			// Only the date fields are set; the time of day stays at now, which is harmless
			// because only the formatted date is shown.
			c.set(year, month - 1, day);
			datePickerDialog.getDatePicker().updateDate(year, month - 1, day);
			((EditText) getView().findViewById(R.id.dobEdit)).setText(dateFormat.format(c.getTime()));
		}
	}

	private void setupGenderListener() {
		RadioGroup genderGroup = (RadioGroup) getView().findViewById(R.id.rGender);
		genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Any id other than the two buttons, such as -1 when the group is cleared, stores
				// "unknown", which trySkipLogin treats as unset.
				String gender = "unknown";
				switch (checkedId) {
				case R.id.rButtonFemale:
					gender = "female";
					break;
				case R.id.rButtonMale:
					gender = "male";
					break;
				default:
				}

				try {
					ChatSocket socket = ((App) getActivity().getApplication()).getChatSocket();
					// Edits the shared profile in place; nothing goes to the server until
					// trySkipLogin calls sendProfileUpdate.
					if (socket != null && socket.profile != null)
						socket.profile.put("gender", gender);
				} catch (JSONException e) {
					Timber.e(e);
				}
			}
		});
	}

	private void setupDatePicker() {
		// The dialog opens on 1 January 1990 (month 0 in picker indexing) unless populateProfile
		// moves it to a stored date.
		datePickerDialog = new DatePickerDialog(getContext(), new DatePickerDialog.OnDateSetListener() {

			@Override
			public void onDateSet(DatePicker datePicker, int year, int month, int day) {
				// DatePicker months are 0 indexed, the profile stores them 1 indexed
				Calendar c = Calendar.getInstance();
				c.set(year, month, day);
				((EditText) getView().findViewById(R.id.dobEdit)).setText(dateFormat.format(c.getTime()));

				ChatSocket socket = ((App) getActivity().getApplication()).getChatSocket();
				if (socket != null && socket.profile != null) {
					try {
						socket.profile.put("birthDay", day);
						// Picking March gives month 2 here, which is stored as 3.
						socket.profile.put("birthMonth", month + 1);
						socket.profile.put("birthYear", year);
					} catch (JSONException e) {
						Timber.w("Unable to put birthday data in JSON profile");
					}
				}
			}
		}, 1990, 0, 1);

		// Selectable dates run from 99 years ago to 16 years ago, counted from the moment the
		// picker is built in onStart.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.YEAR, -99);
		datePickerDialog.getDatePicker().setMinDate(c.getTimeInMillis());

		c = Calendar.getInstance();
		c.add(Calendar.YEAR, -16);

		datePickerDialog.getDatePicker().setMaxDate(c.getTimeInMillis());
	}

	private void showDatePicker() {
		// Repeated taps while the dialog is open do not show it again.
		if (!datePickerDialog.isShowing())
			datePickerDialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dobEdit:
			showDatePicker();
			break;
		case R.id.buttonSkipLogin:
			trySkipLogin();
			break;
		case R.id.buttonFacebookLogin:
			toggleFacebookLogin();
			break;
		}
	}

	private void toggleFacebookLogin() {
		final ChatSocket socket = ((App) getActivity().getApplication()).getChatSocket();
		// When authenticated, a confirmation dialog runs the logout steps; otherwise a Facebook
		// login starts, and its result comes back through onActivityResult.
		if (socket.isAuthenticated) {
			showLogoutDialog(new Runnable() {

				@Override
				public void run() {
					((App) getActivity().getApplication()).trackEvent("FacebookLogin", "Logout");
					LoginManager.getInstance().logOut();
					// After the Facebook logout, null is passed to authenticate, matches are
					// cleared, the stored "userIdentifier" preference is removed and the session
					// identifier is cleared. The host activity is then finished and the socket
					// disconnected.
					socket.authenticate(null);
					updateLoginButtons(false);
					((App) getActivity().getApplication()).getMatchManager().clearMatches();
					PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).edit().remove("userIdentifier").apply();
					((App) getActivity().getApplication()).getChatSocket().clearSessionIdentifier();
					getActivity().finish();
					((App) getActivity().getApplication()).getChatSocket().disconnect(true);
				}
			});

		} else {
			((App) getActivity().getApplication()).trackEvent("FacebookLogin", "Start");
			// Passing the fragment routes the login result to this fragment's onActivityResult;
			// public_profile and user_birthday are requested.
			LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "user_birthday"));
		}
	}

	/**
	 * The action runs only from the positive button, after the dialog is dismissed; the negative
	 * button only dismisses.
	 */
	private void showLogoutDialog(final Runnable action) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
		final AlertDialog dialog = builder.create();
		dialog.setTitle(R.string.profile_logout_dialog_title);
		dialog.setMessage(getResources().getString(R.string.profile_logout_dialog_text));
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.logout), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				action.run();
			}
		});

		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}

	private void shakeView(View view) {
		view.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.shake));
	}

	private void trySkipLogin() {
		ChatSocket socket = ((App) getActivity().getApplication()).getChatSocket();
		// The "unknown" default makes a missing gender count as unset, the same as the "unknown"
		// the gender listener stores. The gender group is shaken and nothing is sent.
		if (socket.profile.optString("gender", "unknown").equals("unknown")) {
			shakeView(getView().findViewById(R.id.rGender));
			return;
		}

		// optInt gives 0 for a missing key, so any missing birth part shakes the date field and
		// stops.
		if (socket.profile.optInt("birthDay") == 0 || socket.profile.optInt("birthMonth") == 0 || socket.profile.optInt("birthYear") == 0) {
			shakeView(getView().findViewById(R.id.dobEdit));
			return;
		}

		// Gender and birthday are set at this point.
		((App) getActivity().getApplication()).buildAdRequest();
		// Reached only after both checks pass; the profile is sent before the host is asked to
		// start.
		socket.sendProfileUpdate();
		callback.onStartRequested(this);
	}
}
