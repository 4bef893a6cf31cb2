package com.pelsavio.tmmssuite.enterprise.ui.antispam;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelsavio.tmmssuite.CoreTestRunner;
import com.pelsavio.tmmssuite.Device;
import com.pelsavio.tmmssuite.antispam.contact.Contact;
import com.pelsavio.tmmssuite.antispam.db.ContactDao;
import com.pelsavio.tmmssuite.antispam.db.DBOperImpl;
import com.pelsavio.tmmssuite.antispam.model.BlockRecord;
import com.pelsavio.tmmssuite.antispam.model.ContactRecord;
import com.pelsavio.tmmssuite.setting.CallSmsSettings;
import com.pelsavio.tmmssuite.enterprise.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The call and SMS filtering screens: the policy switch, the block and approve lists, and the block histories. */
@RunWith(CoreTestRunner.class)
public class AntiSpamScreensTest {
    private final Device device = new Device();

    private static ListView shown(ListView list) {
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(list).populateItems();
        return list;
    }

    private static String text(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    @Test
    public void callAndSmsFilterSwitchesAreStored() {
        CallFilteringPolicyActivity calls = Robolectric.setupActivity(CallFilteringPolicyActivity.class);
        ((CheckBoxPreference) calls.findPreference("callFilterEnable")).setChecked(true);
        SMSFilteringPolicyActivity sms = Robolectric.setupActivity(SMSFilteringPolicyActivity.class);
        ((CheckBoxPreference) sms.findPreference("smsFilterEnable")).setChecked(true);
        assertEquals(1, new CallSmsSettings(device.app).getBlockPhoneType());
        assertEquals(1, new CallSmsSettings(device.app).getBlockSmsType());
    }

    @Test
    public void blockListEntryIsAddedByHandAndDeleted() {
        Intent intent = new Intent(device.app, BWListActivity.class).putExtra("working_list", 1).putExtra("list_type", 0);
        BWListActivity list = Robolectric.buildActivity(BWListActivity.class, intent).setup().get();
        // Robolectric's showDialog prepares a managed dialog before creating its views, so the add dialog is shown here as the activity creates it
        AlertDialog dialog = (AlertDialog) list.onCreateDialog(BWListActivity.DIALOG_ID_ADD_CONTACT);
        dialog.show();
        ((EditText) dialog.findViewById(R.id.user_name)).setText("Spammer");
        ((EditText) dialog.findViewById(R.id.phone_number)).setText("5550100");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("5550100", text(shown(list.getListView()), 0, R.id.itemSummary));

        Intent delete = new Intent(device.app, BWListDeleteActivity.class).putExtra("working_list", 1).putExtra("list_type", 0);
        BWListDeleteActivity deleting = Robolectric.buildActivity(BWListDeleteActivity.class, delete).setup().get();
        ListView rows = shown(deleting.getListView());
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        shadowOf(deleting).clickMenuItem(R.id.item_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.waitFor(() -> DBOperImpl.getInstance().getRowCount("TMBlockedBlackList") == 0);
    }

    @Test
    public void annoyingCallerIsImportedIntoTheBlockList() {
        ContactRecord call = new ContactRecord();
        call.contact = new Contact("5550133", "Annoying");
        call.detail.blockType = 4;
        call.detail.blockTime = new Date();
        DBOperImpl.getInstance().addCallRecord(call);
        Intent intent = new Intent(device.app, BWListActivity.class).putExtra("working_list", 1).putExtra("list_type", 0);
        Robolectric.buildActivity(BWListActivity.class, intent).setup();

        Intent annoying = new Intent(device.app, BWListImportActivity.class).putExtra("import_contact_type", 4);
        BWListImportActivity importing = Robolectric.buildActivity(BWListImportActivity.class, annoying).setup().get();
        assertEquals("5550133", text(shown(importing.getListView()), 0, R.id.itemTitle));
        shadowOf(importing).clickMenuItem(R.id.item_importall);
        device.waitFor(() -> DBOperImpl.getInstance().isCallBlacklisted(new Contact("5550133", "")));
    }

    @Test
    public void blockedCallIsListed() {
        ContactRecord call = new ContactRecord();
        call.contact = new Contact("5550111", "Caller");
        call.detail.blockTime = new Date();
        DBOperImpl.getInstance().addCallRecord(call);

        CallBlockHistoryActivity history = Robolectric.setupActivity(CallBlockHistoryActivity.class);
        ListView rows = shown(history.getListView());
        assertEquals("Caller", text(rows, 0, R.id.itemTitle));
        assertEquals("5550111", text(rows, 0, R.id.itemSummary));
    }

    @Test
    public void blockedSmsIsListedShownAndDeleted() {
        ContactDao dao = DBOperImpl.getInstance();
        BlockRecord sms = new BlockRecord();
        sms.contact = new Contact("5550122", "Sender");
        sms.content = "win a prize";
        sms.blockInfo.blockTime = new Date();
        dao.addSmsRecord(sms);

        SmsBlockHistoryActivity history = Robolectric.setupActivity(SmsBlockHistoryActivity.class);
        ListView rows = shown(history.getListView());
        assertEquals("win a prize", text(rows, 0, R.id.itemSummary));
        rows.performItemClick(rows.getChildAt(0), 0, rows.getItemIdAtPosition(0));
        Intent open = shadowOf(history).getNextStartedActivity();

        SmsContent content = Robolectric.buildActivity(SmsContent.class, open).setup().get();
        assertEquals("win a prize", ((TextView) content.findViewById(R.id.recordsms_detail)).getText().toString());
        shadowOf(content).clickMenuItem(R.id.item_deletesms);
        device.waitFor(() -> dao.queryMessageRecords().getCount() == 0);
    }
}
