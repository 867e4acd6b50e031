/*
 * Runs one screen that turns text typed into an EditText into pinyin or converts it between
 * traditional and simplified characters. Settings are kept in SharedPreferences through Common and
 * edited in a sliding side menu. Every conversion first passes a purchase gate: Common.check, then
 * the owned items reported by the bound in-app billing service; if both fail, a purchase dialog is
 * shown. Output is drawn into the translate_text layout and also gathered as plain text in
 * translate_result, which copy() puts on the clipboard. The billing binding and the text-to-speech
 * engine are created in onCreate and released in onDestroy.
 */
package com.valnoro.pinyin;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.valnoro.pinyin.common.Common;

import java.util.ArrayList;
import java.util.Locale;

import com.github.stuxuhai.jpinyin.ChineseHelper;
import com.github.stuxuhai.jpinyin.PinyinFormat;
import com.github.stuxuhai.jpinyin.PinyinHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity  implements  TextToSpeech.OnInitListener {

	/**
	 * Side menu opened and closed by every action bar item and by showMainPage.
	 */
	private SlidingMenu menu; // 创建menu
	private LayoutInflater inflater;
	/**
	 * Plain text of the last conversion. It stays null until the first allowed translate() call,
	 * which is why copy() checks it for null.
	 */
	private StringBuffer translate_result;
	/**
	 * Whether conversion is allowed. It is set by checkRunable or by a successful purchase result
	 * in onActivityResult.
	 */
	private boolean runable =false;
	private final String DEVELOPERPAYLOAD = "DXvKRqq+JTFn4uQZbPiQJo4pftt";
	/**
	 * The in-app product that is both bought in buy() and looked for among owned items.
	 */
	private final String PRODUCT_ID1 = "final_using";
	/**
	 * Package whose store listing opens from the negative button of the purchase dialog.
	 */
	public final static String APPPACKAGENAME = "com.valnoro.pinyin_new";
	/**
	 * Null until onServiceConnected runs, and null again after a disconnect.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Created with this activity as its init listener, so onInit sets the speech language once the
	 * engine is ready.
	 */
	TextToSpeech tts;

    @SuppressLint("NewApi")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The sliding menu is attached before the settings controls are looked up and filled in.
        bildMenu();
        // Shows the home button, which onOptionsItemSelected treats like any other item and uses
        // to toggle the menu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        	getActionBar().setDisplayHomeAsUpEnabled(true);
        initSettingPage();
        initService();
        tts = new TextToSpeech(this, this);
    }
    
    /**
     * Tries the local flag first. If it is not set, asks billing API version 3 for owned "inapp"
     * items. Only the first owned SKU is compared, so a list [other, final_using] does not unlock.
     * A match is saved through Common.setPurchaced so later checks stop at Common.check.
     */
    private void checkRunable(){
		runable = Common.check(this);
		if (!runable){
	    	try {
			    Bundle ownedItems = mService.getPurchases(3, getPackageName(),
						"inapp", null);
				// A RESPONSE_CODE of 0 is the billing API's success code; with any other code
				// runable stays false.
				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response==0){
				    ArrayList<String> ownedSkus =ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				    if (ownedSkus.size()>0){
				    	if (PRODUCT_ID1.equals(ownedSkus.get(0))){
				    		runable=true;
				    		Common.setPurchaced(this);
				    	}
				    }
				}
			} catch (RemoteException e) {
				// The failure is only logged, so runable stays false and translate() shows the
				// purchase dialog.
				e.printStackTrace();
			}
    	}
    }
    
    /**
     * Binding is asynchronous, so mService cannot be used until onServiceConnected has run.
     */
    private void initService(){
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, 
               IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
            }
        };
        Intent serviceIntent = 
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Limits the bind intent to the Play Store package, so only that app's billing service can
        // answer it.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);   
    }
    
    private void initSettingPage(){
    	// Any saved value other than the first two constants selects the simplified-to-traditional
    	// button.
    	int translateMethode = Common.getTranslateMethode(this);
    	if (translateMethode==Common.CHINESETOPINYIN){
        	((RadioButton)findViewById(R.id.radioChineseToPinyin)).setChecked(true);
    	}else if (translateMethode==Common.TRADITIONTOSIMPLIFY){
    		((RadioButton)findViewById(R.id.radioTraditionToSimplify)).setChecked(true);
    	}else{
        	((RadioButton)findViewById(R.id.radioSimplifyToTradition)).setChecked(true);
    	}
    	this.setPageTitle(translateMethode);
    	// Each checkbox is checked only when the stored int equals its "on" constant; any other
    	// value, including a missing one, leaves it unchecked.
    	int displayToneMark = Common.isShowToneMark(this);
    	CheckBox displayTone = (CheckBox)findViewById(R.id.tonemark);
    	if (displayToneMark==Common.DISPLAYTONE)
    		displayTone.setChecked(true);
    	else
    		displayTone.setChecked(false);
    	
      	int displayPolyphone = Common.isShowPolyphone(this);
    	CheckBox polyphone = (CheckBox)findViewById(R.id.polyphone);
    	if (displayPolyphone==Common.DISPLAYPOLYPHONE)
    		polyphone.setChecked(true);
    	else
    		polyphone.setChecked(false);
      	
      	int int_withtext = Common.isCopyWithText(this);
    	CheckBox c_copywithtext = (CheckBox)findViewById(R.id.copywithtext);
    	if (int_withtext==Common.WITHTEXT)
    		c_copywithtext.setChecked(true);
    	else
    		c_copywithtext.setChecked(false);

    }
    
    /**
     * Uses the same three-way fallback as initSettingPage, so the title and the radio buttons
     * always agree.
     */
    private void setPageTitle(int translateMethode){
       	TextView title = (TextView) findViewById(R.id.title);
    	if (translateMethode==Common.CHINESETOPINYIN)
    		title.setText(this.getResources().getString(R.string.chineseTopinyin));
    	else if (translateMethode==Common.TRADITIONTOSIMPLIFY){
    		title.setText(this.getResources().getString(R.string.traditionTosimple));
    	}else{
    		title.setText(this.getResources().getString(R.string.simpleTotradition));
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every item, the home button included, opens or closes the side menu.
		menu.toggle();
		return true;
	}
    
	private void bildMenu(){
		menu = new SlidingMenu(this);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.menu_frame);
	}
	
	/**
	 * Clears the input and the drawn output but not translate_result, so copy() still copies the
	 * last result.
	 */
	public void refresh(View v){
    	EditText textedit = (EditText)findViewById(R.id.textfield);
    	textedit.setText("");
    	LinearLayout textTranslate = (LinearLayout)this.findViewById(R.id.translate_text);
    	textTranslate.removeAllViews();
	}
	
	private void translate(){
		checkRunable();
		if (runable){
			// The result is reset before the empty-input check, so an empty input empties
			// translate_result while the old views stay on screen.
			translate_result = new StringBuffer();
		    inflater=(LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
	    	EditText textedit = (EditText)findViewById(R.id.textfield);
	    	InputMethodManager imm= (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    	// Hides the keyboard so the output area is visible.
	    	imm.hideSoftInputFromWindow(textedit.getWindowToken(),0);
			String text = textedit.getText().toString();
			if (text==null || text.length()==0)
				return;
			LinearLayout textTranslate = (LinearLayout)this.findViewById(R.id.translate_text);
			// Removes the earlier output before new output is drawn.
			textTranslate.removeAllViews();
			int translateMethode = Common.getTranslateMethode(this);
			if (translateMethode == Common.CHINESETOPINYIN){
				chineseTopinyin(textTranslate,text);
			}else if (translateMethode==Common.TRADITIONTOSIMPLIFY){
				traditionTosimplify(textTranslate,text);
			}else{
				simplifyTotradition(textTranslate,text);
			}
			
		}else{
			// The positive button starts buy(). The negative button opens the store listing with
			// the market: scheme and falls back to the web URL when no activity can handle
			// market:.
			new AlertDialog.Builder(this)
			  .setTitle(R.string.app_name)
			  .setMessage(R.string.get_final_version)
		      .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {  	   
		            public void onClick(DialogInterface dialog, int which) {
		            	buy();
		            }	            
		        }).setNegativeButton(R.string.installFreeVer, new DialogInterface.OnClickListener() {    
		            public void onClick(DialogInterface dialog, int which) {
		            	try{
		            		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+APPPACKAGENAME)));
		            	}catch(ActivityNotFoundException e){
		            		startActivity(new Intent(Intent.ACTION_VIEW, 
		            		        Uri.parse("https://play.google.com/store/apps/details?id="+APPPACKAGENAME)));
		            	}
		            }	            
		        }).setIcon(android.R.drawable.ic_dialog_alert).show();
		}

	}
	
    public void translate(View v){
    	translate();
    	
    }
    
    /**
     * Converts the whole text in one call and shows it in a single TextView.
     */
    private void simplifyTotradition(LinearLayout textTranslate,String text){
	    TextView tv = new TextView(this);
	    tv.setTextSize(18F);
	    tv.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	    String s = ChineseHelper.convertToTraditionalChinese(text);
	    tv.setText(s);
	    textTranslate.addView(tv);
	    translate_result.append(s);
    }

    private void traditionTosimplify(LinearLayout textTranslate,String text){
	    TextView tv = new TextView(this);
	    tv.setTextSize(18F);
	    tv.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
	    String s = ChineseHelper.convertToSimplifiedChinese(text);
	    tv.setText(s);
	    textTranslate.addView(tv);
	    translate_result.append(s);
    }
 
	/**
	 * Builds one inflated cell per character (source above, pinyin below) and packs the cells into
	 * horizontal rows, starting a new row when the measured width would overflow the container.
	 */
	private void chineseTopinyin(LinearLayout textTranslate, String text){
		int width_max = textTranslate.getWidth();
		char[] a_text = text.toCharArray();
		int current_width = 0;
		final int padding = 5;
		LinearLayout layout_temp = this.createTempLinearLayout(textTranslate);
	    int displayToneMark = Common.isShowToneMark(this);
	    int displayPolyphone = Common.isShowPolyphone(this);
		for (char a : a_text){
			View translateTemplate =  inflater.inflate(R.layout.translaten_template, null);
			TextView sourceView = (TextView)translateTemplate.findViewById(R.id.t_source);

			sourceView.setText(a+"");
			StringBuffer sb = new StringBuffer();
			if (ChineseHelper.isChinese(a)){
				// The tone setting picks the output format: tone marks or no tone.
				String[] translate = PinyinHelper.convertToPinyinArray(a,(displayToneMark==Common.DISPLAYTONE)?PinyinFormat.WITH_TONE_MARK:PinyinFormat.WITHOUT_TONE);
				int i =0;
				// Walks the readings. With polyphones off it keeps only the first. With readings
				// [a,b,c] it builds a+KLAMMER_LEFT+b+BLANK+c+KLAMMER_RIGHT; with [a,b] it builds
				// a+KLAMMER_LEFT+b+KLAMMER_RIGHT; a single reading is kept as it is.
				for (String s : translate){
					sb.append(s);
					if (displayPolyphone!=Common.DISPLAYPOLYPHONE) break;
					if (translate.length>1){
						if (i==0)
							sb.append(Common.KLAMMER_LEFT);
						if (i==translate.length-1){
							sb.append(Common.KLAMMER_RIGHT);
						}else if (i>=1){
							sb.append(Common.BLANK);
						}
						i++;
					}
				}
				TextView zielView = (TextView)translateTemplate.findViewById(R.id.t_ziel);
				zielView.setText(sb.toString());
			}
			// measure(0, 0) gives an unspecified measure spec, so the cell reports its natural
			// width before it is attached.
			translateTemplate.measure(0, 0);
			current_width +=translateTemplate.getMeasuredWidth()+padding;
			// Keeps a 20-pixel margin. Example: width_max 300, current_width 250, next cell 60+5
			// gives 315 > 280, so a new row starts and current_width becomes 65.
			if ((width_max-20)<current_width){
				layout_temp=this.createTempLinearLayout(textTranslate);
				current_width =translateTemplate.getMeasuredWidth()+padding;
			}
			layout_temp.addView(translateTemplate);
			// Non-Chinese characters, or characters with no pinyin, are copied as they are; every
			// item is followed by BLANK.
			if (sb.length()>0)
				translate_result.append(sb.toString());
			else
				translate_result.append(a);
			translate_result.append(Common.BLANK);
		}		
	}
 
	/**
	 * Adds the new row to the parent at once, so rows appear in the order they are created.
	 */
	private LinearLayout createTempLinearLayout(LinearLayout parent){
		LinearLayout layout_temp = new LinearLayout(this);
		layout_temp.setOrientation(LinearLayout.HORIZONTAL);
		layout_temp.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT));
		parent.addView(layout_temp);
		return layout_temp;
	}
	
	/**
	 * Saves the radio choice and all three checkboxes. If no radio button is checked, the
	 * translate setting is left as it was. commit() writes synchronously.
	 */
	public void getSetting(View v){
		@SuppressWarnings("static-access")
		RadioGroup radioStandard = (RadioGroup)findViewById(R.id.radioStandard);
		int selectedId = radioStandard.getCheckedRadioButtonId();
		SharedPreferences settings = getSharedPreferences(Common.STORE_NAME, 0);
		SharedPreferences.Editor editor = settings.edit();
		if (selectedId==R.id.radioChineseToPinyin){
			editor.putInt(Common.TRANSLATE, Common.CHINESETOPINYIN);
			setPageTitle(Common.CHINESETOPINYIN);
		}else if (selectedId==R.id.radioTraditionToSimplify){
			editor.putInt(Common.TRANSLATE, Common.TRADITIONTOSIMPLIFY);
			setPageTitle(Common.TRADITIONTOSIMPLIFY);
		}else if (selectedId==R.id.radioSimplifyToTradition){
			editor.putInt(Common.TRANSLATE, Common.SIMPLIFYTOTRADITION);
			setPageTitle(Common.SIMPLIFYTOTRADITION);
		}
		
		CheckBox displaytone = (CheckBox)findViewById(R.id.tonemark);
		editor.putInt(Common.TONEMARK, (displaytone.isChecked())?Common.DISPLAYTONE:Common.NOTDISPLAYTONE);
	   	CheckBox polyphone = (CheckBox)findViewById(R.id.polyphone);
		editor.putInt(Common.POLYPHONE, (polyphone.isChecked())?Common.DISPLAYPOLYPHONE:Common.NOTDISPLAYPOLYPHONE);
	   	CheckBox copywithtext = (CheckBox)findViewById(R.id.copywithtext);
		editor.putInt(Common.COPYWITHTEXT, (copywithtext.isChecked())?Common.WITHTEXT:Common.NOTWITHTEXT);		
		editor.commit();
	}
	
	public void showMainPage(View v){
		menu.toggle();
	}
	
	
	@Override
	public void onDestroy() {
	    // Unbinds only while a service connection is held.
	    if (mService != null) {
	        unbindService(mServiceConn);
	    }
	    if (tts != null) {
	    	// Stops any speech in progress before the engine is shut down.
	    	tts.stop();
	        tts.shutdown();
	    }
	    super.onDestroy();
	}

	@SuppressLint("NewApi")
	public void copy(View v){
		if (translate_result!=null && translate_result.length()>0){
			boolean isCopyWithText = Common.isCopyWithText(this)==Common.WITHTEXT;
			StringBuffer copyValue = new StringBuffer(translate_result);
			if (isCopyWithText){
		    	EditText textedit = (EditText)findViewById(R.id.textfield);
				String text = textedit.getText().toString();
				if (text!=null){
					copyValue.append("\n");
					copyValue.append(text);
				}
			}
			// Before Honeycomb only the text-based clipboard exists; newer versions use ClipData.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			    @SuppressWarnings("deprecation")
				android.text.ClipboardManager clipboard = (android.text.ClipboardManager) 
			            getSystemService(Context.CLIPBOARD_SERVICE);
			    clipboard.setText(copyValue);
			} else {
			    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) 
			            getSystemService(Context.CLIPBOARD_SERVICE);
			    android.content.ClipData clip = android.content.ClipData
			            .newPlainText("label", copyValue);
			    clipboard.setPrimaryClip(clip);
			}
			Toast toast = Toast.makeText(this,this.getResources().getString(R.string.copyTo ), Toast.LENGTH_SHORT);
			toast.show();
		}		
	}

	@SuppressLint("NewApi")
	public void paste(View v){
    	EditText textedit = (EditText)findViewById(R.id.textfield);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
		    @SuppressWarnings("deprecation")
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) 
		            getSystemService(Context.CLIPBOARD_SERVICE);
		    textedit.setText(clipboard.getText());
		} else {
		    android.content.ClipboardManager clipboard = (android.content.ClipboardManager) 
		            getSystemService(Context.CLIPBOARD_SERVICE);
		    textedit.setText(clipboard.getText());
		}
		translate();
	}
	
	public void buy(View v){
		buy();
	}
	
	/**
	 * Asks the billing service for a purchase intent. Code 0 launches the purchase flow with
	 * request code 1001, which onActivityResult matches. Code 2 shows the no-internet toast, and
	 * any other code is ignored without a message.
	 */
	public void buy(){
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, getPackageName(),PRODUCT_ID1, "inapp", DEVELOPERPAYLOAD);
			int response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response==0){
			    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			    // Request code 1001 must match the check in onActivityResult, or the purchase
			    // result is never read.
			    startIntentSenderForResult(pendingIntent.getIntentSender(),
			    		1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
			               Integer.valueOf(0));			
			}else if (response==2){
	    		Toast toast = Toast.makeText(this,this.getResources().getString(R.string.no_internet ), Toast.LENGTH_LONG);
				toast.show();
			}


		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (IntentSender.SendIntentException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Handles only request 1001 with RESULT_OK. It reads productId from the INAPP_PURCHASE_DATA
	 * JSON and unlocks and saves the purchase only when it matches PRODUCT_ID1; a JSON error is
	 * only logged.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1001) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			if(purchaseData != null) {
				if (resultCode == RESULT_OK){
					try {
						JSONObject purchase = new JSONObject(purchaseData);
						String sku = purchase.getString("productId");
						if (PRODUCT_ID1.equals(sku)){
							runable=true;
				    		Common.setPurchaced(this);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}

	}
	
	@Override
	public void onRestart(){
		super.onRestart();
		// Applies the Chinese locale again when the activity comes back while online.
		if( Common.isOnline(this)){
			this.onInit(TextToSpeech.SUCCESS);
		}
	}

	@Override
	public void onInit(int status) {
	    // Sets the language only after a successful initialization; other status values leave the
	    // engine unchanged.
	    if (status == TextToSpeech.SUCCESS) {
	    	tts.setLanguage(Locale.CHINESE);
	    }
	}
	
	/**
	 * Speaks the input only when Common.isOnline is true; QUEUE_FLUSH drops any speech still
	 * queued.
	 */
	public void speakOut(View v) {
		if( Common.isOnline(this)){
			EditText textedit = (EditText)findViewById(R.id.textfield);
			String text = textedit.getText().toString();
			if (text!=null && text.length()>0){
				tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);     
			}
		}else{
    		Toast toast = Toast.makeText(this,this.getResources().getString(R.string.no_internet ), Toast.LENGTH_LONG);
			toast.show();
		}

	}
}
