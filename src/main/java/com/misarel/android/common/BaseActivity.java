/*
 * Base for screens: it sets the subclass's layout, adopts the toolbar as the action bar when the
 * layout has one, and offers an error dialog, a modal progress dialog and an inline progress bar.
 * Subclasses must call super.onCreate before looking up their own views, because that call sets
 * the content view from getLayoutResource.
 */
package com.misarel.android.common;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.misarel.android.R;

import java.util.Random;

public abstract class BaseActivity extends AppCompatActivity {
    protected abstract int getLayoutResource();

    private ProgressDialog _progressDialog;
    private ProgressBar _progress;

    public Toolbar toolbar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Call superclass
        super.onCreate(savedInstanceState);

        // Set the resId
        setContentView(getLayoutResource());

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        _progress = (ProgressBar) findViewById(R.id.progress);
        // The inline bar starts hidden; subclasses call showLoading around their requests.
        hideLoading();
    }

    protected void setActionBarIcon(int iconRes){
        // Needs a layout containing R.id.toolbar, since toolbar is null otherwise.
        toolbar.setNavigationIcon(iconRes);
    }


    public void showError(String msgUser, String msgDebug) {
        // Globals.DEBUG is final and false, so users see msgUser.
        String msg = (Globals.DEBUG) ? msgDebug : msgUser;
        showMsg(msg);
    }

    public void showMsg(String msg) {
        new AlertDialog.Builder(this)
            .setMessage(msg)
            .setCancelable(true)
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                         @Override
                         public void onClick(DialogInterface dialog, int which) {
                             dialog.dismiss();
                         }
                     }
            ).show();
    }

    protected void showProgress(String msg) {
        // Dismisses any dialog already open, so only one shows at a time and none is left
        // unreachable.
        hideProgress();

        _progressDialog = new ProgressDialog(this);
        _progressDialog.setIndeterminate(true);
        _progressDialog.setMessage(msg);
        _progressDialog.show();
    }

    protected void hideProgress() {
        if (_progressDialog != null) {
            _progressDialog.dismiss();
            _progressDialog = null;
        }
    }

    protected void showLoading() {
        // The bar is optional. Without R.id.progress in the layout, both loading calls do nothing.
        if (_progress != null) {
            _progress.setVisibility(View.VISIBLE);
        }
    }

    protected void hideLoading() {
        if (_progress != null) {
            _progress.setVisibility(View.GONE);
        }
    }

    public void setRandomSplash() {
        int[] list = {
                R.drawable.splash_1,
                R.drawable.splash_2,
                R.drawable.splash_3,
                R.drawable.splash_4};

        ImageView img = (ImageView) findViewById(R.id.splash);

        Random r = new Random();

        // nextInt(4) returns 0 to 3, so each of the four images is equally likely. The layout must
        // contain R.id.splash.
        int i = r.nextInt(list.length);
        img.setImageResource(list[i]);
    }
}
