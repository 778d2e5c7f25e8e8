/*
 * Collects a new user's name, age, gender and password on top of an email passed in by the caller,
 * and registers the account with the server. Text watchers re-run the form checks on each edit to
 * enable the create button and grade the password. A click re-validates and reports the first
 * failing field, or sends the form through a feed owned by this screen. update() receives that
 * feed's result, stores the new user id, then reloads the app-wide init feed. When that finishes,
 * it loads the hidden web view, whose callback opens the main screen and rebinds the current
 * station.
 */
package com.bratebex.listen.controller.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;

import com.bratebex.listen.R;
import com.bratebex.listen.controller.fragment.ProgressDialogFragment;
import com.bratebex.listen.model.InitFeed;
import com.bratebex.listen.model.RevenueCatManager;
import com.bratebex.listen.model.StationManager;
import com.bratebex.listen.utils.APIManager;
import com.bratebex.listen.utils.AlexaAccountManager;
import com.bratebex.listen.utils.AnalyticsManager;
import com.renvolia.framework.utils.Log;
import com.renvolia.framework.view.TypefaceManager;

import java.util.ArrayList;
import java.util.Observable;

import okhttp3.FormBody;
import okhttp3.RequestBody;

/**
 * Acts as the Observer for both feeds and as the progress dialog's listener, so cancelling the
 * dialog can stop whichever request is running.
 */
public class AccountSetupActivity extends ListenActivity implements ProgressDialogFragment.ProgressDialogListener {

	/**
	 * The minimum password length, used by the click handler, checkPassword and the strength
	 * label. checkPasswordStrength applies its own literal 6, which matches this value.
	 */
	private static final int MIN_PASSWORD_LENGTH = 6;

	/**
	 * The registration request is owned by this screen, unlike listenApp.initFeed, which is shared
	 * by the app and only borrowed here.
	 */
	private InitFeed registerFeed = new InitFeed();

	private CardView btnCreateAccount;
	private EditText edtPassword;
	private TextView txtPasswordStrength;

	private ProgressDialogFragment loadingDialog;

	/**
	 * Read from the launching intent in onCreate and posted unchanged as the "email" form field.
	 */
	private String email = null;
	/**
	 * Kept after the placeholder swap so LinkClick can tell the terms link apart from the privacy
	 * link by comparing URLs.
	 */
	private String termsUrl = null;
	private String privacyUrl = null;

	/**
	 * Set from an intent extra that defaults to false. When true, onHiddenWebViewLoaded starts the
	 * account-linking intent after opening the main screen.
	 */
	private Boolean linkAlexa = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_setup);

		// If the framework is not ready, only the layout is set: no field is assigned and no
		// listener is attached, so the watchers' null checks and the click handler are never
		// reached.
		if (app != null && app.frameworkInitialised) {
			findViewById(R.id.root).setBackgroundColor(listenApp.getAppBackgroundColor());

			this.setTitle(listenApp.getLanguageString("access_account_setup_page"));
			AnalyticsManager.getInstance().sendPageView("/login/register/");

			// Precondition: the intent must carry an extras bundle. Otherwise getExtras() returns
			// null and this line throws.
			email = this.getIntent().getExtras().getString("email");

			((ImageButton) findViewById(R.id.btnBack)).setContentDescription(listenApp.getLanguageString("access_misc_back_button"));

			linkAlexa = this.getIntent().getBooleanExtra("linkAlexa", false);

			btnCreateAccount = (CardView) findViewById(R.id.btnCreateAccount);
			// The button starts in the disabled colours. textWatcher switches it once check()
			// passes.
			btnCreateAccount.setCardBackgroundColor(this.getResources().getColor(R.color.onboarding_button_disabled));
			((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppSemiColor());

			EditText edt = (EditText) findViewById(R.id.edtName);
			edt.setContentDescription(listenApp.getLanguageString("access_account_setup_name_edit"));
			edt.addTextChangedListener(textWatcher);

			edt = (EditText) findViewById(R.id.edtAge);
			edt.setContentDescription(listenApp.getLanguageString("access_account_setup_age_edit"));
			edt.addTextChangedListener(textWatcher);

			edtPassword = (EditText) findViewById(R.id.edtPassword);
			edtPassword.setContentDescription(listenApp.getLanguageString("access_account_setup_password_edit"));
			edtPassword.addTextChangedListener(textWatcher);

			// The show-password choice is a persisted setting shared with the toggle below. The
			// field opens in whichever mode was saved last, and this branch writes the setting
			// back without saving it.
			if (app.settings.getBoolean("showPassword")) {
				app.settings.set("showPassword", true);
				edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				// The font is applied again after each setInputType call, because Android switches
				// password input types to a monospace typeface.
				edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
				((ImageButton) findViewById(R.id.btnCheck)).setImageResource(R.drawable.password_hide);
				((ImageButton) findViewById(R.id.btnCheck)).setContentDescription(listenApp.getLanguageString("access_login_hide_password_button"));
			} else {
				app.settings.set("showPassword", false);
				edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
				((ImageButton) findViewById(R.id.btnCheck)).setImageResource(R.drawable.password_show);
				((ImageButton) findViewById(R.id.btnCheck)).setContentDescription(listenApp.getLanguageString("access_login_show_password_button"));
			}

			// The name, age, password and custom-gender fields all share textWatcher. Only the
			// password field also gets passwordWatcher, which drives the strength label.
			edtPassword.addTextChangedListener(passwordWatcher);

			txtPasswordStrength = (TextView) findViewById(R.id.txtPasswordStrength);
			txtPasswordStrength.setTextColor(this.getResources().getColor(R.color.white_transparent_40pct));

			Spinner spi = (Spinner) findViewById(R.id.spiGender);
			ArrayList<String> spinnerArray = new ArrayList<>();
			// The empty first entry is the initial selection, so checkGender fails until the user
			// picks a real option.
			spinnerArray.add("");
			spinnerArray.add(listenApp.getLanguageString("create_account_gender_woman"));
			spinnerArray.add(listenApp.getLanguageString("create_account_gender_man"));
			String limitGenderOptions = listenApp.globalConfigFeed.getValue(APIManager.getBaseAppId(),"limitGenderOptions");
			// Only a missing value or the exact string "false" adds the last two options. Any
			// other value, including "true", leaves the list at three entries.
			if(limitGenderOptions == null ||  limitGenderOptions.equals("false") ) {
				spinnerArray.add(listenApp.getLanguageString("create_account_gender_non_binary"));
				spinnerArray.add(listenApp.getLanguageString("create_account_gender_custom"));
			}
			ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<>(this, R.layout.row_spinner_item, spinnerArray);
			spinnerArrayAdapter.setDropDownViewResource(R.layout.row_spinner_dropdown_item);
			spi.setAdapter(spinnerArrayAdapter);
			spi.setOnItemSelectedListener(genderSelectedListener);

			((TextView) findViewById(R.id.txtHeadingTitle)).setText(listenApp.getLanguageString("account_setup_header"));
			((TextView) findViewById(R.id.txtPasswordStrength)).setText(listenApp.getLanguageString("account_setup_password_strength_none"));
			edt = (EditText) findViewById(R.id.edtGenderCustom);
			edt.addTextChangedListener(textWatcher);
			// The filter only shows or hides a warning label and never changes what is typed.
			edt.setFilters(new InputFilter[]{filter});
			((TextView) findViewById(R.id.txtName)).setText(listenApp.getLanguageString("create_account_name_label"));
			((TextView) findViewById(R.id.txtAge)).setText(listenApp.getLanguageString("create_account_age_label"));
			((TextView) findViewById(R.id.txtGender)).setText(listenApp.getLanguageString("create_account_gender_label"));
			((TextView) findViewById(R.id.txtGenderCustom)).setText(listenApp.getLanguageString("create_account_gender_custom_label"));
			((TextView) findViewById(R.id.txtPassword)).setText(listenApp.getLanguageString("create_account_password_label"));


			TextView txt = (TextView) findViewById(R.id.txtAccountSetupTermsInfo);

            String info = listenApp.getLanguageString("account_setup_terms_info");
            try {
                // replace placeholders with actual URLS
                termsUrl = listenApp.getTermsUrl();
                // If getTermsUrl throws, or returns null (String.replace throws on a null
                // replacement), the catch skips both swaps and their placeholders stay in the
                // text.
                info = info.replace("#TERMS_URL#", termsUrl);
                privacyUrl = listenApp.getPrivacyUrl();
                info = info.replace("#PRIVACY_URL#", privacyUrl);
            } catch (Exception ignored) { }

            // Html.fromHtml turns anchor tags into URLSpans. The next block replaces them.
            txt.setText(Html.fromHtml(info));

			// LinkMovementMethod is what makes ClickableSpans in a TextView react to taps.
			txt.setMovementMethod(LinkMovementMethod.getInstance());

			CharSequence currentText = txt.getText();
			if (currentText instanceof Spannable) {
				int end = currentText.length();
				Spannable spannableText = (Spannable) txt.getText();
				URLSpan[] spans = spannableText.getSpans(0, end, URLSpan.class);
				SpannableStringBuilder stringBuilder = new SpannableStringBuilder(currentText);
				// Clearing every span removes each URLSpan, along with any other formatting spans
				// fromHtml produced. Only the link ranges get a span back below.
				stringBuilder.clearSpans();
				for (URLSpan span : spans) {
					// Each link keeps its original start and end but opens through LinkClick, in
					// the in-app browser, instead of URLSpan's default handling.
					LinkClick clickable = new LinkClick(span.getURL());
					int start = spannableText.getSpanStart(span);
					int end2 = spannableText.getSpanEnd(span);
					stringBuilder.setSpan(clickable, start, end2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
				txt.setText(stringBuilder);
			}
			((TextView) findViewById(R.id.txtButtonTitle)).setText(listenApp.getLanguageString("create_account_button"));

			// The click listener goes on lytButton, not on the CardView whose enabled state the
			// watchers toggle. The handler runs every check again itself.
			findViewById(R.id.lytButton).setOnClickListener(onCreateAccountButtonListener);
			findViewById(R.id.lytButton).setContentDescription(listenApp.getLanguageString("access_account_setup_create_account_button", "access_suffix_button"));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back simply finishes this screen, and finish() is also what onBackButtonListener calls.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onBackButtonListener(View v) {
		finish();
	}

	public void onCheckButtonListener(View v) {
		Log.d("onCheckButtonListener()");
		Log.d("showPassword: " + app.settings.getBoolean("showPassword"));
		// Flips the saved mode and the field together. Unlike onCreate, this persists the change
		// with save(), so the next visit opens in the new mode.
		if (app.settings.getBoolean("showPassword")) {
			app.settings.set("showPassword", false);
			edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
			((ImageButton) findViewById(R.id.btnCheck)).setImageResource(R.drawable.password_show);
			((ImageButton) findViewById(R.id.btnCheck)).setContentDescription(listenApp.getLanguageString("access_login_show_password_button"));
		} else {
			app.settings.set("showPassword", true);
			edtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			edtPassword.setTypeface(TypefaceManager.getTypeface(getString(R.string.font_400_weight)));
			((ImageButton) findViewById(R.id.btnCheck)).setImageResource(R.drawable.password_hide);
			((ImageButton) findViewById(R.id.btnCheck)).setContentDescription(listenApp.getLanguageString("access_login_hide_password_button"));
		}
		app.settings.save();
	}

	public void onWhyAskButtonListener(View v) {
		Log.d("onWhyAskButtonListener()");
		TextView txt = (TextView) findViewById(R.id.txtAccountSetupGenderWhyInfo);
		txt.setText(listenApp.getLanguageString("account_setup_gender_why_ask_info"));
		// The text is set again on every tap, then visibility toggles between VISIBLE and GONE.
		// onWhyAgeButtonListener behaves the same way for the age hint.
		if (txt.getVisibility() == View.VISIBLE) {
			txt.setVisibility(View.GONE);
		} else {
			txt.setVisibility(View.VISIBLE);
		}
	}

	public void onWhyAgeButtonListener(View v) {
		Log.d("onWhyAgeButtonListener()");
		TextView txt = (TextView) findViewById(R.id.txtAccountSetupAgeWhyInfo);
		txt.setText(listenApp.getLanguageString("account_setup_age_why_ask_info"));
		if (txt.getVisibility() == View.VISIBLE) {
			txt.setVisibility(View.GONE);
		} else {
			txt.setVisibility(View.VISIBLE);
		}
	}

	public void onCheckboxClicked(View v) {
		// Recomputes the button state from check(), the same way textWatcher does. The agreement
		// checkbox read by checkTerms fires no text watcher, so a change there needs its own
		// refresh.
		if (check()) {
			btnCreateAccount.setCardBackgroundColor(this.getResources().getColor(R.color.onboarding_button_enabled));
			((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppColor());
			btnCreateAccount.setEnabled(true);
		} else {
			btnCreateAccount.setCardBackgroundColor(this.getResources().getColor(R.color.onboarding_button_disabled));
			((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppSemiColor());
			btnCreateAccount.setEnabled(false);
		}
	}

	/**
	 * Runs the checks in a fixed order (name, password, age, gender, terms) and shows a toast for
	 * the first one that fails. createAccount runs only when all of them pass.
	 */
	private View.OnClickListener onCreateAccountButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

			if (checkName()) {
				String password = ((EditText) findViewById(R.id.edtPassword)).getText().toString();
				if (checkPassword()) {
					try {
						// An empty or non-numeric age makes parseInt throw. The catch then shows
						// the first age warning, separate from the too-young and too-old messages.
						int age = Integer.parseInt(((EditText) findViewById(R.id.edtAge)).getText().toString());
						// The accepted range is 16 to 120 inclusive, matching checkAge. For
						// example, 15 shows warning2, 121 shows warning3, and 16 continues to the
						// gender check.
						if (age < 16) {
							Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_age_warning2"), Toast.LENGTH_SHORT).show();
						} else if (age > 120) {
							Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_age_warning3"), Toast.LENGTH_SHORT).show();
						} else {
							if (checkGender()) {
                                if(checkTerms()) {
                                    createAccount();
                                }else{
                                    Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_terms_warning"), Toast.LENGTH_SHORT).show();
                                }
							} else {
								Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_gender_warning"), Toast.LENGTH_SHORT).show();
							}
						}
					} catch (Exception e) {
						Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_age_warning1"), Toast.LENGTH_SHORT).show();
					}
				} else {
					// checkPassword failed, so either the password is too short or it is long
					// enough but scored 20 or less. For example, "abcdef" is six characters but
					// scores 20 and gets the weak-password message.
					if (password.length() < MIN_PASSWORD_LENGTH) {
						Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_create_password_minimum"), Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_password_warning"), Toast.LENGTH_SHORT).show();
					}
				}
			} else {
				Toast.makeText(thisActivity, listenApp.getLanguageString("account_setup_name_warning"), Toast.LENGTH_SHORT).show();
			}
		}
	};

	public void createAccount() {
		// The progress dialog is shown before the request starts, so cancelling it reaches
		// onCancel while the feed is still running.
		loadingDialog = new ProgressDialogFragment();
		loadingDialog.show(getSupportFragmentManager(), "LoadingDialog");

		// The gender field carries the spinner's visible, localized label, as returned by
		// getGender.
		RequestBody body = new FormBody.Builder()
				.add("fullname", getName())
				.add("email", email)
				.add("gender", getGender())
				.add("age", getAge())
				.add("password", getPassword())
				.add("appid", APIManager.getAppId())
				.build();
		// The response arrives in update() through the observer added in startRegisterFeed.
		startRegisterFeed(APIManager.getRegisterUrl(), body);
	}

	AdapterView.OnItemSelectedListener genderSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
			String selectedString = adapterView.getSelectedItem().toString();
			// The custom-text container is shown only when the selected label equals the localized
			// custom option. Any other choice, including the blank first entry, hides it.
			if (selectedString != null && selectedString.equals(listenApp.getLanguageString("create_account_gender_custom"))) {
				findViewById(R.id.lytGenderCustomContainer).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.lytGenderCustomContainer).setVisibility(View.GONE);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> adapterView) {
		}
	};

	/************************************************************************
	 ************************************************************************
	 * Password Strength Checker
	 ************************************************************************
	 ************************************************************************
	 */

	private int checkPasswordStrength(String password) {
		// The score is built from per-class character counts plus a length band. Passwords shorter
		// than 6 always score 0, and the highest possible score is 25+10+10+25+25+10 = 105.
		int numCountDigits = 0;
		int numCountLowerAlpha = 0;
		int numCountUpperAlpha = 0;
		int numCountSymbol = 0;
		int score = 0;
		int index;

		for (index = 0; index < password.length(); index++) {
			if (Character.isDigit(password.charAt(index))) {
				numCountDigits = numCountDigits + 1;
			} else {
				if (Character.isLowerCase(password.charAt(index))) {
					numCountLowerAlpha = numCountLowerAlpha + 1;
				} else {
					if (Character.isUpperCase(password.charAt(index))) {
						numCountUpperAlpha = numCountUpperAlpha + 1;
					} else {
						// Whatever is not a digit or a lower- or upper-case letter counts as a
						// symbol if it is a defined character. This covers punctuation, spaces,
						// and letters that have no case.
						if (Character.isDefined(password.charAt(index))) {
							numCountSymbol = numCountSymbol + 1;
						}
					}
				}
			}
		}

		// With a length of 6 or 7 the band adds 10, and from 8 upward it adds 25.
		if (password.length() >= 6) {
			if (password.length() <= 7) {
				score = score + 10;
			} else {
				score = score + 25;
			}

			if (numCountLowerAlpha > 0) {
				score = score + 10;
			}

			if (numCountUpperAlpha > 0) {
				score = score + 10;
			}

			if (numCountDigits == 1) {
				score = score + 10;
			} else {
				if (numCountDigits > 1) {
					score = score + 25;
				}
			}

			if (numCountSymbol == 1) {
				score = score + 10;
			} else {
				if (numCountSymbol > 1) {
					score = score + 25;
				}
			}

			// bonus for mixing digits with letters, cases and symbols
			if (numCountDigits > 0 && (numCountLowerAlpha > 0 || numCountUpperAlpha > 0)) {
				// The bonus stacks: digits plus letters add 2, both cases add 3 more, and a symbol
				// adds 5 more, for at most 10.
				score = score + 2;
				if (numCountLowerAlpha > 0 && numCountUpperAlpha > 0) {
					score = score + 3;
					if (numCountSymbol > 0) {
						score = score + 5;
					}
				}
			}
		}

		// For example, "abcdef1" scores 10+10+10+2 = 32. "Abcdefgh12!" scores 25+10+10+25+10+2+3+5
		// = 90.
		return score;
	}

	/************************************************************************
	 ************************************************************************
	 * Text Watchers
	 ************************************************************************
	 ************************************************************************
	 */

	private TextWatcher passwordWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// CHECK PASSWORD STRENGTH
			if (txtPasswordStrength != null) {
				// Below the minimum length the label shows "none" without scoring. Otherwise the
				// bands are: up to 25 is poor, up to 50 ok, up to 75 good, and above 75 best. For
				// example, 32 reads as ok and 90 as best.
				if (s.length() < MIN_PASSWORD_LENGTH) {
					txtPasswordStrength.setText(listenApp.getLanguageString("account_setup_password_strength_none"));
				} else {
					int strength = checkPasswordStrength(s.toString());
					if (strength <= 25) {
						txtPasswordStrength.setText(listenApp.getLanguageString("account_setup_password_strength_poor"));
					} else {
						if (strength <= 50) {
							txtPasswordStrength.setText(listenApp.getLanguageString("account_setup_password_strength_ok"));
						} else {
							if (strength <= 75) {
								txtPasswordStrength.setText(listenApp.getLanguageString("account_setup_password_strength_good"));
							} else {
								txtPasswordStrength.setText(listenApp.getLanguageString("account_setup_password_strength_best"));
							}
						}
					}
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Every form field calls this on each edit. It re-runs the full check() so the button reflects
	 * all fields, not just the one edited.
	 */
	private TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// IS EVERY INPUT COMPLETED?
			if (btnCreateAccount != null) {
				if (check()) {
					btnCreateAccount.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_enabled));
					((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppColor());
					btnCreateAccount.setEnabled(true);
				} else {
					btnCreateAccount.setCardBackgroundColor(getResources().getColor(R.color.onboarding_button_disabled));
					((TextView) findViewById(R.id.txtButtonTitle)).setTextColor(listenApp.getAppSemiColor());
					btnCreateAccount.setEnabled(false);
				}
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Checks only the chunk being inserted (source), not the whole field, so the warning reflects
	 * the latest edit.
	 */
	private InputFilter filter = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			TextView txt = (TextView) findViewById(R.id.txtGenderCustomNoSpecialChars);
			if (containsSpecialCharacters(source.toString())) {
				txt.setVisibility(View.VISIBLE);
			} else {
				txt.setVisibility(View.GONE);
			}
			// Returning null tells Android to accept the input unchanged, so the filter never
			// blocks a character.
			return null;
		}
	};

	/**
	 * Only letters and hyphens pass. For example, "non-binary" returns false, while "two words" or
	 * "x1" return true. An empty string returns false.
	 */
	private boolean containsSpecialCharacters(String text) {
		for (int i = 0; i < text.length(); i++) {
			if (!Character.isLetter(text.charAt(i))) {
				if (text.charAt(i) == '-') {
					// JUST A HYPHEN, FINE
				} else {
					return true;
				}
			}
		}
		return false;
	}

	/************************************************************************
	 ************************************************************************
	 * GETTERS/SETTERS
	 ************************************************************************
	 ************************************************************************
	 */

	private boolean checkName() {
		// Any non-empty text passes, including text made only of spaces.
		return (((EditText) findViewById(R.id.edtName)).getText().toString().length() > 0);
	}

	/**
	 * Gives the same verdict as the click handler's age branch, but returns a flag instead of
	 * showing a message, for use by check().
	 */
	private boolean checkAge() {
		try {
			int age = Integer.parseInt(((EditText) findViewById(R.id.edtAge)).getText().toString());
			if (age < 16) {
				return false;
			} else {
				if (age > 120) {
					return false;
				} else {
					return true;
				}
			}
		} catch (Exception e) {
			return false;
		}
	}

	private boolean checkGender() {
		String selectedGender = ((Spinner) findViewById(R.id.spiGender)).getSelectedItem().toString();
		// The blank placeholder selected at start fails here.
		if (selectedGender == null || selectedGender.equals("")) {
			return false;
		} else {
			// The custom option needs non-empty text in the custom field. Any other real option
			// passes on its own.
			if (selectedGender != null && selectedGender.equals(listenApp.getLanguageString("create_account_gender_custom"))) {
				String customGender = ((EditText) findViewById(R.id.edtGenderCustom)).getText().toString();
				if (customGender == null || customGender.length() <= 0) {
					return false;
				} else {
					return true;
				}
			} else {
				return true;
			}
		}
	}

	private boolean checkPassword() {
		String password = ((EditText) findViewById(R.id.edtPassword)).getText().toString();

		if (password.length() < MIN_PASSWORD_LENGTH) {
			return false;
		} else {
			// The password must both reach the minimum length and score above 20. For example,
			// "abcdef" scores exactly 20 and fails, while "abcdef1" scores 32 and passes.
			return (checkPasswordStrength(password) > 20);
		}
	}

    private boolean checkTerms() {
        return (((CheckBox) findViewById(R.id.chkAgree)).isChecked());
    }

	private boolean check() {
		// The checks short-circuit left to right, so a missing name skips the rest.
		return (checkName() && checkAge() && checkGender() && checkPassword() && checkTerms());
	}

	private String getName() {
		return ((EditText) findViewById(R.id.edtName)).getText().toString();
	}

	private String getAge() {
		return ((EditText) findViewById(R.id.edtAge)).getText().toString();
	}

	private String getGender() {
		// Returns the visible spinner label in the current language, not the text typed into the
		// custom field.
		return ((Spinner) findViewById(R.id.spiGender)).getSelectedItem().toString();
	}

	private String getPassword() {
		return ((EditText) findViewById(R.id.edtPassword)).getText().toString();
	}

	/************************************************************************
	 ************************************************************************
	 * OBSERVERS
	 ************************************************************************
	 ************************************************************************
	 */

	@Override
	public void update(Observable observable, Object data) {
		// The base class handles the update first. The branches below react only to the two feeds
		// this screen starts.
		super.update(observable, data);

		if (observable == registerFeed) {
			Log.d("REG observable == registerFeed");
			// The feed is stopped and all its observers detached before its result is read, so it
			// cannot deliver a second update.
			registerFeed.stopFeed();
			registerFeed.deleteObservers();

			// Error UI is posted to the UI thread because this callback can arrive from the feed's
			// thread.
			if (registerFeed.error) {
				thisActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(thisActivity, registerFeed.toastMessage, Toast.LENGTH_LONG).show();
						loadingDialog.dismiss();
					}
				});
			} else {
				// The new id is saved before the analytics and purchase logins, which both read it
				// back from settings. It is also passed into the init URL.
				app.settings.set("userIdv9", registerFeed.getUserId());
				app.settings.save();
				AnalyticsManager.getInstance().setFirebaseAnalyticsUserId(app.settings.getString("userIdv9"));
				RevenueCatManager.getInstance().login(app.settings.getString("userIdv9"), listenApp.initFeed.getBrandCode());
				// The init feed is reloaded for the new user. Its completion comes back into the
				// second branch below.
				startInitFeed(APIManager.getInitUrl(app.currentLocation, registerFeed.getUserId()));
			}
		} else if (observable == listenApp.initFeed) {
			Log.d("REG observable == listenApp.initFeed");
			AnalyticsManager.getInstance().sendEvent("login", "registered", null, 0L);
			// Only this observer is removed, because the shared init feed may have other observers
			// elsewhere in the app.
			listenApp.initFeed.deleteObserver(this);
			loadHiddenWebView();
		}
	}

	/************************************************************************
	 ************************************************************************
	 * CALLS
	 ************************************************************************
	 ************************************************************************
	 */

	private void startRegisterFeed(String url, RequestBody postData) {
		// Stopping first resets any earlier request, for example after a failed attempt, before
		// the URL and body are replaced.
		registerFeed.stopFeed();
		// The observer is registered before startFeed so the result cannot arrive without update()
		// hearing it.
		registerFeed.addObserver(thisActivity);
		registerFeed.setUpdateInterval(-1);
		registerFeed.setMaxLoadErrors(0);
		registerFeed.setUrl(url);
		registerFeed.setPostData(postData);
		registerFeed.startFeed();
	}

	private void startInitFeed(String url) {
		Log.d("REG startInitFeed()");
		// Uses the same setup as startRegisterFeed, but on the app-wide init feed and without a
		// POST body.
		listenApp.initFeed.stopFeed();
		listenApp.initFeed.addObserver(thisActivity);
		listenApp.initFeed.setUpdateInterval(-1);
		listenApp.initFeed.setMaxLoadErrors(0);
		listenApp.initFeed.setUrl(url);
		listenApp.initFeed.startFeed();
	}

	/************************************************************************
	 ************************************************************************
	 * HIDDEN WEB VIEW LOADED
	 ************************************************************************
	 ************************************************************************
	 */

	@Override
	public void onHiddenWebViewLoaded() {
		Log.d("AUTH onHiddenWebViewLoaded()");

		// START MAIN
		Intent intent = new Intent(thisActivity, listenApp.getMainActivityClass());
		// REORDER_TO_FRONT brings an existing main activity instance forward instead of stacking a
		// new one.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		
		// LINK ALEXA AFTER LOGIN
		if (linkAlexa) {
			// This runs only when the launching intent asked for linking. It starts after the main
			// screen, so it sits on top of it.
			startActivity(AlexaAccountManager.getInstance().getAlexaAppToAppIntent(this));
		}

		// SWITCH HQ/LQ STREAM
		try {
			// The HQ choice is read before the station is rebound so the stream keeps its quality.
			// Any exception in this block is swallowed.
			boolean isHqMode = StationManager.getInstance().isHq();
			Log.d("HQ/LQ: HQ: " + isHqMode);
			if (listenApp.currentStation != null) {
				// Looks up the station again by name in the freshly loaded init feed so the
				// current station comes from the new user's data.
				StationManager.getInstance().setCurrentStation(listenApp.initFeed.getRootStationByName(listenApp.currentStation.getRootAttribute("name")));
				if (listenApp.isPlaying()) {
					// A playing stream is stopped, rebuilt and restarted. A stopped one is only
					// rebuilt, so playback state is kept either way.
					stopStreaming();
					listenApp.initStream(listenApp.currentStation.getRootAttribute("name"), listenApp.currentStation.getDescription(), listenApp.currentStation.getHqUrl(), listenApp.currentStation.getLqUrl(), isHqMode, true);
					startStreaming();
				} else {
					listenApp.initStream(listenApp.currentStation.getRootAttribute("name"), listenApp.currentStation.getDescription(), listenApp.currentStation.getHqUrl(), listenApp.currentStation.getLqUrl(), isHqMode, true);
				}
			}
		} catch (Exception ignored) {
		}
	}

	/************************************************************************
	 ************************************************************************
	 * THEMING
	 ************************************************************************
	 ************************************************************************
	 */

	@Override
	protected void tint() {
		// Overrides the base tint hook with a log call only, so this screen applies no extra
		// theming there.
		Log.d("tint()");
	}

	/************************************************************************
	 ************************************************************************
	 * DIALOGS
	 ************************************************************************
	 ************************************************************************
	 */

	@Override
	public void onCancel(DialogFragment dialog) {
		// Cancelling the progress dialog stops the register and init loads and leaves this screen open.
		registerFeed.stopFeed();
		// The register feed drops all its observers because it belongs to this screen. The init
		// feed drops only this one because it is shared.
		registerFeed.deleteObservers();
		listenApp.initFeed.stopFeed();
		listenApp.initFeed.deleteObserver(this);
		loadingDialog.dismiss();
	}

	/************************************************************************
	 ************************************************************************
	 * LINK CLICK
	 ************************************************************************
	 ************************************************************************
	 */

    // Opens the clicked terms/privacy link in the in-app browser
    private class LinkClick extends ClickableSpan {
        /**
         * The URL the span opens, as copied from the URLSpan it replaced.
         */
        private String mUrl;

        LinkClick(String url) {
            mUrl = url;
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(thisActivity, BrowserActivity.class);
            intent.putExtra("url", mUrl);
            intent.putExtra("showControls", false);

            // Any URL other than termsUrl gets the privacy title. If termsUrl stayed null, every
            // link does.
            if(mUrl.equals(termsUrl)){
                intent.putExtra("title", listenApp.getLanguageString("settings_account_terms"));
            }else{
                intent.putExtra("title", listenApp.getLanguageString("settings_account_privacy"));
            }

            intent.putExtra("appTint", true);
            startActivity(intent);

        }
    }

}
