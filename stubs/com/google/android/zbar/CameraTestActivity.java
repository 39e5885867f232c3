// Stand-in for the QR scanner activity com.google.android.zbar.CameraTestActivity. No camera is
// driven: the scanned text is typed (or set) into a field, and OK returns it the way the scanner
// returns a decoded code, as the "MacAddress" extra with RESULT_OK. Back cancels.
package com.google.android.zbar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

public class CameraTestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final EditText code = new EditText(this);
        code.setHint("QR code");
        Button ok = new Button(this);
        ok.setText(android.R.string.ok);
        ok.setOnClickListener(v -> {
            Intent result = new Intent();
            result.putExtra("MacAddress", code.getText().toString());
            setResult(RESULT_OK, result);
            finish();
        });
        layout.addView(code);
        layout.addView(ok);
        setContentView(layout);
    }
}
