package com.elvodor.mk9;
import android.app.Activity;
public class LayoutEditorActivity extends Activity {
}
