/*
 * Walks the user through restoring a purchased license as a step-by-step form: choose the purchase
 * channel, enter an order number or email, then possibly a security code or a device to
 * deactivate, and finally a result screen. The int field step selects which layout section
 * refreshView shows. ClickHandler reads the Next button's input and calls requestRestore, and the
 * server reply handled in restoreListener picks the next step. Three kinds of HTTP request
 * (restore, send security code, change security code) share the static requestCounter, so only the
 * reply to the newest request is acted on. The static isActive flag makes replies that arrive
 * after destruction be dropped. A successful restore applies the license and, when call
 * auto-recording is enabled, saves the channel and identity to prefill the form next time.
 */
package com.zenrilin.recorder;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.net.URLEncoder;
import java.util.ArrayList;

import network.http.client.HttpPoster;

/**
 * Fields under "inputs" are filled by ClickHandler from the form; fields under "outputs" are
 * filled only by restoreListener from the server reply.
 */
public class RestoreLicenseActivity extends ActionBarActivity {

	/**
	 * Codes in the first field of a change-security-code reply: 41 is the only success value, and
	 * 42 is assumed when the reply is empty or not numeric.
	 */
	private final static int CODE_CHANGE_OK      = 41;
	private final static int CODE_CHANGE_FAILED  = 42;
	/**
	 * 2 * 60 * 60 * 1000 = 7,200,000 ms, two hours; resendSecurityCode will not post again within
	 * this time after a confirmed send.
	 */
	private final static int RESEND_INTERVAL_MS = 2 * 60 * 60 * 1000;
	/**
	 * FIELD_SEPARATOR splits a server reply into fields; LINE_SEPARATOR separates entries inside
	 * one field, such as device lines or record ids.
	 */
	private final static String FIELD_SEPARATOR = ";;";
	private final static String LINE_SEPARATOR  = "||";

	/**
	 * Static so the HTTP listeners, which can fire after this instance is gone, can tell whether
	 * the activity is alive; set in onCreate and cleared in onDestroy.
	 */
	private static boolean isActive = false;
	/**
	 * Incremented before each post and passed as the operation type; every listener ignores a
	 * reply whose opType differs, so only the newest request of any of the three kinds is handled.
	 */
	private static int requestCounter = 0;

	/**
	 * Intent extra key; its value prefills the identity field for CHANNEL_GOOGLE_PLAY when no
	 * saved identity applies.
	 */
	public final static String EXTRA_GP_ORDER = "gpord"; // from Google Play purchase

	/**
	 * Key passed to lockOrientation and unlockOrientation; both calls must use the same value so
	 * the lock taken in onCreate is released in onDestroy.
	 */
	private final static int SCREEN_RESTORE_LICENSE = 31;

	/**
	 * Values of step: refreshView draws the current one, and ClickHandler and restoreListener move
	 * between them.
	 */
	private final static int STATE_INIT            = 0;
	private final static int STATE_CHOOSE_CHANNEL  = 1;
	private final static int STATE_ENTER_ID        = 2;
	private final static int STATE_SECURITY_CODE   = 3;
	private final static int STATE_DEACTIVATE      = 4;
	private final static int STATE_RESULT          = 5;

	/**
	 * Sent to the server as purchase_channel and saved as PurChannel; saved values outside 1..5
	 * are read back as CHANNEL_NONE.
	 */
	public final static int CHANNEL_NONE      = 0;
	public final static int CHANNEL_GOOGLE_PLAY  = 1;
	public final static int CHANNEL_PAYPAL    = 2;
	public final static int CHANNEL_TAOBAO    = 3;
	public final static int CHANNEL_AVANGATE  = 4;
	public final static int CHANNEL_OTHER     = 5;

	private final static String GOOGLE_PLAY_LABEL = "Google Play";
	private final static String PAYPAL_LABEL      = "PayPal";
	private final static String TAOBAO_LABEL      = "Taobao";
	private final static String AVANGATE_LABEL    = "Avangate";

	/**
	 * Parsed from the first field of a restore reply, except RESULT_NONE and RESULT_NETWORK_ERROR,
	 * which are set locally for an unparsable reply and a failed transfer.
	 */
	private final static int RESULT_NONE                 = 0;
	private final static int RESULT_NETWORK_ERROR        = 1;
	private final static int RESULT_ERR_ORDER            = 11;
	private final static int RESULT_ALREADY_USED         = 12;
	private final static int RESULT_DEACTIVATE_REQUIRED  = 13;
	private final static int RESULT_RESTORED             = 21;
	private final static int RESULT_DEACTIVATE_FAILED    = 22;
	private final static int RESULT_NOT_FOUND            = 23;

	/**
	 * Send-security-code reply codes: only 31 counts as sent; 32 is assumed when the reply is
	 * empty or not numeric.
	 */
	private final static int CODE_SC_SENT         = 31;
	private final static int CODE_DEFAULT_ERROR   = 32;

	private Button cancelButton = null;
	private Button nextButton = null;

	// radio buttons
	private RadioButton googlePlayRadio = null;
	private RadioButton payPalRadio = null;
	private RadioButton taobaoRadio = null;
	private RadioButton avangateRadio = null;
	private RadioButton otherRadio = null;

	private EditText identityEdit = null;
	private EditText codeEdit = null;
	private EditText deactivateEdit = null;

	private TextView resendLink = null;
	private TextView changeSecurityText = null;
	private String gpOrderExtra = null;

	/**
	 * Holds the channel and identity of the last saved restore under the keys PurChannel and
	 * PurIdentity.
	 */
	private TableAccess.KeyValueAccess purchaseStore = new TableAccess.KeyValueAccess();

	private ClickHandler clickHandler = new ClickHandler();

	private int step = STATE_INIT;

	// inputs
	private int channel = CHANNEL_NONE;
	private String orderId = null;
	private String email = null;
	private String securityCode = null;
	private String deactivateRecId = null;

	/**
	 * Wall-clock ms of the last confirmed security-code send; zero means none yet, so the first
	 * resend is never throttled.
	 */
	private long lastScSendTime = 0;

	// outputs
	private int resultCode = RESULT_NONE;
	/**
	 * Second reply field; shown on the result screen only for RESULT_NOT_FOUND.
	 */
	private String resultDetail = null;
	/**
	 * Taken from the third field of a RESULT_ALREADY_USED reply; used wherever email is null,
	 * which is the case when the user gave an order number.
	 */
	private String accountEmail = null;
	/**
	 * This field through deviceIds come from fields 4 to 8 of a RESULT_DEACTIVATE_REQUIRED reply;
	 * deviceIds holds record ids joined by LINE_SEPARATOR.
	 */
	private int activationsUsed = 0;
	private int activationsLimit = 0;
	private String machineLabels = null;
	private String deviceList = null;
	private String deviceIds = null;

	// returned with a successful restore (result = 21)
	private boolean hasPreviousDevice = false;
	private String previousDeviceName = null;
	private String previousDeviceId = null;

	/**
	 * Orientation is locked and isActive set before super.onCreate. Both buttons must be found
	 * before refreshView, which calls setButtonsEnabled on them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		isActive = true;
		lockOrientation(SCREEN_RESTORE_LICENSE);

		super.onCreate(savedInstanceState);
		Intent intent = getIntent();

		if (intent != null) {
			// Null when the activity is started without the extra; the identity field then gets
			// only the saved identity.
			gpOrderExtra = intent.getStringExtra(EXTRA_GP_ORDER);
		}

		if (BBApplication.isDarkThemeEnabled()) {
			getWindow().setBackgroundDrawableResource(R.drawable.img_bkground_holo_dark);
		}
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
		setContentView(R.layout.layout_restore_license_activity);

		cancelButton = (Button) findViewById(R.id.buttonCancel);
		nextButton = (Button) findViewById(R.id.buttonOk);

		// set button listeners
		cancelButton.setOnClickListener(clickHandler);
		nextButton.setOnClickListener(clickHandler);

		step = STATE_CHOOSE_CHANNEL;
		refreshView();
	}

	/**
	 * Clearing isActive makes pending HTTP replies return early instead of touching this destroyed
	 * UI.
	 */
	@Override
	public void onDestroy() {
		unlockOrientation(SCREEN_RESTORE_LICENSE);
		isActive = false;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Shows progress and blocks input until restoreListener runs. Sends every collected input
	 * (channel, order id or email, security code, deactivation record id) plus the device id from
	 * ImeiManager in one POST. The same call serves the identity, security-code and deactivation
	 * steps, and the reply decides where the wizard goes.
	 */
	private void requestRestore() {

		setProgressVisible(true);
		setButtonsEnabled(false);
		++ requestCounter;
		String url;

		url = "https://www.app-vendor.example/android/ppmob/restore2.php";
		String param = RestoreLicenseActivity.buildPurchaseQuery(this.channel,
				this.orderId, this.email,
				this.securityCode, this.deactivateRecId, ImeiManager.getImei(0));

		HttpPoster.post(url, false, null,
				param, 1, requestCounter, this.restoreListener, true);
	}

	private void resendSecurityCode() {

		// For example, a resend one hour (3,600,000 ms) after a confirmed send only repeats the
		// "sent" message; after two hours it posts again and sendScListener reports the outcome.
		if (System.currentTimeMillis() - this.lastScSendTime < RESEND_INTERVAL_MS) {

			String msg = getString(R.string.restore_security_send_new);
			msg = msg.replace("%s", this.email == null ? this.accountEmail : this.email);
			showInfoDialog(msg);
			return;
		}

		setProgressVisible(true);
		setButtonsEnabled(false);
		++ requestCounter;
		HttpPoster.post("https://www.app-vendor.example/android/ppmob/sc_send.php", false, null,
					buildEmailQuery(this.email == null ? this.accountEmail : this.email),
					1, requestCounter, this.sendScListener, true);
	}

	/**
	 * Missing, empty, non-numeric or out-of-range stored values give 0. For example, "3" gives 3,
	 * "7" gives 0 because it exceeds CHANNEL_OTHER, and "x" fails to parse and gives 0.
	 */
	private int getPurchaseChannel() {

		String strChannel = this.purchaseStore.getValue("PurChannel");
		int channel = 0;

		if (strChannel != null && strChannel.length() > 0) {

			try {
				channel = Integer.valueOf(strChannel);
			} catch (Exception e) {
				channel = 0;
			}

			if (channel < CHANNEL_GOOGLE_PLAY) {
				channel = CHANNEL_NONE;
			} else if (channel > CHANNEL_OTHER) {
				channel = CHANNEL_NONE;
			}
		}

		return channel;
	}

	private String getPurchaseIdentity() {
		return this.purchaseStore.getValue("PurIdentity");
	}

	/**
	 * Stores the order id for the order-number channels and the email for the rest, so refreshView
	 * can preselect the channel and prefill the field next time. Channels outside 1..5 and empty
	 * identities are skipped, and the earlier record is kept.
	 */
	private void savePurchase() {

		if (this.channel < CHANNEL_GOOGLE_PLAY || this.channel > CHANNEL_OTHER) {
			return;
		}

		String identity = null;

		if (this.channel == CHANNEL_GOOGLE_PLAY || this.channel == CHANNEL_TAOBAO) {
			identity = this.orderId;
		} else {
			identity = this.email;
		}

		if (identity != null && identity.length() > 0) {
			this.purchaseStore.putValue("PurChannel", String.valueOf(this.channel));
			this.purchaseStore.putValue("PurIdentity", identity);
		}
	}

	/**
	 * Hides all five sections, then shows only the one for step. Each section starts as a
	 * ViewStub: until it is inflated its container id is not found, so the stub is inflated; after
	 * that the container is toggled. Views inside are looked up again every time, so fields such
	 * as codeEdit refer to the shown section. Every path ends by re-enabling input and hiding
	 * progress.
	 */
	public void refreshView() {

		View itemWhere = findViewById(R.id.itemsWhere);
		View itemIdentity = findViewById(R.id.itemsIdentity);
		View itemSecurity = findViewById(R.id.itemsSecurity);
		View itemDeactivate = findViewById(R.id.itemsDeactivate);
		View itemResult = findViewById(R.id.itemsResult);

		if (itemWhere != null) {
			itemWhere.setVisibility(View.GONE);
		}

		if (itemIdentity != null) {
			itemIdentity.setVisibility(View.GONE);
		}

		if (itemSecurity != null) {
			itemSecurity.setVisibility(View.GONE);
		}

		if (itemDeactivate != null) {
			itemDeactivate.setVisibility(View.GONE);
		}

		if (itemResult != null) {
			itemResult.setVisibility(View.GONE);
		}

		if (this.step == STATE_CHOOSE_CHANNEL) {

			int highlightChannel = CHANNEL_GOOGLE_PLAY;

			if (itemWhere != null) {
				itemWhere.setVisibility(View.VISIBLE);

			} else {
				ViewStub stub = (ViewStub) findViewById(R.id.stubWhere);
				stub.inflate();
			}

			this.googlePlayRadio = (RadioButton) findViewById(R.id.radioGoogle);
			this.payPalRadio = (RadioButton) findViewById(R.id.radioPayPal);
			this.taobaoRadio = (RadioButton) findViewById(R.id.radioTaobao);
			this.avangateRadio = (RadioButton) findViewById(R.id.radioAvangate);
			this.otherRadio = (RadioButton) findViewById(R.id.radioOther);

			this.googlePlayRadio.setText(getChannelName(CHANNEL_GOOGLE_PLAY));
			this.payPalRadio.setText(getChannelName(CHANNEL_PAYPAL));
			this.taobaoRadio.setText(getChannelName(CHANNEL_TAOBAO));
			this.avangateRadio.setText(getChannelName(CHANNEL_AVANGATE));
			this.otherRadio.setText(getChannelName(CHANNEL_OTHER));

			// The check mark goes to the saved channel; CHANNEL_NONE reaches the default case and
			// checks the first option.
			highlightChannel = getPurchaseChannel();

			switch (highlightChannel) {

				case CHANNEL_PAYPAL:

					this.payPalRadio.setChecked(true);

					break;

				case CHANNEL_TAOBAO:

					this.taobaoRadio.setChecked(true);

					break;

				case CHANNEL_AVANGATE:

					this.avangateRadio.setChecked(true);

					break;

				case CHANNEL_OTHER:

					this.otherRadio.setChecked(true);

					break;

				case CHANNEL_GOOGLE_PLAY:
				default:

					this.googlePlayRadio.setChecked(true);

					break;
			}

		} else if (this.step == STATE_ENTER_ID) {

			String caption, desc;
			// Order-number channels ask for an order number; the other channels ask for an email
			// address, and CHANNEL_OTHER gets a plain caption.
			String channelName = getChannelName(this.channel);

			switch (this.channel) {

				case CHANNEL_GOOGLE_PLAY:
				case CHANNEL_TAOBAO:

					caption = channelName + " " + getString(R.string.restore_order_number);
					desc = getString(R.string.restore_order_desc);

					break;

				case CHANNEL_PAYPAL:
				case CHANNEL_AVANGATE:

					caption = channelName + " " + getString(R.string.restore_account_email);
					desc = getString(R.string.restore_email_desc);

					break;

				case CHANNEL_OTHER:
				default:

					caption = "Email";
					desc = getString(R.string.restore_email_desc);

					break;
			}


			if (itemIdentity != null) {
				itemIdentity.setVisibility(View.VISIBLE);
			} else {
				ViewStub stub = (ViewStub) findViewById(R.id.stubIdentity);
				stub.inflate();
			}

			this.identityEdit = (EditText) findViewById(R.id.editIdentity);
			TextView txt = (TextView) findViewById(R.id.textIdentity);
			txt.setText(caption);

			txt = (TextView) findViewById(R.id.textIdentityDesc);
			txt.setText(desc);

			// Prefill order: the saved identity if the chosen channel equals the saved one;
			// otherwise the intent extra, for CHANNEL_GOOGLE_PLAY only; otherwise the field keeps
			// whatever text it already had.
			int prevChannel = getPurchaseChannel();
			String identity = null;

			if (this.channel == prevChannel) {
				identity = getPurchaseIdentity();
			}

			if ((identity == null || identity.length() == 0) && this.channel == CHANNEL_GOOGLE_PLAY) {
				if (this.gpOrderExtra != null && this.gpOrderExtra.length() > 0) {
					identity = this.gpOrderExtra;
				}
			}

			if (identity != null && identity.length() > 0) {
				this.identityEdit.setText(identity);
			}


		} else if (this.step == STATE_SECURITY_CODE) {

			// Every "%s" is replaced with the address the code goes to: the typed email, or
			// accountEmail when the user gave an order number.
			String desc = getString(R.string.restore_security_forgot);
			desc = desc.replace("%s", this.email == null ? this.accountEmail : this.email);

			if (itemSecurity != null) {
				itemSecurity.setVisibility(View.VISIBLE);

			} else {
				ViewStub stub = (ViewStub) findViewById(R.id.stubSecurity);
				stub.inflate();
			}


			this.codeEdit = (EditText) findViewById(R.id.editSecurity);
			TextView txt;
			txt = (TextView) findViewById(R.id.textForgot);
			txt.setText(desc);

			txt = (TextView) findViewById(R.id.textSendSC);
			this.resendLink = txt;
			this.resendLink.setText(getString(R.string.general_send));
			this.resendLink.setMovementMethod(LinkMovementMethod.getInstance());
			this.resendLink.setLinksClickable(true);

			// resend link
			ClickableSpan clickSpan = new ClickableSpan() {

				@Override
				public void onClick(View widget) {

					clickHandler.onClick(resendLink);
				}
			};

			// The cast relies on setMovementMethod having made the text spannable. The span covers
			// the whole text and passes resendLink to ClickHandler, whose id check routes the
			// click to resendSecurityCode.
			Spannable spanned = (Spannable) this.resendLink.getText();
			spanned.setSpan(clickSpan, 0, spanned.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		} else if (this.step == STATE_DEACTIVATE) {

			TextView txt;
			String orderCountText, deviceCountText, deactivateText;

			// Rewrites the fields in place, so "A||B" becomes two lines; drawing the step again
			// finds no separators left and changes nothing.
			if (this.machineLabels != null) {
				this.machineLabels = this.machineLabels.replace(LINE_SEPARATOR, "\n");
			}
			if (this.deviceList != null) {
				this.deviceList = this.deviceList.replace(LINE_SEPARATOR, "\n");
			}
			orderCountText = getString(R.string.restore_order_count);
			orderCountText = orderCountText.replace("%d", (""+ this.activationsUsed));

			deviceCountText = getString(R.string.restore_device_count);
			deviceCountText = deviceCountText.replace("%d", ("" + this.activationsLimit));

			// Shows the accepted input range, for example "(1 - 3)" when activationsLimit is 3;
			// ClickHandler checks the same range.
			deactivateText = getString(R.string.restore_deactivate_device) + " (1 - " + this.activationsLimit + ")";

			if (itemDeactivate != null) {
				itemDeactivate.setVisibility(View.VISIBLE);
			} else {
				ViewStub stub = (ViewStub) findViewById(R.id.stubDeactivate);
				stub.inflate();
			}

			TextView txtOrderCount = (TextView) findViewById(R.id.textOrderCount);
			TextView txtOrders = (TextView) findViewById(R.id.textOrders);

			TextView txtDeviceCount = (TextView) findViewById(R.id.textDeviceCount);
			TextView txtDevices = (TextView) findViewById(R.id.textDevices);

			TextView txtDeactivate = (TextView) findViewById(R.id.textDeactivateDevice);

			txtOrderCount.setText(orderCountText);
			txtOrders.setText(this.machineLabels);

			txtDeviceCount.setText(deviceCountText);
			txtDevices.setText(this.deviceList);

			txtDeactivate.setText(deactivateText);

			this.deactivateEdit = (EditText) findViewById(R.id.editDeactivateDevice);

			txt = (TextView) findViewById(R.id.textChangeSCInDeactivate);
			// changeSecurityText is reassigned here and in the result step, so it always refers to
			// the link of the section drawn most recently, which is what ClickHandler compares
			// against.
			this.changeSecurityText = txt;
			this.changeSecurityText.setText(getString(R.string.restore_security_change));
			this.changeSecurityText.setMovementMethod(LinkMovementMethod.getInstance());
			this.changeSecurityText.setLinksClickable(true);

			ClickableSpan clickSpan = new ClickableSpan() {

				@Override
				public void onClick(View widget) {

					clickHandler.onClick(changeSecurityText);
				}
			};

			Spannable spanned = (Spannable) this.changeSecurityText.getText();
			spanned.setSpan(clickSpan, 0, spanned.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		} else if (this.step == STATE_RESULT) {

			String caption = "";
			TextView txt;

			// The result caption depends only on resultCode; codes with no case of their own fall
			// to the generic restore error.
			switch (this.resultCode) {

				case RESULT_RESTORED:

					caption = getString(R.string.restore_succeed);

					break;

				case RESULT_DEACTIVATE_FAILED:

					caption = getString(R.string.restore_err_restore) + " "
							+ getString(R.string.msg_have_refunded_error);

					break;

				case RESULT_NOT_FOUND:

					caption = getString(R.string.restore_err_restore);
					if (this.resultDetail != null && this.resultDetail.length() > 0) {

						caption = caption + " " + getString(R.string.msg_zenrilin_server_error) + ": " +
								this.resultDetail;
					}

					break;

				case RESULT_NONE:
				default:

					caption = getString(R.string.restore_err_restore);
					break;

				case RESULT_NETWORK_ERROR:

					caption = getString(R.string.msg_network_trans_error);
					break;
			}

			if (itemResult != null) {
				itemResult.setVisibility(View.VISIBLE);
			} else {
				ViewStub stub = (ViewStub) findViewById(R.id.stubResult);
				stub.inflate();
			}

			txt = (TextView) findViewById(R.id.textRestoreResult);
			TextView txtPrev = (TextView) findViewById(R.id.textPreviousDevice);
			txt.setText(caption);

			// The previous-device line stays visible only after a successful restore whose reply
			// reported a previous device.
			if (this.resultCode != RESULT_RESTORED || !this.hasPreviousDevice) {
				txtPrev.setVisibility(View.GONE);
			}

			txt = (TextView) findViewById(R.id.textChangeSCInResult);
			this.changeSecurityText = txt;
			this.changeSecurityText.setText(getString(R.string.restore_security_change));
			this.changeSecurityText.setMovementMethod(LinkMovementMethod.getInstance());
			this.changeSecurityText.setLinksClickable(true);

			ClickableSpan clickSpan = new ClickableSpan() {

				@Override
				public void onClick(View widget) {

					clickHandler.onClick(changeSecurityText);
				}
			};

			Spannable spanned = (Spannable) this.changeSecurityText.getText();
			spanned.setSpan(clickSpan, 0, spanned.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


			// The change link appears only after a successful restore that used a security code,
			// because changing the code sends the old code with it.
			if (this.securityCode != null && this.securityCode.length() > 0 &&
					this.resultCode == RESULT_RESTORED) {

				this.changeSecurityText.setVisibility(View.VISIBLE);
			} else {

				this.changeSecurityText.setVisibility(View.GONE);
			}
		}

		setButtonsEnabled(true);
		setProgressVisible(false);

	}

	/**
	 * Any unknown code, CHANNEL_NONE included, gets the first channel's label; only CHANNEL_OTHER
	 * comes from a localized string resource.
	 */
	private String getChannelName(int channel) {

		String channelName = "";

		switch (channel) {
			case CHANNEL_GOOGLE_PLAY:
			default:
				channelName = GOOGLE_PLAY_LABEL;
				break;

			case CHANNEL_PAYPAL:
				channelName = PAYPAL_LABEL;
				break;

			case CHANNEL_TAOBAO:
				channelName = TAOBAO_LABEL;
				break;

			case CHANNEL_AVANGATE:
				channelName = AVANGATE_LABEL;
				break;

			case CHANNEL_OTHER:
				channelName = getString(R.string.general_other);
				break;
		}

		return channelName;
	}

	/**
	 * Builds a form-encoded body from the install time, its digest, the URL-encoded locale, the
	 * version code and the URL-encoded email. If any step throws, the text built so far is
	 * returned.
	 */
	private static String buildEmailQuery(String email) {

		StringBuilder builder = new StringBuilder(128);

		try {

			long installTime = DeviceUtils.getFirstInstallTime();
			builder.append("install_time" + "=" + installTime);
			builder.append("&");

			String digest = AboutActivity.installTimeDigest(installTime);
			builder.append("install_time_digest" + "=" + digest);
			builder.append("&");

			builder.append("device_language" + "=" + URLEncoder.encode(DeviceUtils.getLocale(), "UTF-8"));
			builder.append("&");
			builder.append("app_vercode" + "=" + DeviceUtils.getVersionCode());
			builder.append("&");
			builder.append("email" + "=" + URLEncoder.encode(email, "UTF-8"));

		} catch (Exception e) {
			; // ignore
		}

		return builder.toString();
	}

	/**
	 * Reply format is "code;;detail". Progress is hidden and input re-enabled even for stale
	 * replies; only then are replies with an outdated opType ignored.
	 */
	private HttpPoster.HttpPostResponseListener sendScListener = new HttpPoster.HttpPostResponseListener() {

		@Override
		public void onHttpPostResponse(int status, int opType, boolean success,
				String data1, int data2) {

			DeviceUtils.log("mHttpPostResponseListenerSendSC.onHttpPostResponse: " + status +
					", " + opType +	", " + success + ", " + data1 + ", " + data2);

			if (!RestoreLicenseActivity.isActive) {
				return ;
			}

			setProgressVisible(false);
			setButtonsEnabled(true);

			// A newer request was started after this one, so this reply is skipped.
			if (opType != requestCounter) {
				return;
			}

			if (!success) {
				showErrorDialog(getString(R.string.msg_network_trans_error));
				return;
			}

			int errCode = CODE_DEFAULT_ERROR;
			String errDetail = null;

			if (data1 != null && data1.length() > 0) {

				// For example, "31;;ok" gives errCode 31 and detail "ok"; "abc" keeps errCode 32
				// and shows the server error.
				String token[] = DeviceUtils.splitString(data1, FIELD_SEPARATOR);

				if (token.length >= 1 && token[0] != null) {

					try {
						errCode = Integer.valueOf(token[0].trim());
					} catch (Exception e) {
						; // ignore
					}
				}

				if (token.length >= 2 && token[1] != null) {
					errDetail = token[1].trim();
				}
			}

			if ( errCode == CODE_SC_SENT ) {

				String msg = getString(R.string.restore_security_send_new);
				msg = msg.replace("%s", email == null ? accountEmail : email);

				showInfoDialog(msg);

				// Set only on a confirmed send; this starts the two-hour throttle in
				// resendSecurityCode.
				lastScSendTime = System.currentTimeMillis();

			} else {

				String msg = getString(R.string.msg_zenrilin_server_error);

				if (errDetail != null && errDetail.length() > 0) {
					msg = msg + ": " + errDetail;
				}

				showErrorDialog(msg);
			}

			return ;
		}
	};

	/**
	 * Uses the same reply format and stale-reply guard as sendScListener; 41 shows the success
	 * message, and anything else, including unparsable data, shows the server error with its
	 * detail.
	 */
	private HttpPoster.HttpPostResponseListener changeScListener = new HttpPoster.HttpPostResponseListener() {

		@Override
		public void onHttpPostResponse(int status, int opType, boolean success,
				String data1, int data2) {

			DeviceUtils.log("mHttpPostResponseListenerChangeSC.onHttpPostResponse: " + status +
					", " + opType +	", " + success + ", " + data1 + ", " + data2);

			if (!RestoreLicenseActivity.isActive) {
				return ;
			}

			setProgressVisible(false);
			setButtonsEnabled(true);

			if (opType != requestCounter) {
				return;
			}

			if (!success) {
				showErrorDialog(getString(R.string.msg_network_trans_error));
				return;
			}

			int errCode = CODE_CHANGE_FAILED;
			String errDetail = null;

			if (data1 != null && data1.length() > 0) {

				String token[] = DeviceUtils.splitString(data1, FIELD_SEPARATOR);

				if (token.length >= 1 && token[0] != null) {

					try {
						errCode = Integer.valueOf(token[0].trim());
					} catch (Exception e) {
						; // ignore
					}
				}

				if (token.length >= 2 && token[1] != null) {
					errDetail = token[1].trim();
				}
			}

			if ( errCode == CODE_CHANGE_OK ) {

				showInfoDialog(getString(R.string.restore_security_change_ok));

			} else {

				String msg = getString(R.string.msg_zenrilin_server_error);

				if (errDetail != null && errDetail.length() > 0) {
					msg = msg + ": " + errDetail;
				}

				showErrorDialog(msg);
			}

			return ;
		}
	};

	/**
	 * Parses "code;;detail;;email;;used;;limit;;labels;;devices;;ids;;prevFlag;;prevName;;prevId",
	 * reading fields 3 and up only for the codes that use them. It then maps the code and the
	 * current step to the next step and redraws.
	 */
	private HttpPoster.HttpPostResponseListener restoreListener = new HttpPoster.HttpPostResponseListener() {

		@Override
		public void onHttpPostResponse(int status, int opType, boolean success,
				String data1, int data2) {

			DeviceUtils.log("mHttpPostResponseListenerRestore.onHttpPostResponse: " + status +
					", " + opType +	", " + success + ", " + data1 + ", " + data2);

			if (!RestoreLicenseActivity.isActive) {
				return ;
			}

			setProgressVisible(false);
			setButtonsEnabled(true);

			if (opType != requestCounter) {
				return;
			}

			// Reset so an earlier reply's code cannot steer this one; a successful but empty reply
			// stays RESULT_NONE and ends on the result screen.
			resultCode = RESULT_NONE;
			resultDetail = null;

			if (!success) {

				resultCode = RESULT_NETWORK_ERROR;
				// do not return here, for the following code will handle it

			} else if (data1 != null && data1.length() > 0) {

				String token[] = DeviceUtils.splitString(data1, FIELD_SEPARATOR);

				if (token.length >= 1 && token[0] != null) {

					try {
						resultCode = Integer.valueOf(token[0].trim());
					} catch (Exception e) {
						; // ignore
					}
				}

				if (token.length >= 2 && token[1] != null) {
					resultDetail = token[1].trim();
				}

				// Field 3 is read only for RESULT_ALREADY_USED.
				if (resultCode == RESULT_ALREADY_USED && token.length >= 3 && token[2] != null) {
					accountEmail = token[2].trim();
				}

				// Example: "13;;;;;;1;;3;;L;;D;;101||102||103" gives activationsUsed 1,
				// activationsLimit 3, and three record ids in deviceIds.
				if (resultCode == RESULT_DEACTIVATE_REQUIRED) {

					if (token.length >= 4 && token[3] != null) {
						try {
							activationsUsed = Integer.valueOf(token[3].trim());
						} catch (Exception e) {
							; // ignore
						}
					}
					if (token.length >= 5 && token[4] != null) {
						try {
							activationsLimit = Integer.valueOf(token[4].trim());
						} catch (Exception e) {
							; // ignore
						}
					}
					if (token.length >= 6 && token[5] != null) {
						machineLabels = token[5].trim();
					}
					if (token.length >= 7 && token[6] != null) {
						deviceList = token[6].trim();
					}
					if (token.length >= 8 && token[7] != null) {
						deviceIds = token[7].trim();
					}
				}

				// hasPreviousDevice becomes true only when field 9 is exactly "1".
				if (resultCode == RESULT_RESTORED) {
					if (token.length >= 9 && token[8] != null) {
						hasPreviousDevice = token[8].trim().equals("1");
					}
					if (token.length >= 10 && token[9] != null) {
						previousDeviceName = token[9].trim();
					}
					if (token.length >= 11 && token[10] != null) {
						previousDeviceId = token[10].trim();
					}
				}

			}

			switch (resultCode) {

				case RESULT_NOT_FOUND:

					step = STATE_RESULT;

					break;

				case RESULT_RESTORED:

					step = STATE_RESULT;

					// The license is applied before any screen change, so it holds even when the
					// activity closes a few lines below.
					AboutActivity.applyLicense(0,
							previousDeviceName, previousDeviceId);
					AboutActivity.markRefreshNeeded();

					// The task runs on the main handler after 500 ms, whether or not this activity
					// has finished. Only when RecordService reports auto-recording enabled does it
					// switch on the auto-record preference (if off) and call savePurchase.
					Runnable r = new Runnable() {
						@Override
						public void run() {
							if (RecordService.isAutoRecordCallsEnabled()) {
								if (!BBApplication.getPreferences().getBoolean(
										"pref_item_auto_record_calls_enabled",
										false)) {
									BBApplication.getPreferences().edit().putBoolean(
											"pref_item_auto_record_calls_enabled", true).apply();
									BBApplication.getPreferences().edit().putString(
											"pref_item_auto_record_calls",
											String.valueOf(0)).apply();
								}
								savePurchase();
							}
						}
					};
					try {
						BBApplication.getMainHandler().postDelayed(r, 500);
					} catch (Exception e) {
						; // ignore
					}

					// With no security code and no previous device there is nothing more to show,
					// so the activity closes; the return skips refreshView.
					if ((securityCode == null || securityCode.length() == 0) && !hasPreviousDevice) {
						finish();
						return ;
					}

					break;

				case RESULT_ERR_ORDER:

					// A bad order on the identity step keeps the user there with an error dialog;
					// from any other step it ends on the result screen.
					if (step == STATE_ENTER_ID) {
						String errDesc = getString(R.string.restore_err_order);
						showErrorDialog(errDesc);

					} else {
						step = STATE_RESULT;
					}

					break;

				case RESULT_ALREADY_USED:

					// From the identity step this moves the user to security-code entry; on the
					// security step it means the entered code was rejected.
					if (step == STATE_SECURITY_CODE) {

						String errDesc = getString(R.string.restore_err_security);
						showErrorDialog(errDesc);

					} else if (step == STATE_ENTER_ID) {

						step = STATE_SECURITY_CODE;

					} else {
						step = STATE_RESULT;
					}

					break;

				case RESULT_DEACTIVATE_REQUIRED:

					// Already deactivating: step is kept, and refreshView below redraws the
					// section with the newly parsed device list.
					if (step == STATE_DEACTIVATE) {

						// do nothing

					} else if (step == STATE_ENTER_ID || step == STATE_SECURITY_CODE) {

						step = STATE_DEACTIVATE;

					} else {

						step = STATE_RESULT;
					}

					break;

				case RESULT_DEACTIVATE_FAILED:
				case RESULT_NETWORK_ERROR:
				default:

					step = STATE_RESULT;

			}

			refreshView();

			return ;
		}
	};

	/**
	 * Delegates to the base class's loading indicator.
	 */
	void setProgressVisible(boolean visible) {

		if (visible) {

			showLoading();

		} else {

			hideLoading();
		}
	}

	@Override
	protected int getActionBarIconRes() {
		return DeviceUtils.getThemeResourceId(this, R.attr.img_action_main);
	}

	/**
	 * Sends the current securityCode as the old code together with the new one, to the typed email
	 * or accountEmail, under the same requestCounter guard.
	 */
	private void changeSecurityCode(String newCode) {

		setProgressVisible(true);
		setButtonsEnabled(false);
		++ requestCounter;
		HttpPoster.post("https://www.app-vendor.example/android/ppmob/sc_change.php", false, null,
					buildChangeQuery(email == null ? accountEmail : email, securityCode, newCode),
					1, requestCounter, this.changeScListener, true);
	}

	/**
	 * The two links are toggled too, when they exist, so no button or link can start a second
	 * request while one is pending.
	 */
	void setButtonsEnabled(boolean enabled) {

		if (enabled) {

			this.nextButton.setEnabled(true);
			this.cancelButton.setEnabled(true);

			if (this.resendLink != null) {
				this.resendLink.setClickable(true);
			}

			if (this.changeSecurityText != null) {
				this.changeSecurityText.setClickable(true);
			}

		} else {

			this.nextButton.setEnabled(false);
			this.cancelButton.setEnabled(false);

			if (this.resendLink != null) {
				this.resendLink.setClickable(false);
			}

			if (this.changeSecurityText != null) {
				this.changeSecurityText.setClickable(false);
			}
		}
	}

	/**
	 * Info and error dialogs differ only in icon and share the fragment tag "dlg".
	 */
	void showInfoDialog(String msg) {

		new DialogFragmentAlert()
				.setTwoButtons(false)
				.setIconRes(DeviceUtils.getThemeResourceId(this, R.attr.icon_dialog_normal))
				.setMessage(msg)
				.show(getSupportFragmentManager(), "dlg");
	}

	void showErrorDialog(String msg) {

		new DialogFragmentAlert()
				.setTwoButtons(false)
				.setIconRes(DeviceUtils.getThemeResourceId(this, R.attr.icon_dialog_error))
				.setMessage(msg)
				.show(getSupportFragmentManager(), "dlg");
	}


	/**
	 * Same layout as buildEmailQuery plus the URL-encoded old and new codes; on an exception the
	 * text built so far is returned.
	 */
	private static String buildChangeQuery(String email, String oldSC, String newSC) {

		StringBuilder builder = new StringBuilder(128);

		try {

			long installTime = DeviceUtils.getFirstInstallTime();
			builder.append("install_time" + "=" + installTime);
			builder.append("&");

			String digest = AboutActivity.installTimeDigest(installTime);
			builder.append("install_time_digest" + "=" + digest);
			builder.append("&");

			builder.append("device_language" + "=" + URLEncoder.encode(DeviceUtils.getLocale(), "UTF-8"));
			builder.append("&");
			builder.append("app_vercode" + "=" + DeviceUtils.getVersionCode());
			builder.append("&");
			builder.append("email" + "=" + URLEncoder.encode(email, "UTF-8"));
			builder.append("&");
			builder.append("security_code" + "=" + URLEncoder.encode(oldSC, "UTF-8"));
			builder.append("&");
			builder.append("security_code_new" + "=" + URLEncoder.encode(newSC, "UTF-8"));

		} catch (Exception e) {
			; // ignore
		}

		return builder.toString();
	}

	/**
	 * Returns an empty string when neither an order number nor an email is given. The order number
	 * wins over the email. The security code and deactivation id are added only when non-empty.
	 * For channel 1 with order "A1" the body runs
	 * "...&purchase_channel=1&order_number=A1&machineid=...&machineid_digest=...".
	 */
	private static String buildPurchaseQuery(int purchaseChannel, String orderNo, String email,
			String scCode, String devId, String imei) {

		StringBuilder builder = new StringBuilder(128);

		if ((orderNo == null || orderNo.length() == 0) && (email == null || email.length() == 0)) {
			return builder.toString();
		}

		try {

			long installTime = DeviceUtils.getFirstInstallTime();
			builder.append("install_time" + "=" + installTime);
			builder.append("&");

			String digest = AboutActivity.installTimeDigest(installTime);
			builder.append("install_time_digest" + "=" + digest);
			builder.append("&");

			builder.append("device_language" + "=" + URLEncoder.encode(DeviceUtils.getLocale(), "UTF-8"));
			builder.append("&");
			builder.append("app_vercode" + "=" + DeviceUtils.getVersionCode());
			builder.append("&");
			builder.append("device_model" + "=" + URLEncoder.encode(DeviceUtils.getDeviceName(), "UTF-8"));
			builder.append("&");
			builder.append("device_version" + "=" + URLEncoder.encode(DeviceUtils.getSystemInfo(), "UTF-8"));
			builder.append("&");
			builder.append("product_id" + "=" + URLEncoder.encode("example_product", "UTF-8"));
			builder.append("&");
			builder.append("purchase_channel" + "=" + purchaseChannel);
			builder.append("&");

			if (orderNo != null && orderNo.length() > 0) {
				builder.append("order_number" + "=" + URLEncoder.encode(orderNo, "UTF-8"));
				builder.append("&");

			} else {
				builder.append("email" + "=" + URLEncoder.encode(email, "UTF-8"));
				builder.append("&");
			}

			if (scCode != null && scCode.length() > 0) {
				builder.append("security_code" + "=" + URLEncoder.encode(scCode, "UTF-8"));
				builder.append("&");
			}

			if (devId != null && devId.length() > 0) {
				builder.append("deactivate_recid" + "=" + URLEncoder.encode(devId, "UTF-8"));
				builder.append("&");
			}

			builder.append("machineid" + "=" + URLEncoder.encode(imei, "UTF-8"));
			builder.append("&");

			digest = AboutActivity.buildImeiDigest(imei);
			builder.append("machineid_digest" + "=" + digest);

		} catch (Exception e) {
			; // ignore
		}

		return builder.toString();
	}

	/**
	 * One listener serves both buttons and both link spans, telling them apart by view id; what
	 * Next does depends on step.
	 */
	private class ClickHandler implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.buttonCancel) {

				finish();

			} else if (v.getId() == R.id.buttonOk) {

				switch (step) {
					case STATE_CHOOSE_CHANNEL:

						// If no radio is checked, CHANNEL_GOOGLE_PLAY is used.
						int channel = CHANNEL_NONE;

						if ( googlePlayRadio.isChecked() ) {
							channel = CHANNEL_GOOGLE_PLAY;
						} else if ( payPalRadio.isChecked() ) {
							channel = CHANNEL_PAYPAL;
						} else if ( taobaoRadio.isChecked() ) {
							channel = CHANNEL_TAOBAO;
						} else if ( avangateRadio.isChecked() ) {
							channel = CHANNEL_AVANGATE;
						} else if ( otherRadio.isChecked() ) {
							channel = CHANNEL_OTHER;
						} else {
							channel = CHANNEL_GOOGLE_PLAY;
						}

						RestoreLicenseActivity.this.channel = channel;
						RestoreLicenseActivity.this.step = STATE_ENTER_ID;
						RestoreLicenseActivity.this.refreshView();

						break;

					case STATE_ENTER_ID:


						boolean ok = true;

						if (RestoreLicenseActivity.this.channel == CHANNEL_GOOGLE_PLAY
								|| RestoreLicenseActivity.this.channel == CHANNEL_TAOBAO) {

							// Order-number channels clear email, so the request sends only the
							// order number and later address lookups fall back to accountEmail.
							orderId = identityEdit.getText().toString().trim();
							email = null;

							if (orderId.length() <= 0) {
								ok = false;
							}

						} else {

							orderId = null;
							email = identityEdit.getText().toString().trim();

							if (email.length() <= 5 || !email.contains("@")) {
								ok = false;
							}
						}

						if (ok) {
							requestRestore();
						}

						break;

					case STATE_SECURITY_CODE:

						// An empty code sends nothing.
						securityCode = codeEdit.getText().toString().trim();

						if (securityCode.length() > 0) {
							requestRestore();
						}

						break;

					case STATE_DEACTIVATE:

						// Example: input "2" with activationsLimit 3 and deviceIds "101||102||103"
						// gives index 1 and record id "102".
						deactivateRecId = null;
						int verifyId = 0;
						String devStr = deactivateEdit.getText().toString().trim();

						try {
							verifyId = Integer.valueOf(devStr);
						} catch (Exception e) {
							; // ignore
						}

						if (verifyId >= 1 && verifyId <= activationsLimit) {

							int selectedIndex = verifyId - 1;
							String[] devs = DeviceUtils.splitTokens(deviceIds, LINE_SEPARATOR);

							// The record list must have exactly activationsLimit entries;
							// otherwise no id is chosen and nothing is sent.
							if (devs.length == activationsLimit) {
								deactivateRecId = devs[selectedIndex];
							}
						}

						if (deactivateRecId == null || deactivateRecId.length() == 0) {
							break;
						}

						// The chosen record id must parse to a nonzero integer before the request
						// goes out.
						try {
							verifyId = Integer.valueOf(deactivateRecId);
						} catch (Exception e) {
							verifyId = 0;
						}

						if (verifyId == 0) {
							break;
						}

						requestRestore();

						break;

					// On the result step, and any other step, Next closes the activity.
					default:

						finish();
						break;
				}

			} else if (RestoreLicenseActivity.this.resendLink != null &&
					v.getId() == RestoreLicenseActivity.this.resendLink.getId()) {

				// Throttled by lastScSendTime.
				resendSecurityCode();

			} else if (RestoreLicenseActivity.this.changeSecurityText != null &&
					v.getId() == RestoreLicenseActivity.this.changeSecurityText.getId()) {

				// onContentCreated adds the two inputs to argList in order, so onButtonClick reads
				// the first input at index 0 and the confirmation at index 1.
				DialogFragmentCustom.ButtonCallback listener = new DialogFragmentCustom.ButtonCallback() {

					@Override
					public void onContentCreated(View view, ArrayList<Object> argList) {

						EditText edit;

						TextView label = (TextView) view.findViewById(R.id.textCaption1);
						label.setText(R.string.restore_security_code);
						edit = (EditText) view.findViewById(R.id.editInput1);
						edit.setText("");

						label = (TextView) view.findViewById(R.id.textCaption2);
						label.setText(R.string.dialog_item_input_again);
						edit = (EditText) view.findViewById(R.id.editInput2);
						edit.setText("");

						edit = (EditText) view.findViewById(R.id.editInput1);
						edit.requestFocus();

						argList.add(edit);
						edit = (EditText) view.findViewById(R.id.editInput2);
						argList.add(edit);
					}

					@Override
					public void onButtonClick(int which, ArrayList<Object> argList) {

						if (which != DialogInterface.BUTTON_POSITIVE) {
							return;
						}

						String code1 = ((EditText) argList.get(0)).getText().toString().trim();
						String code2 = ((EditText) argList.get(1)).getText().toString().trim();

						// Both empty closes the dialog without sending; only one empty counts as a
						// mismatch and shows the input error.
						if (code1.length() <= 0 && code2.length() <= 0) {
							return;
						}

						// check confirming code
						if (!code1.equals(code2)) {

							new DialogFragmentAlert()
									.setTwoButtons(false)
									.setIconRes(DeviceUtils.getThemeResourceId(RestoreLicenseActivity.this, R.attr.icon_dialog_error))
									.setMessage(getString(R.string.restore_security_input_err))
									.show(getSupportFragmentManager(), "dlg");
						} else {

							changeSecurityCode(code1);
						}
					}
				};

				// The dialog shows a negative button besides the positive one; only the positive
				// one reaches changeSecurityCode.
				new DialogFragmentCustom()
						.setTitleRes(R.string.restore_security_change)
						.setNegativeButtonShown(true)
						.setLayoutRes(R.layout.layout_dialog_custom_two_edits)
						.setButtonListener(listener)
						.show(RestoreLicenseActivity.this.getSupportFragmentManager(), "dlg");
			}
		}
	}
}
