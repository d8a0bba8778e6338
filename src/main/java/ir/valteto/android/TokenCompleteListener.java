/*
 * Stores a fetched messaging token as fcm_token in the ValtetoApp preferences; a failed task or
 * null result leaves the stored value as it was. activity must be set before the task completes.
 */
package ir.valteto.android;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public final class TokenCompleteListener implements OnCompleteListener<String> {

	public MainActivity activity;

	@Override
	public final void onComplete(@NonNull Task<String> task) {
		if (!task.isSuccessful() || task.getResult() == null) return;
		activity.getSharedPreferences("ValtetoApp", Context.MODE_PRIVATE).edit()
				.putString("fcm_token", task.getResult()).apply();
	}
}
