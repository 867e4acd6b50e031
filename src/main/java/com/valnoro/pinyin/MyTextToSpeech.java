/*
 * Wraps a TextToSpeech engine created for the given activity with no init listener, so nothing
 * runs when initialization finishes.
 */
package com.valnoro.pinyin;

import android.app.Activity;
import android.speech.tts.TextToSpeech;

public class MyTextToSpeech {
	
	Activity activity;
	private TextToSpeech tts;
	
	public MyTextToSpeech(Activity activity) {
		this.activity = activity;
		tts = new TextToSpeech( activity, null);
	}

}
