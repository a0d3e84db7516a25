/*
 * Creates one DBAdapter when the process starts and opens it right away. Other code can fetch it,
 * or reopen and close it through the null-checked helpers.
 */
package com.ixlavan.callreminder.pro;

import android.app.Application;

public class MyApplication extends Application {

  private DBAdapter dbAdapter;

  @Override
  public void onCreate() {
    super.onCreate();

    dbAdapter = new DBAdapter(this);
    dbAdapter.open();
  }

  public DBAdapter getAdapter() {
    return dbAdapter;
  }

  public void openDatabase() {
    if (dbAdapter != null) {
      dbAdapter.open();
    }
  }

  public void closeDatabase() {
    if (dbAdapter != null) {
      dbAdapter.close();
    }
  }
}
