/*
 * Turns an incoming Firebase data message into a local notification that opens
 * MessagingUnityPlayerActivity. It reads title, message and id from the message data, fills in the
 * app name and a default ID where they are missing, and posts the result through
 * NotificationUtils.
 */
package jp.co.valmevia.notificationsupport;

import android.content.Intent;
import android.text.TextUtils;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
	@Override
	public void onMessageReceived(RemoteMessage message) {
		Map<String, String> params = message.getData();
		String msg = params.get("message");
		Intent intent = new Intent(this, MessagingUnityPlayerActivity.class);
		String title = params.get("title");
		if(TextUtils.isEmpty(title)) {
			String packageName = this.getPackageName();
			// Looks up the "app_name" string resource by name at runtime, so the title falls back
			// to the host app's label.
			int appNameId = this.getResources().getIdentifier("app_name", "string", packageName);
			title = getString(appNameId);
		}
		String idString = params.get("id");
		int id = 0;
		// A missing or empty "id" leaves 0; only a negative value such as "-5" is replaced by
		// NOTIFICATION_ID (1).
		if(!TextUtils.isEmpty(idString)) {id = Integer.parseInt(idString);}
		if(id < 0) {id = MyAppDefinition.NOTIFICATION_ID;}
		NotificationUtils.SetNotification(this, intent, id, title, msg,"s_icon","l_icon");
	}

}
