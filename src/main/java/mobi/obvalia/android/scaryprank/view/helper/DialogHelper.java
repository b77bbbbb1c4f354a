/*
 * Builds two cancelable alert dialogs from string resources and returns them unshown, so the
 * caller must call show. The about dialog puts the about text and a formatted version line in a
 * TextView that has its links made clickable. The how-to dialog shows plain message text.
 */
package mobi.obvalia.android.scaryprank.view.helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.widget.TextView;

import mobi.obvalia.android.scaryprank.R;

public class DialogHelper {

	/**
	 * Creates a new about dialog.
	 * 
	 * @param ctx A reference to the context.
	 * @param versionName The version name to show, or null if it is unknown.
	 * @return The about dialog.
	 */
	public static Dialog createAboutDialog(Context ctx, String versionName) {

		// A null version falls back to the version_unknown string, so the version line always has
		// a value.
		if (versionName == null)
			versionName = ctx.getString(R.string.version_unknown);

		String aboutText = ctx.getString(R.string.about_text);
		SpannableString txt = new SpannableString(aboutText);

		TextView tv = new TextView(ctx);
		tv.setPadding(4, 4, 4, 4);

		StringBuilder sb = new StringBuilder();
		// The version line goes after a blank line, below the about text.
		sb.append(txt).append("\n\n").append(ctx.getString(R.string.about_version, versionName));

		tv.setText(sb);

		// Linkify must run after setText, because it scans the view's current text for web, email,
		// phone and map links.
		Linkify.addLinks(tv,
				Linkify.ALL);

		return new AlertDialog.Builder(ctx)
				.setTitle(ctx.getString(R.string.about_title))
				.setCancelable(true)
				.setIcon(R.drawable.ic_launcher)
				.setView(tv)
				.setPositiveButton(R.string.btn_ok,
						new DialogInterface.OnClickListener() {
							// OK cancels the dialog, the same as pressing back.
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
							}
						})
				.create();
	}

	public static Dialog createHowtoDialog(Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
      // setMessage is used instead of a custom view, so no links are made in the how-to text.
      builder.setTitle(R.string.howto_title)
             .setMessage(R.string.howto_content)
             .setCancelable(true)
              .setPositiveButton(R.string.btn_ok,
              		new DialogInterface.OnClickListener() {
		              public void onClick(DialogInterface dialog, int whichButton) {
			              dialog.cancel();
		              }
		              });
      return builder.create();
	}
}
