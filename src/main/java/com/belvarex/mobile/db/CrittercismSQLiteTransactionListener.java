/*
 * Reports each SQLite transaction to Crittercism under one key: begin starts it, commit ends it,
 * rollback marks it failed, each only when the locale check allows Crittercism.
 */
package com.belvarex.mobile.db;

import android.database.sqlite.SQLiteTransactionListener;

import com.crittercism.app.Crittercism;
import com.belvarex.mobile.WWApplication;
import com.belvarex.mobile.util.LocaleUtil;

public class CrittercismSQLiteTransactionListener implements SQLiteTransactionListener {

	/**
	 * All three callbacks pass this same key, so begin, end and fail refer to one transaction.
	 */
	private final String key;

	public CrittercismSQLiteTransactionListener(String key) {
		this.key = key;
	}

	@Override
	public void onBegin() {
		if (LocaleUtil.hasCrittercism(WWApplication.getInstance())) {
			Crittercism.beginTransaction(key);
		}
	}

	@Override
	public void onCommit() {
		if (LocaleUtil.hasCrittercism(WWApplication.getInstance())) {
			Crittercism.endTransaction(key);
		}
	}

	@Override
	public void onRollback() {
		if (LocaleUtil.hasCrittercism(WWApplication.getInstance())) {
			Crittercism.failTransaction(key);
		}
	}

}
