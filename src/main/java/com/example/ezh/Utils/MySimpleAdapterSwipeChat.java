/*
 * Binds list rows that have a full-width left pane and a fixed-width right pane, filling the child
 * views named in to with the values under the matching from keys. getView keeps one inflated view
 * per position instead of reusing convertView, and picks how to show each value by widget type.
 * Image values are fetched on pool threads, which post message 100 or 110 for a cached file, or 0
 * with downloaded bytes, to the static handler. The handler decodes, keeps bitmaps in images under
 * a key built from the url, and applies them; for 0 and 100 it also queues DownloadImage to
 * rewrite the cache file.
 */
package com.example.ezh.Utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.example.ezh.Application.MyApplication;
import com.example.ezh.R;
import com.example.ezh.ShowImageActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MySimpleAdapterSwipeChat extends SimpleAdapter {

    /**
     * Must be an Activity whose application is a MyApplication, because every worker thread casts
     * it that way to get the session id; its cache directory holds the image files.
     */
    private Context context;
    /**
     * Row maps read by getView; each row is expected to hold the from entries as keys. upDateList
     * and setData replace only this reference.
     */
    private List<? extends Map<String, ?>> data;
    private int resource;
    private String[] from;
    private int[] to;
    /**
     * Width given to the right pane of every row in getView; the left pane always matches the
     * parent.
     */
    private int rightWidth;
    /**
     * Static, so every adapter instance posts to the handler made by the latest constructor call
     * or setHandler.
     */
    private static Handler handler;
    /**
     * Overwritten on every getView call, so these two hold the panes of the row bound last.
     */
    private RelativeLayout item_left;
    private RelativeLayout item_right;
    /**
     * One view per row position, grown on demand by getView and walked in order by update; a null
     * slot means that position has not been bound.
     */
    private View[] views;
    /**
     * Height of the row bound most recently; it is 0 when that row has not been laid out yet.
     */
    public int groupH;
    /**
     * When true, case 100 decodes the cache file a second time into images after showing it.
     */
    private boolean enableCache = false;
    /**
     * Decoded bitmaps keyed by the normalised url described in the handler; the same key is the
     * cache file name.
     */
    private Map<String, Bitmap> images = new HashMap<String, Bitmap>();
    /**
     * Subsampling in the handler and in DownloadImage happens only when this is not 1.
     */
    private int inSampleSize = 1;

    /**
     * Same as the other constructor with enableCache left false. The row cache starts with one
     * empty slot per current row, e.g. 12 rows give 12 slots.
     */
    public MySimpleAdapterSwipeChat(Context context,
                                    List<? extends Map<String, ?>> data, int resource, String[] from,
                                    int[] to, int rightWidth) {
        super(context, data, resource, from, to);
        this.context = context;
        this.data = data;
        this.resource = resource;
        this.from = from;
        this.to = to;
        this.rightWidth = rightWidth;
        // The no-argument Handler constructor binds to the looper of the calling thread, so the
        // adapter has to be built on a thread with a looper, such as the main thread, for the
        // handler to touch views there.
        initHandler();
        views = new View[data.size()];
    }

    public MySimpleAdapterSwipeChat(Context context,
                                    List<? extends Map<String, ?>> data, int resource, String[] from,
                                    int[] to, int rightWidth, boolean enableCache) {
        super(context, data, resource, from, to);
        this.context = context;
        this.data = data;
        this.resource = resource;
        this.from = from;
        this.to = to;
        this.rightWidth = rightWidth;
        this.enableCache = enableCache;
        initHandler();
        views = new View[data.size()];
    }

    /**
     * All three message codes share one view-update pattern: an ImageView or ImageButton gets the
     * bitmap, passed first through BitmapUtil.createCircleImage with 120 when the view's tag is
     * "user.imgPath". In cases 0 and 100 any other view is treated as a TextView, sized to the
     * bitmap and given a copy with corners rounded by 20 as its background.
     */
    private void initHandler() {
        handler = new Handler() {
            @SuppressLint("NewApi")
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // msg.obj carries the target view; the bundle carries "url", plus "bytes" for case
                // 0.
                View view = (View) msg.obj;
                Bundle bundle = msg.getData();
                Bitmap bitmap = null;
                switch (msg.what) {
                    // Case 0: bytes downloaded by GetBitmap or GetLocalBitmap because no cache
                    // file existed.
                    case 0:
                        try {
                            byte[] bytes = bundle.getByteArray("bytes");
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // The factor comes from the raw byte count: 250,000 bytes give 25,
                            // which becomes inSampleSize; below 20,000 bytes length is 0 or 1 and
                            // the image is decoded at full size.
                            int length = bytes.length / (100 * 100);
                            if (inSampleSize != 1 && length > 1) {
                                options.inSampleSize = length;
                            }
                            bitmap = BitmapFactory.decodeByteArray(bytes, 0,
                                    bytes.length, options);
                            // The key drops the server prefix literal, then removes every '/', '?'
                            // and '=' and any character followed by "app", since the dot is a
                            // regex wildcard. For example "/upload/pic.png?v=2" becomes
                            // "uploadpic.pngv2".
                            images.put(bundle.getString("url").replaceAll(
                                    "http://203.0.113.10:80/ezhServer", "").replaceAll(
                                    ".app|[/?=]", ""), bitmap);
                        } catch (Exception e) {
                        }
                        // A decode failure or a missing bundle key leaves bitmap null, which skips
                        // both image branches.
                        if (bitmap != null && view instanceof ImageView) {
                            ImageView imageview = (ImageView) view;
                            if ("user.imgPath".equals(imageview.getTag())) {
                                bitmap = BitmapUtil.createCircleImage(bitmap,
                                        120);
                            }
                            imageview.setImageBitmap(bitmap);
                        } else if (bitmap != null
                                && view instanceof ImageButton) {
                            ImageButton imageButton = (ImageButton) view;
                            if ("user.imgPath".equals(view.getTag())) {
                                bitmap = BitmapUtil.createCircleImage(bitmap,
                                        120);
                            }
                            imageButton.setImageBitmap(bitmap);
                        } else {
                            try {
                                TextView textview = (TextView) view;
                                bitmap = BitmapUtil.getRoundedCornerBitmap(
                                        bitmap, 20f);
                                double width = bitmap.getWidth();
                                double height = bitmap.getHeight();
                                android.view.ViewGroup.LayoutParams linearParams = textview
                                        .getLayoutParams();
                                // Sizes the text view to the bitmap's pixel size, e.g. a 300 by
                                // 200 image gives a view 300 wide and 200 high, so the background
                                // is not stretched.
                                linearParams.height = (int) height;
                                linearParams.width = (int) width;
                                textview.setLayoutParams(linearParams);
                                BitmapDrawable background = new BitmapDrawable(
                                        context.getResources(), bitmap);
                                // setBackground exists from Jelly Bean on; older devices use
                                // setBackgroundDrawable.
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                    textview.setBackground(background);
                                } else {
                                    textview.setBackgroundDrawable(background);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        // A relative url gets URLUtil.getDomainName() in front so the download has
                        // a full address; the file name is still built from the raw url by the key
                        // rules above.
                        String path = bundle.getString("url");

                        if (path.indexOf("http") == -1) {
                            path = URLUtil.getDomainName()
                                    + bundle.getString("url");
                        }
                        // Queued after the view is updated: the same image is fetched again and
                        // written as JPEG to the cache file for later binds. The doubled separator
                        // resolves to the same file as the single one used elsewhere.
                        ThreadExecutorUtil.getPool().execute(
                                new DownloadImage(path, new File(context
                                        .getCacheDir().getPath()
                                        + "/"
                                        + "/"
                                        + bundle.getString("url").replaceAll(
                                        "http://203.0.113.10:80/ezhServer", "")
                                        .replaceAll(".app|[/?=]", ""))));
                        break;
                    // Case 100: GetBitmap found a cache file for this url.
                    case 100:
                        String url = bundle.getString("url").replaceAll(
                                "http://203.0.113.10:80/ezhServer", "").replaceAll(".app|[/?=]",
                                "");
                        try {
                            // Memory first, then the cache file; a decoded file goes into images
                            // so later binds of the same url skip the disk. A missing or
                            // unreadable file leaves bitmap null.
                            if (images.containsKey(url)) {
                                bitmap = images.get(url);
                            } else {
                                FileInputStream in = new FileInputStream(
                                        context.getCacheDir().getPath() + "/"
                                                + url);
                                bitmap = BitmapFactory.decodeStream(in);
                                in.close();
                                images.put(url, bitmap);
                            }
                        } catch (Exception e1) {
                        }
                        if (bitmap != null && view instanceof ImageView) {
                            ImageView imageview = (ImageView) view;
                            if ("user.imgPath".equals(view.getTag())) {
                                bitmap = BitmapUtil.createCircleImage(bitmap,
                                        120);
                            }
                            imageview.setImageBitmap(bitmap);
                        } else if (bitmap != null
                                && view instanceof ImageButton) {
                            ImageButton imageButton = (ImageButton) view;
                            if ("user.imgPath".equals(view.getTag())) {
                                bitmap = BitmapUtil.createCircleImage(bitmap,
                                        120);
                            }
                            imageButton.setImageBitmap(bitmap);
                        } else {
                            try {
                                TextView textview = (TextView) view;
                                bitmap = BitmapUtil.getRoundedCornerBitmap(
                                        bitmap, 20f);
                                double width = bitmap.getWidth();
                                double height = bitmap.getHeight();
                                android.view.ViewGroup.LayoutParams linearParams = textview
                                        .getLayoutParams();
                                linearParams.height = (int) height;
                                linearParams.width = (int) width;
                                textview.setLayoutParams(linearParams);
                                BitmapDrawable background = new BitmapDrawable(
                                        context.getResources(), bitmap);
                                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                    textview.setBackground(background);
                                } else {
                                    textview.setBackgroundDrawable(background);
                                }
                            } catch (Exception e) {

                            }
                        }
                        // Reads the file again; only with enableCache is it decoded into images,
                        // otherwise the stream is just opened and closed.
                        try {
                            FileInputStream fis = new FileInputStream(
                                    context.getCacheDir().getPath() + "/" + url);
                            if (enableCache) {
                                images.put(url, BitmapFactory.decodeStream(fis));
                            }
                            fis.close();
                        } catch (IOException e) {

                        }
                        // Even after showing the cached copy, a fresh download is queued to
                        // overwrite the file, so each bind through GetBitmap refreshes the cache.
                        path = bundle.getString("url");
                        if (path.indexOf("http") == -1) {
                            path = URLUtil.getDomainName()
                                    + bundle.getString("url");
                        }
                        ThreadExecutorUtil.getPool().execute(
                                new DownloadImage(path, new File(context
                                        .getCacheDir().getPath()
                                        + "/"
                                        + "/"
                                        + url)));
                        break;
                    // Case 110 comes from GetLocalBitmap during update: same lookup as case 100,
                    // but only image views are set and no download is queued.
                    case 110:
                        try {
                            url = bundle.getString("url").replaceAll("http://203.0.113.10:80/ezhServer", "")
                                    .replaceAll(".app|[/?=]", "");
                            if (images.containsKey(url)) {
                                bitmap = images.get(url);
                            } else {
                                FileInputStream in = new FileInputStream(
                                        context.getCacheDir().getPath() + "/"
                                                + url);
                                bitmap = BitmapFactory.decodeStream(in);
                                in.close();
                                images.put(url, bitmap);
                            }
                        } catch (Exception e1) {
                        }
                        if (bitmap != null && view instanceof ImageView) {
                            ImageView imageview = (ImageView) view;
                            if ("user.imgPath".equals(view.getTag())) {
                                bitmap = BitmapUtil.createCircleImage(bitmap,
                                        120);
                            }
                            imageview.setImageBitmap(bitmap);
                        } else if (bitmap != null
                                && view instanceof ImageButton) {
                            ImageButton imageButton = (ImageButton) view;
                            if ("user.imgPath".equals(view.getTag())) {
                                bitmap = BitmapUtil.createCircleImage(bitmap,
                                        120);
                            }
                            imageButton.setImageBitmap(bitmap);
                        }
                        break;
                }

            }
        };
    }

    /**
     * Builds or reuses the view for one position, caching it in views by position, so convertView
     * is ignored. The view's tag holds a map from child id to child view, filled on the first bind
     * so later binds skip findViewById. The view is returned even when binding throws part way.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        try {
            // An index past the array's end throws, is swallowed, and leaves view null so a new
            // row is inflated.
            view = views[position];
        } catch (Exception e) {}
        Map<Integer, View> viewTag = new HashMap<Integer, View>();
        if (data.size() > 0) {
            if (view == null) {
                // Inflated with no parent, so the root's layout attributes from XML are not
                // applied as parent layout params.
                view = LayoutInflater.from(context).inflate(resource, null);
                view.setTag(viewTag);
            } else if (view.getTag() != null
                    && view.getTag().toString().length() > 0) {
                viewTag = (Map<Integer, View>) view.getTag();
            }
        }
        // True for any tagged view, which includes every freshly inflated one since its tag was
        // just set.
        boolean isInit = false;
        if (view.getTag() != null) {
            isInit = true;
        }
        // The panes come from the tag map only when their ids are also listed in to; otherwise
        // findViewById runs on every call.
        if (viewTag.containsKey(R.id.item_left)) {
            item_left = (RelativeLayout) viewTag.get(R.id.item_left);
        } else {
            item_left = (RelativeLayout) view.findViewById(R.id.item_left);
        }
        if (viewTag.containsKey(R.id.item_right)) {
            item_right = (RelativeLayout) viewTag.get(R.id.item_right);
        } else {
            item_right = (RelativeLayout) view.findViewById(R.id.item_right);
        }
        // Set on every bind: the left pane matches the parent in both directions, and the right
        // pane is rightWidth wide and full height.
        LinearLayout.LayoutParams item_leftParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        item_left.setLayoutParams(item_leftParams);
        LinearLayout.LayoutParams item_rightParams = new LinearLayout.LayoutParams(
                rightWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        item_right.setLayoutParams(item_rightParams);
        groupH = view.getHeight();
        // Grows the cache when data has more rows than at construction, e.g. length 5 and position
        // 7 give length 8, with slots 5 and 6 still null.
        if (position >= views.length) {
            views = Arrays.copyOf(views, position + 1);
        }
        views[position] = view;
        // count walks from in step with to, so from[i] feeds the child with id to[i]; from must be
        // at least as long as to.
        int count = 0;
        try {
            for (int id : to) {
                View viewSub;
                // The first bind stores each child in the tag map, including null for an id that
                // is not in the layout.
                if (!viewTag.containsKey(Integer.valueOf(id))) {
                    viewSub = view.findViewById(id);
                    viewTag.put(id, viewSub);
                } else {
                    viewSub = viewTag.get(Integer.valueOf(id));
                }
                Object value = data.get(position).get(from[count]);
                // A null value hides the child's parent when that parent is tagged "isHide" (see
                // hideParent).
                if (value != null) {
                    if (viewSub instanceof ImageView
                            || viewSub instanceof ImageButton) {
                        // The extension is matched case-insensitively anywhere after index 0, so
                        // "a.PNG" and "x.png?v=1" both load, while ".png" alone does not.
                        if (value.toString().toLowerCase().indexOf(".jpg") > 0
                                || value.toString().toLowerCase()
                                .indexOf(".jpeg") > 0
                                || value.toString().toLowerCase()
                                .indexOf(".gif") > 0
                                || value.toString().toLowerCase()
                                .indexOf(".bmp") > 0
                                || value.toString().toLowerCase()
                                .indexOf(".png") > 0) {
                            // Loading runs on the pool; the bitmap reaches the view only through
                            // the handler.
                            ThreadExecutorUtil.getPool().execute(
                                    new GetBitmap(viewSub, value.toString()));
                        }
                        // The raw value is kept as the content description of every image view,
                        // whether or not it named an image.
                        viewSub.setContentDescription(value.toString());
                    } else if (viewSub instanceof CheckBox) {
                        CheckBox checkbox = (CheckBox) viewSub;
                        // The value must be a Boolean; any other type throws and ends binding of
                        // this row.
                        checkbox.setChecked((Boolean) value);
                    } else if (viewSub instanceof TextView) {
                        TextView textview = (TextView) viewSub;
                        if (value instanceof Timestamp) {
                            Timestamp dateValue = (Timestamp) value;
                            SimpleDateFormat dateformat = new SimpleDateFormat(
                                    "yyyy-MM-dd HH:mm:ss");
                            // Both date branches use a 24-hour pattern to the second, in the
                            // default time zone.
                            textview.setText(dateformat.format(dateValue));
                        } else if (value instanceof Date) {
                            SimpleDateFormat dateformat = new SimpleDateFormat(
                                    "yyyy-MM-dd HH:mm:ss");
                            textview.setText(dateformat.format(value));
                        } else {
                            // A value holding "<img>" and an image extension is shown as a fixed
                            // clickable label; one holding "<img>" with no extension sets no text,
                            // so a cached view keeps its earlier text.
                            if (value.toString().indexOf("<img>") >= 0) {
                                if (value.toString().toLowerCase().indexOf(".jpg") > 0
                                        || value.toString().toLowerCase()
                                        .indexOf(".jpeg") > 0
                                        || value.toString().toLowerCase()
                                        .indexOf(".gif") > 0
                                        || value.toString().toLowerCase()
                                        .indexOf(".bmp") > 0
                                        || value.toString().toLowerCase()
                                        .indexOf(".png") > 0) {
                                    viewSub.setContentDescription(value
                                            .toString());
                                    textview.setText("[点击查看图片]");
                                    textview.setClickable(true);
                                    textview
                                            .setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // The url is read from the view's content
                                                    // description at tap time, stripped of "<img>", and
                                                    // passed to ShowImageActivity as the "url" extra.
                                                    context.startActivity(new Intent(
                                                            context,
                                                            ShowImageActivity.class)
                                                            .putExtra(
                                                                    "url",
                                                                    v.getContentDescription()
                                                                            .toString()
                                                                            .replaceAll(
                                                                                    "<img>",
                                                                                    "")));

                                                }
                                            });
                                }
                            } else {
                                textview.setText(value.toString());
                            }
                        }
                    } else if (viewSub instanceof Button) {
                        Button button = (Button) viewSub;
                        button.setText(value.toString());
                    } else if (viewSub instanceof EditText) {
                        EditText edittext = (EditText) viewSub;
                        edittext.setText(value.toString());
                    } else if (viewSub instanceof RatingBar) {
                        RatingBar ratingbar = (RatingBar) viewSub;
                        // The Integer value sets how many stars the bar shows.
                        ratingbar.setNumStars((Integer) value);
                    }
                } else {
                    hideParent(viewSub);
                }
                count++;
            }
            // Stores the tag map again so children looked up in this call are kept for the next
            // bind.
            if (isInit)
                view.setTag(viewTag);
            return view;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return view;
    }

    /**
     * Rebinds the rows already cached in views, pairing views[i] with nowData.get(i) and treating
     * each from entry as a bean property. Images go through GetLocalBitmap, so a cached file is
     * shown without a refresh download. Any exception, such as fewer beans than cached rows or a
     * field not declared in the bean's own class, silently ends the whole update.
     */
    public void update(List nowData) {
        Object value = null;
        try {
            int count = 0;
            int idCount = 0;
            for (View view : views) {
                count = 0;
                for (int id : to) {
                    String viewName = from[count];
                    Object obj = nowData.get(idCount);
                    if (viewName.indexOf(".") > 0) {
                        // "\\W" splits on any non-word character, so "user.imgPath" gives "user"
                        // then "imgPath", each resolved by getValue from the previous result.
                        String[] viewNames = viewName.split("\\W");
                        // follow the attribute path from the item down to the nested value
                        value = obj;
                        for (String name : viewNames) {
                            value = getValue(value, name);
                        }
                    } else {
                        // getDeclaredField sees only fields declared in the bean's own class, not
                        // inherited ones.
                        Field field = obj.getClass().getDeclaredField(
                                from[count]);
                        boolean b = field.isAccessible();
                        field.setAccessible(true);
                        char[] cs = viewName.toCharArray();
                        // ASCII capitalisation: subtracting 32 turns 'n' into 'N', so "name" gives
                        // "getName"; a name starting with any other character is used as it
                        // stands.
                        if (cs[0] >= 'a' && cs[0] <= 'z') {
                            cs[0] -= 32;
                        }
                        viewName = "get" + new String(cs, 0, cs.length);
                        // The public getter wins; if it is missing or throws, the field is read
                        // directly, which the setAccessible call above allows for private fields.
                        try {
                            Method findMethodExact = obj.getClass()
                                    .getMethod(viewName);
                            value = findMethodExact.invoke(obj);
                        } catch (Exception e) {
                            value = field.get(obj);
                        }
                        field.setAccessible(b);
                    }
                    // Children are looked up each time; the tag map built by getView is not used
                    // here.
                    View viewSub = view.findViewById(id);
                    // A null value leaves the child as it was; unlike getView, nothing is hidden.
                    if (value != null) {
                        if (viewSub instanceof ImageView
                                || viewSub instanceof ImageButton) {
                            if (value.toString().toLowerCase().indexOf(".jpg") > 0
                                    || value.toString().toLowerCase()
                                    .indexOf(".jpeg") > 0
                                    || value.toString().toLowerCase()
                                    .indexOf(".gif") > 0
                                    || value.toString().toLowerCase()
                                    .indexOf(".bmp") > 0
                                    || value.toString().toLowerCase()
                                    .indexOf(".png") > 0) {
                                ThreadExecutorUtil.getPool().execute(
                                        new GetLocalBitmap(viewSub, value
                                                .toString()));
                            }
                        } else if (viewSub instanceof CheckBox) {
                            CheckBox checkbox = (CheckBox) viewSub;
                            checkbox.setChecked((Boolean) value);
                        } else if (viewSub instanceof TextView) {
                            TextView textview = (TextView) viewSub;
                            if (value instanceof Timestamp) {
                                Timestamp dateValue = (Timestamp) value;
                                SimpleDateFormat dateformat = new SimpleDateFormat(
                                        "yyyy-MM-dd HH:mm:ss");
                                textview.setText(dateformat.format(dateValue));
                            } else if (value instanceof Date) {
                                SimpleDateFormat dateformat = new SimpleDateFormat(
                                        "yyyy-MM-dd HH:mm:ss");
                                textview.setText(dateformat.format(value));
                            } else {
                                if (value.toString().indexOf("<img>") >= 0) {
                                    if (value.toString().toLowerCase()
                                            .indexOf(".jpg") > 0
                                            || value.toString().toLowerCase()
                                            .indexOf(".jpeg") > 0
                                            || value.toString().toLowerCase()
                                            .indexOf(".gif") > 0
                                            || value.toString().toLowerCase()
                                            .indexOf(".bmp") > 0
                                            || value.toString().toLowerCase()
                                            .indexOf(".png") > 0) {
                                        // The marker is stripped so the bare url is looked up; on
                                        // a cache hit case 110 skips text views, while a download
                                        // goes through case 0, which sets the image as the view's
                                        // background.
                                        ThreadExecutorUtil.getPool().execute(
                                                new GetLocalBitmap(viewSub,
                                                        value.toString()
                                                                .replaceAll(
                                                                        "<img>",
                                                                        "")));
                                    }
                                    viewSub.setContentDescription(value
                                            .toString());
                                } else {
                                    textview.setText(value.toString());
                                }
                            }
                        } else if (viewSub instanceof Button) {
                            Button button = (Button) viewSub;
                            button.setText(value.toString());
                        } else if (viewSub instanceof EditText) {
                            EditText edittext = (EditText) viewSub;
                            edittext.setText(value.toString());
                        } else if (viewSub instanceof RatingBar) {
                            RatingBar ratingbar = (RatingBar) viewSub;
                            ratingbar.setNumStars((Integer) value);
                        }
                    }
                    count++;
                }
                // Advances once per cached row, keeping views[i] paired with nowData.get(i).
                idCount++;
            }
        } catch (Exception e) {

        }
    }

    // 同步ListView数据
    public void upDateList(List newData) {
        // Every declared field of each bean becomes a map entry, with no filter by from. Only this
        // class's data field is replaced. getCount is not overridden here, so the row count still
        // follows the list given to the constructor.
        try {
            List<HashMap<String, Object>> ds = new ArrayList<HashMap<String, Object>>();
            for (Object object : newData) {
                // getDeclaredFields also returns static fields; field.get reads those whatever
                // object it is given, so they land in every map.
                Field[] df = object.getClass().getDeclaredFields();
                HashMap<String, Object> dc = new HashMap<String, Object>();
                Object theFieldValue = null;
                for (Field field : df) {
                    boolean b = field.isAccessible();
                    field.setAccessible(true);
                    String s = field.getName();
                    char[] cs = s.toCharArray();
                    if (cs[0] >= 'a' && cs[0] <= 'z') {
                        cs[0] -= 32;
                    }
                    String string = "get" + new String(cs, 0, cs.length);
                    try {
                        Method findMethodExact = object.getClass().getMethod(
                                string);
                        theFieldValue = findMethodExact.invoke(object);
                    } catch (Exception e) {
                        theFieldValue = field.get(object);
                    }
                    dc.put(field.getName(), theFieldValue);
                    field.setAccessible(b);
                }
                ds.add(dc);
            }
            // No notifyDataSetChanged call is made here.
            data = ds;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 同步某一属性
    public void upDateAttribute(String attributeName, Object value, int id) {
        try {
            // id is a row index and the row map must accept put; an index out of range or a
            // read-only map is only printed. Nothing is redrawn.
            Map<String, Object> m = (Map<String, Object>) data.get(id);
            m.put(attributeName, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 把每个Javabean按from中的属性拆分为一个Map
    public List<HashMap<String, Object>> DismantlingDateList(List newData) {
        try {
            List<HashMap<String, Object>> tempData = new ArrayList<HashMap<String, Object>>();
            for (Object object : newData) {
                // LinkedHashMap keeps the from order. Dotted names are stored under the full path,
                // e.g. "user.imgPath", which is the key getView looks up.
                LinkedHashMap<String, Object> tempMap = new LinkedHashMap<String, Object>();
                Object theFieldValue = null;
                for (String attname : from) {
                    if (attname.indexOf(".") > 0) {
                        theFieldValue = object;
                        String[] attnameArrays = attname.split("\\W");
                        for (String name : attnameArrays) {
                            theFieldValue = getValue(theFieldValue, name);
                        }
                        tempMap.put(attname, theFieldValue);
                    } else {
                        // A plain name must be a field declared in the bean's own class; otherwise
                        // the exception ends the method, which then returns null for the whole
                        // list.
                        Field field = object.getClass().getDeclaredField(
                                attname);
                        boolean b = field.isAccessible();
                        field.setAccessible(true);
                        String s = field.getName();
                        char[] cs = s.toCharArray();
                        if (cs[0] >= 'a' && cs[0] <= 'z') {
                            cs[0] -= 32;
                        }
                        String string = "get" + new String(cs, 0, cs.length);
                        try {
                            Method findMethodExact = object.getClass()
                                    .getMethod(string);
                            theFieldValue = findMethodExact.invoke(object);
                        } catch (Exception e) {
                            theFieldValue = field.get(object);
                        }
                        // field.getName() equals attname here, so the key matches the from entry.
                        tempMap.put(field.getName(), theFieldValue);
                        field.setAccessible(b);
                    }
                }
                tempData.add(tempMap);
            }
            return tempData;
        } catch (Exception e) {
        }
        return null;
    }

    static boolean saveBitmap2file(Bitmap bmp, String filename) {
        // Writes a JPEG at quality 100 under "/sdcard/" and returns what compress returns, or
        // false when the file cannot be opened.
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        int quality = 100;
        OutputStream stream = null;
        try {
            stream = new FileOutputStream("/sdcard/" + filename);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        // The stream is closed whatever compress returns; a close failure is printed and does not
        // change the result.
        boolean saved = bmp.compress(format, quality, stream);
        try {
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return saved;
    }

    /**
     * Reads one property the way update does, getter first and field second. Returns null when
     * object is null, the field is not declared on its own class, or reading fails; chained path
     * lookups pass that null on, so every later step yields null too.
     */
    protected Object getValue(Object object, String name) {
        Object theFieldValue = null;
        try {
            Field field = object.getClass().getDeclaredField(name);
            boolean b = field.isAccessible();
            field.setAccessible(true);
            String s = field.getName();
            char[] cs = s.toCharArray();
            if (cs[0] >= 'a' && cs[0] <= 'z') {
                cs[0] -= 32;
            }
            String string = "get" + new String(cs, 0, cs.length);
            try {
                Method findMethodExact = object.getClass().getMethod(string);
                theFieldValue = findMethodExact.invoke(object);
            } catch (Exception e) {
                theFieldValue = field.get(object);
            }
            field.setAccessible(b);
        } catch (Exception e) {
        }
        return theFieldValue;
    }

    /**
     * Nothing in this class makes the parent visible again, so with rows cached per position that
     * part stays hidden even after its value becomes non-null.
     */
    private void hideParent(View view) {
        View vp = (View) view.getParent();
        if (vp.getTag() != null && "isHide".equals(vp.getTag())) {
            vp.setVisibility(View.GONE);
        }
    }

    /**
     * 线程下载图片
     */
    private class DownloadImage extends Thread {

        private String url;
        private File file;

        /**
         * The target file is created empty here, on the calling thread, before any bytes are
         * fetched; a failure is printed and the download still runs later.
         */
        public DownloadImage(String url, File file) {
            this.url = url;
            this.file = file;
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            Activity activity = (Activity) context;
            MyApplication application = (MyApplication) activity
                    .getApplication();
            byte[] bytes = ImageUtil.getImage(url, application.getSessionId());
            if (bytes != null && bytes.length > 0) {
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Same byte-count subsampling as in the handler's case 0.
                    int length = bytes.length / (100 * 100);
                    if (inSampleSize != 1 && length > 1) {
                        options.inSampleSize = length;
                    }
                    Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0,
                            bytes.length, options);
                    Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                    int quality = 100;
                    OutputStream stream = null;
                    try {
                        stream = new FileOutputStream(file);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // If the file could not be opened, stream is null and the failure from
                    // compress or close is caught and printed below.
                    bitmap.compress(format, quality, stream);
                    stream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            super.run();
        }
    }

    /**
     * Loads one image for getView on a pool thread and hands the result to the handler, which
     * alone touches the view.
     */
    class GetBitmap extends Thread {

        private View view;
        private String url;

        public GetBitmap(View view, String url) {
            this.view = view;
            this.url = url;
        }

        @Override
        public void run() {
            super.run();
            Activity activity = (Activity) context;
            MyApplication application = (MyApplication) activity
                    .getApplication();
            Message msg = new Message();
            Bundle b = msg.getData();
            // The file name follows the handler's key rules, so a file written by DownloadImage is
            // found here.
            File file = new File(context.getCacheDir().getPath()
                    + "/"
                    + url.replaceAll("http://203.0.113.10:80/ezhServer", "").replaceAll(
                    ".app|[/?=]", ""));
            if (file != null && file.exists()) {
                // The url is made absolute before being sent with code 100; the handler strips the
                // server prefix again, so the key is unchanged.
                if (url.indexOf("http") == -1) {
                    url = URLUtil.getDomainName() + url;
                }
                b.putString("url", url);
                msg.setData(b);
                msg.obj = view;
                msg.what = 100;
                handler.sendMessage(msg);
            } else {
                // On a miss the full path is downloaded here, but the bundle carries the url as
                // given so the handler builds the same key and file name.
                String path = url;
                if (path.indexOf("http") == -1) {
                    path = URLUtil.getDomainName() + url;
                }
                byte[] bytes = ImageUtil.getImage(path,
                        application.getSessionId()); // 下载图片
                // A failed or empty download sends no message and leaves the view unchanged.
                if (bytes != null && bytes.length > 0) {
                    b.putByteArray("bytes", bytes);
                    b.putString("url", url);
                    msg.setData(b);
                    msg.obj = view;
                    msg.what = 0;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    // 线程查看本地图片，没有则下载
    class GetLocalBitmap extends Thread {

        private View view;
        private String url;

        public GetLocalBitmap(View view, String url) {
            this.view = view;
            this.url = url;
        }

        @Override
        public void run() {
            super.run();
            Activity activity = (Activity) context;
            MyApplication application = (MyApplication) activity
                    .getApplication();
            Message msg = new Message();
            Bundle b = msg.getData();
            File file = new File(context.getCacheDir().getPath()
                    + "/"
                    + url.replaceAll("http://203.0.113.10:80/ezhServer", "").replaceAll(
                    ".app|[/?=]", ""));
            if (file != null && file.exists()) {
                if (url.indexOf("http") == -1) {
                    url = URLUtil.getDomainName() + url;
                }
                b.putString("url", url);
                msg.setData(b);
                msg.obj = view;
                // Code 110 makes the handler show the cached file without queueing a refresh
                // download.
                msg.what = 110;
                handler.sendMessage(msg);
            } else {
                String path = url;
                if (path.indexOf("http") == -1) {
                    path = URLUtil.getDomainName() + url;
                }
                byte[] bytes = ImageUtil.getImage(path,
                        application.getSessionId()); // 下载图片
                if (bytes != null && bytes.length > 0) {
                    b.putByteArray("bytes", bytes);
                    b.putString("url", url);
                    msg.setData(b);
                    msg.obj = view;
                    // Downloaded bytes take the same case 0 path as in GetBitmap, which does queue
                    // a download to the cache file.
                    msg.what = 0;
                    handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * Returns the live map; changes made through it are seen by the handler.
     */
    public Map<String, Bitmap> getImages() {
        return images;
    }

    /**
     * Replaces the map the handler reads and fills from then on.
     */
    public void setImages(Map<String, Bitmap> images) {
        this.images = images;
    }

    public Context getContext() {
        return context;
    }

    /**
     * The new context must also be an Activity with a MyApplication, as the worker threads cast
     * it.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    public List<? extends Map<String, ?>> getData() {
        return data;
    }

    /**
     * Like upDateList, this swaps only the list getView reads from.
     */
    public void setData(List<? extends Map<String, ?>> data) {
        this.data = data;
    }

    public int getResource() {
        return resource;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }

    public String[] getFrom() {
        return from;
    }

    /**
     * from and to are read in parallel by index, so replace them together.
     */
    public void setFrom(String[] from) {
        this.from = from;
    }

    public int[] getTo() {
        return to;
    }

    public void setTo(int[] to) {
        this.to = to;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * Affects every instance. A replacement receives codes 0, 100 or 110 with the view in obj and
     * "url", plus "bytes" for 0, in the data bundle.
     */
    public void setHandler(Handler handler) {
        MySimpleAdapterSwipeChat.handler = handler;
    }
}
