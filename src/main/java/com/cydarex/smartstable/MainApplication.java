/*
 * Enables MultiDex while the base context is attached, before onCreate runs. It then publishes
 * itself in a static field and configures the push SDK with it once the process starts.
 */
package com.cydarex.smartstable;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;

import com.AiPN.AiPNDataCenter;

public class MainApplication extends Application {
	public static MainApplication appContext;

	@Override
	public void onCreate() {
		super.onCreate();

		appContext = this;

		AiPNDataCenter.getInstance().configAiPNSDK(appContext); //配置消息推送SDK
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		MultiDex.install(this);
	}
}
