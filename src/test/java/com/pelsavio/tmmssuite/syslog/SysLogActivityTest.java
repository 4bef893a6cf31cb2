package com.pelsavio.tmmssuite.syslog;

import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.tmmssuite.R;
import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.util.SysLogWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The system event log screen lists what SysLogWriter wrote and clears it from its menu. */
@RunWith(CoreTestRunner.class)
public class SysLogActivityTest {
    private final Device device = new Device();

    @Test
    public void listsTheWrittenEventsAndDeletesThemAll() {
        SysLogWriter.writeSysLog(device.app, SysLogHelper.SysLogEvent.PASSWORD_CREATED, -1);

        SysLogActivity activity = Robolectric.buildActivity(SysLogActivity.class).setup().get();
        ListView list = activity.getListView();
        shadowOf(list).populateItems();
        assertEquals(1, list.getAdapter().getCount());
        TextView content = list.getChildAt(0).findViewById(R.id.syslog_content);
        String written = device.app.getString(R.string.syslog_password_created);
        assertEquals(written, content.getText().toString());

        shadowOf(activity).clickMenuItem(R.id.syslog_item_deleteall);
        assertEquals(0, list.getAdapter().getCount());
    }
}
