package com.synoza.util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.synoza.appdialog.DownloadManagerTask;
import com.synoza.appdialog.R;
import com.synoza.appdialog.RestartWebViewActivity;

import java.io.File;

/**
 * A dialog with a view of the app's own (its title and buttons given by id), and the dialog that asks
 * to install a downloaded update.
 */
public class CustomDialog extends Dialog {
	private View.OnClickListener positiveListener;
	private View.OnClickListener negativeListener;

	public CustomDialog(Context context) {
		super(context);
	}

	/**
	 * Shows the view with its own title instead of the window's; its buttons call the listeners set.
	 */
	public void setCustomDialog(View view, int positiveId, int negativeId, int titleId) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(view);
		view.findViewById(positiveId).setOnClickListener(v -> {
			if (positiveListener != null) positiveListener.onClick(v);
		});
		view.findViewById(negativeId).setOnClickListener(v -> {
			if (negativeListener != null) negativeListener.onClick(v);
		});
	}

	public void setOnPositiveListener(View.OnClickListener listener) {
		positiveListener = listener;
	}

	public void setOnNegativeListener(View.OnClickListener listener) {
		negativeListener = listener;
	}

	/**
	 * Asks to install the downloaded update: a full update replaces the app's files, an incremental one
	 * is laid over them. After the install the app restarts with the new files.
	 */
	public void showUpdateDialog(final Context context, final boolean full, final File zipFile, final File folder) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.myAlertDialogStyle);
		builder.setTitle(R.string.update_title);
		builder.setMessage(R.string.install_question);
		builder.setPositiveButton(R.string.yes_btn, (dialog, which) -> {
			dialog.dismiss();
			DownloadManagerTask task = new DownloadManagerTask();
			int result = full ? task.FullUnZip(zipFile, folder) : task.doUnzip(zipFile, folder);
			zipFile.delete();
			if (result == 1) {
				Toast.makeText(context, R.string.install_finish, Toast.LENGTH_LONG).show();
				context.startActivity(new Intent(context, RestartWebViewActivity.class));
			} else {
				Toast.makeText(context, R.string.versioncheck_error, Toast.LENGTH_LONG).show();
			}
		});
		builder.setNegativeButton(R.string.later_btn, (dialog, which) -> dialog.dismiss());
		builder.create().show();
	}
}
