/*
 * Builds a list dialog from the report_reasons strings. The tapped position picks the reason text,
 * which is sent with the chat id and the stored user id over the ChatrApplication socket for the
 * current base URL. A toast then confirms and the dialog closes.
 */
package com.syriza.chatr.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.crashlytics.android.Crashlytics;
import com.syriza.chatr.ChatrApplication;
import com.syriza.chatr.util.AppUtils;
import com.piyuapps.chat.R;

import org.json.JSONObject;

/**
 * Lists the report reasons; a tap sends "report" {chatId, reason, userId} on the app's socket.
 */
public class ReportDialog extends Dialog {

    public ReportDialog(final Activity activity, final String chatId) {
        super(activity);
        setTitle(R.string.report_dialog_title);
        // Kept final so the click listener can map the tapped position back to the same text the
        // list shows.
        final String[] reasons = activity.getResources().getStringArray(R.array.report_reasons);
        ListView reasonList = new ListView(activity);
        reasonList.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, reasons));
        reasonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    JSONObject data = new JSONObject();
                    data.put("chatId", chatId);
                    data.put("reason", reasons[position]);
                    data.put("userId", AppUtils.getUserId(activity));
                    ChatrApplication.getInstance().getSocket(activity).emit("report", data);
                    AppUtils.showToast(activity, activity.getString(R.string.report_sent));
                } catch (Exception e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
                // Runs after both success and failure, so the dialog closes after one tap either
                // way.
                dismiss();
            }
        });
        setContentView(reasonList);
    }
}
