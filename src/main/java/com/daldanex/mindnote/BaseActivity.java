/*
 * A common base activity that applies the transparent theme when it is enabled and gives the
 * action bar a 6 dp elevation.
 */
package com.daldanex.mindnote;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;

import com.daldanex.mindnote.utils.AppSettings;

public class BaseActivity extends AppCompatActivity {
    protected Handler hWnd=new Handler();

    /**
     * Converts dp to pixels using the system display density, so 6 dp at density 2.0 gives 12; the
     * cast drops any fraction.
     */
    public int dp2pix(float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, Resources.getSystem().getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        if(AppSettings.transparentWindow)
            setTheme(R.style.Theme_思维笔记_Transparent);

        super.onCreate(savedInstanceState);

        if(getSupportActionBar() != null)
            getSupportActionBar().setElevation(dp2pix(6));
    }


}
