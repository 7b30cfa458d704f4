/*
 * Thin bridge that logs each call under the yoyo tag and forwards the event name, with its
 * optional parameter string, to YandexMetrica.reportEvent.
 */
package com.britezo.supermarket;

import android.util.Log;

import com.yandex.metrica.YandexMetrica;

public class gm_yandex_metrica extends RunnerSocial
{
	private static final int EVENT_OTHER_SOCIAL = 70;
	
	public void reportEvent_ext(String eventName,String eventParams)
	{
		Log.i( "yoyo", "metrica report event ext "+eventName+":"+eventParams);
		YandexMetrica.reportEvent(eventName, eventParams);
	}

	public void reportEvent(String eventName)
	{
		Log.i( "yoyo", "metrica report event "+eventName);
		YandexMetrica.reportEvent(eventName);
	}

}
