package com.mirelio.qrjumper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The menu that MainActivity.start() opens. Each button returns RESULT_OK with its number, 1
 * (camera), 2 (screen) or 3 (cancel), in the MENU extra; back returns RESULT_CANCELED.
 */
public class AdDialog extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_dialog);
    }

    /**
     * The buttons' onClick; each button's tag holds its number.
     */
    public void choose(View v)
    {
        Intent data = new Intent();
        data.putExtra( "com.mirelio.qrjumper.MENU", Integer.parseInt( (String)v.getTag() ) );
        setResult( RESULT_OK, data );
        finish();
    }
}
