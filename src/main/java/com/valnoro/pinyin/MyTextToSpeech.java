package com.valnoro.pinyin;

import android.app.Activity;

public class MyTextToSpeech {
	
	Activity activity;
	private MyTextToSpeech tts;
	
	public MyTextToSpeech(Activity activity) {
		this.activity = activity;
		tts = new MyTextToSpeech( activity);
	}

}
