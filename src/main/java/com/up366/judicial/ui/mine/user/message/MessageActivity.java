/*
 * Shows the stored messages in a list, with a view mode that opens a message and an edit mode
 * where rows are checked and deleted. onCreate injects the views, registers for bus events, shows
 * a progress dialog and starts a named DB task that reads local messages. Both that task and a
 * MessagesRefreshEvent end in reloadMessagesList, which dismisses the dialog, gives a non-empty
 * list to the adapter and sets the empty-state image. The adapter holds the list and the edit
 * flag, which the click handlers read and flip. A delete asks for confirmation, goes through the
 * message manager, and removes the rows locally only when the result is 0.
 */
package com.up366.judicial.ui.mine.user.message;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lidroid.xutils.ViewUtils;
import com.lidroid.xutils.view.annotation.ContentView;
import com.lidroid.xutils.view.annotation.ViewInject;
import com.lidroid.xutils.view.annotation.event.OnClick;
import com.lidroid.xutils.view.annotation.event.OnItemClick;
import com.umeng.analytics.MobclickAgent;
import com.up366.common.task.DbTask;
import com.up366.common.utils.EventBusUtils;
import com.up366.common.utils.JumperUtils;
import com.up366.common.utils.StringUtils;
import com.up366.judicial.R;
import com.up366.judicial.common.bus.MessagesRefreshEvent;
import com.up366.judicial.db.model.mine.Messages;
import com.up366.judicial.logic.mine.messages.IMessageMgr;
import com.up366.judicial.logic.service.ContextMgr;
import com.up366.judicial.ui.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

@ContentView(R.layout.message_main)
public class MessageActivity extends BaseActivity {

    @ViewInject(R.id.message_listView)
    private ListView listView;

    @ViewInject(R.id.real_title_back)
    private View backButton;
    @ViewInject(R.id.message_title_edit)
    private TextView editButton;
    @ViewInject(R.id.btn_message_clear)
    private Button btn_message_clear;
    @ViewInject(R.id.message_title_select)
    private TextView selectButton;

    private MessageAdapter messageAdapter;
    private ProgressDialog progressDialog;

    private List<Messages> messageList;
    /**
     * Passed as the second argument to getLocalMyMessageList, with 0 as the first, for the initial
     * load.
     */
    private final int PAGESIZE = 200;
    /**
     * onDestroy cancels the load task by this same name, so both places must use this constant.
     */
    private final String DB_LOAD_MESSAGE_LIST = "loadmessagelist";

    /**
     * Used by deleteMessagesFromList; buildMessageUI and deleteMessageList fetch the service again
     * into locals.
     */
    IMessageMgr messageMgr = ContextMgr.getService(IMessageMgr.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fills the @ViewInject fields; it must run before the setVisibility calls below, or those
        // fields are still null and throw.
        ViewUtils.inject(this);
        // Lets onEventMainThread receive MessagesRefreshEvent; paired with unregister in
        // onDestroy.
        EventBusUtils.register(this);

        // Starts in view mode: select-all and clear are hidden, matching the state changeEditMode
        // restores.
        selectButton.setVisibility(View.INVISIBLE);
        btn_message_clear.setVisibility(View.GONE);

        // The dialog must exist before buildMessageUI, because reloadMessagesList dismisses it and
        // onPause checks it.
        initProgressDialog();

        buildMessageUI();
    }

    /**
     * Sets up the list adapter and loads the local messages in the background.
     */
    private void buildMessageUI() {
        messageAdapter = new MessageAdapter(this);
        listView.setAdapter(messageAdapter);
        final IMessageMgr mgr = ContextMgr.getService(IMessageMgr.class);
        // doInBackground does the read, and onPostExecute stores the result in messageList and
        // shows it.
        DbTask.handle(new DbTask.DBNoParamHandler<List<Messages>>(DB_LOAD_MESSAGE_LIST) {
            @Override
            protected List<Messages> doInBackground(Void... params) {
                return mgr.getLocalMyMessageList(0, PAGESIZE);
            }
            @Override
            protected void onPostExecute(List<Messages> result) {
                super.onPostExecute(result);
                messageList = result;
                reloadMessagesList(messageList);
            }
        });
    }

    /**
     * Refreshes the message list.
     * @param messagesList
     */
    private void reloadMessagesList(List<Messages> messagesList) {

        // Dismissed first, so the dialog closes even when the result is null or empty.
        updateProgressDialog(false, "");

        // A null or empty result leaves the adapter's current rows in place, so an empty load
        // never clears what is already shown; the empty-state image then follows what the adapter
        // still holds.
        if (messagesList != null
                && messageAdapter != null
                && messagesList.size() > 0) {
            messageAdapter.setMessagesList(messagesList);
        }

        updateShowingView();
    }

    private void updateShowingView() {

        // The image shows only when the adapter list is null or has 0 entries; e.g. after the last
        // row is deleted the size is 0 and the image becomes visible.
        if (messageAdapter.getMessagesList() != null
                && messageAdapter.getMessagesList().size() > 0) {
            findViewById(R.id.image_no_record).setVisibility(View.GONE);
        } else {
            findViewById(R.id.image_no_record).setVisibility(View.VISIBLE);
        }
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // Page tracking starts here and ends in onPause under the same simple class name.
        MobclickAgent.onPageStart(this.getClass().getSimpleName());
        MobclickAgent.onResume(this);
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        // Closes a loading or deleting dialog that is still up when the screen is left.
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        super.onPause();

        MobclickAgent.onPageEnd(this.getClass().getSimpleName());
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);

        // Cancels the list load by the name it was started under.
        DbTask.cancleDBHandleByName(DB_LOAD_MESSAGE_LIST);
    }

    /**
     * A fetch (on the first visit or after a delete) stored the server's messages: shows them.
     */
    public void onEventMainThread(MessagesRefreshEvent e) {
        // The event's list replaces the field; when non-empty, the adapter then holds that same
        // list object, since setMessagesList assigns the reference.
        messageList = e.getMessages();
        reloadMessagesList(messageList);
    }

    /**
     * Creates the progress dialog and shows it while loading.
     */
    private void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        // Touches outside do not close it; it closes through updateProgressDialog(false, ...) or
        // onPause.
        progressDialog.setCanceledOnTouchOutside(false);
        updateProgressDialog(true, getString(R.string.pref_message_load));
    }

    /**
     * Shows or hides the progress dialog.
     * @param isShow
     * @param message
     */
    private void updateProgressDialog(boolean isShow, String message) {
        if (isShow) {
            progressDialog.setMessage(message);
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }

    @OnClick({R.id.real_title_back, R.id.message_title_select, R.id.message_title_edit,R.id.btn_message_clear})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.real_title_back:// back
                finish();
                break;
            case R.id.message_title_select:// select all
                // Marks every row in the adapter list checked; the button is visible only in edit
                // mode.
                for (Messages mes : messageAdapter.getMessagesList()) {
                    mes.setChecked(true);
                }
                messageAdapter.notifyDataSetChanged();
                break;
            case R.id.message_title_edit:// toggle edit mode
                // Flips the edit flag; entering shows select and clear and hides back, leaving
                // runs changeEditMode, which also unchecks every row, and notifyDataSetChanged
                // redraws the checkboxes that getView shows only in edit mode.
                messageAdapter.setEditMode(messageAdapter.isEditMode() ? false : true);
                if (messageAdapter.isEditMode()) {
                    editButton.setText("\u53d6\u6d88");
                    selectButton.setVisibility(View.VISIBLE);
                    backButton.setVisibility(View.INVISIBLE);
                    btn_message_clear.setVisibility(View.VISIBLE);

                } else {
                    changeEditMode();
                }
                messageAdapter.notifyDataSetChanged();
                break;
            case R.id.btn_message_clear:// delete checked messages
                // This local shadows the messageList field; it gathers only checked rows, can be
                // empty, and the confirmation dialog still opens with it.
                ArrayList<Messages> messageList = new ArrayList<Messages>();
                for (Messages msg : messageAdapter.getMessagesList()) {
                    if (msg.isChecked()) {
                        messageList.add(msg);
                    }
                }
                showDialog(messageList, R.string.pref_message_deleteselectall_confirm);
                break;
            default:
                break;
        }
    }
    /**
     * Leaves edit mode and clears all checks.
     */
    private void changeEditMode() {
        editButton.setText("\u7f16\u8f91");
        selectButton.setVisibility(View.INVISIBLE);
        btn_message_clear.setVisibility(View.GONE);
        backButton.setVisibility(View.VISIBLE);

        // Clearing the checks here means the next edit session starts with nothing selected.
        for (Messages msg : messageAdapter.getMessagesList()) {
            msg.setChecked(false);
        }
    }

    /**
     * Asks for confirmation before deleting the given messages.
     * @param messageList
     */
    private void showDialog(final ArrayList<Messages> messageList, int resid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(resid));
        builder.setPositiveButton(getString(R.string.pref_system_dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With nothing checked, OK only leaves edit mode; the progress dialog appears only
                // for more than one row, e.g. 1 checked shows none and 2 checked show the deleting
                // message.
                if (messageList != null && messageList.size() > 0) {
                    if (messageList.size() > 1) {
                        updateProgressDialog(true, getString(R.string.pref_message_deleting));
                    }
                    deleteMessagesFromList(messageList);
                }
                // Edit mode ends as soon as OK is pressed, without waiting for the delete result.
                messageAdapter.setEditMode(false);
                changeEditMode();
            }
        });
        builder.setNegativeButton(getString(R.string.pref_system_dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.show();
    }

    /**
     * Deletes the messages through the message manager.
     * @param messageList
     */
    private void deleteMessagesFromList(final ArrayList<Messages> messageList) {
        messageMgr.deleteMessages(messageList, new IMessageMgr.ErrorMessageResult() {
            @Override
            public void onResult(int result, String info) {
                // Called for every result, so the progress dialog is dismissed whether or not it
                // was shown.
                updateProgressDialog(false, "");
                String error = "";
                // 0 removes the rows locally; each listed negative code maps to its own string,
                // and any other code, e.g. -5, gets the unknown-failure text.
                switch (result) {
                    case 0:// deleted
                        deleteMessageList(messageList);
                        break;
                    case -8:// network problem
                        error = getString(R.string.pref_fail_network);
                        break;
                    case -3:// no user
                        error = getString(R.string.pref_fail_no_user);
                        break;
                    case -2:// sync parameter missing
                        error = getString(R.string.pref_fail_param_sync);
                        break;
                    case -1:// sync call failed
                        error = getString(R.string.pref_fail_call_sync);
                        break;
                    default:
                        error = getString(R.string.pref_fail_unknown);
                        break;
                }
                // error stays empty only on success, so success shows no toast.
                if (!StringUtils.isEmptyOrNull(error)) {
                    showToastMessage(error);
                }
            }
        });
    }

    /**
     * Removes the deleted messages from the list.
     * @param messageList
     */
    private void deleteMessageList(ArrayList<Messages> messageList) {
        // The adapter removes rows with removeAll, which matches by Messages.equals; then the
        // manager's refreshMessagesList is called.
        if (messageList != null && messageAdapter != null) {
            messageAdapter.deleteMessagesFromList(messageList);
            IMessageMgr messageMgr = ContextMgr.getService(IMessageMgr.class);
            messageMgr.refreshMessagesList();
        }
        // Runs even when nothing was removed, so the empty-state image always matches the adapter
        // list.
        updateShowingView();
    }

    /**
     * Item click: toggles the check in edit mode, otherwise opens the message.
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @OnItemClick(R.id.message_listView)
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItem returns messagesList.get(position), so the position indexes the adapter list
        // directly.
        Messages messages = (Messages) messageAdapter.getItem(position);
        if (messageAdapter.isEditMode()) {
            // In edit mode a tap only flips this row's check and redraws.
            messages.setChecked(messages.isChecked() ? false : true);
            messageAdapter.notifyDataSetChanged();
        } else {
            // Marking it read here clears the bold text and the new-message icon on redraw; the
            // detail screen also marks it read through the manager.
            messages.setReadflag(Messages.HAS_READ);
            messageAdapter.notifyDataSetChanged();
            jumpMessageDetailActivity(messages);
        }
    }

    /**
     * Opens the message detail screen.
     */
    private void jumpMessageDetailActivity(Messages messages) {
        Bundle bundle = new Bundle();
        // The key must match the getSerializableExtra call in MessageDetailActivity.
        bundle.putSerializable("messages", messages);
        JumperUtils.JumpTo(this, MessageDetailActivity.class, bundle);
    }
}
