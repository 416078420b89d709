/*
 * Shows a catalogue of resources as a list with one row per resource type name, each row showing
 * up to four resources of that type. onCreateView inflates the layout, builds the Handler and
 * calls loadData, which sends a signed POST from a pool thread and parses the JSON reply into
 * datas. The worker sends message 0 on success, or -1 carrying the raw reply when parsing fails,
 * so the grouping and view work runs in handleMessage on the Handler's thread. handleMessage
 * rebuilds groups and mapList from datas and installs a new ResourceAdapter, which reads both to
 * fill rows and to open activities or URLs on taps.
 */
package com.example.ezh.Fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.ezh.MyFragment;
import com.example.ezh.R;
import com.example.ezh.Utils.DesUtil;
import com.example.ezh.Utils.HTTPUtil;
import com.example.ezh.Utils.MySimpleAdapterObject;
import com.example.ezh.Utils.Signature;
import com.example.ezh.Utils.ThreadExecutorUtil;
import com.example.ezh.entity.CgResource;
import com.example.ezh.entity.CgResourceTypeMapping;
import com.example.ezh.resourcecenter.ResourceCenterActivity;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class NO4Fragment extends MyFragment
{
    private View view;
    private ListView listview;
    private CgResourceTypeMapping typeMapping;
    /**
     * Written by the loader thread (first an empty list, then the parsed reply) and read by
     * handleMessage once message 0 arrives.
     */
    private List<CgResourceTypeMapping> datas;

    /**
     * Type name to every mapping with that name, in reply order; getItem and getView look rows up
     * here by the group title.
     */
    private Map<String, List<CgResourceTypeMapping>> mapList = new HashMap<String, List<CgResourceTypeMapping>>();
    int cc = 0;
    /**
     * Type name of each entry of datas, index for index, so list.get(i) and datas.get(i) describe
     * the same mapping.
     */
    private List<String> list = new ArrayList<String>();
    private String[] data;
    private List<String> list_title = new ArrayList<String>();
    /**
     * One Group per distinct type name in first-appearance order; its size matches mapList's, so
     * adapter positions index both consistently.
     */
    private ArrayList<Group> groups = new ArrayList<Group>();
    /**
     * Static, so each call to initHandler replaces the Handler that the loader thread posts to.
     */
    private static Handler mHandler;

    /**
     * Must run before loadData, since the worker thread sends its result through mHandler and a
     * missing Handler would fail there.
     */
    private void initHandler()
    {
        // The no-argument Handler binds to the Looper of the thread calling initHandler, here the
        // one running onCreateView, so handleMessage may touch views.
        mHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg)
            {
                switch (msg.what)
                {
                    // Success path: the three collections are cleared first so a repeated load
                    // does not append to the previous result.
                    case 0:
                    {
                        list.clear();
                        mapList.clear();
                        groups.clear();
                        Iterator<CgResourceTypeMapping> itT2 = datas.iterator();
                        while (itT2.hasNext())
                        {
                            CgResourceTypeMapping m = itT2.next();
                            Log.i("数据返回", m.getResourceType().getName());
                            list.add(m.getResourceType().getName());
                        }

                        // one group for each type name, in the order the names first come
                        for (int i = 0; i < list.size(); ) {
                            Group group = new Group();
                            group.title = list.get(i);

                            Log.i("控制台", "   ---  " + datas.size() + " index? " + i + " ");
                            // The group's resource is the one of the first mapping in its run.
                            group.resource = datas.get(i).getResource();
                            String t = group.title;
                            int j = 0;
                            ArrayList<String> children = new ArrayList<String>();
                            // Collects the run of equal names starting at i; j stops at the first
                            // different name or at the end, and i jumps to j so each run is
                            // visited once.
                            for (j = i; j < list.size(); ++j) {
                                String child = list.get(j);
                                if (t.equals(child)) {
                                    children.add(child+"@"+j);
                                } else {
                                    break;
                                }
                            }
                            // A group is kept only when its run begins at the name's first
                            // occurrence; in the A, A, B, A example the run at index 3 is dropped,
                            // leaving groups A and B.
                            boolean first = list.indexOf(t) == i;
                            i = j;

                            group.children = children;
                            if (first) groups.add(group);

                        }

                        // Unlike groups, this collects every mapping of a name, wherever it sits;
                        // for A, A, B, A the key A maps to entries 0, 1 and 3.
                        Iterator<CgResourceTypeMapping> it = datas.iterator();
                        while (it.hasNext())
                        {
                            CgResourceTypeMapping typeMapping = it.next();
                            if (mapList.containsKey(typeMapping.getResourceType().getName()))
                            {
                                List<CgResourceTypeMapping> syn = mapList.get(typeMapping.getResourceType().getName());
                                syn.add(typeMapping);
                            }
                            else
                            {
                                List<CgResourceTypeMapping> syns = new ArrayList<CgResourceTypeMapping>();
                                syns.add(typeMapping);
                                mapList.put(typeMapping.getResourceType().getName(), syns);
                            }
                        }
                        // A new adapter is set rather than notifying the old one, so the rows are
                        // rebuilt from the fresh groups and mapList.
                        listview.setAdapter(new ResourceAdapter(getActivity()));
                        break;
                    }
                    // Failure path: the loader puts the raw server reply under "value" when it
                    // could not be parsed, and that text is shown as a toast.
                    case -1:
                        Toast.makeText(getActivity(), msg.getData().getString("value"), Toast.LENGTH_SHORT).show();
                        break;
                    default:
                        break;
                }
            }
        };
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.fragment_no4, container, false);
        listview = (ListView) view.findViewById(R.id.listview_no4);
        // Creating the Handler before loadData starts makes sure the worker finds it when it posts
        // its result.
        this.initHandler();
        loadData();
        return view;
    }

    private void loadData()
    {
        // Network work runs on a pool thread; the Runnable is wrapped in a Thread object, but the
        // pool executes its run method, so only the Runnable's work matters.
        ThreadExecutorUtil.getPool().execute(new Thread(new Runnable()
        {
            @Override
            public void run()
            {

                try
                {
                    // Reset before the request so datas is never left holding an earlier reply
                    // while the new one loads.
                    datas = new ArrayList<CgResourceTypeMapping>();
                    HashMap<String, Object> params = new HashMap<String, Object>();
                    params.put("account", myApplication.getUser("cg_user").getAccount());
                    // The stored password is decrypted with one key string and encrypted again
                    // with another before being sent.
                    params.put("password", DesUtil.encryptRandom(DesUtil.decryptRandom(myApplication.getUser("cg_user").getPassword(), "00001111"), "321cvcxa"));

                    try
                    {
                        // The signature is computed over account and password only, since sign is
                        // added after it; if signing throws IOException the request still goes out
                        // without sign.
                        params.put("sign", Signature.getSignatureByDES(params));
                    }
                    catch (IOException e1)
                    {
                        e1.printStackTrace();
                    }
                    String str = new HTTPUtil(self).sendPOSTRequestAutoSession("http://203.0.113.10:80/ezhServer/resource/getResource.app", params, "utf-8");
                    Log.i("数据返回", str);
                    try
                    {
                        // Gson reads the whole reply as a JSON array of mappings; any parse
                        // failure falls to the catch below, which reports the raw reply instead of
                        // sending message 0.
                        datas = gson.fromJson(str, new TypeToken<List<CgResourceTypeMapping>>()
                        {
                        }.getType());
                        mHandler.sendEmptyMessage(0);
                    }
                    catch (Exception e)
                    {
                        Message message = new Message();
                        message.getData().putString("value", str);
                        message.what = -1;
                        mHandler.sendMessage(message);
                    }

                }
                catch (Exception e)
                {
                    // Errors before the reply is handled, such as a failing request, are only
                    // printed, so neither message 0 nor -1 is sent and the list stays as it was.
                    e.printStackTrace();
                }

            }

        }));
    }

    private class ResourceAdapter extends BaseAdapter
    {
        private Context context;
        private LayoutInflater mInflater;


        /**
         * Any exception here is swallowed, leaving mInflater possibly null; getView creates it
         * again when needed.
         */
        public ResourceAdapter(Context context)
        {
            try
            {
                this.mInflater = LayoutInflater.from(context);
                this.context = context;
            }
            catch (Exception e)
            {
            }
        }

        @Override
        public int getCount()
        {
            // Returns 0 while nothing has loaded, otherwise one row per distinct type name.
            if (mapList == null || mapList.size() < 1)
            {
                return 0;
            }
            else
            {
                return mapList.size();
            }

        }

        @Override
        public Object getItem(int position)
        {
            // Returns the full mapping list of the row's type name, not the Group object.
            return mapList.get(groups.get(position).getTitle());
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            // Stays null when context is null, so getView then returns null.
            View view = null;
            if (context != null)
            {
                if (mInflater == null)
                {
                    mInflater = LayoutInflater.from(context);
                }

                final ViewHolder holder;
                // Rows are reused: a new row is inflated and tagged with its ViewHolder only when
                // there is no view to recycle.
                if (convertView == null)
                {
                    convertView = mInflater.inflate(R.layout.item_listview_no4, null);
                    holder = new ViewHolder(convertView);
                    convertView.setTag(holder);
                }
                else
                {
                    holder = (ViewHolder) convertView.getTag();
                }
                // Resources of this row's type in reply order; the first four fill the four slots
                // below.
                final List<CgResourceTypeMapping> item = mapList.get(groups.get(position).getTitle());
                holder.title.setText(groups.get(position).getTitle());

                MySimpleAdapterObject ms = new MySimpleAdapterObject();
                Log.i("数据item",item.size()+"");
                // Each slot in container is expected to hold the image at child 0 and the text at
                // child 1.
                for (int k = 0; k < 4; k++)
                {
                    LinearLayout rv = (LinearLayout) holder.container.getChildAt(k);
                    TextView tv = (TextView) rv.getChildAt(1);
                    ImageView iv = (ImageView) rv.getChildAt(0);
                    // Slots beyond the row's resources get the default icon and empty text, so a
                    // recycled row shows no names from its earlier use.
                    if (k >= item.size())
                    {
                        iv.setImageResource(R.drawable.icon_resource);
                        tv.setText("");
                        continue;
                    }
                    try
                    {
                        // The image URL is the server prefix followed by the resource's head image
                        // path; a failure affects only this slot's image.
                        ms.bindImageView(getActivity(), "http://203.0.113.10:80/ezhServer" + item.get(k).getResource().getHeadImageUrl(), iv);
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    try
                    {
                        tv.setText(item.get(k).getResource().getName());
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
                // Listeners are set again on every call so a recycled row opens the resources of
                // its current position, not those of its earlier one.
                holder.title.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Passes the row's full mapping list under "mlist"; the cast relies on its
                        // elements being Parcelable at run time.
                        startActivity(new Intent(getActivity(), ResourceCenterActivity.class).putParcelableArrayListExtra("mlist", (ArrayList<? extends Parcelable>) mapList.get(groups.get(position).getTitle())));
                    }
                });

                // Slot one opens the first resource's URL in a viewer chosen by the system; the
                // size check makes a tap on an empty slot do nothing.
                holder.item1.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            if (item.size() > 0)
                            {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                String url = item.get(0).getResource().getUrl();
                                if (url.indexOf("http://") < 0 && url.indexOf("https://") < 0) url = "http://" + url;
                                Uri content_url = Uri.parse(url);
                                intent.setData(content_url);
                                startActivity(intent);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });

                // Same as slot one for the second resource, guarded by size greater than 1.
                holder.item2.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            if (item.size() > 1)
                            {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                String url = item.get(1).getResource().getUrl();
                                if (url.indexOf("http://") < 0 && url.indexOf("https://") < 0) url = "http://" + url;
                                Uri content_url = Uri.parse(url);
                                intent.setData(content_url);
                                startActivity(intent);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                // Same handling for the third resource, guarded by size greater than 2.
                holder.item3.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            if(item.size()>2) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                String url = item.get(2).getResource().getUrl();
                                if (url.indexOf("http://") < 0 && url.indexOf("https://") < 0) url = "http://" + url;
                                Uri content_url = Uri.parse(url);
                                intent.setData(content_url);
                                startActivity(intent);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });

                // Same handling for the fourth resource, guarded by size greater than 3.
                holder.item4.setOnClickListener(new OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        try
                        {
                            if(item.size()>3) {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                String url = item.get(3).getResource().getUrl();
                                if (url.indexOf("http://") < 0 && url.indexOf("https://") < 0) url = "http://" + url;
                                Uri content_url = Uri.parse(url);
                                intent.setData(content_url);
                                startActivity(intent);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                });
                view = convertView;
            }
            return view;
        }
    }

       /**
        * One list row: a distinct type name, the "name@index" entries of its first run and the
        * resource of that run's first mapping.
        */
       private class Group {

        public String title;
        public ArrayList<String> children;
        public CgResource resource;

        public CgResource getResource() {
            return resource;
        }

        public void setResource(CgResource resource) {
            this.resource = resource;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public ArrayList<String> getChildren() {
            return children;
        }

        public void setChildren(ArrayList<String> children) {
            this.children = children;
        }

        @Override
        public String toString() {
            // Label is a fixed prefix, the title and a colon, for logs.
            return "组" + title + ": ";
        }
    }

    /**
     * Caches the row's title, its four slots and their container, found once when the row is
     * inflated.
     */
    class ViewHolder {
        public TextView title;
        public LinearLayout item1, item2, item3, item4, container;

        ViewHolder(View view) {
            title = (TextView) view.findViewById(R.id.no4_grouptitle);
            item1 = (LinearLayout) view.findViewById(R.id.no4_item1);
            item2 = (LinearLayout) view.findViewById(R.id.no4_item2);
            item3 = (LinearLayout) view.findViewById(R.id.no4_item3);
            item4 = (LinearLayout) view.findViewById(R.id.no4_item4);
            container = (LinearLayout) view.findViewById(R.id.container_no4);
        }
    }
}
