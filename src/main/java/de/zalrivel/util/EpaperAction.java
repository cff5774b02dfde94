/*
 * Runs as a menu item action: execute opens a dialog with two reader choices, and each button
 * dismisses the dialog before launching its reader app. A chosen app is started through its launch
 * intent from the package manager; when there is no launch intent, a VIEW intent with a market
 * details URI for the same package id is started instead. All intents are started from the
 * navigation drawer activity handed to the constructor.
 */
package de.zalrivel.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;

import de.zalrivel.R;
import de.zalrivel.menuxml.XmlMenuItem;
import de.zalrivel.ui.NavDrawerActivity;

/**
 * Zeigt ein Popup, auf dem der User auswaehlen kann, mit welchem Reader er das E-Paper lesen will. Ist die gewaehlte
 * App nicht installiert, wird ihre Seite im Play Store geoeffnet.
 */

public class EpaperAction extends ItemAction {
    public static final String SHZ_READER = "de.shzmain.areader";
    public static final String ABEIG_READER = "de.abeig.areader";

    public EpaperAction(NavDrawerActivity aActivity, XmlMenuItem aItem) {
        super(aActivity, aItem);
    }

    @Override
    public void execute() {
        startEpaperApp();
    }

    /**
     * Start Popup zum auswaehlen einer Reader-App
     */
    public void startEpaperApp() {
        // Inflated without a parent because the dialog hosts this view; the dialog variable is
        // final so the click listeners below can dismiss it before starting an app.
        final View dialogView = LayoutInflater.from(navDrawerActivity).inflate(R.layout.select_app_dialog, null);
        final AlertDialog dialog = new AlertDialog.Builder(navDrawerActivity).setTitle(R.string.select_app)
                .setView(dialogView).create();
        dialogView.findViewById(R.id.szh_reader).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startShzReader();
            }
        });
        dialogView.findViewById(R.id.abeig_reader).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                startABeigReader();
            }
        });
        dialog.show();
    }

    private void startShzReader() {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity, and that null selects the store fallback.
        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(SHZ_READER);
        if (intent != null) {
            getActivity().startActivity(intent);
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=" + SHZ_READER));
            getActivity().startActivity(i);
        }
    }

    private void startABeigReader() {
        Intent intent = getActivity().getPackageManager().getLaunchIntentForPackage(ABEIG_READER);
        if (intent != null) {
            getActivity().startActivity(intent);
        } else {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse("market://details?id=" + ABEIG_READER));
            getActivity().startActivity(i);
        }
    }

    /**
     * Returns the activity as a plain Context; both start methods use it to reach the package
     * manager and to start activities.
     */
    public Context getActivity() {
        return super.navDrawerActivity;
    }
}
