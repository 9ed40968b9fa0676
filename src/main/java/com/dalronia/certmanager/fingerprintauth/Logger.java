package com.dalronia.certmanager.fingerprintauth;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

class Logger
{
	private Context context;

	private boolean useToast;


	Logger(Context context)
	{
		this.context = context;
		this.useToast = true;
	}


	void setUseToast(boolean useToast)
	{
		this.useToast = useToast;
	}


	/**
	 * Shows a toast by default. After setUseToast(false) it writes to logcat under the
	 * "[DalroNia]" tag instead.
	 */
	void log(CharSequence charSequence)
	{
		if(useToast)
			Toast.makeText(context.getApplicationContext(), charSequence, Toast.LENGTH_LONG).show();
		else
			Log.v(FingerprintCertManager.TAG, charSequence.toString());
	}
}
