/*
 * Shows a title-less screen from the manage_space_dialog layout whose close button simply finishes
 * the activity.
 */
package com.pelsavio.tmmssuite.uninstallprotection;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.pelsavio.tmmssuite.R;

/**
 * Screen with only a close button that finishes the activity; its layout comes from
 * R.layout.manage_space_dialog.
 */
public class ManageSpace extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView; requesting it after
        // content is added makes the framework throw.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.manage_space_dialog);
        
        Button btn = (Button)findViewById(R.id.close_button);
        btn.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
