package com.pelsavio.tmmssuite.enterprise.ui.antispam;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.MenuItem;
import com.pelsavio.tmmssuite.antispam.policy.AutoReplyContent;
import com.pelsavio.tmmssuite.enterprise.R;
import com.pelsavio.tmmssuite.setting.CallSmsSettings;

/**
 * The auto-reply texts of the call filter policy, with the one sent to a declined caller checked.
 * The texts and the choice come from the policy, so the list only shows them. replyIndex is the
 * position the list opens at; the call filtering screen sets it back to the top each time it is
 * built.
 */
public class ReplySMS extends SherlockListActivity {
    public static int replyIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setIcon(R.drawable.icon_logo_mobilesecurity);
        getSupportActionBar().setTitle(R.string.auto_reply);

        new AutoReplyContent(new CallSmsSettings(this));
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice,
                AutoReplyContent.replies) {
            @Override
            public boolean isEnabled(int position) {
                return false;
            }
        });
        ListView list = getListView();
        list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        if (AutoReplyContent.phoneReplyIndex < AutoReplyContent.replies.size()) {
            list.setItemChecked(AutoReplyContent.phoneReplyIndex, true);
        }
        if (replyIndex < AutoReplyContent.replies.size()) {
            list.setSelection(replyIndex);
        }
    }

    @Override
    protected void onPause() {
        replyIndex = getListView().getFirstVisiblePosition();
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
