/*
 * Registers a billing binder with Robolectric's shadow application so that binding to the store's
 * billing intent connects to it, then creates, starts, resumes and shows MainActivity through a
 * controller. The call without arguments uses a plain StoreBillingService.
 */
package com.valnoro.pinyin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StoreBillingService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start: does the host's part, binding the billing service to the intent MainActivity binds, then
 * builds MainActivity as Android does.
 */
public class Host {

	public static ActivityController<MainActivity> start(IInAppBillingService.Stub billing) {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// This registration has to happen before setup(), because the activity binds while it is
		// being set up; the launch test finds one bound connection as soon as start returns.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", StoreBillingService.class.getName()), billing);
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	public static ActivityController<MainActivity> start() {
		return start(new StoreBillingService(RuntimeEnvironment.getApplication()));
	}
}
