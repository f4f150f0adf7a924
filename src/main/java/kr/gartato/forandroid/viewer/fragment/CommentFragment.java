/*
 * Shows the comment list for one episode and lets the user write, vote on, delete, reply to and
 * report comments. onAttach stores the activity as the MapUpdater host, and onCreateView reads the
 * episode's "novel" map from host.getValues(). It then binds CommentAdapter to the shared comments
 * list and starts a LoadCommentsTask for page 1. The four AsyncTask classes post form parameters
 * through ApiClient in the background, then update comments or show the server message on the UI
 * thread. A successful write, a successful delete and a child-screen result clear comments and
 * reload from page 1 with reloadFlag set, so pages are chained until totalCount is reached. Login
 * is judged from the UXID cookie through getUxid, and the "mbSelfAuth" preference decides whether
 * to offer a self-auth prompt that hands an "auth" action to the host.
 */
package kr.gartato.forandroid.viewer.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import kr.gartato.forandroid.R;
import kr.gartato.forandroid.database.ApiClient;
import kr.gartato.forandroid.database.ApiConfig;
import kr.gartato.forandroid.database.Prefs;
import kr.gartato.forandroid.viewer.MapUpdater;

/**
 * NewApi and HandlerLeak are suppressed because the class uses Honeycomb-level framework Fragment
 * APIs and declares non-static Handler and listener instances that refer back to the fragment.
 */
@SuppressLint({"NewApi","HandlerLeak"})
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressWarnings({"unchecked","unused"})
public class CommentFragment extends Fragment {
    // Copied from ApiConfig.apiServer when the class loads; the request tasks below build their
    // ApiClient from ApiConfig.apiServer directly.
    public static final String baseUrl = ApiConfig.apiServer;

    // Set in onAttach and used to read the "novel" map for every request, as the Context for
    // ApiClient and result dialogs, and to receive action maps through restoreValues.
    private MapUpdater host;

    // Pixel sizes for 10 dp and 9 dp, computed in onCreateView from the display density.
    private int margin, padding;

    private EditText replyEditText;

    private Button registerButton;

    private ImageButton backButton;

    private TextView subjectView, titleView;

    private CommentAdapter adapter;

    // Backing list shared with the adapter. Each element is a one-entry map from a comment key to
    // that comment's field map, appended in ascending "no" order by showComments; getView and
    // showVoteResult unwrap it with values().toArray()[0].
    private ArrayList<Map<String, Object>> comments = new ArrayList<Map<String, Object>>();

    private ListView listView;

    // Holds either "" (public) or "Y" (secret). The lock icon toggles it, and WriteCommentTask
    // sends it as ncOptSecret.
    private String secretFlag = "";

    // lastPage is the page number of the latest load request as a string, so a next-page request
    // adds one to it. voteChoice and targetPosition carry a vote's g/b choice and list index from
    // the background request to showVoteResult. sessionSign is the episode token, sent as ssSign
    // on write and delete and passed on to the reply screen.
    private String lastPage, voteChoice, targetPosition, sessionSign;

    // scrollPosition is -1 when no list position waits to be restored. Otherwise showComments
    // scrolls to it after the final refresh and sets it back to -1.
    private int page = 1, unusedCount = 0, scrollPosition = -1;

    private boolean unusedFlag = false;

    private ImageView lockIcon = null;

    // reloadFlag marks a full reload after a write, delete or child-screen result: the load then
    // shows no progress dialog, and LoadCommentsTask keeps requesting pages. loading is set by a
    // dialog-showing load and cleared when a load ends.
    private boolean reloadFlag = false, loading = false;

    // Total comment count reported by the server as neSumComment. Both the drag-to-load check and
    // the reload chain stop once comments holds this many.
    private int totalCount = 0;

    // Two-digit year, month and day pattern used for each row's registration time.
    SimpleDateFormat dateFormat = new SimpleDateFormat("yy.MM.dd", Locale.KOREA);

    // One listener for the top, navigation, lock, input and register views, dispatching on the
    // view id. The four navigation buttons first hide the keyboard, then hand the host a map whose
    // "action" is back, pre, faver or next.
    private OnClickListener clickListener = new OnClickListener() {
        @Override
        public void onClick(View v)
        {
            Map<String, Object> params = null;
            String action = "";
            if(v.getId() == R.id.reply_top_back_imageButton)
            {
                // The keyboard is closed against the input field's window token before the host
                // acts, so it does not stay open over whatever the host shows next.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(replyEditText.getWindowToken(), 0);

                params = new HashMap<String, Object>();
                action = "back";

                params.put("action", action);
                host.restoreValues(params);
            }
            else if(v.getId() == R.id.ibtn_pre)
            {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(replyEditText.getWindowToken(), 0);

                params = new HashMap<String, Object>();
                action = "pre";

                params.put("action", action);
                host.restoreValues(params);
            }
            else if(v.getId() == R.id.ibtn_faver)
            {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(replyEditText.getWindowToken(), 0);

                params = new HashMap<String, Object>();
                action = "faver";

                params.put("action", action);
                host.restoreValues(params);
            }
            else if(v.getId() == R.id.ibtn_next)
            {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(replyEditText.getWindowToken(), 0);

                params = new HashMap<String, Object>();
                action = "next";

                params.put("action", action);
                host.restoreValues(params);
            }
            else if(v.getId() == R.id.reply_bottom_reply_register_button)
            {
                // Writing needs a logged-in user, meaning a UXID cookie that exists and is not
                // "0". A logged-in user whose "mbSelfAuth" preference is not "Y" gets a self-auth
                // prompt instead; OK sends an "auth" action to the host.
                String uxid = getUxid();

                if(uxid != null && !uxid.equals("0"))
                {
                    // The write task receives a one-element array holding null. requestWrite
                    // therefore sees a non-null params array and puts ncSrl into the form with a
                    // null value.
                    if(Prefs.getValue(getActivity(), "mbSelfAuth").equals("Y"))
                        new WriteCommentTask().execute(new String[]{null});
                    else
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("해당 메뉴를 이용하시려면\n최초 1회 본인 인증이 필요합니다.\n본인 인증을 진행하시겠습니까?");
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Map<String, Object> value = new HashMap<String, Object>();
                                value.put("action", "auth");
                                host.restoreValues(value);
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        // setCancelable(false) means the back key cannot dismiss the prompt; only
                        // OK or cancel closes it.
                        builder.setCancelable(false).create().show();
                    }

                }
                else
                {
                    // Without a usable UXID the user only gets the login-required notice, and
                    // nothing is sent.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("로그인 후 이용하실 수 있습니다.");
                    builder.setNegativeButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            }
            else if(v.getId() == R.id.ibtn_lock)
            {
                // An empty secretFlag means the next comment is public. Pressing the lock switches
                // it to "Y" and shows the on icon, and pressing again reverses both.
                if(secretFlag.equals(""))
                {
                    // The hint only matters while the field is empty, so it is swapped only then,
                    // to describe the secret or normal mode.
                    if(replyEditText.getText().toString().equals(""))
                        replyEditText.setHint("비밀로 댓글을 등록합니다.");

                    lockIcon.setBackgroundResource(R.mipmap.lock_on_icon);
                    secretFlag = "Y";
                }
                else
                {
                    if(replyEditText.getText().toString().equals(""))
                        replyEditText.setHint("메세지를 입력하세요.");

                    lockIcon.setBackgroundResource(R.mipmap.lock_off_icon);
                    secretFlag = "";
                }
            }
            else if(v.getId() == R.id.reply_bottom_reply_editText)
            {
                // Tapping the input runs the same login and self-auth checks as the register
                // button. A verified user simply returns, so the field keeps focus for typing.
                String uxid = getUxid();

                if(uxid != null && !uxid.equals("0"))
                {
                    if(Prefs.getValue(getActivity(), "mbSelfAuth").equals("Y"))
                        return;
                    else
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage("해당 메뉴를 이용하시려면\n최초 1회 본인 인증이 필요합니다.\n본인 인증을 진행하시겠습니까?");
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Map<String, Object> value = new HashMap<String, Object>();
                                value.put("action", "auth");
                                host.restoreValues(value);
                            }
                        });
                        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        builder.setCancelable(false).create().show();
                    }
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("로그인 후 이용하실 수 있습니다.");
                    builder.setNegativeButton("확인", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                        }
                    });

                    builder.show();
                }
            }
        }
    };

    // Opens the report page for a message whose obj is "nvSrl!@#neSrl!@#ncSrl"
    Handler reportHandler = new Handler() {
        // The message obj string is split on "!@#" into nvSrl, neSrl and ncSrl; each must parse as
        // an integer or Integer.valueOf throws. A logged-in user gets WebReport with request code
        // 1234, the code onActivityResult answers with a reload.
        @Override
        public void handleMessage(Message msg)
        {
            String uxid = getUxid();

            if(uxid != null && !uxid.equals("0"))
            {
                String[] paramsArray = msg.obj.toString().split("!@#");
                Intent intent = new Intent(getActivity(), WebReport.class);
                intent.putExtra("type", "comment");
                intent.putExtra("nvSrl", Integer.valueOf(paramsArray[0]));
                intent.putExtra("neSrl", Integer.valueOf(paramsArray[1]));
                intent.putExtra("ncSrl", Integer.valueOf(paramsArray[2]));
                startActivityForResult(intent, 1234);
            }
            else
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("로그인 후 이용하실 수 있습니다.");
                builder.setNegativeButton("확인", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        }
    };

    // Binds the shared comments list to reply rows. myUxid is read once in the constructor, and
    // the vote, report-visibility and own-comment checks in getView compare against that value.
    public class CommentAdapter extends BaseAdapter {
        private Context context;

        private ArrayList<Map<String, Object>> items;

        private int selectedIndex = -1;

        private String myUxid = "";

        public CommentAdapter(Context context, ArrayList<Map<String, Object>> items)
        {
            this.items = items;
            this.context = context;
            this.myUxid = getUxid();
        }

        @Override
        public int getCount() {
            // A null list counts as empty.
            if(items != null)
                return items.size();
            else
                return 0;
        }

        @Override
        public Object getItem(int position) {
            return items.size();
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @SuppressWarnings("static-access")
        @Override
        public View getView(final int position, View convertView, final ViewGroup parent)
        {
            // Rows are recycled: a row is inflated only when convertView is null, and its
            // CommentViewHolder with every click listener is built once and stored as the row's
            // tag. Listeners learn which comment they act on from view tags reset below on each
            // bind, so a recycled row acts on the comment it currently shows.
            LayoutInflater inflater = LayoutInflater.from(context);
            CommentViewHolder viewHolder;
            if(convertView != null)
                viewHolder = (CommentViewHolder)convertView.getTag();
            else
            {
                convertView = inflater.inflate(R.layout.viewer_reply_list_item, parent, false);
                viewHolder = new CommentViewHolder();
                viewHolder.rootLayout = (LinearLayout)convertView.findViewById(R.id.ly_all_view);
                viewHolder.replyLayout = (LinearLayout)convertView.findViewById(R.id.replyLayout);
                viewHolder.nameView = (TextView)convertView.findViewById(R.id.txtName);
                viewHolder.dateView = (TextView)convertView.findViewById(R.id.txtDate);
                viewHolder.actionLayout = (LinearLayout)convertView.findViewById(R.id.viewer_reply_list_item_action_linearLayout);
                viewHolder.replyButtonLayout = (LinearLayout)convertView.findViewById(R.id.ly_replay);
                viewHolder.goodButtonLayout = (LinearLayout)convertView.findViewById(R.id.ly_good);
                viewHolder.badButtonLayout = (LinearLayout)convertView.findViewById(R.id.ly_bad);
                viewHolder.reportButtonLayout = (LinearLayout)convertView.findViewById(R.id.ly_report);
                viewHolder.subMenuLayout = (RelativeLayout)convertView.findViewById(R.id.rl_submenu);
                viewHolder.deleteView = (TextView)convertView.findViewById(R.id.del_txt);
                viewHolder.goodView = (TextView)convertView.findViewById(R.id.tv_good);
                viewHolder.badView = (TextView)convertView.findViewById(R.id.tv_bad);
                viewHolder.barIcon = (ImageView)convertView.findViewById(R.id.iv_bar);
                viewHolder.secretIcon = (ImageView)convertView.findViewById(R.id.iv_secret);
                viewHolder.contentView = (TextView)convertView.findViewById(R.id.txtComment);

                // The good button's tag is "ncSrl!@#ncMbSrl!@#position". If the author id at index
                // 1 equals the current UXID, the vote is refused with a toast. Otherwise a
                // logged-in user votes "g" for the comment at index 0, and index 2 tells
                // showVoteResult which row to change. For example, tag "501!@#77!@#3" seen by user
                // "12" sends ncSrl 501 and later updates row 3.
                viewHolder.goodButtonLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String params = v.getTag().toString();
                        String[] paramsArray = params.split("!@#");
                        if(myUxid != null && myUxid.equals(paramsArray[1]))
                        {
                            // The toast uses a custom layout whose text view gets a font loaded
                            // from the app assets. The text passed to makeText is not what appears
                            // once setView swaps in that layout.
                            Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "font/nanumgothic.ttf");
                            View toastView = getActivity().getLayoutInflater().inflate(R.layout.custom_toast, null);
                            TextView toastText = (TextView)toastView.findViewById(R.id.txt_toast);
                            toastText.setText("자신의 댓글은 투표 하실 수 없습니다.");
                            toastText.setTypeface(typeFace);
                            Toast toast = Toast.makeText(getActivity(), "자신의 댓글은 투표 하실 수 없습니다.", Toast.LENGTH_SHORT);
                            toast.setView(toastView);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        else if(myUxid != null && !myUxid.equals("0"))
                        {
                            new VoteCommentTask().execute(new String[]{paramsArray[0], "g", paramsArray[2]});
                        }
                        else
                        {
                            Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "font/nanumgothic.ttf");
                            View toastView = getActivity().getLayoutInflater().inflate(R.layout.custom_toast, null);
                            TextView toastText = (TextView)toastView.findViewById(R.id.txt_toast);
                            toastText.setText("로그인 후 이용해 주세요.");
                            toastText.setTypeface(typeFace);
                            Toast toast = Toast.makeText(getActivity(), "로그인 후 이용해 주세요.", Toast.LENGTH_SHORT);
                            toast.setView(toastView);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }

                    }
                });
                // Same three-way check as the good button: own comment refused, logged-in user
                // votes "b", anyone else is told to log in.
                viewHolder.badButtonLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String params = v.getTag().toString();
                        String[] paramsArray = params.split("!@#");
                        if(myUxid != null && myUxid.equals(paramsArray[1]))
                        {
                            Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "font/nanumgothic.ttf");
                            View toastView = getActivity().getLayoutInflater().inflate(R.layout.custom_toast, null);
                            TextView toastText = (TextView)toastView.findViewById(R.id.txt_toast);
                            toastText.setText("자신의 댓글은 투표 하실 수 없습니다.");
                            toastText.setTypeface(typeFace);
                            Toast toast = Toast.makeText(getActivity(), "자신의 댓글은 투표 하실 수 없습니다.", Toast.LENGTH_SHORT);
                            toast.setView(toastView);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                        else if(myUxid != null && !myUxid.equals("0"))
                        {
                            new VoteCommentTask().execute(new String[]{paramsArray[0], "b", paramsArray[2]});
                        }
                        else
                        {
                            Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "font/nanumgothic.ttf");
                            View toastView = getActivity().getLayoutInflater().inflate(R.layout.custom_toast, null);
                            TextView toastText = (TextView)toastView.findViewById(R.id.txt_toast);
                            toastText.setText("로그인 후 이용해 주세요.");
                            toastText.setTypeface(typeFace);
                            Toast toast = Toast.makeText(getActivity(), "로그인 후 이용해 주세요.", Toast.LENGTH_SHORT);
                            toast.setView(toastView);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    }
                });
                // Only self-authenticated users open ReplySubActivity. The row tag here is the
                // whole comment field map, sent as "data" along with the episode map and the
                // session token, and request code 1234 makes a successful return reload the list.
                viewHolder.replyButtonLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {

                        if(Prefs.getValue(getActivity(), "mbSelfAuth").equals("Y"))
                        {
                            HashMap data = (HashMap) host.getValues().get("novel");
                            Intent intent = new Intent(getActivity(), ReplySubActivity.class);
                            intent.putExtra("data", (HashMap<String, Object>)v.getTag());
                            intent.putExtra("novel", data);
                            intent.putExtra("ssSign", sessionSign);
                            startActivityForResult(intent, 1234);
                        }
                        else
                        {
                            new AlertDialog.Builder(getActivity())
                                    .setMessage("해당 메뉴를 이용하시려면\n최초 1회 본인 인증이 필요합니다.\n본인 인증을 진행하시겠습니까?")
                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Map<String, Object> value = new HashMap<String, Object>();
                                            value.put("action", "auth");
                                            host.restoreValues(value);
                                        }
                                    })
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setCancelable(false)
                                    .create()
                                    .show();
                        }
                    }
                });
                // Deletion asks for confirmation first. The row's tag is the comment field map,
                // and its ncSrl identifies the comment that DeleteCommentTask removes.
                viewHolder.deleteView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View objView)
                    {
                        new AlertDialog.Builder(getActivity())
                                .setMessage("정말 삭제 하시겠습니까?")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        HashMap<String, Object> tag = (HashMap<String, Object>)objView.getTag();
                                        new DeleteCommentTask().execute(new String[]{tag.get("ncSrl").toString(), String.valueOf(comments.indexOf(tag))});
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();
                    }
                });
                viewHolder.reportButtonLayout.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View view)
                    {
                        // Reporting needs both login and self-auth. nvSrl and neSrl come from the
                        // episode map as strings, and ncSrl comes from this button's tag; all
                        // three must parse as integers.
                        if(myUxid != null && !myUxid.equals("0"))
                        {
                            if(Prefs.getValue(getActivity(), "mbSelfAuth").equals("Y"))
                            {
                                HashMap novel = (HashMap)host.getValues().get("novel");
                                Intent intent = new Intent(getActivity(), WebReport.class);
                                intent.putExtra("type", "comment");
                                intent.putExtra("nvSrl", Integer.valueOf(((String) novel.get("nvSrl")).toString()));
                                intent.putExtra("neSrl", Integer.valueOf(((String) novel.get("neSrl")).toString()));
                                intent.putExtra("ncSrl", Integer.valueOf(view.getTag().toString()));
                                startActivityForResult(intent, 1234);
                            }
                            else
                            {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage("해당 메뉴를 이용하시려면\n최초 1회 본인 인증이 필요합니다.\n본인 인증을 진행하시겠습니까?")
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                Map<String, Object> value = new HashMap<String, Object>();
                                                value.put("action", "auth");
                                                host.restoreValues(value);
                                            }
                                        })
                                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setCancelable(false).create().show();
                            }

                        }else{
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage("로그인 후 이용하실 수 있습니다.");
                            builder.setNegativeButton("확인", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();

                                }
                            });

                            builder.show();
                        }

                    }
                });
                convertView.setTag(viewHolder);
            }

            // Each list element is a one-entry wrapper map, so its first and only value is the
            // comment's field map.
            HashMap<String, Object> item = (HashMap<String, Object>)items.get(position).values().toArray()[0];

            // Vote and report tags are rebuilt on every bind so a recycled row acts on its new
            // comment. The trailing position is this row's index in comments.
            viewHolder.badButtonLayout.setTag(item.get("ncSrl").toString() + "!@#" + item.get("ncMbSrl").toString() + "!@#" + position);
            viewHolder.goodButtonLayout.setTag(item.get("ncSrl").toString() + "!@#" + item.get("ncMbSrl").toString() + "!@#" + position);
            viewHolder.reportButtonLayout.setTag(item.get("ncSrl").toString());

            // Vote counts come as numeric strings and are shown with grouping separators through
            // formatCount.
            viewHolder.goodView.setText(formatCount(item.get("gbGood").toString()));
            viewHolder.badView.setText(formatCount(item.get("gbBad").toString()));

            // Rows flagged ncOptReply show the reply indent layout on a light grey background, and
            // other rows get white. Both branches set the colour so a recycled row does not keep
            // the previous item's style.
            if(item.get("ncOptReply").toString().equals("Y"))
            {
                viewHolder.replyLayout.setVisibility(View.VISIBLE);
                viewHolder.rootLayout.setBackgroundColor(Color.parseColor("#f4f4f4"));
            }
            else
            {
                viewHolder.replyLayout.setVisibility(View.GONE);
                viewHolder.rootLayout.setBackgroundColor(Color.parseColor("#ffffff"));
            }

            // ncOptSecret may be missing from the map, so it is null-checked before being
            // compared.
            if(item.get("ncOptSecret") != null && item.get("ncOptSecret").toString().equals("Y"))
                viewHolder.secretIcon.setVisibility(View.VISIBLE);
             else
                viewHolder.secretIcon.setVisibility(View.GONE);

            viewHolder.nameView.setText(item.get("ncMbNick").toString());
            // ncTimeReg is in seconds since the epoch. Multiplying by 1000 gives the milliseconds
            // Date expects, for example 1500000000 becomes 1500000000000.
            Date date = new Date(Long.parseLong(item.get("ncTimeReg").toString()) * 1000);

            viewHolder.dateView.setText(dateFormat.format(date));
            viewHolder.contentView.setText((String)item.get("ncContent"));

            // An empty ncOptReported means the comment is not reported: the sub-menu shows, with
            // the report button hidden on the user's own comment. Any other value hides the whole
            // sub-menu.
            String ncOptReported = item.get("ncOptReported").toString();
            if(ncOptReported == null || ncOptReported.equals(""))
            {
                if(myUxid != null && myUxid.equals(item.get("ncMbSrl").toString()))
                    viewHolder.reportButtonLayout.setVisibility(View.GONE);
                else
                    viewHolder.reportButtonLayout.setVisibility(View.VISIBLE);

                viewHolder.subMenuLayout.setVisibility(View.VISIBLE);
            }
            else
                viewHolder.subMenuLayout.setVisibility(View.GONE);

            // isRepliable and isDeletable are optional Boolean flags, and a missing key is treated
            // as false. A true flag shows the action layout plus its own button and sets that
            // button's tag to the field map.
            if(item.containsKey("isRepliable") && ((Boolean)item.get("isRepliable")).booleanValue() == true)
            {
                viewHolder.actionLayout.setVisibility(View.VISIBLE);
                viewHolder.replyButtonLayout.setVisibility(View.VISIBLE);
                viewHolder.replyButtonLayout.setTag(item);
                viewHolder.barIcon.setVisibility(View.VISIBLE);
            }
            else
            {
                viewHolder.replyButtonLayout.setVisibility(View.GONE);
                viewHolder.barIcon.setVisibility(View.GONE);
            }

            if(item.containsKey("isDeletable") && ((Boolean)item.get("isDeletable")).booleanValue() == true)
            {
                viewHolder.actionLayout.setVisibility(View.VISIBLE);
                viewHolder.deleteView.setVisibility(View.VISIBLE);
                viewHolder.deleteView.setTag(item);
            }
            else
            {
                viewHolder.deleteView.setVisibility(View.GONE);
            }

            return convertView;
        }
    }

    // Child views of one row, looked up once on inflation and kept as the row's tag so later binds
    // skip findViewById.
    static class CommentViewHolder {
        LinearLayout rootLayout;
        LinearLayout replyLayout;
        TextView nameView;
        TextView dateView;
        LinearLayout actionLayout;
        LinearLayout replyButtonLayout;
        LinearLayout goodButtonLayout;
        LinearLayout badButtonLayout;
        LinearLayout reportButtonLayout;
        RelativeLayout subMenuLayout;
        TextView deleteView;
        TextView goodView;
        TextView badView;
        ImageView barIcon;
        ImageView secretIcon;
        TextView contentView;
    }

    // Formats a numeric string with grouping separators, for example "1234567" becomes "1,234,567"
    // in a locale that groups with commas. An empty string returns empty, and a non-numeric string
    // makes Long.parseLong throw.
    protected String formatCount(String count) {
        if(count.length() == 0)
            return "";

        long temp = Long.parseLong(count);
        DecimalFormat myFormatter = new DecimalFormat("###,###");
        return myFormatter.format(temp);
    }

    /**
     * 하위 활동리스트로 넘겨 추가, 삭제후 되돌려 받는 경우
     * 이활동으로 돌아오게 되었을때
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only request code 1234 with RESULT_OK reloads; the reply and report screens are started
        // with that code. The first visible row is saved before clearing, so showComments can
        // scroll back to it once every page has been fetched again.
        if(resultCode == Activity.RESULT_OK)
        {
            if(requestCode == 1234) {
                scrollPosition = listView.getFirstVisiblePosition();
                reloadFlag = true;

                comments.clear();
                adapter.notifyDataSetChanged();

                new LoadCommentsTask().execute(new String[]{"1"});
            }
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The activity is cast to MapUpdater here, so an activity that does not implement it fails
        // on attach with ClassCastException.
        super.onAttach(activity);

        this.host = (MapUpdater) activity;
    }

    // Inflates the layout and wires the listeners, then returns null, giving no view, when the
    // host has no values. Otherwise it reads the episode map to decide whether writing is allowed,
    // builds the adapter and touch paging, and starts the first load.
    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.viewer_reply_layout, null);

        backButton = (ImageButton)view.findViewById(R.id.reply_top_back_imageButton);
        subjectView = (TextView)view.findViewById(R.id.reply_top_subject_textView);
        titleView = (TextView)view.findViewById(R.id.reply_top_title_textView);
        listView = (ListView)view.findViewById(R.id.reply_middle_listView);
        replyEditText = (EditText)view.findViewById(R.id.reply_bottom_reply_editText);
        registerButton = (Button)view.findViewById(R.id.reply_bottom_reply_register_button);
        lockIcon = (ImageView)view.findViewById(R.id.ibtn_lock);

        Resources r = view.getResources();
        // Density-independent sizes converted to pixels; at density 2.0, 10 dp and 9 dp become 20
        // and 18.
        margin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, r.getDisplayMetrics());
        padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, r.getDisplayMetrics());

        ImageButton next = (ImageButton)view.findViewById(R.id.ibtn_next);
        ImageButton pre = (ImageButton)view.findViewById(R.id.ibtn_pre);
        ImageButton faver = (ImageButton)view.findViewById(R.id.ibtn_faver);
        RelativeLayout allView = (RelativeLayout)view.findViewById(R.id.rl_all_view);

        backButton.setOnClickListener(clickListener);
        pre.setOnClickListener(clickListener);
        faver.setOnClickListener(clickListener);
        next.setOnClickListener(clickListener);
        lockIcon.setOnClickListener(clickListener);
        replyEditText.setOnClickListener(clickListener);
        allView.setOnClickListener(clickListener);

        if(host.getValues() == null)
            return null;
        else
        {
            // Cleared so the first load shows its progress dialog and fetches only page 1.
            reloadFlag = false;

            HashMap<String, String> data = (HashMap<String, String>) host.getValues().get("novel");
            // This token becomes sessionSign for write, delete and reply requests.
            sessionSign = data.get("token");

            // Defaults allow writing: not blocked and writable "1".
            String isBlock = "", isCommentWritable = "1", writeLimitMsg = "";

            // Each flag is read in its own try, so a missing key keeps its default instead of
            // aborting view creation.
            try { isBlock = data.get("nvIsBlock").toString(); } catch(Exception e) { }
            try { isCommentWritable = data.get("neIsCommentWritable").toString(); } catch(Exception e) { }

            // A block takes precedence over the writable flag, and the matching server message
            // becomes the limit text.
            if(isBlock.equals("1"))
            {
                writeLimitMsg = data.get("nvIsBlockMsg").toString();
            }
            else if(!isCommentWritable.equals("1"))
            {
                writeLimitMsg = data.get("neIsCommentWritableMsg").toString();
            }

            // A limit message turns the input into a read-only notice: the text is replaced, the
            // field is neither clickable nor focusable, it is greyed and the lock is hidden. The
            // register button gets no listener in that case, so tapping it does nothing.
            if(!writeLimitMsg.equals(""))
            {
                replyEditText.setText(writeLimitMsg);
                replyEditText.setClickable(false);
                replyEditText.setFocusable(false);
                replyEditText.setBackgroundColor(Color.parseColor("#EBEBE4"));
                replyEditText.setTextColor(Color.parseColor("#999999"));
                lockIcon.setVisibility(View.GONE);
            }
            else
            {
                registerButton.setOnClickListener(clickListener);
            }

            // The header uses the count from the episode map until the first load replaces it with
            // the server's value.
            subjectView.setText("댓글(" + data.get("neSumComment") + ")");
            titleView.setText(data.get("neSubject"));

            adapter = new CommentAdapter(getActivity(), comments);
            listView.setAdapter(adapter);

            // Detects an upward drag at the end of the list to load the next page. lastTop tracks
            // the furthest scroll offset seen during the gesture, and stopCount counts move
            // samples where that offset stayed the same. Returning false leaves normal scrolling
            // to the ListView.
            listView.setOnTouchListener(new OnTouchListener() {

                private int lastTop = 0, downX, downY, stopCount = 0;
                private float threshold = 10;

                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    final int action = event.getAction();
                    switch (action & MotionEvent.ACTION_MASK)
                    {
                        case MotionEvent.ACTION_DOWN:
                            downX = (int) event.getX();
                            downY = (int) event.getY();

                            // Letting the parent intercept again on down and up restores default
                            // touch handling at the start and end of each gesture.
                            listView.requestDisallowInterceptTouchEvent(false);
                            break;
                        case MotionEvent.ACTION_MOVE:

                            // A move more than 10 px sideways from the down point is skipped, so
                            // horizontal swipes do not feed the stop count.
                            if((int)event.getX() - downX > threshold || (int)event.getX() - downX < -threshold)
                                break;

                            // Scroll progress is sampled only while the finger has moved up, or
                            // down by less than the 10 px threshold, and the list has a row.
                            if((int) event.getY() - downY < threshold && listView.getChildCount() > 0)
                            {
                                View c = listView.getChildAt(0);
                                // Approximate scroll offset in pixels: rows above the first
                                // visible one times that row's height, plus how far it is scrolled
                                // off. First visible position 4, row height 100 and child top -30
                                // give 430.
                                int toTopHeight = -c.getTop() + listView.getFirstVisiblePosition() * c.getHeight();

                                // A growing offset means the list is still scrolling, so the stop
                                // count resets; an equal offset adds one stalled sample; a smaller
                                // one also resets.
                                if(lastTop < toTopHeight)
                                {
                                    stopCount = 0;
                                    lastTop = toTopHeight;
                                }
                                else if(lastTop == toTopHeight)
                                {
                                    stopCount++;
                                }
                                else
                                {
                                    stopCount = 0;
                                }
                            }
                            break;
                        // A next-page load needs at least three stalled samples, a drag of more
                        // than 200 px upward and fewer loaded comments than totalCount. The page
                        // requested is lastPage plus one, for example "2" after page 1.
                        case MotionEvent.ACTION_UP:
                            listView.requestDisallowInterceptTouchEvent(false);

                            // Dragged up at the end of the list: load the next page
                            if(stopCount >= 3 && (int) event.getY() - downY < -200 && comments.size() < totalCount)
                                new LoadCommentsTask().execute(new String[]{String.valueOf(Integer.valueOf(lastPage) + 1)});

                            // Gesture state resets on every release so the next drag starts
                            // counting fresh.
                            lastTop = 0; stopCount = 0;
                            break;
                        default:
                            break;
                    }

                    return false;
                }
            });

            // The first page is requested while reloadFlag is false, so a progress dialog is
            // shown.
            new LoadCommentsTask().execute(new String[]{"1"});

            return view;
        }
    }

    // Reads the UXID value from the WebView cookie store for ApiConfig.cookieUrl. Cookies are
    // split on ";" and trimmed, and the first one starting with "UXID" decides the result. For
    // "a=1; UXID=42" it returns "42"; no cookie string, no UXID entry or an entry without "=" give
    // null, and callers treat null and "0" as logged out.
    private String getUxid()
    {
        CookieManager manager = CookieManager.getInstance();
        String cookie = manager.getCookie(ApiConfig.cookieUrl);

        if(cookie == null)
            return null;

        String[] cookieArray = cookie.split(";");
        for(String val: cookieArray)
        {
            if(val.trim().indexOf("UXID") == 0)
            {
                String[] pair = val.trim().split("=", 2);

                // The text after the first "=" is returned.
                if(pair.length > 1)
                    return pair[1];
                else
                    return null;
            }
        }

        return null;
    }

    // Fetches one page of 30 comments in the background and, on the UI thread, appends them in
    // ascending "no" order. Raw AsyncTask types are used, so the String[] passed to execute
    // arrives as the Object[] params and is cast back.
    private class LoadCommentsTask extends AsyncTask {
        /**
         * The dialog is built from getActivity() when the task is constructed, so the task must be
         * created while the fragment is attached.
         */
        private final ProgressDialog progressDialog = new ProgressDialog(getActivity());

        protected Map<String, Object> requestComments(String... keyVal) {

            // Any exception, including a missing "novel" map, returns null, which showComments
            // treats as a finished, failed load.
            try {
                // Recorded before the request so a chained or drag-triggered load can add one to
                // it.
                lastPage = keyVal[0];

                HashMap<String, String> data = (HashMap<String, String>) host.getValues().get("novel");

                Map<String, String> params = new HashMap<String, String>();
                params.put("service", "novel.mobile");
                params.put("scope", "comments");
                params.put("UXID", getUxid());
                params.put("nvSrl", data.get("nvSrl"));
                params.put("neSrl", data.get("neSrl"));
                // cpage selects the page, and comment_per_page fixes the page size at 30.
                params.put("comment_per_page", "30");
                params.put("cpage", keyVal[0]);

                Map<String, String> optionParams = new HashMap<String, String>();
                optionParams.put("parserKey", "UTF-8");
                optionParams.put("returnCode", "result");

                ApiClient client = new ApiClient(ApiConfig.apiServer);

                return client.requestPost("", params, optionParams, "item", "UTF-8", (Context) host);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestComments((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showComments((Map<String, Object>) result);
        }

        /**
         * Reloads run without a dialog, so a chain of page requests does not flash one per page.
         */
        @Override
        protected void onPreExecute() {
            if(!reloadFlag)
            {
                progressDialog.setMessage("Loading...");
                progressDialog.setCancelable(false);
                progressDialog.show();

                loading = true;
            }
        }

        /**
         * The reply has a top-level "result" and a "data" map. That "data" map holds a "result"
         * map with "constant", the episode "NE" map and the "NComments" map keyed by comment.
         * Comments are appended only when the request succeeded, the constant is not ERROR and the
         * reported count is positive.
         */
        protected void showComments(Map<String, Object> result) {
            if (progressDialog.isShowing()) progressDialog.dismiss();

            if (result != null) {
                Map<String, Object> data = (Map<String, Object>) result.get("data");
                Map<String, Object> resultMap = (Map<String, Object>) data.get("result");

                if(result.get("result").toString().equals("success"))
                {
                    if(resultMap.get("constant").toString().equals("ERROR"))
                    {
                        loading = false;
                    }
                    else
                    {
                        Map<String, String> neMap = (Map<String, String>) data.get("NE");

                        // Header count and subject are refreshed from every page that loads.
                        subjectView.setText("댓글(" + neMap.get("neSumComment") + ")");
                        titleView.setText(neMap.get("neSubject"));

                        // With a count of zero nothing is appended and the adapter is not
                        // notified, so a list cleared before a reload stays empty.
                        int count = Integer.valueOf(neMap.get("neSumComment").toString());
                        if(count > 0)
                        {
                            Map<String, Object> commentDataMap = (Map<String, Object>) data.get("NComments");

                            HashMap<Integer, String> indexDataMap = new HashMap<Integer, String>();

                            // The "no" values are parsed so the TreeSet orders them as numbers; as
                            // strings, "10" would sort before "9".
                            TreeSet<Integer> sortSet = new TreeSet<Integer>();

                            // indexDataMap maps each numeric "no" back to its comment key. A
                            // duplicate "no" keeps only the last key seen, and the TreeSet holds
                            // it once, so only one of those comments is added.
                            for (String key : commentDataMap.keySet()) {
                                HashMap<String, Object> objectData = (HashMap<String, Object>) commentDataMap.get(key);
                                Integer no = Integer.valueOf((String) objectData.get("no"));
                                indexDataMap.put(no, key);
                                sortSet.add(no);
                            }

                            // totalCount comes from the same neSumComment. With 75 comments and 30
                            // per page, a reload requests pages 1, 2 and 3, reaching 30, 60 and 75
                            // loaded before refreshing once.
                            try {
                                totalCount = Integer.valueOf(neMap.get("neSumComment").toString());
                            } catch (NullPointerException e) {
                                totalCount = 0;
                            }

                            Iterator<Integer> it = sortSet.iterator();
                            while (it.hasNext()) {
                                Integer no = it.next();

                                // Each comment is wrapped in a one-entry map under its original
                                // key, the shape getView and showVoteResult unwrap.
                                Map tempMap = new HashMap();
                                tempMap.put(indexDataMap.get(no).toString(), commentDataMap.get(indexDataMap.get(no).toString()));

                                comments.add(tempMap);
                            }

                            // During a reload, keep fetching the next page and refresh the list
                            // only once every comment is present, or a page brings none.
                            if(reloadFlag && comments.size() < totalCount && !sortSet.isEmpty())
                                new LoadCommentsTask().execute(new String[]{String.valueOf(Integer.valueOf(lastPage) + 1)});
                            else
                            {
                                // The adapter is notified only at the end of a chain, so a reload
                                // redraws the list once. A saved scrollPosition wins; otherwise a
                                // reload with at least one comment jumps to the last one, which
                                // brings a newly written comment into view, and then clears
                                // reloadFlag.
                                adapter.notifyDataSetChanged();

                                if(scrollPosition > -1)
                                {
                                    listView.setSelection(scrollPosition);
                                    scrollPosition = -1;
                                }
                                else if(reloadFlag && comments.size() > 0)
                                {
                                    listView.setSelection(comments.size() - 1);
                                    reloadFlag = false;
                                }

                                loading = false;
                            }
                        }
                    }
                }
                else
                {
                    loading = false;
                }
            }
            else
                loading = false;

            cancel(true);
        }
    }

    // Posts the input text as a new comment with the current secret flag and session token. On
    // success the server message is shown, and its OK button clears the input and reloads all
    // pages, ending on the last comment.
    private class WriteCommentTask extends AsyncTask {
        private final ProgressDialog progressDialog = new ProgressDialog(getActivity());

        private int requestCount = 0;

        protected Map<String, Object> requestWrite(String... params) {

            try {
                String content = "";
                HashMap<String, String> data = (HashMap<String, String>) host.getValues().get("novel");

                try {
                    // The text is URL-encoded as UTF-8 before it goes into the form parameters; if
                    // encoding throws, content stays empty.
                    content = URLEncoder.encode(replyEditText.getText().toString(), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                Map<String, String> sendParams = new HashMap<String, String>();
                sendParams.put("service", "novel.mobile");
                sendParams.put("scope", "comment-write");
                sendParams.put("UXID", getUxid());
                sendParams.put("nvSrl", data.get("nvSrl"));
                sendParams.put("neSrl", data.get("neSrl"));
                sendParams.put("ncOptSecret", secretFlag);
                sendParams.put("ncContent", content);
                sendParams.put("ssSign", sessionSign);

                // A non-null params array adds ncSrl; the register button passes {null}, so ncSrl
                // is put with a null value.
                if(params != null)
                    sendParams.put("ncSrl", params[0]);

                Map<String, String> optionParams = new HashMap<String, String>();
                optionParams.put("parserKey", "UTF-8");
                optionParams.put("returnCode", "result");

                ApiClient client = new ApiClient(ApiConfig.apiServer);

                return client.requestPost("", sendParams, optionParams, "item", "UTF-8", (Context) host);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestWrite((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showWriteResult((Map<String, Object>) result);
        }

        @Override
        protected void onPreExecute() {
            // A non-cancelable dialog blocks the screen until the server answers.
            progressDialog.setMessage("처리 중...잠시만 기다려 주십시오.");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected void showWriteResult(Map<String, Object> result) {
            if (progressDialog.isShowing()) progressDialog.dismiss();

            if (result != null) {
                Map<String, Object> data = (Map<String, Object>) result.get("data");
                Map<String, Object> resultMap = (Map<String, Object>) data.get("result");

                // Three outcomes: a failed request shows data's message; success with constant
                // ERROR shows resultMap's message; otherwise resultMap's message is shown and its
                // OK button starts the reload.
                if(result.get("result").toString().equals("success"))
                {
                    if(resultMap.get("constant").toString().equals("ERROR"))
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder((Context) host);
                        builder.setMessage(resultMap.get("message").toString());
                        builder.setNegativeButton("확인", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder((Context) host);
                        builder.setMessage((String) resultMap.get("message"));
                        builder.setNegativeButton("확인", new DialogInterface.OnClickListener(){

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                replyEditText.setText(null);

                                // Set before the load so the load shows no dialog, fetches every
                                // page and scrolls to the end.
                                reloadFlag = true;

                                comments.clear();
                                adapter.notifyDataSetChanged();

                                new LoadCommentsTask().execute(new String[]{"1"});

                                dialog.dismiss();
                            }
                        });

                        builder.show();
                    }
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder((Context) host);
                    builder.setMessage(data.get("message").toString());
                    builder.setNegativeButton("확인", new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.show();
                }
            }

            cancel(true);
        }
    }

    // Sends a good ("g") or bad ("b") vote for one comment. params are ncSrl, the choice and the
    // row position; the choice and position are copied into fragment fields so the UI-thread
    // handler knows which counter of which row to change.
    private class VoteCommentTask extends AsyncTask {
        private final ProgressDialog progressDialog = new ProgressDialog(getActivity());

        private int requestCount = 0;

        protected Map<String, Object> requestVote(String... params) {

            try {
                HashMap<String, String> data = (HashMap<String, String>) host.getValues().get("novel");

                Map<String, String> sendParams = new HashMap<String, String>();
                sendParams.put("service", "novel.mobile");
                sendParams.put("scope", "comment-gb");
                sendParams.put("UXID", getUxid());
                sendParams.put("nvSrl", data.get("nvSrl"));
                sendParams.put("neSrl", data.get("neSrl"));
                sendParams.put("ncSrl", params[0]);
                sendParams.put("gbChoice", params[1]);

                // Written on the background thread and read later in showVoteResult on the UI
                // thread.
                voteChoice = params[1];
                targetPosition = params[2];

                Map<String, String> optionParams = new HashMap<String, String>();
                optionParams.put("parserKey", "UTF-8");
                optionParams.put("returnCode", "result");

                ApiClient client = new ApiClient(ApiConfig.apiServer);

                return client.requestPost("", sendParams, optionParams, "item", "UTF-8", (Context) host);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestVote((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showVoteResult((Map<String, Object>) result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("처리 중...잠시만 기다려 주십시오.");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected void showVoteResult(Map<String, Object> result) {
            if (progressDialog.isShowing()) progressDialog.dismiss();
            if (result != null) {
                Map<String, Object> data = (Map<String, Object>) result.get("data");

                if(result.get("result").toString().equals("success"))
                {
                    String gbMessage = "";

                    // gbMessage may be missing, and then stays empty.
                    try { gbMessage = data.get("gbMessage").toString(); } catch(Exception e) { }

                    // For gbSuc "n" the message is shown and the chosen counter in the local field
                    // map goes up by one without a reload, so gbGood "9" with choice g becomes
                    // "10". For "h" a self-auth prompt is offered, and for any other value the
                    // message is only toasted.
                    if(data.get("gbSuc").toString().equals("n"))
                    {
                        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "font/nanumgothic.ttf");
                        View toastView = getActivity().getLayoutInflater().inflate(R.layout.custom_toast, null);
                        TextView toastText = (TextView)toastView.findViewById(R.id.txt_toast);
                        toastText.setText(gbMessage);
                        toastText.setTypeface(typeFace);
                        Toast toast = Toast.makeText(getActivity(), gbMessage, Toast.LENGTH_SHORT);
                        toast.setView(toastView);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();

                        scrollPosition = listView.getFirstVisiblePosition();

                        // targetPosition is the row index captured when the vote was tapped, so it
                        // must still point at that comment in comments.
                        Integer index = Integer.valueOf(targetPosition);

                        HashMap<String, Object> voteData = (HashMap<String, Object>)comments.get(index).values().toArray()[0];

                        if(voteChoice.equals("g"))
                            voteData.put("gbGood", String.valueOf(Integer.valueOf(voteData.get("gbGood").toString()) + 1));
                        else
                            voteData.put("gbBad", String.valueOf(Integer.valueOf(voteData.get("gbBad").toString()) + 1));

                        // The updated field map is rewrapped under its ncSrl and written back at
                        // the same index before the adapter is notified.
                        Map<String, Object> replacedData = new HashMap<String, Object>();
                        replacedData.put(voteData.get("ncSrl").toString(), voteData);

                        comments.set(index, replacedData);

                        adapter.notifyDataSetChanged();
                    }
                    else if(data.get("gbSuc").toString().equals("h"))
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setMessage(gbMessage)
                               .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Map<String, Object> values = new HashMap<String, Object>();
                                        values.put("action", "auth");
                                        host.restoreValues(values);
                                    }
                                })
                                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setCancelable(false)
                                .create()
                                .show();

                    }
                    else
                    {
                        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "font/nanumgothic.ttf");
                        View toastView = getActivity().getLayoutInflater().inflate(R.layout.custom_toast, null);
                        TextView toastText = (TextView)toastView.findViewById(R.id.txt_toast);
                        toastText.setText(gbMessage);
                        toastText.setTypeface(typeFace);
                        Toast toast = Toast.makeText(getActivity(), gbMessage, Toast.LENGTH_SHORT);
                        toast.setView(toastView);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
            cancel(true);
        }
    }

    // Deletes one comment by ncSrl, using the session token; only params[0] is sent. On success,
    // OK saves the scroll position, clears comments and reloads from page 1 with reloadFlag set,
    // so every page is fetched and the view returns to where it was.
    private class DeleteCommentTask extends AsyncTask {
        private final ProgressDialog progressDialog = new ProgressDialog(getActivity());

        private int requestCount = 0;

        protected Map<String, Object> requestDelete(String... params) {

            try {
                HashMap<String, String> data = (HashMap<String, String>) host.getValues().get("novel");

                Map<String, String> sendParams = new HashMap<String, String>();
                sendParams.put("service", "novel.mobile");
                sendParams.put("scope", "comment-delete");
                sendParams.put("UXID", getUxid());
                sendParams.put("nvSrl", data.get("nvSrl"));
                sendParams.put("neSrl", data.get("neSrl"));
                sendParams.put("ncSrl", params[0]);
                sendParams.put("ssSign", sessionSign);

                Map<String, String> optionParams = new HashMap<String, String>();
                optionParams.put("parserKey", "UTF-8");
                optionParams.put("returnCode", "result");

                ApiClient client = new ApiClient(ApiConfig.apiServer);

                return client.requestPost("", sendParams, optionParams, "item", "UTF-8", (Context) host);
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestDelete((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showDeleteResult((Map<String, Object>) result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage("처리 중...잠시만 기다려 주십시오.");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        protected void showDeleteResult(Map<String, Object> result) {
            if (progressDialog.isShowing()) progressDialog.dismiss();
            if (result != null) {
                Map<String, Object> data = (Map<String, Object>) result.get("data");
                Map<String, Object> resultMap = (Map<String, Object>) data.get("result");

                if(result.get("result").toString().equals("success"))
                {
                    // Success with constant ERROR shows the server's refusal message and leaves
                    // the list untouched.
                    if(resultMap.get("constant").toString().equals("ERROR"))
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder((Context) host);
                        builder.setMessage((String)resultMap.get("message"));
                        builder.setNegativeButton("확인", new DialogInterface.OnClickListener(){

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        builder.show();
                    }
                    else
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder((Context) host);
                        builder.setMessage((String)resultMap.get("message"));
                        builder.setNegativeButton("확인", new DialogInterface.OnClickListener(){

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The first visible row is captured before clearing, because
                                // clearing and notifying the adapter would reset it.
                                scrollPosition = listView.getFirstVisiblePosition();

                                reloadFlag = true;
                                page = 1;
                                comments.clear();
                                adapter.notifyDataSetChanged();

                                new LoadCommentsTask().execute(new String[]{"1"});

                                dialog.dismiss();
                            }
                        });

                        builder.show();
                    }
                }
                else
                {
                    AlertDialog.Builder builder = new AlertDialog.Builder((Context) host);
                    // A failed request shows the message from the data map and leaves the list as
                    // it is.
                    builder.setMessage((String)data.get("message"));
                    builder.setNegativeButton("확인", new DialogInterface.OnClickListener(){

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.show();
                }
            }
            cancel(true);
        }
    }
}
