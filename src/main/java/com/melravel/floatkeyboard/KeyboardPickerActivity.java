/*
 * An activity whose only action is to ask InputMethodManager for the system keyboard picker when
 * it is created. The other lifecycle callbacks just log under the same tag.
 */
package com.melravel.floatkeyboard;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

/**
 * 负责展示键盘选择菜单
 */
public class KeyboardPickerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("KeyboardPickerActivity", "onCreate");

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);//获取系统服务InputMethodManager
        // The picker opens over this activity, and nothing here finishes the activity afterwards.
        inputMethodManager.showInputMethodPicker();//弹出输入法选择菜单
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("KeyboardPickerActivity", "onResume");

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("KeyboardPickerActivity", "onPause");

    }

    @Override
    protected void onDestroy() {
        Log.d("KeyboardPickerActivity", "onDestroy");
        super.onDestroy();
    }
}
