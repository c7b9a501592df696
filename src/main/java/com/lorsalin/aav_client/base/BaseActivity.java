package com.lorsalin.aav_client.base;

import android.app.Activity;

/**
 * Base of the app's activities. With backBtnProtected set, a subclass asks for a second back press
 * before it leaves, showing BACK_WARNING_MSG after the first.
 */
public class BaseActivity extends Activity {
    protected static final String BACK_WARNING_MSG = "'뒤로' 버튼을 한번 더 누르면 종료됩니다.";

    /**
     * True by default. A subclass sets it false to leave on the first back press.
     */
    protected boolean backBtnProtected = true;
}
