/*
 * Shows an about screen with the app's version text and a row of star images. When the PayPal
 * library reports itself initialized, it also shows a section for buying ad removal at WLND.sPrice
 * or for entering a key. Clicks reach purchase, which builds a USD payment with createPayment and
 * starts PayPal checkout with request code 1. On a successful result, obtainKey builds a key on a
 * worker thread, saves its MD5 under "purchase_key", moves the installed time kept by AdUtils 30
 * minutes back, and shows the key through mHandler on the main thread. Lifecycle callbacks are
 * forwarded to WLND.
 */
package com.dordavex.ad;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;

import java.math.BigDecimal;

public class AboutActivity extends Activity implements View.OnClickListener {
	private TextView mCopyrightView;
	private TextView mStar;
	private Button mEnterKey;
	/**
	 * Created along with the activity on the main thread, so runnables posted from obtainKey's
	 * worker run on the main thread, where dialogs may be touched.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Set in onCreate before initView reads it; when it is null or not initialized, the purchase
	 * section is not set up.
	 */
	private PayPal mPayPal;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since Android rejects window features once content has
		// been set.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(CustomAd.getResId(this, "layout", "about_view"));
		mPayPal = PayPal.getInstance();
		// Runs after mPayPal is assigned, because initView decides from it whether to set up the
		// purchase section.
		initView();
		WLND.onActivityCreate(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		WLND.onActivityResume(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		WLND.onActivityPause(this);
	}

	private void initView() {
		mCopyrightView = (TextView)findViewById(CustomAd.getResId(this, "id", "copyright"));
		mStar = (TextView)findViewById(CustomAd.getResId(this, "id", "star"));
		// Stays empty if the package lookup fails, so setText then receives an empty string.
		String copyright = "";
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			// versionCode is an int and is turned into a String with +"" before being passed as
			// the second format argument.
			copyright = getString(CustomAd.getResId(this, "string", "about_copyright"), info.versionName, info.versionCode+"");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		mCopyrightView.setText(copyright);
		
		int starId = CustomAd.getResId(this, "drawable", "star_off");
        // Each of the five placeholder characters is covered by its own ImageSpan of star_off,
        // from [4,5) down to [0,1) for length 5, so five star images show in place of the
        // asterisks.
        SpannableStringBuilder spanString = new SpannableStringBuilder("*****");  
        spanString.setSpan(new ImageSpan(this, starId), spanString.length()-1, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
        spanString.setSpan(new ImageSpan(this, starId), spanString.length()-2, spanString.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new ImageSpan(this, starId), spanString.length()-3, spanString.length()-2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new ImageSpan(this, starId), spanString.length()-4, spanString.length()-3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new ImageSpan(this, starId), spanString.length()-5, spanString.length()-4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mStar.setText(spanString);
        
        // The star row has no branch of its own in onClick, so tapping it starts a purchase just
        // like the checkout button.
        mStar.setOnClickListener(this);
        
        // Only this branch assigns mEnterKey and adds the checkout button; otherwise the section
        // keeps its layout visibility and only a failure event is logged.
        if (mPayPal != null && mPayPal.isLibraryInitialized()) {
            findViewById(CustomAd.getResId(this, "id", "remove_ads_layout")).setVisibility(View.VISIBLE);
            // set price
            ((TextView)findViewById(CustomAd.getResId(this, "id", "price"))).setText(getString(CustomAd.getResId(this, "string", "app_price"), WLND.sPrice));
    		// init paypal button
            CheckoutButton launchPaypalButton = mPayPal.getCheckoutButton(this, 1, 0);
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
    				ViewGroup.LayoutParams.WRAP_CONTENT);
    		launchPaypalButton.setOnClickListener(this);
    		launchPaypalButton.setLayoutParams(params);
    		((LinearLayout)findViewById(CustomAd.getResId(this, "id", "paypal_btn_layout"))).addView(launchPaypalButton);
    		
    		mEnterKey = (Button)findViewById(CustomAd.getResId(this, "id", "enter_key"));
    		mEnterKey.setOnClickListener(this);
    		
    		MobclickAgent.onEvent(this, "purchase", "InitializePaypal=sucessfully");
        } else {
        	MobclickAgent.onEvent(this, "purchase", "InitializePaypal=failed");
        }
	}

	@Override
	public void onClick(View v) {
		// mEnterKey stays null when PayPal failed to initialize
		if (v.equals(mEnterKey)) {
			MobclickAgent.onEvent(this, "purchase", "onClickEnterKey");
			showEnterKeyDialog();
		} else {
			// The description sent to PayPal carries the package name, the value from
			// CommonUtils.getIMEI and the app label, which ties the payment description to this
			// device.
			String tag = "Pay for <pkgName:"+getApplicationInfo().packageName+"><IMEI:"+CommonUtils.getIMEI(this)+">";
			purchase(this, WLND.sPrice, tag + getString(getApplicationInfo().labelRes), 1);
		}
	}
	
	/**
	 * Returns true once the PayPal checkout activity has been started with requestcode. If the
	 * library is missing or not initialized, it asks WLND to initialize it and returns false.
	 */
	public static boolean purchase(Activity activity, String price, String tag, int requestcode) {
		PayPal paypal = PayPal.getInstance();
        boolean isGoToPaypal = false;
		if (paypal != null && paypal.isLibraryInitialized()) {
            MobclickAgent.onEvent(activity, "purchase", "go to paypal");
			PayPalPayment payment = createPayment(activity, price, tag);
	    	Intent checkoutIntent = PayPal.getInstance().checkout(payment, activity);
	    	activity.startActivityForResult(checkoutIntent, requestcode);
            Log.d("go to paypal");
            isGoToPaypal = true;
		} else {
			Log.d("PayPal.isLibraryInitialized=false, return");
            WLND.initPaypalLibrary(activity);
		}
		return isGoToPaypal;
	}
	
	/**
	 * Builds a single-item invoice whose subtotal, unit price and total are all price, with zero
	 * tax and shipping; price "1.99" gives subtotal 1.99 and one item of 1.99. A price that is not
	 * a decimal string makes the BigDecimal constructor throw NumberFormatException.
	 */
	private static PayPalPayment createPayment(Context activity, String price, String tag) {
		PayPalPayment payment = new PayPalPayment();
		
    	payment.setCurrencyType("USD");
    	payment.setRecipient(WLND.sEmail);
    	
    	payment.setSubtotal(new BigDecimal(price));
    	payment.setPaymentType(1);
    	payment.setMerchantName("WLND");
    	payment.setDescription(tag);
    	// The value from CommonUtils.getIMEI is used both as the custom ID here and as the invoice
    	// item ID below.
    	payment.setCustomID(CommonUtils.getIMEI(activity));
    	payment.setMemo(CommonUtils.getNetworkOperator(activity));
    	
    	PayPalInvoiceData paypalinvoicedata = new PayPalInvoiceData();
    	paypalinvoicedata.setTax(new BigDecimal("0.00"));
        paypalinvoicedata.setShipping(new BigDecimal("0.00"));
        PayPalInvoiceItem paypalinvoiceitem = new PayPalInvoiceItem();
        paypalinvoiceitem.setName(tag);
        paypalinvoiceitem.setID(CommonUtils.getIMEI(activity));
        paypalinvoiceitem.setTotalPrice(new BigDecimal(price));
        paypalinvoiceitem.setUnitPrice(new BigDecimal(price));
        paypalinvoiceitem.setQuantity(1);
        paypalinvoicedata.getInvoiceItems().add(paypalinvoiceitem);
		payment.setInvoiceData(paypalinvoicedata);
		return payment;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1, the one onClick passes to purchase, is handled; other codes are
		// ignored.
		switch (requestCode) {
		case 1:
			switch (resultCode) {
			case Activity.RESULT_OK:
				MobclickAgent.onEvent(this, "purchase", "Pay=sucessfual");
				Log.d("You have successfully completed your transaction, " +
						" Transaction ID: " + data.getStringExtra("com.paypal.android.PAY_KEY"));
				obtainKey();
				break;
			case Activity.RESULT_CANCELED:
				MobclickAgent.onEvent(this, "purchase", "Pay=canceled");
				Log.d("The transaction has been cancelled.");
				break;
			// Result code 2 is handled as a payment failure: the error id and message extras are
			// read for the event, the log and the toast.
			case 2:
				String errorID = data.getStringExtra("com.paypal.android.ERROR_ID");
				String errorMessage = data.getStringExtra("com.paypal.android.ERROR_MESSAGE");
				MobclickAgent.onEvent(this, "purchase", "Pay=failed ErrorId="+errorID+" ErrorMsg=<"+errorMessage+">");
				Log.d("Error ID: " + errorID + "\nError message:"+errorMessage);
				Toast.makeText(AboutActivity.this, CustomAd.getResId(this, "string", "toast_failed_to_pay"), Toast.LENGTH_LONG).show();
				break;
			}
			break;
		}
	}
	
	private void showEnterKeyDialog() {
		final EditText edit = new EditText(this);
		edit.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(CustomAd.getResId(this, "string", "dialog_title_enter_key"));
		builder.setView(edit);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The stored key is replaced by the MD5 of the typed text only when the MD5 of the
				// key from CommonUtils.createKey is non-empty and differs, ignoring case, from the
				// stored value. When they match, the typed text is not saved.
				String key = CommonUtils.getMD5(CommonUtils.createKey(AboutActivity.this));
				if (!TextUtils.isEmpty(key) && !key.equalsIgnoreCase(
						CommonUtils.getPref(AboutActivity.this).getString("purchase_key", ""))) {
					CommonUtils.getPref(AboutActivity.this).edit().putString(
							"purchase_key", CommonUtils.getMD5(edit.getText().toString())).commit();
				}
				// Runs whether or not the key was saved; 1800000 ms is 30 minutes before now.
				AdUtils.setInstalledTime(AboutActivity.this, System.currentTimeMillis()
						-1800000L);
				Toast.makeText(AboutActivity.this,
						CustomAd.getResId(AboutActivity.this, "string", "toast_save_key_ok"),
						Toast.LENGTH_LONG).show();
			}
		});
		// A null listener means the button only dismisses the dialog.
		builder.setNegativeButton(android.R.string.cancel, null);
		builder.show();
	}
	
	private void showPayOkDialog(final String key) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(CustomAd.getResId(this, "string", "dialog_title_pay_ok"));
		builder.setMessage(getString(CustomAd.getResId(this, "string", "dialog_message_pay_ok"), key));
		builder.setPositiveButton(CustomAd.getResId(this, "string", "dialog_btn_pay_ok_copy_key"),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
						// Uses the text ClipboardManager, which takes plain text through setText.
						clip.setText(key);
					}
		});
		builder.setNegativeButton(CustomAd.getResId(this, "string", "dialog_btn_pay_ok_close"), null);
		builder.show();
	}

	/**
	 * Not cancelable, so the user waits until the worker's posted runnable dismisses it.
	 */
	private ProgressDialog showObtainKeyDialog() {
		ProgressDialog dialog = new ProgressDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage(getString(CustomAd.getResId(this, "string", "dialog_message_getting_key")));
		dialog.show();
		return dialog;
	}
	
	private void obtainKey() {
		final ProgressDialog dialog = showObtainKeyDialog();
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Waits a random time from 0 up to just under 8 seconds before building the
					// key.
					Thread.sleep((long) (Math.random()*8000));
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				final String key = CommonUtils.createKey(AboutActivity.this);
				CommonUtils.getPref(AboutActivity.this).edit().putString(
						"purchase_key", CommonUtils.getMD5(key)).commit();
				AdUtils.setInstalledTime(AboutActivity.this, System.currentTimeMillis()
						-1800000L);
				// Dialogs must be shown and dismissed on the main thread, so the result is handed
				// to mHandler. The progress dialog is dismissed after either result dialog has
				// been shown.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						if (TextUtils.isEmpty(key)) {
							showObtainKeyFailedDialog();
						} else {
							showPayOkDialog(key);
						}
						dialog.dismiss();
					}
				});
			}
		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}
	
	private void showObtainKeyFailedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(CustomAd.getResId(this, "string", "dialog_title_obtain_key_failed"));
		// The failure message is formatted with WLND.sEmail, the same address createPayment sets
		// as the PayPal recipient.
		builder.setMessage(getString(CustomAd.getResId(this, "string", "dialog_message_obtain_key_failed"), WLND.sEmail));
		builder.setNegativeButton(android.R.string.yes, null);
		builder.show();
	}
}
