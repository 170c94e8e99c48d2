/*
 * Runs an Android input method whose panel is built in onCreateInputView from JSON kept under the
 * "value" key of the "data" preferences. The panel shows a category list with a paged list of
 * prologue texts, a three-tab switcher between a style pager and a huashu pager, a membership
 * panel, and buttons that edit the focused field or pass an action name to ClipBoardUtil.backApp.
 * Shared state links the steps: initData holds the parsed settings, mainView holds the current
 * panel, the static huashuList and huashuTypeDataList outlive any one panel, and conDatas,
 * conIndex and isLoading track list paging. Each prologue page is fetched on its own worker thread
 * and handed back to the main thread through a Handler, which alone changes conDatas and the list
 * adapter. onCreateInputView has to run before onStartInputView can restyle anything and before
 * the click methods, since they use the views and fields it sets.
 */
package com.melravel.floatkeyboard;

import com.melravel.app.Membership;

import com.melravel.app.MyAdapter;

import com.melravel.app.ClipBoardUtil;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.inputmethodservice.InputMethodService;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The worker Runnable in loadPrologue reads only initData, its captured arguments and locals
 * before posting a Message, so every other member here runs on the main thread.
 */
public class MyInputMethodService extends InputMethodService {

    /**
     * Assigned near the end of onCreateInputView, after the panel is wired. It is the view that
     * onStartInputView restyles, that the huashu type buttons rebuild into, and that the love
     * animation compares against to stop itself.
     */
    public  View mainView;

    /**
     * hiMoreView is raised above its siblings after every prologue load. hiView and defaultView
     * are the two panels that hiClick, hiBackClick and huashuBack swap.
     */
    private View hiMoreView;
    private RelativeLayout hiView;
    private LinearLayout defaultView;

    /**
     * Static and set to the application context on each onCreateInputView. It is null until the
     * first panel is built, and LoadHuashu and every backApp call take it.
     */
    static  public  Context mContext;

    /**
     * Replaced by each initStyle call. onStartInputView reads a non-null value as the sign that a
     * panel already exists and can be restyled.
     */
    private MyAdapter myAdapter;

    /**
     * Parsed again on every onCreateInputView and onStartInputView, so the worker in loadPrologue
     * reads "token", "salt" and "prologue_url" from whatever was stored when the keyboard was last
     * shown.
     */
    private JSONObject initData;

    private SwipeRefreshLayout refreshLayout;

    private ConAdapter conAdapter;

    private HuashuAdapter huashuAdapter;

    private ListView categoryListView;
    private ListView conListView;

    private ViewPager huaShuPageView;

    private ViewPager styleViewPager;

    /**
     * Static fields are set up when the class loads, before any instance field, so
     * huashuTypeDataList is already a list when this adapter is built around it.
     */
    private HuaShuTypeButtonAdapter huashuTypeAdapter = new HuaShuTypeButtonAdapter(huashuTypeDataList);

    /**
     * Both are static and shared by every panel this service builds. An empty list makes the next
     * build fill it again from preferences or from the literal JSON.
     */
    public  static  List<HuaShuTypeButtonData> huashuTypeDataList = new ArrayList<>();
     static  public JSONArray huashuList = new JSONArray();
    /**
     * 0, 1 and 2 stand for the left, center and right tab. Each tab listener compares against it
     * to ignore a tap on the tab that is already selected.
     */
    public static int optionIndex = 0;
    /**
     * The stored "time" value last applied by onStartInputView. It starts at 0 and
     * onCreateInputView never sets it, so the first start with a non-zero time restyles once; for
     * example, a stored time of 7 makes onStartInputView restyle and set this to 7, and later
     * starts with 7 skip.
     */
    public int  init_time = 0;

    private Button copyTextBtn;

    private int huaShuTypePosition = 0;


    private RecyclerView huaShuTypeView;


    /**
     * One-based page of the prologue list that the next loadPrologue asks for. Refreshes and
     * category taps set it back to 1, and loadMoreData raises it by one.
     */
    private int conIndex = 1;

    /**
     * type_id of the selected category. loadPrologue's handler compares it with the type the
     * request was made for, so a reply for a category the user has left is dropped.
     */
    private  int mtype_id;
    /**
     * Raw list of the JSONObject rows on screen. A first page replaces the whole reference, while
     * later pages append to it.
     */
    private  List  conDatas  = new ArrayList();


    /**
     * isLoading is read and written only on the main thread: in click, scroll and refresh
     * callbacks, and in loadPrologue's handler. conDatas is changed only there too.
     */
    private Boolean isLoading = false;

    /**
     * Runs each time the keyboard is shown. It re-reads the stored settings, and when a panel
     * exists and the stored "time" has changed it rebuilds the style pager and the love
     * percentage. Then it tries once to build the membership panel, ignoring any failure.
     */
    @Override
    public void onStartInputView(EditorInfo info, boolean restarting) {
        Log.e("onStartInputView","onStartInputView");
        SharedPreferences intDb  = getSharedPreferences("data", Context.MODE_PRIVATE );
        String value = intDb.getString("value",null);
        try {
            // A stored value that is not valid JSON throws here, and the catch below turns it into
            // an unchecked exception that ends this call.
            initData = new JSONObject(value);
            // Both tests are needed: myAdapter is null before the first panel exists, and equal
            // times mean the panel already shows these settings.
            if(myAdapter != null && initData.optInt("time") != init_time){
                initStyle(mainView);
                init_time =initData.optInt("time");
                int loveValue = initData.optInt("love_value");
                TextView loveTextView =  mainView.findViewById(R.id.love_text);
                // optInt gives 0 when "love_value" is missing, so the label reads "0%"; a value of
                // 85 reads "85%".
                loveTextView.setText(loveValue+"%");
            }

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // initMemberView sets memberView before it reads its own config, so after any attempt,
        // even a failed one, this test skips later calls.
        if(memberView == null){
            try {
                initMemberView(mainView);
            }catch (Exception e){

            }

        }

    }



    @Override
    public View onCreateInputView() {
        // Stored in the static field before any helper below needs it; LoadHuashu further down is
        // given this context.
        mContext = this.getApplicationContext();
        // Created on the main thread, so every Runnable posted to it, including the love animation
        // loop, also runs there.
        final Handler handler = new Handler();

        // Inflated with no parent; the input method framework attaches the returned view.
        View view = getLayoutInflater().inflate(R.layout.keyboard_global,null);
        //读取存储
        SharedPreferences intDb  = getSharedPreferences("data", Context.MODE_PRIVATE );
        String value = intDb.getString("value",null);
        try {
            // Same parse as onStartInputView. A malformed value stops the panel from being built.
            initData = new JSONObject(value);


        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        try {
            // Any failure while setting up the love label and animation is only logged, so the
            // rest of the panel is still built.
            int loveValue = initData.optInt("love_value");
            TextView loveTextView =  view.findViewById(R.id.love_text);
            loveTextView.setText(loveValue+"%");
            final FrameLayout  loveImageView = view.findViewById(R.id.love);
            // The pause between two runs of the scale animation on the love frame.
            final int delayMillis = 10000;
            // The runnable reposts itself every 10 s while this view is the keyboard's view; once
            // a newer view replaces it, it stops.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The first run is posted with handler.post and only runs after this method
                    // returns, by which time mainView is this view, so the loop starts. A later
                    // onCreateInputView replaces mainView and the next run exits without
                    // reposting.
                    if (mainView != view) return;
                    // 在这里执行动画
                   Animation animation =  AnimationUtils.loadAnimation(getApplicationContext(), R.anim.scale_animation);

                    // The animation is loaded again each time, so every run starts a fresh
                    // instance.
                    loveImageView.startAnimation(animation);
                    // 继续执行下一次动画
                    handler.postDelayed(this, delayMillis);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }

        // These lookups must find views in keyboard_global; a missing id gives null and the setup
        // calls that follow throw.
        defaultView = view.findViewById(R.id.defaultView);
        hiView = view.findViewById(R.id.hiView);
        categoryListView = view.findViewById(R.id.categoryListView);
        conListView = view.findViewById(R.id.conListView);
        refreshLayout = view.findViewById(R.id.refresh_listView);
        refreshLayout.setColorSchemeColors(Color.BLACK);  // 设置刷新指示器的颜色
        refreshLayout.setSize(SwipeRefreshLayout.DEFAULT); // 设置刷新指示器的大小
        hiMoreView = view.findViewById(R.id.hiMoreView);
        // A pull while a load is already running does nothing here; the spinner is hidden when the
        // running load's handler calls setRefreshing(false).
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // 在刷新时执行的操作
                if(!isLoading){
                    isLoading = true;
                    conIndex = 1;
                    loadPrologue(mtype_id);
                }
            }
        });


        // Paging trigger: when scrolling stops on the last row, the next page is requested unless
        // a load is already running.
        conListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 当 ListView 停止滚动到底部时，加载更多数据
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
                        && conListView.getLastVisiblePosition() == conListView.getCount() - 1) {
                    if(!isLoading){
                        // loadMoreData only starts a worker thread, and the reply comes back
                        // through the main-thread handler, so setting the flag right after the
                        // call still comes before any reply can clear it.
                        loadMoreData();
                        isLoading = true;
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });

        // The category list comes only from the stored settings; nothing here re-fetches it.
        JSONArray prologueCategories = initData.optJSONArray("prologue_cate");

        // Converts the whole array, indices 0 to length, into a List for the adapter, keeping
        // array order.
        List prologueCategoryList = ClipBoardUtil.subArray(prologueCategories, 0,prologueCategories.length());


        // Uses the category_list_item row layout over the converted list.
        CategoryAdapter categoryListAdapter = new CategoryAdapter( view.getContext(), R.layout.category_list_item, prologueCategoryList);



        categoryListView.setAdapter(categoryListAdapter);


        // 设置 ListView 的点击事件
        categoryListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position goes to the adapter with the click flag set before
                // notifyDataSetChanged, so the redraw uses them.
                categoryListAdapter.setCurrentItem(position);
                categoryListAdapter.setClick(true);
                categoryListAdapter.notifyDataSetChanged();
                // List positions are used directly as indices into prologueCategories, so the adapter must
                // show the categories in array order.
                JSONObject typeData =  prologueCategories.optJSONObject(position);
                // optJSONObject gives null when the entry is not an object, and then optInt
                // throws.
                mtype_id = typeData.optInt("type_id");
                // A new category starts again at page 1, which replaces the list. isLoading keeps a
                // scroll from asking for a later page before page 1 has arrived.
                isLoading = true;
                conIndex = 1;
                loadPrologue(mtype_id);
            }
        });

        // 设置数据源
        conAdapter = new ConAdapter(view.getContext(), R.layout.content_list_item,conDatas);
        conListView.setAdapter(conAdapter );

        // A tapped row replaces the text before the cursor with that row's "content"; any failure
        // is only logged.
        conListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                try {
                    // Rows are read from conDatas by position, so the list must show conDatas in
                    // the same order, which the handler in loadPrologue ensures by refilling the
                    // adapter from it.
                    JSONObject conJson = (JSONObject)conDatas.get(position);
                    InputConnection inputConnection = getCurrentInputConnection();
                    // There is no input connection when no field is bound, and the tap then does
                    // nothing.
                    if (inputConnection == null) {
                        return;
                    }
                    // Integer.MAX_VALUE asks for all text before the cursor; an editor may return
                    // less or null.
                    CharSequence textBeforeCursor = inputConnection.getTextBeforeCursor(Integer.MAX_VALUE, 0);
                    if (textBeforeCursor == null) {
                        return;
                    }
                    int textLength  = textBeforeCursor.length();
                    // The same count is used on both sides. Example: "ab|cdefg" has 2 characters
                    // before the cursor, so 2 are removed on each side, "efg" stays, and
                    // commitText then gives "row text|efg".
                    inputConnection.deleteSurroundingText(textLength,textLength);
                    String content =  conJson.getString("content");
                    // A newCursorPosition of 1 puts the cursor right after the inserted text.
                    inputConnection.commitText(content, 1);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });


        // The first category is selected at start, so prologue_cate needs at least one entry or
        // get(0) throws.
        JSONObject item1 = (JSONObject)prologueCategoryList.get(0);

        mtype_id = item1.optInt("type_id");

        final Handler handler1 = new Handler();

        // The first page loads one second after the panel is built. It reads mtype_id when it
        // fires, so a category tapped during that second is what loads, and it does not set
        // isLoading itself.
        handler1.postDelayed(new Runnable() {
            @Override
            public void run() {
                // 延迟后加载开场白列表
                loadPrologue(mtype_id);
            }
        }, 1000);








        // 返回按钮
        ImageButton backButton = view.findViewById(R.id.back);

        // Auto-repeat delete. Example: pressed at 0 ms, the runnable deletes at 200, 300 and 400
        // ms; a release at 450 ms removes it and adds no extra delete, so three characters go. A
        // release at 150 ms removes the runnable before it runs and deletes one character.
        backButton.setOnTouchListener(new View.OnTouchListener() {
            // A new Handler is made on each press, and ACTION_UP removes the runnable from that
            // same Handler.
            private Handler mHandler;
            private boolean mIsLongClick = false;
            private boolean mIsDeleting = false;
            private View touchedView = null;
            private Runnable mLongClickRunnable = new Runnable() {
                @Override
                public void run() {
                    mIsLongClick = true;
                    // mIsDeleting is set on press and cleared on release; the repost happens only
                    // while it is set.
                    if (mIsDeleting) {
                        deleteCharacter(touchedView);
                        mHandler.postDelayed(this, 100); // 每隔100毫秒执行一次删除操作
                    } else {
                        mHandler.removeCallbacks(mLongClickRunnable); // 停止长按操作
                    }
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Stored so the runnable, which has no event, knows which view to pass on to
                // backClick.
                touchedView = v;
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mHandler = new Handler();
                        // The 200 ms delay is what separates a tap from a long press.
                        mHandler.postDelayed(mLongClickRunnable, 200); // 在长按时延迟一段时间后开始执行长按操作
                        mIsDeleting = true;
                        // 添加按下时的点击动画效果

                        v.setAlpha(0.5f);  // 0.5 表示 50% 透明度，可根据需要进行调整

                        // 恢复原始状态
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                v.setAlpha(1.0f);  // 恢复原始透明度
                            }
                        }, 100);  // 100 为动画持续时间，可根据需要进行调整

                        // Returning true on ACTION_DOWN is what makes the later ACTION_UP reach
                        // this listener.
                        return true;
                    // ACTION_MOVE breaks out of the switch and reaches the return false below, as
                    // any action other than down and up does.
                    case MotionEvent.ACTION_MOVE:
                        // 在长按操作中，不需要处理 ACTION_MOVE 事件
                        break;
                    case MotionEvent.ACTION_UP:
                        // Release always removes the pending runnable, so it cannot fire late. After a
                        // long press it does not delete once more; after a short tap it does the single delete.
                        mHandler.removeCallbacks(mLongClickRunnable); // 停止长按操作
                        if (!mIsLongClick) {
                            deleteCharacter(touchedView); // 如果不是长按事件，则执行单次删除
                        }
                        mIsLongClick = false;
                        mIsDeleting = false;
                        return true;
                }
                return false;
            }

            // backClick also runs its own 100 ms dimming on the given view each time.
            private void deleteCharacter(View v) {
                // 执行删除操作
                backClick(v);
            }
        });

        // 话术删除按钮
        ImageButton huashuDelButton = view.findViewById(R.id.huashuDel);

        // The same auto-repeat delete as the back button: a tap deletes once and a hold deletes
        // every 100 ms after the first 200 ms.
        huashuDelButton.setOnTouchListener(new View.OnTouchListener() {
            private Handler mHandler;
            private boolean mIsLongClick = false;
            private boolean mIsDeleting = false;
            private View touchedView = null;
            private Runnable mLongClickRunnable = new Runnable() {
                @Override
                public void run() {
                    mIsLongClick = true;
                    if (mIsDeleting) {
                        deleteCharacter(touchedView);
                        mHandler.postDelayed(this, 100); // 每隔100毫秒执行一次删除操作
                    } else {
                        mHandler.removeCallbacks(mLongClickRunnable); // 停止长按操作
                    }
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                touchedView = v;
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                        mHandler = new Handler();
                        mHandler.postDelayed(mLongClickRunnable, 200); // 在长按时延迟一段时间后开始执行长按操作
                        mIsDeleting = true;
                        // 添加按下时的点击动画效果

                        v.setAlpha(0.5f);  // 0.5 表示 50% 透明度，可根据需要进行调整

                        // 恢复原始状态
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                v.setAlpha(1.0f);  // 恢复原始透明度
                            }
                        }, 100);  // 100 为动画持续时间，可根据需要进行调整

                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // 在长按操作中，不需要处理 ACTION_MOVE 事件
                        break;
                    case MotionEvent.ACTION_UP:
                        mHandler.removeCallbacks(mLongClickRunnable); // 停止长按操作
                        if (!mIsLongClick) {
                            deleteCharacter(touchedView); // 如果不是长按事件，则执行单次删除
                        }
                        mIsLongClick = false;
                        mIsDeleting = false;
                        return true;
                }
                return false;
            }

            private void deleteCharacter(View v) {
                // 执行删除操作
                backClick(v);
            }
        });


          // Kept in a field because the tab listeners and copyClick change its text, colors and
          // visibility.
          copyTextBtn = view.findViewById(R.id.copyText);

        TextView optionLeft =  view.findViewById(R.id.optionLeft);
        TextView optionCenter =  view.findViewById(R.id.optionCenter);
        TextView optionRight =  view.findViewById(R.id.optionRight);

        // A new view shows the left tab, so the static optionIndex starts again at 0. Tapping the
        // tab that is already selected does nothing.
        optionIndex = 0;
        // Selecting the left tab clears the pending AI text, restyles the copy button, reloads the
        // huashu data when it is missing, and shows the left-tab input buttons while hiding the
        // huashu ones.
        optionLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(optionIndex == 0 ){
                    return;
                }
                optionIndex = 0;
                optionLeft.setTextColor(getResources().getColor(android.R.color.white));
                optionCenter.setTextColor(getResources().getColor(android.R.color.black));
                optionRight.setTextColor(getResources().getColor(android.R.color.black));
                copyTextBtn.setText("粘贴TA说的话，帮你回");
                // Clears any text copyClick gave the style adapter, so the new tab starts empty.
                myAdapter.setNeedAiText("");

                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(Color.parseColor("#ffffff")); // 设置背景颜色为白色
                // 6 dp turned into pixels; with a display density of 3 the radius is 18 px.
                drawable.setCornerRadius(6 * getResources().getDisplayMetrics().density); // 设置圆角为6dp

                copyTextBtn.setBackground(drawable);
                copyTextBtn.setTextColor(Color.BLACK);

                // The button shrinks to half size and fades out over 200 ms, then the end action
                // restores it over another 200 ms.
                copyTextBtn.animate()
                        .alpha(0.0f)               // 透明度动画
                        .scaleX(0.5f)             // 按钮宽度缩放动画
                        .scaleY(0.5f)             // 按钮高度缩放动画
                        .setDuration(200)         // 动画持续时间
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                // 恢复原始状态
                                copyTextBtn.animate()
                                        .alpha(1.0f)
                                        .scaleX(1.0f)
                                        .scaleY(1.0f)
                                        .setDuration(200)
                                        .start();
                            }
                        })
                        .start();

                // Runs when the type list is empty or no huashu pager was ever built, as when
                // initHuashu returned early on an empty list.
                if(huashuTypeDataList.size()==0 || huashuAdapter == null){
                    LoadHuashu load = new LoadHuashu();
                    load.loadData(getApplicationContext(),initData,huashuTypeAdapter);
                    try {
                        // The list is cleared first so initHuashuType fills it fresh from
                        // preferences or the literal JSON rather than keeping an older copy.
                        huashuTypeDataList.clear();
                        initHuashuType(view);
                        initHuashu(view,null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // huaShuPageView stays null until initHuashu gets past its empty-list return, and
                // then there are no huashu views to hide.
                if (huaShuPageView != null) {
                    huaShuPageView.setVisibility(View.GONE);
                    huaShuTypeView.setVisibility(View.GONE);
                    // R.id.huashuTypeView and R.id.huashuType are separate ids; this call hides
                    // the first, while huaShuTypeView holds the second.
                    view.findViewById(R.id.huashuTypeView).setVisibility(View.GONE);
                    view.findViewById(R.id.huashuDel).setVisibility(View.GONE);
                    view.findViewById(R.id.huashuClear).setVisibility(View.GONE);
                    view.findViewById(R.id.huashuSend).setVisibility(View.GONE);
                }
                view.findViewById(R.id.back).setVisibility(View.VISIBLE);
                view.findViewById(R.id.send).setVisibility(View.VISIBLE);
                view.findViewById(R.id.clear).setVisibility(View.VISIBLE);
                view.findViewById(R.id.copy).setVisibility(View.VISIBLE);

                copyTextBtn.setVisibility(View.VISIBLE);
                styleViewPager.setVisibility(View.VISIBLE);


                // Exactly one of the three slider views is shown, matching the selected tab.
                view.findViewById(R.id.sliderRight).setVisibility(View.GONE);
                view.findViewById(R.id.sliderCenter).setVisibility(View.GONE);
                view.findViewById(R.id.sliderLeft).setVisibility(View.VISIBLE);


            }
        });

        // Selecting the center tab keeps the left tab's layout but uses the light blue copy button
        // and the center slider, and does not reload huashu data.
        optionCenter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(optionIndex == 1){
                    return;
                }
                optionIndex = 1;
                optionLeft.setTextColor(getResources().getColor(android.R.color.black));
                optionRight.setTextColor(getResources().getColor(android.R.color.black));
                optionCenter.setTextColor(getResources().getColor(android.R.color.white));


                copyTextBtn.setText("粘贴你想说的话，帮你润色");

                // The AI text is cleared here too, so text pasted under one tab does not carry
                // over to another.
                myAdapter.setNeedAiText("");
                GradientDrawable drawable = new GradientDrawable();
                drawable.setColor(Color.parseColor("#f6fbff")); // 设置背景颜色为浅蓝色
                drawable.setCornerRadius(6 * getResources().getDisplayMetrics().density); // 设置圆角为6dp



                copyTextBtn.setBackground(drawable);
                copyTextBtn.setTextColor(Color.parseColor("#2196f3"));
                copyTextBtn.animate()
                        .alpha(0.0f)               // 透明度动画
                        .scaleX(0.5f)             // 按钮宽度缩放动画
                        .scaleY(0.5f)             // 按钮高度缩放动画
                        .setDuration(200)         // 动画持续时间
                        .withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                // 恢复原始状态
                                copyTextBtn.animate()
                                        .alpha(1.0f)
                                        .scaleX(1.0f)
                                        .scaleY(1.0f)
                                        .setDuration(200)
                                        .start();
                            }
                        })
                        .start();

                if (huaShuPageView != null) {
                    huaShuPageView.setVisibility(View.GONE);
                    huaShuTypeView.setVisibility(View.GONE);
                    view.findViewById(R.id.huashuTypeView).setVisibility(View.GONE);
                    view.findViewById(R.id.huashuDel).setVisibility(View.GONE);
                    view.findViewById(R.id.huashuClear).setVisibility(View.GONE);
                    view.findViewById(R.id.huashuSend).setVisibility(View.GONE);
                }

                view.findViewById(R.id.back).setVisibility(View.VISIBLE);
                view.findViewById(R.id.send).setVisibility(View.VISIBLE);
                view.findViewById(R.id.clear).setVisibility(View.VISIBLE);
                view.findViewById(R.id.copy).setVisibility(View.VISIBLE);
                copyTextBtn.setVisibility(View.VISIBLE);
                styleViewPager.setVisibility(View.VISIBLE);


                view.findViewById(R.id.sliderRight).setVisibility(View.GONE);
                view.findViewById(R.id.sliderCenter).setVisibility(View.VISIBLE);
                view.findViewById(R.id.sliderLeft).setVisibility(View.GONE);

            }
        });

        // Selecting the right tab shows the huashu pager, its type strip and its own delete, clear
        // and send buttons, and hides the input buttons, copy button and style pager.
        optionRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(optionIndex == 2 ){
                    return;
                }
                optionIndex = 2;
                optionLeft.setTextColor(getResources().getColor(android.R.color.black));
                optionCenter.setTextColor(getResources().getColor(android.R.color.black));
                optionRight.setTextColor(getResources().getColor(android.R.color.white));

                // As in the other tabs, the huashu views are shown only once a huashu pager
                // exists.
                if (huaShuPageView != null) {
                    huaShuPageView.setVisibility(View.VISIBLE);
                    huaShuTypeView.setVisibility(View.VISIBLE);
                    view.findViewById(R.id.huashuTypeView).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.huashuDel).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.huashuClear).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.huashuSend).setVisibility(View.VISIBLE);
                }

                view.findViewById(R.id.back).setVisibility(View.GONE);
                view.findViewById(R.id.send).setVisibility(View.GONE);
                view.findViewById(R.id.clear).setVisibility(View.GONE);
                view.findViewById(R.id.copy).setVisibility(View.GONE);

                copyTextBtn.setVisibility(View.GONE);
                styleViewPager.setVisibility(View.GONE);

                view.findViewById(R.id.sliderRight).setVisibility(View.VISIBLE);
                view.findViewById(R.id.sliderCenter).setVisibility(View.GONE);
                view.findViewById(R.id.sliderLeft).setVisibility(View.GONE);
            }
        });

        // Either static list being empty triggers LoadHuashu before the pager and type strip are
        // built below.
        if(huashuList.length() == 0 || huashuTypeDataList.size()==0 ){
            LoadHuashu load = new LoadHuashu();
            load.loadData(mContext,initData,huashuTypeAdapter);
        }

        // Types are built before the items pager; a failure in either is only logged.
        try {
            initHuashuType(view);
            initHuashu(view,null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set before initStyle and before this method returns, so the love animation and later
        // restyles find this panel.
        mainView = view;

        // Builds the style pager last, once mainView points to this view.
        initStyle(view);

        return view;
    }

    /**
     * Builds the membership chooser from the stored "member_config" JSON: up to three rows, the
     * first selected by default, a close button and a buy button. memberView is assigned before
     * the config is read, so an absent config or a missing "list" ends this and later calls
     * without building rows.
     */
    public void initMemberView(View view) throws JSONException {
        if(memberView != null){
            return;
        }
        memberView = view.findViewById(R.id.memberView);
        LinearLayout memberships_layout =  view.findViewById(R.id.memberships_layout);
        //读取存储
        SharedPreferences intDb  = getSharedPreferences("data", Context.MODE_PRIVATE );
        String memberJson = intDb.getString("member_config",null);
        if(memberJson == null){
            return;
        }

        memberships = new ArrayList<>();

        JSONObject JsonObject = new JSONObject(memberJson);
        JSONArray memberList = JsonObject.optJSONArray("list");
        if(memberList == null ){
            return;
        }
        for (int i = 0; i < memberList.length(); i++) {
            // Stops once i reaches 3, so only entries 0, 1 and 2 become rows.
            if(i>2){
                break;
            }
            JSONObject item = memberList.getJSONObject(i);
            int id = item.optInt("id");
            // getString throws when "level_name" is missing, while optInt and optDouble fall back
            // to 0 and NaN.
            String name = item.getString("level_name");
            double price = item.optDouble("price");
            double cost = item.optDouble("cost");
            // Example: price 30 and cost 50 give save 20 and "立减20"; radiu is (int)(100*30/50) =
            // 60, so the label reads "立省40%". The int casts drop fractions, so a saving of 19.9
            // shows 19; with cost 0 the division yields Infinity or NaN, which the cast turns into
            // Integer.MAX_VALUE or 0.
            double save = cost-price;
            String reduceTemp = "立减"+(int)save;
            int radiu =  (int)(100*price/cost);
            String saveTemp = "立省"+((100-radiu))+"%";
            // The price is narrowed to float for Membership.
            Membership membership = new Membership(name, reduceTemp,(float) price, saveTemp,id);
            memberships.add(membership);
        }

        LayoutInflater inflater = LayoutInflater.from(this);
        for (Membership membership : memberships) {
            // Inflated with attachToRoot false so addView below adds each row exactly once.
            View itemView = inflater.inflate(R.layout.membership_item, memberships_layout, false);

            TextView discountView = itemView.findViewById(R.id.prodcut_discount);
            TextView nameView = itemView.findViewById(R.id.prodcut_name);
            TextView priceView = itemView.findViewById(R.id.prodcut_price);
            TextView saveView = itemView.findViewById(R.id.prodcut_save);

            discountView.setText(membership.getDiscount());
            nameView.setText(membership.getName());
            // The float goes into the string as is, so a price of 30 shows as "¥30.0".
            priceView.setText("¥" + membership.getPrice());
            saveView.setText(membership.getSave());

            // selectedMemberView is null only for the first row built, which is marked selected.
            if(selectedMemberView == null){
                View ele = itemView;
                ele.setBackgroundResource(R.drawable.selection_indicator);
                selectedMemberView = ele;
            }


            // Tapping a row gives the previously selected row the rounded_corner background and
            // marks the tapped one.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 恢复之前选中的 View 的原有背景
                    if (selectedMemberView != null) {
                        selectedMemberView.setBackgroundResource(R.drawable.rounded_corner);
                    }
                    v.setBackgroundResource(R.drawable.selection_indicator);
                    selectedMemberView = v;
                }
            });

            memberships_layout.addView(itemView);
        }

        // 获取按钮的引用
        Button closeButton = view.findViewById(R.id.close_button);

        // 设置点击事件监听器
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setAlpha(0.5f);  // 0.5 表示 50% 透明度，可根据需要进行调整

                // 恢复原始状态
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setAlpha(1.0f);  // 恢复原始透明度
                    }
                }, 100);  // 100 为动画持续时间，可根据需要进行调整
                memberView.setVisibility(View.GONE);
                defaultView.setVisibility(View.VISIBLE);
            }
        });


        // The buy button finds the selected plan, clears the clipboard and passes the plan id to
        // backApp.
        Button buyButton = view.findViewById(R.id.member_buy);

        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 按钮点击逻辑
                v.setAlpha(0.5f);

                // 恢复为原始状态
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        v.setAlpha(1.0f);
                    }
                }, 100);

                // The selected plan is found by matching the row's displayed name against the
                // list, so with two plans of the same level_name the first one's id is used.
                TextView nameView = selectedMemberView.findViewById(R.id.prodcut_name);
                String selectName = nameView.getText().toString();

                Membership  findRes = null;
                for (Membership member:memberships){
                    if(selectName.equals(member.getName())){
                        findRes = member;
                        break;
                    }
                }
                if(findRes == null){
                    return;
                }

                int buyId = findRes.getId();

                try {
                    // Clipboard clearing failures are ignored, so the backApp call below still
                    // runs.
                    ClipBoardUtil.clear(mContext);
                }catch (Exception e){

                }
                // The plan id is passed both as the int argument and as its string form.
                ClipBoardUtil.backApp(mContext,"buy",buyId, String.valueOf(buyId));

            }
        });

    }


    /**
     * memberView doubles as the run-once flag for initMemberView; memberships and
     * selectedMemberView back the rows and the current choice.
     */
    private View memberView;

    private ArrayList<Membership> memberships;
    private View selectedMemberView = null;

    /**
     * Each call makes a new MyAdapter for the current settings and panel, sets it on the style
     * pager and registers callbacks that write into the focused field.
     */
    public void initStyle(View view){
         myAdapter = new MyAdapter(initData,view.getContext(),view);
        ViewPager viewPager =  view.findViewById(R.id.viewPage);
        viewPager.setAdapter(myAdapter);
        styleViewPager = viewPager;
        // loadText commits the given text at the cursor and clearText empties the field via
        // flushText; errors in either are caught inside.
        myAdapter.setLoadAiCallback(new MyAdapter.loadAiCallback() {

            @Override
            public void loadText(String text) {
                try{
                    InputConnection  inputConnection = getCurrentInputConnection();
                    // The finish, set, finish sequence first commits any earlier composing text
                    // and then turns the new text into plain committed text, so it does not stay
                    // underlined as composing.
                    inputConnection.finishComposingText();
                    inputConnection.setComposingText(text,text.length());
                    inputConnection.finishComposingText();
                }catch (Exception e){

                }

            }
            @Override
            public void clearText(){
                try{
                    flushText();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }


    /**
     * Builds the huashu pager. When neither the static huashuList nor a selection holds anything,
     * it first fills huashuList from the stored "ai_huashu" JSON or from the literal JSON, then
     * shows the selection if one was given and the whole list otherwise.
     */
    public void initHuashu(View view, JSONArray selectJsonArray) throws JSONException {

        // A selection is passed only by the type buttons, which filter huashuList, so loading is
        // needed only when there is no selection.
        if((huashuList.length() == 0 && selectJsonArray == null)){
            SharedPreferences intDb  = getSharedPreferences("data", Context.MODE_PRIVATE );
            String huashu = intDb.getString("ai_huashu",null);
            // The literal JSON has a "data" object with "type_list" and "item"; only "data.item"
            // is used here.
            String mock = "{\"data\":{\"type_list\":[{\"id\":1,\"title\":\"聊天话题\"},{\"id\":2,\"title\":\"聊天话术\"},{\"id\":3,\"title\":\"表白神器\"},{\"id\":4,\"title\":\"土味情话\"},{\"id\":5,\"title\":\"彩虹屁\"},{\"id\":6,\"title\":\"恋爱专家\"}],\"item\":[{\"id\":184,\"type_id\":1,\"title\":\"早安问好\",\"icon\":\"./static/images/aihuashu/keaizaoan.png\",\"emoji\":\"🌞\",\"num\":22000,\"enable\":1},{\"id\":187,\"type_id\":1,\"title\":\"撩人开场\",\"icon\":\"./static/images/aihuashu/liaorenkaichang.png\",\"emoji\":\"😏\",\"num\":17000,\"enable\":1},{\"id\":188,\"type_id\":1,\"title\":\"幽默开场\",\"icon\":\"./static/images/aihuashu/youmokaichang.png\",\"emoji\":\"🎭\",\"num\":16000,\"enable\":1},{\"id\":189,\"type_id\":1,\"title\":\"暖心晚安\",\"icon\":\"./static/images/aihuashu/wenxingwanan.png\",\"emoji\":\"🌙\",\"num\":13000,\"enable\":1},{\"id\":185,\"type_id\":1,\"title\":\"自我介绍\",\"icon\":\"./static/images/aihuashu/ziwojieshao.png\",\"emoji\":\"🤝\",\"num\":12000,\"enable\":1},{\"id\":236,\"type_id\":6,\"title\":\"日常聊天\",\"icon\":\"./static/images/aihuashu/richagn.png\",\"emoji\":\"🗨\",\"num\":12000,\"enable\":1},{\"id\":186,\"type_id\":1,\"title\":\"相亲开场\",\"icon\":\"./static/images/aihuashu/xiangqinkaichang.png\",\"emoji\":\"💑\",\"num\":10000,\"enable\":1},{\"id\":192,\"type_id\":1,\"title\":\"探讨话题\",\"icon\":\"./static/images/aihuashu/huatitantao.png\",\"emoji\":\"💬\",\"num\":10000,\"enable\":1},{\"id\":190,\"type_id\":1,\"title\":\"询问兴趣\",\"icon\":\"./static/images/aihuashu/xunwenxingqu.png\",\"emoji\":\"🤔\",\"num\":9590,\"enable\":1},{\"id\":218,\"type_id\":4,\"title\":\"日常关怀\",\"icon\":\"./static/images/aihuashu/richangguanhuai.png\",\"emoji\":\"🌼\",\"num\":9186,\"enable\":1},{\"id\":238,\"type_id\":6,\"title\":\"建立安全感\",\"icon\":\"./static/images/aihuashu/anquanjian.png\",\"emoji\":\"🏠\",\"num\":9097,\"enable\":1},{\"id\":205,\"type_id\":3,\"title\":\"诗句表白\",\"icon\":\"./static/images/aihuashu/shiju.png\",\"emoji\":\"📜\",\"num\":8895,\"enable\":1},{\"id\":242,\"type_id\":6,\"title\":\"约会套路\",\"icon\":\"./static/images/aihuashu/yuehui.png\",\"emoji\":\"📅\",\"num\":8743,\"enable\":1},{\"id\":216,\"type_id\":4,\"title\":\"浪漫抒情\",\"icon\":\"./static/images/aihuashu/lagnmanshuqing.png\",\"emoji\":\"💞\",\"num\":8733,\"enable\":1},{\"id\":244,\"type_id\":6,\"title\":\"情感进阶\",\"icon\":\"./static/images/aihuashu/jinjie.png\",\"emoji\":\"📈\",\"num\":8692,\"enable\":1},{\"id\":243,\"type_id\":6,\"title\":\"关系拉近\",\"icon\":\"./static/images/aihuashu/lajing.png\",\"emoji\":\"🔗\",\"num\":8665,\"enable\":1},{\"id\":220,\"type_id\":4,\"title\":\"撩人情话\",\"icon\":\"./static/images/aihuashu/liaorenqinghua.png\",\"emoji\":\"😘\",\"num\":8578,\"enable\":1},{\"id\":208,\"type_id\":3,\"title\":\"电影台词式\",\"icon\":\"./static/images/aihuashu/dianyin.png\",\"emoji\":\"📝\",\"num\":8430,\"enable\":1},{\"id\":229,\"type_id\":5,\"title\":\"夸温柔\",\"icon\":\"./static/images/aihuashu/wenrou.png\",\"emoji\":\"😌\",\"num\":8391,\"enable\":1},{\"id\":240,\"type_id\":6,\"title\":\"星座话题\",\"icon\":\"./static/images/aihuashu/xinzuo.png\",\"emoji\":\"♈\",\"num\":8376,\"enable\":1},{\"id\":222,\"type_id\":4,\"title\":\"趣味情话\",\"icon\":\"./static/images/aihuashu/quweiqinghua.png\",\"emoji\":\"🎉\",\"num\":8276,\"enable\":1},{\"id\":237,\"type_id\":6,\"title\":\"表达兴趣\",\"icon\":\"./static/images/aihuashu/xingqu.png\",\"emoji\":\"🗣\",\"num\":8172,\"enable\":1},{\"id\":195,\"type_id\":2,\"title\":\"爬山邀约\",\"icon\":\"./static/images/aihuashu/yuepashan.png\",\"emoji\":\"🏔\",\"num\":7835,\"enable\":1},{\"id\":234,\"type_id\":5,\"title\":\"善解人意\",\"icon\":\"./static/images/aihuashu/shanjierenyi.png\",\"emoji\":\"🧠\",\"num\":7718,\"enable\":1},{\"id\":193,\"type_id\":2,\"title\":\"吃饭邀约\",\"icon\":\"./static/images/aihuashu/yuechifan.png\",\"emoji\":\"🍽\",\"num\":7699,\"enable\":1},{\"id\":241,\"type_id\":6,\"title\":\"促成见面\",\"icon\":\"./static/images/aihuashu/jianmoian.png\",\"emoji\":\"👀\",\"num\":7623,\"enable\":1},{\"id\":212,\"type_id\":3,\"title\":\"趣味表白\",\"icon\":\"./static/images/aihuashu/quwei.png\",\"emoji\":\"🎭\",\"num\":7336,\"enable\":1},{\"id\":215,\"type_id\":4,\"title\":\"甜蜜赞美\",\"icon\":\"./static/images/aihuashu/tianmizanmei.png\",\"emoji\":\"🍬\",\"num\":7289,\"enable\":1},{\"id\":226,\"type_id\":5,\"title\":\"夸技能\",\"icon\":\"./static/images/aihuashu/congming.png\",\"emoji\":\"🛠️\",\"num\":7270,\"enable\":1},{\"id\":228,\"type_id\":5,\"title\":\"夸体贴\",\"icon\":\"./static/images/aihuashu/titie.png\",\"emoji\":\"🤗\",\"num\":7208,\"enable\":1},{\"id\":214,\"type_id\":4,\"title\":\"简单直接\",\"icon\":\"./static/images/aihuashu/jiandanzhijie.png\",\"emoji\":\"🎯\",\"num\":7181,\"enable\":1},{\"id\":239,\"type_id\":6,\"title\":\"共鸣故事\",\"icon\":\"./static/images/aihuashu/gushi.png\",\"emoji\":\"📖\",\"num\":7158,\"enable\":1},{\"id\":196,\"type_id\":2,\"title\":\"游戏邀约\",\"icon\":\"./static/images/aihuashu/yueyouxi.png\",\"emoji\":\"🎮\",\"num\":7137,\"enable\":1},{\"id\":191,\"type_id\":1,\"title\":\"趣事分享\",\"icon\":\"./static/images/aihuashu/fenxiangxinxian.png\",\"emoji\":\"📢\",\"num\":6874,\"enable\":1},{\"id\":203,\"type_id\":2,\"title\":\"邀约海边\",\"icon\":\"./static/images/aihuashu/yuehaibian.png\",\"emoji\":\"🏖\",\"num\":6834,\"enable\":1},{\"id\":225,\"type_id\":5,\"title\":\"夸外貌\",\"icon\":\"./static/images/aihuashu/waimao.png\",\"emoji\":\"👩\",\"num\":6792,\"enable\":1},{\"id\":194,\"type_id\":2,\"title\":\"电影邀约\",\"icon\":\"./static/images/aihuashu/yuedianying.png\",\"emoji\":\"🎥\",\"num\":6718,\"enable\":1},{\"id\":201,\"type_id\":2,\"title\":\"邀约酒吧\",\"icon\":\"./static/images/aihuashu/yuejiuba.png\",\"emoji\":\"🍸\",\"num\":6683,\"enable\":1},{\"id\":232,\"type_id\":5,\"title\":\"夸品味\",\"icon\":\"./static/images/aihuashu/pingwei.png\",\"emoji\":\"👌\",\"num\":6524,\"enable\":1},{\"id\":207,\"type_id\":3,\"title\":\"情人节表白\",\"icon\":\"./static/images/aihuashu/qingrenjie.png\",\"emoji\":\"💝\",\"num\":6445,\"enable\":1},{\"id\":217,\"type_id\":4,\"title\":\"承诺未来\",\"icon\":\"./static/images/aihuashu/chengnuoweilai.png\",\"emoji\":\"🔮\",\"num\":6420,\"enable\":1},{\"id\":206,\"type_id\":3,\"title\":\"异地恋表白\",\"icon\":\"./static/images/aihuashu/yidilian.png\",\"emoji\":\"🌍\",\"num\":6384,\"enable\":1},{\"id\":235,\"type_id\":5,\"title\":\"人际关系\",\"icon\":\"./static/images/aihuashu/renji.png\",\"emoji\":\"👫\",\"num\":6307,\"enable\":1},{\"id\":231,\"type_id\":5,\"title\":\"夸认知\",\"icon\":\"./static/images/aihuashu/renshi.png\",\"emoji\":\"🤔\",\"num\":6291,\"enable\":1},{\"id\":199,\"type_id\":2,\"title\":\"运动邀约\",\"icon\":\"./static/images/aihuashu/yueyundong.png\",\"emoji\":\"⛹\",\"num\":6266,\"enable\":1},{\"id\":223,\"type_id\":4,\"title\":\"土味情话\",\"icon\":\"./static/images/aihuashu/tuweiqinghua.png\",\"emoji\":\"🌾\",\"num\":6125,\"enable\":1},{\"id\":233,\"type_id\":5,\"title\":\"夸审美\",\"icon\":\"./static/images/aihuashu/shenmei.png\",\"emoji\":\"🎨\",\"num\":6082,\"enable\":1},{\"id\":227,\"type_id\":5,\"title\":\"夸聪明\",\"icon\":\"./static/images/aihuashu/jineng.png\",\"emoji\":\"🧠\",\"num\":5943,\"enable\":1},{\"id\":210,\"type_id\":3,\"title\":\"深情表白\",\"icon\":\"./static/images/aihuashu/shenqing.png\",\"emoji\":\"💖\",\"num\":5850,\"enable\":1},{\"id\":219,\"type_id\":4,\"title\":\"含蓄暗示\",\"icon\":\"./static/images/aihuashu/hanxuanshi.png\",\"emoji\":\"🤫\",\"num\":5824,\"enable\":1},{\"id\":197,\"type_id\":2,\"title\":\"散步邀约\",\"icon\":\"./static/images/aihuashu/yuesanbu.png\",\"emoji\":\"🚶\",\"num\":5787,\"enable\":1},{\"id\":221,\"type_id\":4,\"title\":\"古风情话\",\"icon\":\"./static/images/aihuashu/gufengqinghua.png\",\"emoji\":\"🏛\",\"num\":5560,\"enable\":1},{\"id\":209,\"type_id\":3,\"title\":\"歌词表白\",\"icon\":\"./static/images/aihuashu/geci.png\",\"emoji\":\"🎵\",\"num\":5323,\"enable\":1},{\"id\":224,\"type_id\":5,\"title\":\"夸学识\",\"icon\":\"./static/images/aihuashu/xueshi.png\",\"emoji\":\"📚\",\"num\":5105,\"enable\":1},{\"id\":213,\"type_id\":3,\"title\":\"隐晦爱意式\",\"icon\":\"./static/images/aihuashu/yinhui.png\",\"emoji\":\"🕵\",\"num\":5070,\"enable\":1},{\"id\":230,\"type_id\":5,\"title\":\"夸见识\",\"icon\":\"./static/images/aihuashu/jianshi.png\",\"emoji\":\"🧐\",\"num\":4998,\"enable\":1},{\"id\":204,\"type_id\":3,\"title\":\"生日表白\",\"icon\":\"./static/images/aihuashu/shengri.png\",\"emoji\":\"🎂\",\"num\":4976,\"enable\":1},{\"id\":200,\"type_id\":2,\"title\":\"邀约咖啡\",\"icon\":\"./static/images/aihuashu/yuekafei.png\",\"emoji\":\"☕\",\"num\":4958,\"enable\":1},{\"id\":211,\"type_id\":3,\"title\":\"直球式表白\",\"icon\":\"./static/images/aihuashu/zhiqiu.png\",\"emoji\":\"⚾\",\"num\":4929,\"enable\":1},{\"id\":198,\"type_id\":2,\"title\":\"看展邀约\",\"icon\":\"./static/images/aihuashu/yuekanzhan.png\",\"emoji\":\"🖼\",\"num\":4593,\"enable\":1},{\"id\":202,\"type_id\":2,\"title\":\"约演唱会\",\"icon\":\"./static/images/aihuashu/yueyanchang.png\",\"emoji\":\"🎤\",\"num\":4528,\"enable\":1}]},\"code\":0}";
            // A stored "ai_huashu" value is used instead of the literal when present.
            if(huashu != null){
                mock = huashu;
            }
            JSONObject mockJsonData = new JSONObject(mock);
            // getJSONObject and getJSONArray throw if the stored JSON lacks "data" or "item", and
            // that exception leaves this method.
            JSONObject data = mockJsonData.getJSONObject("data");
            JSONArray array = data.getJSONArray("item");
            huashuList = array;
        }

        // With an empty huashuList even a non-empty selection is not shown, and no pager or
        // adapter is created.
        if(huashuList.length() == 0){
            return;
        }

        JSONArray jsonArray = huashuList;
        if(selectJsonArray != null){
            jsonArray = selectJsonArray;
        }

        // A new adapter is made on every call, so each type button tap rebuilds the pages from its
        // filtered array.
        huashuAdapter = new HuashuAdapter(jsonArray,initData,view.getContext(),view);



        // Saved so the tab listeners can show or hide the pager.
        ViewPager viewPager =  view.findViewById(R.id.huashuPage);
        this.huaShuPageView = viewPager;
        viewPager.setAdapter(huashuAdapter);
        // Same callbacks as the style pager: insert text at the cursor, or clear the field through
        // flushText.
        huashuAdapter.setLoadAiCallback(new HuashuAdapter.loadAiCallback() {
            @Override
            public void loadText(String text) {
                try{
                    InputConnection  inputConnection = getCurrentInputConnection();
                    inputConnection.finishComposingText();
                    inputConnection.setComposingText(text,text.length());
                    inputConnection.finishComposingText();
                }catch (Exception e){

                }

            }

            @Override
            public void clearText(){
                try{
                    flushText();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        });




    }

    /**
     * Builds the horizontal strip of huashu type buttons. When the static type list is empty, it
     * fills it from the stored "ai_huashu" JSON or, when none is stored, starts LoadHuashu and
     * reads the literal JSON.
     */
    public void initHuashuType(View view) throws JSONException {
        this.huaShuTypeView = view.findViewById(R.id.huashuType);

        // Create a horizontal layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        huaShuTypeView.setLayoutManager(layoutManager);

        // A filled list is kept as is, so stored types that change later show only after the list
        // is emptied.
        if(huashuTypeDataList.size()==0 ){
            SharedPreferences intDb  = getSharedPreferences("data", Context.MODE_PRIVATE );
            String huashuType = intDb.getString("ai_huashu",null);
            if(huashuType == null){
                LoadHuashu load = new LoadHuashu();
                load.loadData(mContext,initData,huashuTypeAdapter);
                String mock = "{\"data\":{\"type_list\":[{\"id\":1,\"title\":\"聊天话题\"},{\"id\":2,\"title\":\"聊天话术\"},{\"id\":3,\"title\":\"表白神器\"},{\"id\":4,\"title\":\"土味情话\"},{\"id\":5,\"title\":\"彩虹屁\"},{\"id\":6,\"title\":\"恋爱专家\"}],\"item\":[{\"id\":184,\"type_id\":1,\"title\":\"早安问好\",\"icon\":\"./static/images/aihuashu/keaizaoan.png\",\"emoji\":\"🌞\",\"num\":22000,\"enable\":1},{\"id\":187,\"type_id\":1,\"title\":\"撩人开场\",\"icon\":\"./static/images/aihuashu/liaorenkaichang.png\",\"emoji\":\"😏\",\"num\":17000,\"enable\":1},{\"id\":188,\"type_id\":1,\"title\":\"幽默开场\",\"icon\":\"./static/images/aihuashu/youmokaichang.png\",\"emoji\":\"🎭\",\"num\":16000,\"enable\":1},{\"id\":189,\"type_id\":1,\"title\":\"暖心晚安\",\"icon\":\"./static/images/aihuashu/wenxingwanan.png\",\"emoji\":\"🌙\",\"num\":13000,\"enable\":1},{\"id\":185,\"type_id\":1,\"title\":\"自我介绍\",\"icon\":\"./static/images/aihuashu/ziwojieshao.png\",\"emoji\":\"🤝\",\"num\":12000,\"enable\":1},{\"id\":236,\"type_id\":6,\"title\":\"日常聊天\",\"icon\":\"./static/images/aihuashu/richagn.png\",\"emoji\":\"🗨\",\"num\":12000,\"enable\":1},{\"id\":186,\"type_id\":1,\"title\":\"相亲开场\",\"icon\":\"./static/images/aihuashu/xiangqinkaichang.png\",\"emoji\":\"💑\",\"num\":10000,\"enable\":1},{\"id\":192,\"type_id\":1,\"title\":\"探讨话题\",\"icon\":\"./static/images/aihuashu/huatitantao.png\",\"emoji\":\"💬\",\"num\":10000,\"enable\":1},{\"id\":190,\"type_id\":1,\"title\":\"询问兴趣\",\"icon\":\"./static/images/aihuashu/xunwenxingqu.png\",\"emoji\":\"🤔\",\"num\":9590,\"enable\":1},{\"id\":218,\"type_id\":4,\"title\":\"日常关怀\",\"icon\":\"./static/images/aihuashu/richangguanhuai.png\",\"emoji\":\"🌼\",\"num\":9186,\"enable\":1},{\"id\":238,\"type_id\":6,\"title\":\"建立安全感\",\"icon\":\"./static/images/aihuashu/anquanjian.png\",\"emoji\":\"🏠\",\"num\":9097,\"enable\":1},{\"id\":205,\"type_id\":3,\"title\":\"诗句表白\",\"icon\":\"./static/images/aihuashu/shiju.png\",\"emoji\":\"📜\",\"num\":8895,\"enable\":1},{\"id\":242,\"type_id\":6,\"title\":\"约会套路\",\"icon\":\"./static/images/aihuashu/yuehui.png\",\"emoji\":\"📅\",\"num\":8743,\"enable\":1},{\"id\":216,\"type_id\":4,\"title\":\"浪漫抒情\",\"icon\":\"./static/images/aihuashu/lagnmanshuqing.png\",\"emoji\":\"💞\",\"num\":8733,\"enable\":1},{\"id\":244,\"type_id\":6,\"title\":\"情感进阶\",\"icon\":\"./static/images/aihuashu/jinjie.png\",\"emoji\":\"📈\",\"num\":8692,\"enable\":1},{\"id\":243,\"type_id\":6,\"title\":\"关系拉近\",\"icon\":\"./static/images/aihuashu/lajing.png\",\"emoji\":\"🔗\",\"num\":8665,\"enable\":1},{\"id\":220,\"type_id\":4,\"title\":\"撩人情话\",\"icon\":\"./static/images/aihuashu/liaorenqinghua.png\",\"emoji\":\"😘\",\"num\":8578,\"enable\":1},{\"id\":208,\"type_id\":3,\"title\":\"电影台词式\",\"icon\":\"./static/images/aihuashu/dianyin.png\",\"emoji\":\"📝\",\"num\":8430,\"enable\":1},{\"id\":229,\"type_id\":5,\"title\":\"夸温柔\",\"icon\":\"./static/images/aihuashu/wenrou.png\",\"emoji\":\"😌\",\"num\":8391,\"enable\":1},{\"id\":240,\"type_id\":6,\"title\":\"星座话题\",\"icon\":\"./static/images/aihuashu/xinzuo.png\",\"emoji\":\"♈\",\"num\":8376,\"enable\":1},{\"id\":222,\"type_id\":4,\"title\":\"趣味情话\",\"icon\":\"./static/images/aihuashu/quweiqinghua.png\",\"emoji\":\"🎉\",\"num\":8276,\"enable\":1},{\"id\":237,\"type_id\":6,\"title\":\"表达兴趣\",\"icon\":\"./static/images/aihuashu/xingqu.png\",\"emoji\":\"🗣\",\"num\":8172,\"enable\":1},{\"id\":195,\"type_id\":2,\"title\":\"爬山邀约\",\"icon\":\"./static/images/aihuashu/yuepashan.png\",\"emoji\":\"🏔\",\"num\":7835,\"enable\":1},{\"id\":234,\"type_id\":5,\"title\":\"善解人意\",\"icon\":\"./static/images/aihuashu/shanjierenyi.png\",\"emoji\":\"🧠\",\"num\":7718,\"enable\":1},{\"id\":193,\"type_id\":2,\"title\":\"吃饭邀约\",\"icon\":\"./static/images/aihuashu/yuechifan.png\",\"emoji\":\"🍽\",\"num\":7699,\"enable\":1},{\"id\":241,\"type_id\":6,\"title\":\"促成见面\",\"icon\":\"./static/images/aihuashu/jianmoian.png\",\"emoji\":\"👀\",\"num\":7623,\"enable\":1},{\"id\":212,\"type_id\":3,\"title\":\"趣味表白\",\"icon\":\"./static/images/aihuashu/quwei.png\",\"emoji\":\"🎭\",\"num\":7336,\"enable\":1},{\"id\":215,\"type_id\":4,\"title\":\"甜蜜赞美\",\"icon\":\"./static/images/aihuashu/tianmizanmei.png\",\"emoji\":\"🍬\",\"num\":7289,\"enable\":1},{\"id\":226,\"type_id\":5,\"title\":\"夸技能\",\"icon\":\"./static/images/aihuashu/congming.png\",\"emoji\":\"🛠️\",\"num\":7270,\"enable\":1},{\"id\":228,\"type_id\":5,\"title\":\"夸体贴\",\"icon\":\"./static/images/aihuashu/titie.png\",\"emoji\":\"🤗\",\"num\":7208,\"enable\":1},{\"id\":214,\"type_id\":4,\"title\":\"简单直接\",\"icon\":\"./static/images/aihuashu/jiandanzhijie.png\",\"emoji\":\"🎯\",\"num\":7181,\"enable\":1},{\"id\":239,\"type_id\":6,\"title\":\"共鸣故事\",\"icon\":\"./static/images/aihuashu/gushi.png\",\"emoji\":\"📖\",\"num\":7158,\"enable\":1},{\"id\":196,\"type_id\":2,\"title\":\"游戏邀约\",\"icon\":\"./static/images/aihuashu/yueyouxi.png\",\"emoji\":\"🎮\",\"num\":7137,\"enable\":1},{\"id\":191,\"type_id\":1,\"title\":\"趣事分享\",\"icon\":\"./static/images/aihuashu/fenxiangxinxian.png\",\"emoji\":\"📢\",\"num\":6874,\"enable\":1},{\"id\":203,\"type_id\":2,\"title\":\"邀约海边\",\"icon\":\"./static/images/aihuashu/yuehaibian.png\",\"emoji\":\"🏖\",\"num\":6834,\"enable\":1},{\"id\":225,\"type_id\":5,\"title\":\"夸外貌\",\"icon\":\"./static/images/aihuashu/waimao.png\",\"emoji\":\"👩\",\"num\":6792,\"enable\":1},{\"id\":194,\"type_id\":2,\"title\":\"电影邀约\",\"icon\":\"./static/images/aihuashu/yuedianying.png\",\"emoji\":\"🎥\",\"num\":6718,\"enable\":1},{\"id\":201,\"type_id\":2,\"title\":\"邀约酒吧\",\"icon\":\"./static/images/aihuashu/yuejiuba.png\",\"emoji\":\"🍸\",\"num\":6683,\"enable\":1},{\"id\":232,\"type_id\":5,\"title\":\"夸品味\",\"icon\":\"./static/images/aihuashu/pingwei.png\",\"emoji\":\"👌\",\"num\":6524,\"enable\":1},{\"id\":207,\"type_id\":3,\"title\":\"情人节表白\",\"icon\":\"./static/images/aihuashu/qingrenjie.png\",\"emoji\":\"💝\",\"num\":6445,\"enable\":1},{\"id\":217,\"type_id\":4,\"title\":\"承诺未来\",\"icon\":\"./static/images/aihuashu/chengnuoweilai.png\",\"emoji\":\"🔮\",\"num\":6420,\"enable\":1},{\"id\":206,\"type_id\":3,\"title\":\"异地恋表白\",\"icon\":\"./static/images/aihuashu/yidilian.png\",\"emoji\":\"🌍\",\"num\":6384,\"enable\":1},{\"id\":235,\"type_id\":5,\"title\":\"人际关系\",\"icon\":\"./static/images/aihuashu/renji.png\",\"emoji\":\"👫\",\"num\":6307,\"enable\":1},{\"id\":231,\"type_id\":5,\"title\":\"夸认知\",\"icon\":\"./static/images/aihuashu/renshi.png\",\"emoji\":\"🤔\",\"num\":6291,\"enable\":1},{\"id\":199,\"type_id\":2,\"title\":\"运动邀约\",\"icon\":\"./static/images/aihuashu/yueyundong.png\",\"emoji\":\"⛹\",\"num\":6266,\"enable\":1},{\"id\":223,\"type_id\":4,\"title\":\"土味情话\",\"icon\":\"./static/images/aihuashu/tuweiqinghua.png\",\"emoji\":\"🌾\",\"num\":6125,\"enable\":1},{\"id\":233,\"type_id\":5,\"title\":\"夸审美\",\"icon\":\"./static/images/aihuashu/shenmei.png\",\"emoji\":\"🎨\",\"num\":6082,\"enable\":1},{\"id\":227,\"type_id\":5,\"title\":\"夸聪明\",\"icon\":\"./static/images/aihuashu/jineng.png\",\"emoji\":\"🧠\",\"num\":5943,\"enable\":1},{\"id\":210,\"type_id\":3,\"title\":\"深情表白\",\"icon\":\"./static/images/aihuashu/shenqing.png\",\"emoji\":\"💖\",\"num\":5850,\"enable\":1},{\"id\":219,\"type_id\":4,\"title\":\"含蓄暗示\",\"icon\":\"./static/images/aihuashu/hanxuanshi.png\",\"emoji\":\"🤫\",\"num\":5824,\"enable\":1},{\"id\":197,\"type_id\":2,\"title\":\"散步邀约\",\"icon\":\"./static/images/aihuashu/yuesanbu.png\",\"emoji\":\"🚶\",\"num\":5787,\"enable\":1},{\"id\":221,\"type_id\":4,\"title\":\"古风情话\",\"icon\":\"./static/images/aihuashu/gufengqinghua.png\",\"emoji\":\"🏛\",\"num\":5560,\"enable\":1},{\"id\":209,\"type_id\":3,\"title\":\"歌词表白\",\"icon\":\"./static/images/aihuashu/geci.png\",\"emoji\":\"🎵\",\"num\":5323,\"enable\":1},{\"id\":224,\"type_id\":5,\"title\":\"夸学识\",\"icon\":\"./static/images/aihuashu/xueshi.png\",\"emoji\":\"📚\",\"num\":5105,\"enable\":1},{\"id\":213,\"type_id\":3,\"title\":\"隐晦爱意式\",\"icon\":\"./static/images/aihuashu/yinhui.png\",\"emoji\":\"🕵\",\"num\":5070,\"enable\":1},{\"id\":230,\"type_id\":5,\"title\":\"夸见识\",\"icon\":\"./static/images/aihuashu/jianshi.png\",\"emoji\":\"🧐\",\"num\":4998,\"enable\":1},{\"id\":204,\"type_id\":3,\"title\":\"生日表白\",\"icon\":\"./static/images/aihuashu/shengri.png\",\"emoji\":\"🎂\",\"num\":4976,\"enable\":1},{\"id\":200,\"type_id\":2,\"title\":\"邀约咖啡\",\"icon\":\"./static/images/aihuashu/yuekafei.png\",\"emoji\":\"☕\",\"num\":4958,\"enable\":1},{\"id\":211,\"type_id\":3,\"title\":\"直球式表白\",\"icon\":\"./static/images/aihuashu/zhiqiu.png\",\"emoji\":\"⚾\",\"num\":4929,\"enable\":1},{\"id\":198,\"type_id\":2,\"title\":\"看展邀约\",\"icon\":\"./static/images/aihuashu/yuekanzhan.png\",\"emoji\":\"🖼\",\"num\":4593,\"enable\":1},{\"id\":202,\"type_id\":2,\"title\":\"约演唱会\",\"icon\":\"./static/images/aihuashu/yueyanchang.png\",\"emoji\":\"🎤\",\"num\":4528,\"enable\":1}]},\"code\":0}";

                JSONObject mockJsonData = new JSONObject(mock);



                JSONObject data = mockJsonData.getJSONObject("data");
                JSONArray typeArray = data.getJSONArray("type_list");
                // Index 0 and any entry titled "全部" are skipped. Example: a type_list of six
                // entries with no such title gives five buttons, from indices 1 to 5.
                for (int i = 0; i< typeArray.length(); i++){
                    JSONObject typeItem =  typeArray.getJSONObject(i);
                    String title =  typeItem.getString("title");
                    if( i > 0 ){
                        if(!title.equals("全部")) {
                            huashuTypeDataList.add(new HuaShuTypeButtonData(typeItem.getString("title"),typeItem.getInt("id")));
                        }
                    }
                }
            }else {
                // The same parsing as the branch above, applied to the stored JSON.
                JSONObject mockJsonData = new JSONObject(huashuType);


                JSONObject data = mockJsonData.getJSONObject("data");
                JSONArray typeArray = data.getJSONArray("type_list");
                for (int i = 0; i< typeArray.length(); i++){
                    JSONObject typeItem =  typeArray.getJSONObject(i);
                    String title =  typeItem.getString("title");
                    if( i > 0 ){
                        if(!title.equals("全部")) {
                            huashuTypeDataList.add(new HuaShuTypeButtonData(typeItem.getString("title"),typeItem.getInt("id")));
                        }
                    }
                }
            }


        }

        // Hands the adapter the same static list it was built with, after any entries were added.
        huashuTypeAdapter.setDataList(huashuTypeDataList);
        HuaShuTypeButtonAdapter.OnButtonClickListener onButtonClickListener = new HuaShuTypeButtonAdapter.OnButtonClickListener() {
            @Override
            public void onButtonClick(int position) {
                // Keeps only items of huashuList whose "type_id" equals the tapped button's id;
                // for id 3 only entries with "type_id" 3 are kept, in list order.
                int typeId =  huashuTypeDataList.get(position).getId();
                huaShuTypePosition = position;
                JSONArray  selectJsonArray = new JSONArray();
                for(int i=0; i< huashuList.length(); i++){
                    JSONObject item =  huashuList.optJSONObject(i);
                    int itemTypeId = item.optInt("type_id");
                    if(itemTypeId == typeId){
                        selectJsonArray.put(item);
                    }
                }
                try {
                    // Rebuilds into mainView rather than the view passed to initHuashuType, so the
                    // buttons always act on the current panel.
                    initHuashu(mainView,selectJsonArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        huashuTypeAdapter.setOnButtonClickListener(onButtonClickListener);

        // Set an adapter for the RecyclerView
        huaShuTypeView.setAdapter(huashuTypeAdapter);


    }


    /**
     * conIndex is raised before the request and nothing lowers it, so after a failed page the next
     * scroll asks for the page after it. Callers set isLoading themselves.
     */
    public void loadMoreData() {
         // 加载更多数据的逻辑

        conIndex = conIndex+1;

        loadPrologue(mtype_id);


    }

    /**
     * Starts a background POST for one page of prologue rows of type_id and hands the parsed list
     * to a main-thread handler that merges it into conDatas and redraws the list.
     */
    public void loadPrologue(int type_id){
        final int page = conIndex;
        // The Handler is created on the calling main thread, so handleMessage runs there and may
        // touch views, conDatas and isLoading.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(@NonNull Message msg) {
                // Page 1 replaces conDatas and later pages append to it. An empty or failed
                // page, or one of a category that is no longer selected, leaves the list
                // untouched, so a refresh that returns nothing keeps showing the old items.
                List prologueList = (List) msg.obj;
                // type_id is the argument of this call; if the user picked another category
                // meanwhile, mtype_id differs and the rows are dropped.
                if(prologueList != null && prologueList.size() > 0 && type_id == mtype_id){
                    if(page == 1){
                        conDatas = prologueList;
                    }else {
                        conDatas.addAll(prologueList);
                    }
                }
                // The adapter is refilled from conDatas on every reply, even a dropped or empty
                // one.
                if(conAdapter !=  null){
                    conAdapter.clear();
                    conAdapter.addAll(conDatas);
                    conAdapter.notifyDataSetChanged();
                }
                isLoading = false;
                // The spinner is stopped on every reply, including when the load was started by a
                // scroll or a button rather than a pull.
                refreshLayout.setRefreshing(false); // 结束刷新
                // Keeps hiMoreView above the list after each refill.
                hiMoreView.bringToFront();

            }

        };

        // Each call starts its own thread, so overlapping requests can finish in any order, and
        // each reply is applied when it arrives.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // optString gives "" for a missing key, so a missing "prologue_url" makes new URL
                // throw and the handler gets no rows.
                String token = initData.optString("token");
                String salt = initData.optString("salt");
                String urlStr = initData.optString("prologue_url");
                URL url;
                HttpURLConnection conn = null;
                BufferedReader br = null;
                List prologueList = null;
                // The body is form-encoded, e.g. conIndex 2 and type 5 give "page=2&type_id=5".
                // conIndex is read when loadPrologue is called, so a later change cannot alter it.
                try {

                    // 请求参数
                    String paramsStr = "page="+page+"&type_id="+type_id ;


                    url = new URL(urlStr);

                    // HttpsURLConnection is a subclass of HttpURLConnection, so both branches
                    // store the same type.
                    if("https".equals(url.getProtocol().toLowerCase())){
                        conn = (HttpsURLConnection)url.openConnection();

                    }else{
                        conn = (HttpURLConnection)url.openConnection();
                    }

                    // Seconds since the epoch, sent as the "time" header and used for the key.
                    String time = String.valueOf(System.currentTimeMillis()/1000);

                    String src  = time + salt;

                    // The key is the md5 of the time string followed by the salt; for time T and
                    // salt S it is md5 of T immediately followed by S.
                    String key = AbstractNineGridLayout.md5(src);

                    // 设置请求头
                    conn.setRequestProperty("token",token);
                    conn.setRequestProperty("time",time);
                    conn.setRequestProperty("key",key);
                    conn.setRequestProperty("app", "keyboard");

                    // 设置请求方式为POST
                    conn.setRequestMethod("POST");

                    // 设置连接超时时间
                    conn.setConnectTimeout(5000);

                    // 设置读取数据超时时间
                    conn.setReadTimeout(60 * 1000);

                    // 设置DoOutput属性为true
                    conn.setDoOutput(true);

                    // 设置请求参数
                    OutputStream os = conn.getOutputStream();
                    // The form body is sent as UTF-8 bytes and the stream is closed before the
                    // reply is read.
                    os.write(paramsStr.getBytes("UTF-8"));
                    os.flush();
                    os.close();

                    // 获取响应码
                    int responseCode = conn.getResponseCode();

                    // 获取输入流
                    br = new BufferedReader(new InputStreamReader(conn.getInputStream()));

                    // 读取数据
                    StringBuilder sb = new StringBuilder();
                    String line;
                    // readLine drops line breaks, so the lines are joined with nothing between
                    // them before parsing.
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }

                    // A non-2xx reply makes getInputStream throw before this point, and a body
                    // that is not JSON throws here. Either way the handler gets no page and
                    // leaves conDatas unchanged.
                    JSONObject resData = new JSONObject(sb.toString());

                    // optJSONArray gives null when "data" is missing or not an array, and the
                    // length call below then throws; the catch leaves prologueList null.
                    JSONArray dataArray =  resData.optJSONArray("data");


                    // Converts every entry of the reply array into the List the handler stores.
                    prologueList = ClipBoardUtil.subArray(dataArray, 0,dataArray.length());




                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    try {
                        // br is null when the request failed before a reader was made; the
                        // exception from close is caught so the connection is still closed and the
                        // message still sent.
                        br.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // 关闭连接
                    if (conn != null) {
                        conn.disconnect();
                    }

                    // A message is sent with or without a connection, including after an
                    // exception, so the handler always refills the list, clears isLoading and
                    // stops the spinner. Without it, isLoading would stay true and block every
                    // later refresh and page load.
                    Message msg = Message.obtain();
                    msg.obj = prologueList;
                    // 将消息发送给主线程
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Returns a plain TextView with fixed text as the candidates view.
     */
    @Override
    public View onCreateCandidatesView() {
        TextView textView = new TextView(getBaseContext());
        textView.setText("fdsfdsf");
        return textView;
    }

    /**
     * Dims the view for 50 ms and passes the "love_click" action to backApp.
     */
    public void loveClick(View view) {
        view.setAlpha(0.5f);  // 0.5 表示 50% 透明度，可根据需要进行调整

        // 恢复原始状态
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1.0f);  // 恢复原始透明度
            }
        }, 50);  // 50 为动画持续时间，可根据需要进行调整


        ClipBoardUtil.backApp(mContext,"love_click",0,"");

    }

    /**
     * Dims the view for 100 ms and passes the "style" action to backApp.
     */
    public void logoClick(View view) {
        view.setAlpha(0.5f);  // 0.5 表示 50% 透明度，可根据需要进行调整

        // 恢复原始状态
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1.0f);  // 恢复原始透明度
            }
        }, 100);  // 100 为动画持续时间，可根据需要进行调整

        ClipBoardUtil.backApp(mContext,"style",0,"");
    }

    /**
     * Dims the view for 50 ms and passes the "store" action to backApp.
     */
    public void storeClick(View view) {
        view.setAlpha(0.5f);  // 0.5 表示 50% 透明度，可根据需要进行调整

        // 恢复原始状态
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1.0f);  // 恢复原始透明度
            }
        }, 50);  // 50 为动画持续时间，可根据需要进行调整

        ClipBoardUtil.backApp(mContext,"store",0,"");
    }

    /**
     * Dims the view and opens the system dialog for choosing another input method.
     */
    public void qieClick(View view) {
        view.setAlpha(0.5f);  // 0.5 表示 50% 透明度，可根据需要进行调整

        // 恢复原始状态
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1.0f);  // 恢复原始透明度
            }
        }, 100);  // 100 为动画持续时间，可根据需要进行调整

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputMethodManager.showInputMethodPicker();
    }

    /**
     * Dims the view for 50 ms and passes the "sort" action to backApp.
     */
    public void styleClick(View view) {
        view.setAlpha(0.5f);  // 0.5 表示 50% 透明度，可根据需要进行调整

        // 恢复原始状态
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1.0f);  // 恢复原始透明度
            }
        }, 50);  // 50 为动画持续时间，可根据需要进行调整

        ClipBoardUtil.backApp(mContext,"sort",0,"");
    }

    /**
     * Hides defaultView and shows hiView; hiBackClick reverses both.
     */
    public void hiClick(View view) {
        view.setAlpha(0.5f);  // 0.5 表示 50% 透明度，可根据需要进行调整

        // 恢复原始状态
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1.0f);  // 恢复原始透明度
            }
        }, 100);  // 100 为动画持续时间，可根据需要进行调整



        defaultView.setVisibility(View.GONE);
        hiView.setVisibility(View.VISIBLE);
    }

    /**
     * Switches to the huashu tab and rebuilds its type strip and pager from the static lists.
     */
    public void huashuClick(View view) {
        view.setAlpha(0.5f);  // 0.5 表示 50% 透明度，可根据需要进行调整

        // 恢复原始状态
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1.0f);  // 恢复原始透明度
            }
        }, 100);  // 100 为动画持续时间，可根据需要进行调整

        // The huashu type list and pager are rebuilt every time this is clicked. Errors are
        // ignored. They sit in the default panel, so it opens the 话术 tab there.
        mainView.findViewById(R.id.optionRight).performClick();

        try {
            initHuashuType(mainView);
            initHuashu(mainView,null);
        }catch (Exception e){

        }
    }

    /**
     * Only defaultView is made visible; hiView's visibility is not changed here.
     */
    public void huashuBack(View view) {
        view.setAlpha(0.5f);  // 0.5 表示 50% 透明度，可根据需要进行调整

        // 恢复原始状态
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1.0f);  // 恢复原始透明度
            }
        }, 100);  // 100 为动画持续时间，可根据需要进行调整

        defaultView.setVisibility(View.VISIBLE);

    }

    /**
     * Sends the first clipboard item's text to backApp under "float_search"; with no clip or no
     * items, "" is sent.
     */
    public void memuClick(View view) {
        view.setAlpha(0.5f);  // 0.5 表示 50% 透明度，可根据需要进行调整

        // 恢复原始状态
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1.0f);  // 恢复原始透明度
            }
        }, 50);  // 50 为动画持续时间，可根据需要进行调整

        // The same clipboard read as copyClick, but the text is passed on rather than shown.
        ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clipData =  clipboardManager.getPrimaryClip();
        String str = "";
        if(clipData != null && clipData.getItemCount()>0){
            // An item without text, such as a URI, sends "" as well.
            str = Objects.toString(clipData.getItemAt(0).getText(), "");
        }

        ClipBoardUtil.backApp(mContext,"float_search",0,str);

    }

    /**
     * Copies the first clipboard item's text onto copyTextBtn and into the style adapter as the
     * text to work on. An empty text shows a message for 2 seconds, and a missing clip does
     * nothing.
     */
    public void copyClick(View view) {
        view.setAlpha(0.5f);  // 0.5 表示 50% 透明度，可根据需要进行调整

        // 恢复原始状态
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1.0f);  // 恢复原始透明度
            }
        }, 100);  // 100 为动画持续时间，可根据需要进行调整

        ClipboardManager clipboardManager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);

        ClipData clipData =  clipboardManager.getPrimaryClip();
        if(clipData != null && clipData.getItemCount()>0) {
            CharSequence text =  clipData.getItemAt(0).getText();

            // isEmpty is true for both null and "", so a clip without text takes the message
            // branch.
            if(!TextUtils.isEmpty(text)){
                copyTextBtn.setText(text.toString());
                myAdapter.setNeedAiText(text.toString());
            }else{
                // The message is shown both in the panel's customToast view and as a system Toast,
                // and the view is hidden again after 2 seconds.
                TextView  tx =  mainView.findViewById(R.id.customToast);
                String toastString = "粘贴板没有数据哦，请先复制Ta说的话";

                tx.setVisibility(View.VISIBLE);
                tx.setText(toastString);
                Toast.makeText( mainView.getContext(),toastString, Toast.LENGTH_SHORT).show();
                // 创建一个新的延迟任务
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // 隐藏控件
                        tx.setVisibility(View.GONE);
                    }
                }, 2000); // 延迟时间为2秒

            }

        }

    }
    /**
     * Deletes one character before the cursor, or removes the selection when there is one; both
     * delete buttons call this, once per tap and once per repeat.
     */
    public void backClick(View view) {

        view.setAlpha(0.5f);  // 0.5 表示 50% 透明度，可根据需要进行调整

        // 恢复原始状态
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1.0f);  // 恢复原始透明度
            }
        }, 100);  // 100 为动画持续时间，可根据需要进行调整

        InputConnection inputConnection =getCurrentInputConnection();

        // getSelectedText returns null when nothing is selected, which chooses the
        // single-character delete.
        CharSequence selectText =  inputConnection.getSelectedText(0);

        if(selectText == null){
            inputConnection.deleteSurroundingText(1,0);
        }else{
            // Committing "" over a selection replaces it with nothing.
            inputConnection.commitText("",1);
        }

    }

    /**
     * Same reload as the pull-to-refresh listener: page 1 of the selected category, skipped while
     * a load is running.
     */
    public void refreshClick(View view) {

        view.setAlpha(0.5f);  // 0.5 表示 50% 透明度，可根据需要进行调整

        // 恢复原始状态
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1.0f);  // 恢复原始透明度
            }
        }, 100);  // 100 为动画持续时间，可根据需要进行调整
        if(!isLoading){
            isLoading = true;
            conIndex = 1;
            loadPrologue(mtype_id);
        }
    }

    /**
     * Empties the focused field through flushText; any failure, such as having no input
     * connection, is ignored.
     */
    public void clearClick(View view)   {

        view.setAlpha(0.5f);  // 0.5 表示 50% 透明度，可根据需要进行调整

        // 恢复原始状态
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1.0f);  // 恢复原始透明度
            }
        }, 100);  // 100 为动画持续时间，可根据需要进行调整

        try {
            flushText();
        }catch (Exception e){
        }
    }

    /**
     * Empties the focused field. With a BaseInputConnection-style editor, where new composing text
     * replaces the selection, the steps go: select offsets 0 to 1000, replace that with " " and
     * commit it, then delete everything before and after the cursor. Example: "hello world"
     * becomes " |", one character before and nothing after are deleted, and the field is empty.
     */
    public  void flushText()throws  Exception{
        InputConnection inputConnection = getCurrentInputConnection();
        // Text past offset 1000 is outside this selection, but the deletion after the cursor below
        // still removes it.
        inputConnection.setSelection(0, 1000);
        inputConnection.finishComposingText();
        inputConnection.setComposingText(" ",0);
        inputConnection.finishComposingText();
        CharSequence textBeforeCursor = inputConnection.getTextBeforeCursor(Integer.MAX_VALUE, 0);
        if (textBeforeCursor != null) {
            // Integer.MAX_VALUE after the cursor asks the editor to remove everything to the end
            // of the field.
            inputConnection.deleteSurroundingText(textBeforeCursor.length(), Integer.MAX_VALUE);
        } else {
            inputConnection.deleteSurroundingText(0, Integer.MAX_VALUE);
        }

    }

    /**
     * Dims the view and asks the bound editor to run its send action.
     */
    public void sendClick(View view) {

        view.setAlpha(0.5f);  // 0.5 表示 50% 透明度，可根据需要进行调整

        // 恢复原始状态
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1.0f);  // 恢复原始透明度
            }
        }, 100);  // 100 为动画持续时间，可根据需要进行调整


        InputConnection inputConnection = getCurrentInputConnection();

        // What the editor does with IME_ACTION_SEND is up to the editor.
        inputConnection.performEditorAction(EditorInfo.IME_ACTION_SEND);
    }

    /**
     * Shows defaultView and hides hiView, undoing hiClick.
     */
    public void hiBackClick(View view) {
        view.setAlpha(0.5f);  // 0.5 表示 50% 透明度，可根据需要进行调整

        // 恢复原始状态
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setAlpha(1.0f);  // 恢复原始透明度
            }
        }, 100);  // 100 为动画持续时间，可根据需要进行调整


        defaultView.setVisibility(View.VISIBLE);
        hiView.setVisibility(View.GONE);

    }


}
