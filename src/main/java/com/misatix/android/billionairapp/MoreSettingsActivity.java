/*
 * Shows a seven-row settings menu whose first row carries the user's profile image, name and phone
 * number from cached preferences, while the other rows open sub-screens or dialogs. onCreate
 * builds the list and starts a background thread that fetches the user's rating count and sum and
 * stores them in the contact database and in App.XMPPGlobals. Clicks go through onListItemClick,
 * which starts activities, edits the master password, shows the license or privacy page through
 * loadPage, or queries subscription details from the billing client held by
 * FunctionChoiceActivity. mAlert holds whichever dialog was built last, and msg collects the
 * subscription text across the asynchronous SKU query.
 */
package com.misatix.android.billionairapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputType;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class MoreSettingsActivity extends AppCompatActivity {
	private static final String TAG = MoreSettingsActivity.class.getName();
	
	/**
	 * The dialog most recently created; button listeners and the password TextWatcher reach the
	 * live dialog through this field, so it is reassigned each time a dialog is built.
	 */
	AlertDialog mAlert;
	/**
	 * Subscription text, started synchronously in case 6 and extended inside the SKU callback; an
	 * anonymous class cannot reassign a captured local, so it is kept as a field.
	 */
	String msg;
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// Registers this activity as the current one each time it becomes visible, not only when
		// it is created.
		App.setCurrentActivity(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		setContentView(R.layout.more_settings);
		// The layout id passed here is not used for inflation, because getView inflates its own
		// two layouts.
		MoreSettingsAdapter adapter = new MoreSettingsAdapter(this, R.layout.contact_picker);
		ListView lv = (ListView)findViewById(R.id.list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Forwards to onListItemClick, whose position switch must match the row order in
				// MoreSettingsAdapter.bindView.
				onListItemClick((ListView)parent, v, position, id);
			}
		}
		);
		lv.setAdapter(adapter);
		
		// The network request runs off the main thread, and any exception ends the thread without
		// changing the stored rating values.
		new Thread(new Runnable() {
			public void run() {
				try {
					String STATEMENT_URL = "https://ratings.example/coinage/rateuser.php?userid=" + App.XMPPGlobals.getMyXmppUserid();  
					URL url = new URL(STATEMENT_URL);

					HttpsURLConnection httpCon = (HttpsURLConnection) url.openConnection();
					httpCon.setAllowUserInteraction(false);
					httpCon.setInstanceFollowRedirects(true);
					httpCon.setUseCaches(false);
					httpCon.setRequestMethod("GET");

					// Only an HTTP 200 response is read; any other status leaves the stored rating
					// untouched.
					if (httpCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
						BufferedReader in = new BufferedReader(new InputStreamReader(httpCon.getInputStream()));
				        String response = in.readLine();
				        in.close();
				        
				        // Response format: "<rating count>;<rating sum>"
				        String[] tks = response.split(";");
				        // Example: the line "12; 48" gives cntVotes 12 and totVotes 48, since only
				        // the second token is trimmed. A line without exactly one semicolon is
				        // ignored, and a non-numeric token throws NumberFormatException, which the
				        // catch below absorbs.
				        if (tks.length == 2) {
				        	int cntVotes = Integer.parseInt(tks[0]);
				        	int totVotes = Integer.parseInt(tks[1].trim());
				        	// Each value is written both to the contact record of the own user id,
				        	// selected by the field numbers 25 and 26, and to the in-memory
				        	// globals.
				        	XMPPTransfer.updateXMPPContactInDBbyUserid(App.XMPPGlobals.getMyXmppUserid(), cntVotes, 25);
				        	XMPPTransfer.updateXMPPContactInDBbyUserid(App.XMPPGlobals.getMyXmppUserid(), totVotes, 26);
				        	App.XMPPGlobals.setMyRatingCount(cntVotes);
				        	App.XMPPGlobals.setMyRatingSum(totVotes);
				        }
					}
				}
				catch (Exception e) {
				}
			}
		}).start();		
	}
	
    /**
     * Shows the HTML page named by what in a non-cancelable dialog with clickable links. A
     * locale-specific copy in the files directory, for example files/license.html.de-DE, takes
     * precedence over the bundled raw resource. Without that file, "license" selects R.raw.license
     * and any other value selects R.raw.privacy.
     */
    public void loadPage(String what)
    {
        String sLang = getResources().getConfiguration().locale.toLanguageTag();

    	try {
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            
            String sPrivacyPolicyOrLicense = getFilesDir().getAbsolutePath() + "/" + what + ".html." + sLang;
    		File privpl = new File(sPrivacyPolicyOrLicense);
            InputStream inputStream;
    		if (privpl.exists()) inputStream = new BufferedInputStream(new FileInputStream(privpl));
    		else inputStream = getResources().openRawResource(what.equals("license") ? R.raw.license : R.raw.privacy);
            
            // The buffer is sized from available() once, at least one byte, and the dialog renders
            // the whole content collected in byteBuffer.
            byte[] buffer = new byte[Math.max(inputStream.available(), 1)];
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                byteBuffer.write(buffer, 0, len);
            }
            len = inputStream.read(buffer);
            inputStream.close();
            
		    // toString decodes the collected bytes with the platform default charset before
		    // Html.fromHtml parses them.
		    mAlert = new AlertDialog.Builder(this)
	        	.setTitle(R.string.app_name)
	        	.setMessage(Html.fromHtml(byteBuffer.toString()))
	        	.setCancelable(false)
	
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
		                mAlert.dismiss();
					}
				})
				.create();
        	mAlert.show();
            App.fixDlgStyle(mAlert);
        	//Needs to go after mAlert.show() to get the real View
        	TextView tv = (TextView)mAlert.findViewById(android.R.id.message);
	        tv.setMovementMethod(android.text.method.LinkMovementMethod.getInstance());
		}
		catch (Exception e) {
		}
    }
    
    /**
     * Dispatches by row position; positions 0 to 6 must stay aligned with getCount and bindView in
     * the adapter.
     */
    public void onListItemClick(ListView l, View v, int position, long id) {
		switch (position) {
		case 0:
			// Request code 1903 lets onActivityResult rebind all rows when this screen returns.
			startActivityForResult(new Intent(this, MessSettingsActivity.class), 1903);
			break;
		case 1:
			startActivity(new Intent(this, CloudPickerActivity.class));
			break;
		case 2:
			startActivity(new Intent(this, DashboardActivity.class));
			break;
		case 3: //Master Password
		    // Master password dialog: it is prefilled with the stored value, and OK stays enabled
		    // only while the input holds at least 6 characters.
		    AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.app_name);
			builder.setIcon(R.mipmap.ic_launcher);
			// This second setTitle replaces the app name set just above.
			builder.setTitle(R.string.setMasterlockPW);
			final String masterPW = FileTransferActivity.getSharedPreferencesString("masterPassword");
			
			final EditText input = new EditText(this);
	    	android.widget.LinearLayout.LayoutParams linearParams;
	    	linearParams = new android.widget.LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.MATCH_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
	    	// Converts 20 dp of horizontal margin to pixels with the system density; for example,
	    	// a density of 2.0 gives 40 px on each side.
	    	float roundPixelSize = Resources.getSystem().getDisplayMetrics().density * 20;
	    	linearParams.setMargins((int)roundPixelSize, 0, (int)roundPixelSize, 0);
	    	input.setLayoutParams(linearParams);

			RelativeLayout cont = new RelativeLayout(this);
			cont.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
			cont.addView(input);
			
			input.setHint(R.string.minChars);
			if (masterPW != null) {
				input.setText(masterPW);
				// Moving the cursor is posted so it runs after the text has been applied to the
				// view, which puts the cursor at the end.
				input.post(new Runnable() { @Override public void run() { input.setSelection(input.length()); } });
			}
			
			input.addTextChangedListener(new android.text.TextWatcher() {
				public void afterTextChanged(android.text.Editable s) {
					String newPW = input.getText().toString();
					// The watcher is added after the prefill, so the prefill does not trigger it;
					// the null check covers edits made before any dialog exists.
					if (mAlert != null) mAlert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(newPW.length() >= 6);
				}
				public void beforeTextChanged(CharSequence s, int start,  int count, int after) {
				}
				public void onTextChanged(CharSequence s, int start,  int before, int count) {
				}
			});
				
			input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			builder.setView(cont);
			
			// Remove is offered only when a password is stored; it deletes the preference and
			// rebinds the rows so the row 3 icon updates.
			if (masterPW != null) {
				builder.setNeutralButton("Remove", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						FileTransferActivity.removeSharedPreferences("masterPassword");
						MoreSettingsAdapter adapter = (MoreSettingsAdapter)((ListView)findViewById(R.id.list)).getAdapter();
						adapter.notifyDataSetChanged();
					}
				});
			}
					
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					FileTransferActivity.putSharedPreferencesString("masterPassword", input.getText().toString().trim());
					MoreSettingsAdapter adapter = (MoreSettingsAdapter)((ListView)findViewById(R.id.list)).getAdapter();
					// Rebinding makes bindView choose the locked icon when the stored password has
					// 6 or more characters.
					adapter.notifyDataSetChanged();
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			mAlert = builder.create();
			// The dialog is shown only while the activity is not finishing, and the positive
			// button can only be fetched after show.
			if (!this.isFinishing()) {
				mAlert.show();
				mAlert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(input.length() >= 6);
				App.fixDlgStyle(mAlert);
			}
			break;
		case 4:
			loadPage("license");
			break;
		case 5:
			loadPage("privacy");
			break;
		case 6: //Subscription
		{
		    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			long lastSubscriptionTime = prefs.getLong("lastSubscriptionTime", 0);
			
			long runoutTime = FunctionChoiceActivity.getRunoutTime();
			// Local time corrected by the server offset, which is in seconds. Integer division
			// then keeps whole days only: 3.5 days remaining gives 3, and a runout in the past
			// gives 0.
			long nowTime = System.currentTimeMillis() + App.mDiffNosServerTimeVsLocalTime*1000;
			long daysLeft = 0;
			if (runoutTime > nowTime) daysLeft = ((runoutTime - nowTime) / 1000 / 3600 / 24);
			// The resource string uses %ld, which the Java formatter does not accept, so it is
			// rewritten to %d first.
			msg = String.format(
				getString(R.string.daysLeft).replace("%ld", "%d"), daysLeft);
			
			SimpleDateFormat sdf = new SimpleDateFormat();
			// The last transaction is appended only when a nonzero time was stored, formatted with
			// the default locale's date pattern.
			if (lastSubscriptionTime > 0) msg += "\n" + getString(R.string.lastTransaction) + "\n" + sdf.format(lastSubscriptionTime);
		
			List<String> skuList = new ArrayList<String> ();
			skuList.add("monthly_subscription_gold_service");
			SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
			params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
			
			// Captured for the callback: Manage is offered only while days remain and a
			// transaction has been recorded.
			final long lEndTime = daysLeft;

			// The query is asynchronous and the dialog is built in its callback; nothing is shown
			// if the query fails or returns no SKUs.
			FunctionChoiceActivity.billingClient.querySkuDetailsAsync(params.build(),
				new SkuDetailsResponseListener() {
					public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
				
						if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
							if (skuDetailsList.size() > 0) {
					
								SkuDetails skuDetails = skuDetailsList.get(0);
								String title = skuDetails.getTitle();
								String desc = skuDetails.getDescription();
								String price = skuDetails.getPrice();
								String period = skuDetails.getSubscriptionPeriod();
				
								// The period "P1M", one month, selects the monthly wording; any
								// other period is labelled per year.
								msg += "\n" + price + " " + (period.equals("P1M") ? getString(R.string.rep_monthly) : "/" + getString(R.string.year));
								
			        			AlertDialog.Builder builder = new AlertDialog.Builder(MoreSettingsActivity.this);
								builder.setTitle(R.string.app_name);
								builder.setIcon(R.mipmap.ic_launcher);
								builder.setTitle(title);
								builder.setMessage(msg);
								if (lEndTime > 0 && lastSubscriptionTime > 0) {
									builder.setNeutralButton(R.string.manage, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											try {
												startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/account/subscriptions?sku=monthly_subscription_gold_service&package=com.misatix.android.billionairapp")));
											}
											catch (Exception e) {
											}
										}
									});
								}
								builder.setPositiveButton(R.string.payment, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										// Launches the purchase flow for the queried SKU, with
										// this activity as host.
										BillingFlowParams flowParams = BillingFlowParams.newBuilder()
											.setSkuDetails(skuDetails)
											.build();
										int responseCode = FunctionChoiceActivity.billingClient.launchBillingFlow(MoreSettingsActivity.this, flowParams).getResponseCode();
									}
								});
								builder.setNegativeButton(android.R.string.cancel, null);
								mAlert = builder.create();
								if (!MoreSettingsActivity.this.isFinishing()) {
									mAlert.show();
									App.fixDlgStyle(mAlert);
								}
							}
						}
					}
				}
			);
		}
			break;
		}
	}    

	/**
	 * Only the result for request code 1903 triggers a refresh, and the result code is not
	 * checked.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1903) {
			MoreSettingsAdapter adapter = (MoreSettingsAdapter)((ListView)findViewById(R.id.list)).getAdapter();
			adapter.notifyDataSetChanged();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}

		return false;
    }

	class MoreSettingsAdapter extends ArrayAdapter<String> {		
		/**
		 * Two view types: row 0 uses the user layout and every other row the plain row layout, so
		 * a recycled view always has the layout of its position.
		 */
		public int getViewTypeCount() { return 2; }
		
		public MoreSettingsAdapter(Context context, int resId) {
			super(context, resId);
		}
		 
		/**
		 * Fixed at 7, because the adapter holds no items and bindView fills each row by position.
		 */
		public int getCount() { return 7; }
		
		public int getItemViewType(int position) {
			if (position == 0) return 0;
			return 1; 
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates only when no recycled view is offered; getItemViewType ensures a recycled
			// view already has the right layout.
			if (convertView == null) {
				int type = getItemViewType(position);
				convertView = getLayoutInflater().inflate(type == 0 ? R.layout.settings_user : R.layout.settings_row, parent, false);
			}
			
			bindView(position, convertView);
			return convertView;
		}
		
		private void bindView(final int position, final View view) {
			ImageView iv = (ImageView)view.findViewById((R.id.image)); 
    		// Outline clipping needs API level 21; it clips the image to its view outline.
    		if (Build.VERSION.SDK_INT >= 21) iv.setClipToOutline(true);
			TextView nameView = (TextView)view.findViewById(R.id.name);
			
			switch (position) {
			case 0:
			{
				String profileImage = XMPPTransfer.getSharedPreferencesString_Cached("ProfileImage");
				// A missing or empty file name falls back to the default profile drawable;
				// otherwise the image is loaded from the app's files directory.
				if (profileImage != null && profileImage.length() > 0) {
			    	String sPrivImgFilename = App.getContext().getFilesDir().getPath() + File.separator + profileImage;
					iv.setImageURI(Uri.fromFile(new File(sPrivImgFilename)));	    	
				}
				else {
					iv.setImageResource(R.drawable.user_profile);
				}
				nameView.setText(XMPPTransfer.getSharedPreferencesString_Cached("MyXmppName"));
				TextView numView = (TextView)view.findViewById(R.id.phonenumber);
				numView.setText(XMPPTransfer.getSharedPreferencesString_Cached("XmppPhoneNr"));
				break;
			}
			case 1:
				iv.setImageResource(R.drawable.icon_configcloud);
				nameView.setText(getString(R.string.cloudSettings));
				break;
			case 2:
				iv.setImageResource(R.drawable.dashboard);
				nameView.setText(getString(R.string.dashboard));
				break;
			case 3:
				// Shows the locked icon when the stored master password has at least 6 characters,
				// the same threshold that enables the dialog's OK button.
				if (FileTransferActivity.getSharedPreferencesString("masterPassword").length() >= 6) {
					iv.setImageResource(R.drawable.master_locked);
				}
				else {
					iv.setImageResource(R.drawable.master_unlocked);
				}
				nameView.setText(getString(R.string.masterlockSettings));
				break;
			case 4:
				iv.setImageResource(R.drawable.license);
				nameView.setText(getString(R.string.license));
				break;
			case 5:
				iv.setImageResource(R.drawable.privacy);
				nameView.setText(getString(R.string.privacyPolicy));
				break;
			case 6:
				iv.setImageResource(R.drawable.icon_gold_subscription);
				nameView.setText(getString(R.string.subscription));
				break;
			}
		}
	}
}
