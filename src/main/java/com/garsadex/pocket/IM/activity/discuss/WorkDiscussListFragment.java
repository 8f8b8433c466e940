package com.garsadex.pocket.IM.activity.discuss;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;

import com.garsadex.pocket.IM.ChatLauncher;
import com.garsadex.pocket.IM.activity.ImListVO;
import com.garsadex.pocket.IM.activity.message.MsgItemVo;
import com.garsadex.pocket.IM.activity.refact.AbsMsgFragment;
import com.garsadex.pocket.IM.cache.GroupChatMessageDao;
import com.garsadex.pocket.IM.cache.GroupMessageDao;
import com.garsadex.pocket.IM.message.GroupChatMessageService;
import com.garsadex.pocket.IM.pojo.IMGroupChatMessage;
import com.garsadex.pocket.MoaApplication;
import com.garsadex.pocket.log.AppLogger;
import com.garsadex.pocket.main.activity.ImListProvider;
import com.garsadex.pocket.notify.activity.NotifyContentListActivity;
import com.garsadex.pocket.roster.db.GroupMemberDao;
import com.garsadex.pocket.roster.pojo.Contact;
import com.garsadex.pocket.roster.pojo.Group;
import com.garsadex.pocket.utils.AsyncTaskHandle;
import com.garsadex.pocket.utils.KeyboardUtils;
import com.garsadex.pocket.workflow.activity.WorkflowMainActivity;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 工作讨论列表Fragment
 *
 */
public class WorkDiscussListFragment extends AbsMsgFragment implements OnItemClickListener, DiscussListUpdater {
    /**
     * Set in onAttach, which runs before onCreate. It stays null when the host activity does not
     * implement ImListProvider.
     */
    private ImListProvider provider;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        items = new ArrayList<ImListVO>();
        // The adapter must exist before populateFromProvider, which calls notifyDataSetChanged.
        adapter = new MsgListAdapter(items);
        populateFromProvider();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        if (activity instanceof ImListProvider) {
            provider = (ImListProvider)activity;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    private boolean started = false;

    @Override
    public void onStart() {
        super.onStart();
        // The first start skips the reload because onCreate already filled the list from the
        // provider. Later starts, such as returning from a chat, reload from storage.
        if (started) {
            reloadDiscussList();
        }
        started = true;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void updateItem(ImListVO vo) {
        // convertList can yield null entries when a message's content cannot be filled. Those
        // entries are skipped here.
        if (vo == null) {
            return;
        }
        long reached = 0;
        try {
            if (messageCountStore == null) {
                messageCountStore = new GroupChatMessageDao();
            }
            reached = messageCountStore.getUnreadCount(vo.id);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        vo.unreadCount = (int)reached;
        try {
            if (vo.group.relatedInfo != null) {
                // If relatedInfo is not valid JSON, discussType keeps its previous value.
                vo.discussType = ImListVoConverter.parseType(new JSONObject(vo.group.relatedInfo));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        super.updateItem(vo);
    }

    private GroupMessageDao messageCountStore;

    private ImListVoConverter converter;
    private AsyncTaskHandle<Void, Void, List<ImListVO>> loadTask;

    /**
     * Loads all group chat messages in the background and drops groups the login contact is not a
     * member of. The rest are converted into list items.
     */
    public void reloadDiscussList() {
        loadTask = new AsyncTaskHandle<Void, Void, List<ImListVO>>() {
            @Override
            protected List<ImListVO> doInBackground(Void... args) {
                GroupChatMessageService service = new GroupChatMessageService();
                List<IMGroupChatMessage> list = service.getAllMessages();
                filterByContact(list);
                if (converter == null) {
                    converter = new ImListVoConverter();
                }
                return converter.convertList(list);
            }

            @Override
            protected void onPostExecute(List<ImListVO> result) {
                super.onPostExecute(result);

                // The result is dropped if the activity is gone or finishing.
                if (getActivity() != null && !getActivity().isFinishing() && result != null) {
                    // Cleared first so the rows are replaced rather than appended.
                    items.clear();
                    for (ImListVO merged : result) {
                        updateItem(merged);
                    }
                    adapter.notifyDataSetChanged();
                }
            }
        };
        loadTask.executeOnExecutor(AsyncTaskHandle.DEFAULT_EXECUTOR);
    }


    /**
     * Removes messages whose group does not include the login contact. If there is no login
     * contact, nothing is removed.
     */
    private void filterByContact(List<IMGroupChatMessage> input) {
        GroupMemberDao dao = new GroupMemberDao();
        Contact from = MoaApplication.getInstance().getCurrentContact();
        if (from != null) {
            // ListIterator.remove lets messages be dropped during the loop without a
            // ConcurrentModificationException.
            for (ListIterator<IMGroupChatMessage> it = input.listIterator(); it.hasNext(); ){
                IMGroupChatMessage msg = it.next();
                boolean in = true;
                try {
                    in = dao.isRelated(from.serverId, msg.group.serverId);
                } catch (SQLException e) {
                    e.printStackTrace();
                    in = true;
                }
                if (!in) {
                    it.remove();
                }
            }
        } else {
            AppLogger.log("AbsMsgFragment", "filtNotIn: Login contact is null ");
        }
    }

    private void populateFromProvider() {
        List<ImListVO> source = provider.getImList();
        if (source == null) {
            return;
        }

        for (ImListVO merged : source ) {
            updateItem(merged);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        KeyboardUtils.hideKeyboard(getActivity());
        // Click positions count the list headers, so they are shifted to index into the adapter.
        int offset = listView.getHeaderViewsCount();
        Object clicked = adapter.getItem(position - offset);
        if (clicked instanceof ImListVO) {
            ImListVO item = (ImListVO)clicked;
            // Marked read locally before the chat opens, so the row already looks read on return.
            item.unreadCount = 0;
            item.tip = "";
            adapter.notifyDataSetChanged();
            openChat(item);
        } else if (clicked instanceof MsgItemVo) {
            MsgItemVo vo = (MsgItemVo) clicked;
            Intent it = null;

            if (vo.type != null) {
                switch (vo.type) {
                    case SIGN:
                        break;
                    case WORKFLOW:
                        it = new Intent(getActivity(), WorkflowMainActivity.class);
                        break;
                    case NOTIFY:
                        it = new Intent(getActivity(), NotifyContentListActivity.class);
                        break;
                }
            }
            startActivity(it);
        }
    }

    @Override
    public void openChat(ImListVO vo) {
        ChatLauncher launcher = new ChatLauncher();
        Group group = vo.group;
        launcher.startGroupChatWithOptions(getActivity(), group, null, true, true, null, null);
    }

    @Override
    public void update(List<ImListVO> list) {
        items.clear();
        for (ImListVO merged : list ) {
            updateItem(merged);
        }
        adapter.notifyDataSetChanged();
    }
}
