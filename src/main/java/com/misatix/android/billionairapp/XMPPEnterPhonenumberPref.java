/*
 * Shows a preference dialog where the user confirms or enters their phone number as a country
 * prefix plus digits, or switches to a self-generated number that starts with "555".
 * getMyPhonenumber proposes a number and fills the prefix, digit and mode fields. onBindDialogView
 * wires the widgets, and showDialog then styles the dialog and fills in the proposal or any
 * restored input. EnableOKButton is re-run after every edit, spinner change and checkbox toggle.
 * When the dialog closes positively, onDialogClosed builds and formats the full number, records
 * analytics flags and starts verification, with or without a confirmation dialog; saved instance
 * state carries the user's edits across recreation.
 */
package com.misatix.android.billionairapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Random;

@SuppressLint("NewApi")
public class XMPPEnterPhonenumberPref extends DialogPreference {

	/**
	 * Cast from the constructor's context, so this preference must be created with an Activity or
	 * construction fails with a ClassCastException; it is used for system services, the locale and
	 * building dialogs.
	 */
	private Activity mContext;
	/**
	 * Country prefix taken from the proposed number; when empty it is filled from the device
	 * locale in showDialog or in the real-number radio handler.
	 */
	private String mCountryPrefix = "";
	private String mPhonenumber = "";
	/**
	 * Digits of the proposed number after its prefix and any leading zeros are removed.
	 */
	private String mPhonenumberWithoutPrefix = "";
	/**
	 * Non-empty only when restored state holds text that differs from the default that showDialog
	 * put into the field.
	 */
	private String mEnteredPhonenumber = "";
	private String mEnteredPrefix = "";
	/**
	 * Checkbox state restored from saved state; onBindDialogView applies it last, so it overrides
	 * the initial locking.
	 */
	private boolean mChangeCBChecked = false;
	private boolean mSimAbsent;
	/**
	 * True while the "555" mode is active; the radio buttons, spinner selection, getMyPhonenumber
	 * and restored state all write it, and onDialogClosed reads it to decide how the number is
	 * built.
	 */
	private boolean mSelfGeneratedPhonenumber = false;
	/**
	 * Stays null until showDialog fetches the positive button, which is why EnableOKButton checks
	 * for null.
	 */
	private Button mOK = null;
	/**
	 * Set when a number was already stored; the dialog then opens with its fields locked until the
	 * change checkbox is ticked.
	 */
	private boolean mInitialChangePhonenumber = false;
	private boolean mGotNumberFromSIM = false;
	/**
	 * Last button reported through onClick; it lets onDialogClosed tell an explicit Cancel from
	 * other ways of closing, and it is reset to 0 after each close.
	 */
	private int mButtonPress = 0;
	private EditText mEnterPhonenumberEditText;
	private Spinner mEnterPrefixSpinner;
	/**
	 * Defaults shown in the digit field and the spinner; onSaveInstanceState saves only values
	 * that differ from them.
	 */
	private String mEnterPhonenumberEditTextDefault;
	private String mEnterPrefixEditTextDefault;
	private RadioButton mUseRealPhonenumberRadioButton;
	private RadioButton mCreateSelfGenNumberRadioButton;
	private CheckBox mChangePhonenumberCheckbox;
	private Button mAuto555;
	/**
	 * Full normalized number built in onDialogClosed; it is a field because the confirmation
	 * dialog's listeners read it later.
	 */
	private String newPhonenumber = "";

	public XMPPEnterPhonenumberPref(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    mContext = (Activity) context;
		mSimAbsent = XMPPPhonenumber.IsSimAbsent();
		App.owAnalytics.hasSIM = !mSimAbsent;

		setDialogTitle(R.string.enterPhonenumber);
		setDialogIcon(null);
		setDialogLayoutResource(R.layout.enter_phonenumber_pref);
		
		// getMyPhonenumber consumes the one-shot global default number by clearing it, so the
		// value is put back here; the second call in onBindDialogView can then still see it.
		String defaultPhonenumber = App.XMPPGlobals.getDefaultPhonenumber2();
		mPhonenumber = getMyPhonenumber();
		App.XMPPGlobals.setDefaultPhonenumber2(defaultPhonenumber);
	}

	/**
	 * Proposes a number in this priority: the one-shot global default, the stored primary or
	 * secondary number, the line-1 number, the me-profile number, and finally "555" followed by
	 * nine random digits. It also sets mCountryPrefix, mPhonenumberWithoutPrefix,
	 * mSelfGeneratedPhonenumber, mInitialChangePhonenumber and the analytics proposal fields.
	 */
	private String getMyPhonenumber()
	{
		String phonenumber = App.XMPPGlobals.getDefaultPhonenumber2();
		
		// A non-empty default is used once: clearing the global means later calls fall through to
		// the stored number.
		if (!phonenumber.equals(""))
			App.XMPPGlobals.setDefaultPhonenumber2("");
		else
			phonenumber = "";

		if (phonenumber.equals(""))
		{
			if (MessSettingsActivity.mIsSecondaryProfile)
				phonenumber = XMPPPhonenumber.ReadAdditionalPhonenumber();
			else
				phonenumber = XMPPPhonenumber.ReadPhonenumber();

			// Only a stored number locks the dialog; numbers taken from the line-1 number or the
			// me-profile leave it editable.
			if (!phonenumber.equals(""))
				mInitialChangePhonenumber = true;
		}

		String system_phonenumber = getLine1Number();
		
		if (phonenumber.equals(""))
			phonenumber = system_phonenumber;

		String meProfileNumber = XMPPPhonenumber.ReadPhonenumberFromMeProfile();
		boolean meProfile = meProfileNumber != null && meProfileNumber.length() > 0;
		
		// The me-profile number is normalized and kept globally even when it is not chosen here,
		// so the radio handler and onDialogClosed can compare against it later.
		if (meProfile)
		{
			App.owAnalytics.gotNumberFromMeProfile = true;
			App.XMPPGlobals.setMeProfileNumber(XMPPTransfer.NormalizePhonenumber(meProfileNumber));
		}
		
		if (phonenumber.equals("")) 
			phonenumber = meProfileNumber;

		phonenumber = XMPPTransfer.NormalizePhonenumber(phonenumber);

		// Nothing was found, so a placeholder is made with nine digits, each from 0 to 9, for
		// example "555" + "048213779" gives a 12-character number.
		if (phonenumber.isEmpty())
		{
			final String randomPlaceholder = "555";
			Random random = new Random();
			StringBuilder sb = new StringBuilder();
			String s = "";
			
			for (int i = 0; i < 9; i++)
				sb.append(random.nextInt(10));
			
			s = sb.toString();
			phonenumber = randomPlaceholder + s;
		}

	  	mCountryPrefix = XMPPPhonenumber.ReadPhonenumberPrefix(phonenumber);
	  	App.owAnalytics.proposedPrefix = mCountryPrefix;

	  	// The prefix is removed only when the number actually carries it; the loop below then
	  	// strips every leading zero, for example "0171234" becomes "171234".
	  	if (XMPPTransfer.PhonenumberIncludesPrefix(phonenumber, mCountryPrefix)) 
		  		mPhonenumberWithoutPrefix = XMPPTransfer.RemovePrefixFromPhonenumber(phonenumber, mCountryPrefix);
		else
			mPhonenumberWithoutPrefix = phonenumber;

	  	while(mPhonenumberWithoutPrefix.startsWith("0"))
	  		mPhonenumberWithoutPrefix = mPhonenumberWithoutPrefix.substring(1);
	  	
	  	App.owAnalytics.proposedNumber = mPhonenumberWithoutPrefix;

	  	// Any proposal starting with "555", including the random fallback, is treated as
	  	// self-generated, and analytics records "555" as the proposed prefix.
	  	mSelfGeneratedPhonenumber = phonenumber.startsWith("555") || (mSimAbsent && phonenumber.equals(""));
	  	if (mSelfGeneratedPhonenumber)
	  		App.owAnalytics.proposedPrefix = "555";

	  	return phonenumber;
	}

	private String getLine1Number()
	{
		return App.XMPPGlobals.getLine1Number();
	}

	@Override
	public CharSequence getSummary() {
		String phonenumber;
		if (MessSettingsActivity.mIsSecondaryProfile)
			phonenumber = XMPPPhonenumber.ReadAdditionalPhonenumber();
		else
			phonenumber = XMPPPhonenumber.ReadPhonenumber();

		if (!phonenumber.equals(""))
		{
			String prefix = XMPPPhonenumber.ReadPhonenumberPrefix(phonenumber);
			if (XMPPTransfer.PhonenumberIncludesPrefix(phonenumber, prefix))
				phonenumber = prefix+" "+XMPPTransfer.RemovePrefixFromPhonenumber(phonenumber, prefix);

			if (phonenumber.startsWith("00"))
				 phonenumber = "+" + phonenumber.substring(2);
			else
				if (phonenumber.startsWith("555"))
					 phonenumber = "555 " + phonenumber.substring(3);
			return phonenumber;
		}
        final Resources resources = App.getContext().getResources();
        return resources.getString(R.string.enterPhonenumberSummary);
	}

	/**
	 * Opens the dialog directly; any exception is swallowed, so a failure simply shows nothing.
	 */
	public void show()
	  {
	      try {
	          showDialog(null);
	      } catch (Exception e) {
	      }
	  } 

	@Override
	protected void showDialog(Bundle state) {
		
		// A global switch can suppress the dialog entirely.
		if (MessSettingsActivity.inhibitNumberPref)
			return;

		// All view lookups below need the dialog that super.showDialog creates, so this call must
		// come first.
		super.showDialog(state);

		// The platform title panel is looked up by name; where that id or view is absent the gold
		// background is skipped.
		int reso = Resources.getSystem().getIdentifier("topPanel", "id", "android");
		View tp = null;
		if (reso != 0)
		{
			tp = getDialog().findViewById(reso);
			if (tp != null)
			{
				View tp2 = (View) tp.getParent();
				
				tp2.setBackgroundResource(R.drawable.gold_bg);
			}
		}

        ConnectivityManager cm =
                (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        if (cm != null)
        {
	        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	        boolean isConnected = (activeNetwork != null && activeNetwork.isConnected() );
	        boolean mobileDataEnabled = false; // Assume disabled
	        // Only when there is no active connection is the hidden mobile-data setting read by
	        // reflection; if that fails, mobileDataEnabled stays false and the user is asked to
	        // turn on mobile data.
	        if (!isConnected)
	        {
		        try {
		            Class<?> cmClass = Class.forName(cm.getClass().getName());
		            Method method = cmClass.getDeclaredMethod("getMobileDataEnabled");
		            method.setAccessible(true); // Make the method callable
		            // get the setting for "mobile data"
		            mobileDataEnabled = (Boolean)method.invoke(cm);
		        }catch(Exception e){
		            // Private API not accessible
		            e.printStackTrace();
		        } 
		        if (!mobileDataEnabled)
		        	XMPPTransfer.AskForMobileDataConnection(mContext, true);
	        }
        }

        final AlertDialog ad = (AlertDialog) getDialog();
		mOK = ad.getButton(AlertDialog.BUTTON_POSITIVE);
	      // Replaces the positive button's handler, so this click never reaches onClick and
	      // mButtonPress stays unchanged; the positive result is delivered by the explicit
	      // onDialogClosed(true) call instead.
	      mOK.setOnClickListener(new View.OnClickListener() {
	          @Override
	          public void onClick(View v) {
	        		// For the "+55" prefix, fewer than 10 digits only triggers a warning toast;
	        		// the dialog still closes and the number is processed.
	        		if (mEnterPrefixSpinner.getSelectedItem().toString().startsWith("+55") && mEnterPhonenumberEditText.getText().length() < 10)
	        			Toast.makeText(App.getContext(), App.getContext().getResources().getString(R.string.areaCodeMissing), Toast.LENGTH_LONG).show();

	        		try {
	        			ad.dismiss();
	        		} catch (Exception e) {
	        		}
					XMPPEnterPhonenumberPref.this.onDialogClosed(true);
	          }
	      });

	  	// The margins are raw pixel values, and the same params object is shared by both buttons.
	  	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) mOK.getLayoutParams();
	  	params.setMargins((int)(16),(int)(0),(int)(16),(int)(0));
		LinearLayout ll = (LinearLayout) mOK.getParent();
		ll.setGravity(Gravity.CENTER_HORIZONTAL);

		// Hides the button bar child at index 1, so only the two styled buttons remain visible in
		// the centered bar.
		View cl = ll.getChildAt(1);
		cl.setVisibility(View.GONE);

		mOK.setBackgroundColor(Color.BLACK);
	  	mOK.setTextColor(Color.WHITE);
	  	mOK.setLayoutParams(params);

	  	Button cb = ad.getButton(AlertDialog.BUTTON_NEGATIVE);
		cb.setBackgroundColor(Color.BLACK);
	  	cb.setTextColor(Color.WHITE);
	  	cb.setLayoutParams(params);
		
		// Runs before the field is filled; the text watcher runs it again when setText below
		// changes the text.
		EnableOKButton();
		
		// Text priority: restored user text, then the digits after "555" of a self-generated
		// proposal, then the real number without its prefix. The default chosen here is remembered
		// so that saved state can tell user edits apart.
		if (!mEnteredPhonenumber.equals(""))
			mEnterPhonenumberEditText.setText(mEnteredPhonenumber);
		else
			if (mPhonenumber.startsWith("555"))
			{
				mEnterPhonenumberEditText.setText(mPhonenumber.substring(3));
			  mEnterPhonenumberEditTextDefault = mPhonenumber.substring(3); 
			}
			else
				if (!mPhonenumberWithoutPrefix.equals("") && !mSelfGeneratedPhonenumber)
				{
					mEnterPhonenumberEditText.setText(mPhonenumberWithoutPrefix);
				  mEnterPhonenumberEditTextDefault = mPhonenumberWithoutPrefix;
				}

		ArrayAdapter<String> adapter = (ArrayAdapter<String>) mEnterPrefixSpinner.getAdapter();
		int spinnerPosition;
		
		// Prefix priority: restored user choice, then "555" in self-generated mode, then
		// mCountryPrefix, which is derived from the locale when empty. An exact match of the full
		// locale string is tried first, then a match on the language alone.
		if (!mEnteredPrefix.equals(""))
		{
			String enteredPrefix = mEnteredPrefix;
			// Five-character prefixes are looked up in their dashed spinner form
			if (enteredPrefix.length() == 5)
			{
				enteredPrefix = enteredPrefix.substring(1, 2) + "-" + enteredPrefix.substring(3);
			}
			spinnerPosition = adapter.getPosition(enteredPrefix);
		}
		else 
			if (mSelfGeneratedPhonenumber)
			{
				spinnerPosition = adapter.getPosition("555");
			  mEnterPrefixEditTextDefault = "555"; 
			}
			else
			{
				if (mCountryPrefix.equals(""))
				{
					Locale current = mContext.getResources().getConfiguration().locale;
					for (int i=0; i < XMPPPhonenumber.countryLanguages.length; i++)
						if (current.toString().equalsIgnoreCase(XMPPPhonenumber.countryLanguages[i]))
						{
							mCountryPrefix = XMPPPhonenumber.countryPredials[i]; // Taken from phone settings
							break;
						}
					
					if (mCountryPrefix.equals(""))
						for (int i=0; i < XMPPPhonenumber.countryLanguages.length; i++)
							if (current.getLanguage().startsWith(XMPPPhonenumber.countryLanguages[i]))
							{
								mCountryPrefix = XMPPPhonenumber.countryPredials[i]; // Only language from phone settings
								break;
							}

					App.owAnalytics.proposedPrefix = mCountryPrefix;
				}
				String countryPrefix = mCountryPrefix;
				// Five-character prefixes are looked up in their dashed spinner form
				if (countryPrefix.length() == 5)
				{
					// For example "+1234" becomes "+1" + "-" + "234", which gives "+1-234".
					countryPrefix = countryPrefix.substring(0, 2) + "-" + countryPrefix.substring(2);
				}
				spinnerPosition = adapter.getPosition(countryPrefix);
				mEnterPrefixEditTextDefault = mCountryPrefix;
			}  

		// getPosition returns -1 for a missing entry, in which case the spinner keeps its current
		// selection.
		if (spinnerPosition >= 0)
			mEnterPrefixSpinner.setSelection(spinnerPosition);

	  	ImageView qm = (ImageView) ad.findViewById(R.id.questionMark);
		// Opens the walkthrough address in any app that can view it. If starting that activity
		// throws, the address is passed to WebViewerActivity instead; NEW_TASK is needed because
		// both starts use the application context.
		qm.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final String ADDRESS = "https://www.youtube.com/watch?v=5gEom6fCVJk";
				Intent walkthroughIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ADDRESS));
				walkthroughIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				try {
					App.getContext().startActivity(walkthroughIntent);
				} catch (Exception e) {
			  		Intent i = new Intent(App.getContext(), WebViewerActivity.class);
			  		i.putExtra("EXTRA_OAUTH_URL", ADDRESS);
					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					App.getContext().startActivity(i);
				}
			}
		});
	}

	@Override
	protected void onBindDialogView(View view) {
	  super.onBindDialogView(view);

	  // Recomputes the proposal each time the view is bound; the constructor restored the one-shot
	  // default so that this call sees the same input.
	  mPhonenumber = getMyPhonenumber();

	  mSelfGeneratedPhonenumber = mPhonenumber.startsWith("555") || (mSimAbsent && mPhonenumber.equals(""));

	  TextView tv = (TextView) view.findViewById(R.id.tv_enterPhonenumber);

		// The instruction text depends on whether a SIM is present, and otherwise on whether the
		// package name contains a certain word.
		if (mSimAbsent)
	  		tv.setText(R.string.pleaseEnterPhonenumberNoSIM);
		else
			tv.setText(App.getContext().getPackageName().contains("checkr") ? R.string.pleaseEnterPhonenumberSelfie : R.string.pleaseEnterPhonenumber);

	  mEnterPrefixSpinner = (Spinner) view.findViewById(R.id.et_enterPhonenumberPrefix);

	  // Inflates a new row for every position without reusing convertView, showing
	  // countryPredials[position] with countryFlags[position]; both arrays must therefore match
	  // the item list in length and order.
	  class PredialAdapter extends ArrayAdapter<String>  {
		  
		  public PredialAdapter(Context context, int textViewResourceId,
				String[] objects) {
			  super(context, textViewResourceId, objects);
			
		  }	  
		  @Override
		  public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
			  return getCustomView(position, cnvtView, prnt);
		  }
		  @Override
		  public View getView(int pos, View cnvtView, ViewGroup prnt) {
			  return getCustomView(pos, cnvtView, prnt);
		  }
		  public View getCustomView(int position, View convertView, ViewGroup parent) {
			  LayoutInflater inflater = LayoutInflater.from(mContext);

			  View mySpinner = inflater.inflate(R.layout.predialspinner_row, parent, false);
		      TextView textView = (TextView) mySpinner.findViewById(R.id.predial);
		      textView.setText(XMPPPhonenumber.countryPredials[position]);
		      ImageView imageView = (ImageView) mySpinner.findViewById(R.id.icon);
		      imageView.setImageResource(XMPPPhonenumber.countryFlags[position]);
		    return mySpinner;
		  }
	   }

	  String [] countryPredialList = XMPPPhonenumber.countryPredials;
	  
	  PredialAdapter adapter = new PredialAdapter(App.getContext(), R.id.predial, countryPredialList);

	  mEnterPrefixSpinner.setAdapter(adapter);
	  
	  mEnterPhonenumberEditText = (EditText) view.findViewById(R.id.et_enterPhonenumber);
	  mEnterPhonenumberEditText.setInputType(InputType.TYPE_CLASS_PHONE);
	  mEnterPhonenumberEditText.setMinEms(4);
	  // Limits the typed number to 16 characters; the phone input type brings up the dial-style
	  // keyboard.
	  mEnterPhonenumberEditText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(16)});
	  mEnterPhonenumberEditText.addTextChangedListener(
		new TextWatcher() {
			public void afterTextChanged(Editable input) {
				 EnableOKButton();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { } 
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
		});
	  
	  // Choosing "555" switches to self-generated mode and any other entry switches back, keeping
	  // the radio buttons in step. The radio buttons and mAuto555 are assigned further below, so
	  // they must be set before the first selection callback arrives.
	  mEnterPrefixSpinner.setOnItemSelectedListener(
			  new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent,
						View itemView, int position, long id) {
	        	mSelfGeneratedPhonenumber = mEnterPrefixSpinner.getSelectedItem().equals("555");
		        mUseRealPhonenumberRadioButton.setChecked(!mSelfGeneratedPhonenumber);
		        mCreateSelfGenNumberRadioButton.setChecked(mSelfGeneratedPhonenumber);
		        mAuto555.setVisibility(mSelfGeneratedPhonenumber && mUseRealPhonenumberRadioButton.isEnabled() ? View.VISIBLE : View.GONE);
					EnableOKButton();
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					EnableOKButton();
				}
	  });
	  
	  mUseRealPhonenumberRadioButton = (RadioButton) view.findViewById(R.id.rb_enterRealPhonenumber);
	  mCreateSelfGenNumberRadioButton = (RadioButton) view.findViewById(R.id.rb_enterSelfGenNumber);
	  
	  if (mSelfGeneratedPhonenumber)
		  mCreateSelfGenNumberRadioButton.setChecked(true);
	  else
		  mUseRealPhonenumberRadioButton.setChecked(true);
	  
	  // Switches to real-number mode. If the proposal was a "555" number, the field gets the
	  // line-1 number, or the me-profile number when that is empty, without its prefix; otherwise
	  // it gets the proposal without its prefix. The country prefix is then selected, falling back
	  // to the locale as in showDialog.
	  mUseRealPhonenumberRadioButton.setOnClickListener(new View.OnClickListener() {
		  
		  
		  @Override
		  public void onClick(View v) {

			  // Is the button now checked?
			  boolean checked = ((RadioButton) v).isChecked();

			  if (checked) {
		        if (!mUseRealPhonenumberRadioButton.isChecked())
		        {
		        	// Original number without prefix
		        	if (!mPhonenumberWithoutPrefix.equals("") && !mPhonenumberWithoutPrefix.startsWith("555"))
		        		mEnterPhonenumberEditText.setText(mPhonenumberWithoutPrefix);
		        	else
		        		mEnterPhonenumberEditText.setText("");
		        }
				else
				{
			        if (mPhonenumber.startsWith("555"))
			        {
			        		String phonenumber = getLine1Number();
							if (phonenumber.isEmpty())
								phonenumber = App.XMPPGlobals.getMeProfileNumber(); // If we got a number from me-profile take that one.

							String prefix = XMPPPhonenumber.ReadPhonenumberPrefix(phonenumber);
				
					  	if (XMPPTransfer.PhonenumberIncludesPrefix(phonenumber, prefix)) 
					  		phonenumber = XMPPTransfer.RemovePrefixFromPhonenumber(phonenumber, prefix);
			        	
				        	mEnterPhonenumberEditText.setText(phonenumber);
			        }
			        else
			        	mEnterPhonenumberEditText.setText(mPhonenumberWithoutPrefix);
				}
		        
		        ArrayAdapter<String> adapter = (ArrayAdapter<String>) mEnterPrefixSpinner.getAdapter();

		        // Fall back to a prefix derived from the locale
		        if (mCountryPrefix.equals(""))
		        {
			        Locale current = mContext.getResources().getConfiguration().locale;
					for (int i=0; i < XMPPPhonenumber.countryLanguages.length; i++)
						if (current.toString().equalsIgnoreCase(XMPPPhonenumber.countryLanguages[i]))
						{
							mCountryPrefix = XMPPPhonenumber.countryPredials[i]; // Taken from phone settings
							break;
						}
					
					if (mCountryPrefix.equals(""))
						for (int i=0; i < XMPPPhonenumber.countryLanguages.length; i++)
							if (current.getLanguage().startsWith(XMPPPhonenumber.countryLanguages[i]))
							{
								mCountryPrefix = XMPPPhonenumber.countryPredials[i]; // Only language from phone settings
								break;
							}
		        
					App.owAnalytics.proposedPrefix = mCountryPrefix;
		        }

		        String countryPrefix = mCountryPrefix;
		        // Five-character prefixes are looked up in their dashed spinner form
		        if (countryPrefix.length() == 5)
		        	countryPrefix = countryPrefix.substring(0, 2) + "-" + countryPrefix.substring(2);
		        int spinnerPosition = adapter.getPosition(countryPrefix);
	
		        if (spinnerPosition >= 0)
		        	mEnterPrefixSpinner.setSelection(spinnerPosition);
		        
		        // The spinner can be edited only when the checkbox is ticked or disabled, or when
		        // no number was proposed.
		        mEnterPrefixSpinner.setEnabled(mChangePhonenumberCheckbox.isChecked() || !mChangePhonenumberCheckbox.isEnabled() || mPhonenumber.equals(""));
		        
		        mSelfGeneratedPhonenumber = false;
		        mUseRealPhonenumberRadioButton.setChecked(true);
		        mCreateSelfGenNumberRadioButton.setChecked(false);
		        mAuto555.setVisibility(View.GONE);
			  }
		  }
	  });

	  // Switches to self-generated mode: the field gets the digits after "555" of the proposal, or
	  // is cleared, and the spinner is fixed on "555" and disabled.
	  mCreateSelfGenNumberRadioButton.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  // Is the button now checked?
			  boolean checked = ((RadioButton) v).isChecked();
			  
			  if (checked) {
				  if (mPhonenumber.startsWith("555"))
					  mEnterPhonenumberEditText.setText(mPhonenumber.substring(3));
				  else
					  mEnterPhonenumberEditText.setText("");

				  ArrayAdapter<String> adapter = (ArrayAdapter<String>) mEnterPrefixSpinner.getAdapter();
				  int spinnerPosition = adapter.getPosition("555");
				  
				  mEnterPrefixSpinner.setSelection(spinnerPosition);
				  mEnterPrefixSpinner.setEnabled(false);
				  
				  mSelfGeneratedPhonenumber = true;
			      mUseRealPhonenumberRadioButton.setChecked(false);
			      mCreateSelfGenNumberRadioButton.setChecked(true);
			      // The auto-fill button appears only while the radio buttons are enabled, meaning
			      // the dialog is unlocked.
			      mAuto555.setVisibility(mUseRealPhonenumberRadioButton.isEnabled() ? View.VISIBLE : View.GONE);
			  }
		  }
	  });

	  mAuto555 = (Button) view.findViewById(R.id.auto555);
      // Fills the field with nine random digits, for example "304917256"; the "555" prefix is
      // added when the dialog closes.
      mAuto555.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
				Random random = new Random();
				StringBuilder sb = new StringBuilder();
				
				for (int i = 0; i < 9; i++)
					sb.append(random.nextInt(10));
				
				String s = sb.toString();
				
			   mEnterPhonenumberEditText.setText(s);
		  }
	  });

	  
	  mChangePhonenumberCheckbox = (CheckBox) view.findViewById(R.id.change_phonenumber_checkbox);
	  // Ticking the checkbox unlocks the digits, the radio buttons and, outside "555" mode, the
	  // spinner; unticking locks them again and hides the auto-fill button.
	  mChangePhonenumberCheckbox.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {

			  // Is the view now checked?
			  boolean checked = ((CheckBox) v).isChecked();
			  
			  if (checked) {
					mEnterPhonenumberEditText.setEnabled(true);
					mEnterPrefixSpinner.setEnabled(!mSelfGeneratedPhonenumber);
					radioOn(true);
			        mAuto555.setVisibility(mSelfGeneratedPhonenumber ? View.VISIBLE : View.GONE);
					EnableOKButton();
			  } else {
					mEnterPhonenumberEditText.setEnabled(false);
					mEnterPrefixSpinner.setEnabled(false);
					radioOn(false);
			        mAuto555.setVisibility(View.GONE);
					EnableOKButton();
			  }
		  }
	  });
	  
	  // With no stored number the checkbox has no purpose and is disabled, so the fields start
	  // editable; otherwise everything stays locked until the box is ticked.
	  if (!mInitialChangePhonenumber && !mGotNumberFromSIM)
	  {
		  mChangePhonenumberCheckbox.setEnabled(false);
		  mEnterPhonenumberEditText.setEnabled(true);
		  mEnterPrefixSpinner.setEnabled(!mSelfGeneratedPhonenumber);
		  radioOn(true);
	  }
	  else
	  {
		  mChangePhonenumberCheckbox.setEnabled(true);
		  mEnterPhonenumberEditText.setEnabled(false);
		  mEnterPrefixSpinner.setEnabled(false);
		  radioOn(false);
		  EnableOKButton();
	  }
	  
	  if (mChangeCBChecked)
	  {
		  mChangePhonenumberCheckbox.setEnabled(true);
		  mChangePhonenumberCheckbox.setChecked(true);
		  mEnterPrefixSpinner.setEnabled(true);
		  mEnterPhonenumberEditText.setEnabled(true);
		  radioOn(true);
		  EnableOKButton();
	  }
	  
	}
	
	/**
	 * Disabled radio buttons are tinted 0x50000000, a translucent black, so they look greyed out.
	 */
	void radioOn(boolean on)
	{
		mUseRealPhonenumberRadioButton.setEnabled(on);
		mCreateSelfGenNumberRadioButton.setEnabled(on);
		mUseRealPhonenumberRadioButton.setButtonTintList(ColorStateList.valueOf(on ? Color.BLACK : 0x50000000));
		mCreateSelfGenNumberRadioButton.setButtonTintList(ColorStateList.valueOf(on ? Color.BLACK : 0x50000000));
	}
	
	/**
	 * Enables OK only when the dialog is unlocked, the normalized digits have at least 5
	 * characters and a prefix is selected. One specific number is refused unless
	 * App.isLoyalTester() is true. For example "1234" keeps OK disabled, and a disabled button is
	 * drawn half-transparent black.
	 */
	void EnableOKButton()
	{
		String enteredPhonenumber = mEnterPhonenumberEditText.getText().toString();
		String enteredPrefix = mEnterPrefixSpinner.getSelectedItem().toString();
		
		// Widget listeners call this during onBindDialogView, before showDialog has fetched the
		// button.
		if (mOK != null)
		{
    		if (mInitialChangePhonenumber && !mChangePhonenumberCheckbox.isChecked())
    			mOK.setEnabled(false);
    		else
    			mOK.setEnabled(XMPPTransfer.NormalizePhonenumber(enteredPhonenumber).length() >= 5 && enteredPrefix.length() > 0 && (App.isLoyalTester() || !enteredPhonenumber.equals("55566727777877678")));
		
    		mOK.setBackgroundColor(mOK.isEnabled() ? Color.BLACK : 0x80000000);
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Only records the button; onDialogClosed acts on it, which lets an explicit Cancel be
		// told apart from other dismissals.
		mButtonPress = which;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
	    super.onDialogClosed(positiveResult);
		if (!positiveResult)
		{
			// Only the Cancel button deletes the node id and logs; newPhonenumber here still holds
			// the value from an earlier positive close, or is empty.
			if (mButtonPress == DialogInterface.BUTTON_NEGATIVE)
			{
					new XMPPPhonenumber(mContext).DeleteNodeId();
					XMPPPhonenumber.SendContactsLog(newPhonenumber, "EnterPhonenumberDlgNegativeResult");
			}
		}
	    else
	    {
			String enteredPrefix = null;

		    // Both locals start as the raw field text; newPhonenumber is then rewritten into the
		    // full number.
		    String enteredPhonenumber = newPhonenumber = mEnterPhonenumberEditText.getText().toString();

	    	  // In self-generated mode the prefix is simply "555" in front of the typed digits,
	    	  // for example "555" + "304917256".
	    	  if (mSelfGeneratedPhonenumber)
	    	  {
	    		  newPhonenumber = "555"+newPhonenumber;
	    		  newPhonenumber = XMPPTransfer.NormalizePhonenumber(newPhonenumber);
	    	  }
	    	  else
	    	  {
				  enteredPrefix = mEnterPrefixSpinner.getSelectedItem().toString();

				  App.XMPPGlobals.setEnteredPrefix(enteredPrefix);
	    		  
	    		  // A number that already carries the chosen prefix only needs normalizing;
	    		  // otherwise the prefix is prepended after cleanup.
	    		  if (XMPPTransfer.PhonenumberIncludesPrefix(newPhonenumber, enteredPrefix)) 
						newPhonenumber = XMPPTransfer.NormalizePhonenumber(newPhonenumber);
					else
				  {
					 if (enteredPrefix != null && !enteredPrefix.equals(""))
					 {
			  			while (newPhonenumber.startsWith("0"))
			  				newPhonenumber = newPhonenumber.substring(1);

						 // Drop a leading 1 typed along with the +1 prefix
						if (enteredPrefix.equals("+1") && newPhonenumber.startsWith("1") && newPhonenumber.length() > 10)
							newPhonenumber = newPhonenumber.substring(1); 

						// Drops prefix digits typed without "+", but only if at least 9 digits
						// remain; with "+49", "4915112345678" (13 digits, 11 left) becomes
						// "15112345678".
						if (newPhonenumber.startsWith(enteredPrefix.substring(1)) && newPhonenumber.length() - (enteredPrefix.length()-1) >= 9)
							newPhonenumber = newPhonenumber.substring(enteredPrefix.length()-1); 

						String np = XMPPTransfer.NormalizePhonenumber(enteredPrefix);
						// For example, if np were "0049", countryCode would be "49", and the tails
						// "0049", "049" and "49" would be tried in turn.
						String countryCode = np.replaceFirst("^[+0]+", "");
						// This tries ever shorter tails of the normalized prefix, dropping its
						// first character each round. It strips the first tail the number starts
						// with, so at most one strip happens. Only tails that still hold the whole
						// country code are tried; if none matches, the loop stops.
						while (!np.equals("") && np.length() >= countryCode.length())
						{
							if (newPhonenumber.startsWith(np))
							{
								newPhonenumber = newPhonenumber.substring(np.length()); 
								break;
							}
							np = np.substring(1);
						}
	    		  
						// Rejoins prefix and local digits so the stored number always carries the
						// country prefix.
						newPhonenumber = XMPPTransfer.NormalizePhonenumber(enteredPrefix + newPhonenumber);
					 }
					else
						newPhonenumber = XMPPTransfer.NormalizePhonenumber(newPhonenumber);
		  		  }
	    	  }
	    	  
	    	  final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		  	  builder.setTitle(R.string.enterPhonenumber);
	  	      builder.setIcon(R.mipmap.ic_launcher);

	  	    // Display copy of the number, with a leading "00" shown as "+".
	  	    String nph = newPhonenumber;
	  	    if (nph.startsWith("00"))
	  	    	nph = "+" + nph.substring(2);

		  	String prefix = XMPPPhonenumber.ReadPhonenumberPrefix(nph);
	  	  	String phonenumberWithoutPrefix = newPhonenumber;
	  	  
	  	  // Splits the display number into prefix and rest. It uses the chosen prefix when the
	  	  // number carries it, otherwise the prefix read from the number itself, and otherwise
	  	  // just strips a leading "555"; enteredPrefix then takes the detected value.
	  	  if (enteredPrefix != null && !enteredPrefix.equals("") && XMPPTransfer.PhonenumberIncludesPrefix(nph, enteredPrefix))
	  		  phonenumberWithoutPrefix = XMPPTransfer.RemovePrefixFromPhonenumber(nph, enteredPrefix);
	  	  else
	  	  {
	  		  if (XMPPTransfer.PhonenumberIncludesPrefix(nph, prefix))
	  		  {
	  			  phonenumberWithoutPrefix = XMPPTransfer.RemovePrefixFromPhonenumber(nph, prefix);
	  		  }
	  		  else
	  		  {
	  			  if (phonenumberWithoutPrefix.startsWith("555"))
	  				  phonenumberWithoutPrefix = phonenumberWithoutPrefix.substring(3);
	  		  }
	  		  enteredPrefix = prefix;
	  	  }
	  	  
	  	  // Formatting: "555 " plus the rest; "+1" groups the first three digits, giving "+1 202
	  	  // 5550143"; "+55" groups two, giving "+55 11 987654321"; any other non-empty prefix
	  	  // becomes prefix, space, rest.
	  	  if (mSelfGeneratedPhonenumber && nph.startsWith("555"))
	  	  {
	  		  nph = "555" + " " + nph.substring(3);
	  	  }
	  	  else
	  	  {
		  	  if (enteredPrefix.equals("+1"))
		  	  {
		  		  String s = "";
		  		  if (phonenumberWithoutPrefix.length() > 3)
		  			  s = phonenumberWithoutPrefix.substring(0, 3) + " " + phonenumberWithoutPrefix.substring(3);
		  		  else
		  			  s = phonenumberWithoutPrefix;
		  		  nph = enteredPrefix + " " + s;
		  	  }
		  	  else
		  	  if (enteredPrefix.equals("+55"))
		  	  {
		  		  String s = "";
		  		  if (phonenumberWithoutPrefix.length() > 2)
		  			  s = phonenumberWithoutPrefix.substring(0, 2) + " " + phonenumberWithoutPrefix.substring(2);
		  		  else
		  			  s = phonenumberWithoutPrefix;
		  		  nph = enteredPrefix + " " + s;
		  	  }
		  	  else
		  		  if (!enteredPrefix.equals(""))
		  			  nph = enteredPrefix + " " + phonenumberWithoutPrefix;
	  	  }
	  	  
	  	  // && binds tighter than ||, so this is true when "555" mode was chosen over a real
	  	  // proposal, or when the spinner entry with its dashes removed differs from the proposed
	  	  // prefix.
	  	  App.owAnalytics.userChangedPredial = mSelfGeneratedPhonenumber && !App.owAnalytics.proposedPrefix.startsWith("555") || !mEnterPrefixSpinner.getSelectedItem().toString().replace("-", "").equals(App.owAnalytics.proposedPrefix);
	  	  // True when the chosen mode, real or self-generated, differs from the proposed one.
	  	  App.owAnalytics.userChangedNumberType = (mSelfGeneratedPhonenumber && !App.owAnalytics.proposedPrefix.equals("555")) || (!mSelfGeneratedPhonenumber && App.owAnalytics.proposedPrefix.equals("555"));
	  	  // The proposed number is stripped of any prefix again, then compared with both the
	  	  // processed rest and the raw typed text.
	  	  String enteredNumber = App.owAnalytics.proposedNumber;
	  		String proposedPrefix = XMPPPhonenumber.ReadPhonenumberPrefix(enteredNumber);
		  	if (XMPPTransfer.PhonenumberIncludesPrefix(enteredNumber, proposedPrefix)) 
		  		enteredNumber = XMPPTransfer.RemovePrefixFromPhonenumber(enteredNumber, proposedPrefix);
	  	  App.owAnalytics.userChangedNumber = !(enteredNumber.equals(phonenumberWithoutPrefix) || enteredNumber.equals(enteredPhonenumber));

	              String oldPhonenumber;

	              if (MessSettingsActivity.mIsSecondaryProfile)
	            	  oldPhonenumber = XMPPPhonenumber.ReadAdditionalPhonenumber();
	              else
	            	  oldPhonenumber = XMPPPhonenumber.ReadPhonenumber();

	              // Nothing further happens when the new number is empty or matches the stored one
	              // according to PhonenumbersMatch.
	              if (!newPhonenumber.equals("") && !XMPPTransfer.PhonenumbersMatch(oldPhonenumber, newPhonenumber))
	              {

		              final String enteredPhone = phonenumberWithoutPrefix;

		              // Digits that end the SIM line-1 number or the me-profile number are
		              // verified without asking; any other number needs confirmation in a
		              // non-cancelable dialog. An empty string ends every string, so empty digits
		              // also take the direct path.
		              if (!App.XMPPGlobals.getLine1Number().endsWith(enteredPhone) 
		            		  && !App.XMPPGlobals.getMeProfileNumber().endsWith(enteredPhone)
		            		  )
		              {
	  	            builder.setMessage(App.getContext().getResources().getString(R.string.registerPhonenumberText) + "\n\n" + nph);
	  	            builder.setCancelable(false);
	  	            builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	  	              public void onClick(DialogInterface dialog, int which) {
	  	            	  
	  	            	// Confirming clears the auto-registration flag before verification starts
	  	            	// with the current mode and profile flags.
	  	            	XMPPTransfer.putSharedPreferencesBoolean_Cached("autoRegistered555Number", false);
	  	            	  
	  	            	  XMPPPhonenumber xmppPhonenumber = new XMPPPhonenumber(mContext);
	  	            	  xmppPhonenumber.StartPhonenumberverification(newPhonenumber, mSimAbsent, mSelfGeneratedPhonenumber, false, MessSettingsActivity.mIsSecondaryProfile);
		            }
	  	          });
	  	          builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
	  	              public void onClick(DialogInterface dialog, int which) {
	  		    	 // Declining records the cancel for analytics, deletes the node id and logs
	  		    	 // the rejected number.
	  		    	 App.owAnalytics.userCanceledSMSDialog = true;
	  	            	new XMPPPhonenumber(mContext).DeleteNodeId();
	  	            	XMPPPhonenumber.SendContactsLog(newPhonenumber, "RegPhonenumberAlertCanceled");
	  	          }
		  	          });
	  	    final AlertDialog alertDialog = builder.create();
					alertDialog.show();
					// The style fix runs after show(), because the dialog's views exist only from
					// then on.
					App.fixDlgStyle(alertDialog);
		              }
		              else // Number matches the SIM or me-profile number: verify without asking
		              {
		                  XMPPPhonenumber xmppPhonenumber = new XMPPPhonenumber(mContext);
		                  xmppPhonenumber.StartPhonenumberverification(newPhonenumber, mSimAbsent, mSelfGeneratedPhonenumber, false, MessSettingsActivity.mIsSecondaryProfile);
		              }
	              }
	    }
		// Reset so that a later close is not mistaken for an explicit Cancel.
		mButtonPress = 0;
	}

	@Override
	public Parcelable onSaveInstanceState() {
	    final Parcelable superState = super.onSaveInstanceState();

	    final Bundle ss = new Bundle();
	    ss.putParcelable("instanceState", superState);
	    if (mEnterPhonenumberEditText != null && !mEnterPhonenumberEditText.getText().toString().equals(mEnterPhonenumberEditTextDefault))
	    	ss.putString("enteredPhonenumber", mEnterPhonenumberEditText.getText().toString());
	    else
	    	ss.putString("enteredPhonenumber", "");
	    if (mEnterPrefixSpinner != null && !mEnterPrefixSpinner.getSelectedItem().toString().equals(mEnterPrefixEditTextDefault))
	    	ss.putString("enteredPrefix", mEnterPrefixSpinner.getSelectedItem().toString());
	    else
	    	ss.putString("enteredPrefix", "");
	    if (mChangePhonenumberCheckbox != null)
	    	ss.putBoolean("changeCBChecked", mChangePhonenumberCheckbox.isChecked());
	    else
	    	ss.putBoolean("changeCBChecked", false);
	    ss.putBoolean("selfGeneratedPhonenumber", mSelfGeneratedPhonenumber);
	    return ss;
	}
	
	@Override
	public void onRestoreInstanceState(Parcelable state) {
	    if (state == null || !(state instanceof Bundle)) {
	        super.onRestoreInstanceState(state);
	        return;
	    }
	    final Bundle ss = (Bundle) state;
	    if (ss == null)
	    	return;
	    mEnteredPhonenumber = ss.getString("enteredPhonenumber"); 
	    mEnteredPrefix = ss.getString("enteredPrefix"); 
	    mChangeCBChecked = ss.getBoolean("changeCBChecked");
	    mSelfGeneratedPhonenumber = ss.getBoolean("selfGeneratedPhonenumber");
	    Parcelable superState = ss.getParcelable("instanceState");
	    super.onRestoreInstanceState(superState);
	}

}
