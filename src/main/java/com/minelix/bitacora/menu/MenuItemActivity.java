package com.minelix.bitacora.menu;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.minelix.bitacora.Bitacora;
import com.minelix.bitacora.R;
import com.minelix.bitacora.WelcomeActivity;
import com.minelix.bitacora.session.Session;

/**
 * Base of the screens reached from the menu. The layout from getLayout must include
 * menu_item_header, which gets the title, the subtitle and a back button. While the screen is
 * started, closing the session (logging out) leaves for WelcomeActivity on a cleared task.
 */
public abstract class MenuItemActivity extends AppCompatActivity implements Session.OnStateChangedListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayout());
        setupHeader();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Bitacora.session.addOnStateChangedListener(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Bitacora.session.removeOnStateChangedListener(this);
    }

    private void setupHeader() {
        findViewById(R.id.menu_item_header_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        ((TextView) findViewById(R.id.menu_item_header_title)).setText(getTitleText());
        ((TextView) findViewById(R.id.menu_item_header_subtitle)).setText(getSubTitleText());
    }

    @Override
    public void onSessionStateChanged(Session session) {
        // An invalidated token also notifies, but the session stays open then.
        if (!session.isOpen()) {
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    protected abstract int getLayout();

    protected abstract String getTitleText();

    protected abstract String getSubTitleText();
}
