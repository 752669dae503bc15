/*
 * Runs the about screen. It starts a background download of news into a progress bar and text view
 * from the layout, then wires five buttons. Two buttons compose an email to the developer through
 * the shared emailSend helper, each with its own subject. The other three share the app, search
 * the market for the publisher's apps, or show a legal dialog. Every handler is set once in
 * onCreate and does its work only when clicked.
 */
package com.lorvavo.im.wfreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pribelia.forum.forummiatanetvb.R;
import com.lorvavo.im.wfreader.core.AsyncDownloaderNews;
import com.lorvavo.im.wfreader.core.base.BaseActivity;

public class AboutActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        // The views are looked up only after setContentView, because findViewById returns nothing
        // before the layout is set. The news URL comes from a string resource. execute runs the
        // download asynchronously, so onCreate goes straight on to bind the buttons without
        // waiting for it.
        AsyncDownloaderNews newsDownloader = new AsyncDownloaderNews(
                (ProgressBar) findViewById(R.id.progressBar1),
                (TextView) findViewById(R.id.textView1));
        newsDownloader.execute(getString(R.string.http_news_url));
        bindSendEmailToDevButton();
        bindSendBugReportButton();
        bindShareButton();
        bindOtherAppsFromDeveloper();
        bindLegalButton();
    }

    /**
     * Clicking sends an ACTION_VIEW intent with a market: search URI. That only resolves if some
     * installed app handles the market scheme.
     */
    private void bindOtherAppsFromDeveloper() {
        Button otherApps = (Button) findViewById(R.id.btn_other_apps);
        otherApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goToMarket = new Intent(Intent.ACTION_VIEW);
                goToMarket.setData(Uri.parse("market://search?q=pub:Forums"));
                // startActivity throws ActivityNotFoundException when no activity matches the
                // intent. Catching it turns a crash into a short toast.
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(AboutActivity.this.getBaseContext(),
                            "There is no market app installed",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void bindShareButton() {
        Button share = (Button) findViewById(R.id.btn_share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sharing is delegated to the static helper in BaseActivity, with this activity
                // passed as the context.
                BaseActivity.shareThisApp(AboutActivity.this);
            }
        });
    }

    private void bindLegalButton() {
        Button legalActionButton = (Button) findViewById(R.id.btn_legal);
        legalActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The text is read on each click, so it always comes from the current resources.
                String copyrightNoticeString = AboutActivity.this.getString(R.string.copyright_c_by_pribelia_com_the_software_is_provided_as_is_without_warranty_of_any_kind);

                String legalNotice = AboutActivity.this.getString(R.string.legal)
                        + " "
                        + AboutActivity.this.getString(R.string.name)
                        + " (" + AboutActivity.this.getString(R.string.forum_url_http_full)
                        + ") " + AboutActivity.this.getString(R.string.legal2);

                AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);
                builder.setTitle("Legal");
                builder.setMessage(legalNotice + "\n\n" + copyrightNoticeString);
                // The dialog has no buttons, so being cancelable is the only way to close it, by
                // back or by a tap outside.
                builder.setCancelable(true);
                AlertDialog dialogLegalNotice = builder.create();

                dialogLegalNotice.show();
            }
        });
    }

    /**
     * The subject is the app name followed by " Reader".
     */
    private void bindSendEmailToDevButton() {
        emailSend(R.id.button1,
                getString(R.string.name) + " Reader");
    }

    /**
     * Binds the button with the id btnId so that a click composes an email to the dev_email
     * address with subject sub. sub is final because the anonymous listener captures it.
     */
    private void emailSend(int btnId, final String sub) {
        Button bSend = (Button) findViewById(btnId);
        bSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                // The message/rfc822 type limits the chooser to apps that handle email messages.
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{AboutActivity.this.getString(R.string.dev_email)});
                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sub);
                // The body starts empty for the user to fill in.
                emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                try {
                    // The intent is wrapped in a chooser so the user picks a client. If nothing
                    // can handle it, the catch shows a toast.
                    startActivity(Intent.createChooser(emailIntent, "Send email to developer"));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(AboutActivity.this.getBaseContext(),
                            "There are no email clients installed",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Reuses the same helper with a different button and the " Reader -  BUG REPORT" subject
     * suffix.
     */
    private void bindSendBugReportButton() {
        emailSend(R.id.button2,
                getString(R.string.name) + " Reader -  BUG REPORT");
    }
}
