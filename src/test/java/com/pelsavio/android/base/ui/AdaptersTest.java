package com.pelsavio.android.base.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelsavio.tmmssuite.CoreTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/** The list adapters bind their rows, and a group row opens and closes its children. */
@RunWith(CoreTestRunner.class)
public class AdaptersTest {
    private static final List<String> GROUPS = Arrays.asList("Apps", "Files");
    private static final List<List<String>> CHILDREN = Arrays.asList(Arrays.asList("a1", "a2"), Arrays.asList("f1"));

    private static RecyclerView show(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(RuntimeEnvironment.getApplication());
        list.setLayoutManager(new LinearLayoutManager(list.getContext()));
        list.setAdapter(adapter);
        layout(list);
        return list;
    }

    private static void layout(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
    }

    private static String rows(RecyclerView list) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            text.append(((TextView) list.getChildAt(i)).getText()).append(' ');
        }
        return text.toString().trim();
    }

    private static TextView row(ViewGroup parent) {
        return (TextView) CommonViewHolder.create(null, null, parent, android.R.layout.simple_list_item_1, -1).getView();
    }

    @Test
    public void commonAdapterBindsEachItem() {
        CommonAdapter<String> adapter = new CommonAdapter<String>() {
            @Override
            public void bindItem(CommonViewHolder holder, String item, List<Object> payloads) {
                ((TextView) holder.getView()).setText(item.toUpperCase());
            }
        };
        adapter.context = RuntimeEnvironment.getApplication();
        adapter.layoutId = android.R.layout.simple_list_item_1;
        adapter.items = Arrays.asList("risky", "safe");
        assertEquals("RISKY SAFE", rows(show(adapter)));
    }

    @Test
    public void groupClickOpensAndClosesItsChildren() {
        ExpandableRecyclerViewAdapter adapter = new ExpandableRecyclerViewAdapter() {
            public int getGroupCount() { return GROUPS.size(); }
            public boolean isGroupExpandable(int group) { return group == 1; }
            public int getChildCount(int group) { return CHILDREN.get(group).size(); }
            public Object getGroup(int group) { return GROUPS.get(group); }
            public Object getChild(int group, int child) { return CHILDREN.get(group).get(child); }
            public GroupViewHolder createGroupViewHolder(ViewGroup parent) { return new GroupViewHolder(row(parent)) { }; }
            public RecyclerView.ViewHolder createChildViewHolder(ViewGroup parent) { return new CommonViewHolder(row(parent), -1); }
            public void bindChildViewHolder(RecyclerView.ViewHolder holder, Object item) { ((TextView) holder.itemView).setText("- " + item); }
            public void bindGroupViewHolder(GroupViewHolder holder, Object item) { ((TextView) holder.itemView).setText((String) item); }
        };
        RecyclerView list = show(adapter);
        assertEquals("Apps Files - f1", rows(list));

        list.getChildAt(0).performClick();
        layout(list);
        assertEquals("Apps - a1 - a2 Files - f1", rows(list));
        list.getChildAt(3).performClick();
        layout(list);
        assertEquals("Apps - a1 - a2 Files", rows(list));
    }
}
